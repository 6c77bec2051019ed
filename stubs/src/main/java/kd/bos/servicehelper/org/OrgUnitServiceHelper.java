// Stand-in for the host platform's OrgUnitServiceHelper: org structure queries answered from the
// platform tables. An org view is named by its id ("01" → 1, "15", 15L) or by its number in
// t_org_viewschema; t_org_structure holds each org's parent and long number within a view.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.BizViewQueryParam;
import kd.bos.org.model.OrgSeparation;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.service.PlatformQuery;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgUnitServiceHelper {

    static long viewId(String view) {
        try {
            return Long.parseLong(view.trim());
        } catch (NumberFormatException e) {
            List<Long> ids = PlatformQuery.longs("SELECT fid FROM t_org_viewschema WHERE fnumber = ?", view);
            return ids.isEmpty() ? -1L : ids.get(0);
        }
    }

    public static List<Long> getAllOrg(String view) {
        return PlatformQuery.longs("SELECT forgid FROM t_org_structure WHERE fviewid = ? AND fenable = '1' ORDER BY flongnumber", viewId(view));
    }

    public static long getRootOrgId() {
        // The root of the administrative view (1); data that has only other views: the root org of those.
        List<Long> roots = rootOrgs(1L);
        roots = roots.isEmpty() ? PlatformQuery.longs("SELECT forgid FROM t_org_structure WHERE fparentid IS NULL OR fparentid = 0 ORDER BY forgid") : roots;
        return roots.isEmpty() ? 0L : roots.get(0);
    }

    private static List<Long> rootOrgs(long viewId) {
        return PlatformQuery.longs("SELECT forgid FROM t_org_structure WHERE fviewid = ? AND (fparentid IS NULL OR fparentid = 0) ORDER BY forgid", viewId);
    }

    public static boolean checkOrgFunction(Long orgId, String view) {
        return orgId != null && !PlatformQuery.longs("SELECT forgid FROM t_org_structure WHERE fviewid = ? AND forgid = ? AND fenable = '1'",
                viewId(view), orgId).isEmpty();
    }

    /** The orgs of the list that belong to the view. */
    public static List<Long> filterOrgDuty(List<Long> orgIds, String view) {
        List<Object> params = new ArrayList<>();
        params.add(viewId(view));
        String in = PlatformQuery.in(orgIds, params);
        return PlatformQuery.longs("SELECT forgid FROM t_org_structure WHERE fviewid = ? AND forgid IN (" + in + ")", params.toArray());
    }

    /** The orgs of the list in the view that are enabled (onlyEnable) and/or not frozen (onlyNotFreeze). */
    public static List<Long> filterOrg(List<Long> orgIds, long viewId, boolean onlyEnable, boolean onlyNotFreeze) {
        List<Object> params = new ArrayList<>();
        params.add(viewId);
        String in = PlatformQuery.in(orgIds, params);
        return PlatformQuery.longs("SELECT forgid FROM t_org_structure WHERE fviewid = ? AND forgid IN (" + in + ")"
                + (onlyEnable ? " AND fenable = '1'" : "") + (onlyNotFreeze ? " AND fisfreeze = '0'" : ""), params.toArray());
    }

    public static List<Long> filterOrg(List<Long> orgIds, String viewId, boolean onlyEnable, boolean onlyNotFreeze) {
        return filterOrg(orgIds, viewId(viewId), onlyEnable, onlyNotFreeze);
    }

    /** All orgs below the given ones in the view (each given org too when includeSelf). */
    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf, boolean onlyEnable) {
        Set<Long> result = new LinkedHashSet<>();
        if (orgIds == null) {
            return new ArrayList<>();
        }
        for (Long orgId : orgIds) {
            for (Map<String, Object> row : PlatformQuery.rows("SELECT flongnumber FROM t_org_structure WHERE fviewid = ? AND forgid = ?", viewId, orgId)) {
                String ln = (String) row.get("flongnumber");
                if (includeSelf) {
                    result.add(orgId);
                }
                result.addAll(PlatformQuery.longs("SELECT forgid FROM t_org_structure WHERE fviewid = ? AND flongnumber LIKE ?"
                        + (onlyEnable ? " AND fenable = '1'" : "") + " ORDER BY flongnumber", viewId, ln + OrgSeparation.LONG_NUMBER_SEP + "%"));
            }
        }
        return new ArrayList<>(result);
    }

    /** All enabled orgs below the given ones in the view (each given org too when includeSelf). */
    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf) {
        return getAllSubordinateOrgs(viewId, orgIds, includeSelf, true);
    }

    public static List<Long> getAllSubordinateOrgs(String view, List<Long> orgIds, boolean includeSelf, boolean onlyEnable) {
        return getAllSubordinateOrgs(viewId(view), orgIds, includeSelf, onlyEnable);
    }

    /** Orgs up to level levels below the given ones in the administrative view. */
    public static List<Long> getSubOrgLimitLevel(List<Long> orgIds, int level, boolean includeSelf) {
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf && orgIds != null) {
            result.addAll(orgIds);
        }
        List<Long> current = orgIds == null ? new ArrayList<>() : orgIds;
        for (int i = 0; i < level && !current.isEmpty(); i++) {
            current = children(1L, current);
            result.addAll(current);
        }
        return new ArrayList<>(result);
    }

    static List<Long> children(long viewId, List<Long> parentIds) {
        List<Object> params = new ArrayList<>();
        params.add(viewId);
        String in = PlatformQuery.in(parentIds, params);
        return PlatformQuery.longs("SELECT forgid FROM t_org_structure WHERE fviewid = ? AND fparentid IN (" + in + ") ORDER BY flongnumber", params.toArray());
    }

    /** The direct superior of the org in the view (empty for a root). */
    public static List<Long> getSuperiorOrgs(String view, long orgId) {
        List<Long> list = PlatformQuery.longs("SELECT fparentid FROM t_org_structure WHERE fviewid = ? AND forgid = ? AND fparentid <> 0", viewId(view), orgId);
        list.removeIf(id -> id == 0L);
        return list;
    }

    /** All superiors of the org in the view, nearest first. */
    public static List<Long> getAllSuperiorOrgs(String view, long orgId) {
        List<Long> result = new ArrayList<>();
        List<Long> parent = getSuperiorOrgs(view, orgId);
        while (!parent.isEmpty() && !result.contains(parent.get(0))) {
            result.add(parent.get(0));
            parent = getSuperiorOrgs(view, parent.get(0));
        }
        return result;
    }

    public static Map<Long, List<Long>> getAllSuperiorOrgs(String view, List<Long> orgIds) {
        Map<Long, List<Long>> map = new LinkedHashMap<>();
        if (orgIds != null) {
            for (Long orgId : orgIds) {
                map.put(orgId, getAllSuperiorOrgs(view, orgId));
            }
        }
        return map;
    }

    /** The root node of the view's org tree, or null when the view has no root. */
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        long viewId = param.getOrgViewNumber() != null ? viewId(param.getOrgViewNumber()) : param.getOrgViewId();
        List<Map<String, Object>> rows = PlatformQuery.rows("SELECT s.forgid, o.fname, s.flongnumber FROM t_org_structure s"
                + " LEFT JOIN t_org_org o ON o.fid = s.forgid WHERE s.fviewid = ? AND (s.fparentid IS NULL OR s.fparentid = 0)"
                + (param.isIncludeDisable() ? "" : " AND s.fenable = '1'") + (param.isIncludeFreeze() ? "" : " AND s.fisfreeze = '0'")
                + " ORDER BY s.forgid", viewId);
        if (rows.isEmpty()) {
            return null;
        }
        Map<String, Object> root = rows.get(0);
        TreeNode node = new TreeNode("", String.valueOf(root.get("forgid")), (String) root.get("fname"), true);
        node.setLongNumber((String) root.get("flongnumber"));
        return node;
    }

    /** Org views (bos_org_viewschema) matching the filter, by id. */
    public static Map<Object, DynamicObject> getView(BizViewQueryParam param) {
        QFilter filter = param.getCustomFilter();
        return BusinessDataServiceHelper.loadFromCache("bos_org_viewschema", "id,number,name",
                filter == null ? new QFilter[0] : new QFilter[] {filter});
    }

    public static OrgSeparation getOrgSeparation() {
        return new OrgSeparation();
    }
}
