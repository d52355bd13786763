/*
 * Compile-only stand-in (stubs/) for a member of another library left in code that no job runs.
 */
package D;

public class A_2 {
    public int a;
    public Object d;

    public int a(int field) {
        return 0;
    }
}
