/*
 * Static facade over FieldPermissionCache for reading a user's field control rules. It also copies
 * one user's field permission rows to another: it inserts only the missing rows, then clears the
 * target's cache for each copied org so that later reads see them.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.cache.FieldPermissionCache;

/**
 * Field permissions of a user: the rules come from FieldPermissionCache; a user's field
 * permission assignments (T_PERM_USERFIELDPERM) can be copied to another user.
 */
public class FieldPermission {

    public static FieldControlRule getFieldControlRule(long userId, long orgId, String appId, String entityNum) {
        return FieldPermissionCache.getFieldControlRule(userId, orgId, appId, entityNum);
    }

    public static Map<Long, FieldControlRule> getAllFieldControlRule(long userId, String appId, String entityNum) {
        return FieldPermissionCache.getAllFieldControlRule(userId, appId, entityNum);
    }

    public static FieldControlRules getFieldControlRules(long userId, String appId, String entityNum) {
        return FieldPermissionCache.getFieldControlRules(userId, appId, entityNum);
    }

    public static FieldControlRule getFieldRulesSum(long userId, String appId, String entityNum) {
        return FieldPermissionCache.getFieldRulesSum(userId, appId, entityNum);
    }

    /**
     * Gives the target user each field permission the source user holds (same org, dimension
     * type and sub-org flag) that the target does not hold yet.
     */
    public static void copyUserFieldPerm(long sourceUserId, long targetUserId) {
        // Reads the source's rows that the target lacks, matched on org, dimension type and field
        // permission id; if the target has org 1/dimension X/permission P1 and the source has that
        // plus org 2/X/P2, only the org 2 row comes back.
        List<Object[]> rows = DB.query(DBRoute.permission,
                "select s.forgid, s.fdimtype, s.fisincludesuborg, s.ffieldpermid from t_perm_userfieldperm s where s.fuserid = ? and not exists "
                        + "(select 1 from t_perm_userfieldperm t where t.fuserid = ? and t.forgid = s.forgid and t.fdimtype = s.fdimtype and t.ffieldpermid = s.ffieldpermid)",
                new Object[]{sourceUserId, targetUserId}, rs -> {
                    List<Object[]> list = new ArrayList<>();
                    while (rs.next()) {
                        // The row layout matches the insert below: slot 0 is the id, filled once
                        // the count is known, followed by the target user, org, dimension type,
                        // sub-org flag and field permission id.
                        list.add(new Object[]{null, targetUserId, rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4)});
                    }
                    return list;
                });
        // With nothing to copy, no ids are requested and no cache is touched.
        if (rows.isEmpty()) {
            return;
        }
        String[] ids = DB.genStringIds("t_perm_userfieldperm", rows.size());
        for (int i = 0; i < ids.length; i++) {
            rows.get(i)[0] = ids[i];
        }
        DB.executeBatch(DBRoute.permission,
                "insert into t_perm_userfieldperm (fid, fuserid, forgid, fdimtype, fisincludesuborg, ffieldpermid) values (?, ?, ?, ?, ?, ?)", rows);
        for (Object[] row : rows) {
            // Slot 2 holds the boxed org read by getLong, so the cast holds.
            FieldPermissionCache.removeCache(targetUserId, (Long) row[2], "0");
        }
    }
}
