/*
 * Stand-in (stubs/) for the HTTP client internals that EventPayload.download calls: a small
 * replacement that does the real request through java.net.HttpURLConnection.
 */
package U0;

import java.net.URL;

/** A parsed URL. */
public final class m_2 {
    public final URL a;

    public m_2(URL url) {
        this.a = url;
    }
}
