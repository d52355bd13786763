/*
 * Compile-only stand-in (stubs/) for a member of another library left in code that no job runs.
 */
package compat;

import android.view.View;

public class ViewAlphaCompat {
    public static float getAlpha(View view) {
        return 1f;
    }

    public static void setAlpha(View view, float alpha) {
    }
}
