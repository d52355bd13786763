/*
 * Runs an HTTP or HTTPS REST server on the device and turns each request into a Response. The
 * constructor picks a plain or SSL server socket factory from a stored certificate, and
 * startWithRetry binds the listener, moving to the next port when a bind fails. handleRequest
 * applies the remote-access setting, parses request bodies, routes the path /v1/apiName to a
 * handler, checks the token's signature against the stored device key, then runs the handler and
 * wraps its output. The static helpers build text responses with a charset fallback, map file
 * extensions to MIME types from a table loaded on first use, and close sockets and streams while
 * logging failures. The static port is shared by every instance, so a later start begins at the
 * last port tried.
 */
package app.api.handlers;

import app.core.AppUtils;
import app.core.ErrorLogger;
import app.core.LedDevice;
import app.core.SettingsHolder;
import app.core.ValueHolder;
import app.info.Helpers;
import app.reporting.ErrorReporterHolder;
import util.AccessChecker;
import app.logging.ServerLog;

import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.NetworkOnMainThreadException;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;

import com.synonor.api.ForegroundService;
import com.synonor.api.MyApplication;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

import org.json.JSONObject;

public final class ResponseBuilder {
    /**
     * The constructor replaces this factory with an SSL-backed one when a certificate loads;
     * startListener asks it for the server socket.
     */
    public ServerSocketFactory socketFactory;

    /**
     * Starting port for every instance; startWithRetry adds one after each BindException and stops
     * trying once it reaches 10000.
     */
    public static int port = 3535;
    public int currentPort = port;
    public ServerLog tempFileManagerFactory = new ServerLog(2);
    public ClientRegistry clients = new ClientRegistry(0);
    /**
     * Written by startListener and closed by shutdownConnections, which may run on another thread,
     * hence volatile.
     */
    public volatile ServerSocket serverSocket;
    public Thread listenerThread;
    /**
     * Keeps startWithRetry looping until a listener is bound; stopServer sets it back to false so
     * a later retry loop can run.
     */
    public boolean running = false;
    /**
     * Reset to false on each construction and set true only after an SSL socket factory has been
     * installed.
     */
    public static boolean sslEnabled = false;
    public final ForegroundService service;
    public static final Pattern contentDispositionPattern = Pattern.compile("([ |\t]*Content-Disposition[ |\t]*:)(.*)", Pattern.CASE_INSENSITIVE);
    public static final Pattern contentTypePattern = Pattern.compile("([ |\t]*content-type[ |\t]*:)(.*)", Pattern.CASE_INSENSITIVE);
    /**
     * Matches a name="value" or name='value' pair: for name="file" group 1 is name and group 2 is
     * file; the bracket class also accepts a pipe as well as space and tab.
     */
    public static final Pattern headerParamPattern = Pattern.compile("[ |\t]*([a-zA-Z]*)[ |\t]*=[ |\t]*['|\"]([^\"^']*)['|\"]");
    public static final Logger logger = Logger.getLogger(ResponseBuilder.class.getName());
    public ValueHolder holder;
    /**
     * Null until the first getMimeTypes call; afterwards maps lowercase extensions to MIME types.
     */
    public static HashMap<String, String> mimeTypes;
    /**
     * Both this and handler are cancelled and cleared by cancelScheduled.
     */
    public Timer timer;
    public Handler handler;

    /**
     * Any failure while reading the certificate or building the SSL context leaves the plain
     * factory in place and sslEnabled false; the MIME table is loaded here so the first request
     * does not pay for it.
     */
    public ResponseBuilder(ForegroundService service) {
        this.socketFactory = new ServerLog(1);
        ResponseBuilder.sslEnabled = false;
        this.service = service;
        getMimeTypes();
        Log.i("s", "Init REST API server");
        try {
            SSLContext sslContext = null;
            SettingsHolder userSettings = new SettingsHolder(service, 0);
            String certificate = "";
            SettingsHolder preferences = (SettingsHolder) userSettings.value;
            try {
                // A failed preference read is ignored and the default value is kept.
                certificate = ((SharedPreferences) preferences.value).getString("apiCertificate", "");
            } catch (Exception e) {
            }
            try {
                // An exception here is only logged; sslContext stays null, so the server falls
                // back to plain sockets.
                sslContext = AppUtils.createSslContext(certificate);
            } catch (Exception e) {
                Log.w("s", "Failed to load certificate due to " + e.getMessage());
            }
            if (sslContext != null) {
                SSLServerSocketFactory socketFactory = sslContext.getServerSocketFactory();
                // The local socketFactory shadows the field; the field is set through this.
                this.socketFactory = new SettingsHolder(2, socketFactory);
                ResponseBuilder.sslEnabled = true;
                Log.i("s", "SSL Init OK");
            }
        } catch (Exception e) {
            ErrorLogger.log(e, new StringBuilder("Failed to init SSL context due to "), "s");
        }
    }

    public static void closeQuietly(Object resource) {
        closeResource(resource);
    }

    /**
     * Returns null only when the UTF8 encoding is unsupported; for example "a%20b+c" decodes to "a
     * b c", and a malformed escape makes URLDecoder throw IllegalArgumentException, which is not
     * caught.
     */
    public static String decodeUrl(String url) {
        String decodedParameter = null;
        try {
            decodedParameter = URLDecoder.decode(url, "UTF8");
        } catch (UnsupportedEncodingException e) {
            logger.log(Level.WARNING, "Encoding not supported, ignored", e);
        }
        return decodedParameter;
    }

    /**
     * Uses the text after the last dot, lowercased: "photo.JPG" looks up "jpg" and "a.tar.gz"
     * looks up "gz"; no dot or an unknown extension gives application/octet-stream.
     */
    public static String getMimeType(String filename) {
        String mime = null;
        int dot = filename.lastIndexOf('.');
        if (dot >= 0) {
            Map<String, String> mmTypes = ResponseBuilder.getMimeTypes();
            mime = mmTypes.get(filename.substring(dot + 1).toLowerCase());
        }
        return mime == null ? "application/octet-stream" : mime;
    }

    public static Map<String, String> getMimeTypes() {
        if (mimeTypes == null) {
            mimeTypes = new HashMap<>();
            // The default list loads first and the second resource is merged over it, so its
            // entries override matching extensions.
            loadMimeTypes("META-INF/nanohttpd/default-mimetypes.properties", mimeTypes);
            loadMimeTypes("META-INF/nanohttpd/mimetypes.properties", mimeTypes);
            if (mimeTypes.isEmpty()) {
                logger.log(Level.WARNING, "no mime types found in the classpath! please provide mimetypes.properties");
            }
        }
        return mimeTypes;
    }

    public static void loadMimeTypes(String resource, HashMap<String, String> overrideProperties) {
        Enumeration<URL> resources = null;
        try {
            // A resource name can resolve to several URLs on the classpath; each is read into its
            // own Properties and merged in.
            resources = ResponseBuilder.class.getClassLoader().getResources(resource);
            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                Properties p = new Properties();
                InputStream is = null;
                try {
                    is = url.openStream();
                    p.load(is);
                } catch (IOException e) {
                    logger.log(Level.SEVERE, "could not load mimetypes from " + url, e);
                } finally {
                    closeResource(is);
                }
                // Runs after the finally block even when loading failed, so whatever entries were
                // read before the error are still merged.
                overrideProperties.putAll((Map) p);
            }
        } catch (IOException e) {
            logger.log(Level.INFO, "no mime types available at " + resource);
        }
    }

    /**
     * A null message yields an empty body that keeps the mimeType exactly as given. Otherwise the
     * text is encoded with the charset ContentType reports, and if that charset cannot encode the
     * message and none was set explicitly, the type becomes mimeType plus "; charset=UTF-8". The
     * size is the byte count, so "é" in UTF-8 counts as 2.
     */
    public static Response newResponse(ResponseStatus status, String mimeType, String message) {
        byte[] bytes;
        ContentType contentType = new ContentType(mimeType);
        if (message == null) {
            InputStream data = new ByteArrayInputStream(new byte[0]);
            return new Response(status, mimeType, data, 0L);
        }
        try {
            CharsetEncoder newEncoder = Charset.forName(contentType.getCharsetName()).newEncoder();
            if (!newEncoder.canEncode(message) && contentType.charset == null) {
                contentType = new ContentType(mimeType + "; charset=UTF-8");
            }
            bytes = message.getBytes(contentType.getCharsetName());
        } catch (UnsupportedEncodingException e) {
            logger.log(Level.SEVERE, "encoding problem, responding nothing", e);
            bytes = new byte[0];
        }
        InputStream data = new ByteArrayInputStream(bytes);
        long size = bytes.length;
        return new Response(status, contentType.contentTypeHeader, data, size);
    }

    /**
     * Null is ignored; close failures and NetworkOnMainThreadException are logged, not thrown, but
     * an object that is not Closeable, Socket or ServerSocket raises IllegalArgumentException to
     * the caller.
     */
    public static void closeResource(Object obj) {
        if (obj != null) {
            try {
                if (obj instanceof Closeable) {
                    ((Closeable) obj).close();
                } else if (obj instanceof Socket) {
                    ((Socket) obj).close();
                } else {
                    if (!(obj instanceof ServerSocket)) {
                        throw new IllegalArgumentException("Unknown object to close");
                    }
                    ((ServerSocket) obj).close();
                }
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Could not close", e);
            } catch (NetworkOnMainThreadException n) {
                logger.log(Level.SEVERE, "Networking on main thread", n);
            }
        }
    }

    public static String invalidEndpointJson() {
        String responseJson = "";
        try {
            JSONObject json = new JSONObject();
            json.put("status", "Error");
            json.put("statustext", "API endpoint URL must be /v1/apiName");
            // JSONObject escapes slashes as \/, so they are restored to make the message read
            // /v1/apiName; the method returns an empty string if building fails.
            responseJson = json.toString().replace("\\/", "/");
        } catch (Exception e) {
            ErrorLogger.log(e, new StringBuilder("Something went wrong due to "), "s");
        }
        return responseJson;
    }

    /**
     * Case-insensitive substring test: "application/json; charset=UTF-8" and "text/html" count as
     * text, "image/png" does not, and a null type is false.
     */
    public static boolean isTextResponse(Response response) {
        return response.mimeType != null &&
                (response.mimeType.toLowerCase().contains("text/")
                        || response.mimeType.toLowerCase().contains("/json"));
    }

    /**
     * Only BindException leads to a retry on the next port; any other exception is logged and ends
     * the loop with running still false.
     */
    public final void startWithRetry() {
        while (!running && port < 10000) {
            try {
                try {
                    startListener();
                    running = true;
                    if (holder != null) {
                        ForegroundService foregroundService = (ForegroundService) holder.value;
                        // The port and SSL flag are stored on the service before notifying, and
                        // reusing id 9191 makes each successful start replace the same
                        // notification.
                        foregroundService.apiPort = port;
                        foregroundService.apiSslEnabled = sslEnabled;
                        String address = Helpers.localIpAddress();
                        foregroundService.getSystemService(NotificationManager.class)
                                .notify(9191, foregroundService.buildNotification(sslEnabled, address, port));
                    }
                } catch (BindException b) {
                    /* Porta occupata: riprova con la porta successiva. */
                    Log.e("s", "Port " + port + " is still in use, trying " + (port + 1));
                    String notificationMessage = "Port " + port + " is still in use, trying " + (port + 1);
                    LedDevice.showMessage(service, notificationMessage);
                    // The static port moves on, so the next loop pass and any later instance start
                    // from the new value.
                    currentPort = ++port;
                }
            } catch (Exception e) {
                ErrorLogger.log(e, new StringBuilder("The REST API server could not start due to "), "s");
                break;
            }
        }
    }

    /**
     * running is cleared so startWithRetry can bind again later.
     */
    public final void stopServer() {
        try {
            shutdownConnections();
            running = false;
        } catch (Exception e) {
            ErrorLogger.log(e, new StringBuilder("The REST API server failed to stop due to "), "s");
        }
    }

    public final Response handleRequest(HttpSession session) {
        HashMap<String, String> files = new HashMap<>();
        HashMap<String, String> headers = session.headers;
        Listener cookies = new Listener(headers);
        int method = session.method;
        /* API remota disabilitata - stampa un errore in logcat. */
        SettingsHolder userSettings = (SettingsHolder) new SettingsHolder(service, 0).value;
        // Defaults to allowing remote calls when the setting is missing or cannot be read.
        boolean remoteApiCallEnabled = true;
        try {
            remoteApiCallEnabled = ((SharedPreferences) userSettings.value).getBoolean("remoteApiCallEnabled", true);
        } catch (Exception e) {
        }
        // Only a remoteAddress exactly equal to the string localhost passes; any other value gets
        // 403 while the setting is off.
        if (!remoteApiCallEnabled && !session.remoteAddress.equals("localhost")) {
            Log.e("s", "Remote API access is disabled");
            return newResponse(ResponseStatus.FORBIDDEN, "text/plain", "Remote API Access Forbidden");
        }
        /* Per i metodi con corpo, analizza i parametri del corpo della richiesta. */
        if (AccessChecker.check(3, method) || AccessChecker.check(2, method)) {
            try {
                // Parse errors become the response: an IOException gives 500 as HTML, and a
                // ResponseException keeps its own status.
                session.parseBody(files);
            } catch (IOException ioe) {
                return newResponse(ResponseStatus.INTERNAL_ERROR, "text/html", "Internal Error IOException: " + ioe.getMessage());
            } catch (ResponseException re) {
                return newResponse(re.status, "text/plain", re.getMessage());
            }
        }
        /* Ottieni l'apiName dallo split dell'uri. */
        String uri = session.uri;
        // "/v1/getDeviceInfo" splits to ["", "v1", "getDeviceInfo"]; "/v1/a/b" has four parts and
        // "v1/x" lacks the leading empty part, so both get 404, while "/v1/x/" passes because
        // split drops the trailing empty string.
        String[] array = uri.split("/");
        if (array.length != 3 || !array[0].isEmpty()) {
            return newResponse(ResponseStatus.NOT_FOUND, "application/json", invalidEndpointJson());
        }
        if (array[1].equals("v1")) {
            String apiName = array[2];
            // The map and its handlers are rebuilt for every request, so the fields set on the
            // chosen handler below never carry over between requests. Paired names share one
            // command code, as enableTouchScreen and disableTouchScreen both use 15, and apiName
            // is passed on so the handler can tell them apart.
            HashMap<String, BaseHandler> handlerMap = new HashMap<>();
            handlerMap.put("rebootDevice", new DeviceCommandHandler(6));
            handlerMap.put("shutdownDevice", new DeviceCommandHandler(17));
            handlerMap.put("crashMe", new DeviceCommandHandler(0));
            handlerMap.put("setDeviceKey", new DeviceCommandHandler(8));
            handlerMap.put("getDeviceKey", new DeviceKeyApi());
            handlerMap.put("enableTouchScreen", new DeviceCommandHandler(15));
            handlerMap.put("disableTouchScreen", new DeviceCommandHandler(15));
            handlerMap.put("showSystemBars", new DeviceCommandHandler(9));
            handlerMap.put("hideSystemBars", new DeviceCommandHandler(9));
            handlerMap.put("enableRemoteApiCall", new DeviceCommandHandler(11));
            handlerMap.put("disableRemoteApiCall", new DeviceCommandHandler(11));
            handlerMap.put("installApiCertificate", new DeviceCommandHandler(7));
            handlerMap.put("uninstallApiCertificate", new DeviceCommandHandler(7));
            handlerMap.put("showSystemBarButtons", new DeviceCommandHandler(14));
            handlerMap.put("hideSystemBarButtons", new DeviceCommandHandler(14));
            handlerMap.put("sleepDevice", new DeviceCommandHandler(18));
            handlerMap.put("wakeupDevice", new DeviceCommandHandler(20));
            handlerMap.put("getDeviceInfo", new DeviceCommandHandler(2));
            handlerMap.put("getLogcatFile", new DeviceCommandHandler(3));
            handlerMap.put("setScreenBrightness", new DeviceCommandHandler(13));
            handlerMap.put("setScreenBacklightOn", new DeviceCommandHandler(12));
            handlerMap.put("setScreenBacklightOff", new DeviceCommandHandler(12));
            handlerMap.put("setAllLeds", new DeviceCommandHandler(10));
            handlerMap.put("setAllLedsOff", new DeviceCommandHandler(10));
            handlerMap.put("setLeds", new DeviceCommandHandler(10));
            handlerMap.put("getScreenShot", new DeviceCommandHandler(4));
            handlerMap.put("enableWatchdog", new DeviceCommandHandler(16));
            handlerMap.put("disableWatchdog", new DeviceCommandHandler(16));
            handlerMap.put("downloadFile", new DeviceCommandHandler(1));
            handlerMap.put("getDownloadInfo", new DeviceCommandHandler(1));
            handlerMap.put("installFile", new DeviceCommandHandler(5));
            handlerMap.put("getInstallInfo", new DeviceCommandHandler(5));
            /* Imposta la mappa di chiavi “hash” specificando anche l'argomento di default quando non viene trovata nessuna chiave adeguata. */
            BaseHandler handler = handlerMap.getOrDefault(apiName, new DeviceCommandHandler(19));
            handler.service = service;
            handler.apiName = apiName;
            handler.uri = session.uri;
            handler.method = session.method;
            handler.headers = session.headers;
            handler.query = session.queryParameterString;
            // Repeated query parameters keep only their first value, so a=1&a=2 gives a=1.
            Map<String, List<String>> sourceMap = session.multiValues;
            HashMap<String, String> filteredMap = new HashMap<>();
            for (String key : sourceMap.keySet()) {
                List<String> values = sourceMap.get(key);
                filteredMap.put(key, values.get(0)); // Prende solo il primo valore
            }
            handler.params = filteredMap;
            handler.cookies = cookies;
            // The header map is read with the lowercase key only.
            handler.token = handler.headers.getOrDefault("authorization", null);
            /* Verifica se è stato utilizzato un token di autorizzazione in stile OAuth (come intestazione), altrimenti usa il parametro “token”. */
            if (handler.token != null && handler.token.startsWith("Bearer ")) {
                // Every occurrence of "Bearer " is removed; an authorization header without that
                // prefix is ignored and the token query parameter is used.
                handler.token = handler.token.replace("Bearer ", "");
            } else
                handler.token = handler.params.getOrDefault("token", null);
            // Without a type parameter the handler answers as JSON.
            handler.responseType = handler.params.getOrDefault("type", "json");
            /* Verifica la firma del token sulla chiave del dispositivo con la chiave pubblica. */
            if (handler.token != null) {
                // The token is the signature itself; mapping '-' to '+' and '_' to '/' turns
                // URL-safe base64 into the standard alphabet that Base64.decode expects.
                String signature = handler.token.replace('-', '+').replace('_', '/');
                boolean isVerified = false;
                // Used as the signed text when no deviceKey preference is stored.
                String deviceKey = "VendorKey";
                SettingsHolder deviceSettings = (SettingsHolder) new SettingsHolder(handler.service, 0).value;
                try {
                    deviceKey = ((SharedPreferences) deviceSettings.value).getString("deviceKey", "VendorKey");
                } catch (Exception e) {
                }

                try {
                    byte[] bytes = deviceKey.getBytes(StandardCharsets.UTF_8);
                    byte[] signatureBytes = Base64.decode(signature, 0);
                    // A fixed EC public key in X.509 form; the token must be a SHA256withECDSA
                    // signature over the UTF-8 bytes of the device key.
                    X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE9s++G2WSAeQIXONwLAttQrXr1lMBAjAXodotUhGOqK/RS5n9YnXB2OaTWtXBxEXlOQ6fCoiKpTqLbIwQ4KYxNQ==", 0));
                    PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(keySpec);
                    Signature verifier = Signature.getInstance("SHA256withECDSA");
                    verifier.initVerify(publicKey);
                    verifier.update(bytes);
                    // Any decoding or verification exception leaves isVerified false.
                    isVerified = verifier.verify(signatureBytes);
                } catch (Exception exception) {
                    Log.e("Util", "Failed verifying signature due to " + exception.getMessage());
                    exception.printStackTrace();
                }
                if (isVerified) {
                    // Set only here, and only when a supplied token verifies.
                    handler.authorized = true;
                }
            }
            String tag = handler.tag;
            if (handler.token != null) {
                // The raw token is replaced in the logged query by OK or NOK, e.g. token=abc
                // becomes token=OK; a token sent in the header is not in the query, so nothing is
                // replaced.
                String input = "REST API: " + ErrorLogger.methodName(handler.method) + " "
                        + handler.uri + "?" + handler.query.replace(handler.token,
                        handler.authorized ? "OK" : "NOK");
                Log.i(tag, input);/* Il token viene sostituito nel log con l'esito della verifica. */
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append("REST API: ").append(ErrorLogger.methodName(handler.method));
                sb.append(" ");
                sb.append(handler.uri);
                sb.append("?");
                sb.append(handler.query);
                Log.i(tag, sb.toString());
            }
            Response response = null;
            // DeviceKeyApi is the only handler that runs without a verified token; every other
            // endpoint answers 401.
            if (!(handler instanceof DeviceKeyApi) && !handler.authorized) {
                response = newResponse(ResponseStatus.UNAUTHORIZED, "application/json",
                        handler.errorResponse("Error", "Auth token not provided or incorrect"));
            } else {
                try {
                    response = handler.execute();
                    /* Può restituire “null” - verifica un'altra fonte per le risposte di testo JSON. */
                    if (response == null) {
                        // For non-JSON response types executeAsText is never consulted, so
                        // response stays null.
                        if (handler.responseType.equalsIgnoreCase("json")) {
                            response = newResponse(ResponseStatus.OK, "application/json", handler.executeAsText());
                            if (handler.cookies != null) {
                                handler.cookies.verifyEmpty();
                            }
                        }
                        if (response == null) {
                            // Reached only when execute returned null and the type was not json;
                            // the caller then receives null.
                            return response;
                        }
                    }
                } catch (Throwable throwable) {
                    // Crash details go to the error reporter only after the application has
                    // finished initializing; the client always receives a 500 JSON error holding
                    // the throwable's message.
                    if (MyApplication.initialized) {
                        ErrorReporterHolder.reporter.putCustomData("ROM", Build.DISPLAY);
                        ErrorReporterHolder.reporter.putCustomData("SN", Helpers.serialNumber());
                        ErrorReporterHolder.reporter.putCustomData("crashTime", DateFormat
                                .format("yyyy-MM-dd HH:mm:ss", new Date()).toString());
                        ErrorReporterHolder.reporter.handleSilentException(throwable);
                    }
                    response = newResponse(ResponseStatus.INTERNAL_ERROR, "application/json",
                            handler.errorResponse("error", "Internal failure due to " + throwable.getMessage()));
                }
            }
            return response;
        } else
            return newResponse(ResponseStatus.NOT_FOUND, "application/json", invalidEndpointJson());
    }

    /**
     * Binds once with no port retry and no notification update.
     */
    public void start() throws IOException {
        startListener();
    }

    /**
     * The accept loop runs on a daemon thread, and this call polls every 10 ms until the loop
     * reports it is bound or has a bind error, then rethrows that error so startWithRetry can
     * catch BindException. Interruptions during the sleep are ignored.
     */
    public final void startListener() throws IOException {
        serverSocket = socketFactory.createServerSocket();
        serverSocket.setReuseAddress(true);
        AcceptLoop acceptLoop = new AcceptLoop(this);

        listenerThread = new Thread(acceptLoop);
        listenerThread.setDaemon(true);
        listenerThread.setName("NanoHttpd Main Listener");
        listenerThread.start();
        while (!acceptLoop.bound && acceptLoop.bindError == null) {
            try {
                Thread.sleep(10L);
            } catch (Throwable e) {
            }
        }
        if (acceptLoop.bindError != null) {
            throw acceptLoop.bindError;
        }
    }

    /**
     * Unlike stopServer, this leaves running unchanged.
     */
    public void stop() {
        shutdownConnections();
    }

    /**
     * The server socket is closed first so no new clients are accepted, and the client list is
     * copied before each client thread is interrupted so the loop is not affected by connections
     * being removed meanwhile. join has no timeout, so this waits until the listener thread ends.
     */
    public final void shutdownConnections() {
        try {
            closeResource(serverSocket);
            for (ClientHandler client : new ArrayList<ClientHandler>(clients.connections)) {
                if (client.thread != null) {
                    Thread threadHandler = client.thread;
                    threadHandler.interrupt();
                }
            }
            if (listenerThread != null) {
                listenerThread.join();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not stop all connections", e);
        }
    }

    /**
     * Synchronized so concurrent calls do not race on the fields; nulling them makes a second call
     * do nothing, and removeCallbacksAndMessages(null) drops every pending callback and message.
     */
    public final synchronized void cancelScheduled() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
}
