/*
 * Compile-only stand-in (stubs/) for a member of another library left in code that no job runs.
 */
package androidx.lifecycle;

public enum k_2 {
    ON_PAUSE, ON_STOP
}
