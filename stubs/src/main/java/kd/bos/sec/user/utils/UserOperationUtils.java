// Stand-in for the host platform's kd.bos.sec.user.utils.UserOperationUtils: a user name made from a full pinyin,
// numbered ("li", "li1", "li2", ...) until it differs from the names already taken.
package kd.bos.sec.user.utils;

import java.util.Collection;

public class UserOperationUtils {

    public static String getUserNameByFullPinyin(long userId, String fullPinyin, Collection<String> existNames) {
        String base = fullPinyin == null ? "" : fullPinyin.replaceAll("[^A-Za-z0-9_.]", "").toLowerCase();
        String name = base;
        for (int i = 1; existNames != null && existNames.contains(name); i++) {
            name = base + i;
        }
        return name;
    }
}
