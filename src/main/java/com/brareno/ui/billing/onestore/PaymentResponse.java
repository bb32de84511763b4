package com.brareno.ui.billing.onestore;

/**
 * The OneStore plugin's answer to a payment request, as Gson reads it.
 */
public class PaymentResponse {
    public Result result;

    /**
     * Gson fills these fields by name, so renaming one loses its value.
     */
    public static class Result {
        public String code;
        public String message;
        public String txid;
        public String receipt;
    }
}
