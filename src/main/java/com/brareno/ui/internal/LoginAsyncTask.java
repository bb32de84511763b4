/*
 * Performs a delayed guest login in the background. doInBackground takes an activity and a
 * callback from the first map, waits three seconds, then calls loginByGamePlayIdGuest. On success
 * it caches the login JSON and then relays it to the caller's callback.
 */
package com.brareno.ui.internal;

import android.app.Activity;
import android.os.AsyncTask;

import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.core.PPCallback;
import com.brareno.core.internal.util.PPLog;
import com.brareno.ui.PPImpl;

import java.util.Map;

public class LoginAsyncTask extends AsyncTask<Map<String, Object>, String, String> {
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }

    @Override
    protected String doInBackground(final Map<String, Object>... maps) {
        Activity activity;
        final PPCallback callback;
        // Only maps[0] is read, and its "activity" and "callback" entries are cast without checks.
        activity = (Activity) maps[0].get("activity");
        callback = (PPCallback) maps[0].get("callback");
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        PPImpl.getInstanceIfValid().loginByGamePlayIdGuest(activity, new PPCallback() {
            public void onError(String jsonString) {
                callback.onError(jsonString);
            }

            public void onSuccess(String jsonString) {

                PPLog.d("LoginTask : jsonString :" + jsonString);

                // The login info is cached before the caller is notified, so it is already stored
                // when onSuccess runs.
                PPDataCacheManager.putString("KEY_SHARED_LOGIN_INFO", jsonString);
                callback.onSuccess(jsonString);
            }
        });
        // The task always returns null, and onPostExecute adds no work of its own.
        return null;
    }
}
