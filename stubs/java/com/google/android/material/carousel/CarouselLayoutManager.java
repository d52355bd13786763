/*
 * Compile-only stand-in (stubs/) for a member of another library left in code that no job runs.
 */
package com.google.android.material.carousel;

public class CarouselLayoutManager {
    public void M() {
    }
}
