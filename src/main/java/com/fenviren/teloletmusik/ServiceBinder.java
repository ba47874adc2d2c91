package com.fenviren.teloletmusik;

import android.app.Service;
import android.os.Binder;

// The binder a local service returns from onBind, so a bound client can call it directly.
public class ServiceBinder<T extends Service> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
