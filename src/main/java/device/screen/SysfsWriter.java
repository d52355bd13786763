package device.screen;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;

/**
 * Writes device nodes such as those under /sys.
 */
public final class SysfsWriter {
    public static void write(String path, String value) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Bytes in the platform default charset, written as given with no trailing newline.
            out.write(value.getBytes());
        }
    }

    /**
     * Emoji metadata is not read by this app.
     */
    public static N.b_2 readMetadata(MappedByteBuffer buffer) {
        // Always throws; no caller ever gets a result.
        throw new UnsupportedOperationException("Emoji metadata is not supported");
    }
}
