package app.api.handlers;

import util.Counter;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.logging.Level;

/**
 * Handle one client connection.
 */
public final class ClientHandler implements Runnable {

    public final InputStream inputStream;
    public final ResponseBuilder server;
    public Thread thread;
    public final Socket socket;

    public ClientHandler(ResponseBuilder server, InputStream inputStream, Socket acceptSocket) {
        this.server = server;
        this.inputStream = inputStream;
        this.socket = acceptSocket;
    }

    @Override
    public final void run() {
        OutputStream outputStream = null;

        try {
            outputStream = this.socket.getOutputStream();
            Counter tempFileManager = new Counter(1);
            HttpSession httpSession = new HttpSession(this.server, tempFileManager, this.inputStream, outputStream, this.socket.getInetAddress());
            while (!this.socket.isClosed()) {
                httpSession.handleRequest();
            }
        } catch (Exception e) {
            if (!(e instanceof SocketException && "NanoHttpd Shutdown".equals(e.getMessage())) && !(e instanceof SocketTimeoutException)) {
                ResponseBuilder.logger.log(Level.SEVERE, "Communication with the client broken, or an bug in the handler code", e);
            }
        } finally {
            ResponseBuilder.closeResource(outputStream);
            ResponseBuilder.closeResource(this.inputStream);
            ResponseBuilder.closeResource(this.socket);
            this.server.clients.connections.remove(this);
        }
    }
}
