/*
 * Copies one user's business role rows to another user. Reads the source's and the target's rows
 * with the same query, keys each row as role id, start time and end time, and inserts with new ids
 * only source rows whose key the target lacks, all in one batch. Returns early when the source has
 * no rows or nothing is left to copy.
 */
package kd.bos.permission.duplicator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.util.CollectionUtils;

/**
 * Copies a user's business role assignments (t_perm_userbizrole) to another user; an assignment
 * the target already has, with the same role, start time and end time, is not copied again.
 */
public class UserBizRoleDuplicator {

    public static void copy(Long sourceUserId, Long targetUserId) {
        String sql = "select fbizroleid, fstarttime, fendtime from t_perm_userbizrole where fuserid = ?";
        // Each row holds role id, start time and end time at positions 0 to 2; the key built below
        // and the insert rely on that order.
        List<Object[]> sourceRows = DB.query(DBRoute.basedata, sql, new Object[]{sourceUserId}, rs -> {
            List<Object[]> rows = new ArrayList<>(8);
            while (rs.next()) {
                rows.add(new Object[]{rs.getLong("fbizroleid"), rs.getTimestamp("fstarttime"), rs.getTimestamp("fendtime")});
            }
            return rows;
        });
        if (CollectionUtils.isEmpty(sourceRows)) {
            return;
        }
        Set<String> targetKeys = DB.query(DBRoute.basedata, sql, new Object[]{targetUserId}, rs -> {
            Set<String> keys = new HashSet<>(8);
            while (rs.next()) {
                // Example key: 710_null_null for role 710 with no start or end time; source keys
                // are built from the same values, so equal rows print alike.
                keys.add(rs.getLong("fbizroleid") + "_" + rs.getTimestamp("fstarttime") + "_" + rs.getTimestamp("fendtime"));
            }
            return keys;
        });
        List<Object[]> paramList = new ArrayList<>(sourceRows.size());
        for (Object[] row : sourceRows) {
            // add returns false for a key already present, which also drops a second identical
            // source row.
            if (targetKeys.add(row[0] + "_" + row[1] + "_" + row[2])) {
                paramList.add(new Object[]{null, targetUserId, row[0], row[1], row[2]});
            }
        }
        if (paramList.isEmpty()) {
            return;
        }
        // One new id per row to insert, written into slot 0 that was left null above.
        long[] ids = DB.genLongIds("t_perm_userbizrole", paramList.size());
        for (int i = 0; i < ids.length; i++) {
            paramList.get(i)[0] = ids[i];
        }
        DB.executeBatch(DBRoute.basedata,
            "insert into t_perm_userbizrole (fid, fuserid, fbizroleid, fstarttime, fendtime) values (?, ?, ?, ?, ?)", paramList);
    }
}
