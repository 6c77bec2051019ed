// Stand-in for the host platform's orm.util StringUtils: string emptiness and comparison checks, made as
// kd.bos.dataentity.utils.StringUtils makes them.
package kd.bos.orm.util;

public final class StringUtils {
    private StringUtils() {}

    public static boolean isEmpty(String s) {
        return kd.bos.dataentity.utils.StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return kd.bos.dataentity.utils.StringUtils.isNotEmpty(s);
    }

    public static boolean isBlank(String s) {
        return kd.bos.dataentity.utils.StringUtils.isBlank(s);
    }

    public static boolean isNotBlank(String s) {
        return kd.bos.dataentity.utils.StringUtils.isNotBlank(s);
    }

    public static boolean equals(String a, String b) {
        return kd.bos.dataentity.utils.StringUtils.equals(a, b);
    }
}
