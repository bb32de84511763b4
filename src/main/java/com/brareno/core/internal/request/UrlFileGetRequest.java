package com.brareno.core.internal.request;

import com.brareno.core.internal.request.dto.ApiAuthType;

/**
 * A request whose raw url is already the whole address of a file.
 */
public abstract class UrlFileGetRequest<Result, Response> extends UrlRequest<Result, Response> {
    protected UrlFileGetRequest(String url, ApiAuthType authType) {
        // Always GET; the url is kept as the raw url, unchanged.
        super(HttpMethod.GET, url, authType);
    }
}
