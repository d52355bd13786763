/*
 * Compile-only stand-in (stubs/) for a member of another library left in code that no job runs.
 */
package com.google.android.material.sidesheet;

public class SideSheetBehavior {
    public M.e_2 i;
    public int h;

    public void r(int state) {
    }
}
