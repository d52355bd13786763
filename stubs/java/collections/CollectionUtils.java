/*
 * Stand-in (stubs/) for another library's array helpers, handing on to java.util.Arrays.
 */
package collections;

import java.util.Arrays;
import java.util.List;

public final class CollectionUtils {
    public static <T> List<T> asList(T[] array) {
        return Arrays.asList(array);
    }

    public static byte[] copyOf(byte[] array, int length) {
        return Arrays.copyOf(array, length);
    }
}
