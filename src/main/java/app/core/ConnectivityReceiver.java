package app.core;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.info.Helpers;

import com.synonor.api.ForegroundService;

/**
 * With a service: shows the current address in its notification when connectivity changes.
 * Without: turns the LEDs off when the device shuts down.
 */
public final class ConnectivityReceiver extends BroadcastReceiver {
    public final ForegroundService service;

    public ConnectivityReceiver(ForegroundService service) {
        this.service = service;
    }

    public ConnectivityReceiver() {
        this(null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (service != null) {
            // Posting under a fixed id replaces the earlier notification with that id; the address
            // is read again on every broadcast.
            service.getSystemService(NotificationManager.class).notify(9191,
                    service.buildNotification(service.apiSslEnabled, Helpers.localIpAddress(), service.apiPort));
        } else if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
            Log.i("ConnectivityReceiver", "Shutting down, LEDs off");
            // Any failure is logged, not thrown, so the shutdown broadcast completes.
            try {
                LedDevice led = LedDevice.getInstance();
                // Null on models with no known LEDs.
                if (led != null) {
                    led.turnOff();
                }
            } catch (Exception e) {
                ErrorLogger.logError(e, new StringBuilder("Failed to setAllLedsOff due to "), "ConnectivityReceiver");
            }
        }
    }
}
