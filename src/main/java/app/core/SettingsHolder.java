package app.core;

import android.content.Context;
import android.preference.PreferenceManager;

import app.api.handlers.ServerSocketFactory;

import java.io.IOException;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Holds a value by kind: (context, 0) holds the holder of the app's settings, (context, 1) the
 * app's SharedPreferences, and (kind, factory) the TLS factory that makes the server's sockets.
 */
public final class SettingsHolder implements ServerSocketFactory {
    public final Object value;

    public SettingsHolder(Context context, int kind) {
        // Kind 0 wraps a kind-1 holder, so its value.value is the SharedPreferences; every other
        // kind holds the SharedPreferences directly.
        this.value = kind == 0 ? new SettingsHolder(context, 1) : PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The kind is not used.
     */
    public SettingsHolder(int kind, SSLServerSocketFactory factory) {
        this.value = factory;
    }

    @Override
    public ServerSocket createServerSocket() throws IOException {
        // Works only on holders built with a factory; any other holder throws ClassCastException.
        return ((SSLServerSocketFactory) value).createServerSocket();
    }
}
