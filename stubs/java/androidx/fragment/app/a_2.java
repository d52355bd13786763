/*
 * Compile-only stand-in (stubs/) for a member of another library left in code that no job runs.
 */
package androidx.fragment.app;

public class a_2 {
    public boolean c;
    public Object e;
    public int b;

    public void a(int state) {
    }
}
