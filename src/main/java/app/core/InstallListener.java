package app.core;

/**
 * Receives the state of an installation as EventPayload.install writes it.
 */
public interface InstallListener {
}
