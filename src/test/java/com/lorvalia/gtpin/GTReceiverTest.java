/*
 * Sends the card's media broadcasts through AppHost and checks what GTService does with them: a
 * mount on a set-up card shows its notification, an eject ends the app with no notification left,
 * and a start without a card shows none. The eject case ends the process, so it runs as a nested
 * InOwnProcess test through OwnProcess.
 */
package com.lorvalia.gtpin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

/** The card's media broadcasts, as the system sends them to the manifest's receiver. */
@RunWith(RobolectricTestRunner.class)
public class GTReceiverTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static NotificationManager notifications(AppHost host) {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aSetUpCardMountedStartsTheServiceAndItsNotification() throws Exception {
        File card = folder.newFolder("card");
        AppHost.setUpCard(card, "03678");
        AppHost host = new AppHost(card);

        host.broadcast(Intent.ACTION_MEDIA_MOUNTED);

        // The notification's id is R.string.fidosdcardinfo, and its ticker text is that string.
        Notification shown = shadowOf(notifications(host)).getNotification(R.string.fidosdcardinfo);
        assertEquals(host.app.getString(R.string.fidosdcardinfo), shown.tickerText.toString());
    }

    @Test
    public void theCardEjectedClosesTheApp() throws Exception {
        File card = folder.newFolder("card");
        AppHost.setUpCard(card, "03678");

        // Runs eject in a child JVM; the child's exit line must show no notification left.
        String output = OwnProcess.assertAppCloses(InOwnProcess.class, "eject", card);

        assertTrue(output, output.contains("[exit] notifications: 0"));
    }

    @Test
    public void theServiceStartedWithoutACardStartsAndStopsQuietly() {
        // No card folder; the service is created, started and destroyed without a broadcast.
        AppHost host = new AppHost(null);
        ServiceController<GTService> service = Robolectric.buildService(GTService.class).create();

        service.startCommand(0, 1);
        service.destroy();

        assertEquals(0, shadowOf(notifications(host)).size());
    }

    @RunWith(RobolectricTestRunner.class)
    public static class InOwnProcess {
        @Test
        public void eject() {
            AppHost host = new AppHost(OwnProcess.cardDir());
            host.broadcast(Intent.ACTION_MEDIA_MOUNTED);
            // The mount must have shown exactly one notification before the eject.
            assertEquals(1, shadowOf(notifications(host)).size());
            OwnProcess.onExit(() -> "notifications: " + shadowOf(notifications(host)).size());

            // The eject should end the process here; if the test returns, OwnProcess.main fails
            // the run.
            host.broadcast(Intent.ACTION_MEDIA_EJECT);
        }
    }
}
