/*
 * Generic, so a caller casts once to the binder type and gets the service typed, as the tests do
 * with AudioCacheService.
 */
package com.pelsario.eidalfitirsongs;

import android.os.Binder;

/**
 * Handed to bound components; it gives them the service it was made with.
 */
public class CacheServiceBinder<T> extends Binder {

    private final T service;

    public CacheServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
