/*
 * Variant of SerialLedDevice with 54 LEDs regardless of mode, no added brightness offset and its
 * own scaling target, so setLeds sends a 219-byte frame.
 */
package app.core;

public final class SerialLedDeviceLarge extends SerialLedDevice {
    public static final int defaultMode = 0;

    public SerialLedDeviceLarge(int mode) {
        super(mode);
    }

    @Override
    public final int getBrightnessOffset() {
        return 0;
    }

    @Override
    public final Bounds getDefaultColor() {
        return new Bounds(0x01, 0xFF, 0xFF, 0xFF);
    }

    @Override
    public final int getLedCount() {
        return 54;
    }
}
