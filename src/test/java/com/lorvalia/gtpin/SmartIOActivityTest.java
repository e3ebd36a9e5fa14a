/*
 * Tests the app's start on a card folder after a mount broadcast: SmartIOActivity offers to create
 * the smart IO file, and after creation a fresh GTCore finds a card with an 8-byte serial number.
 * The exit and no-space flows are run as named tests of InOwnProcess through
 * OwnProcess.assertAppCloses, which checks that the app closes. ShadowFullCard replaces the card
 * check, so the no-space start shows its alert.
 */
package com.lorvalia.gtpin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.lorvalia.gtpin.card.ShadowGTCore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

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

        host.tap(warningButton(DialogInterface.BUTTON_POSITIVE));
        // Four seconds of time let the creation, shown by a progress dialog, finish and bring up
        // AlertActivity.
        host.passTime(4000);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertTrue(host.top() instanceof AlertActivity);
        assertTrue(host.texts().contains("created"));

        // Dropping the GTCore singleton makes the next getInstance build a new one, which checks
        // the card again after the new mount broadcast.
        GTCore.nullGTCoreInstance();
        host.broadcast(Intent.ACTION_MEDIA_MOUNTED);
        GTCore core = GTCore.getInstance();
        assertTrue(core.ismFIDOSDCardPresent());
        // 8 is the serial number length a new card is made with.
        assertEquals(8, core.mSerialNumber.length);
    }

    @Test
    public void exitClosesTheApp() throws Exception {
        OwnProcess.assertAppCloses(InOwnProcess.class, "exit", folder.newFolder("card"));
    }

    @Test
    public void aCardWithoutSpaceShowsItsAlertThenTheAppCloses() throws Exception {
        OwnProcess.assertAppCloses(InOwnProcess.class, "noSpace", folder.newFolder("card"));
    }

    /**
     * Returns a button of the newest AlertDialog, which here is the start's warning.
     */
    static android.widget.Button warningButton(int which) {
        return ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which);
    }

    /** A card whose check finds no space for the IO file. */
    @Implements(GTCore.class)
    public static class ShadowFullCard extends ShadowGTCore {
        @Implementation
        protected static int checkSDpresentFromJNI(String smartIoPath) {
            // Every check answers no space, whatever path is given.
            return IOFileCreator.SDCRYPT_DEV_NO_SPACE_ERROR;
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class InOwnProcess {
        @Test
        public void exit() {
            AppHost host = new AppHost(OwnProcess.cardDir());
            host.broadcast(Intent.ACTION_MEDIA_MOUNTED);
            host.launch();
            // The negative button of the warning is the exit choice.
            host.tap(warningButton(DialogInterface.BUTTON_NEGATIVE));
        }

        @Test
        @Config(shadows = ShadowFullCard.class)
        public void noSpace() {
            AppHost host = new AppHost(OwnProcess.cardDir());
            host.broadcast(Intent.ACTION_MEDIA_MOUNTED);
            host.launch();
            // The screen texts serve as the failure message, so a failed check shows what was on
            // screen.
            assertTrue(host.texts(), host.texts().contains(host.app.getString(R.string.not_enough_space_msg)));
            host.tap(warningButton(DialogInterface.BUTTON_POSITIVE));
        }
    }
}
