package app.core;

/**
 * One LED color: its brightness level, then red, green and blue.
 */
public final class Bounds {
    public int level;
    public int red;
    public int green;
    public int blue;

    public Bounds(int level, int red, int green, int blue) {
        this.level = level;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    /**
     * Maps each field from the range 0..from into the range 0..to, rounding to the nearest step.
     */
    public Bounds scale(Bounds from, Bounds to) {
        return new Bounds(scale(level, from.level, to.level), scale(red, from.red, to.red),
                scale(green, from.green, to.green), scale(blue, from.blue, to.blue));
    }

    private static int scale(int value, int from, int to) {
        // Float math, then rounding: 128 scaled from 255 to 100 is 50.2, which gives 50. A from of
        // 0 gives 0 for a value of 0 and Integer.MAX_VALUE for a positive value.
        return Math.round(value * (float) to / from);
    }

    @Override
    public String toString() {
        // Comma-separated in field order, e.g. "3,255,0,128".
        return level + "," + red + "," + green + "," + blue;
    }
}
