/*
 * Holds the SDK's single core object and runs the platform API calls through it. initialize builds
 * the core with the application context and a RequestProcessor. That processor points either at
 * the configured DEV host, prefix and port or at the target server. Each request method wraps a
 * path, an auth type and a result type in a JsonRequest and hands it to execute. execute runs the
 * call on one background thread and posts the result, or any Throwable, back to the main thread.
 * requestGuestLogin also stores the access token from its answer for later TOKEN_AUTH calls.
 */
package com.brareno.core.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brareno.base.exception.PPException;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.PPConfig;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.internal.request.HttpMethod;
import com.brareno.core.internal.request.RequestHandler;
import com.brareno.core.internal.request.RequestProcessor;
import com.brareno.core.internal.request.UrlRequest;
import com.brareno.core.internal.request.dto.ApiAuthType;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.ErrorCode;
import com.brareno.core.model.purchase.IAPRequest;
import com.brareno.core.model.purchase.IAPResult;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's core, made when the SDK is initialised: its settings, its context, the member's access
 * token, and the platform API calls. Requests run off the main thread; callbacks come back on it.
 */
public class PPCore {
    /**
     * One Gson is shared by every request. It is used on the caller's thread to build parameters
     * and on the request thread to parse answers, and Gson instances are thread-safe.
     */
    private static final Gson GSON = new Gson();
    /**
     * volatile so that a core built by initialize is seen whole by PPLog and other readers on any
     * thread; a later initialize replaces it.
     */
    private static volatile PPCore instance;

    private final Context ctx;
    private final PPConfig config;
    private final RequestProcessor requestProcessor;
    /**
     * A single worker thread runs requests one after another in submit order. It is a daemon
     * thread, so a queued request does not hold up process exit.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "pp-request");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Bound to the main looper, so every callback posted through it runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until a guest login succeeds. It is written on the request thread and read from others,
     * and volatile makes the new token visible to them.
     */
    private volatile String accessToken;

    private PPCore(Context ctx, PPConfig config) {
        this.ctx = ctx;
        this.config = config;
        PPConfig.OptionalConfig optionalConfig = config.optionalConfig;
        // DEV takes its host, url prefix and port from the optional config; any other server value
        // is handed to RequestProcessor as it is.
        if (config.targetServer == PPConfig.ApiServer.DEV) {
            requestProcessor = new RequestProcessor(optionalConfig.developEnvServerHost,
                    optionalConfig.developEnvUrlPrefix, optionalConfig.developEnvServerPort);
        } else {
            requestProcessor = new RequestProcessor(config.targetServer);
        }
    }

    public static PPCore initialize(Context context, PPConfig config) {
        // The application context is kept, not the activity passed in, so the core does not keep a
        // closed screen alive.
        instance = new PPCore(context.getApplicationContext(), config);
        return instance;
    }

    /**
     * Null until the SDK is initialised.
     */
    public static PPCore getInstance() {
        return instance;
    }

    public PPConfig getConfig() {
        return config;
    }

    public Context getCtx() {
        return ctx;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void requestAppSetting(ApiCallbackAdapter<Map<String, Object>> callback) {
        // params is null, so the {app_id} path variable gets no value from this call's parameters.
        execute(new JsonRequest<Map<String, Object>>(HttpMethod.GET, "/v4/apps/{app_id}/settings", ApiAuthType.APP_AUTH,
                new TypeToken<Map<String, Object>>() { }.getType()), null, callback);
    }

    /**
     * Logs the guest in and keeps its access token for TOKEN_AUTH requests.
     */
    public void requestGuestLogin(String guestId, final ApiCallbackAdapter<JsonObject> callback) {
        execute(new JsonRequest<JsonObject>(HttpMethod.POST, "/v4/auth/guest", ApiAuthType.APP_AUTH, JsonObject.class) {
            @Override
            public JsonObject handleResponse(String body) throws PPException {
                JsonObject login = super.handleResponse(body);
                // This runs on the request thread inside execV2, so the token is stored before
                // onSuccess is posted. An answer without access_token throws here, and execute
                // reports that through callback.onError.
                accessToken = login.get("access_token").getAsString();
                return login;
            }
        }, Util.newMap("guest_id", guestId), callback);
    }

    public void requestOnestoreIapPayload(String inAppId, String userPayload, String tid, ApiCallbackAdapter<IAPRequest> callback) {
        execute(new JsonRequest<IAPRequest>(HttpMethod.POST, "/v4/pay/onestore/payload", ApiAuthType.TOKEN_AUTH, IAPRequest.class),
                Util.newMap("inapp_id", inAppId, "user_payload", userPayload, "tid", tid), callback);
    }

    public void requestOnestoreVerify(String applicationId, List<IAPRequest> requests, ApiCallbackAdapter<List<IAPResult>> callback) {
        // The whole request list goes as one JSON string in the requests form field, not as
        // separate fields.
        execute(new JsonRequest<List<IAPResult>>(HttpMethod.POST, "/v4/pay/onestore/verify", ApiAuthType.TOKEN_AUTH,
                        new TypeToken<List<IAPResult>>() { }.getType()),
                Util.newMap("application_id", applicationId, "requests", GSON.toJson(requests)), callback);
    }

    public void requestOnestoreVerifyAfterPayment(String applicationId, IAPRequest request, String txid, String receipt,
                                                  ApiCallbackAdapter<IAPResult> callback) {
        // The pay id and in-app id come from the given IAPRequest, the type that
        // requestOnestoreIapPayload returns.
        execute(new JsonRequest<IAPResult>(HttpMethod.POST, "/v4/pay/onestore/{pay_id}/verify", ApiAuthType.TOKEN_AUTH, IAPResult.class),
                Util.newMap("application_id", applicationId, "pay_id", request.getPayId(), "inapp_id", request.getInappId(),
                        "txid", txid, "receipt", receipt), callback);
    }

    /**
     * Sends one log entry to the platform; the answer is only logged.
     */
    public void executeGraylog(int level, String tag, String message, String extra) {
        // The empty onSuccess ignores the answer, and an error falls to ApiCallbackAdapter's
        // default, which only logs it.
        execute(new JsonRequest<JsonElement>(HttpMethod.POST, "/v4/logs", ApiAuthType.APP_AUTH, JsonElement.class),
                Util.newMap("level", level, "tag", tag, "message", message, "extra", extra), new ApiCallbackAdapter<JsonElement>() {
                    @Override
                    public void onSuccess(JsonElement result) {
                    }
                });
    }

    /**
     * Every Throwable is caught, runtime errors included, so the worker thread survives a failed
     * request. Each request then posts exactly one outcome to the main thread.
     */
    private <T> void execute(final UrlRequest<T, String> request, final Map<String, Object> params, final ApiCallbackAdapter<T> callback) {
        executor.execute(() -> {
            try {
                // Blocks this background thread until the HTTP answer has been read and parsed.
                final T result = requestProcessor.execV2(request, params);
                mainHandler.post(() -> callback.onSuccess(result));
            } catch (final Throwable e) {
                mainHandler.post(() -> callback.onError(e));
            }
        });
    }

    /**
     * A platform API answer: {"result_code", "result_msg", "data"}; any code but API_OK fails.
     */
    private static class JsonRequest<T> extends UrlRequest<T, String> {
        /**
         * The Gson target type. A TypeToken type keeps generic arguments, such as List<IAPResult>,
         * that a plain Class would lose.
         */
        private final Type resultType;

        JsonRequest(HttpMethod method, String rawUrl, ApiAuthType authType, Type resultType) {
            super(method, rawUrl, authType);
            this.resultType = resultType;
        }

        @Override
        public RequestHandler<String> getRequestHandler() {
            // The handler only reads the body as text; the JSON parsing happens in handleResponse.
            return RequestHandler.BODY;
        }

        @Override
        public T handleResponse(String body) throws PPException {
            // A body that is not a JSON object throws from Gson, and execute reports that as an
            // error.
            JsonObject answer = JsonParser.parseString(body).getAsJsonObject();
            JsonElement resultCode = answer.get("result_code");
            // A missing result_code is passed to getErrorCode as null instead of being read.
            // Whatever that maps to fails unless it is API_OK.
            ErrorCode errorCode = ErrorCode.getErrorCode(resultCode == null ? null : resultCode.getAsString());
            if (errorCode != ErrorCode.API_OK) {
                JsonElement resultMsg = answer.get("result_msg");
                // Without result_msg the whole body becomes the message, so the game still sees
                // what the server sent.
                throw new RequestFailException(errorCode, resultMsg == null ? body : resultMsg.getAsString());
            }
            // Only the data member is converted. If data is missing, Gson returns null and that
            // null becomes the result.
            return GSON.fromJson(answer.get("data"), resultType);
        }
    }
}
