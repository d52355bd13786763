/*
 * Compile-only stand-in (stubs/) for a member of another library left in code that no job runs.
 */
package N;

public class b_2 {
    public int a;
    public Object d;

    public int a(int field) {
        return 0;
    }
}
