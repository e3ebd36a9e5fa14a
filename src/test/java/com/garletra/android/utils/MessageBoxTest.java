/*
 * Robolectric test of MessageBox's three boxes: OK, error, and OK with a listener on its button.
 * The dialogs are built by a Handler, so shown() runs the main looper's queued work before it
 * fetches the latest alert dialog.
 */
package com.garletra.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MessageBoxTest {

    private static AlertDialog shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void showsTheOkBoxTheErrorBoxAndTheBoxWithAListener() {
        MessageBox box = new MessageBox(Robolectric.buildActivity(Activity.class).setup().get());

        box.show_OK("Saved");
        AlertDialog ok = shown();
        // The title is the app_name string resource, whose text here is checked.
        assertEquals("GT PIN", shadowOf(ok).getTitle().toString());
        assertEquals("Saved", shadowOf(ok).getMessage().toString());
        box.dismiss();
        assertFalse(ok.isShowing());

        box.showError("Card error");
        AlertDialog error = shown();
        assertEquals("A fatal error occurred.", shadowOf(error).getTitle().toString());
        assertEquals("Card error", shadowOf(error).getMessage().toString());

        // A one-element array lets the anonymous listener record the button it was called with.
        final int[] clicked = {0};
        box.show_OK("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clicked[0] = which;
            }
        });
        AlertDialog withListener = shown();
        assertTrue(withListener.isShowing());
        withListener.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle again so that work posted by the click runs before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DialogInterface.BUTTON_POSITIVE, clicked[0]);
    }
}
