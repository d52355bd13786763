package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.synonor.api.ForegroundService;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * App-wide helpers; ACRA also takes this class as the app's build-config class.
 */
public final class AppUtils {
    /**
     * The same password opens the key store and its private key.
     */
    private static final char[] KEYSTORE_PASSWORD = "<keystore-password>".toCharArray();

    public static void startService(Context context) {
        Intent intent = new Intent(context, ForegroundService.class);
        intent.setAction("com.synonor.api.action.start_foreground");
        // A service started this way must call startForeground soon after, or Android stops it.
        context.startForegroundService(intent);
    }

    /**
     * True when the package is signed with the platform's certificate.
     */
    public static boolean isSigned(Context context, String packageName) {
        // Compares the package's signature with that of the "android" package; an unknown package
        // doesn't match.
        return context.getPackageManager().checkSignatures("android", packageName) == PackageManager.SIGNATURE_MATCH;
    }

    public static boolean isSystemFlagged(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            // Unknown packages give false rather than throwing.
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Reboot and shutdown need the platform signature.
     */
    public static boolean hasSystemPrivileges(Context context, String packageName) {
        // Only the signature counts here; FLAG_SYSTEM alone is not enough.
        return isSigned(context, packageName);
    }

    /**
     * The TLS context of a base64 PKCS12 key store, or null when no certificate is given.
     */
    public static SSLContext createSslContext(String certificate) throws Exception {
        if (certificate == null || certificate.isEmpty()) {
            return null;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The certificate is the whole PKCS12 file in base64; bad base64, a bad store or a wrong
        // password throws.
        keyStore.load(new ByteArrayInputStream(Base64.decode(certificate, Base64.DEFAULT)), KEYSTORE_PASSWORD);
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null trust managers and random source select the defaults.
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
        return sslContext;
    }

    /**
     * Checks that the key store can serve TLS before the caller stores it in the settings.
     */
    public static void storeCertificate(String certificate) throws Exception {
        // The context is discarded; only the exception on a bad key store matters.
        createSslContext(certificate);
    }

    public static void sendBroadcast(Context context, String action) {
        context.sendBroadcast(new Intent(action));
    }

    public static void checkOffsetAndCount(long size, long offset, long count) {
        // (offset | count) is negative when either one is; size - offset < count avoids the
        // overflow of offset + count. Size 10, offset 4, count 7 throws, since 6 < 7.
        if ((offset | count) < 0 || offset > size || size - offset < count) {
            throw new ArrayIndexOutOfBoundsException("size=" + size + " offset=" + offset + " byteCount=" + count);
        }
    }

    public static boolean permitsRequestBody(String method) {
        // Method names are compared case-sensitively.
        return !method.equals("GET") && !method.equals("HEAD");
    }
}
