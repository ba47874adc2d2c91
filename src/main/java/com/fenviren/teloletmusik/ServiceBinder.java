/*
 * Holds the instance given at construction and returns it unchanged, typed as T.
 */
package com.fenviren.teloletmusik;

import android.os.Binder;

/**
 * The binder AudioService and AudioCacheService return from onBind; a bound client gets the
 * service itself from it.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
