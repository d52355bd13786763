/*
 * Compile-only stand-in (stubs/) for a member of another library left in code that no job runs.
 */
package reflection;

import java.lang.reflect.Method;

public class SuppressedMethod {
    public static Method method;
}
