package com.lorvalia.gtpin;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.garletra.android.utils.Logger;

import unnamed.DelayRunnable;
import unnamed.ReceiverRunnable;

/**
 ** broadcast class for micro sd card eject/mount events
 */
public class GTReceiver extends BroadcastReceiver {
    /**
     * Starts GTService on media mount when a FIDO SD card is present; on eject it ends the whole
     * app.
     */
    private static final String TAG = GTReceiver.class.getSimpleName();
    private GTCore core;
    private Context context;

    public static String getTag() {
        return TAG;
    }

    /**
     * Static hook onto the private starter; it relies on context having been set by onReceive().
     */
    public static void triggerStartService(GTReceiver r) {
        r.startGTService();
    }

    private void startGTService() {
        /*
		 * we start the service only when the FIDO SD card is present
		 */
        core = GTCore.getInstance();
        if (GTCore.DEBUG_MODE)
            Logger.d(TAG, "** in startGTService(), got mGTCore="
                    + core);
        // The service is only started when the core reports a FIDO SD card.
        if (core.ismFIDOSDCardPresent()) {
            if (GTCore.DEBUG_MODE)
                Logger.d(TAG,
                        "** in startGTService(), ismFIDOSDCardPresent()==true !, will bring up GTService");
            // setClass makes the intent explicit, so only GTService receives this action.
            Intent i = new Intent("com.garletra.android.framework.FIDO_INTENT_TM_ENUM");
            i.setClass(context, GTService.class);
            if (GTCore.DEBUG_MODE)
                Logger.d(
                        TAG, "** in startGTService() ... starting service GTService ...");
            ComponentName cname;
            cname = context.startService(i);

            if (cname == null) {
                if (GTCore.DEBUG_MODE)
                    Logger.e(
                            TAG,
                            "** service does not exist, starting a new one of :  GTService ! ...");
            } else if (GTCore.DEBUG_MODE)
                Logger.d(TAG,
                        "** service already running, start GTService returned: " + cname);

        } else {
            if (GTCore.DEBUG_MODE)
                Logger.d(
                        TAG,
                        "** in startGTService(), ismFIDOSDCardPresent()==false. stay quiet ...");
        }
    }

    /*
        * this is a receiver, when it receives MEDIA_MOUNTED, it acts
        */
    @Override
    public void onReceive(Context context, Intent intent) {

        if (GTCore.DEBUG_MODE)
            Logger.d(TAG, "in onReceive() of GTReceiver ...");
        // Stored first because startGTService() needs it for the intent and startService().
        this.context = context;
        String act = intent.getAction();

        if (act.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            if (GTCore.DEBUG_MODE)
                Logger.w(TAG, "got sd mounted intent ...");

            new DelayRunnable(this);
            new ReceiverRunnable(this);

            // get GTCore instance, so we got its context, etc.
            core = GTCore.getInstance();
            // The context is set and the core initialized before startGTService(), which reads
            // the card-present state.
            core.setmContext(context);

            if (GTCore.DEBUG_MODE)
                Logger.d(TAG, "ACTION_MEDIA_MOUNTED, mGTcore = " + core.toString());

            // do core initialization here
            core.checkSetFirstRunAndInitFromConstructor();
			/*
			 * then we start GTService, if ismFIDOSDCardPresent() is true ...
			 */
            startGTService();
        } else if (act.equals(Intent.ACTION_MEDIA_EJECT)) {

            if (GTCore.DEBUG_MODE)
                Logger.w(TAG, "got sd removed intent ...");

            /*
             * this triggers a cleanup of all and everything
             */
            if (GTCore.DEBUG_MODE)
                Logger.w(TAG, "will call closeApp() ! ...");
            // closeApp() exits the process, so nothing runs after this.
            GTFIDOApp.closeApp();

        }
    }

}
