package com.lorvalia.gtpin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.garletra.android.framework.tm.TMServiceImpl;
import com.garletra.android.framework.types.TmException;
import com.garletra.android.utils.Logger;

/**
 * This class extends the Service Class to provide the FIDO token module
 * service while a FIDO SD card is present.
 */
public class GTService extends Service {
    /**
     * Passed to the core's initialize() as the string "98".
     */
    private int serviceId = 98;
    private Context context;
    /**
     * Static and shared by all instances; set only in onCreate() once media is mounted, and
     * cleared through nullGTcoreInGTService().
     */
    private static GTCore core;
    public static final String TAG = GTService.class.getSimpleName();
    /**
     * Assigned only after onCreate() passes the media-mounted check.
     */
    private NotificationManager notificationManager = null; // message for top of the bar, for keep states and present alive

    public static void nullGTcoreInGTService() {
        core = null;
    }

    /*
     * returns the TM service binder when the FIDO SD card is present,
     * otherwise stops the service (or closes the app if there is no core).
     **/
    @Override
    public IBinder onBind(Intent intent) {
        GTTmApi fidotm;
        TMServiceImpl fidoser;
        if (GTCore.DEBUG_MODE)
            Logger.w(TAG, "onBind, ... ");

        context = getApplicationContext();


        // Without a core the whole app is closed, and the process exits before returning.
        if (core == null) {
            if (GTCore.DEBUG_MODE)
                Logger.e(TAG,
                        "mCore onBind, mCore==null, caalling GTFIDOApp.close() to close all ... !");
            GTFIDOApp.closeApp();

            fidoser = null;
        } else {
            try {

                if (GTCore.DEBUG_MODE)
                    Logger.w(
                            TAG,
                            "mCore OnBind = "
                                    + ((core == null) ? "NULL_NOW" : core
                                    .toString()));
                // A binder is built only when the card is present; otherwise null is returned and
                // the service is stopped.
                if (core.ismFIDOSDCardPresent()) {
                    core.initialize(String.valueOf(serviceId), null, context);
                    fidotm = new GTTmApi(core, this.context);
                    fidoser = new TMServiceImpl(fidotm);
                } else {
                    fidoser = null;
                    if (GTCore.DEBUG_MODE)
                        Logger.e(
                                TAG,
                                "\n");
                    if (GTCore.DEBUG_MODE)
                        Logger.e(
                                TAG,
                                " OnBind mCore.ismFIDOSDCardPresent() is false, possible no SD card present or SD card is not FIDO initialized !!\n");

                    if (GTCore.DEBUG_MODE)
                        Logger.w(
                                TAG,
                                " OnBind mCore.ismFIDOSDCardPresent() is false ... will call gtcore.stopGTService() ...");
                    GTCore.stopGTService();
                }

            } catch (TmException e) {
                fidoser = null;
                Logger.e(TAG, String.format("Exception occurs while start GT Service in onBind().\nException: %s", e.toString()));
            }
        }

        return fidoser;
    }

    @Override
    public void onCreate() {
        if (GTCore.DEBUG_MODE)
            Logger.d(TAG, "GTService onCreate ... ");

        super.onCreate();
        // Returning here skips setting core, which stays null in a fresh process.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (GTCore.DEBUG_MODE)
                Logger.e(TAG,
                        " in onCreate(), media is NOT even mounted, go no further with no GTCore involved ! ...");
            return;
        }

        context = getApplicationContext();

        /*
         * init GTCore. and put it in GTService.
     	 */
        core = GTCore.getInstance();
        core.setmGTService(this);


        if (GTCore.DEBUG_MODE)
            Logger.d(TAG, "mCore OnCreate = " + ((core == null) ? "NULL_NOW" : core.toString()));

        if (GTCore.DEBUG_MODE)
            Logger.d(TAG, "mService = " + this.toString());

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		/*
		 * we will up this if sdcard present and the first run flag is 0 or 10,
		 * otherwise the service stops itself
		 */
        if (core.ismFIDOSDCardPresent()
                && (core.getmFirstRunFlag() == 0 || core
                .getmFirstRunFlag() == 10)) {
            if (GTCore.DEBUG_MODE)
                Logger.d(TAG, "onCreate, calling showNotification() ...");
            showNotification();
        } else {
            if (GTCore.DEBUG_MODE)
                Logger.w(
                        TAG,
                        "onCreate, mCore.ismFIDOSDCardPresent() is false or FIRSTRUN ... will call gtcore.stopGTService() ...");
            if (GTCore.DEBUG_MODE)
                Logger.w(TAG, "onCreate, mCore.getmFirstRunFlag() = " + core.getmFirstRunFlag());
            stopSelf();
        }

    }

    @Override
    public void onDestroy() {
        if (GTCore.DEBUG_MODE)
            Logger.w(TAG, "GTService onDestroy called ...");
        removeNotification();
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        if (GTCore.DEBUG_MODE)
            Logger.i(TAG, "onRebind");
        // The returned binder is discarded; this only repeats onBind()'s side effects: initialize,
        // or stop or close.
        onBind(intent);
    }

    /*
    ** this one gets called when a startService() code is executed, i.e., in GTReceiver.java.
    */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (GTCore.DEBUG_MODE)
            Logger.w(TAG, "GTService onStartCommand is called ... mCore OnStartCommand = "
                    + ((core == null) ? "NULL_NOW" : core.toString()));
        if (GTCore.DEBUG_MODE)
            Logger.w(TAG, "GTService onStartCommand is called ... myself = " + this);
        if (GTCore.DEBUG_MODE)
            Logger.w(TAG, "GTService onStartCommand is called ... startId = " + startId);

        /*
		 * we only do this when sd card present, AND NOT in first run
		 * status
		 */

        try {
            if (core != null && core.ismFIDOSDCardPresent()) {

                // Flag 1 skips both initialize() and the notification.
                if (core.getmFirstRunFlag() == 1) {
                    if (GTCore.DEBUG_MODE)
                        Logger.e(
                                TAG,
                                "in onStartCommand(), FIRSTRUN==1, skip mCore.initialize() ...");
                } else { /* FIRSTRUN != 1 */
                    if (GTCore.DEBUG_MODE)
                        Logger.d(TAG,
                                "in onStartCommand(), doing mCore.initialize() ...");
                    core.initialize(String.valueOf(serviceId), null, context);
                    // Posted under a fixed id, so repeated start commands replace the notification
                    // instead of stacking.
                    showNotification();
                }

            } else {
                if (GTCore.DEBUG_MODE)
                    Logger.e(
                            TAG,
                            "in onStartCommand(), mCore.ismFIDOSDCardPresent() is FALSE ! ... service SHOULDN'T be up !! ...");
            }
            /*
			 * following code is to take out "starter" as extra data from intent
			 */
            if (intent != null) {
                String starter = intent.getStringExtra("starter");
                if (GTCore.DEBUG_MODE)
                    Logger.d(TAG,
                            "GTService onStartCommand, intent.getStringExtra(\"starter\")="
                                    + starter);
            }
        } catch (TmException e) {
            Logger.e(TAG, String.format("Exception occurs while start GT Service in onStartCommand().\nException: %s",
                    e.toString()));
        }
        // With START_NOT_STICKY, the system does not recreate the service after a kill unless a
        // new start arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (GTCore.DEBUG_MODE)
            Logger.w(TAG, "onUnbind get called ....");
        // With no core there is nothing to stop, but the notification is still cleared.
        if (core != null) {
            GTCore.stopGTService();
            stopSelf();
        }
        removeNotification();
        // Returning true makes the system call onRebind() on the next bind.
        return true;
    }

    /**
     * clear existing notifications from status bar.
     */
    protected void removeNotification() {
        if (GTCore.DEBUG_MODE)
            Logger.i(TAG, "calling mNM.cancelAll() in removeNotification ...");
        // Clear the notification from status bar; none was shown if onCreate() returned early
        if (notificationManager != null)
            notificationManager.cancelAll();
    }

    protected void showNotification() {
        if (GTCore.DEBUG_MODE)
            Logger.i(TAG, "in showNotification()...");
        // the same text is used for the ticker and the expanded notification
        CharSequence text = getText(R.string.fidosdcardinfo);

        // Set the icon(flicker), scrolling text and timestamp
        Notification notification = new Notification(R.drawable.fidoicon2,
                text, System.currentTimeMillis());

        notification.setLatestEventInfo(
                        this, getText(R.string.local_service_label),
                        text, null);

        // Send the notification. use R.string.fidosdcardinfo as its id
        notificationManager.notify(R.string.fidosdcardinfo, notification);

    }

}
