// Stand-in for the host platform's OrgViewUtils: org view filters, long-number paths and full
// names from the org tables.
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgSeparation;
import kd.bos.orm.query.QFilter;
import kd.bos.service.PlatformQuery;

public class OrgViewUtils {

    /** Filter of bos_org_structure rows on a view (view id such as "01", "15"). */
    public static QFilter getOrgViewFilter(String viewType) {
        return new QFilter("view", "=", Long.parseLong(viewType));
    }

    /** The long numbers from the root down to the given one, itself included. */
    public static List<String> getAllSuperiorLongnumber(String longNumber) {
        List<String> list = new ArrayList<>();
        if (longNumber == null || longNumber.isEmpty()) {
            return list;
        }
        int from = 0;
        int i;
        while ((i = longNumber.indexOf(OrgSeparation.LONG_NUMBER_SEP, from)) >= 0) {
            list.add(longNumber.substring(0, i));
            from = i + OrgSeparation.LONG_NUMBER_SEP.length();
        }
        list.add(longNumber);
        return list;
    }

    /** Org id → names of the org and its superiors in the administrative view, root first, joined by '_'. */
    public static Map<Long, String> getOrgYzjFullname(List<Long> orgIds) {
        Map<Long, String> result = new HashMap<>();
        if (orgIds == null) {
            return result;
        }
        for (Long orgId : orgIds) {
            List<String> path = getAllSuperiorLongnumber(PlatformQuery.strings(
                    "SELECT flongnumber FROM t_org_structure WHERE forgid = ? AND fviewid = 1", orgId).stream().findFirst().orElse(null));
            List<String> names = new ArrayList<>();
            for (String ln : path) {
                names.addAll(PlatformQuery.strings("SELECT o.fname FROM t_org_structure s INNER JOIN t_org_org o ON o.fid = s.forgid"
                        + " WHERE s.fviewid = 1 AND s.flongnumber = ?", ln));
            }
            result.put(orgId, String.join("_", names));
        }
        return result;
    }

    /** Sets the creator/modifier and their times on a new object, the modifier and time otherwise. */
    public static void genCommonField(DynamicObject obj, boolean isNew) {
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        if (isNew) {
            obj.set("creator", userId);
            obj.set("createtime", now);
        }
        obj.set("modifier", userId);
        obj.set("modifytime", now);
    }
}
