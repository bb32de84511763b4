/*
 * Runs LoginAsyncTask with a map holding the activity and callback, against a server on this
 * machine started for each test. A successful guest login is checked end to end: the JSON passed
 * to onSuccess is cached under KEY_SHARED_LOGIN_INFO, its access_token becomes PPCore's token and
 * serves a payload request, and a second login returns the same member_id. A refused login reaches
 * onError and leaves neither cached info nor a token.
 */
package com.brareno.ui.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.brareno.TestSdk;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.ErrorCode;
import com.brareno.core.model.purchase.IAPRequest;
import com.brareno.ui.PPImpl;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import apiserver.ApiServerStub;

@RunWith(RobolectricTestRunner.class)
public class LoginAsyncTaskTest {
    private ApiServerStub server;

    @Before
    public void startServer() throws Exception {
        server = new ApiServerStub("onestore-app");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static TestSdk.Answer loginTask(Activity game) {
        TestSdk.Answer login = new TestSdk.Answer();
        // The task takes one map, here with the keys activity and callback.
        new LoginAsyncTask().execute(Util.newMap("activity", game, "callback", login));
        TestSdk.idleUntil(login::arrived);
        return login;
    }

    @Test
    public void guestLoginIsCachedAndItsTokenAuthorisesRequests() {
        Activity game = TestSdk.initialize(server);

        TestSdk.Answer login = loginTask(game);

        assertNotNull(login.error, login.success);
        // The cached string is exactly the JSON the callback received.
        assertEquals(login.success, PPDataCacheManager.getString("KEY_SHARED_LOGIN_INFO", null));
        JsonObject member = JsonParser.parseString(login.success).getAsJsonObject();
        // The token in the answer is the one PPCore now holds.
        assertEquals(member.get("access_token").getAsString(), PPCore.getInstance().getAccessToken());

        AtomicReference<IAPRequest> payload = new AtomicReference<>();
        // A request made with the new session returns an IAPRequest for the same in-app id.
        PPCore.getInstance().requestOnestoreIapPayload("gem_100", "", "tid-1", new ApiCallbackAdapter<IAPRequest>() {
            @Override
            public void onSuccess(IAPRequest result) {
                payload.set(result);
            }
        });
        TestSdk.idleUntil(() -> payload.get() != null);
        assertEquals("gem_100", payload.get().getInappId());

        // The guest id is kept, so the device logs in again as the same member.
        TestSdk.Answer again = new TestSdk.Answer();
        PPImpl.getInstanceIfValid().loginByGamePlayIdGuest(game, again);
        TestSdk.idleUntil(again::arrived);
        assertEquals(member.get("member_id"), JsonParser.parseString(again.success).getAsJsonObject().get("member_id"));
    }

    @Test
    public void refusedCredentialsReachOnErrorAndCacheNothing() {
        Activity game = TestSdk.initialize(server);
        // Re-initialising PPCore with an empty app secret makes the server refuse the app's
        // credentials.
        PPCore.initialize(game, TestSdk.config(server.getPort(), ""));

        TestSdk.Answer login = loginTask(game);

        assertNull(login.success);
        assertEquals(ErrorCode.API_ERR_AUTH_APP.code,
                JsonParser.parseString(login.error).getAsJsonObject().get("result_code").getAsString());
        // After the refusal, nothing is cached and no token is kept.
        assertNull(PPDataCacheManager.getString("KEY_SHARED_LOGIN_INFO", null));
        assertNull(PPCore.getInstance().getAccessToken());
    }
}
