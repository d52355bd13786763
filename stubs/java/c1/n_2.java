/*
 * Stand-in (stubs/) for the HTTP client internals that EventPayload.download calls: a small
 * replacement that does the real request through java.net.HttpURLConnection.
 */
package c1;

/** The platform: g() records where a call was made. */
public final class n_2 {
    public static final n_2 a = new n_2();

    public Object g() {
        return new Throwable("response.body().close()");
    }
}
