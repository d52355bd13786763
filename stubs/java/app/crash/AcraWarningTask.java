/*
 * Compile-only stand-in (stubs/) for a member of another library left in code that no job runs.
 */
package app.crash;

import android.content.Context;

public class AcraWarningTask {
    public Context context;
}
