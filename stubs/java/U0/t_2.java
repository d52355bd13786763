/*
 * Stand-in (stubs/) for the HTTP client internals that EventPayload.download calls: a small
 * replacement that does the real request through java.net.HttpURLConnection.
 */
package U0;

import java.io.InputStream;

/** A response body: its length f() (-1 when unknown) and its source g(), read through e(). */
public final class t_2 {
    private final long length;
    private final InputStream stream;

    public t_2(long length, InputStream stream) {
        this.length = length;
        this.stream = stream;
    }

    public long f() {
        return length;
    }

    public t_2 g() {
        return this;
    }

    public InputStream e() {
        return stream;
    }
}
