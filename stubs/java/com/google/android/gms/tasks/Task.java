package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Play services' Task, holding the result of a finished operation; success
 * listeners get it on the main thread.
 */
public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    /**
     * The activity is ignored, while Play services' Task drops the listener when that activity
     * stops.
     */
    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        return this;
    }

    /**
     * The stand-in's operations do not fail, so the listener is never called.
     */
    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
