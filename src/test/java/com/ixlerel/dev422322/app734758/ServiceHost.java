package com.ixlerel.dev422322.app734758;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Test host only: plays the system's part for the services that the code starts. Each start
 * intent goes to its service (created on first use), an IntentService works on its own thread,
 * and a service that stopped itself is destroyed, as Android does.
 */
final class ServiceHost {

    /**
     * The application whose manager was last reset; each test gets a new application, so a change
     * marks a new test.
     */
    private static Application appWithFreshBroadcastManager;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The id of each service's latest start, to tell a stopSelf(id) of an older start from one of
     * the latest.
     */
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    /**
     * Worker loopers of destroyed services, joined at the end of each round.
     */
    private final List<Looper> stopping = new ArrayList<>();
    private final List<Intent> bindings = new ArrayList<>();
    /**
     * Shared by all services; the first start gets 1.
     */
    private int startId;

    ServiceHost() {
        freshBroadcastManager();
    }

    /**
     * The support library keeps one LocalBroadcastManager for the whole process, with the
     * receivers of earlier tests: each test's application gets a new one, before any use.
     */
    static void freshBroadcastManager() {
        if (appWithFreshBroadcastManager != RuntimeEnvironment.getApplication()) {
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
            appWithFreshBroadcastManager = RuntimeEnvironment.getApplication();
        }
    }

    /** Lets a service that the test created receive the starts meant for its class. */
    void adopt(ServiceController<? extends Service> controller) {
        running.put(controller.get().getClass().getName(), controller);
    }

    /** Robolectric records a bind as a start too: a bind with this intent is no start. */
    void bindOnly(Intent intent) {
        bindings.add(intent);
    }

    private boolean isBinding(Intent intent) {
        for (Intent binding : bindings) {
            if (binding.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Hands every start recorded so far to its service, without waiting for any work. */
    void deliver() throws ClassNotFoundException {
        // getNextStartedService removes each start, so the loop drains the queue.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (isBinding(intent)) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                // Created with the first intent that names the class; later starts reuse it.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                running.put(name, controller);
            }
            // Recorded before startCommand, so stopped() compares against this start.
            lastStartIds.put(controller.get(), ++startId);
            controller.withIntent(intent).startCommand(0, startId);
            // Only an IntentService is checked here; other services stay in running.
            if (controller.get() instanceof IntentService && stopped(controller.get())) {
                // Stopped at once, its worker drops the starts it has not reached.
                stopping.add(stop(controller));
                running.remove(name);
            }
        }
    }

    private Looper stop(ServiceController<? extends Service> controller) {
        // IntentService's own field names; the worker looper is returned so that its thread can be
        // joined.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        ((Handler) ReflectionHelpers.getField(controller.get(), "mServiceHandler")).removeCallbacksAndMessages(null);
        controller.destroy();
        return worker;
    }

    /** Whether the service stopped itself after its last start (stopSelf(), or stopSelf(id) of that start). */
    private boolean stopped(Service service) {
        int id = shadowOf(service).getStopSelfId();
        return shadowOf(service).isStoppedBySelf() && (id == 0 || id == lastStartIds.get(service));
    }

    /** Delivers and waits for every worker and the main thread, until no more starts follow. */
    void runAll() throws Exception {
        do {
            deliver();
            for (Iterator<ServiceController<? extends Service>> it = running.values().iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> controller = it.next();
                if (!(controller.get() instanceof IntentService)) {
                    continue;
                }
                // Runs the worker's queued starts before checking whether the service stopped.
                shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
                if (stopped(controller.get())) {
                    stopping.add(stop(controller));
                    // Removed through the iterator, since running is being iterated.
                    it.remove();
                }
            }
            for (Looper worker : stopping) {
                // Waits at most 10 s per worker and goes on without failing if one is still
                // running.
                worker.getThread().join(10000);
            }
            stopping.clear();
            // Idled last, so the broadcasts and callbacks that workers posted are handled in this
            // round.
            ShadowLooper.idleMainLooper();
        } while (shadowOf(app).peekNextStartedService() != null);
    }
}
