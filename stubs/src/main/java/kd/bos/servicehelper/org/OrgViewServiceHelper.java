// Stand-in for the host platform's OrgViewServiceHelper: children of an org in a view, and users'
// open ids, from the platform tables.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.service.PlatformQuery;

public class OrgViewServiceHelper {

    /** The org's children in the view; with allLevels every org below it. */
    public static List<Long> getChildOrgId(long viewId, long parentId, boolean allLevels) {
        return allLevels ? OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, Collections.singletonList(parentId), false, true)
                : OrgUnitServiceHelper.children(viewId, Collections.singletonList(parentId));
    }

    public static List<String> getOpenIdByUserId(List<Long> userIds) {
        List<Object> params = new ArrayList<>();
        String in = PlatformQuery.in(userIds, params);
        return PlatformQuery.strings("SELECT fopenid FROM t_sec_user WHERE fid IN (" + in + ") AND TRIM(fopenid) <> ''", params.toArray());
    }
}
