/*
 * Compile-only stand-in (stubs/) for a member of another library left in code that no job runs.
 */
package w0;

public class e_2 {
    public void t(boolean shown) {
    }
}
