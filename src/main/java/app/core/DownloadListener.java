package app.core;

/**
 * Receives the state of a download as EventPayload.download writes it.
 */
public interface DownloadListener {
}
