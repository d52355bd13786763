package app.api.handlers;

import java.io.IOException;
import java.net.InetSocketAddress;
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
                Socket socket = this.server.serverSocket.accept();
                socket.setSoTimeout(5000);
                this.server.clients.execute(new ClientHandler(this.server, socket.getInputStream(), socket));
            } catch (IOException e) {
                ResponseBuilder.logger.log(Level.FINE, "Communication with the client broken", e);
            }
        } while (!this.server.serverSocket.isClosed());

    }
}
