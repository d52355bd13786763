/*
 * Stand-in (stubs/) for the HTTP client internals that EventPayload.download calls: a small
 * replacement that does the real request through java.net.HttpURLConnection.
 */
package Y0;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

/** One call of request b on client a; d() runs it once. */
public final class h_2 {
    public final U0.p_2 a;
    public final A.f_2 b;
    public final Timeout d = new Timeout();
    public final AtomicBoolean e = new AtomicBoolean();
    public Object f;

    public h_2(U0.p_2 client, A.f_2 request) {
        this.a = client;
        this.b = request;
    }

    public U0.s_2 d() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) b.a.a.openConnection();
        connection.setRequestMethod(b.b);
        connection.setInstanceFollowRedirects(a.h);
        connection.setConnectTimeout(a.v);
        connection.setReadTimeout(a.w);
        for (int i = 0; i + 1 < b.c.a.length; i += 2) {
            connection.addRequestProperty(b.c.a[i], b.c.a[i + 1]);
        }
        int code = connection.getResponseCode();
        InputStream body = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        return new U0.s_2(connection, code, connection.getResponseMessage(),
                body == null ? null : new U0.t_2(connection.getContentLengthLong(), body));
    }

    /** When the call started. */
    public static final class Timeout {
        public long started;

        public void h() {
            started = System.nanoTime();
        }
    }
}
