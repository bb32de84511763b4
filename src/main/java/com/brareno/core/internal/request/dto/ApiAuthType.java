package com.brareno.core.internal.request.dto;

/**
 * APP_AUTH requests carry the app's credentials, TOKEN_AUTH requests the member's access token.
 */
public enum ApiAuthType {
    /**
     * TOKEN_AUTH requests need a prior guest login, whose token PPCore keeps.
     */
    APP_AUTH, TOKEN_AUTH
}
