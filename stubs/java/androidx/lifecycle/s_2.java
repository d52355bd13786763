/*
 * Compile-only stand-in (stubs/) for a member of another library left in code that no job runs.
 */
package androidx.lifecycle;

public class s_2 {
    public void d(k_2 event) {
    }
}
