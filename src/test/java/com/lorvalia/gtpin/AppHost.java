package com.lorvalia.gtpin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The host's part of running the app, as the system does it: the card folder as the app's external
 * storage, the media broadcasts, the launcher intent, and each activity that the app asks for.
 */
public final class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final File cardDir;
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    /** The intents for other apps (a mail chooser, ...) that the app started, in order. */
    public final List<Intent> outside = new ArrayList<>();
    /** The activity in front, resumed; the others are stopped. */
    private ActivityController<? extends Activity> front;

    /** A card folder, or null for no card: the storage then stays unmounted. */
    public AppHost(File cardDir) {
        this.cardDir = cardDir;
        // a new process of the app: nothing left of the core of an earlier test in this JVM, as
        // GTFIDOApp.closeApp() leaves it before it ends the process
        GTCore.stopGTService();
        GTCore.nullGTCoreInstance();
        if (cardDir != null) {
            cardDir.mkdirs();
            ShadowEnvironment.setExternalStorageDirectory(cardDir.toPath());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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
        // about 30 s at most, in real time: under Robolectric the clocks that the app reads stand
        // still but for passTime
        for (int quiet = 0, round = 0; quiet < 10 && round < 1500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (front != null && front.get().isFinishing()) {
                // it closed: the one below comes to the front again (destroying it is left out)
                front.pause().stop();
                front = null;
                for (int i = started.size() - 1; i >= 0 && front == null; i--) {
                    if (!started.get(i).get().isFinishing()) {
                        front = started.get(i).restart().resume();
                    }
                }
                quiet = 0;
                continue;
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                start(next);
                quiet = 0;
            } else {
                // background tasks of the app hand their results to the main looper
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                quiet = shadowOf(Looper.getMainLooper()).isIdle() && !appCodeRunsElsewhere() ? quiet + 1 : 0;
            }
        }
        return top();
    }

    /** Whether another thread of the app (not a daemon) is in its code: a background task at work. */
    private static boolean appCodeRunsElsewhere() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() != Thread.currentThread() && !thread.getKey().isDaemon()) {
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
            ActivityController<? extends Activity> below = front;
            if (below != null) {
                below.pause();
            }
            front = Robolectric.buildActivity(cls, intent).setup();
            started.add(front);
            if (below != null) {
                below.stop();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity on top: the last one started that hasn't finished, or null. */
    public Activity top() {
        for (int i = started.size() - 1; i >= 0; i--) {
            Activity a = started.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                return a;
            }
        }
        return null;
    }

    /** Taps a view as a finger does, then follows what the tap started. */
    public Activity tap(View view) {
        view.performClick();
        return follow();
    }

    /** Taps a row of a list (a drawer's row, ...), then follows what the tap started. */
    public Activity tapRow(ListView list, int position) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        return follow();
    }

    /** Presses the back key on the activity in front, then follows what it started. */
    public Activity back() {
        top().onBackPressed();
        return follow();
    }

    /** Draws a pattern ("01258": the cells' hex ids) with a finger on a lock-pattern grid. */
    public Activity draw(View grid, String cells) {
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
