/*
 * Drives PPPurchaseOnestoreInputActivity the way a game opens it, with an in-app id, payload and
 * product type in the Intent, against a server on this machine started in each test. The purchase
 * callback set through JSONManager receives the outcome as JSON, and failures are read by their
 * result_code. The tests cover a paid purchase that is verified, stored and refused as a duplicate
 * until finishPurchase, an unpaid answer reported as a cancel with nothing stored, and refusals
 * when the pay-limit flag is false or the server is started with null as its application id.
 */
package com.brareno.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.brareno.TestSdk;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.core.PPCallbackAdapter;
import com.brareno.core.model.ErrorCode;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.Utility;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.skplanet.dodo.IapPlugin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import apiserver.ApiServerStub;

@RunWith(RobolectricTestRunner.class)
public class PPPurchaseOnestoreInputActivityTest {
    private ApiServerStub server;

    @After
    public void stop() {
        // The paid flag is static, so it is reset to keep a paid state out of the next test.
        IapPlugin.setPaidForTest(false);
        server.stop();
    }

    /**
     * Starts the purchase screen as the game does; the pay-limit flag is put by the test itself.
     */
    private static TestSdk.Answer purchase(boolean payLimitChecked) {
        // The activity reads this cached flag, and false makes it refuse with the pay-limit error.
        PPDataCacheManager.putBoolean("pp_is_pay_limit", payLimitChecked);
        TestSdk.Answer answer = new TestSdk.Answer();
        JSONManager.setPurchaseCallback(answer);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PPPurchaseOnestoreInputActivity.class)
                .putExtra("INAPP_ID", "gem_100").putExtra("USER_PAYLOAD", "level-3").putExtra("PRODUCT_TYPE", "CONSUMABLE");
        // Only create() is called. The flow then runs on the main looper, which idleUntil drives
        // until the callback answers.
        Robolectric.buildActivity(PPPurchaseOnestoreInputActivity.class, intent).create();
        TestSdk.idleUntil(answer::arrived);
        return answer;
    }

    private static String errorCode(TestSdk.Answer answer) {
        assertNull(answer.success);
        // A failure must carry no success, and its result_code is returned as a string for
        // comparison with the code constants.
        return JsonParser.parseString(answer.error).getAsJsonObject().get("result_code").getAsString();
    }

    private static List<TreeMap<String, String>> inventory() {
        AtomicReference<List<TreeMap<String, String>>> inventory = new AtomicReference<>();
        Utility.queryInventory(new PPCallbackAdapter<List<TreeMap<String, String>>>() {
            @Override
            public void onSuccess(List<TreeMap<String, String>> result) {
                inventory.set(result);
            }
        });
        // queryInventory answers synchronously, so the value is already set when get() runs.
        return inventory.get();
    }

    @Test
    public void paidPurchaseIsVerifiedStoredAndDuplicateUntilFinished() throws Exception {
        server = new ApiServerStub("onestore-app");
        TestSdk.loggedIn(server);
        IapPlugin.setPaidForTest(true);

        TestSdk.Answer first = purchase(true);

        assertNotNull(first.error, first.success);
        JsonObject paid = JsonParser.parseString(first.success).getAsJsonObject();
        // The pay id from the success JSON is the key the transaction was stored under.
        String payId = paid.get("pay_id").getAsString();
        TreeMap<String, String> stored = Utility.getTransactionMap(payId);
        assertTrue(stored.get("txid").startsWith("TX-"));
        // The receipt starts with the server's app id, the product id and the pay id, joined by |.
        assertTrue(stored.get("receipt").startsWith("onestore-app|gem_100|" + payId + "|"));
        assertEquals(paid.get("purchase_token").getAsString(), stored.get("purchase_token"));
        assertTrue(stored.get("developer_payload").endsWith(":level-3"));
        // A successful purchase sets the flag back to false. The default of true passed here would
        // show if the key were gone.
        assertEquals(false, PPDataCacheManager.getBoolean("pp_is_pay_limit", true));

        // While its transaction is still stored and unfinished, the same product is refused as a
        // duplicate.
        assertEquals(ErrorCode.API_ERR_PAY_ONESTORE_DUPLICATE.code, errorCode(purchase(true)));

        PPImpl.getInstanceIfValid().finishPurchase(paid.get("order_id").getAsString(), payId);
        // Once finishPurchase is given the order id and pay id, the same product can be bought
        // again.
        assertNotNull(purchase(true).success);
    }

    @Test
    public void unpaidAnswerIsReportedAsCancelAndItsTransactionRemoved() throws Exception {
        server = new ApiServerStub("onestore-app");
        TestSdk.loggedIn(server);

        assertEquals(ErrorCode.API_ERR_PAY_USER_CANCEL.code, errorCode(purchase(true)));
        // The cancelled purchase's transaction is removed, so nothing is stored.
        assertTrue(inventory().isEmpty());
    }

    @Test
    public void purchaseIsRefusedWithoutPayLimitCheckOrOnestoreApplicationId() throws Exception {
        server = new ApiServerStub("onestore-app");
        TestSdk.loggedIn(server);
        assertEquals(ErrorCode.API_ERR_PAY_ONESTORE_PAY_LIMIT_ERROR.code, errorCode(purchase(false)));
        // Stopped so that a second server can start in the same test. @After stops the second one.
        server.stop();

        server = new ApiServerStub(null);
        TestSdk.initialize(server);
        assertEquals(ErrorCode.API_ERR_PAY_ONESTORE_APP_SETTING_ERROR.code, errorCode(purchase(true)));
        // Neither refusal leaves a stored transaction.
        assertTrue(inventory().isEmpty());
    }
}
