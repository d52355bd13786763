/*
 * Compile-only stand-in (stubs/) for a member of another library left in code that no job runs.
 */
package androidx.emoji2.text;

import android.content.Context;

import app.info.Helpers;
import app.logging.ServerLog;

public class p_2 {
    public final Object d = new Object();
    public Helpers h;
    public ServerLog c;
    public Context a;

    public A.l_2 c() {
        return null;
    }

    public void b() {
    }
}
