/* Stand-in of the platform: array helpers. */
package org.selveno.utils;

import java.util.Arrays;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    /** The elements of first followed by those of second. */
    public static <T> T[] join(T[] first, T[] second) {
        T[] joined = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }
}
