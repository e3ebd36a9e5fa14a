package com.lorvalia.gtpin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SmartIOActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void creatingTheIoFileMakesANewCardPresentOnTheNextStart() throws Exception {
        AppHost host = new AppHost(folder.newFolder("card"));
        host.broadcast(Intent.ACTION_MEDIA_MOUNTED);
        assertTrue(host.launch() instanceof SmartIOActivity);
        assertFalse(GTCore.getInstance().ismFIDOSDCardPresent());

        AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        host.tap(warning.getButton(DialogInterface.BUTTON_POSITIVE));
        host.passTime(4000);
        assertTrue(host.top() instanceof AlertActivity);
        assertTrue(host.texts().contains("created"));

        GTCore.nullGTCoreInstance();
        host.broadcast(Intent.ACTION_MEDIA_MOUNTED);
        GTCore core = GTCore.getInstance();
        assertTrue(core.ismFIDOSDCardPresent());
        assertEquals(8, core.mSerialNumber.length);
    }
}
