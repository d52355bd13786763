package android_serialport_api;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in (stubs/) for the serial port device: what is sent to the port goes to a file under
 * java.io.tmpdir named after the port (ttyS1 for /dev/ttyS1), never to the device node.
 */
public final class SerialPort {
    private final FileOutputStream output;

    /**
     * Ignores baudRate and flags; the library's port is opened with them.
     */
    public SerialPort(File device, int baudRate, int flags) throws IOException {
        this.output = new FileOutputStream(new File(System.getProperty("java.io.tmpdir"), device.getName()));
    }

    public FileOutputStream getFileOutputStream() {
        return output;
    }

    public void close() throws IOException {
        output.close();
    }
}
