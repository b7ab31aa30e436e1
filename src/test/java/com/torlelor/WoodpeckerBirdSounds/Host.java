/*
 * Boots the app under Robolectric for tests: it builds each service once and keeps it in a map,
 * registers binders so the activity's bindService calls connect to those same instances, and
 * launches the activity from a launcher intent. AsyncTasks are sent through a counting executor so
 * that pump can wait for them. Started-service intents are taken from Robolectric's queue and
 * delivered by hand to the cached services, while bind intents, which Robolectric also records as
 * started, are dropped. Callers use start() first and pump() after each interaction.
 */
package com.torlelor.WoodpeckerBirdSounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts the app under Robolectric as Android would: services, binders, launcher intent. */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class. Binding, pump deliveries and test assertions therefore all
     * see the same service state, and that state outlives restart().
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    ActivityController<Audio226358> controller;
    /**
     * Both this field and controller are set by launch(), and replaced on restart().
     */
    Audio226358 activity;
    /** The screen's bind intents: Robolectric lists them as started, Android starts nothing. */
    final Intent[] bindIntents = {
        new Intent("com.torlelor.WoodpeckerBirdSounds.audio.action.START", null, app, AudioService.class),
        new Intent(app, AudioCacheService.class)};

    /** AsyncTasks started and not yet finished: the pool's own counts miss a task being handed on. */
    private static final AtomicInteger tasks = new AtomicInteger();

    /**
     * The executor override is static in Robolectric, so it covers every AsyncTask started after
     * this point. The count is raised before the task reaches the pool, so a task that is queued
     * but not yet running still counts. It is lowered in finally, so a task that throws does not
     * leave pump waiting.
     */
    Host() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
    }

    static Host start() {
        return start(launcher());
    }

    static Host start(Intent launch) {
        // Resets the broadcast manager before any service is created, so their receivers register
        // on the instance this test will use.
        broadcasts();
        Host h = new Host();
        // AudioService answers any bind (the screen binds it with several actions); the cache
        // service answers its own intent.
        shadowOf(h.app).setComponentNameAndServiceForBindService(
            new ComponentName(h.app, AudioService.class), h.service(AudioService.class).onBind(null));
        // The cache service is bound only for its exact intent.
        shadowOf(h.app).setComponentNameAndServiceForBindServiceForIntent(h.bindIntents[1],
            h.bindIntents[1].getComponent(), h.service(AudioCacheService.class).onBind(null));
        // The binders must be registered before launch, since the activity binds during setup.
        h.launch(launch);
        return h;
    }

    /** The app's LocalBroadcastManager; one left with an earlier test's receivers is dropped. */
    static LocalBroadcastManager broadcasts() {
        // Robolectric gives each test a fresh Application, but the LocalBroadcastManager singleton
        // is a static field. An instance tied to an earlier Application is cleared through its
        // private fields, while one tied to the current app is kept along with its receivers.
        Application app = RuntimeEnvironment.getApplication();
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            Field context = LocalBroadcastManager.class.getDeclaredField("mAppContext");
            instance.setAccessible(true);
            context.setAccessible(true);
            Object current = instance.get(null);
            if (current != null && context.get(current) != app) {
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return LocalBroadcastManager.getInstance(app);
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), Audio226358.class));
    }

    void launch(Intent launch) {
        // setup() runs the activity through create, start and resume. pump then lets the bindings
        // and the playlist load settle.
        controller = Robolectric.buildActivity(Audio226358.class, launch).setup();
        activity = controller.get();
        pump();
    }

    void restart() {
        // Destroys the activity fully before relaunching; the services and their state are kept.
        controller.pause().stop().destroy();
        launch(launcher());
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> c) {
        Service s = services.get(c);
        if (s == null) {
            s = Robolectric.buildService(c).create().get();
            services.put(c, s);
        }
        return (T) s;
    }

    /** Delivers started intents, waits for AsyncTasks and idles the main looper until all is quiet. */
    void pump() {
        try {
            // Invoked by reflection, because onHandleIntent is protected in IntentService.
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            boolean busy = true;
            // Repeats until a whole pass finds nothing to do, because each stage can feed the
            // others: a delivered intent may start an AsyncTask, the task may post to the main
            // looper, and that message may start another service.
            while (busy) {
                busy = false;
                Intent i;
                while ((i = shadowOf(app).getNextStartedService()) != null) {
                    // Bind intents are popped from the queue and dropped; filterEquals compares
                    // the action, data, type, component and categories.
                    if (i.filterEquals(bindIntents[0]) || i.filterEquals(bindIntents[1])) {
                        continue;
                    }
                    Service s = service(Class.forName(i.getComponent().getClassName())
                        .asSubclass(Service.class));
                    // IntentService work runs on the test thread through onHandleIntent instead of
                    // the service's own worker thread; other services get onStartCommand with
                    // start id 1.
                    if (s instanceof IntentService) {
                        handle.invoke(s, i);
                    } else {
                        s.onStartCommand(i, 0, 1);
                    }
                    busy = true;
                }
                // Polls every 5 ms and waits at most 10 s in each pass for running tasks to
                // finish.
                long end = System.currentTimeMillis() + 10000;
                while (tasks.get() > 0 && System.currentTimeMillis() < end) {
                    Thread.sleep(5);
                    busy = true;
                }
                // idle() runs the messages due now; delayed messages wait until a test advances
                // the clock.
                if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                    shadowOf(Looper.getMainLooper()).idle();
                    busy = true;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
