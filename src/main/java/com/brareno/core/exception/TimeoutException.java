package com.brareno.core.exception;

import com.brareno.base.exception.PPException;

/**
 * The HTTP call timed out.
 */
public class TimeoutException extends PPException {
    /**
     * Shares its simple name with java.util.concurrent.TimeoutException; check the import.
     */
    public TimeoutException(String message) {
        super(message);
    }
}
