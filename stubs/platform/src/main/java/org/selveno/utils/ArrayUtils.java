/* Stand-in of the platform: array helpers. */
package org.selveno.utils;

import java.util.Arrays;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    /** The elements of first followed by those of second, in an array of the wider of their element types. */
    @SuppressWarnings("unchecked")
    public static <T> T[] join(T[] first, T[] second) {
        Class<?> type = first.getClass().getComponentType();
        if (!type.isAssignableFrom(second.getClass().getComponentType())) {
            type = second.getClass().getComponentType();
        }
        T[] joined = Arrays.copyOf(first, first.length + second.length, (Class<T[]>) type.arrayType());
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }
}
