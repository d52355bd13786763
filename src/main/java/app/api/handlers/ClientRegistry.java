package app.api.handlers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The open client connections of the server, each served on its own thread.
 */
public final class ClientRegistry {
    public final List<ClientHandler> connections = Collections.synchronizedList(new ArrayList<>());
    public long requestCount;

    public ClientRegistry(long requestCount) {
        this.requestCount = requestCount;
    }

    public void execute(ClientHandler client) {
        // The count is raised before naming, so a registry built with 0 names its first thread
        // "#1".
        Thread thread = new Thread(client, "NanoHttpd Request Processor (#" + ++requestCount + ")");
        // Daemon threads don't keep the JVM alive once the server stops.
        thread.setDaemon(true);
        // The thread is set and the client registered before start, so both are in place when the
        // handler runs.
        client.thread = thread;
        connections.add(client);
        thread.start();
    }
}
