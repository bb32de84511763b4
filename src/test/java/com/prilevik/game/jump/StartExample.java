/*
 * Runs init, guest login and a OneStore purchase in one Robolectric run against a local API server
 * stub, and prints each callback's outcome. Each step waits on its own TestSdk.Answer before the
 * next step starts, so login runs only after init has answered and the purchase only after login.
 * The SDK reaches the stub through the config's develop-environment host and port.
 */
package com.prilevik.game.jump;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.brareno.TestSdk;
import com.brareno.core.PPConfig;
import com.brareno.core.internal.util.Util;
import com.brareno.ui.PPImpl;
import com.brareno.ui.activity.PPPurchaseOnestoreInputActivity;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.LoginAsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import apiserver.ApiServerStub;

/**
 * The start example: the game's part and no more, against the API server stand-in. Run by the
 * README's start command, not by the tests. It neither puts the pay-limit flag nor makes the OneStore
 * stand-in pay, so the purchase shows the check in force.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private static void print(String what, TestSdk.Answer answer) {
        // Waits until the answer has arrived, then prints success if it is set and otherwise
        // error.
        TestSdk.idleUntil(answer::arrived);
        System.out.println(what + (answer.success != null ? " onSuccess: " + answer.success : " onError: " + answer.error));
    }

    @Test
    public void start() throws Exception {
        // The stub gives this id as the app's OneStore application id in its settings answer.
        ApiServerStub server = new ApiServerStub("onestore-app");
        PPConfig.OptionalConfig optionalConfig = new PPConfig.OptionalConfig();
        optionalConfig.developEnvServerHost = "localhost";
        // The stub binds to port 0, so the real port is only known once the server has started.
        optionalConfig.developEnvServerPort = server.getPort();
        PPConfig config = new PPConfig(7L, "app-key", "app-secret", PPConfig.ApiServer.DEV, false, optionalConfig);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        TestSdk.Answer init = new TestSdk.Answer();
        PPImpl.initialize(game, config, init);
        print("init", init);

        TestSdk.Answer login = new TestSdk.Answer();
        new LoginAsyncTask().execute(Util.newMap("activity", game, "callback", login));
        print("login", login);

        TestSdk.Answer purchase = new TestSdk.Answer();
        // The purchase activity is started from an Intent, which cannot carry the callback, so the
        // callback is registered statically before the start.
        JSONManager.setPurchaseCallback(purchase);
        // Each extra can be overridden with a system property of the same name, for example
        // -DINAPP_ID=gem_500.
        game.startActivity(new Intent(game, PPPurchaseOnestoreInputActivity.class)
                .putExtra("INAPP_ID", System.getProperty("INAPP_ID", "gem_100"))
                .putExtra("USER_PAYLOAD", System.getProperty("USER_PAYLOAD", "level-3"))
                .putExtra("PRODUCT_TYPE", System.getProperty("PRODUCT_TYPE", "CONSUMABLE")));
        // Robolectric only records a started Intent and does not launch it, so the test takes that
        // Intent and runs the activity through create itself.
        Robolectric.buildActivity(PPPurchaseOnestoreInputActivity.class, shadowOf(game).getNextStartedActivity()).create();
        print("purchase", purchase);
        server.stop();
    }
}
