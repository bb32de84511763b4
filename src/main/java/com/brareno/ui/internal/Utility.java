/*
 * Checks that the SDK instance exists and keeps purchase transactions as JSON strings in a private
 * SharedPreferences file, one key per pay id. Transactions can be saved, read back, removed,
 * listed as an inventory, and reported to the game as a verified purchase. Every access reaches
 * the file through PPCore's context, so PPCore must be initialised first. Writes use apply(), so
 * they show in memory at once and reach disk later.
 */
package com.brareno.ui.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.brareno.core.PPCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.ui.PPImpl;
import com.brareno.ui.billing.onestore.PPPurchaseOnestore;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

/**
 * The SDK's state checks and its stored purchase transactions, kept in SharedPreferences by pay id.
 */
public final class Utility {
    private static final String PREFS_TRANSACTIONS = "pp_transactions";
    private static final Gson GSON = new Gson();
    /**
     * The TypeToken keeps the generic type, so Gson rebuilds a TreeMap<String, String> rather than
     * a plain map of its own choosing.
     */
    private static final Type TRANSACTION_TYPE = new TypeToken<TreeMap<String, String>>() { }.getType();

    private Utility() {
    }

    public static boolean checkValidInstance(boolean log) {
        boolean valid = PPImpl.getInstanceIfValid() != null;
        // With log false, a caller can check without an error line.
        if (!valid && log)
            PPLog.e("PPSDK is not initialized.");
        return valid;
    }

    private static SharedPreferences transactions() {
        return PPCore.getInstance().getCtx().getSharedPreferences(PREFS_TRANSACTIONS, Context.MODE_PRIVATE);
    }

    /**
     * The entry as it is stored: a copy without the keys that have no value.
     */
    public static TreeMap<String, String> generateTransaction(TreeMap<String, String> data) {
        TreeMap<String, String> entry = new TreeMap<String, String>(data);
        // Removing through values() drops the whole entry, so {a=1, b=null} becomes {a=1}. The
        // caller's map is left untouched.
        entry.values().removeIf(Objects::isNull);
        return entry;
    }

    public static void saveTransaction(String payId, TreeMap<String, String> transaction) {
        // Saving under a pay id that already exists replaces the earlier entry.
        transactions().edit().putString(payId, GSON.toJson(transaction)).apply();
    }

    /**
     * Null when no transaction is stored under the pay id.
     */
    public static TreeMap<String, String> getTransactionMap(String payId) {
        String json = transactions().getString(payId, null);
        return json == null ? null : GSON.<TreeMap<String, String>>fromJson(json, TRANSACTION_TYPE);
    }

    public static void removeTransaction(String payId) {
        transactions().edit().remove(payId).apply();
    }

    public static void queryInventory(PPCallbackAdapter<List<TreeMap<String, String>>> callback) {
        List<TreeMap<String, String>> inventory = new ArrayList<TreeMap<String, String>>();
        // getAll returns every key in this file, in no set order, and each value is a
        // transaction's JSON string.
        for (Object json : transactions().getAll().values())
            inventory.add(GSON.<TreeMap<String, String>>fromJson((String) json, TRANSACTION_TYPE));
        // The callback is answered synchronously on the caller's thread, with an empty list when
        // nothing is stored.
        callback.onSuccess(inventory);
    }

    /**
     * Reports the verified purchase stored under the pay id to the game.
     */
    public static void verifyStoreAfterPurchase(String payId) {
        // A pay id with nothing stored passes null on to getIAPResult.
        JSONManager.invokeOnPurchaseSuccess(new PPPurchaseOnestore().getIAPResult(getTransactionMap(payId)));
    }
}
