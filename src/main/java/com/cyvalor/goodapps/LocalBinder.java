/*
 * Carries a weak reference to the service. serviceReference.get() returns null once the service
 * has been collected, so clients must check it.
 */
package com.cyvalor.goodapps;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the app's own activities by a local (same-process) service: it holds the
 * service weakly so that a bound client can call it directly.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
