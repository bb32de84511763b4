package com.brareno.core;

/**
 * The game's callback: each outcome arrives as a JSON string.
 */
public interface PPCallback {
    void onSuccess(String json);

    /**
     * PPImpl sends a JSON object with result_code and result_msg here.
     */
    void onError(String json);
}
