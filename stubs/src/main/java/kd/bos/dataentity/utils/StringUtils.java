// Stand-in for the host platform's dataentity.utils StringUtils: string emptiness and comparison checks.
package kd.bos.dataentity.utils;

public final class StringUtils {
    private StringUtils() {}

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    /** A value is blank when null or its text is blank. */
    public static boolean isBlank(Object o) {
        return o == null || o.toString().isBlank();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean isNotNull(String s) {
        return s != null && !s.isBlank() && !"null".equals(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String getEmpty() {
        return "";
    }

    public static String join(Object[] items, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; items != null && i < items.length; i++) {
            sb.append(i > 0 ? sep : "").append(items[i]);
        }
        return sb.toString();
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }
}
