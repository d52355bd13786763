package app.api.handlers;

import app.core.ErrorLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.Counter;

/**
 * Reads the requests of one client connection and hands each to the server.
 */
public final class HttpSession {
    public final ResponseBuilder server;
    public final Counter tempFiles;
    public final DataInputStream input;
    public final OutputStream output;
    public final String remoteAddress;
    /** The request headers, names lower-cased. */
    public HashMap<String, String> headers = new HashMap<>();
    /** The query and form parameters, each with all its values. */
    public Map<String, List<String>> multiValues = new HashMap<>();
    /** The request method as a number: 1 GET, 2 PUT, 3 POST (ErrorLogger.methodName). */
    public int method;
    public String uri;
    public String queryParameterString;
    private long bodyLeft;

    public HttpSession(ResponseBuilder server, Counter tempFiles, InputStream input, OutputStream output, InetAddress address) {
        this.server = server;
        this.tempFiles = tempFiles;
        this.input = new DataInputStream(new BufferedInputStream(input));
        this.output = output;
        // Loopback and wildcard addresses are reported as "localhost", all others as their numeric
        // address.
        this.remoteAddress = address.isLoopbackAddress() || address.isAnyLocalAddress() ? "localhost" : address.getHostAddress();
    }

    /**
     * Reads one request, answers it, and throws SocketException once the connection is to close.
     */
    public void handleRequest() throws IOException {
        String requestLine = readLine();
        if (requestLine == null) {
            // End of stream before a request line means the client closed; the SocketException
            // tells the caller to drop the connection.
            throw new SocketException("NanoHttpd Shutdown");
        }
        // Expected parts: method, target and version, split on any run of whitespace.
        String[] parts = requestLine.trim().split("\\s+");
        // New maps for each request, so headers and parameters of an earlier request on this
        // connection don't carry over.
        headers = new HashMap<>();
        multiValues = new HashMap<>();
        // Headers end at the first empty line or end of stream; lines with no name before a colon
        // are skipped, and a repeated name keeps its last value.
        for (String line = readLine(); line != null && !line.isEmpty(); line = readLine()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        // bodyLeft is the part of the body still unread; a missing Content-Length means no body,
        // and a non-numeric one throws NumberFormatException.
        bodyLeft = Long.parseLong(headers.getOrDefault("content-length", "0"));
        // Only HTTP/1.1 without "Connection: close" keeps the connection open.
        boolean keepAlive = parts.length == 3 && parts[2].equals("HTTP/1.1") && !"close".equalsIgnoreCase(headers.get("connection"));
        Response response;
        // The target must start with '/'; anything else gets 400 and closes the connection.
        if (parts.length < 2 || !parts[1].startsWith("/")) {
            response = ResponseBuilder.newResponse(ResponseStatus.BAD_REQUEST, "text/plain", "BAD REQUEST: Syntax error.");
            keepAlive = false;
        } else {
            // An unknown method gives 0.
            method = ErrorLogger.methodNumber(parts[0]);
            int query = parts[1].indexOf('?');
            uri = ResponseBuilder.decodeUrl(query < 0 ? parts[1] : parts[1].substring(0, query));
            // For example "/a?x=1&y" gives uri "/a" and queryParameterString "x=1&y".
            queryParameterString = query < 0 ? "" : parts[1].substring(query + 1);
            decodeParameters(queryParameterString);
            response = server.handleRequest(this);
            if (response == null) {
                response = ResponseBuilder.newResponse(ResponseStatus.INTERNAL_ERROR, "text/plain", "SERVER INTERNAL ERROR: Serve() returned a null response.");
            }
        }
        try {
            response.send(output, keepAlive);
            // Skips whatever body the handler left unread, so the next request starts at its
            // request line.
            input.skipNBytes(bodyLeft);
        } finally {
            // The request's temporary files are cleared even when sending fails.
            tempFiles.clear();
        }
        if (!keepAlive) {
            throw new SocketException("NanoHttpd Shutdown");
        }
    }

    /**
     * Reads the body: form parameters of a POST go to the parameters, another POST body to
     * files as "postData", a PUT body to a temporary file named in files as "content".
     */
    public void parseBody(Map<String, String> files) throws IOException, ResponseException {
        // The body is read into one array, so its length must fit an int.
        if (bodyLeft > Integer.MAX_VALUE) {
            throw new ResponseException(ResponseStatus.BAD_REQUEST, "Request body too large");
        }
        byte[] body = new byte[(int) bodyLeft];
        // Throws EOFException if the stream ends before Content-Length bytes.
        input.readFully(body);
        // Marks the body as read, so handleRequest skips nothing afterwards.
        bodyLeft = 0;
        // Method 2 is PUT; its raw bytes go to a temporary file that is cleared after the
        // response.
        if (method == 2) {
            TempFile file = tempFiles.createTempFile();
            file.output.write(body);
            file.output.flush();
            files.put("content", file.file.getPath());
            return;
        }
        // Decoded as UTF-8 whatever charset Content-Type names.
        String text = new String(body, StandardCharsets.UTF_8);
        String contentType = headers.get("content-type");
        // A request without a Content-Type is taken as form data.
        if (contentType == null || contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            // Form parameters are appended to any query part, joined by '&'.
            queryParameterString = queryParameterString.isEmpty() ? text.trim() : queryParameterString + "&" + text.trim();
            decodeParameters(text.trim());
        } else {
            files.put("postData", text);
        }
    }

    private void decodeParameters(String query) {
        // Empty pairs, as in "a=1&&b", are skipped; a name without '=' gets the value "", and a
        // repeated name keeps every value in order.
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = ResponseBuilder.decodeUrl(equals < 0 ? pair : pair.substring(0, equals)).trim();
            String value = equals < 0 ? "" : ResponseBuilder.decodeUrl(pair.substring(equals + 1));
            multiValues.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
        }
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Each byte becomes one char through ISO-8859-1; a line ends at LF, and a trailing CR is
        // removed.
        for (int b = input.read(); b != '\n'; b = input.read()) {
            if (b == -1) {
                // At end of stream a partial line is returned as read, and an empty one gives
                // null.
                return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1).replaceAll("\r$", "");
    }
}
