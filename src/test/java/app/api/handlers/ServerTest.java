package app.api.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.synonor.api.ForegroundService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import util.Counter;

/**
 * The REST API server as ForegroundService starts it, on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private ServiceController<ForegroundService> controller;

    @Before
    public void setUp() {
        // The start_foreground intent starts the API server, listening on ResponseBuilder.port.
        controller = Robolectric.buildService(ForegroundService.class, new Intent("com.synonor.api.action.start_foreground")).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        // Destroying frees the port, which theNextPortServesWhenThePortIsTaken relies on to block
        // it.
        controller.destroy();
    }

    /** The status code and body of a request to this app's server. */
    public static String[] get(String path, String... headers) throws Exception {
        // The port is read per call, so it follows a server that moved to another port.
        return request(new URL("http://127.0.0.1:" + ResponseBuilder.port + path), headers);
    }

    public static String[] request(URL url, String... headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        int code = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream for codes of 400 and up; their body comes
        // from getErrorStream.
        try (InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            return new String[]{String.valueOf(code), new String(in.readAllBytes(), StandardCharsets.UTF_8)};
        }
    }

    @Test
    public void pathsOtherThanV1Answer404() throws Exception {
        // Only /v1/ followed by one name passes; other versions, extra segments and the root
        // answer 404.
        for (String path : new String[]{"/v2/getDeviceKey", "/v1/getDeviceKey/more", "/"}) {
            String[] answer = get(path);
            assertEquals(path, "404", answer[0]);
            assertEquals("API endpoint URL must be /v1/apiName", new JSONObject(answer[1]).getString("statustext"));
        }
    }

    @Test
    public void guardedApisWithoutAValidSignatureAnswer401() throws Exception {
        String unauthorized = "{\"status\":\"Error\",\"statustext\":\"Auth token not provided or incorrect\"}";
        // The token is checked before the name is looked up, so an unknown API answers 401 rather
        // than 404.
        assertEquals(List.of("401", unauthorized), List.of(get("/v1/rebootDevice")));
        assertEquals(List.of("401", unauthorized), List.of(get("/v1/noSuchApi")));
        // A malformed token is refused whether it comes as query parameter or Bearer header.
        assertEquals(List.of("401", unauthorized), List.of(get("/v1/setAllLedsOff?token=MEUCIQDx")));
        assertEquals(List.of("401", unauthorized), List.of(get("/v1/setAllLedsOff", "Authorization", "Bearer MEUCIQDx")));
    }

    @Test
    public void getDeviceKeyAnswersTheStoredKey() throws Exception {
        // getDeviceKey answers without a token; "SampleVendorApi" is the key stored at start.
        assertEquals(List.of("200", "{\"status\":\"OK\",\"deviceKey\":\"SampleVendorApi\"}"), List.of(get("/v1/getDeviceKey")));
    }

    @Test
    public void remoteClientsAreRefusedWhenRemoteApiCallIsDisabled() throws Exception {
        // commit() writes synchronously, so the setting holds before the next request.
        PreferenceManager.getDefaultSharedPreferences(controller.get()).edit().putBoolean("remoteApiCallEnabled", false).commit();
        // Loopback clients are still served with remote calls off.
        assertEquals("200", get("/v1/getDeviceKey")[0]);
        // a request from another host, read from a stream: no traffic leaves this machine
        byte[] request = "GET /v1/getDeviceKey HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HttpSession session = new HttpSession(controller.get().server, new Counter(1), new ByteArrayInputStream(request), out,
                InetAddress.getByAddress(new byte[]{(byte) 192, 0, 2, 7}));
        try {
            session.handleRequest();
        } catch (java.net.SocketException closed) {
            // HTTP/1.0: the connection closes after the answer
        }
        // Refused with 403, the body ending in the text below.
        assertTrue(out.toString(), out.toString().startsWith("HTTP/1.1 403 Forbidden"));
        assertTrue(out.toString().endsWith("Remote API Access Forbidden"));
    }

    @Test
    public void postBodyParametersReachTheParameters() throws Exception {
        String body = "deviceKey=panel%2042&type=json";
        byte[] request = ("POST /v1/getDeviceKey HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: "
                + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HttpSession session = new HttpSession(controller.get().server, new Counter(1), new ByteArrayInputStream(request), out, InetAddress.getLoopbackAddress());
        session.handleRequest();
        // %20 decodes to a space, and form fields land in the parameters like query ones.
        assertEquals(List.of("panel 42"), session.multiValues.get("deviceKey"));
        assertEquals("application/x-www-form-urlencoded", session.headers.get("content-type"));
        assertTrue(out.toString(), out.toString().startsWith("HTTP/1.1 200 OK"));
    }

    @Test
    public void cookieValuesKeepTheirEqualsSigns() {
        HashMap<String, String> headers = new HashMap<>();
        // The cookie value is split at its first '=', so base64 padding stays.
        headers.put("cookie", "token=YWJj==; lang=it");
        Listener cookies = new Listener(headers);
        assertEquals("YWJj==", cookies.cookies.get("token"));
        assertEquals("it", cookies.cookies.get("lang"));
    }

    @Test
    public void bodiesOfUnknownSizeAreSentChunked() throws Exception {
        Response response = new Response(ResponseStatus.OK, "text/plain", new ByteArrayInputStream("hello".getBytes()), -1);
        response.headers.put("content-disposition", "attachment; filename=\"a.log\"");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        response.send(out, true);
        String sent = out.toString();
        assertTrue(sent, sent.contains("content-disposition: attachment; filename=\"a.log\"\r\n"));
        // Size -1 gives chunked encoding: each chunk prefixed by its hex length, ended by a zero
        // chunk.
        assertTrue(sent, sent.endsWith("Transfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n0\r\n\r\n"));
        assertEquals("image/png", ResponseBuilder.getMimeType("screen.png"));
        assertEquals("text/plain", ResponseBuilder.getMimeType("x_logcat.log"));
        assertEquals("application/json", ResponseBuilder.getMimeType("info.json"));
    }

    @Test
    public void theNextPortServesWhenThePortIsTaken() throws Exception {
        // Destroyed first so the old server's port is free to block.
        controller.destroy();
        int taken = ResponseBuilder.port;
        // Holds the port until the new server has moved to the next one.
        try (ServerSocket blocker = new ServerSocket(taken, 1, InetAddress.getByName("0.0.0.0"))) {
            controller = Robolectric.buildService(ForegroundService.class, new Intent("com.synonor.api.action.start_foreground")).create().startCommand(0, 1);
            // With the port taken, the server starts on port + 1 and the service records it.
            assertEquals(taken + 1, ResponseBuilder.port);
            assertEquals(taken + 1, controller.get().apiPort);
            assertEquals("200", get("/v1/getDeviceKey")[0]);
        }
    }

    @Test
    public void theWatchdogRestartsADeadServer() throws Exception {
        ResponseBuilder server = controller.get().server;
        // A closed socket stands in for a dead server.
        server.serverSocket.close();
        new UiPostTask(server).run();
        // The restart runs through the main looper, so it is idled before the request.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("200", get("/v1/getDeviceKey")[0]);
    }

    @Test
    public void anInstalledCertificateServesHttps() throws Exception {
        File store = File.createTempFile("api", ".p12");
        // Only the unique name is wanted; the empty file is removed so keytool creates the
        // keystore itself.
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "api", "-keyalg", "EC",
                "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "<keystore-password>", "-keypass", "<keystore-password>").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        DeviceCommandHandler install = new DeviceCommandHandler(7);
        install.service = controller.get();
        install.apiName = "installApiCertificate";
        install.params = new HashMap<>();
        install.params.put("certificate", Base64.encodeToString(Files.readAllBytes(store.toPath()), Base64.NO_WRAP));
        install.execute();
        // 64 uppercase hex digits: a 32-byte fingerprint.
        assertTrue(install.messages.toString(), install.messages.get(0).toString().matches("Certificate [0-9A-F]{64} installed and HTTPs enabled"));
        // Installing only schedules a restart; HTTPS is on once the restart intent is delivered.
        restart();
        assertTrue(ResponseBuilder.sslEnabled);
        assertTrue(controller.get().apiSslEnabled);
        SSLContext trustAll = SSLContext.getInstance("TLS");
        // The keystore is self-signed, so the client accepts any chain.
        trustAll.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        // These defaults hold for every HttpsURLConnection in this JVM after this test.
        HttpsURLConnection.setDefaultSSLSocketFactory(trustAll.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
        assertEquals("200", request(new URL("https://127.0.0.1:" + ResponseBuilder.port + "/v1/getDeviceKey"))[0]);

        DeviceCommandHandler uninstall = new DeviceCommandHandler(7);
        uninstall.service = controller.get();
        uninstall.apiName = "uninstallApiCertificate";
        uninstall.execute();
        assertEquals("Certificate uninstalled and HTTPs disabled", uninstall.messages.get(0));
        restart();
        assertEquals("200", get("/v1/getDeviceKey")[0]);
    }

    /** Delivers the restart intent that the handler sent, as Android would. */
    private void restart() {
        Intent intent = shadowOf(controller.get().getApplication()).getNextStartedService();
        assertEquals("com.synonor.api.action.restart_http_server", intent.getAction());
        // Start id 2 follows the first startCommand's 1; the looper then runs 200 ms for the
        // restart.
        controller.withIntent(intent).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
