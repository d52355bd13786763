package util;

public final class AccessChecker {
    /**
     * True when the request's method number is the one asked for.
     */
    public static boolean check(int method, int requestMethod) {
        // Exact equality only; no masks or ranges of method numbers.
        return method == requestMethod;
    }
}
