package com.brareno.core.exception;

import com.brareno.base.exception.PPException;
import com.brareno.core.model.ErrorCode;

import java.util.Map;

/**
 * A purchase that failed, reported to the game with the error's code, its name and its details.
 */
public class MarketFailException extends PPException {
    public final String resultCode;
    public final String resultMsg;
    private final Map<String, Object> errorParams;

    public MarketFailException(ErrorCode errorCode) {
        this(errorCode, null);
    }

    public MarketFailException(ErrorCode errorCode, Map<String, Object> params) {
        // Both the message and resultMsg are the constant's name, so renaming an ErrorCode
        // constant changes what the game receives.
        super(errorCode.name());
        this.resultCode = errorCode.code;
        this.resultMsg = errorCode.name();
        // Null when built with the one-argument constructor.
        this.errorParams = params;
    }

    public Map<String, Object> getErrorParams() {
        return errorParams;
    }
}
