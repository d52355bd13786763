/*
 * On any broadcast it receives, turns the screen backlight on and then starts the app's service. A
 * backlight failure is only logged, so the service still starts.
 */
package com.synonor.api;

import app.core.AppUtils;
import app.core.ErrorLogger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import device.screen.DisplayUtil;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            DisplayUtil.setScreenBacklight(context, true);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder("Failed to setScreenBacklight due to ");
            ErrorLogger.logError(e, sb, "BootReceiver");
        }

        AppUtils.startService(context);
    }
}
