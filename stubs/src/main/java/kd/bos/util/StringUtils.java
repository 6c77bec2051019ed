// Stand-in for the host platform's kd.bos.util.StringUtils: the null/empty/blank string tests the parts call.
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** Blank: null, empty or only whitespace; any other object is tested on its text. */
    public static boolean isBlank(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    /** Not null: neither null, empty, nor the text "null" (what String.valueOf(null) gives). */
    public static boolean isNotNull(String s) {
        return !isEmpty(s) && !"null".equalsIgnoreCase(s.trim());
    }

    public static String getEmpty() {
        return "";
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
