/*
 * Stand-in (stubs/) for the HTTP client internals that EventPayload.download calls: a small
 * replacement that does the real request through java.net.HttpURLConnection.
 */
package U0;

import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;

/** A response: status code d, message c, body g. */
public final class s_2 implements Closeable {
    public final HttpURLConnection a;
    public final String c;
    public final int d;
    public final t_2 g;

    public s_2(HttpURLConnection connection, int code, String message, t_2 body) {
        this.a = connection;
        this.d = code;
        this.c = message;
        this.g = body;
    }

    /** The value of a response header, or null. */
    public static String f(s_2 response, String name) {
        return response.a.getHeaderField(name);
    }

    @Override
    public void close() throws IOException {
        if (g != null) {
            g.e().close();
        }
        a.disconnect();
    }
}
