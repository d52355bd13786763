package app.api.handlers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import app.core.EventPayload;

import com.sun.net.httpserver.HttpServer;
import com.synonor.api.ForegroundService;
import com.synonor.api.MainActivity;

import device.screen.SysfsWriter;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * downloadFile / getDownloadInfo against a local HTTP server on loopback, and installFile /
 * getInstallInfo through Robolectric's PackageInstaller, called as ResponseBuilder calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    /**
     * Filled in setUp with the byte pattern 0, 1, ..., 255, 0, ...; 40000 bytes, so half is 20000.
     */
    private static final byte[] PAYLOAD = new byte[40000];
    private ServiceController<ForegroundService> controller;
    private HttpServer files;
    /**
     * Holds back the second half of /slow until the test counts down.
     */
    private final CountDownLatch secondHalf = new CountDownLatch(1);
    private File dir;

    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildService(ForegroundService.class, new Intent("com.synonor.api.action.start_foreground")).create().startCommand(0, 1);
        // Port 0 takes any free port; the server only listens on loopback.
        files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/named")) {
                // The ../ is dropped: the file lands as dir/report.txt.
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"../report.txt\"");
            }
            // For HttpServer, length -1 means no body; the 404 carries none.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, path.equals("/missing") ? -1 : PAYLOAD.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/slow")) {
                    out.write(PAYLOAD, 0, PAYLOAD.length / 2);
                    out.flush();
                    try {
                        // The 10-second limit keeps the handler thread from waiting forever if the
                        // test fails first.
                        secondHalf.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                    }
                    out.write(PAYLOAD, PAYLOAD.length / 2, PAYLOAD.length / 2);
                } else if (!path.equals("/missing")) {
                    out.write(PAYLOAD);
                }
            }
        });
        files.start();
        dir = Files.createTempDirectory("downloads").toFile();
        // Filling after start is fine: no request is made before setUp ends.
        for (int i = 0; i < PAYLOAD.length; i++) {
            PAYLOAD[i] = (byte) i;
        }
    }

    @After
    public void tearDown() {
        files.stop(0);
        controller.destroy();
    }

    private JSONObject call(int action, String apiName, String... params) throws Exception {
        DeviceCommandHandler handler = new DeviceCommandHandler(action);
        handler.service = controller.get();
        handler.apiName = apiName;
        handler.params = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            handler.params.put(params[i], params[i + 1]);
        }
        Response response = handler.execute();
        return new JSONObject(response != null ? new String(DeviceCommandHandlerTest.body(response), StandardCharsets.UTF_8) : handler.executeAsText());
    }

    /** getDownloadInfo once the download has ended. */
    private JSONObject download(String path) throws Exception {
        String url = "http://127.0.0.1:" + files.getAddress().getPort() + path;
        JSONObject started = call(1, "downloadFile", "url", url, "dir", dir.getPath());
        assertEquals("Starting download...", started.getString("statustext"));
        // Polls up to 100 times every 50 ms, about five seconds.
        for (int i = 0; i < 100; i++) {
            JSONObject info = call(1, "getDownloadInfo", "downloadToken", started.getString("downloadToken"));
            // FINISHED and ERROR are the two end states.
            if (info.getString("downloadStatus").matches("FINISHED|ERROR")) {
                return info;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("download of " + url + " did not end");
    }

    @Test
    public void downloadFileLandsInDirUnderTheUrlName() throws Exception {
        // The query string does not reach the file name.
        JSONObject info = download("/files/app.bin?version=2");
        assertEquals("FINISHED", info.getString("downloadStatus"));
        assertEquals(PAYLOAD.length, info.getLong("downloadFileSize"));
        assertEquals(new File(dir, "app.bin").getPath(), info.getString("downloadFilePath"));
        assertArrayEquals(PAYLOAD, Files.readAllBytes(new File(dir, "app.bin").toPath()));
    }

    @Test
    public void getDownloadInfoReportsProgressWhileTheBodyArrives() throws Exception {
        String token = call(1, "downloadFile", "url", "http://127.0.0.1:" + files.getAddress().getPort() + "/slow", "dir", dir.getPath())
                .getString("downloadToken");
        JSONObject info = null;
        // Stops once 20000 of 40000 bytes, 50%, have arrived.
        for (int i = 0; i < 100 && (info == null || info.optInt("downloadProgress") != 50); i++) {
            Thread.sleep(50);
            info = call(1, "getDownloadInfo", "downloadToken", token);
        }
        assertEquals("PROGRESS", info.getString("downloadStatus"));
        assertEquals(50, info.getInt("downloadProgress"));
        assertEquals(PAYLOAD.length, info.getLong("downloadFileSize"));
        // Releases the second half so the handler thread finishes.
        secondHalf.countDown();
    }

    @Test
    public void downloadFileTakesTheNameOfContentDispositionInsideDir() throws Exception {
        assertEquals(new File(dir, "report.txt").getPath(), download("/named").getString("downloadFilePath"));
    }

    @Test
    public void aFailedDownloadReportsWhy() throws Exception {
        JSONObject info = download("/missing");
        assertEquals("ERROR", info.getString("downloadStatus"));
        assertEquals("Response code: 404 Not Found", info.getString("downloadStatustext"));
    }

    @Test
    public void downloadParametersAndTokensAreChecked() throws Exception {
        assertEquals("Missing parameters url or dir", call(1, "downloadFile", "url", "http://127.0.0.1/").getString("statustext"));
        // A missing token is reported as the text "null".
        assertEquals("Download not found for token null", call(1, "getDownloadInfo").getString("statustext"));
        assertEquals("Download not found for token nope", call(1, "getDownloadInfo", "downloadToken", "nope").getString("statustext"));
        assertEquals("Missing parameter file", call(5, "installFile").getString("statustext"));
        assertEquals("Installation not found for token null", call(5, "getInstallInfo").getString("statustext"));
        assertEquals("Installation not found for token nope", call(5, "getInstallInfo", "installToken", "nope").getString("statustext"));
    }

    @Test
    public void aPostRequestCarriesItsBody() {
        EventPayload request = new EventPayload();
        request.client = new U0.m_2(null);
        request.headers = new U.T_2();
        request.listener = new LinkedHashMap();
        SysfsWriter body = new SysfsWriter();
        request.setMethod("POST", body);
        // assertSame: the body object itself, not a copy, is in the built request.
        assertSame(body, request.buildRequest().d);
    }

    /** Starts installFile and answers its session as the installer would, with the given status. */
    private String install(boolean runAfterInstall, int status, String message) throws Exception {
        File apk = new File(dir, "app.apk");
        Files.write(apk.toPath(), PAYLOAD);
        // runAfterInstall is passed as "1" or "0".
        String token = call(5, "installFile", "file", apk.getPath(), "runAfterInstall", runAfterInstall ? "1" : "0").getString("installToken");
        // Waits for INSTALLING so the installer session exists before it is looked up.
        for (int i = 0; i < 100 && !call(5, "getInstallInfo", "installToken", token).getString("installStatus").equals("INSTALLING"); i++) {
            Thread.sleep(50);
        }
        PackageInstaller installer = controller.get().getPackageManager().getPackageInstaller();
        // get(0) assumes installFile opened the only session.
        int session = installer.getAllSessions().get(0).getSessionId();
        // FLAG_NO_CREATE returns the handler's existing PendingIntent or null; it only matches the
        // same request code (the session id), action and package.
        PendingIntent committed = PendingIntent.getBroadcast(controller.get(), session,
                new Intent("com.synonor.api.action.install_status_changed").setPackage("com.synonor.api"), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull("the install status goes to this app alone", committed);
        // FLAG_MUTABLE lets send() fill in the status extras.
        committed.send(controller.get(), 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.synonor.api").putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message));
        // Idled so the status broadcast is delivered before the token is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return token;
    }

    @Test
    public void installFileInstallsAndRunsThePackage() throws Exception {
        String token = install(true, PackageInstaller.STATUS_SUCCESS, null);
        JSONObject info = call(5, "getInstallInfo", "installToken", token);
        assertEquals("RUN", info.getString("installStatus"));
        assertEquals("com.synonor.api", info.getString("packageName"));
        // The app is started after the install status, within 500 ms of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(MainActivity.class.getName(), shadowOf(controller.get().getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedInstallReportsTheInstallersMessage() throws Exception {
        String token = install(false, PackageInstaller.STATUS_FAILURE_INVALID, "INSTALL_PARSE_FAILED_NOT_APK");
        JSONObject info = call(5, "getInstallInfo", "installToken", token);
        assertEquals("ERROR", info.getString("installStatus"));
        assertEquals("INSTALL_PARSE_FAILED_NOT_APK", info.getString("installStatustext"));
        // A failed install carries no packageName.
        assertFalse(info.has("packageName"));
    }
}
