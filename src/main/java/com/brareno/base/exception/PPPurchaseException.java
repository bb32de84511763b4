package com.brareno.base.exception;

import com.brareno.core.PPConfig;
import com.brareno.core.model.purchase.ProductType;

import java.util.Arrays;

/**
 * A purchase refused by the server's verification, with the pay error code that tells why.
 */
public class PPPurchaseException extends PPException {
    private final String resultCode;

    public PPPurchaseException(PPConfig.PG pg, String resultCode, ProductType productType, String productId,
                               String message, String... extra) {
        // The message reads "[pg][CONSUMABLE][id] message(code) [a, b]". The bracketed extra list
        // is added only when extras are given.
        super("[" + pg + "][" + productType + "][" + productId + "] " + message + "(" + resultCode + ")"
                + (extra.length > 0 ? " " + Arrays.toString(extra) : ""));
        // Kept apart from the message so callers can branch on the code without parsing text.
        this.resultCode = resultCode;
    }

    public String getResultCode() {
        return resultCode;
    }
}
