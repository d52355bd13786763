/*
 * Stand-in (stubs/) for the HTTP client internals that EventPayload.download calls: a small
 * replacement that does the real request through java.net.HttpURLConnection.
 */
package D0;

import java.util.Collection;

public final class n_2 {
    /** Adds every element of the iterable to the collection. */
    public static void y(Collection collection, Iterable elements) {
        for (Object element : elements) {
            collection.add(element);
        }
    }
}
