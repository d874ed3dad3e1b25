package net.mivorio.dev524178.app504308;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays the part of the Android system for the app's services under Robolectric: it hands the
 * screens a real bound service, and it runs each service that the app starts.
 */
final class AppHost {

    /** Robolectric lists a bind intent among the started services too; the host skips those. */
    private static final java.util.List<Intent> BIND_INTENTS = new java.util.ArrayList<>();
    /** The running instance of each service, as the system keeps one; start intents reach it. */
    private static final java.util.Map<Class<?>, Service> RUNNING = new java.util.HashMap<>();
    /** The application these belong to; a new test brings a new one. */
    private static Application owner;

    private AppHost() {
    }

    /** Makes bindService with this intent connect to a real, created instance of the service. */
    static <T extends Service> T bind(Class<T> serviceClass, Intent bindIntent) {
        Application app = current();
        T service = Robolectric.buildService(serviceClass, bindIntent).create().get();
        BIND_INTENTS.add(bindIntent);
        RUNNING.put(serviceClass, service);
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

    /**
     * Starts every service that the app asked for since the last call, as the system would, and
     * runs the main looper's due work; returns how many were started.
     */
    @SuppressWarnings("unchecked")
    static int runStartedServices() throws ClassNotFoundException {
        Application app = current();
        ShadowApplication shadowApp = shadowOf(app);
        int started = 0;
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (isBindIntent(intent)) {
                continue;
            }
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service running = RUNNING.get(cls);
            if (running != null) {
                running.onStartCommand(intent, 0, ++started);
            } else {
                RUNNING.put(cls, Robolectric.buildService(cls, intent).create().startCommand(0, ++started).get());
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    private static Application current() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != owner) {
            owner = app;
            // The support library keeps one broadcast manager for the process: a new test starts
            // with a fresh one, as a new process would.
            org.robolectric.util.ReflectionHelpers.setStaticField(
                    android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
            BIND_INTENTS.clear();
            RUNNING.clear();
        }
        return app;
    }

    private static boolean isBindIntent(Intent intent) {
        for (Intent bindIntent : BIND_INTENTS) {
            if (bindIntent.filterEquals(intent)) {
                return true;
            }
        }
        return false;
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
}
