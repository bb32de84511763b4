package com.brareno.core.internal.request;

import com.brareno.base.exception.PPException;
import com.brareno.core.internal.request.dto.ApiAuthType;

/**
 * One API call: where it goes, how it is authorised, and how its answer becomes a Result.
 */
public abstract class UrlRequest<Result, Response> {
    public enum Scheme {
        HTTP, HTTPS
    }

    private final HttpMethod method;
    private final String rawUrl;
    private final ApiAuthType authType;

    protected UrlRequest(HttpMethod method, String rawUrl, ApiAuthType authType) {
        this.method = method;
        this.rawUrl = rawUrl;
        this.authType = authType;
    }

    /**
     * The path, with {name} path variables filled from the request's parameters.
     */
    public String getRawUrl() {
        return rawUrl;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public ApiAuthType getAuthType() {
        return authType;
    }

    /**
     * Every request goes over HTTPS unless a subclass overrides this.
     */
    public Scheme getScheme() {
        return Scheme.HTTPS;
    }

    public boolean isStaticRequest() {
        return false;
    }

    public boolean isExternalRequest() {
        return false;
    }

    /**
     * Paired with handleResponse: the handler's Response type is the one handleResponse takes.
     */
    public abstract RequestHandler<Response> getRequestHandler();

    /**
     * Throws RequestFailException when the server answered an error code.
     */
    public abstract Result handleResponse(Response response) throws PPException;

    @Override
    public String toString() {
        // For logs. It shows the unfilled path, for example "POST
        // /v4/pay/onestore/{pay_id}/verify".
        return method + " " + rawUrl;
    }
}
