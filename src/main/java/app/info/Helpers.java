/*
 * Holds static helpers of several unrelated kinds, plus abstract callbacks that subclasses
 * implement. The largest helper, writeTrie, turns sorted byte sequences into a trie of ints. It
 * works by recursion: each subtree is written into a child buffer, and that buffer is appended
 * after its parent node, so a child's position can be computed before the child is written. The
 * other helpers attach suppressed exceptions, compute scrollbar values from the first and last
 * visible views, map protocol names, read the device's IPv4 address and serial, resolve theme
 * attributes and show toasts.
 */
package app.info;

import app.core.EventPayload;
import app.core.LedDevice;

import helpers.LayoutHelper;
import holders.ViewHolder;
import layout.LayoutState;
import layout.ViewUtils;
import reflection.SuppressedMethod;

import android.content.Context;
import android.os.Build;
import android.text.InputFilter;
import android.text.method.TransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Method;

public abstract class Helpers {
    public static final int DEFAULT_VALUE = 0;

    /**
     * Throws any Throwable, checked or not, without declaring it, because the cast to T is erased
     * at runtime. The RuntimeException return type lets callers write throw rethrow(e) so the
     * compiler sees that path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Adds exception to throwable's suppressed list unless both are the same object, which
     * Throwable.addSuppressed rejects. A null version or a version of 19 or more uses the direct
     * call. A lower version invokes the reflected SuppressedMethod if one was found, and otherwise
     * does nothing. Any failure, including a reflection error, is rethrown unchanged.
     */
    public static void addSuppressedSafely(
            Throwable throwable, Throwable exception) {
        try {
            if (throwable != exception) {
                Integer version = platform.SdkVersion.version;
                if (version == null || version.intValue() >= 19) {
                    throwable.addSuppressed(exception);
                } else {
                    Method method = SuppressedMethod.method;
                    if (method != null) {
                        method.invoke(throwable, exception);
                    }
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Encodes the sorted byte sequences from..to as a trie of ints written into the buffer.
    public static void writeTrie(long nodeOffset, bytes.DataBuffer writeTrie, int offset, java.util.ArrayList sequences, int from, int to, java.util.ArrayList indexes) {
        // Rejects an empty range, and any sequence shorter than offset.
        if (from >= to) {
            throw new java.lang.IllegalArgumentException("Failed requirement.");
        }
        for (int index = from; index < to; index++) {
            if (((bytes.ByteSequence) sequences.get(index)).depth()
                    < offset) {
                throw new java.lang.IllegalArgumentException("Failed requirement.");
            }
        }

        bytes.ByteSequence segment = (bytes.ByteSequence) sequences.get(from);
        bytes.ByteSequence segment2 = (bytes.ByteSequence) sequences.get(to - 1);
        int prefixIndex = -1;
        // In sorted order, a sequence that ends exactly at offset comes first. Its index becomes
        // the node's prefixIndex, the value for the path so far, and it leaves the range. Without
        // such a sequence, prefixIndex stays -1.
        if (offset == segment.depth()) {
            prefixIndex = ((Number) indexes.get(from)).intValue();
            from++;
            segment = (bytes.ByteSequence) sequences.get(from);
        }

        // If the first and last bytes at offset differ, the range branches here. A select node is
        // written: a positive count of distinct bytes, prefixIndex, each distinct byte as an
        // unsigned int, then one target int per branch.
        if (segment.byteAt(offset) != segment2.byteAt(offset)) {
            int choiceCount = 1;
            for (int index = from + 1; index < to; index++) {
                if (((bytes.ByteSequence) sequences.get(index - 1))
                        .byteAt(offset)
                        != ((bytes.ByteSequence) sequences.get(index))
                        .byteAt(offset)) {
                    choiceCount++;
                }
            }
            long bytesPerInt = 4;
            // This is the absolute int position just past this node: nodeOffset, plus the ints
            // already in this buffer, plus two header ints, plus a byte int and a target int for
            // each branch. Child nodes are laid out from here.
            long size = nodeOffset + (writeTrie.size / bytesPerInt) + 2 + (choiceCount * 2);
            writeTrie.writeInt(choiceCount);
            writeTrie.writeInt(prefixIndex);
            for (int index = from; index < to; index++) {
                byte value = ((bytes.ByteSequence) sequences.get(index))
                        .byteAt(offset);
                if (index == from || value != ((bytes.ByteSequence) sequences.get(index - 1))
                        .byteAt(offset)) {
                    writeTrie.writeInt(value & 255);
                }
            }

            bytes.DataBuffer buffer = new bytes.DataBuffer();
            while (from < to) {
                byte current = ((bytes.ByteSequence) sequences.get(from))
                        .byteAt(offset);
                int next = from + 1;
                int end = next;
                while (true) {
                    if (end < to) {
                        if (current != ((bytes.ByteSequence) sequences.get(end))
                                .byteAt(offset)) {
                            break;
                        } else {
                            end++;
                        }
                    } else {
                        end = to;
                        break;
                    }
                }
                // A branch holding one sequence that ends right after this byte stores that
                // sequence's index, which is non-negative. Any other branch stores the negated
                // absolute position of its child node, then writes that child into the child
                // buffer with this position as its nodeOffset.
                if (next == end && offset + 1 == ((bytes.ByteSequence) sequences.get(from))
                        .depth()) {
                    writeTrie.writeInt(((Number) indexes.get(from)).intValue());
                } else {
                    writeTrie.writeInt(((int) ((buffer.size / bytesPerInt) + size))
                            * (-1));
                    writeTrie(size, buffer, offset + 1, sequences, from, end, indexes);
                }
                from = end;
            }

            writeTrie.writeBuffer(buffer);
            return;
        }

        // Scan node: the range is sorted and its ends agree at offset, so all sequences share the
        // common prefix of the first and last. Example: "ab" and "ac" with indexes 0 and 1, offset
        // 0 and nodeOffset 0 give prefixLength 1 and size2 4. The ints written are -1, -1, 'a',
        // -4, then at position 4 the select node 2, -1, 'b', 'c', 0, 1.
        int minDepth = Math.min(segment.depth(), segment2.depth());
        int prefixLength = 0;
        for (int index = offset; index < minDepth && segment.byteAt(index) == segment2.byteAt(index); index++) {
            prefixLength++;
        }

        long size2 = (writeTrie.size / 4) + nodeOffset + 2 + prefixLength + 1;
        // A negative header marks a scan node of that many bytes, which tells it apart from a
        // select node's positive count.
        writeTrie.writeInt(-prefixLength);
        writeTrie.writeInt(prefixIndex);
        int prefixEnd = prefixLength + offset;
        while (offset < prefixEnd) {
            writeTrie.writeInt(segment.byteAt(offset) & 255);
            offset++;
        }

        // When one sequence is left, it must end exactly at the prefix end. Its index becomes the
        // target and no child is written.
        if (from + 1 == to) {
            if (prefixEnd != ((bytes.ByteSequence) sequences.get(from)).depth()) {
                throw new java.lang.IllegalStateException("Check failed.");
            }

            writeTrie.writeInt(((Number) indexes.get(from)).intValue());
            return;
        }

        bytes.DataBuffer buffer2 = new bytes.DataBuffer();
        writeTrie.writeInt(((int) ((buffer2.size / 4) + size2))
                * (-1));
        writeTrie(size2, buffer2, prefixEnd, sequences, from, to, indexes);
        writeTrie.writeBuffer(buffer2);
    }

    /**
     * A null closeable is ignored. With no cause, errors from close propagate. With a cause, any
     * Throwable from close is added to the cause's suppressed list and is not thrown.
     */
    public static final void closeWithSuppressed(Closeable closeable, Throwable cause) throws IOException {
        if (closeable != null) {
            if (cause == null) {
                closeable.close();
                return;
            }
            try {
                closeable.close();
            } catch (Throwable closeError) {
                addSuppressedSafely(cause, closeError);
            }
        }
    }

    /**
     * Puts null before any non-null value, and returns 0 for the same reference, including two
     * nulls. Otherwise compareTo decides, so the two arguments must be comparable with each other.
     */
    public static int compareNullable(Comparable comparable, Comparable comparable2) {
        if (comparable == comparable2) {
            return 0;
        }
        if (comparable == null) {
            return -1;
        }
        if (comparable2 == null) {
            return 1;
        }
        return comparable.compareTo(comparable2);
    }

    /**
     * Returns 0 when there are no children, no items or a missing view. In non-smooth mode it
     * counts the positions from view to view2 inclusive, so positions 3 and 7 give 5. In smooth
     * mode it returns the pixels from view's decorated start to view2's decorated end, capped at
     * the total space.
     */
    public static int computeScrollOffset(LayoutState layoutState, LayoutHelper layoutHelper, View view, View view2, ViewUtils viewUtils, boolean smoothScrollbar) {
        if (viewUtils.getChildCount() != 0 && layoutState.getItemCount() != 0 && view != null && view2 != null) {
            if (!smoothScrollbar) {
                return Math.abs(ViewUtils.getPosition(view) - ViewUtils.getPosition(view2)) + 1;
            }
            return Math.min(layoutHelper.getTotalSpace(), layoutHelper.getDecoratedEnd(view2) - layoutHelper.getDecoratedStart(view));
        }
        return 0;
    }

    /**
     * itemsBefore counts the items before the visible range: minPosition normally, or itemCount -
     * maxPosition - 1 in reverse layout. Smooth mode multiplies the average pixels per visible
     * item by that count, then adds how far view starts before the padded start. Example: 100
     * items, positions 10 to 14 spanning 500 px, a start of -30 and a padding start of 0 give 30 +
     * 100 * 10 = 1030.
     */
    public static int computeScrollExtent(LayoutState layoutState, LayoutHelper layoutHelper, View view, View view2, ViewUtils viewUtils, boolean smoothScrollbar, boolean reverseLayout) {
        if (viewUtils.getChildCount() != 0 && layoutState.getItemCount() != 0 && view != null && view2 != null) {
            int minPosition = Math.min(ViewUtils.getPosition(view), ViewUtils.getPosition(view2));
            int maxPosition = Math.max(ViewUtils.getPosition(view), ViewUtils.getPosition(view2));
            int itemsBefore = reverseLayout ? Math.max(0, (layoutState.getItemCount() - maxPosition) - 1) : Math.max(0, minPosition);
            if (!smoothScrollbar) {
                return itemsBefore;
            }
            int positionSpan = (Math.abs(ViewUtils.getPosition(view) - ViewUtils.getPosition(view2)) + 1);
            return Math.round((layoutHelper.getStartAfterPadding() - layoutHelper.getDecoratedStart(view)) + ((Math.abs(layoutHelper.getDecoratedEnd(view2) - layoutHelper.getDecoratedStart(view)) / ((float) positionSpan)) * itemsBefore));
        }
        return 0;
    }

    /**
     * Smooth mode scales the average pixel size of the visible items to all items. For example,
     * 500 px over 5 positions with 100 items gives 10000, truncated to an int.
     */
    public static int computeScrollRange(LayoutState layoutState, LayoutHelper layoutHelper, View view, View view2, ViewUtils viewUtils, boolean smoothScrollbar) {
        if (viewUtils.getChildCount() != 0 && layoutState.getItemCount() != 0 && view != null && view2 != null) {
            if (!smoothScrollbar) {
                return layoutState.getItemCount();
            }
            return (int) ((float) (layoutHelper.getDecoratedEnd(view2) - layoutHelper.getDecoratedStart(view)) / (Math.abs(ViewUtils.getPosition(view) - ViewUtils.getPosition(view2)) + 1) * layoutState.getItemCount());
        }
        return 0;
    }

    /**
     * Accepts only these exact, case-sensitive identifiers and throws IOException for any other
     * string. A null argument throws NullPointerException from equals.
     */
    public static protocols.Protocol protocolFromString(String protocol) throws IOException {
        protocols.Protocol result;
        if (protocol.equals("http/1.0")) {
            result = protocols.Protocol.HTTP_1_0;
        } else if (protocol.equals("http/1.1")) {
            result = protocols.Protocol.HTTP_1_1;
        } else if (protocol.equals("h2_prior_knowledge")) {
            result = protocols.Protocol.H2_PRIOR_KNOWLEDGE;
        } else if (protocol.equals("h2")) {
            result = protocols.Protocol.HTTP_2;
        } else if (protocol.equals("spdy/3.1")) {
            result = protocols.Protocol.SPDY_3;
        } else {
            if (!protocol.equals("quic")) {
                throw new IOException("Unexpected protocol: ".concat(
                        protocol));
            }
            result = protocols.Protocol.QUIC;
        }
        return result;
    }

    /**
     * Skips interfaces named "dummy…" and returns the first non-loopback address whose text has no
     * colon, which excludes IPv6. The result is empty if no address matches, or if the lookup
     * throws, in which case the stack trace is printed.
     */
    public static java.lang.String localIpAddress() {
        try {
            for (java.net.NetworkInterface in : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                if (in.getName().startsWith("dummy")) {
                    continue;
                }

                for (java.net.InetAddress address : java.util.Collections.list(in.getInetAddresses())) {
                    if (!address.isLoopbackAddress()) {
                        String hostAddress = address.getHostAddress();
                        if (!hostAddress.contains(":")) {
                            return hostAddress;
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * On API 28 and later it first tries Build.getSerial. If that throws, for example with a
     * SecurityException when permission is missing, it uses the Build.SERIAL field.
     */
    public static java.lang.String serialNumber() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                return Build.getSerial();
            } catch (Exception e) {
                return Build.SERIAL;
            }
        } else {
            return Build.SERIAL;
        }
    }

    public static boolean hasInputType(EditText editText) {
        // An input type of 0 is InputType.TYPE_NULL.
        return editText.getInputType() != 0;
    }

    public static void findScrollParent(android.view.inputmethod.EditorInfo editorInfo, android.view.inputmethod.InputConnection connection, android.widget.TextView textView) {
        if (connection == null || editorInfo.hintText != null) {
            return;
        }

        // Walks up to the root of the view hierarchy without acting on any parent.
        android.view.ViewParent parent = textView.getParent();
        while (parent instanceof android.view.View) {
            parent = parent.getParent();
        }

    }

    /**
     * Follows references, because resolveRefs is true. Returns null when the theme lacks the
     * attribute.
     */
    public static android.util.TypedValue resolveThemeAttribute(android.content.Context context, int attribute) {
        android.util.TypedValue typedValue = new android.util.TypedValue();
        if (context.getTheme().resolveAttribute(attribute, typedValue, true)) {
            return typedValue;
        }

        return null;
    }

    /**
     * When the attribute is missing, the message names the component given in str and the
     * attribute's resource name.
     */
    public static android.util.TypedValue requireThemeAttribute(int attribute, android.content.Context context, String str) {
        android.util.TypedValue typedValueResolveThemeAttribute = resolveThemeAttribute(context, attribute);
        if (typedValueResolveThemeAttribute != null) {
            return typedValueResolveThemeAttribute;
        }

        throw new java.lang.IllegalArgumentException(java.lang.String.format("%1$s requires a value for the %2$s attribute to be set in your app theme. You can either set the attribute in your theme or update your theme to inherit from Theme.MaterialComponents (or a descendant).", str, context.getResources().getResourceName(attribute)));
    }

    /**
     * Toast creation can throw a RuntimeException, for example on a thread without a Looper. It is
     * logged instead of propagated.
     */
    public static final void showToast(int length, Context context, String text) {
        try {
            Toast.makeText(context, text, length).show();
        } catch (RuntimeException e) {
            LedDevice.log("Could not send crash Toast", e);
        }
    }

    /**
     * None of the static helpers above call these callbacks.
     */
    public abstract void onLoaded(EventPayload event);

    public abstract void onFailed(Throwable error);

    public abstract void applyScaleOffset(ViewHolder holder, float scaleX, float scaleY);

    public abstract TransformationMethod applyTransformation(TransformationMethod method);

    public abstract InputFilter[] applyInputFilters(InputFilter[] filters);

    public abstract boolean isEnabledState();

    public abstract void setPressedState(boolean state);

    public abstract void setActiveState(boolean state);

}
