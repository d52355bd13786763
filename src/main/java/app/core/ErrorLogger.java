package app.core;

import android.util.Log;

public final class ErrorLogger {
    /**
     * The order fixes the method numbers, index + 1: GET 1, PUT 2, POST 3. HttpSession relies on 2
     * being PUT, so don't reorder.
     */
    private static final String[] METHODS = {"GET", "PUT", "POST", "DELETE", "HEAD", "OPTIONS", "TRACE", "CONNECT", "PATCH"};

    /**
     * Logs the message, completed with the exception's message, as an error under tag.
     */
    public static void log(Throwable e, StringBuilder message, String tag) {
        // The exception's message is appended to the caller's builder in place.
        Log.e(tag, message.append(e.getMessage()).toString(), e);
    }

    public static void logError(Throwable e, StringBuilder message, String tag) {
        log(e, message, tag);
    }

    public static String concatWith(String prefix, int value) {
        return prefix + value;
    }

    /**
     * The name of a request method number: 1 GET, 2 PUT, 3 POST and so on.
     */
    public static String methodName(int method) {
        // Anything out of range, including the 0 that methodNumber gives for unknown names, reads
        // as "UNKNOWN".
        return method >= 1 && method <= METHODS.length ? METHODS[method - 1] : "UNKNOWN";
    }

    /**
     * The number of a request method name, as methodName gives it, or 0 when unknown.
     */
    public static int methodNumber(String name) {
        for (int i = 0; i < METHODS.length; i++) {
            // Matched case-insensitively, so "get" gives 1.
            if (METHODS[i].equalsIgnoreCase(name)) {
                return i + 1;
            }
        }
        return 0;
    }
}
