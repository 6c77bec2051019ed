// Stand-in for the host platform's ArrayUtils: array checks and collection-to-array.
package kd.bos.dataentity.utils;

import java.util.Collection;

public final class ArrayUtils {
    private ArrayUtils() {}

    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }

    public static boolean isNotEmpty(Object[] a) {
        return !isEmpty(a);
    }

    @SafeVarargs
    public static <T> T[] toArray(T... items) {
        return items;
    }

    public static Object[] toArray(Collection<?> items) {
        return items.toArray();
    }
}
