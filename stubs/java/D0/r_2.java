/*
 * Stand-in (stubs/) for the HTTP client internals that EventPayload.download calls: a small
 * replacement that does the real request through java.net.HttpURLConnection.
 */
package D0;

import java.util.Collections;
import java.util.Map;

public final class r_2 {
    /** The empty map. */
    public static final Map a = Collections.emptyMap();
}
