/*
 * Stand-in (stubs/) for the HTTP client internals that EventPayload.download calls: a small
 * replacement that does the real request through java.net.HttpURLConnection.
 */
package R0;

public final class l_2 {
    /** True when text starts with prefix, case ignored when asked. */
    public static boolean U(String text, String prefix, boolean ignoreCase) {
        return text.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }
}
