/*
 * Stand-in (stubs/) for the HTTP client internals that EventPayload.download calls: a small
 * replacement that does the real request through java.net.HttpURLConnection.
 */
package V0;

/** Shared values: the client's name, the default timeout in ms. */
public final class b_2 {
    public static final String f = "HttpClient";

    public static int b() {
        return 30000;
    }
}
