/*
 * Checks that AlertActivity, started with a message under ALERT_MESSAGE_KEY, shows it in an
 * AlertDialog. setup() takes the activity through create, start and resume before the latest
 * dialog's standard message view is read.
 */
package com.lorvalia.gtpin;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AlertActivityTest {

    @Test
    public void showsTheMessageItWasStartedWith() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlertActivity.class)
                .putExtra(AlertActivity.ALERT_MESSAGE_KEY, "Card removed");
        Robolectric.buildActivity(AlertActivity.class, intent).setup();

        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Card removed",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }
}
