/*
 * Compile-only stand-in (stubs/) for a member of another library left in code that no job runs.
 */
package com.google.android.material.textfield;

import android.view.View;

public class TextInputLayout {
    public View d;
}
