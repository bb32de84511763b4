/*
 * STAND-IN for the platform's API server (a game's server, not rebuilt here): a small HTTP server on
 * localhost with a free port, started by the tests and the start example. It keeps its state in
 * memory and answers from what it is sent, as {"result_code", "result_msg", "data"}: the app's
 * settings, guest login, purchase payloads, verification after payment and verification, and logs.
 * APP_AUTH calls without the app's credentials answer 100, TOKEN_AUTH calls with an unknown token 120.
 */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ApiServerStub {
    private final HttpServer server;
    private final String onestoreApplicationId;
    private final Map<String, String> memberByGuest = new HashMap<>();
    private final Map<String, String> tokenByMember = new HashMap<>();
    private final Map<String, String> memberByToken = new HashMap<>();
    private final Map<String, JsonObject> payments = new HashMap<>();
    private final Set<String> paid = new HashSet<>();
    private int lastPayId;

    /**
     * onestoreApplicationId: what the app's settings give as android_onestore_application_id (none when null).
     */
    public ApiServerStub(String onestoreApplicationId) throws IOException {
        this.onestoreApplicationId = onestoreApplicationId;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        String path = exchange.getRequestURI().getPath();
        String appId = exchange.getRequestHeaders().getFirst("app_id");
        String appSecret = exchange.getRequestHeaders().getFirst("app_secret");
        String member = memberByToken.get(exchange.getRequestHeaders().getFirst("access_token"));
        boolean appAuth = appId != null && !appId.isEmpty() && appSecret != null && !appSecret.isEmpty();

        JsonObject answer;
        if (path.matches("/v4/apps/[^/]+/settings|/v4/auth/guest|/v4/logs") && !appAuth) {
            answer = error("100", "API_ERR_AUTH_APP");
        } else if (path.startsWith("/v4/pay/") && member == null) {
            answer = error("120", "API_ERR_AUTH_ACCESS_TOKEN");
        } else if (path.matches("/v4/apps/[^/]+/settings")) {
            JsonObject settings = new JsonObject();
            settings.addProperty("android_onestore_application_id", onestoreApplicationId);
            answer = ok(settings);
        } else if (path.equals("/v4/auth/guest")) {
            answer = ok(login(params.get("guest_id")));
        } else if (path.equals("/v4/pay/onestore/payload")) {
            answer = ok(payload(member, params));
        } else if (path.matches("/v4/pay/onestore/[^/]+/verify")) {
            String payId = path.split("/")[4];
            JsonObject payment = payments.get(payId);
            if (payment != null && member.equals(payment.get("member").getAsString()) && params.get("receipt") != null)
                paid.add(payId);
            answer = ok(result(member, payId, params.get("txid")));
        } else if (path.equals("/v4/pay/onestore/verify")) {
            JsonArray results = new JsonArray();
            for (JsonElement request : JsonParser.parseString(params.get("requests")).getAsJsonArray())
                results.add(result(member, request.getAsJsonObject().get("payId").getAsString(), null));
            answer = ok(results);
        } else if (path.equals("/v4/logs")) {
            answer = ok(null);
        } else {
            answer = error("400", "API_ERR_REQ_PATH");
        }

        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The same guest id is the same member, with the same token.
     */
    private JsonObject login(String guestId) {
        String member = memberByGuest.computeIfAbsent(guestId, id -> String.valueOf(1000 + memberByGuest.size()));
        String token = tokenByMember.computeIfAbsent(member, m -> UUID.randomUUID().toString());
        memberByToken.put(token, member);
        JsonObject login = new JsonObject();
        login.addProperty("member_id", member);
        login.addProperty("access_token", token);
        return login;
    }

    private JsonObject payload(String member, Map<String, String> params) {
        String payId = String.valueOf(++lastPayId);
        JsonObject request = new JsonObject();
        request.addProperty("inappId", params.get("inapp_id"));
        request.addProperty("payId", payId);
        request.addProperty("payDt", String.valueOf(System.currentTimeMillis()));
        request.addProperty("payload", member + ":" + payId + ":" + params.get("tid") + ":" + params.get("user_payload"));
        JsonObject payment = request.deepCopy();
        payment.addProperty("member", member);
        payments.put(payId, payment);
        return request;
    }

    /**
     * The verdict on one pay id: true only when it was paid by this member.
     */
    private JsonObject result(String member, String payId, String txid) {
        JsonObject payment = payments.get(payId);
        JsonObject result = new JsonObject();
        result.addProperty("payId", payId);
        result.addProperty("orderId", txid);
        result.addProperty("result", paid.contains(payId) && member.equals(payment.get("member").getAsString()));
        if (payment != null) {
            result.addProperty("inappId", payment.get("inappId").getAsString());
            result.addProperty("developerPayload", payment.get("payload").getAsString());
            result.addProperty("purchaseToken", "token-" + payId);
        }
        return result;
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject answer = error("000", "OK");
        answer.add("data", data);
        return answer;
    }

    private static JsonObject error(String code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result_code", code);
        answer.addProperty("result_msg", message);
        return answer;
    }

    private static void parse(String form, Map<String, String> into) {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }
}
