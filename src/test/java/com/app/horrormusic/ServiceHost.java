package com.app.horrormusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plays Android's part for services under Robolectric, which records startService,
 * startForegroundService and PendingIntent.send() but starts nothing: each started intent goes to
 * one live instance of its service, created on first use; bindService hands out the service's
 * real binder; runUntilIdle waits until the services' worker threads and the main looper are idle.
 * AsyncTasks run their background work in place.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> live = new LinkedHashMap<>();
    private final Set<Class<?>> bindable = new HashSet<>();
    private final List<Intent> routed = new ArrayList<>();
    private int startId;

    ServiceHost() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) live.computeIfAbsent(type, c -> Robolectric.buildService((Class<T>) c).create()).get();
    }

    /** Lets bindService connect to the live instance of this service. */
    void bindable(Class<? extends Service> type) {
        Intent intent = new Intent(app, type);
        bindable.add(type);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                service(type).onBind(intent));
    }

    /**
     * Hands every intent started so far to its service's onStartCommand. Robolectric lists the
     * intents of bindService among them: for a bindable service, whose starts all carry an action,
     * an intent without one is such a bind and is left out.
     */
    void routeStarted() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                if (bindable.contains(type) && intent.getAction() == null) {
                    continue;
                }
                routed.add(intent);
                service(type);
                live.get(type).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The intents handed to services of this type so far. */
    List<Intent> routed(Class<? extends Service> type) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : routed) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    /** Destroys every live service, as Android does when the process ends. */
    void stopAll() {
        for (ServiceController<? extends Service> controller : live.values()) {
            controller.destroy();
        }
        live.clear();
    }

    /** Routes started intents, runs the workers and the main looper until nothing is left to do. */
    void runUntilIdle() {
        Looper main = Looper.getMainLooper();
        while (true) {
            shadowOf(main).idle();
            if (shadowOf(app).peekNextStartedService() != null) {
                routeStarted();
                continue;
            }
            for (ServiceController<? extends Service> controller : live.values()) {
                if (controller.get() instanceof IntentService) {
                    Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                    shadowOf(worker).idle();
                }
            }
            if (shadowOf(main).isIdle() && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
    }
}
