/*
 * The checked exception at the root of the SDK's exception types, carrying only a message.
 */
package com.brareno.base.exception;

public class PPException extends Exception {
    public PPException(String message) {
        super(message);
    }
}
