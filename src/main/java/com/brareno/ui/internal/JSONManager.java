/*
 * Builds a JSON object for each purchase outcome and passes its string to the one PPCallback kept
 * by setPurchaseCallback: successes go to onSuccess and failures to onError. The callback is a
 * static field shared by every caller, so setting it again replaces the earlier one. With no
 * callback set, the JSON is only logged as a warning.
 */
package com.brareno.ui.internal;

import com.brareno.core.PPCallback;
import com.brareno.core.exception.MarketFailException;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.model.purchase.IAPResult;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Reports each purchase's outcome to the game's purchase callback as JSON.
 */
public final class JSONManager {
    private static final Gson GSON = new Gson();
    private static PPCallback purchaseCallback;

    private JSONManager() {
    }

    public static void setPurchaseCallback(PPCallback callback) {
        purchaseCallback = callback;
    }

    public static void invokeOnPurchaseSuccess(IAPResult result) {
        JsonObject json = new JsonObject();
        // Keys are snake_case. The product type is sent as the enum constant's name(), so
        // getProductTypeEnum returning null would throw here.
        json.addProperty("inapp_id", result.getProductId());
        json.addProperty("product_type", result.getProductTypeEnum().name());
        json.addProperty("pay_id", result.getPayId());
        json.addProperty("order_id", result.getOrderId());
        json.addProperty("developer_payload", result.getDeveloperPayload());
        json.addProperty("purchase_token", result.getPurchaseToken());
        if (purchaseCallback == null)
            PPLog.w("no purchase callback for success: " + json);
        else
            purchaseCallback.onSuccess(json.toString());
    }

    /**
     * The error's code, name and details are left out when there is no error.
     */
    public static void invokeOnPurchaseFail(String inAppId, long time, MarketFailException error) {
        JsonObject json = new JsonObject();
        json.addProperty("inapp_id", inAppId);
        // time is written as a JSON number, not a string.
        json.addProperty("time", time);
        if (error != null) {
            json.addProperty("result_code", error.resultCode);
            json.addProperty("result_msg", error.resultMsg);
            // error_params is added as a nested JSON value built by Gson from getErrorParams(),
            // not as a quoted string.
            json.add("error_params", GSON.toJsonTree(error.getErrorParams()));
        }
        if (purchaseCallback == null)
            PPLog.w("no purchase callback for failure: " + json);
        else
            purchaseCallback.onError(json.toString());
    }
}
