package app.info;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.json.JSONObject;

public final class DeviceInfo {
    /**
     * The facts of this device and app that the REST API reports.
     */
    public static JSONObject collect(Context context) throws Exception {
        JSONObject json = new JSONObject();
        json.put("status", "OK");
        json.put("manufacturer", Build.MANUFACTURER);
        json.put("model", Build.MODEL);
        json.put("product", Build.PRODUCT);
        json.put("board", Build.BOARD);
        json.put("rom", Build.DISPLAY);
        json.put("androidVersion", Build.VERSION.RELEASE);
        json.put("sdkVersion", Build.VERSION.SDK_INT);
        json.put("serialNumber", Helpers.serialNumber());
        json.put("ipAddress", Helpers.localIpAddress());
        json.put("appVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        // Milliseconds since boot, deep sleep included.
        json.put("uptime", SystemClock.elapsedRealtime());
        return json;
    }

    /**
     * Maps a file read-only into memory, or gives null when it can't be opened.
     */
    public static MappedByteBuffer mapFile(Context context, Uri uri) {
        // The descriptor and stream close on return; the mapping stays valid after its channel
        // closes. A null descriptor throws NullPointerException, caught as a RuntimeException, so
        // the result is null.
        try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
                FileInputStream input = new FileInputStream(descriptor.getFileDescriptor())) {
            FileChannel channel = input.getChannel();
            // Files over Integer.MAX_VALUE bytes make map throw IllegalArgumentException, which
            // also gives null.
            return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public static void checkArgument(String message, boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void checkHeaderName(String name) {
        // Empty names are rejected.
        checkArgument("name is empty", !name.isEmpty());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Names allow only visible ASCII, with no space or control characters.
            checkArgument("Unexpected char " + (int) c + " at " + i + " in header name: " + name, c > ' ' && c < 127);
        }
    }

    public static void checkHeaderValue(String value, String name) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Values allow tab and printable ASCII; CR and LF are rejected because they would end
            // the header line.
            checkArgument("Unexpected char " + (int) c + " at " + i + " in " + name + " value", c == '\t' || (c >= ' ' && c < 127));
        }
    }
}
