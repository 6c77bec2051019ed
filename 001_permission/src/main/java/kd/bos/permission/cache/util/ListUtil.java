package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * List helpers: difference of lists, splitting into batches, SQL IN lists.
 */
public class ListUtil {

    /**
     * Elements of source that are not in removed (by equals), as a new modifiable list; the
     * inputs are left unchanged. A null source gives an empty list.
     */
    public static <T> List<T> removeAll(List<T> source, List<?> removed) {
        List<T> result = source == null ? new ArrayList<>() : new ArrayList<>(source);
        if (removed != null && !removed.isEmpty()) {
            // removed.contains runs once per element, so for lists the cost grows with source size
            // times removed size.
            result.removeIf(removed::contains);
        }
        return result;
    }

    /**
     * Splits source into n sublists whose sizes differ by at most one, keeping the order; the
     * first (size % n) sublists get one more element.
     */
    public static <T> List<List<T>> averageAssign(List<T> source, int n) {
        List<List<T>> result = new ArrayList<>(n);
        int size = source == null ? 0 : source.size();
        // With n of zero, base and remainder stay zero so nothing divides by zero, and the loop
        // adds no sublists.
        int base = n <= 0 ? 0 : size / n;
        int remainder = n <= 0 ? 0 : size % n;
        int from = 0;
        for (int i = 0; i < n; i++) {
            // Example: size 7 and n 3 give base 2 and remainder 1, so ranges 0-3, 3-5 and 5-7,
            // sizes 3, 2, 2.
            int to = from + base + (i < remainder ? 1 : 0);
            // Each sublist is copied, so later changes to source do not reach the result.
            result.add(source == null ? new ArrayList<>() : new ArrayList<>(source.subList(from, to)));
            from = to;
        }
        return result;
    }

    /**
     * Quoted, comma-joined values for a SQL IN list, e.g. 'a','b'; quotes inside values are
     * doubled.
     */
    public static String getSqlList(Collection<?> values) {
        // A null element becomes the quoted text null, and an empty collection gives an empty
        // string.
        return values.stream().map(v -> "'" + String.valueOf(v).replace("'", "''") + "'")
            .collect(Collectors.joining(","));
    }
}
