package net.mivorio.dev524178.app504308;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's own services hand to their clients: it holds only a weak reference to the
 * service, so a client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
