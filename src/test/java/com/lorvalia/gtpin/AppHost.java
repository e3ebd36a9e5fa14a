package com.lorvalia.gtpin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;

/**
 * The host's part of running the app, as the system does it: the card folder as the app's external
 * storage, the media broadcasts, the launcher intent, and each activity and service that the app
 * asks for.
 */
public final class AppHost {
    /** The PIN pattern of a new card. */
    public static final String FACTORY_PATTERN = "01258";
    /** A PIN pattern that a user sets on the first run. */
    public static final String PIN = "03678";

    public final Application app = RuntimeEnvironment.getApplication();
    public final File cardDir;
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    /** The intents for other apps (a mail chooser, ...) that the app started, in order. */
    public final List<Intent> outside = new ArrayList<>();
    private ActivityController<? extends Activity> resumed;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int serviceStarts;

    /**
     * A card folder, or null for no card: the storage then stays unmounted, and as on a phone
     * without a card the app's only external folder is the phone's own (emulated) storage.
     */
    public AppHost(File cardDir) {
        this.cardDir = cardDir;
        // a new process of the app: nothing kept of an earlier run's core and its card state
        GTCore.stopGTService();
        GTCore.nullGTCoreInstance();
        GTCore.mCardLocked = false;
        if (cardDir != null) {
            cardDir.mkdirs();
            ShadowEnvironment.setExternalStorageDirectory(cardDir.toPath());
            // the folder that getExternalFilesDirs() gives the app lies on the card
            ShadowEnvironment.setExternalStoragePublicDirectory(cardDir.toPath());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        } else {
            ShadowEnvironment.setExternalStoragePublicDirectory(
                    RuntimeEnvironment.getTempDirectory().createIfNotExists("emulated"));
        }
    }

    /** Sends a media broadcast (Intent.ACTION_MEDIA_MOUNTED, ...) for the card, then runs what it started. */
    public Activity broadcast(String action) {
        Intent intent = new Intent(action, cardDir == null ? null : Uri.fromFile(cardDir));
        // the receivers that the manifest declares for it, as the system finds them
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            try {
                ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(app, intent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return follow();
    }

    /**
     * A card as its first run leaves it: the IO file made, the PIN changed from the factory pattern
     * to pattern on the change-pattern screen, data file 98 made and the self test run. Returns the
     * host of that run, its device screen on top.
     */
    public static AppHost setUpCard(File cardDir, String pattern) {
        AppHost host = newCard(cardDir);
        host.changePattern(FACTORY_PATTERN, pattern);
        return host;
    }

    /** Makes a new card in cardDir and starts the app: its first run asks to change the factory pattern. */
    public static AppHost newCard(File cardDir) {
        AppHost host = new AppHost(cardDir);
        GTFIDOApp.initSdDirs();
        IOFileCreator.MSD_createIoFile(GTFIDOApp.getIoConnectString(), new byte[4]);
        host.broadcast(Intent.ACTION_MEDIA_MOUNTED);
        host.launch();
        return host;
    }

    /** Starts the activity that the manifest names as launcher, through its MAIN/LAUNCHER intent. */
    public Activity launch() {
        // as on a phone, a task of the app that is already running is only brought to the front
        if (top() == null) {
            start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        }
        return follow();
    }

    /** Starts each activity that the app has asked for, lets the main looper run, and returns the top one. */
    public Activity follow() {
        long end = System.currentTimeMillis() + 30000;
        for (int quiet = 0; quiet < 10 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                startService(service);
                quiet = 0;
            } else if (next != null) {
                start(next);
                quiet = 0;
            } else if (resumed != topController()) {
                // the top one finished: the one under it comes back
                resumed.pause().stop();
                resumed = topController();
                if (resumed != null) {
                    resumed.restart().resume();
                }
                quiet = 0;
            } else {
                // background tasks of the app hand their results to the main looper
                SystemClock.sleep(20);
                boolean tasksDone = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0
                        && !appCodeRunsElsewhere();
                if (!tasksDone) {
                    // the host's clock is Robolectric's: a task's real work takes real time
                    LockSupport.parkNanos(20_000_000L);
                }
                quiet = shadowOf(Looper.getMainLooper()).isIdle() && tasksDone ? quiet + 1 : 0;
            }
        }
        return top();
    }

    /** Whether another thread of the app (not a daemon) is in its code: a thread of its own at work. */
    private static boolean appCodeRunsElsewhere() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // the JVM's main thread runs the tests' runner, not the app
            if (thread.getKey() != Thread.currentThread() && !thread.getKey().isDaemon()
                    && !thread.getKey().getName().equals("main")) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().matches("(com\\.lorvalia|com\\.garletra|com\\.haibison|unnamed)\\..*")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Lets the main looper run for a while, as time passes, then follows what was started. */
    public Activity passTime(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        return follow();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
            outside.add(intent);
            return;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // the activity under the new one pauses, and stops once the new one is shown
            ActivityController<? extends Activity> under = resumed;
            if (under != null) {
                under.pause();
            }
            resumed = Robolectric.buildActivity(cls, intent).setup();
            started.add(resumed);
            if (under != null) {
                under.stop();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a service the app started, as the system does: created once, then sent each start. */
    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        try {
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (!shadowOf(service.get()).isStoppedBySelf()) {
            service.withIntent(intent).startCommand(0, ++serviceStarts);
        }
        if (shadowOf(service.get()).isStoppedBySelf()) {
            services.remove(name).destroy();
        }
    }

    /** The activity on top: the last one started that hasn't finished, or null. */
    public Activity top() {
        ActivityController<? extends Activity> top = topController();
        return top == null ? null : top.get();
    }

    private ActivityController<? extends Activity> topController() {
        for (int i = started.size() - 1; i >= 0; i--) {
            Activity a = started.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                return started.get(i);
            }
        }
        return null;
    }

    /** Taps a view as a finger does, then follows what the tap started. */
    public Activity tap(View view) {
        view.performClick();
        return follow();
    }

    /** Taps a row of the device screen's drawer, then follows what the tap started. */
    public Activity tapDrawerRow(int position) {
        ListView list = (ListView) top().findViewById(R.id.left_drawer);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        return follow();
    }

    /** Presses the back key on the activity in front, then follows what it started. */
    public Activity back() {
        top().onBackPressed();
        return follow();
    }

    /** The lock-pattern grid of the top screen. */
    public View grid() {
        return top().findViewById(com.haibison.android.lockpattern.R.id.alp_view_lock_pattern);
    }

    /** Draws a pattern ("01258": the cells' hex ids) with a finger on a lock-pattern grid. */
    public Activity draw(View grid, String cells) {
        touch(grid, cells);
        return follow();
    }

    /** The finger's way over the grid, through the cells in turn. */
    static void touch(View grid, String cells) {
        float size = Math.min(grid.getWidth(), grid.getHeight()) / 3f;
        float left = (grid.getWidth() - 3 * size) / 2, top = (grid.getHeight() - 3 * size) / 2;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length(); i++) {
            int id = Character.digit(cells.charAt(i), 16);
            float x = left + size * (id % 3 + 0.5f), y = top + size * (id / 3 + 0.5f);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, x, y, 0));
            if (i == cells.length() - 1) {
                grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i + 1, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    /** On the change-pattern screen: draws the current pattern, then the new one twice, as a user does. */
    public Activity changePattern(String current, String next) {
        View grid = grid();
        View confirm = top().findViewById(com.haibison.android.lockpattern.R.id.alp_confirm);
        draw(grid, current);
        draw(grid, next);
        tap(confirm);
        draw(grid, next);
        return tap(confirm);
    }

    /** The item of the top screen's options menu, or null when the menu doesn't show it. */
    public MenuItem menuItem(int id) {
        Menu menu = shadowOf(top()).getOptionsMenu();
        MenuItem item = menu == null ? null : menu.findItem(id);
        return item != null && item.isVisible() ? item : null;
    }

    /** Taps an item of the top screen's options menu, then follows what the tap started. */
    public Activity tapMenu(int id) {
        top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(id));
        return follow();
    }

    /** The texts on the top screen, then those of the dialogs it shows and the last toast. */
    public String texts() {
        StringBuilder sb = new StringBuilder();
        Activity top = top();
        if (top != null) {
            sb.append("[").append(top.getClass().getSimpleName()).append("] ").append(top.getTitle()).append('\n');
            collect(top.getWindow().getDecorView(), sb);
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                sb.append("[dialog]\n");
                collect(d.getWindow().getDecorView(), sb);
            }
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) {
            sb.append("[toast] ");
            if (toast.getView() != null) {
                collect(toast.getView(), sb);
            } else {
                sb.append(ShadowToast.getTextOfLatestToast()).append('\n');
            }
        }
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    /** Writes a PNG of the top screen. */
    public void screenshot(File png) throws IOException {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                View window = d.getWindow().getDecorView();
                canvas.save();
                canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
