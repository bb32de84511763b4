/*
 * A chainable callback for typed results. Each of its three outcomes goes to the delegate given at
 * construction, or to PPLog when there is none. A subclass can therefore override one outcome and
 * let the others fall through to the next adapter in the chain.
 */
package com.brareno.core;

import com.brareno.base.exception.PPException;
import com.brareno.core.internal.util.PPLog;

/**
 * Each outcome is handed on to the delegate when there is one, else logged.
 */
public class PPCallbackAdapter<T> {
    private final PPCallbackAdapter<T> delegate;

    public PPCallbackAdapter() {
        this(null);
    }

    public PPCallbackAdapter(PPCallbackAdapter<T> delegate) {
        this.delegate = delegate;
    }

    public void onSuccess(T result) {
        if (delegate != null)
            delegate.onSuccess(result);
        else
            PPLog.d("onSuccess : " + result);
    }

    public void onFail(PPException e) {
        if (delegate != null)
            delegate.onFail(e);
        else
            PPLog.e("onFail : " + e);
    }

    public void onError(T result) {
        if (delegate != null)
            delegate.onError(result);
        else
            PPLog.e("onError : " + result);
    }
}
