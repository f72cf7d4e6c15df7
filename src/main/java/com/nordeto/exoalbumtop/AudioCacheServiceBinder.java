package com.nordeto.exoalbumtop;

import android.os.Binder;

/**
 * Hands the service that returned it from onBind to a client bound in the same process.
 */
public class AudioCacheServiceBinder<T> extends Binder {
    private final T service;

    AudioCacheServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
