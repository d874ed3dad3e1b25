package net.mivorio.dev524178.app504308;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of the Android system for the app's services under Robolectric: it hands the
 * screens a real bound service, and it runs each service that the app starts, as Android keeps
 * them: one live instance per class, destroyed once it stops itself and nothing binds it.
 */
final class AppHost {

    /** Robolectric lists a bind intent among the started services too; the host skips those. */
    private static final List<Intent> BIND_INTENTS = new ArrayList<>();
    /** The running instance of each service, as the system keeps one; start intents reach it. */
    private static final Map<Class<?>, ServiceController<? extends Service>> RUNNING = new LinkedHashMap<>();
    /** The services the screens are bound to: stopping themselves does not end them. */
    private static final Set<Class<?>> BOUND = new HashSet<>();
    /** The start id of the latest intent each running service was given. */
    private static final Map<Class<?>, Integer> LAST_START_ID = new HashMap<>();
    /** The application these belong to; a new test brings a new one. */
    private static Application owner;
    private static int startId;

    private AppHost() {
    }

    /**
     * The test's application. The first call of a test starts it as a new process would: no
     * service runs and no one listens on the broadcast manager yet.
     */
    static Application application() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != owner) {
            owner = app;
            // The support library keeps one broadcast manager for the process: a new test starts
            // with a fresh one, as a new process would.
            org.robolectric.util.ReflectionHelpers.setStaticField(
                    android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
            BIND_INTENTS.clear();
            RUNNING.clear();
            BOUND.clear();
            LAST_START_ID.clear();
            startId = 0;
        }
        return app;
    }

    /** Makes bindService with this intent connect to a real, created instance of the service. */
    static <T extends Service> T bind(Class<T> serviceClass, Intent bindIntent) {
        Application app = application();
        ServiceController<T> controller = Robolectric.buildService(serviceClass, bindIntent).create();
        T service = controller.get();
        BIND_INTENTS.add(bindIntent);
        RUNNING.put(serviceClass, controller);
        BOUND.add(serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName(app, serviceClass), service.onBind(bindIntent));
        return service;
    }

    /** Binds the playback service as the screens ask for it. */
    static AudioService bindAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        return bind(AudioService.class, new Intent("net.mivorio.dev524178.app504308.audio.action.START",
                null, app, AudioService.class));
    }

    /** Gives the intent to the running instance of its service, creating one if none runs. */
    @SuppressWarnings("unchecked")
    static void startCommand(Intent intent) throws ClassNotFoundException {
        application();
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends Service> controller = RUNNING.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls, intent).create();
            RUNNING.put(cls, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        LAST_START_ID.put(cls, startId);
    }

    /**
     * Starts every service that the app asked for since the last call, as the system would,
     * destroys those that stopped themselves, and runs the main looper's due work; returns how
     * many were started.
     */
    static int runStartedServices() throws ClassNotFoundException {
        ShadowApplication shadowApp = shadowOf(application());
        destroyStopped();
        int started = 0;
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (!isBindIntent(intent)) {
                startCommand(intent);
                started++;
            }
        }
        destroyStopped();
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    /** Runs started services and the main looper until done holds; fails after timeoutMillis. */
    static void runUntil(String what, BooleanSupplier done, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            runStartedServices();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Lets started services and worker threads run until nothing new is started for a while. */
    static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            runStartedServices();
            Thread.sleep(50);
        }
        runStartedServices();
    }

    /** The service goes, bound or not, as when its process ends. */
    static void destroy(Class<? extends Service> serviceClass) {
        BOUND.remove(serviceClass);
        ServiceController<? extends Service> controller = RUNNING.remove(serviceClass);
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Whether a screen can bind to the service now. */
    static boolean isBound(Class<? extends Service> serviceClass) {
        application();
        return BOUND.contains(serviceClass);
    }

    /** Destroys every bound or running service; for a test's end. */
    static void destroyServices() {
        application();
        for (Class<?> cls : new ArrayList<>(RUNNING.keySet())) {
            RUNNING.remove(cls).destroy();
        }
        BOUND.clear();
    }

    /**
     * Destroys each service that is not bound and stopped itself: with stopSelf(), or with
     * stopSelf(id) for the latest intent it was given.
     */
    private static void destroyStopped() {
        for (Class<?> cls : new ArrayList<>(RUNNING.keySet())) {
            Service service = RUNNING.get(cls).get();
            int stopId = shadowOf(service).getStopSelfId();
            if (!BOUND.contains(cls) && shadowOf(service).isStoppedBySelf()
                    && (stopId == 0 || stopId == LAST_START_ID.getOrDefault(cls, 0))) {
                RUNNING.remove(cls).destroy();
            }
        }
    }

    private static boolean isBindIntent(Intent intent) {
        for (Intent bindIntent : BIND_INTENTS) {
            if (bindIntent.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }
}
