/*
 * Compile-only stand-in (stubs/) for a member of another library left in code that no job runs.
 */
package z;

public class c {
    public static int a;
}
