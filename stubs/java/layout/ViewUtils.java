/*
 * Compile-only stand-in (stubs/) for a member of another library left in code that no job runs.
 */
package layout;

import android.view.View;

public abstract class ViewUtils {
    public abstract int getChildCount();

    public static int getPosition(View view) {
        return 0;
    }
}
