/*
 * Robolectric tests that call CustomAsyncTask's lifecycle methods directly, without execute.
 * onPreExecute shows a PleaseWaitDialog and marks the task running; onPostExecute or onCancelled
 * then closes the dialog and marks it finished.
 */
package com.garletra.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.PleaseWaitDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomAsyncTaskTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void showsPleaseWaitWhileItRuns() {
        CustomAsyncTask task = new CustomAsyncTask();
        task.onPreExecute(activity);

        // The latest dialog is the one onPreExecute just showed.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PleaseWaitDialog);
        assertTrue(dialog.isShowing());
        // With no message set, the task's default text is shown.
        assertEquals("Please wait…", shadowOf(dialog).getMessage().toString());
        assertEquals(AsyncTask.Status.RUNNING, task.status());

        task.onPostExecute(null);
        assertFalse(dialog.isShowing());
        assertEquals(AsyncTask.Status.FINISHED, task.status());
    }

    @Test
    public void aGivenMessageAndCancelling() {
        CustomAsyncTask task = new CustomAsyncTask();
        // Set before onPreExecute, this text replaces the default message.
        task.mDialogString = "Signing…";
        task.onPreExecute(activity);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Signing…", shadowOf(dialog).getMessage().toString());

        // Cancelling must close the dialog, set mIsCancelled and finish the task, the same end
        // state as onPostExecute.
        task.onCancelled();
        assertFalse(dialog.isShowing());
        assertTrue(task.mIsCancelled);
        assertEquals(AsyncTask.Status.FINISHED, task.status());
    }
}
