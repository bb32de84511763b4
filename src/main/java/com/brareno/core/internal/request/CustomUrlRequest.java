package com.brareno.core.internal.request;

import com.brareno.core.internal.request.dto.ApiAuthType;

/**
 * A request that also carries the device's salted secure id.
 */
public abstract class CustomUrlRequest<Result, Response> extends UrlRequest<Result, Response> {
    /**
     * Adds nothing to UrlRequest; the subclass type itself is what sets it apart.
     */
    protected CustomUrlRequest(HttpMethod method, String rawUrl, ApiAuthType authType) {
        super(method, rawUrl, authType);
    }
}
