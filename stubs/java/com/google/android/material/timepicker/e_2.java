/*
 * Compile-only stand-in (stubs/) for a member of another library left in code that no job runs.
 */
package com.google.android.material.timepicker;

public class e_2 {
    public void f() {
    }
}
