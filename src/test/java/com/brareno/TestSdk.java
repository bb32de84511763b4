package com.brareno;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.brareno.core.PPCallback;
import com.brareno.core.PPConfig;
import com.brareno.ui.PPImpl;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import apiserver.ApiServerStub;

/**
 * Starts the SDK as a game does, against the API server stand-in on this machine.
 */
public final class TestSdk {
    private TestSdk() {
    }

    /**
     * A PPCallback that keeps what it was told.
     */
    public static class Answer implements PPCallback {
        /**
         * Volatile because other threads may set these while idleUntil polls them from the test
         * thread.
         */
        public volatile String success;
        public volatile String error;

        @Override
        public void onSuccess(String json) {
            success = json;
        }

        @Override
        public void onError(String json) {
            error = json;
        }

        /**
         * True once either callback has run. A callback that receives null JSON does not count.
         */
        public boolean arrived() {
            return success != null || error != null;
        }
    }

    /**
     * The game's settings for the DEV server, pointed at a server on this machine's port.
     */
    public static PPConfig config(int port, String appSecret) {
        PPConfig.OptionalConfig optionalConfig = new PPConfig.OptionalConfig();
        optionalConfig.developEnvServerHost = "localhost";
        optionalConfig.developEnvServerPort = port;
        // App id 7 is the value the request tests expect in paths and headers.
        return new PPConfig(7L, "key", appSecret, PPConfig.ApiServer.DEV, false, optionalConfig);
    }

    /**
     * Initialises the SDK with the app's credentials; returns the game's activity.
     */
    public static Activity initialize(ApiServerStub server) {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Answer init = new Answer();
        PPImpl.initialize(game, config(server.getPort(), "secret"), init);
        idleUntil(init::arrived);
        // The error JSON is the assertion message, so a failed init shows the server's answer.
        assertTrue(init.error, init.success != null);
        return game;
    }

    /**
     * Initialises the SDK and logs in as the device's guest.
     */
    public static Activity loggedIn(ApiServerStub server) {
        Activity game = initialize(server);
        Answer login = new Answer();
        PPImpl.getInstanceIfValid().loginByGamePlayIdGuest(game, login);
        idleUntil(login::arrived);
        assertTrue(login.error, login.success != null);
        return game;
    }

    /**
     * Runs the main looper until done, for callbacks that other threads post to it.
     */
    public static void idleUntil(BooleanSupplier done) {
        // Gives up after 20000 ms, that is 20 s. The final assert then fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs the tasks already posted to the main looper. The 5 ms sleep lets background
            // threads post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
