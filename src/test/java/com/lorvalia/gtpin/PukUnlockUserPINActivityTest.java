/*
 * Drives the PUK form of PukUnlockUserPINActivity through Robolectric in three cases: unlocking a
 * card whose PIN tries ran out, rejecting badly filled fields, and locking the PUK after too many
 * wrong codes. The enter helper fills the three fields of the latest dialog, taps OK and reads
 * back the info text, so each assertion checks the message for one attempt. The tests that need a
 * card each run on their own folder from the TemporaryFolder rule.
 */
package com.lorvalia.gtpin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PukUnlockUserPINActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Fills the PUK and new PIN fields, taps OK and returns the message shown. */
    private static String enter(Dialog form, String puk, String pin, String confirm) {
        ((EditText) form.findViewById(R.id.puk_change_old_pin)).setText(puk);
        ((EditText) form.findViewById(R.id.puk_change_new_pin)).setText(pin);
        ((EditText) form.findViewById(R.id.puk_change_confirm_pin)).setText(confirm);
        form.findViewById(R.id.puk_change_ok_btn).performClick();
        // The info text is read straight after the click, so the assertion sees the message for
        // this attempt only.
        return ((TextView) form.findViewById(R.id.puk_change_pin_info)).getText().toString();
    }

    @Test
    public void thePukUnlocksALockedCardWithANewPin() throws Exception {
        AppHost host = AppHost.newCard(folder.newFolder("card"));
        // A new card allows five PIN tries and its PIN is the pattern 01258, so five draws of 0124
        // use up every try and block the PIN.
        for (int i = 0; i < 5; i++) {
            host.draw(host.grid(), "0124");
        }
        host.back();
        // a locked card's start asks for the PUK
        assertTrue(host.launch() instanceof PukUnlockUserPINActivity);
        Dialog form = ShadowDialog.getLatestDialog();
        // One wrong PUK out of the ten tries leaves 9, the count the message shows.
        assertEquals("Wrong code. Attempts left: 9", enter(form, "1", "2587", "2587"));
        // The factory PUK with a matching new PIN of 2587; host.follow() is called before the
        // result dialog is looked up.
        enter(form, "12345678", "2587", "2587");
        host.follow();
        AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(host.texts().contains("The PIN has been unlocked."));
        assertTrue(host.tap(done.getButton(DialogInterface.BUTTON_POSITIVE)) instanceof GTDevInfoActivity);

        // the new pattern verifies: the first run goes on to the new pattern
        host.back();
        host.launch();
        host.draw(host.grid(), "2587");
        assertTrue(host.texts().contains(host.app.getString(com.haibison.android.lockpattern.R.string.alp_msg_change_savedpattern_new)));
    }

    @Test
    public void fieldsMustBeFilledLongEnoughAndMatch() {
        // Started directly in unlock mode on no card folder, so only the form's field checks are
        // exercised.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PukUnlockUserPINActivity.class)
                .putExtra(PukUnlockUserPINActivity.KEY_MODE, PukUnlockUserPINActivity.MODE_UNLOCK_PIN);
        Robolectric.buildActivity(PukUnlockUserPINActivity.class, intent).setup();
        Dialog form = ShadowDialog.getLatestDialog();
        // Each attempt breaks one rule, and the order of messages shows the checks run old, then
        // new, then confirm, then the match; 123 has three characters, one short of the minimum of
        // 4.
        assertEquals("The old field is empty.", enter(form, "", "1234", "1234"));
        assertEquals("The new field is empty.", enter(form, "1", "", "1234"));
        assertEquals("The PIN must be 4 to 64 characters long.", enter(form, "1", "123", "1234"));
        assertEquals("The confirm field is empty.", enter(form, "1", "1234", ""));
        assertEquals("The PIN must be 4 to 64 characters long.", enter(form, "1", "1234", "123"));
        assertEquals("The new PIN and its confirmation do not match.", enter(form, "1", "1234", "1235"));
        // After the mismatch the new PIN field has been emptied.
        assertEquals("", ((TextView) form.findViewById(R.id.puk_change_new_pin)).getText().toString());
    }

    @Test
    public void tenWrongPuksLockThePuk() throws Exception {
        AppHost host = AppHost.newCard(folder.newFolder("card"));
        host.back();
        host.tapDrawerRow(2);
        Dialog form = ShadowDialog.getLatestDialog();
        // Nine wrong PUKs take the ten tries down to 1; the tenth wrong PUK uses the last try,
        // which blocks the PUK.
        for (int i = 0; i < 9; i++) {
            enter(form, "1", "2587", "2587");
        }
        assertEquals("Wrong code. Attempts left: 1", ((TextView) form.findViewById(R.id.puk_change_pin_info)).getText().toString());
        enter(form, "1", "2587", "2587");
        host.follow();
        assertTrue(host.texts().contains("Too many wrong attempts: the PUK code is locked."));
    }
}
