package app.api.handlers;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that will automatically send every write to the wrapped output stream
 * according to chunked transfer encoding.
 */
public final class ChunkedOutputStream extends FilterOutputStream {

    public ChunkedOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public final void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public final void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public final void write(byte[] b, int off, int len) throws IOException {
        if (len != 0) {
            this.out.write(String.format("%x\r\n", len).getBytes());
            this.out.write(b, off, len);
            this.out.write("\r\n".getBytes());
        }
    }

    public final void finish() throws IOException {
        this.out.write("0\r\n\r\n".getBytes());
    }
}
