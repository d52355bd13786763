package app.api.handlers;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;

public final class AcceptLoop implements Runnable {
    public boolean bound;
    public IOException bindError;
    public final ResponseBuilder server;

    public AcceptLoop(ResponseBuilder server) {
        this.server = server;
        this.bound = false;
    }

    @Override
    public final void run() {
        try {
            this.server.serverSocket.bind(new InetSocketAddress(server.currentPort));
            this.bound = true;
        } catch (IOException e) {
            this.bindError = e;
            return;
        }

        do {
            try {
                Socket accept = this.server.serverSocket.accept();
                accept.setSoTimeout(5000);
                ResponseBuilder server2 = this.server;
                InputStream inputStream = accept.getInputStream();
                server2.clients.execute(new ClientHandler(server2, inputStream, accept));
            } catch (IOException e2) {
                ResponseBuilder.logger.log(Level.FINE, "Communication with the client broken", e2);
            }
        } while (!this.server.serverSocket.isClosed());

    }
}
