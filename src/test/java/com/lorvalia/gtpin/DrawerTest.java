/*
 * Walks the device screen's drawer on a new card and on a phone without a card. Before the factory
 * pattern is changed, rows 0, 1 and 3 leave GTDevInfoActivity on top and start nothing outside the
 * app. Rows 2 and 4 open the recovery PIN screen and About. After the first run, row 1 hands a
 * mail with the report to a chooser, and row 0 changes the PIN, which the card then verifies.
 */
package com.lorvalia.gtpin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public LocalIpLookUp lookUp = new LocalIpLookUp();

    @Test
    public void rowsWaitForThePinThenChangeItAndSendTheReport() throws Exception {
        AppHost host = AppHost.newCard(folder.newFolder("card"));
        // Leaves the first-run change-pattern screen without changing the pattern, so the drawer
        // is used with the factory pattern still on the card.
        host.back();
        // no PIN: change PIN, send report and PUK code do nothing; recovery PIN and About open
        for (int row : new int[] {0, 1, 3}) {
            assertTrue(host.tapDrawerRow(row) instanceof GTDevInfoActivity);
        }
        assertTrue(host.outside.isEmpty());
        assertTrue(host.tapDrawerRow(2) instanceof PukUnlockUserPINActivity);
        // tapDrawerRow reads the drawer of the top screen, so the recovery screen must be gone
        // after this cancel.
        host.tap(ShadowDialog.getLatestDialog().findViewById(R.id.puk_change_cancel_btn));
        assertTrue(host.tapDrawerRow(4) instanceof AboutActivity);
        host.back();

        // the next start is the first run again: the PIN is set and entered, the self test runs
        host.back();
        // launch() starts the launcher again only because the back presses finished every
        // activity; with one still running it would only follow.
        host.launch();
        host.changePattern("01258", AppHost.PIN);
        host.tapDrawerRow(1);
        // The chooser is the first intent sent outside the app, which also shows that the earlier
        // rows sent none.
        Intent chooser = host.outside.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String report = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(report.contains("FIDO card SN: " + GTCore.bytesToHex(GTCore.getInstance().mSerialNumber)));
        assertTrue(report.contains("Sign and Verify using attestation key OK !"));

        host.tapDrawerRow(0);
        host.changePattern(AppHost.PIN, "1478");
        assertEquals("PIN Changed OK", ShadowToast.getTextOfLatestToast());
        // Checks the card itself, not only the toast, so the new pattern must really have been
        // written.
        assertEquals(0, GTCore.getInstance().verifyCardPIN("1478".getBytes(), new int[2]));
    }

    @Test
    public void withoutACardRecoveryPinAndAboutOpen() {
        // A null folder leaves storage unmounted and writes no IO file, as on a phone without a
        // card.
        AppHost host = new AppHost(null);
        host.launch();
        assertTrue(host.tapDrawerRow(2) instanceof PukUnlockUserPINActivity);
        host.tap(ShadowDialog.getLatestDialog().findViewById(R.id.puk_change_cancel_btn));
        assertTrue(host.tapDrawerRow(4) instanceof AboutActivity);
    }
}
