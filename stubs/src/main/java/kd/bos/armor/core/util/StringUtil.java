// Stand-in for the host platform's kd.bos.armor.core.util.StringUtil: the non-empty string test.
package kd.bos.armor.core.util;

public class StringUtil {

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
