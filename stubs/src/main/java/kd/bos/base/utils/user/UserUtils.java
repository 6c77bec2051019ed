// Stand-in for the host platform's UserUtils: user types and user names, read through the entities
// bos_usertype (id, category) and bos_user (username, usertype = type ids joined by ',').
package kd.bos.base.utils.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserUtils {
    /** All user types by id. */
    public static Map<Object, DynamicObject> getAllUserType() {
        Map<Object, DynamicObject> types = new HashMap<>();
        for (DynamicObject t : QueryServiceHelper.query("bos_usertype", "id,number,name,category", null)) {
            types.put(t.get("id"), t);
        }
        return types;
    }

    /** Ids of the user types of a category (a list the caller may change). */
    public static List<Long> getUserTypeByCategory(String category) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject t : QueryServiceHelper.query("bos_usertype", "id", new QFilter[] {new QFilter("category", "=", category)})) {
            ids.add(Long.valueOf(String.valueOf(t.get("id"))));
        }
        return ids;
    }

    /** Users whose type list holds one of these types. */
    public static QFilter getUserTypesLikeFilter(List<Long> typeIds) {
        QFilter f = null;
        for (Long id : typeIds) {
            QFilter one = new QFilter("usertype", "like", "%" + id + "%");
            f = f == null ? one : f.or(one);
        }
        return f;
    }

    /** The user's type list (usertype) from its types (usertypes: ids, or rows of the multi-select). */
    public static void parseUserType(DynamicObject user, Map<Object, DynamicObject> types) {
        Object v = user.get("usertypes");
        StringJoiner ids = new StringJoiner(",");
        if (v instanceof Iterable) {
            for (Object row : (Iterable<?>) v) {
                Object id = row instanceof DynamicObject ? ((DynamicObject) row).get("fbasedataid_id") : row;
                if (id != null) {
                    ids.add(String.valueOf(id));
                }
            }
        } else if (v != null) {
            for (String id : String.valueOf(v).split(",")) {
                if (!id.trim().isEmpty() && (types == null || types.isEmpty() || types.containsKey(Long.valueOf(id.trim())) || types.containsKey(id.trim()))) {
                    ids.add(id.trim());
                }
            }
        }
        if (ids.length() > 0) {
            user.set("usertype", ids.toString());
        }
    }

    /** Whether one of the user's types is of that category. */
    public static boolean checkUserTypeCategory(DynamicObject user, String category) {
        Object v = user.get("usertype");
        if (v == null) {
            return false;
        }
        List<Long> ofCategory = getUserTypeByCategory(category);
        for (String id : String.valueOf(v).split(",")) {
            if (!id.trim().isEmpty() && ofCategory.contains(Long.valueOf(id.trim()))) {
                return true;
            }
        }
        return false;
    }

    /** User names taken that start with the given one. */
    public static Set<String> getExistsUserNames(long userId, String name) {
        Set<String> names = new HashSet<>();
        for (DynamicObject u : QueryServiceHelper.query("bos_user", "id,username", new QFilter[] {new QFilter("username", "like", name + "%")})) {
            if (userId == 0L || !String.valueOf(userId).equals(String.valueOf(u.get("id")))) {
                names.add(String.valueOf(u.get("username")));
            }
        }
        return names;
    }

    /** The name itself if free, else the name followed by the first free number. */
    public static String getUserNameByFullPinyin(long userId, String name, Set<String> taken) {
        String n = name;
        for (int i = 1; taken.contains(n); i++) {
            n = name + i;
        }
        return n;
    }

    /** The spelling of a name as a user name: its letters and digits in lower case (no transliteration here). */
    public static String getFullSpellByName(String name) {
        return name.replaceAll("[^\\p{L}\\p{N}]", "").toLowerCase(Locale.ROOT);
    }
}
