package com.ObmeDex;

import android.os.Binder;

/**
 * What a service returns from onBind: it hands the service itself to a client in the same process.
 */
final class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Usable only within one process, where the client receives this binder object itself.
     */
    T getService() {
        return service;
    }
}
