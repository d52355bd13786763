/*
 * Compile-only stand-in (stubs/) for a member of another library left in code that no job runs.
 */
package A;

import android.net.Uri;

public class l_2 {
    public Uri a;
    public int e;
}
