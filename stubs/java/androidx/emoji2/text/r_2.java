/*
 * Compile-only stand-in (stubs/) for a member of another library left in code that no job runs.
 */
package androidx.emoji2.text;

public class r_2 {
    public r_2(int size) {
    }

    public void a(n_2 metadata, int start, int end) {
    }
}
