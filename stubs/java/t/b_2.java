/*
 * Compile-only stand-in (stubs/) for a member of another library left in code that no job runs.
 */
package t;

import android.content.Context;

public class b_2 {
    public static <T> T b(Context context, Class<T> type) {
        return null;
    }
}
