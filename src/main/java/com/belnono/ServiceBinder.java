package com.belnono;

import android.os.Binder;

import java.lang.ref.WeakReference;

// binder handing a bound client its service through a weak reference
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // Clients must handle get() returning null once the service is collected.
        serviceRef = new WeakReference<T>(service);
    }
}
