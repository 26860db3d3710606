/*
 * Hands clients in the same process a weak reference to the service, so the binder does not keep
 * the service alive; serviceRef.get() returns null once the service has been collected.
 */
package com.mivorio.dev288282.app335976;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; clients take the service from serviceRef.
 */
public class ServiceBinder<T extends Service> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
