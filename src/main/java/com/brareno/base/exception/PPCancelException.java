/*
 * A PPException subtype that carries only its message and can be caught as a kind of its own.
 */
package com.brareno.base.exception;

public class PPCancelException extends PPException {
    public PPCancelException(String message) {
        super(message);
    }
}
