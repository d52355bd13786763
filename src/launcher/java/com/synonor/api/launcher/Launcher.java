package com.synonor.api.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.synonor.api.ForegroundService;
import com.synonor.api.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app on Robolectric as Android would: the application from the manifest, then
 * MainActivity as the launcher starts it, then each service the app asks for, with the main
 * looper kept running until Ctrl-C. This is the host's part only; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        // JUnitCore runs only the "run" method under RobolectricTestRunner, which builds the
        // application from the manifest before the method starts.
        Result result = new JUnitCore().run(Request.method(Launcher.class, "run"));
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        // run loops with no exit, so this is reached only after it throws, and the exit status is
        // then 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        ServiceController<ForegroundService> service = null;
        int startId = 0;
        while (true) {
            // Drains every service start the app has queued since the last pass.
            for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
                if (service == null) {
                    // One controller serves all starts: create runs once and later starts reach
                    // the same instance, as on a device.
                    service = Robolectric.buildService(ForegroundService.class, intent).create();
                }
                // Start ids count up from 1 across every start.
                service.withIntent(intent).startCommand(0, ++startId);
            }
            // A service that stopped itself is destroyed and dropped, so the next start creates a
            // new instance.
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            // Runs main-looper tasks due within the next 50 ms of Robolectric time, then sleeps 50
            // ms of real time so both clocks move together.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
