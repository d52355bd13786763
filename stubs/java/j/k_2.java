/*
 * Compile-only stand-in (stubs/) for a member of another library left in code that no job runs.
 */
package j;

import java.util.HashMap;

public class k_2 extends HashMap {
}
