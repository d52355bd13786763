package app.api.handlers;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Creates the server socket the server listens on.
 */
public interface ServerSocketFactory {

    public ServerSocket createServerSocket() throws IOException;
}
