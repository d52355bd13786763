/*
 * Compile-only stand-in (stubs/) for a member of another library left in code that no job runs.
 */
package C;

public class a_2 {
    public a_2(int size) {
    }
}
