/*
 * Keeps the app's server running as a sticky foreground service that responds to action intents. A
 * start action, honoured once until a stop, promotes the service with a notification showing the
 * serial and local address. It also creates the ResponseBuilder server with a periodic watchdog
 * task and registers connectivity, shutdown and install-status receivers. A stop action leaves
 * foreground and stops the service. A restart action posts a delayed task. onDestroy cancels the
 * watchdog, stops the server, unregisters whichever receivers are set, turns the backlight on and
 * turns the LEDs off.
 */
package com.synonor.api;

import app.api.handlers.ResponseBuilder;
import app.api.handlers.UiPostTask;
import app.core.ActionRunnable;
import app.core.ConnectivityReceiver;
import app.core.ErrorLogger;
import app.core.LedDevice;
import app.core.PackageInstallReceiver;
import app.core.ValueHolder;
import app.info.Helpers;

import device.screen.DisplayUtil;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;

public class ForegroundService extends Service {
    /**
     * Keeps repeated start or stop intents from acting twice.
     */
    public boolean started;
    /**
     * Each receiver field is null while its receiver is unregistered. onStartCommand registers
     * only into null fields, and onDestroy unregisters each set receiver and nulls its field.
     */
    public PackageInstallReceiver installReceiver;
    public ResponseBuilder server;
    public int restartCount = 0;
    public boolean serviceActive = false;
    public ConnectivityReceiver wifiReceiver;
    public ConnectivityReceiver shutdownReceiver;
    public int apiPort;
    public boolean apiSslEnabled;

    public final Notification buildNotification(boolean secure, String host, int port) {
        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle(getResources().getString(R.string.app_name)).setTicker(getResources().getString(R.string.app_name)).setContentText(new StringBuilder("S/N ").append(Helpers.serialNumber()).append(!host.isEmpty() ? (secure ? " https://" : " http://").concat(host) : "").append(port != 0 ? ErrorLogger.concatWith(":", port) : "").toString()).setSmallIcon(R.drawable.source).setContentIntent(null).setOngoing(true);
        // Creating an existing channel again is harmless.
        NotificationChannel notificationChannel = new NotificationChannel("4565", "API Service", NotificationManager.IMPORTANCE_LOW);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(notificationChannel);
        builder.setChannelId("4565");
        return builder.build();
    }

    public final void startServer() {
        ResponseBuilder responseBuilder = new ResponseBuilder(this);
        // Stored before starting, so onDestroy can stop it. startServer runs only while this field
        // is null.
        this.server = responseBuilder;
        responseBuilder.holder = new ValueHolder(this);
        responseBuilder.startWithRetry();
        // Under the server's lock, any existing timer is cancelled before a new one replaces it.
        // The Handler binds to the calling thread's Looper. The watchdog first runs after 5 s and
        // then every 10 s; a scheduling failure is only logged.
        synchronized (responseBuilder) {
            UiPostTask watchdogTask = new UiPostTask(responseBuilder);
            if (responseBuilder.timer != null) {
                responseBuilder.cancelScheduled();
            }
            responseBuilder.timer = new Timer();
            responseBuilder.handler = new Handler();
            try {
                responseBuilder.timer.schedule(watchdogTask, 5000L, 10000L);
            } catch (Exception e) {
                Log.e("s", "Failed settings up the watchdog timer due to " + e.getMessage());
            }
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onDestroy() {
        Log.i("ForegroundService", "onDestroy");
        super.onDestroy();
        this.started = false;
        ResponseBuilder responseBuilder = this.server;
        if (responseBuilder != null) {
            // Cancels the watchdog before stopping the server, and clears the field so a later
            // start builds a fresh server.
            responseBuilder.cancelScheduled();
            responseBuilder.stopServer();
            this.server = null;
        }

        ConnectivityReceiver networkStateReceiver = this.wifiReceiver;
        if (networkStateReceiver != null) {
            unregisterReceiver(networkStateReceiver);
            this.wifiReceiver = null;
        }

        ConnectivityReceiver receiver = this.shutdownReceiver;
        if (receiver != null) {
            unregisterReceiver(receiver);
            this.shutdownReceiver = null;
        }

        if (this.installReceiver != null) {
            unregisterReceiver(this.installReceiver);
            this.installReceiver = null;
        }

        // Backlight and LEDs are reset in separate try blocks, so a failure in one does not skip
        // the other.
        try {
            DisplayUtil.setScreenBacklight(this, true);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder("Failed to setScreenBacklight due to ");
            ErrorLogger.logError(e, sb, "ForegroundService");
        }

        try {
            LedDevice ledDevice = LedDevice.getInstance();
            if (ledDevice != null) {
                ledDevice.turnOff();
            }
        } catch (Exception e) {
            StringBuilder sb2 = new StringBuilder("Failed to setAllLedsOff due to ");
            ErrorLogger.logError(e, sb2, "ForegroundService");
        }

    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY is returned on every path. The system then recreates the service after
        // killing it and may deliver a null intent, which is handled here.
        if (intent == null) {
            Log.i("ForegroundService", "onStartCommand, intent: null");
            return START_STICKY;
        }

        if (intent.getAction() == null) {
            Log.w("ForegroundService", "Foreground service called with null action");
            return START_STICKY;
        }

        // Kept outside the start/stop chain. Posts an ActionRunnable built with 2 and this
        // service, to run 200 ms later.
        if (intent.getAction().equals("com.synonor.api.action.restart_http_server")) {
            Log.i("ForegroundService", "Received HTTP Restart Intent");
            new Handler().postDelayed(new ActionRunnable(2, this), 200L);
        }

        if (intent.getAction().equals("com.synonor.api.action.start_foreground") && !this.started) {
            Log.i("ForegroundService", "Received Start Intent");
            // Set before any work, so repeated start intents are ignored even if foreground
            // promotion fails. Port 0 leaves the port out of the notification.
            this.started = true;
            try {
                startForeground(9191, buildNotification(false, Helpers.localIpAddress(), 0));
            } catch (Exception e) {
                ErrorLogger.logError(e, new StringBuilder("Failed to start foreground service due to "), "ForegroundService");
            }

            if (this.server == null) {
                startServer();
            }

            if (this.wifiReceiver == null) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("android.net.wifi.supplicant.CONNECTION_CHANGE");
                intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                ConnectivityReceiver networkStateReceiver = new ConnectivityReceiver(this);
                this.wifiReceiver = networkStateReceiver;
                registerReceiver(networkStateReceiver, intentFilter);
            }

            if (this.shutdownReceiver == null) {
                ConnectivityReceiver receiver = new ConnectivityReceiver();
                this.shutdownReceiver = receiver;
                registerReceiver(receiver, new IntentFilter("android.intent.action.ACTION_SHUTDOWN"));
            }

            if (this.installReceiver == null) {
                this.installReceiver = new PackageInstallReceiver();
                IntentFilter intentFilter2 = new IntentFilter();
                intentFilter2.addAction("com.synonor.api.action.install_status_changed");
                // On API 33 and later, RECEIVER_EXPORTED lets broadcasts from other apps reach
                // this receiver. Earlier releases take no flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(this.installReceiver, intentFilter2, RECEIVER_EXPORTED);
                } else {
                    registerReceiver(this.installReceiver, intentFilter2);
                }
            }
        } else if (intent.getAction().equals("com.synonor.api.action.stop_foreground") && this.started) {
            Log.i("ForegroundService", "Received Stop Intent");
            this.started = false;
            // stopForeground(true) also removes the notification. stopSelf(startId) stops the
            // service only if no newer start request has arrived.
            stopForeground(true);
            stopSelf(startId);
        }
        return START_STICKY;
    }

    @Override
    public final void onTaskRemoved(Intent intent) {
        // Logs the intent as an intent: URI, or "null" when absent, or a placeholder if conversion
        // fails. For a VIEW intent, the regex inserts the action just before the trailing ";end".
        StringBuilder sb = new StringBuilder("onTaskRemoved: ");
        String str = "null";
        if (intent != null) {
            try {
                str = intent.toUri(Intent.URI_INTENT_SCHEME);
                if (intent.getAction() != null && intent.getAction().equals("android.intent.action.VIEW")) {
                    str = str.replaceAll(";end$", ";action=android.intent.action.VIEW;end");
                }
            } catch (Exception e) {
                Log.w("m", "Failed to get Intent URL due to " + e.getMessage());
                str = "intent://failed_to_get";
            }
        }

        sb.append(str);
        Log.i("ForegroundService", sb.toString());
        super.onTaskRemoved(intent);
    }
}
