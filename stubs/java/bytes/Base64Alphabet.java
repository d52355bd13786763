/*
 * Compile-only stand-in (stubs/) for a member of another library left in code that no job runs.
 */
package bytes;

public class Base64Alphabet {
    public static byte[] STANDARD;
}
