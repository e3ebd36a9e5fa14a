/*
 * Drives the app's device screen through AppHost on a card folder whose PIN the first run sets to
 * PATTERN. Tests check the status text, toasts, menu items and drawables of the screens, and the
 * card's state through GTCore and file 98. Tests whose run of the app ends the process run a
 * nested InOwnProcess test through OwnProcess in a JVM of its own; the parent checks the "[exit]"
 * line it printed and how a later start finds the card.
 */
package com.lorvalia.gtpin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.haibison.android.lockpattern.LockPatternActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

/** The device screen, from the launcher: no card, first run, next start, delete data. */
@RunWith(RobolectricTestRunner.class)
public class GTDevInfoActivityTest {
    /**
     * The pattern the first run sets in place of the factory one; later starts must draw it.
     */
    static final String PATTERN = "03678";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * newFolder fails if "card" is already there, so this runs at most once per test.
     */
    File setUpCard() throws IOException {
        File card = folder.newFolder("card");
        AppHost.setUpCard(card, PATTERN);
        return card;
    }

    /** The next start of the app on a set-up card, up to its compare-pattern screen. */
    static AppHost nextStart(File card) {
        // A new AppHost for a card already set up; the mount broadcast comes before the launch, as
        // on a device.
        AppHost host = new AppHost(card);
        host.broadcast(Intent.ACTION_MEDIA_MOUNTED);
        host.launch();
        return host;
    }

    @Test
    public void withoutACardTheStatusAsksForIt() {
        // No card folder at all.
        Activity screen = new AppHost(null).launch();

        assertEquals(text(R.string.text_insert_sd_card),
                ((TextView) screen.findViewById(R.id.first_run_status)).getText().toString());
    }

    @Test
    public void theFirstRunChangesTheFactoryPatternAndSetsUpTheCard() throws Exception {
        AppHost host = AppHost.setUpCard(folder.newFolder("card"), PATTERN);

        assertTrue(ShadowToast.showedCustomToast(text(R.string.first_run_toast), R.id.toast_text));
        GTCore core = GTCore.getInstance();
        // The factory pattern no longer verifies (non-zero result), and PATTERN does (0).
        assertNotEquals(0, core.verifyCardPIN(AppHost.FACTORY_PATTERN.getBytes(), new int[2]));
        assertEquals(0, core.verifyCardPIN(PATTERN.getBytes(), new int[2]));
        new SEFileAccess(98).checkExistAndInit();
        // The texts shown serve as the failure message, so a failing run shows them.
        assertTrue(host.texts(), host.texts().contains(text(R.string.idSuccess)));
    }

    @Test
    public void theNextStartTakesThePatternAndRunsTheSelfTest() throws Exception {
        AppHost host = nextStart(setUpCard());
        Activity screen = host.top();
        assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, screen.getIntent().getAction());

        // One wrong draw first, then the right one; draw() returns the screen it leads to.
        host.draw(host.grid(), AppHost.FACTORY_PATTERN);
        assertTrue(host.texts(), host.texts().contains("Wrong pattern, 4 tries left"));
        Activity device = host.draw(host.grid(), PATTERN);

        assertTrue(host.texts(), host.texts().contains(text(R.string.idSuccess)));
        ImageView status = (ImageView) device.findViewById(R.id.progressListOne);
        // The first self-test step shows the done drawable.
        assertEquals(R.drawable.done, shadowOf(status.getDrawable()).getCreatedFromResId());
        assertNotNull(host.menuItem(R.id.delete_xmldb));
    }

    @Test
    public void theLastWrongPatternLocksTheCard() throws Exception {
        AppHost host = nextStart(setUpCard());
        View grid = host.grid();

        // One wrong draw leaves 4 tries, as the test before shows, so five wrong draws use them
        // all.
        for (int i = 0; i < 5; i++) {
            host.draw(grid, AppHost.FACTORY_PATTERN);
        }

        assertEquals(text(R.string.text_lockcard),
                ((TextView) host.top().findViewById(R.id.first_run_status)).getText().toString());
        // The trial count GTCore reads back from a locked card.
        assertEquals(0x0F000022, GTCore.getInstance().getSDPinTrials());
    }

    @Test
    public void cancellingDeleteDataKeepsIt() throws Exception {
        AppHost host = AppHost.setUpCard(folder.newFolder("card"), PATTERN);

        host.tapMenu(R.id.delete_xmldb);
        // The negative button: the data must stay, and file 98 must still open.
        host.tap(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));

        assertEquals("Data delete cancelled !", ShadowToast.getTextOfLatestToast());
        new SEFileAccess(98).checkExistAndInit();
    }

    @Test
    public void deletingDataStopsTheServiceAndClosesTheApp() throws Exception {
        File card = setUpCard();

        // Runs deleteData in a child JVM; the app must end that process itself.
        String output = OwnProcess.assertAppCloses(InOwnProcess.class, "deleteData", card);

        // The notification is gone when the child ends, and the next launch on the same card asks
        // for a new pattern, as a first run does.
        assertTrue(output, output.contains("[exit] notifications: 0"));
        Activity next = new AppHost(card).launch();
        assertEquals(LockPatternActivity.ACTION_CHANGE_SAVEDPATTERN, next.getIntent().getAction());
    }

    @RunWith(RobolectricTestRunner.class)
    public static class InOwnProcess {
        @Test
        public void deleteData() {
            // In the child: a next start with the right pattern, which shows one notification; the
            // exit hook reports the count left at the end.
            AppHost host = nextStart(OwnProcess.cardDir());
            host.draw(host.grid(), PATTERN);
            NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
            assertEquals(1, shadowOf(notifications).size());
            OwnProcess.onExit(() -> "notifications: " + shadowOf(notifications).size());

            host.tapMenu(R.id.delete_xmldb);
            // The positive button deletes the data; the process should end here, or
            // OwnProcess.main fails the run.
            host.tap(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        }
    }
}
