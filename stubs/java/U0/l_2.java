/*
 * Stand-in (stubs/) for the HTTP client internals that EventPayload.download calls: a small
 * replacement that does the real request through java.net.HttpURLConnection.
 */
package U0;

import java.net.MalformedURLException;
import java.net.URL;

/** Parses a URL, alone or against a base. */
public final class l_2 {
    private URL url;

    public l_2 c(m_2 base, String input) {
        try {
            url = base == null ? new URL(input) : new URL(base.a, input);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid URL: " + input, e);
        }
        return this;
    }

    public m_2 a() {
        return new m_2(url);
    }
}
