/*
 * Runs the Smart IO creation screen: onCreate keeps the screen on, records itself as the static
 * instance, shows a confirmation dialog and holds a partial wake lock. The static startConnection,
 * called from elsewhere with the activity, reads the connect string, shows a progress dialog, arms
 * a delayed handler message and starts IoFileCreateThread. That thread, the handler and the dialog
 * listeners share progress, result, finish flag and elapsed time through the static fields and
 * accessors here, so a second run overwrites the first run's state.
 */
package com.lorvalia.gtpin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.view.WindowManager;

import com.garletra.android.utils.Logger;

import unnamed.IoFileCreateThread;
import unnamed.ProgressHandler;
import unnamed.WarningExitListener;
import unnamed.WarningOkListener;

public class SmartIOActivity extends ActionBarActivity {
    /**
     * Most recently created activity; both dialogs use it as their Context and startConnection
     * shows its error alert on it, so onCreate must have set it before either dialog builds.
     */
    private static SmartIOActivity instance;

    private static final String TAG = SmartIOActivity.class.getSimpleName();

    /**
     * Cached result of GTFIDOApp.getIoConnectString from the last startConnection; null means no
     * connection string was available.
     */
    private static String ioConnectString;

    /**
     * Receives message 0 one second after startConnection; onDestroy removes that message and
     * clears this to null.
     */
    private static ProgressHandler timeoutHandler;

    /**
     * False while a creation run is in progress: startConnection resets it and setFinished sets
     * it.
     */
    private static boolean finished;

    /**
     * Written and read only through the static accessors below, by code outside this class.
     */
    private static int createResult;

    private PowerManager.WakeLock wakeLock;

    private static long elapsedSeconds;

    private static CreatingProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        if(GTCore.DEBUG_MODE) Logger.v(TAG, "SmartIOActivity.onCreate()");

        setContentView(R.layout.activity_smart_io);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        instance = this;

        DialogFragment dialog = new WarningDialog();
        dialog.show(getSupportFragmentManager(), "WarningDialog");

        if(wakeLock == null) {
            PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KingCall_createIO_wakelock");
            // Not reference counted, so the single release in onDestroy frees the lock however
            // many times acquire ran.
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
    }

    public static SmartIOActivity getInstance() {
        return instance;
    }

    public static long getElapsedSeconds() {
        return elapsedSeconds;
    }

    public static void setElapsedSeconds(long elapsedSeconds) {
        SmartIOActivity.elapsedSeconds = elapsedSeconds;
    }

    public static void startConnection(SmartIOActivity activity) {
        ioConnectString = GTFIDOApp.getIoConnectString();
        // With no connect string the user sees an alert and the screen closes; no dialog, handler
        // or thread is started.
        if(ioConnectString == null) {
            String message = String.format(activity.getString(R.string.message_cannot_connect), activity.getString(R.string.smart_io));
            AlertActivity.show(instance, message);
            activity.finish();
        }else {
            finished = false;
            progressDialog = new CreatingProgressDialog();
            // Not cancelable, so the user cannot dismiss progress while the creation thread runs.
            progressDialog.setCancelable(false);
            progressDialog.show(activity.getSupportFragmentManager(), "ProgressDialog");

            timeoutHandler = new ProgressHandler();
            // The first tick uses what value 0, the same value onDestroy removes.
            timeoutHandler.sendEmptyMessageDelayed(0, 1000);
            // Started last, so the dialog and handler already exist when the thread reads them
            // through the getters.
            new IoFileCreateThread(activity).start();
        }
    }

    public static String getIoConnectString() {
        return ioConnectString;
    }

    public static void setCreateResult(int value) {
        createResult = value;
    }

    public static void setFinished() {
        finished = true;
    }

    public static String getTag() {
        return TAG;
    }

    public static int getCreateResult() {
        return createResult;
    }

    public static ProgressHandler getTimeoutHandler() {
        return timeoutHandler;
    }

    public static boolean isFinished() {
        return finished;
    }

    public static CreatingProgressDialog getProgressDialog() {
        return progressDialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(GTCore.DEBUG_MODE) Logger.v(TAG, "SmartIOActivity.onDestroy()");

        if(timeoutHandler != null) {
            timeoutHandler.removeMessages(0);
            // Cleared so getTimeoutHandler returns null once the screen is gone.
            timeoutHandler = null;
        }

        if(wakeLock != null) {
            wakeLock.release();
        }

        // Asks the application to close, passing 1000*5 = 5000.
        GTFIDOApp.closeApp(1000*5);
    }

    /**
     * Horizontal progress dialog shown while the IO is being created.
     */
    public static class CreatingProgressDialog extends DialogFragment {
        ProgressDialog progressDialog;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Uses the static activity instance as Context, so it depends on onCreate having run.
            progressDialog = new ProgressDialog(getInstance());
            progressDialog.setTitle(R.string.begin_creating);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Progress runs from 0 to 100, so updateProgress takes a value out of 100.
            progressDialog.setMax(100);
            return progressDialog;
        }

        @Override
        public void dismiss() {
            // Closes the inner ProgressDialog directly without the fragment's own dismiss; this
            // and updateProgress need onCreateDialog to have run first, or progressDialog is still
            // null.
            progressDialog.dismiss();
        }

        public void updateProgress(int value) {
            progressDialog.setProgress(value);
        }
    }


    /**
     * Dialog asking the user to confirm before proceeding.
     */
    public static class WarningDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String title = getString(R.string.proceed_warning_title);
            String message = getString(R.string.proceed_message);
            // Fills the message placeholder with the Smart IO name, as startConnection does for
            // its error text.
            message = String.format(message, getString(R.string.smart_io));

            // Both listeners receive this fragment so they can act on the dialog when a button is
            // pressed.
            return new AlertDialog.Builder(SmartIOActivity.getInstance())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, new WarningOkListener(this))
                    .setNegativeButton(R.string.exit, new WarningExitListener(this))
                    .create();
        }

    }
}
