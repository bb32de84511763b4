/*
 * Makes one blocking HTTP exchange per execute call and hands the open connection to a
 * RequestHandler, which reads the answer. Headers with null values are skipped. Parameters are
 * sent as a UTF-8 form body only when the uri has no query. Socket timeouts become
 * TimeoutException, other I/O failures become RequestFailException, and the connection is
 * disconnected in every case.
 */
package com.brareno.core.internal.request;

import android.net.Uri;

import com.brareno.base.exception.PPException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.model.ErrorCode;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends one request over HttpURLConnection: headers set, POST parameters as a form body.
 */
public final class PPHttpClient {
    /**
     * Applies to connecting and to each read on its own, so a slowly streamed answer can take more
     * than 15 seconds in total.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * A single shared instance with no fields of its own; each call opens its own connection, so
     * concurrent calls share no state.
     */
    private static final PPHttpClient CLIENT = new PPHttpClient();

    private PPHttpClient() {
    }

    public static PPHttpClient getClient() {
        return CLIENT;
    }

    public <Response> Response execute(Uri uri, Map<String, Object> headers, Map<String, Object> params,
                                       RequestHandler<Response> handler) throws PPException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            for (Map.Entry<String, Object> header : headers.entrySet()) {
                if (header.getValue() != null)
                    connection.setRequestProperty(header.getKey(), header.getValue().toString());
            }
            // A GET request's parameters are already in the uri's query; without one they go as a POST form.
            if (uri.getQuery() == null && params != null && !params.isEmpty()) {
                byte[] body = formBody(params).getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The body must be fully written before handler.handle reads the response, because
                // reading the response completes the request.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            return handler.handle(connection);
        } catch (SocketTimeoutException e) {
            throw new TimeoutException(uri + " timed out: " + e.getMessage());
        } catch (IOException e) {
            throw new RequestFailException(ErrorCode.API_ERR_DOWN_SVC, uri + " failed: " + e);
        } finally {
            // This runs after handle returns, so a handler must take everything it needs from the
            // connection before returning.
            if (connection != null)
                connection.disconnect();
        }
    }

    private static String formBody(Map<String, Object> params) throws UnsupportedEncodingException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (body.length() > 0)
                body.append('&');
            // For example {a=1, b=x y} gives a=1&b=x+y, in the map's iteration order; a null value
            // is sent as an empty string.
            body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue().toString(), "UTF-8"));
        }
        return body.toString();
    }
}
