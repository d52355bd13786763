/*
 * Stand-in (stubs/) for the HTTP client internals that EventPayload.download calls: a small
 * replacement that does the real request through java.net.HttpURLConnection.
 */
package U0;

/** Request or response headers, as name, value, name, value... */
public final class k_2 {
    public final String[] a;

    public k_2(String[] namesAndValues) {
        this.a = namesAndValues;
    }
}
