/*
 * STAND-IN: the OneStore in-app payment plugin is billing code that no registry serves. This small
 * replacement shows no store screen and charges nothing. A payment request is answered later on the
 * main thread with the JSON the real plugin sends. It answers unpaid ("9100", the user did not pay)
 * unless a test's own call to setPaidForTest(true) makes it answer paid ("0000", with a txid and a
 * receipt made from the request).
 */
package com.skplanet.dodo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.skplanet.dodo.helper.PaymentParams;

import java.util.concurrent.atomic.AtomicInteger;

public class IapPlugin {
    public interface RequestCallback {
        void onError(String requestId, String errcode, String errmsg);

        void onResponse(IapResponse response);
    }

    private static final AtomicInteger REQUESTS = new AtomicInteger();
    private static volatile boolean paidForTest;

    private final String mode;
    private boolean exited;

    private IapPlugin(String mode) {
        this.mode = mode;
    }

    public static IapPlugin getPlugin(Context context, String mode) {
        return new IapPlugin(mode);
    }

    /**
     * Tests only: whether the payments that follow come back paid.
     */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    /**
     * Returns the request id, or null once the plugin has exited.
     */
    public String sendPaymentRequest(final RequestCallback callback, PaymentParams params) {
        if (exited)
            return null;
        String requestId = mode + "-" + REQUESTS.incrementAndGet();
        JsonObject result = new JsonObject();
        if (paidForTest) {
            result.addProperty("code", "0000");
            result.addProperty("message", "paid");
            result.addProperty("txid", "TX-" + requestId);
            result.addProperty("receipt", params.getAppId() + "|" + params.getProductId() + "|" + params.getTid() + "|"
                    + params.getBpInfo() + "|" + requestId);
        } else {
            result.addProperty("code", "9100");
            result.addProperty("message", "the user did not pay");
        }
        JsonObject answer = new JsonObject();
        answer.add("result", result);
        final IapResponse response = new IapResponse(answer.toString());
        new Handler(Looper.getMainLooper()).post(() -> callback.onResponse(response));
        return requestId;
    }

    public void exit() {
        exited = true;
    }
}
