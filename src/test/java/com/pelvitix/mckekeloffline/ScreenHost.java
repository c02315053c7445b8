package com.pelvitix.mckekeloffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android host for a screen under Robolectric: it creates the app's services, binds
 * them, delivers the intents started for them and runs the main looper. Robolectric's
 * MediaPlayer plays every source as a three-second track.
 */
final class ScreenHost {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private int startId;
    private Intent lastDelivered;

    ScreenHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Every bind reaches AudioService, except the cache binds.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service(AudioService.class).onBind(null));
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache,
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(cache));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass.getName());
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
        }
        return (T) service;
    }

    /** Starts a screen as the launcher does, takes it to resumed and runs the host. */
    <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = start(screen, intent);
        run();
        return controller;
    }

    /** Starts a screen as the launcher does, or with the given intent, and takes it to resumed. */
    <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup();
        screens.add(controller);
        return controller;
    }

    /** Closes the screens and then the services, so that no receiver outlives the test. */
    void close() {
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        for (Service service : services.values()) {
            service.onDestroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers every started service intent and runs the main looper until both are idle. */
    void run() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
    }

    /** Runs the host until the condition holds, for at most ten seconds. */
    void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        run();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            run();
        }
    }

    private static boolean isIntentService(Intent intent) {
        try {
            return IntentService.class.isAssignableFrom(Class.forName(intent.getComponent().getClassName()));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void deliver(Intent intent) {
        // Robolectric lists binds among the started services: a bind without an action or with
        // START, or a bind right after a start with the same intent. Android starts nothing for
        // them.
        String action = intent.getAction();
        boolean bind = intent == lastDelivered || action == null && !isIntentService(intent)
                || "com.pelvitix.mckekeloffline.audio.action.START".equals(action);
        lastDelivered = intent;
        if (bind) {
            return;
        }
        try {
            // An IntentService does its work on its own worker thread, as on a device.
            service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                    .onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
