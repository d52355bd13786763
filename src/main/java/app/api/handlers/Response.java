package app.api.handlers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * An HTTP response: a body of the given size, or of unknown size (-1) sent chunked.
 */
public final class Response {
    public final ResponseStatus status;
    public final String mimeType;
    public final InputStream data;
    public final long size;
    public final Map<String, String> lowerHeaders = new HashMap<>();
    public final HeaderMap headers = new HeaderMap(this);

    public Response(ResponseStatus status, String mimeType, InputStream data, long size) {
        this.status = status;
        this.mimeType = mimeType;
        this.data = data;
        this.size = size;
    }

    public void send(OutputStream out, boolean keepAlive) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status.code).append(' ').append(status.description).append("\r\n");
        if (mimeType != null) {
            head.append("Content-Type: ").append(mimeType).append("\r\n");
        }
        // HeaderMap headers follow Content-Type; Connection and the length line always come last.
        for (Object name : headers.keySet()) {
            head.append(name).append(": ").append(headers.get(name)).append("\r\n");
        }
        head.append("Connection: ").append(keepAlive ? "keep-alive" : "close").append("\r\n");
        // Size -1 sends the body chunked; any other size must equal the byte count that data
        // yields.
        head.append(size == -1 ? "Transfer-Encoding: chunked" : "Content-Length: " + size).append("\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        // The data stream is closed after sending, even when writing fails.
        try (InputStream in = data) {
            OutputStream body = size == -1 ? new ChunkedOutputStream(out) : out;
            byte[] buffer = new byte[16384];
            for (int read; (read = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, read);
            }
            // Only the chunked wrapper needs finishing; out itself is left open.
            if (body instanceof ChunkedOutputStream) {
                ((ChunkedOutputStream) body).finish();
            }
        }
        // Flushed, not closed, so a kept-alive connection can carry the next request.
        out.flush();
    }
}
