package com.brareno.core.model;

/**
 * Result codes of a purchase that the server's verification refused.
 */
public enum PayErrorCode {
    /**
     * Two codes take their values from ErrorCode, so the two enums stay in step.
     */
    API_ERR_PAY_VERIFY(ErrorCode.API_ERR_PAY_VERIFY.code), API_ERR_PAY_WRONG_MEMBER("20016"),
    API_ERR_PAY_ITEM_ALREADY_OWNED(ErrorCode.API_ERR_PAY_GOOGLEITEM_ALREADY_OWNED.code);

    public final String code;

    PayErrorCode(String code) {
        this.code = code;
    }
}
