/*
 * Static pass-throughs to framework calls that exist only on newer Android releases: recording a
 * view's styleable attribute data, building WindowInsets by type, and turning on TLS session
 * tickets. To build insets, callers get a builder from copyInsetsBuilder or createInsetsBuilder,
 * apply the setters, then build it themselves.
 */
package app.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Insets;
import android.net.ssl.SSLSockets;
import android.util.AttributeSet;
import android.view.WindowInsets;

import androidx.recyclerview.widget.RecyclerView;

import javax.net.ssl.SSLSocket;

public abstract class WindowInsetsHelper {
    public static void saveStyleableAttributes(RecyclerView view, Context context, int[] styleable, AttributeSet attrs, TypedArray array, int defStyleAttr) {
        // Passes 0 as the default style resource, so only defStyleAttr is recorded as the style
        // source.
        view.saveAttributeDataForStyleable(context, styleable, attrs, array, defStyleAttr, 0);
    }

    public static WindowInsets.Builder copyInsetsBuilder(WindowInsets insets) {
        // Starts from the given insets, so each setter replaces one inset type and the others are
        // kept.
        return new WindowInsets.Builder(insets);
    }

    public static WindowInsets.Builder createInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static void setTappableElementInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setTappableElementInsets(insets);
    }

    public static void setMandatorySystemGestureInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setMandatorySystemGestureInsets(insets);
    }

    public static void setSystemGestureInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemGestureInsets(insets);
    }

    public static void setSystemWindowInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }

    public static void setStableInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }

    public static void enableSessionTickets(SSLSocket socket) {
        // The platform accepts only its own SSL socket implementations here and throws
        // IllegalArgumentException for others.
        SSLSockets.setUseSessionTickets(socket, true);
    }
}
