package com.lorvalia.gtpin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.garletra.android.framework.tm.ITMService;
import com.garletra.android.framework.tm.TMServiceImpl;
import com.haibison.android.lockpattern.LockPatternActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/**
 * A FIDO client app's side of GTService, with the system's part around it: the card folder as the
 * app's external storage, GTService bound with the FIDO intent, calls made on a binder thread, and
 * the PIN screens that the app asks for started on the main thread.
 */
final class FidoClient {
    static final String ACTION = "com.garletra.android.framework.FIDO_INTENT_TM_ENUM";
    final Application app = RuntimeEnvironment.getApplication();
    private final ExecutorService binderThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "binder");
        t.setDaemon(true);
        return t;
    });
    ServiceController<? extends Service> service;
    ITMService tm;

    /** With card, a FIDO card that has been through its first run; without, a card folder with no IO file. */
    FidoClient(File cardDir, boolean card) throws Exception {
        new AppHost(cardDir); // the card folder mounted as the app's storage, in a new process
        if (card) {
            GTFIDOApp.initSdDirs();
            IOFileCreator.MSD_createIoFile(GTFIDOApp.getIoConnectString(), new byte[4]);
            GTCore core = GTCore.getInstance(); // no data file 98 yet: the first run
            new SEFileAccess(98).createFile();
            core.initKeyFileAndSetPubkeyInfo();
            // the service runs later, in a process of its own
            GTCore.nullGTCoreInstance();
            GTActivity.pubKeyE = GTActivity.pubKeyN = null;
        }
    }

    /** Binds GTService as the system does, the FIDO intent resolved through the manifest; null for no binder. */
    @SuppressWarnings("unchecked")
    ITMService bind() throws Exception {
        Intent intent = new Intent(ACTION).setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
        IBinder binder = service.get().onBind(intent);
        if (binder == null)
            return null;
        // the client lives in another process: it holds a proxy, and its calls travel in parcels
        tm = ITMService.Stub.asInterface((IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(),
                new Class<?>[] {IBinder.class},
                (p, m, a) -> m.getName().equals("queryLocalInterface") ? null : m.invoke(binder, a)));
        return tm;
    }

    /** processToken on the binder thread; the answer holds OUT_PARAM and the returned "code". */
    Future<Bundle> call(String tuid, String json) {
        return binderThread.submit(() -> {
            Bundle b = new Bundle();
            b.putString(TMServiceImpl.IN_PARAM, json);
            b.putInt("code", tm.processToken(tuid, b));
            return b;
        });
    }

    /** Lets the main looper run, as time passes, until done holds. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int wait = 0; !done.getAsBoolean(); wait++) {
            if (wait > 6000)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The answer of a call, while the main looper runs. */
    static Bundle answer(Future<Bundle> call) throws Exception {
        until(call::isDone);
        return call.get();
    }

    /** Starts the next activity that the app asks for, as the system does; it must be a cls. */
    <T extends Activity> T next(Class<T> cls) throws InterruptedException {
        Intent[] started = new Intent[1];
        until(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(cls, started[0]).setup().get();
    }

    /** The PIN screen that a call opens: GTActivity, then the lock-pattern screen it starts. */
    LockPatternActivity pinScreen() throws InterruptedException {
        next(GTActivity.class);
        return next(LockPatternActivity.class);
    }

    /** Draws a pattern ("01258": the cells' hex ids) with a finger on the lock-pattern grid. */
    static void draw(Activity screen, String cells) {
        AppHost.touch(screen.findViewById(com.haibison.android.lockpattern.R.id.alp_view_lock_pattern), cells);
    }
}
