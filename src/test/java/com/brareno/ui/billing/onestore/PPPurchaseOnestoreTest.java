/*
 * Tests PPPurchaseOnestore's steps after payment, passing null where an activity is taken. The
 * tests cover how verify maps an IAPResult to success or a failure, how requestVerify reacts when
 * the server reports a purchase unpaid, and how stored transaction maps become IAPRequest and
 * IAPResult objects. Before each test it logs in as the guest against a fresh server on this
 * machine. The transaction store in Utility holds the entries that verify and requestVerify
 * remove.
 */
package com.brareno.ui.billing.onestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brareno.TestSdk;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.base.exception.PPPurchaseException;
import com.brareno.core.PPCallbackAdapter;
import com.brareno.core.model.PayErrorCode;
import com.brareno.core.model.purchase.IAPRequest;
import com.brareno.core.model.purchase.IAPResult;
import com.brareno.core.model.purchase.ProductType;
import com.brareno.ui.internal.Utility;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import apiserver.ApiServerStub;

@RunWith(RobolectricTestRunner.class)
public class PPPurchaseOnestoreTest {
    /**
     * One instance serves every call in a test.
     */
    private final PPPurchaseOnestore purchase = new PPPurchaseOnestore();
    private ApiServerStub server;

    @Before
    public void start() throws Exception {
        server = new ApiServerStub("onestore-app");
        TestSdk.loggedIn(server);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * What verify ends with for the server's answer: "ok", or the failure's class and result code.
     */
    private String verify(String iapResultJson) {
        AtomicReference<String> outcome = new AtomicReference<>();
        // The outcome is read right after the call, so these cases rely on verify answering
        // synchronously. Gson builds the IAPResult, and fields the JSON leaves out keep their
        // defaults.
        purchase.verify(null, new Gson().fromJson(iapResultJson, IAPResult.class), new PPCallbackAdapter<Void>() {
            @Override
            public void onSuccess(Void unused) {
                outcome.set("ok");
            }

            @Override
            public void onFail(PPException e) {
                // The outcome is encoded as one string, for example "PPPurchaseException" followed
                // by the code, so each case needs a single assertEquals.
                outcome.set(e.getClass().getSimpleName()
                        + (e instanceof PPPurchaseException ? " " + ((PPPurchaseException) e).getResultCode() : ""));
            }
        });
        return outcome.get();
    }

    private static TreeMap<String, String> transaction(String... keyThenValue) {
        TreeMap<String, String> map = new TreeMap<>();
        // Arguments are read as key, value pairs, so their count must be even.
        for (int i = 0; i < keyThenValue.length; i += 2)
            map.put(keyThenValue[i], keyThenValue[i + 1]);
        return map;
    }

    @Test
    public void verifyChecksCancelThenServerResultThenOwnedSubscription() {
        Utility.saveTransaction("p1", transaction("pay_id", "p1"));
        // A cancel wins even with result true, and the stored entry for p1 is removed.
        assertEquals("PPCancelException", verify("{payId:'p1', canceled:true, result:true}"));
        assertNull("a cancelled consumable is finished", Utility.getTransactionMap("p1"));

        // wrongMember of 3 gives the wrong-member code while result stays false.
        assertEquals("PPPurchaseException " + PayErrorCode.API_ERR_PAY_WRONG_MEMBER.code, verify("{wrongMember:3}"));
        // With no cancel, no wrong member and result false, verify fails with the verify error.
        assertEquals("PPPurchaseException " + PayErrorCode.API_ERR_PAY_VERIFY.code, verify("{canceled:false}"));
        assertEquals("PPPurchaseException " + PayErrorCode.API_ERR_PAY_ITEM_ALREADY_OWNED.code,
                verify("{result:true, productType:'SUBSCRIPTION', isEffected:true}"));
        // Unlike the first case, a cancelled SUBSCRIPTION with result true passes.
        assertEquals("ok", verify("{result:true, productType:'SUBSCRIPTION', canceled:true}"));
    }

    @Test
    public void requestVerifyOfUnpaidPurchaseFailsAndDropsItsTransaction() {
        Utility.saveTransaction("42", transaction("pay_id", "42", "inapp_id", "gem"));
        AtomicReference<PPException> failure = new AtomicReference<>();
        // The request is built from the stored map. The failure is posted to the main looper,
        // hence idleUntil.
        purchase.requestVerify(null, "onestore-app", purchase.getIAPRequest(Utility.getTransactionMap("42")),
                new PPCallbackAdapter<IAPResult>() {
                    @Override
                    public void onFail(PPException e) {
                        failure.set(e);
                    }
                });
        TestSdk.idleUntil(() -> failure.get() != null);

        assertEquals(PayErrorCode.API_ERR_PAY_VERIFY.code, ((PPPurchaseException) failure.get()).getResultCode());
        // The failed verify also removes the stored transaction.
        assertNull(Utility.getTransactionMap("42"));
    }

    @Test
    public void storedTransactionsBecomeRequestsAndResults() {
        // A missing product_type or CONSUMABLE gives CONSUMABLE, MONTHLY gives SUBSCRIPTION, and a
        // null map gives a request with no use type.
        assertEquals(ProductType.CONSUMABLE, purchase.getIAPRequest(transaction()).getUseType());
        assertEquals(ProductType.CONSUMABLE, purchase.getIAPRequest(transaction("product_type", "CONSUMABLE")).getUseType());
        assertEquals(ProductType.SUBSCRIPTION, purchase.getIAPRequest(transaction("product_type", "MONTHLY")).getUseType());
        assertNull(purchase.getIAPRequest(null).getUseType());
        IAPRequest request = purchase.getIAPRequest(transaction("pay_id", "9", "user_payload", "u", "inapp_id", "gem"));
        assertEquals("9 u gem", request.getPayId() + " " + request.getPayload() + " " + request.getInappId());

        // tid becomes the order id, and product_type SUBSCRIPTION becomes the enum.
        IAPResult result = purchase.getIAPResult(transaction("tid", "t-1", "pay_id", "9", "product_type", "SUBSCRIPTION",
                "purchase_token", "pt", "developer_payload", "dp", "current_time", "5"));
        assertEquals("t-1 9 pt dp", result.getOrderId() + " " + result.getPayId() + " " + result.getPurchaseToken() + " "
                + result.getDeveloperPayload());
        assertEquals(ProductType.SUBSCRIPTION, result.getProductTypeEnum());
        try {
            // current_time is parsed as a number, so leaving it out throws a NumberFormatException
            // whose message mentions null.
            purchase.getIAPResult(transaction("pay_id", "9"));
            throw new AssertionError("current_time is required");
        } catch (NumberFormatException expected) {
            assertTrue(expected.getMessage().contains("null"));
        }
    }
}
