package app.logging;

import app.api.handlers.ServerSocketFactory;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * The server's factories by kind: 1 makes its plain server sockets, 2 stands for the temp-file
 * managers (util.Counter) of its requests.
 */
public final class ServerLog implements ServerSocketFactory {
    public final int kind;

    public ServerLog(int kind) {
        this.kind = kind;
    }

    @Override
    public ServerSocket createServerSocket() throws IOException {
        return new ServerSocket();
    }
}
