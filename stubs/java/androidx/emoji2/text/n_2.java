/*
 * Compile-only stand-in (stubs/) for a member of another library left in code that no job runs.
 */
package androidx.emoji2.text;

import app.core.EventPayload;

public class n_2 {
    public n_2(EventPayload repo, int index) {
    }

    public D.A_2 b() {
        return null;
    }
}
