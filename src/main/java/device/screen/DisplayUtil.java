/*
 * Static helpers drive the device's screen and system UI through sysfs and proc file writes,
 * system properties, Settings values, broadcasts and reflection on StatusBarManager and
 * PowerManager, choosing a settings key by API level. setSystemBars first reads
 * isSystemBarVisible, so nothing is written when the bars are already in the requested state. The
 * instance methods wrap View alpha and the view flags field, and keep static flags so that a
 * missing transition-alpha method or a failed field lookup is tried once and then skipped. The
 * remaining helpers stand alone: progression alignment, clamping, MIME lookup, TLS name parsing,
 * public-key pin hashing and reading a Reader into a string.
 */
package device.screen;

import app.core.AppUtils;

import app.core.LedDevice;

import tls.TlsVersion;

import android.app.StatusBarManager;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.synonor.api.ForegroundService;

import bytes.Base64Alphabet;
import bytes.Segment;

import text.TextCharsets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Locale;

public abstract class DisplayUtil {
    public static final int ZERO = 0;
    /**
     * Shared by getAlphaCompat and setAlphaCompat across all instances; the first
     * NoSuchMethodError from either clears it, and every later call then uses plain
     * getAlpha/setAlpha.
     */
    public static boolean alphaApiAvailable = true;
    /**
     * Cached reflective handle on View's flags field; it stays null if the lookup failed.
     */
    public static Field viewFlagsField;
    /**
     * Set after the first lookup attempt, whether or not it succeeded, so the reflective lookup is
     * never repeated.
     */
    public static boolean viewFlagsFieldLoaded;

    public static void setScreenBacklight(Context context, boolean on) throws IOException {
        // On writes the stored screen_brightness setting; off writes 0. Write errors propagate as
        // IOException.
        SysfsWriter.write("/sys/devices/platform/backlight/backlight/backlight/brightness", String.valueOf(on ? LedDevice.getSettingsInt(context, Settings.System.SCREEN_BRIGHTNESS) : 0));
    }

    public static void setSystemBarButtons(ForegroundService service, boolean visible) {
        try {
            StatusBarManager statusBarManager = (StatusBarManager) service.getSystemService("statusbar");
            // getMethod resolves a public method on the runtime class taking a primitive boolean
            // (Boolean.TYPE), not a Boolean object.
            Method method = statusBarManager.getClass().getMethod("setDisabledForSetup", Boolean.TYPE);
            // Visible buttons take the bar out of setup mode. Any reflection failure is logged and
            // swallowed, so the status bar keeps its previous state.
            method.invoke(statusBarManager, !visible);
            return;
        }
        catch (Exception e) {
            Log.e("d", "Failed setting status bar in setup mode due to " + e.getMessage());
            e.printStackTrace();
            return;
        }
    }

    public static void setSystemBars(ForegroundService service, boolean visible) {
        // Returns early when the bars already match, so the property, the setting and the
        // broadcast are only sent on a real change.
        if (visible == isSystemBarVisible(service)) return;
        // API 31 and up, and below API 30, both use the property plus the systembar_hide setting
        // and differ only in the broadcast action; API 30 writes only the hide_bar setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            LedDevice.setSystemProperty("persist.sys.hideStatusBar", visible ? "false" : "true");
            LedDevice.putSettingsInt(service, "systembar_hide", visible ? 0 : 1);
            AppUtils.sendBroadcast(service, "android.intent.action.HIDE_SHOW_BAR");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            LedDevice.putSettingsInt(service, "hide_bar", visible ? 0 : 1);
            return;
        }
        LedDevice.setSystemProperty("persist.sys.hideStatusBar", visible ? "false" : "true");
        LedDevice.putSettingsInt(service, "systembar_hide", visible ? 0 : 1);
        AppUtils.sendBroadcast(service, "action.HIDE_SHOW_STATUSBAR");
    }

    public float getAlphaCompat(View view) {
        if (DisplayUtil.alphaApiAvailable) {
            try {
                // The transition alpha is tried first; if the method is missing on this platform,
                // the fallback below reads the ordinary alpha instead.
                return view.getTransitionAlpha();
            }
            catch(NoSuchMethodError e) {
                DisplayUtil.alphaApiAvailable = false;
            }
        }
        return view.getAlpha();
    }

    public abstract int getBehaviorGravity(CoordinatorLayout layout);

    public abstract int getDefaultGravity();

    public abstract float getFloatForIndex(int index);

    public abstract int getHeightCompat();

    public abstract int getMarginStart(ViewGroup.MarginLayoutParams params);

    public abstract int getPaddingEnd();

    public abstract int getPaddingStart();

    public abstract int getViewState(View view);

    public abstract int getWidthCompat();

    public abstract boolean isValidAlpha(float alpha);

    public abstract boolean isViewLaidOut(View view);

    public abstract boolean isWithinRange(float value, float range);

    public abstract void setLayoutMode(int mode);

    public abstract void setMarginsRelative(ViewGroup.MarginLayoutParams params, int start, int end);

    public void setAlphaCompat(View view, float alpha) {
        if (DisplayUtil.alphaApiAvailable) {
            try {
                view.setTransitionAlpha(alpha);
                return;
            }
            catch(NoSuchMethodError e) {
                DisplayUtil.alphaApiAvailable = false;
            }
        }

        view.setAlpha(alpha);
    }

    public abstract boolean setAlphaNative(View view, float alpha);

    public abstract void setTypefaceStyle(Typeface typeface, boolean bold);

    public void setViewVisibilityBits(View view, int visibility) {
        if(!DisplayUtil.viewFlagsFieldLoaded) {
            try {
                // Looked up on View.class with getDeclaredField because the field is not public;
                // setAccessible is needed before getInt/setInt.
                DisplayUtil.viewFlagsField = View.class.getDeclaredField("mViewFlags");
                DisplayUtil.viewFlagsField.setAccessible(true);
            }
            catch(NoSuchFieldException e) {
                Log.i("ViewUtilsApi19", "fetchViewFlagsField: ");
            }

            DisplayUtil.viewFlagsFieldLoaded = true;
        }

        Field field = DisplayUtil.viewFlagsField;
        // If the lookup failed, the call does nothing; an IllegalAccessException below is also
        // ignored, leaving the flags unchanged.
        if(field != null) {
            try {
                int flags = field.getInt(view);
                // Replace the visibility bits (0xc) of the view flags
                DisplayUtil.viewFlagsField.setInt(view, flags & -13 | visibility);
            }
            catch(IllegalAccessException e) {
            }
        }
    }

    // Last element of the progression from start towards end with the given step
    public static final int alignToStep(int start, int end, int step) {
        // With a positive step the result is end minus the distance from end back to the last
        // value congruent to start. Example: start 0, end 10, step 3 gives endMod 1, startMod 0,
        // diff 1, result 9 (0, 3, 6, 9).
        if(step > 0) {
            if(start < end) {
                int endMod = end % step;
                // Java's % keeps the sign of the dividend, so negative operands are shifted into
                // 0..step-1 before they are compared.
                if(endMod < 0) {
                    endMod += step;
                }

                int startMod = start % step;
                if(startMod < 0) {
                    startMod += step;
                }

                int diff = (endMod - startMod) % step;
                if(diff < 0) {
                    diff += step;
                }

                // A start of 1 with end 10 and step 3 gives diff 0, so end itself is returned
                // because it lies on the progression.
                return end - diff;
            }
        }
        else if(step >= 0) {
            throw new IllegalArgumentException("Step is zero.");
        }
        else {
            // Mirror case for a negative step: the result is end plus the distance up to the next
            // value congruent to start. Example: start 10, end 0, step -3 gives startMod 1, endMod
            // 0, diff 1, result 1 (10, 7, 4, 1).
            if(start > end) {
                int negStep = -step;
                int startMod = start % negStep;
                if(startMod < 0) {
                    startMod += negStep;
                }

                int endMod = end % negStep;
                if(endMod < 0) {
                    endMod += negStep;
                }

                int diff = (startMod - endMod) % negStep;
                if(diff < 0) {
                    diff += negStep;
                }

                return diff + end;
            }
        }

        // Reached when start is already at or past end in the direction of the step; end is
        // returned unchanged.
        return end;
    }

    public static int clampInt(int value, int min, int max) {
        // Values below min return min and values above max return max. Example: clampInt(300, 0,
        // 255) returns 255.
        if(value >= min) {
            if(value > max) {
                return max;
            }

            return value;
        }

        return min;
    }

    public static int getMaxScreenBrightness(ForegroundService service) {
        PowerManager powerManager = (PowerManager)service.getSystemService(Context.POWER_SERVICE);
        if(powerManager != null) {
            // Scans the runtime PowerManager class for a field named BRIGHTNESS_ON and reads it
            // reflectively; 255 is returned when the service is null, the field is absent or
            // access is refused.
            Field[] fields = powerManager.getClass().getDeclaredFields();
            int count = fields.length;
            int index;
            for(index = 0; index < count; ++index) {
                Field field = fields[index];
                if(field.getName().equals("BRIGHTNESS_ON")) {
                    field.setAccessible(true);
                    try {
                        return ((Integer)field.get(powerManager)).intValue();
                    }
                    catch(IllegalAccessException e) {
                        int defaultBrightness = 255;
                        Log.e("d", "Failed to get max screen brightness value, use default");
                        return defaultBrightness;
                    }
                }
            }
        }

        return 255;
    }

    public static boolean isSystemBarVisible(ForegroundService service) {
        boolean visible = true;
        boolean atLeastApi31 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
        if(atLeastApi31) {
            // A stored value above 0 means hidden. API 30 reads hide_bar, and every other level
            // reads systembar_hide, matching the keys that setSystemBars writes.
            if(LedDevice.getSettingsInt(service, "systembar_hide") <= 0) return visible;
            return false;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if(LedDevice.getSettingsInt(service, "hide_bar") <= 0) return visible;
            return false;
        }

        if(LedDevice.getSettingsInt(service, "systembar_hide") <= 0) return visible;
        return false;
    }

    public static String getMimeType(Uri uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String mimeType;
        if(extension != null) {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            Locale locale = Locale.ROOT;
            // Locale.ROOT keeps the lowercasing independent of the device locale, so "file.JSON"
            // looks up "json"; json gets its own fallback when the platform map has no entry.
            String lowerExtension = extension.toLowerCase(locale);
            mimeType = mimeTypeMap.getMimeTypeFromExtension(lowerExtension);
            if(mimeType == null && "json".equals(lowerExtension)) {
                mimeType = "application/json";
            }
        }
        else {
            mimeType = null;
        }

        // An unknown or absent extension falls back to the generic binary type instead of
        // returning null.
        if(mimeType == null) {
            return "application/octet-stream";
        }

        return mimeType;
    }

    public static TlsVersion parseTlsVersion(String javaName) {
        // The hash code only picks a candidate case; equals confirms the exact name, so a
        // colliding string falls through to the exception. A null name throws NullPointerException
        // from hashCode.
        switch(javaName.hashCode()) {
            case 79201641: {
                if(!javaName.equals("SSLv3")) {
                    break;
                }

                return TlsVersion.SSL_3_0;
            }
            case 79923350: {
                if(!javaName.equals("TLSv1")) {
                    break;
                }

                return TlsVersion.TLS_1_0;
            }
            case -503070503: {
                if(!javaName.equals("TLSv1.1")) {
                    break;
                }

                return TlsVersion.TLS_1_1;
            }
            case -503070502: {
                if(!javaName.equals("TLSv1.2")) {
                    break;
                }

                return TlsVersion.TLS_1_2;
            }
            case -503070501: {
                if(!javaName.equals("TLSv1.3")) {
                    break;
                }

                return TlsVersion.TLS_1_3;
            }
        }

        throw new IllegalArgumentException("Unexpected TLS version: " + javaName);
    }

    public static String sha256Pin(X509Certificate certificate) throws NoSuchAlgorithmException {
        StringBuilder builder = new StringBuilder("sha256/");
        Segment empty = Segment.EMPTY;
        // The pin covers the encoded public key, not the whole certificate, so it stays valid when
        // a certificate is reissued with the same key.
        byte[] encoded = certificate.getPublicKey().getEncoded();
        int length = encoded.length;
        long size = ((long)encoded.length);
        int index = 0;
        AppUtils.checkOffsetAndCount(size, 0, length);
        byte[] keyBytes = Arrays.copyOf(encoded, length);
        Segment keySegment = new Segment(keyBytes);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(keyBytes, 0, keySegment.size());
        byte[] hash = digest.digest();
        new Segment(hash);
        byte[] map = Base64Alphabet.STANDARD;
        // Base64-encode the hash, three input bytes to four output characters
        byte[] out = new byte[(hash.length + 2) / 3 * 4];
        // end is the largest multiple of 3 that fits; for a 32-byte SHA-256 hash, end is 30, the
        // loop fills 40 of the 44 output bytes, and the 2 leftover bytes take the case 2 path.
        int end = hash.length - hash.length % 3;
        int outIndex = 0;
        while(index < end) {
            byte b0 = hash[index];
            byte b1 = hash[index + 1];
            byte b2 = hash[index + 2];
            index += 3;
            out[outIndex] = map[(b0 & 255) >> 2];
            out[outIndex + 1] = map[(b0 & 3) << 4 | (b1 & 255) >> 4];
            out[outIndex + 2] = map[(b1 & 15) << 2 | (b2 & 255) >> 6];
            out[outIndex + 3] = map[b2 & 63];
            outIndex += 4;
        }

        // One leftover byte yields two characters plus two padding bytes; two leftover bytes yield
        // three characters plus one padding byte. With zero leftover bytes nothing is added.
        switch(hash.length - end) {
            case 1: {
                byte b0 = hash[index];
                out[outIndex] = map[(b0 & 255) >> 2];
                out[outIndex + 1] = map[(b0 & 3) << 4];
                out[outIndex + 2] = 61;
                out[outIndex + 3] = 61;
                break;
            }
            case 2: {
                byte b0 = hash[index];
                byte b1 = hash[index + 1];
                out[outIndex] = map[(b0 & 255) >> 2];
                out[outIndex + 1] = map[(b0 & 3) << 4 | (b1 & 255) >> 4];
                out[outIndex + 2] = map[(b1 & 15) << 2];
                out[outIndex + 3] = 61;
                break;
            }
        }

        Charset charset = TextCharsets.DEFAULT;
        return builder.append(new String(out, charset)).toString();
    }

    public static final String readAllText(Reader reader) throws IOException {
        StringWriter buffer = new StringWriter();
        char[] chars = new char[8192];
        // Reads in 8192-char chunks until read returns -1; a read of 0 chars writes nothing and
        // loops. The reader is left open, so closing it is up to the caller.
        int read = reader.read(chars);
        while(true) {
            if(read < 0) {
                break;
            }
            buffer.write(chars, 0, read);
            read = reader.read(chars);
        }

        String text = buffer.toString();
        return text;
    }

    public static void setTouchEnabled(boolean enabled) throws IOException {
        String touchEnable;
        // The property is written before the file, so it is already changed if opening or writing
        // the file throws.
        LedDevice.setSystemProperty("persist.sys.touchenable", enabled ? "true" : "false");
        if(enabled) {
            touchEnable = "1";
        } else {
            touchEnable = "0";
        }

        File touchControlFile = new File("/proc/znd/TouchEnable");
        // The stream opens without append, so each call replaces the file content with a single
        // "1" or "0"; try-with-resources closes the stream even when the write fails.
        try (FileOutputStream touchStream = new FileOutputStream(touchControlFile, false)) {
            touchStream.write(touchEnable.getBytes());
        }
    }
}
