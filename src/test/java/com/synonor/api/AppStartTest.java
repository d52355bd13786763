package com.synonor.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import app.api.handlers.ResponseBuilder;
import app.core.AppUtils;
import app.core.LedDevice;
import app.reporting.ErrorReporterHolder;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

/**
 * The app as Android starts it: the application from the manifest, the launcher activity, the
 * receivers the manifest registers and the foreground service they start.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Robolectric creates this application from the manifest before each test, so its onCreate has
     * already run when a test starts.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Holds the started service so tearDown can destroy it. It is null when no test started one or
     * a test already destroyed it.
     */
    private ServiceController<ForegroundService> controller;

    @After
    public void tearDown() {
        // A test that destroys the service itself sets this to null, so it is not destroyed a
        // second time.
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Starts the service that the app asked for, as Android would. */
    private ForegroundService startRequestedService() {
        // Takes the oldest queued start request off the queue. A start must be requested first, or
        // intent is null and the next line throws.
        Intent intent = shadowOf(application).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.synonor.api.action.start_foreground", intent.getAction());
        // Uses flags 0 and startId 1. The controller keeps this instance so later commands reach
        // the same service.
        controller = Robolectric.buildService(ForegroundService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    private String notificationText() {
        // 9191 is the id the service posts under. With no such notification this returns null and
        // the next line throws.
        Notification notification = shadowOf(application.getSystemService(NotificationManager.class)).getNotification(9191);
        assertEquals("Device API", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void theLauncherStartsTheAppWithCrashReportingAndTheApi() throws Exception {
        assertTrue(application instanceof MyApplication);
        assertTrue(MyApplication.initialized);
        assertTrue(ACRA.INSTANCE.isInitialised());
        assertSame(ACRA.getErrorReporter(), ErrorReporterHolder.reporter);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The exact text, version included, must match, so changing the version string in the app
        // breaks this test.
        assertEquals("Device API ver. 1.3d(Not signed)(Not system flagged)(Not system UID)",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The activity finishes after showing the dialog, but its start request for the service
        // stays queued.
        assertTrue(activity.isFinishing());
        startRequestedService();
        // As used here, answer[0] is the HTTP status and answer[1] the body.
        String[] answer = app.api.handlers.ServerTest.get("/v1/getDeviceKey");
        assertEquals("200", answer[0]);
        assertEquals("{\"status\":\"OK\",\"deviceKey\":\"SampleVendorApi\"}", answer[1]);
    }

    @Test
    public void bootAndUpdateStartTheService() {
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered on the main looper, so it must be idled before the start
        // request is queued.
        shadowOf(Looper.getMainLooper()).idle();
        startRequestedService();
        application.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        // Receiving a second broadcast while the service already runs still asks for another
        // start.
        assertEquals("com.synonor.api.action.start_foreground", shadowOf(application).getNextStartedService().getAction());
    }

    @Test
    public void theNotificationShowsTheApiAddressAndFollowsConnectivity() {
        AppUtils.startService(application);
        ForegroundService service = startRequestedService();
        assertTrue(notificationText(), notificationText().matches("S/N \\S+( http://[0-9.]+)?:" + ResponseBuilder.port));
        assertEquals(ResponseBuilder.port, service.apiPort);
        // Changing the field shows whether the notification is rebuilt from it when connectivity
        // changes.
        service.apiPort = 4000;
        application.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notificationText(), notificationText().endsWith(":4000"));
    }

    @Test
    public void stopForegroundStopsTheServiceAndItsServer() throws Exception {
        AppUtils.startService(application);
        ForegroundService service = startRequestedService();
        // startId 2 delivers the stop action to the same service instance.
        controller.withIntent(new Intent("com.synonor.api.action.stop_foreground")).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        // Cleared so tearDown does not destroy the service again.
        controller = null;
        // Only a refused connection passes. Connecting fails the test, and any other IOException
        // is thrown.
        try (Socket socket = new Socket("127.0.0.1", ResponseBuilder.port)) {
            throw new AssertionError("the server still accepts connections");
        } catch (ConnectException expected) {
            // stopped
        }
    }

    @Test
    public void shutdownTurnsTheLedsOff() throws Exception {
        ShadowBuild.setModel("APPC-7XPL");
        ShadowBuild.setProduct("rk3568");
        // Cleared so LedDevice is created again under the model set above.
        LedDevice.instance = null;
        AppUtils.startService(application);
        startRequestedService();
        File port = new File(System.getProperty("java.io.tmpdir"), "ttyS7");
        // The SerialPort stub writes to this file. Deleting it keeps a file from an earlier run
        // from passing the test.
        port.delete();
        application.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();
        // Throws if nothing opened the port during shutdown.
        byte[] sent = Files.readAllBytes(port.toPath());
        // Only the first six bytes are checked, so more bytes after them still pass.
        assertArrayEquals(new byte[]{0x55, (byte) 0xAA, (byte) 0xF0, 0, 0, 0}, Arrays.copyOf(sent, 6));
    }

    @Test
    public void anUncaughtExceptionIsReportedThenHandedOn() {
        MyApplication app = (MyApplication) application;
        assertSame(app.crashHandler, Thread.getDefaultUncaughtExceptionHandler());
        List<Throwable> handedOn = new ArrayList<>();
        // A recording handler stands in for the default one, so handing the crash on does not
        // reach the JVM's own handler.
        app.defaultHandler = (thread, throwable) -> handedOn.add(throwable);
        IllegalStateException crash = new IllegalStateException("boom");
        app.crashHandler.uncaughtException(Thread.currentThread(), crash);
        // The crash must be handed on exactly once, as the same object.
        assertEquals(List.of(crash), handedOn);
        assertNotEquals(null, ErrorReporterHolder.reporter.getCustomData("SN"));
    }
}
