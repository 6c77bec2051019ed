// Stand-in for the host platform's RunModeServiceHelper: the product run mode's blacklists (what the run mode
// hides): the apps and clouds the platform parameters runmode.blacklist.app / runmode.blacklist.cloud list (ids,
// comma separated, in t_standin_param) and the entities of t_meta_entity_blacklist (fentityid = the entity number;
// an entity's id is its t_meta_entitydesign fid). Lists come as the callers put them into SQL: quoted and comma
// separated ('A','B'), "" when the blacklist is empty.
package kd.bos.servicehelper.runmode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.service.PlatformQuery;

public class RunModeServiceHelper {

    public static String getAppIdFromBlacklist() {
        return quoted(param("runmode.blacklist.app"));
    }

    public static String getCloudIdsFromBlackList() {
        return quoted(param("runmode.blacklist.cloud"));
    }

    public static String getEntityIdFromBlacklist() {
        return quoted(new ArrayList<>(getAllEntityBlacklist().keySet()));
    }

    /** The blacklisted entities of the app of that number (its own entities, and those it uses). */
    public static String getEntityNumFromBlacklist(String appNumber) {
        return quoted(PlatformQuery.strings("SELECT DISTINCT b.fentityid FROM t_meta_entity_blacklist b JOIN t_meta_bizapp a ON a.fnumber = ?"
                + " WHERE EXISTS (SELECT 1 FROM t_meta_entitydesign e WHERE e.fnumber = b.fentityid AND (e.fbizappid = a.fid"
                + " OR EXISTS (SELECT 1 FROM t_meta_bizunitrelform r WHERE r.fformid = e.fid AND r.fbizappid = a.fid)))"
                + " OR EXISTS (SELECT 1 FROM t_meta_mainentityinfo m WHERE m.fid = b.fentityid AND m.fbizappid = a.fid)"
                + " ORDER BY b.fentityid", appNumber));
    }

    /** Entity id → entity number of every blacklisted entity (the number stands for the id of an entity without design). */
    public static Map<String, String> getAllEntityBlacklist() {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map<String, Object> row : PlatformQuery.rows("SELECT COALESCE(e.fid, b.fentityid) fid, b.fentityid FROM t_meta_entity_blacklist b"
                + " LEFT JOIN t_meta_entitydesign e ON e.fnumber = b.fentityid ORDER BY b.fentityid")) {
            map.put(PlatformQuery.str(row, "fid"), PlatformQuery.str(row, "fentityid"));
        }
        return map;
    }

    public static QFilter[] getAppIdBlacklistFilters(QFilter[] filters, String field) {
        return notIn(filters, field, param("runmode.blacklist.app"));
    }

    public static QFilter[] getCloudIdBlacklistFilters(QFilter[] filters, String field) {
        return notIn(filters, field, param("runmode.blacklist.cloud"));
    }

    public static QFilter[] getEntityIdBlacklistFilters(QFilter[] filters, String field) {
        return notIn(filters, field, new ArrayList<>(getAllEntityBlacklist().keySet()));
    }

    /** The filters and one more: the field is none of the ids (the filters as given when there are none). */
    private static QFilter[] notIn(QFilter[] filters, String field, List<String> ids) {
        if (ids.isEmpty()) {
            return filters;
        }
        QFilter[] out = Arrays.copyOf(filters == null ? new QFilter[0] : filters, filters == null ? 1 : filters.length + 1);
        out[out.length - 1] = new QFilter(field, "not in", ids);
        return out;
    }

    private static List<String> param(String key) {
        List<String> v = PlatformQuery.strings("SELECT fvalue FROM t_standin_param WHERE fkey = ?", key);
        return v.isEmpty() || v.get(0) == null ? new ArrayList<>() : Arrays.stream(v.get(0).split(","))
                .map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    private static String quoted(List<String> ids) {
        return ids.stream().map(id -> "'" + id.replace("'", "''") + "'").collect(Collectors.joining(","));
    }
}
