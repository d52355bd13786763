package app.core;

/**
 * One LED color: left is the brightness level, top, right and bottom are red, green and blue.
 */
public final class Bounds {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Bounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Maps each field from the range 0..from into the range 0..to, rounding to the nearest step.
     */
    public Bounds scale(Bounds from, Bounds to) {
        return new Bounds(scale(left, from.left, to.left), scale(top, from.top, to.top),
                scale(right, from.right, to.right), scale(bottom, from.bottom, to.bottom));
    }

    private static int scale(int value, int from, int to) {
        return Math.round(value * (float) to / from);
    }

    @Override
    public String toString() {
        return left + "," + top + "," + right + "," + bottom;
    }
}
