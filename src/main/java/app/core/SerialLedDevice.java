/*
 * Drives controller LEDs in one of two ways, chosen by mode: mode 0 switches four sysfs brightness
 * nodes on or off, and any other mode sends one serial frame holding every LED. setAllLeds and
 * setLeds call into each other by mode. In mode 0, setLeds passes its single color to setAllLeds;
 * in other modes, setAllLeds fills a list and calls setLeds. Each path therefore ends in one
 * output step. Subclasses change the frame by overriding getLedCount, getBrightnessOffset and
 * getDefaultColor, which setLeds reads on every call.
 */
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
    /**
     * Fixed at construction; 0 selects the sysfs path in every method, and any other value selects
     * the serial path.
     */
    public final int mode;

    public SerialLedDevice(int mode) {
        super(0);
        this.mode = mode;
    }

    /**
     * fullColor and dimColor are the source and target ranges for the mode-0 scale call; only
     * whether each scaled channel is above zero reaches sysfs.
     */
    public static final Bounds fullColor = new Bounds(255, 255, 255, 255);
    public static final Bounds dimColor = new Bounds(0x01, 0x01, 0x01, 0x01);

    @Override
    public int getLedCount() {
        // Mode 0 drives a single logical LED through sysfs, so setLeds in that mode accepts
        // exactly one color.
        switch (mode) {
            case 0:
                return 1;
            default:
                return 52;
        }
    }

    /**
     * Added to each LED's level just before it is written, after the multi-channel cap; for
     * example, a capped level of 4 goes out as 244.
     */
    public int getBrightnessOffset() {
        return 240;
    }

    /**
     * Target range for the scale call in setLeds; subclasses override it to change the output
     * range.
     */
    public Bounds getDefaultColor() {
        return new Bounds(0x0B, 0x70, 0x70, 0x70);
    }

    @Override
    public final void setAllLeds(Bounds color) throws IOException {
        switch (mode) {
            case 0:
                Bounds scaled = color.scale(fullColor, dimColor);
                // The level drives the power LED.
                SysfsWriter.write("/sys/class/leds/led_pwr/brightness", scaled.level > 0 ? "01" : "00");
                SysfsWriter.write("/sys/class/leds/ledR/brightness", scaled.red > 0 ? "01" : "00");
                SysfsWriter.write("/sys/class/leds/ledG/brightness", scaled.green > 0 ? "01" : "00");
                SysfsWriter.write("/sys/class/leds/ledB/brightness", scaled.blue > 0 ? "01" : "00");
                break;
            default:
                // Fills a list with the same color getLedCount times so that the size check in
                // setLeds passes; with 52 LEDs that is 52 references to one Bounds object.
                ArrayList<Bounds> colors = new ArrayList<>();
                for (int i = 0; i < getLedCount(); i++) {
                    colors.add(color);
                }
                this.setLeds(colors);
                break;
        }
    }

    /**
     * True when Build.MODEL matches one of the listed models, or when the ro.controllerLED.type
     * property reads TypeA. Calling equals on the literal keeps a null property from throwing.
     */
    public static boolean isTypeALedModel() {
        return Build.MODEL.equals("APPC-10XP_R23") || Build.MODEL.equals("APPC-10N-XP-SLB-R23-series") || Build.MODEL.equals("APPC-7XPL_R23") || Build.MODEL.equals("APPC-7XPLN_R23") || Build.MODEL.equals("APPC-10-XP-SLB-R23-series") || Build.MODEL.equals("APPC-7XPLN") || Build.MODEL.equals("APPC-7XPL") || Build.MODEL.equals("AT-VTP-700VL") || Build.MODEL.equals("AT-VTP-700VL-R23") || Build.MODEL.equals("AT-VTP-1000VL-BL-R23") || Build.MODEL.equals("AT-VTP-1000VL-WH-R23") || "TypeA".equals(LedDevice.getProperty("ro.controllerLED.type"));
    }

    /**
     * Same check as isTypeALedModel against a second model list and the TypeB property value; a
     * model in neither list with no property set gives false from both.
     */
    public static boolean isTypeBLedModel() {
        return Build.MODEL.equals("APPC-10SLBe") || Build.MODEL.equals("APPC-10X-Series") || Build.MODEL.equals("APPC-10N-X-SLB-Series") || Build.MODEL.equals("APPC-10-X-SLB-Series") || Build.MODEL.equals("APPC-10XN-Series") || Build.MODEL.equals("AT-VTP-1000VL-BL") || Build.MODEL.equals("AT-VTP-1000VL-WH") || "TypeB".equals(LedDevice.getProperty("ro.controllerLED.type"));
    }

    @Override
    public final void turnOff() throws IOException {
        // Every mode goes through setAllLeds with an all-zero color, so mode 0 writes sysfs and
        // other modes send a full serial frame.
        switch (mode) {
            default:
                setAllLeds(new Bounds(0, 0, 0, 0));
                break;
        }
    }

    @Override
    public final void setLeds(ArrayList<Bounds> colors) throws IOException {
        switch (mode) {
            case 0:
                // The size is checked before any output, so a wrong count throws
                // IllegalArgumentException without touching sysfs or the port.
                if (colors.size() != 1) {
                    throw new IllegalArgumentException("Number of LEDs provided doesn't match 1");
                }
                setAllLeds(colors.get(0));
                break;
            default:
                if (colors.size() != getLedCount()) {
                    throw new IllegalArgumentException("Number of LEDs provided doesn't match " + getLedCount());
                }

                // scale each LED value into the device range
                ArrayList<Bounds> leds = new ArrayList<>();
                for (Bounds color : colors) {
                    // Each color is scaled from the 255 range into getDefaultColor, so a subclass
                    // changes the output range just by overriding that method.
                    leds.add(color.scale(new Bounds(255, 255, 255, 255), getDefaultColor()));
                }

                // Locking on the device keeps two callers from opening the port and interleaving
                // their frames.
                synchronized (this) {
                    if (leds.size() != getLedCount()) {
                        throw new IllegalArgumentException("Number of LEDs provided must be " + getLedCount());
                    }
                    // The serial device node is picked by a substring of Build.PRODUCT. An
                    // unmatched board throws IllegalStateException before any port is opened, and
                    // because that is raised outside the try, it is not wrapped in IOException.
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
                        // The port is opened fresh at 115200 baud for each frame and closed
                        // afterwards, on success and on failure.
                        port = new SerialPort(new File(serialPortName), 115200, 0);
                        final FileOutputStream outputStream = port.getFileOutputStream();
                        outputStream.write(LedDevice.hexToBytes("55AA"));
                        // The frame is the two-byte header, four bytes per LED and the one-byte
                        // trailer: 2 + 52 × 4 + 1 = 211 bytes here.
                        for (int i = 0; i < getLedCount(); i++) {
                            int level = leds.get(i).level;
                            int red = leds.get(i).red;
                            int green = leds.get(i).green;
                            int blue = leds.get(i).blue;
                            // For example, level 9 with red and blue both above zero is written as
                            // 4 plus the offset, while a single lit channel keeps level 9.
                            if (((red > 0 && green > 0) || (red > 0 && blue > 0) || (blue > 0 && green > 0)) && level > 4) {
                                // cap the brightness when more than one channel is lit
                                level = 4;
                            }
                            level = level + getBrightnessOffset();
                            // Each LED sends four bytes in the order brightness, blue, red, green;
                            // the & 0xFF keeps only the low byte.
                            outputStream.write(new byte[]{(byte) (level & 0xFF)});
                            outputStream.write(new byte[]{(byte) (blue & 0xFF)});
                            outputStream.write(new byte[]{(byte) (red & 0xFF)});
                            outputStream.write(new byte[]{(byte) (green & 0xFF)});
                            Log.i("n", "Writing to " + serialPortName + ": " + level + "," + blue + "," + red + "," + green);
                        }
                        // end of transfer
                        outputStream.write(LedDevice.hexToBytes("88"));
                        outputStream.flush();
                        outputStream.close();
                        port.close();
                    } catch (Exception | Error e) {
                        // Any Exception or Error while opening or writing is caught here. The port
                        // is closed if it was opened, and the failure is rethrown as an
                        // IOException naming the port and the original exception type.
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
