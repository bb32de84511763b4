/*
 * Maps the configured screenOrientation onto the activity's requested orientation. PORTRAIT and
 * SENSOR_LANDSCAPE get their matching Android constants, and any other value gets fixed landscape.
 */
package com.brareno.ui.internal;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.brareno.core.internal.PPCore;

public final class UIHelper {
    private UIHelper() {
    }

    /**
     * Turns the screen as optionalConfig.screenOrientation asks.
     */
    public static void doRotateScreenIncludingSensorLandscape(Activity activity) {
        // The config is read on each call, so a changed setting applies at the next rotation.
        switch (PPCore.getInstance().getConfig().optionalConfig.screenOrientation) {
            case PORTRAIT:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case SENSOR_LANDSCAPE:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            default:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }
    }
}
