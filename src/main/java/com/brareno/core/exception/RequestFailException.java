package com.brareno.core.exception;

import com.brareno.base.exception.PPException;
import com.brareno.core.model.ErrorCode;

/**
 * The server answered with an error code, or the HTTP call failed.
 */
public class RequestFailException extends PPException {
    private final ErrorCode errorCode;

    public RequestFailException(ErrorCode errorCode, String message) {
        // The message reads "NAME(code): detail". getErrorCode lets callers branch without parsing
        // it.
        super(errorCode.name() + "(" + errorCode.code + "): " + message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
