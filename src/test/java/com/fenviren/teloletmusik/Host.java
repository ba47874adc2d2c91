/*
 * Keeps one instance per service class in a static map that setUp empties, so each screen starts
 * with new services. service, bindable and step all go through that map, which is why a bound
 * service and a started one are the same object. step is the unit of work: it idles the main
 * looper, hands every queued startService intent to onStartCommand with a rising start id, and can
 * idle each IntentService's worker looper. run repeats step until a round finds nothing to do;
 * runUntil repeats it until a condition holds.
 */
package com.fenviren.teloletmusik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part for services, which Robolectric leaves undone: each service is created once
 * and kept, the intents the app starts reach its onStartCommand, and binding AudioService or
 * AudioCacheService (with their START actions, as the screens bind them) hands out that same
 * service. IntentServices work on their own threads, as on a device. The device has its external
 * storage mounted, with the public folders (ringtones, alarms, ...) in it.
 */
final class Host {
    /**
     * Keyed by class name, so a lookup by Class and one from an intent's component name meet in
     * the same entry.
     */
    private static final Map<String, Service> SERVICES = new HashMap<String, Service>();
    /**
     * Not reset by setUp, so start ids keep rising across screens and tests.
     */
    private static int startId;

    private Host() {
    }

    /** Before a screen starts (AppStart.launch calls it). */
    static void setUp() {
        // Cleared before bindable runs, so the binders registered below belong to new instances.
        SERVICES.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        bindable(AudioService.class, "com.fenviren.teloletmusik.audio.action.START");
        bindable(AudioCacheService.class, AudioCacheService.ACTION_START);
    }

    /** The running instance of type, created on first use. */
    static <T extends Service> T service(Class<T> type) {
        Service service = SERVICES.get(type.getName());
        if (service == null) {
            // create runs only onCreate. Commands arrive later through step's onStartCommand
            // calls.
            service = Robolectric.buildService(type).create().get();
            SERVICES.put(type.getName(), service);
        }
        return type.cast(service);
    }

    /** Leaves screen as the user does: it pauses, stops and is destroyed. */
    static void leave(Activity screen) {
        // Reads, through reflection, the controller that the screen's shadow keeps, the one that
        // built the screen. Pause, stop and destroy then follow the lifecycle order.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(screen), "controller");
        controller.pause().stop().destroy();
        // Run afterwards so that whatever the teardown started or posted is carried out before the
        // caller checks.
        run();
    }

    /**
     * Runs the app until nothing is left to do: the main looper, the started services and their
     * threads, each waited for.
     */
    static void run() {
        // The body is empty: the loop ends only when a round delivers no intent and leaves the
        // main looper idle.
        while (step(true)) {
        }
    }

    /**
     * Runs the app until done holds, without waiting for the services' threads (a running download
     * can be cancelled meanwhile); for work on other threads, such as AsyncTasks.
     */
    static void runUntil(BooleanSupplier done) {
        // 1000 tries at 10 ms each give the app about 10 s plus its own run time before the test
        // fails.
        for (int tries = 0; tries < 1000; tries++) {
            step(false);
            // Checked after each round, so a condition that already holds still costs one round.
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("the app never got there");
    }

    private static <T extends Service> void bindable(Class<T> type, String action) {
        Application app = RuntimeEnvironment.getApplication();
        // Any bindService with an intent of this action and component receives this binder. The
        // binder comes from service(type), which creates the instance and caches it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                new ComponentName(app, type), service(type).onBind(new Intent(action)));
    }

    // One round; true while there was something to do.
    private static boolean step(boolean waitForThreads) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        boolean busy = false;
        // busy is set in the update clause after each delivered intent, so it is true exactly when
        // at least one started intent was handled. getNextStartedService takes intents off the
        // queue.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
            try {
                // The intent's component names the class, which is looked up or created through
                // service like every other instance.
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        for (Service service : new ArrayList<Service>(SERVICES.values())) {
            if (waitForThreads && service instanceof IntentService) {
                // Reads the IntentService's private worker looper and idles it, running the queued
                // onHandleIntent work before the round ends.
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(looper).idle();
            }
        }
        // Work the services posted back to the main looper also keeps run going.
        return busy || !shadowOf(Looper.getMainLooper()).isIdle();
    }
}
