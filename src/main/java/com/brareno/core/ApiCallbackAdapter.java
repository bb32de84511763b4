package com.brareno.core;

import com.brareno.core.internal.util.PPLog;

/**
 * Receives the answer of one API request on the main thread.
 */
public abstract class ApiCallbackAdapter<T> {
    public abstract void onSuccess(T result);

    /**
     * By default this only logs. Override it so the failure reaches the user.
     */
    public void onError(Throwable e) {
        PPLog.e("api onError : " + e);
    }
}
