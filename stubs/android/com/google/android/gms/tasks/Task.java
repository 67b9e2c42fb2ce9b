// Stand-in for Google Play services' Task: an already completed task, successful or failed.
package com.google.android.gms.tasks;

import android.app.Activity;

import com.google.android.gms.common.api.ApiException;

public class Task<T> {
    private final T result;
    private final ApiException exception;

    private Task(T result, ApiException exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forFailure(ApiException exception) {
        return new Task<>(null, exception);
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public T getResult() {
        // Throws IllegalStateException on failure; Play services' Task throws
        // RuntimeExecutionException there.
        if (exception != null)
            throw new IllegalStateException(exception);
        return result;
    }

    /** The result, or the task's ApiException when it failed. */
    public T getResult(Class<?> exceptionType) throws ApiException {
        // Ignores the exception type given.
        if (exception != null)
            throw exception;
        return result;
    }

    public Exception getException() {
        return exception;
    }

    /** The task is complete, so the listener is called at once. */
    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
