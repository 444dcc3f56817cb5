/*
 * A Binder that hands bound clients the service through a weak reference, so get() may return null
 * once the service is collected.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the weak reference lets the service go when it ends.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
