/*
 * Compile-only stand-in (stubs/) for a member of another library left in code that no job runs.
 */
package helpers;

import android.view.View;

public abstract class LayoutHelper {
    public abstract int getTotalSpace();

    public abstract int getDecoratedEnd(View view);

    public abstract int getDecoratedStart(View view);

    public abstract int getStartAfterPadding();
}
