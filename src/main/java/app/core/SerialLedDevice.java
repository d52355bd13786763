package app.core;

import android.os.Build;
import android.util.Log;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import device.screen.SysfsWriter;

/**
 * Controller LEDs, driven either through the sysfs LED nodes (mode 0) or over a
 * serial port at 115200 baud, framed by 55AA at the start and 88 at the end.
 */
public class SerialLedDevice extends LedDevice {
    public final int mode;

    public SerialLedDevice(int mode) {
        // The base is always given 0, whatever mode this device uses; the mode is kept only in
        // this class's own field.
        super(0);
        this.mode = mode;
    }

    public static final Bounds fullColor = new Bounds(255, 255, 255, 255);
    public static final Bounds dimColor = new Bounds(0x01, 0x01, 0x01, 0x01);

    @Override
    public int getLedCount() {
        switch (mode) {
            case 0:
                return 1;
            default:
                return 52;
        }
    }

    /**
     * Added to each LED's brightness byte before sending; with a first field of 4 this gives 244.
     */
    public int getBrightnessOffset() {
        return 240;
    }

    public Bounds getDefaultColor() {
        return new Bounds(0x0B, 0x70, 0x70, 0x70);
    }

    @Override
    public final void apply(Bounds bounds) throws IOException {
        switch (mode) {
            case 0:
                // Each channel ends up on or off, since any scaled value above 0 writes "01".
                Bounds t1 = bounds.scale(fullColor, dimColor);
                t1.toString();
                int c = t1.left;
                // The first field drives the power LED; top, right and bottom map to red, green
                // and blue.
                SysfsWriter.write("/sys/class/leds/led_pwr/brightness", c > 0 ? "01" : "00");
                SysfsWriter.write("/sys/class/leds/ledR/brightness", t1.top > 0 ? "01" : "00");
                SysfsWriter.write("/sys/class/leds/ledG/brightness", t1.right > 0 ? "01" : "00");
                SysfsWriter.write("/sys/class/leds/ledB/brightness", t1.bottom > 0 ? "01" : "00");
                break;
            default:
                // Every LED gets the same color, so setLeds always receives exactly getLedCount()
                // entries.
                ArrayList<Bounds> colors = new ArrayList<>();
                for (int i = 0; i < getLedCount(); i++) {
                    colors.add(bounds);
                }
                this.setLeds(colors);
                break;
        }
    }

    /**
     * True when the device model is on this list, or when the controllerLED.type property says
     * TypeA.
     */
    public static boolean isTypeALedModel() {
        return Build.MODEL.equals("APPC-10XP_R23") || Build.MODEL.equals("APPC-10N-XP-SLB-R23-series") || Build.MODEL.equals("APPC-7XPL_R23") || Build.MODEL.equals("APPC-7XPLN_R23") || Build.MODEL.equals("APPC-10-XP-SLB-R23-series") || Build.MODEL.equals("APPC-7XPLN") || Build.MODEL.equals("APPC-7XPL") || Build.MODEL.equals("AT-VTP-700VL") || Build.MODEL.equals("AT-VTP-700VL-R23") || Build.MODEL.equals("AT-VTP-1000VL-BL-R23") || Build.MODEL.equals("AT-VTP-1000VL-WH-R23") || "TypeA".equals(LedDevice.getProperty("ro.controllerLED.type"));
    }

    public static boolean isTypeBLedModel() {
        return Build.MODEL.equals("APPC-10SLBe") || Build.MODEL.equals("APPC-10X-Series") || Build.MODEL.equals("APPC-10N-X-SLB-Series") || Build.MODEL.equals("APPC-10-X-SLB-Series") || Build.MODEL.equals("APPC-10XN-Series") || Build.MODEL.equals("AT-VTP-1000VL-BL") || Build.MODEL.equals("AT-VTP-1000VL-WH") || "TypeB".equals(LedDevice.getProperty("ro.controllerLED.type"));
    }

    @Override
    public final void turnOff() throws IOException {
        switch (mode) {
            default:
                apply(new Bounds(0, 0, 0, 0));
                break;
        }
    }

    @Override
    public final void setLeds(ArrayList<Bounds> _leds) throws IOException {
        switch (mode) {
            case 0:
                // Mode 0 takes exactly one color; an empty or longer list is rejected before
                // anything is written.
                if (_leds.size() != 1) {
                    throw new IllegalArgumentException("Number of LEDs provided doesn't match 1");
                }
                apply(_leds.get(0));
                break;
            default:
                if (_leds.size() != getLedCount()) {
                    throw new IllegalArgumentException("Number of LEDs provided doesn't match " + getLedCount());
                }

                // scale each LED value into the device range
                ArrayList<Bounds> leds = new ArrayList<>();
                for (Bounds l : _leds) {
                    // Scales from 0..255 into the default color's range, so a full input of 255
                    // maps to the default value.
                    Bounds t1 = l.scale(new Bounds(255, 255, 255, 255), getDefaultColor());
                    leds.add(t1);
                    t1.toString();
                }

                // The port is opened and closed on each call, so the lock keeps two frames from
                // interleaving on the wire.
                synchronized (this) {
                    if (leds.size() != getLedCount()) {
                        throw new IllegalArgumentException("Number of LEDs provided must be " + getLedCount());
                    }
                    // The serial device depends on the SoC named in Build.PRODUCT; any other board
                    // fails before the port is opened.
                    String board = Build.PRODUCT;
                    String serialPortName = null;
                    if (board.contains("rk3288")) {
                        serialPortName = "/dev/ttyS1";
                    } else if (board.contains("rk3399")) {
                        serialPortName = "/dev/ttyS4";
                    } else if (board.contains("rk3568")) {
                        serialPortName = "/dev/ttyS7";
                    }
                    if (serialPortName == null) {
                        throw new IllegalStateException("No serial port known for this platform " + board);
                    }
                    SerialPort port = null;
                    try {
                        port = new SerialPort(new File(serialPortName), 115200, 0);
                        final FileOutputStream outputStream = port.getFileOutputStream();
                        outputStream.write(LedDevice.hexToBytes("55AA"));
                        for (int i = 0; i < getLedCount(); i++) {
                            int l = leds.get(i).left;
                            int c = leds.get(i).top;
                            int r = leds.get(i).right;
                            int d = leds.get(i).bottom;
                            // Whenever two or more color channels are lit, brightness is capped at
                            // 4 before the offset is added.
                            if (((c > 0 && r > 0) || (c > 0 && d > 0) || (d > 0 && r > 0)) && l > 4) {
                                // cap the brightness when more than one channel is lit
                                l = 4;
                            }
                            l = l + getBrightnessOffset();
                            // Each LED sends four bytes in the order brightness, bottom, top,
                            // right; the & 0xFF keeps only the low byte.
                            outputStream.write(new byte[]{(byte) (l & 0xFF)});
                            outputStream.write(new byte[]{(byte) (d & 0xFF)});
                            outputStream.write(new byte[]{(byte) (c & 0xFF)});
                            outputStream.write(new byte[]{(byte) (r & 0xFF)});
                            Log.i("n", "Writing to " + serialPortName + ": " + l + "," + d + "," + c + "," + r);
                        }
                        // end of transfer
                        outputStream.write(LedDevice.hexToBytes("88"));
                        outputStream.flush();
                        outputStream.close();
                        port.close();
                    } catch (Exception | Error e) {
                        if (port != null) {
                            port.close();
                        }
                        Log.e("n", "Failed to write data to serial port due to " + e.getMessage());
                        throw new IOException("Failed to write data to serial port " + serialPortName + " due to " + e.getClass().getSimpleName() + ": " + e.getMessage());
                    }
                }
                break;
        }

    }
}
