package com.lorvalia.gtpin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.garletra.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;

/**
 ** class GTFIDOApp, the application class. it keeps track of activities,
 ** locates the external SD card dirs and closes things.
 */

public class GTFIDOApp extends Application {
    /**
     * Set only in onCreate(); every static getter returns null before the application object is
     * created.
     */
    private static GTFIDOApp gMyApp;
    private static final String TAG = GTFIDOApp.class.getSimpleName();
    private static File smartIoDir = null;
    private static File sdRootDir = null;
    private static File sdAppDir = null;

    /* name of the smart IO connect file */
    private static String ioConnectFileName = "SMART_IO.CRD";
    /* this is a list of current activities present */
    private static ArrayList<Activity> gActivities;

    /**
     *
     *
     converts an sd dir to the path before its Android dir
     *
     */

    private static File getPathBeforeAndroid(File sdDir) {
        File dir = null;
        StringBuffer sb;

        // Returns null below API 19 or for a null dir, so callers must accept a null root.
        if (!isOSKitKatAbove() || sdDir == null)
            return dir;
        // E.g. "/storage/sdcard1/Android/data/p/files" keeps the elements before "Android", giving
        // the storage root; the leading empty element also gets a "/" prefix.
        String[] tmp = sdDir.getAbsolutePath().split("/");
        sb = new StringBuffer();
        for (int i = 0; i < tmp.length; i++) {
            String item = tmp[i];
            // Any element starting with "Android" stops the scan; with no such element the whole
            // path is rebuilt.
            if (item.startsWith("Android"))
                break;
            sb.append("/").append(item);
        }
        dir = new File(sb.toString());
        return dir;
    }

    /*
       adds to activity list
     */
    public static void addActivity(Activity a) {
        // gActivities exists only after onCreate(); the list keeps duplicates, and remove drops
        // the first match.
        gActivities.add(a);
    }

    /*
   this method should be called when status is changed,
   then it closes all activities and exits
    */
    public static void closeApp() {
        if (GTCore.DEBUG_MODE)
            Logger.d(TAG, "GTFIDOApp.closeApp()");
        // Order: finish activities, stop the service, drop the core, then exit; nothing after
        // exit(0) runs.
        for (Activity a : gActivities) {
            if (a != null) {
                if (GTCore.DEBUG_MODE)
                    Logger.d(TAG, "closing: " + a.getPackageName());
                a.finish();
            }
        }
        GTCore.stopGTService();
        GTCore.nullGTCoreInstance();

        if (GTCore.DEBUG_MODE)
            Logger.w(TAG, "calling runFinalization() in GTFIDOApp ...");
        Runtime.getRuntime().runFinalization();
        if (GTCore.DEBUG_MODE)
            Logger.w(TAG, "and calling exit(0) in GTFIDOApp ...");
        Runtime.getRuntime().exit(0);

    }

    /**
     *
     *
     this method should be called when
     status is changed, then it closes all activities
     after a delay of x (ms)

     */
    public static void closeApp(int delay) {
        if (GTCore.DEBUG_MODE)
            Logger.d(TAG, "delay: " + delay + " then call GTFIDOApp.closeApp()");
        try {
            // Blocks the calling thread for the whole delay; an interrupt is only logged, and
            // closeApp() still runs.
            Thread.currentThread().sleep(delay);
        } catch (InterruptedException e) {
            Logger.e(TAG, "Got InterruptedException while waiting ...");
            Logger.e(TAG, e);
        }
        closeApp();
    }

    /*
       gets the application context
     */
    public static Context getContext() {
        return gMyApp;
    }

    /*
       gets the application instance
     */
    public static GTFIDOApp getInstance() {
        return gMyApp;
    }

    /*
       gets the string version of IO file
     */
    public static String getIoConnectString() {
        // Below API 19 only the bare file name is returned; from API 19 on, the full path, or null
        // when no external dir was found.
        String ret;
        if (!isOSKitKatAbove())
            ret = ioConnectFileName;
        else {
            File tmp = getSmartIoFile();
            if (tmp == null)
                ret = null;
            else
                ret = tmp.getAbsolutePath();
        }

        return ret;
    }

    /**
     * Get the data directory path for application in external SD card.
     */
    public static File getSdAppDir() {
        return sdAppDir;
    }

    /**
     * Get root path of external SD card.
     */
    public static File getSdRootDir() {
        return sdRootDir;
    }

    /**
     * Get the FIDO smartio directory path in external SD card.
     */
    public static File getSmartIoDir() {
        return smartIoDir;
    }

    /**
     * Get the smart IO file path & name in external SD card.
     */
    public static File getSmartIoFile() {
        // A new File is built on each call; null until initSdDirs() or setSmartIoDir() has set
        // smartIoDir.
        if (smartIoDir != null)
            return new File(smartIoDir, ioConnectFileName);
        else
            return null;
    }

    /**
     * API 19+ only. Resets the app and smart IO dirs but not sdRootDir, which keeps any earlier
     * value when the dir is rejected.
     */
    @SuppressLint("NewApi")
    public static void initSdDirs() {
        if (GTCore.DEBUG_MODE)
            Logger.d(TAG, "GTFIDOApp.initSdDirs()");
        if (isOSKitKatAbove()) {
            sdAppDir = null;
            smartIoDir = null;
            // Needs gMyApp, so this must run after onCreate().
            File[] dirs = gMyApp.getExternalFilesDirs(null);
            if(dirs == null)
                return;
            String path = null;
            // take the last non-null external files dir
            for (int i = dirs.length - 1; i >= 0; i--) {
                File sd = dirs[i];
                if (sd != null) {
                    sdAppDir = sd;
                    break;
                }
            }

            if(sdAppDir != null)
                path = sdAppDir.getAbsolutePath();
            if (null != sdAppDir) {
                if (GTCore.DEBUG_MODE)
                    Logger.d(TAG, "(Kitkat) GTFIDOApp.initSdDirs(), mSD_APP_DIR == "
                            + (path));
                // A path with "emulated" is taken as internal storage; both dirs then stay null.
                if (path.contains("emulated")) {
                    if (GTCore.DEBUG_MODE)
                        Logger.e(TAG,
                                "(Kitkat) GTFIDOApp.initSdDirs(), mSD_APP_DIR has \"emulated\" in it, it's internal, null it !");
                    sdAppDir = null;
                    return;
                } else {
                    // E.g. ".../Android/data/p/files" gives ".../Android/data/p" as the smart IO
                    // dir.
                    smartIoDir = sdAppDir.getParentFile();
                    sdRootDir = getPathBeforeAndroid(sdAppDir);

                    if (GTCore.DEBUG_MODE)
                        Logger.d(TAG,
                                "(Kitkat) GTFIDOApp: mSD_APP_DIR="
                                        + sdAppDir.toString());

                    if (GTCore.DEBUG_MODE)
                        Logger.d(TAG,
                                "(Kitkat) GTFIDOApp: mSD_SMARTIO_DIR="
                                        + smartIoDir.toString());
                    if (GTCore.DEBUG_MODE)
                        Logger.d(
                                TAG,
                                "(Kitkat) GTFIDOApp: mSD_ROOT="
                                        + ((sdRootDir == null) ? "NULL_NOW"
                                        : sdRootDir.toString()));
                }
            } else {
                if (GTCore.DEBUG_MODE)
                    Logger.e(TAG,
                            "(Kitkat) GTFIDOApp.initSdDirs(), mSD_APP_DIR == null");
            }
        }
    }

    public static boolean isOSKitKatAbove() {
        boolean ret;

        if (Build.VERSION.SDK_INT >= 19 /* API = Kitkat, 4.4.x*/)
            ret = true;
        else
            ret = false;

        return ret;
    }

    /*
   removes an activity
    */
    public static void removeActivity(Activity a) {
        gActivities.remove(a);
    }

    /**
     * init smart IO dir (before KitKat): the part of the path before the
     * smart IO file name is taken as the SD root, and the app dir under it is created.
     *
     * @param strpath path of the smart IO file
     */

    public static void setSmartIoDir(String strpath) {
        if (isOSKitKatAbove()) // no need to set it for new O.S., it's been set when KitKat API returns
            return;
        int off = 0;

        if (strpath == null)
            return;
        // Needs off > 0: a missing name (-1) or a path that is only the name (0) leaves all dirs
        // as they were.
        off = strpath.indexOf(ioConnectFileName);
        if (off > 0) {
            // E.g. "/mnt/extsd/SMART_IO.CRD" gives "/mnt/extsd/" as both root and smart IO dir,
            // and the app dir "/mnt/extsd/Android/data/<package>/files".
            sdRootDir = new File(strpath.substring(0, off));
            smartIoDir = sdRootDir;
            String subPath = ("/Android/data/" + gMyApp.getPackageName() + "/files");
            sdAppDir = (sdRootDir != null ? new File(sdRootDir, subPath) : null);

            // mkdirs() returns false when the dir already exists, so exists() keeps that case from
            // logging an error.
            if (sdAppDir != null && !sdAppDir.mkdirs() && !sdAppDir.exists()) {
                Logger.e(TAG, "microSD App dir creating failed!");
            }
        }

    }

    /*
   4 life cycle function, called on app start
    */

    @Override
    public void onCreate() {
        super.onCreate();

        if (GTCore.DEBUG_MODE)
            Logger.d(TAG, "GTFIDOApp.onCreate()");

        // Set before the list so the static helpers work for the rest of the process.
        gMyApp = this;
        gActivities = new ArrayList<Activity>();

    }
}
