/*
 * Runs RequestProcessor against a JDK HttpServer on a loopback port chosen at start. The server
 * records the last request's headers, method with URI, and body, and answers every path with a
 * success JSON carrying access_token tok-1. PPCore is initialised before each test with the DEV
 * config aimed at that port and the /api prefix, so requests land on this server. The tests check
 * how app and token authentication shape the URL, headers and body, how a URI is built for other
 * servers, and that a closed port becomes a RequestFailException.
 */
package com.brareno.core.internal.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brareno.TestSdk;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.PPConfig;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.request.dto.ApiAuthType;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.ErrorCode;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RequestProcessorTest {
    private HttpServer server;
    /**
     * These three fields are written on the server's handler thread and read by the test after
     * execV2 has returned.
     */
    private Headers headers;
    private String requestLine;
    private String body;

    /**
     * A request whose Result is the body the server sent.
     */
    private static class BodyRequest extends UrlRequest<String, String> {
        BodyRequest(HttpMethod method, String rawUrl, ApiAuthType authType) {
            super(method, rawUrl, authType);
        }

        @Override
        public RequestHandler<String> getRequestHandler() {
            return RequestHandler.BODY;
        }

        @Override
        public String handleResponse(String response) {
            return response;
        }
    }

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            headers = exchange.getRequestHeaders();
            requestLine = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The same answer serves the guest login and the calls under test alike.
            byte[] answer = "{result_code:'000', data:{access_token:'tok-1'}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        PPConfig config = TestSdk.config(server.getAddress().getPort(), "secret");
        // Changed on config.optionalConfig after construction, which is the copy the config holds.
        config.optionalConfig.developEnvUrlPrefix = "/api";
        PPCore.initialize(RuntimeEnvironment.getApplication(), config);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Host and prefix come from PPCore, but the port is an argument so a test can aim at a port
     * after its server has stopped.
     */
    private static RequestProcessor devProcessor(int port) {
        PPConfig.OptionalConfig config = PPCore.getInstance().getConfig().optionalConfig;
        return new RequestProcessor(config.developEnvServerHost, config.developEnvUrlPrefix, port);
    }

    @Test
    public void appAuthGetGoesToDevHostWithQueryAndCredentialsButNoAppKey() throws Throwable {
        // {app_id} in the raw URL is filled from the config's app id 7.
        String answer = devProcessor(server.getAddress().getPort()).execV2(
                new BodyRequest(HttpMethod.GET, "/v4/apps/{app_id}/items", ApiAuthType.APP_AUTH), Util.newMap("page", 2));

        assertTrue(answer.contains("tok-1"));
        assertTrue(requestLine, requestLine.startsWith("GET /api/v4/apps/7/items?"));
        // Besides the given page=2, the query gets device_cd=ANDROID and a local_cd key, while
        // app_id is used only in the path.
        assertTrue(requestLine, requestLine.contains("page=2") && requestLine.contains("device_cd=ANDROID")
                && requestLine.contains("local_cd=") && !requestLine.contains("app_id"));
        assertEquals("7", headers.getFirst("app_id"));
        assertEquals("secret", headers.getFirst("app_secret"));
        // The header is present even when its value is empty.
        assertEquals("", headers.getFirst("pp-imei"));
        // App auth sends app_id and app_secret as headers but not app_key.
        assertNull(headers.getFirst("app_key"));
    }

    @Test
    public void tokenAuthPostSendsTheLoginTokenAndAFormBody() throws Throwable {
        AtomicReference<JsonObject> login = new AtomicReference<>();
        // Logging in first gives PPCore the tok-1 token that the token-auth request must send.
        PPCore.getInstance().requestGuestLogin("guest", new ApiCallbackAdapter<JsonObject>() {
            @Override
            public void onSuccess(JsonObject result) {
                login.set(result);
            }
        });
        // The login answer is posted to the main looper, so the looper is idled until it arrives.
        TestSdk.idleUntil(() -> login.get() != null);

        devProcessor(server.getAddress().getPort()).execV2(
                new BodyRequest(HttpMethod.POST, "/v4/pay", ApiAuthType.TOKEN_AUTH), Util.newMap("tid", "a b"));

        // With POST, the parameters travel in the body, not the query.
        assertEquals("POST /api/v4/pay", requestLine);
        assertEquals("tok-1", headers.getFirst("access_token"));
        // Token auth sends the token instead of the app secret.
        assertNull(headers.getFirst("app_secret"));
        // The body is form encoded, so the space in "a b" becomes +.
        assertTrue(body, body.contains("tid=a+b") && body.contains("device_cd=ANDROID"));
    }

    @Test
    public void otherServersTakeTheRequestSchemeAndNoPort() {
        // Built from an ApiServer alone, with no host, prefix or port given.
        RequestProcessor real = new RequestProcessor(PPConfig.ApiServer.REAL_GLOBAL);
        String uri = real.generateApiUri(RequestProcessor.ApiHost.REAL,
                new BodyRequest(HttpMethod.POST, "/v4/pay/{pay_id}", ApiAuthType.TOKEN_AUTH), Util.newMap("pay_id", 5, "x", 1)).toString();
        // pay_id fills the {pay_id} placeholder and is not repeated, x is not added to the URI, no
        // port appears, and the scheme keeps upper case.
        assertEquals("HTTPS://brareno.com/v4/pay/5", uri);
        assertEquals(RequestProcessor.ApiHost.REAL, RequestProcessor.ApiHost.getHostByApiServer(PPConfig.ApiServer.REAL_GLOBAL));
    }

    @Test
    public void unreachableServerFailsTheRequest() {
        int port = server.getAddress().getPort();
        // Stopping the server leaves its port closed, so the connection fails.
        server.stop(0);
        try {
            devProcessor(port).execV2(new BodyRequest(HttpMethod.GET, "/v4/x", ApiAuthType.APP_AUTH), null);
            throw new AssertionError("no server answered");
        } catch (RequestFailException e) {
            // A failed connection surfaces as API_ERR_DOWN_SVC.
            assertEquals(ErrorCode.API_ERR_DOWN_SVC, e.getErrorCode());
        } catch (Throwable e) {
            throw new AssertionError(e);
        }
    }
}
