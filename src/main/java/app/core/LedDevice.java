package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import app.info.Helpers;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The LED strip of the panel, and the small device helpers its callers share.
 */
public abstract class LedDevice {
    /**
     * Set by getInstance; it stays null on models with no known LEDs, so every call checks the
     * model again.
     */
    public static LedDevice instance;
    public final int type;

    public LedDevice(int type) {
        this.type = type;
    }

    public abstract int getLedCount();

    /**
     * Sets every LED to one color.
     */
    public abstract void setAllLeds(Bounds color) throws IOException;

    public abstract void turnOff() throws IOException;

    /**
     * Sets each LED to its own color, one color for each of getLedCount() LEDs.
     */
    public abstract void setLeds(ArrayList<Bounds> colors) throws IOException;

    /**
     * The LEDs of this device model, or null when the model has none known; one instance is
     * shared so that frames to the port don't interleave.
     */
    public static synchronized LedDevice getInstance() {
        if (instance == null) {
            // Type A is checked first; the type B model gets the large device.
            if (SerialLedDevice.isTypeALedModel()) {
                instance = new SerialLedDevice(1);
            } else if (SerialLedDevice.isTypeBLedModel()) {
                instance = new SerialLedDeviceLarge(1);
            }
        }
        return instance;
    }

    public static void showDialog(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Shows a toast from any thread.
     */
    public static void showMessage(Context context, String message) {
        Log.i("LedDevice", message);
        // Toasts must be shown on the main thread, so the toast is posted there and callers on any
        // thread can use this.
        new Handler(Looper.getMainLooper()).post(() -> Helpers.showToast(Toast.LENGTH_LONG, context, message));
    }

    /**
     * Records the power state the device goes to: 1 awake, 2 asleep.
     */
    public static void setPowerState(Context context, int state) {
        putSettingsInt(context, "power_state", state);
    }

    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // The & 0xFF keeps negative bytes at two digits: -1 gives "FF".
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    public static byte[] hexToBytes(String hex) {
        // "0aFF" gives {10, -1}; with an odd length the last char is dropped, and non-hex text
        // throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static void setSystemProperty(String key, String value) {
        try {
            // SystemProperties is reached by reflection; a failure, such as an exception thrown by
            // the call itself, is rethrown as IllegalStateException with its cause.
            Class.forName("android.os.SystemProperties").getMethod("set", String.class, String.class).invoke(null, key, value);
        } catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new IllegalStateException("Failed to set " + key + ": " + cause.getMessage(), cause);
        }
    }

    public static String getProperty(String key) {
        try {
            return (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
        } catch (ReflectiveOperationException e) {
            // A reflection failure reads as "", the same as an unset property.
            return "";
        }
    }

    public static void setSettingsInt(Context context, String name, int value) {
        putSettingsInt(context, name, value);
    }

    public static void putSettingsInt(Context context, String name, int value) {
        // Writing Settings.System needs the WRITE_SETTINGS permission.
        Settings.System.putInt(context.getContentResolver(), name, value);
    }

    public static int getSettingsInt(Context context, String name) {
        // A missing setting reads as 0.
        return Settings.System.getInt(context.getContentResolver(), name, 0);
    }

    public static float getSettingFloat(Context context, String name) {
        return Settings.System.getFloat(context.getContentResolver(), name, 0f);
    }

    public static void log(String message, Throwable e) {
        Log.w("LedDevice", message, e);
    }
}
