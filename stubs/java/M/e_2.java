/*
 * Compile-only stand-in (stubs/) for a member of another library left in code that no job runs.
 */
package M;

public class e_2 {
    public boolean f() {
        return false;
    }
}
