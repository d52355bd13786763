/*
 * Compile-only stand-in (stubs/) for a member of another library left in code that no job runs.
 */
package v;

import android.content.Context;
import android.graphics.Typeface;

public class g_2 {
    public static g_2 a;

    public Typeface g(Context context, A.l_2[] fonts, int style) {
        return null;
    }
}
