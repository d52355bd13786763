/*
 * Compile-only stand-in (stubs/) for a member of another library left in code that no job runs.
 */
package platform;

public class SdkVersion {
    public static Integer version;
}
