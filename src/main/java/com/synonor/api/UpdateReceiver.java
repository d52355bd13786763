/*
 * On any broadcast it receives, logs a message and starts the app's service again through
 * AppUtils.startService.
 */
package com.synonor.api;

import app.core.AppUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.i("UpdateReceiver", "Restarting after update...");
        AppUtils.startService(context);
    }
}
