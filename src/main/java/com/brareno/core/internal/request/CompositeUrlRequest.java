package com.brareno.core.internal.request;

import com.brareno.core.internal.request.dto.ApiAuthType;

import java.util.Map;

/**
 * A request that builds its own parameters instead of a query string.
 */
public abstract class CompositeUrlRequest<Result, Response> extends UrlRequest<Result, Response> {
    protected CompositeUrlRequest(HttpMethod method, String rawUrl, ApiAuthType authType) {
        super(method, rawUrl, authType);
    }

    /**
     * Implementations add their own entries to reqMap. The wildcard lets values be of any type.
     */
    public abstract void makeCompositeReqParam(Map<String, ? super Object> reqMap);
}
