/*
 * Declares how a finished connection's answer becomes a typed Response. BODY is the ready handler
 * that reads the whole input stream into a string.
 */
package com.brareno.core.internal.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Turns the HTTP answer into a request's Response.
 */
public interface RequestHandler<Response> {
    Response handle(HttpURLConnection connection) throws IOException;

    /**
     * Reads the answer's body as UTF-8 text.
     */
    RequestHandler<String> BODY = connection -> {
        // getInputStream throws IOException on an HTTP error status, so error bodies are not read
        // here. Try-with-resources closes the stream.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            // Decoding once at the end keeps a multi-byte character intact when it is split across
            // two reads.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    };
}
