package com.brareno.ui;

import android.app.Activity;

import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.PPCallback;
import com.brareno.core.PPConfig;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.model.ErrorCode;
import com.brareno.ui.internal.Utility;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;

/**
 * The SDK's start for the game, and what the game may ask of it once started.
 */
public class PPImpl {
    private static final String KEY_GUEST_ID = "pp_guest_id";
    private static final Gson GSON = new Gson();
    /**
     * Volatile because it is cleared on the caller's thread and set on the main thread.
     */
    private static volatile PPImpl instance;

    private final Map<String, Object> purchaseInitMap;

    private PPImpl(Map<String, Object> purchaseInitMap) {
        this.purchaseInitMap = purchaseInitMap;
    }

    /**
     * Initialises the SDK with the game's activity and settings, then asks the server for the app's
     * settings, which become the purchase init map. The game hears the outcome through callback.
     */
    public static void initialize(Activity activity, PPConfig config, PPCallback callback) {
        // Cleared first, so getInstanceIfValid stays null until this attempt's settings arrive. A
        // failed init leaves it null.
        instance = null;
        PPCore.initialize(activity, config).requestAppSetting(new ToGame<Map<String, Object>>(callback) {
            @Override
            public void onSuccess(Map<String, Object> settings) {
                // Set before the game's onSuccess, so the game can use the instance inside that
                // callback.
                instance = new PPImpl(settings);
                super.onSuccess(settings);
            }
        });
    }

    /**
     * Null until initialize succeeded.
     */
    public static PPImpl getInstanceIfValid() {
        return instance;
    }

    public String generateTransactionID() {
        // 32 lowercase hex characters: a random UUID with its four dashes removed.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public Map<String, Object> getPurchaseInitMap() {
        return purchaseInitMap;
    }

    /**
     * Logs in as this device's guest: the guest id is made once and kept, so the device stays the
     * same member.
     */
    public void loginByGamePlayIdGuest(Activity activity, PPCallback callback) {
        String guestId = PPDataCacheManager.getString(KEY_GUEST_ID, null);
        // Only the first login on a device makes the id. Clearing the app's data makes a new
        // guest.
        if (guestId == null) {
            guestId = UUID.randomUUID().toString();
            // Stored before the request, so a failed login is retried with the same id.
            PPDataCacheManager.putString(KEY_GUEST_ID, guestId);
        }
        PPCore.getInstance().requestGuestLogin(guestId, new ToGame<JsonObject>(callback));
    }

    /**
     * Closes a purchase: its stored transaction is removed.
     */
    public void finishPurchase(String orderId, String payId) {
        PPLog.d("finishPurchase orderId: " + orderId + ", payId: " + payId);
        Utility.removeTransaction(payId);
    }

    /**
     * Hands an API answer to the game as JSON; an error as its result code and message.
     */
    private static class ToGame<T> extends ApiCallbackAdapter<T> {
        private final PPCallback callback;

        ToGame(PPCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(T result) {
            // A null result is sent as the string "null".
            callback.onSuccess(GSON.toJson(result));
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            // Anything but a RequestFailException, such as a timeout or a parse error, reaches the
            // game as API_ERR_UNKNOWN.
            ErrorCode errorCode = e instanceof RequestFailException ? ((RequestFailException) e).getErrorCode() : ErrorCode.API_ERR_UNKNOWN;
            JsonObject json = new JsonObject();
            json.addProperty("result_code", errorCode.code);
            // A RequestFailException's message already carries its name and code: "NAME(code):
            // detail".
            json.addProperty("result_msg", e.getMessage());
            callback.onError(json.toString());
        }
    }
}
