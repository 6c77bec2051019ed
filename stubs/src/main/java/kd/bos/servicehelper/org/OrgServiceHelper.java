// Stand-in for the host platform's OrgServiceHelper: org queries of the administrative view (id 1)
// answered from the platform tables.
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.service.PlatformQuery;

public class OrgServiceHelper {

    public static List<Long> getAllSubordinateOrgs(List<Long> orgIds, boolean includeSelf) {
        return OrgUnitServiceHelper.getAllSubordinateOrgs(1L, orgIds, includeSelf, true);
    }

    /** "number": the org's long number in the view; "name": its name (both null when not in the view). */
    public static Map<String, Object> getOrgLongProperty(String view, long orgId) {
        Map<String, Object> map = new HashMap<>();
        for (Map<String, Object> row : PlatformQuery.rows("SELECT s.flongnumber, o.fname FROM t_org_structure s LEFT JOIN t_org_org o"
                + " ON o.fid = s.forgid WHERE s.fviewid = ? AND s.forgid = ?", OrgUnitServiceHelper.viewId(view), orgId)) {
            map.put("number", row.get("flongnumber"));
            map.put("name", row.get("fname"));
        }
        return map;
    }
}
