/*
 * Compile-only stand-in (stubs/) for a member of another library left in code that no job runs.
 */
package androidx.lifecycle;

public class y {
    public int a, b;
    public boolean c, d;
    public LifecycleRegistry f;
}
