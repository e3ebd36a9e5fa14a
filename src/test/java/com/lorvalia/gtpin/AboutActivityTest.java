/*
 * Checks AboutActivity on a card that has been through its first run. It shows the version, and
 * its button fills textView2 with a report holding the card's serial number in hex and the address
 * that LocalIpLookUp serves. The second test gives IpFetchTask a page with no address in it and
 * expects ipAddress to stay null.
 */
package com.lorvalia.gtpin;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.IpFetchTask;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public LocalIpLookUp lookUp = new LocalIpLookUp();

    @Test
    public void showsTheVersionAndOnTheButtonTheDeviceReport() throws Exception {
        AppHost host = AppHost.setUpCard(folder.newFolder("card"), AppHost.PIN);
        // Rows count from 0, so this is the drawer's fifth row.
        AboutActivity about = (AboutActivity) host.tapDrawerRow(4);
        assertTrue(host.texts().contains("Version 1.0"));
        host.tap(about.findViewById(R.id.button1));
        String report = ((TextView) about.findViewById(R.id.textView2)).getText().toString();
        assertTrue(report.contains("FIDO card SN: " + GTCore.bytesToHex(GTCore.getInstance().mSerialNumber)));
        assertTrue(report.contains("IP addr   : " + LocalIpLookUp.IP));
    }

    @Test
    public void aPageWithoutTheAddressLeavesItUnknown() {
        // a captive portal's sign-in page in place of the look-up's
        lookUp.page = "<html><body><h1>Sign in to the network</h1></body></html>";
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // run() is called directly on the test thread, so the assert below sees the result with no
        // looper in between.
        new IpFetchTask(about).run();
        assertNull(about.ipAddress);
    }
}
