/*
 * Compile-only stand-in (stubs/) for a member of another library left in code that no job runs.
 */
package w0;

import android.widget.AutoCompleteTextView;

public class k_2 {
    public AutoCompleteTextView h;
    public boolean m;

    public void t(boolean shown) {
    }
}
