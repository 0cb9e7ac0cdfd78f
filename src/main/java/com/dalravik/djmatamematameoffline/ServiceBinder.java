/*
 * Wraps any service object in an Android Binder, so clients that bind locally can fetch it through
 * getService.
 */
package com.dalravik.djmatamematameoffline;

import android.os.Binder;

/**
 * Hands a local service to the clients that bind it.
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
