/*
 * Copies a user's role assignments to another user. Source and target assignments are left-joined
 * on role, start time, end time, org and dim type. Source assignments missing on the target are
 * inserted for the target user with source "2". Matched target assignments gain the
 * include-subordinates flag when only the source has it. An assignment with the same role and org
 * but a different time range counts as missing and becomes a separate row.
 */
package kd.bos.permission.duplicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.util.StringUtils;

public class UserRoleDuplicator {

    /**
     * Exceptions from queries, id generation or SQL are not caught here and reach the caller
     * unchanged.
     */
    public static void copy(Long sourceUserId, Long targetUserId) {
        final String starttime = "starttime";
        final String endtime = "endtime";

        // Uses the simple class name as algo key, unlike the other duplicators here, which use the
        // full name.
        String algoKey = UserRoleDuplicator.class.getSimpleName();
        ORM orm = ORM.create();

        QFilter[] qFilters = new QFilter[]{new QFilter("user.id", "=", sourceUserId)};

        DataSet sourceDS = orm.queryDataSet(algoKey, "perm_userrole",
                "user.id,role.id,org.id,includesuborg,dimtype,starttime,endtime", qFilters);

        qFilters = new QFilter[]{new QFilter("user.id", "=", targetUserId)};
        DataSet targetDS = orm.queryDataSet(algoKey, "perm_userrole",
                "id, user.id,role.id,org.id,includesuborg,dimtype,starttime,endtime",
                qFilters);

        // Start and end time take part in the join, so both must match exactly for a target
        // assignment to count as the same one.
        DataSet preCopyDS = sourceDS.join(targetDS, JoinType.LEFT)
                .on("role.id", "role.id")
                .on("starttime", "starttime")
                .on("endtime", "endtime")
                .on("org.id", "org.id")
                .on("dimtype", "dimtype")
                .select(new String[]{"role.id", starttime, endtime, "org.id", "includesuborg", "dimtype"},
                        new String[]{"id as targetUrId", "user.id as targetuser", "includesuborg as targetIncludesub"})
                .finish();

        // Queued inserts are kept as column-name maps and turned into param arrays once ids have
        // been generated.
        List<Map> insertList = new LinkedList<>();// 待插入的
        List<String> updateUserRoleFidList = new LinkedList<>();

        Map<String, Object> innerMap = null;
        for (Row row : preCopyDS) {
            Boolean sourceIncludeSub = row.getBoolean("includesuborg");
            Boolean targetIncludesub = row.getBoolean("targetIncludesub");
            boolean finalIncludeSub = false;

            // An empty target user means the left join found no target assignment with all five
            // keys equal.
            if(StringUtils.isEmpty(row.getString("targetuser"))){// 待插入的
                innerMap = new HashMap<>(8);
                innerMap.put("forgid", row.get("org.id"));
                innerMap.put("fuserid", targetUserId);
                innerMap.put("froleid", row.get("role.id"));
                innerMap.put("fisincludesuborg", sourceIncludeSub);
                // Copied assignments are stamped with source "2" rather than keeping the source
                // row's own value.
                innerMap.put("fsource", "2");
                innerMap.put("fdimtype", row.get("dimtype"));

                innerMap.put("fstarttime", row.get(starttime));
                innerMap.put("fendtime", row.get(endtime));

                insertList.add(innerMap);
            }else{
                // Raise-only rule: source true with target false queues the target id; e.g. target
                // already true or both false leaves the row unchanged.
                if(sourceIncludeSub || targetIncludesub){
                    finalIncludeSub = true;
                }
                if(finalIncludeSub && sourceIncludeSub && !targetIncludesub){
                    // 待更新的
                    updateUserRoleFidList.add(row.getString("targetUrId"));
                }
            }
        }

        /**
         * 含有待插入的
         */
        if (!CollectionUtils.isEmpty(insertList)){
            int size = insertList.size();
            // One new id per queued map, consumed by index in list order.
            String[] ids = DB.genStringIds("t_perm_userrole", size);

            List<Object[]> paramList = new ArrayList<>(size);
            int index = 0;
            for (Map<String, Object> map : insertList) {
                // Array order must match the column list of the insert statement below.
                paramList.add(new Object[]{
                        ids[index++], map.get("forgid"), map.get("fuserid"), map.get("froleid"),
                        map.get("fisincludesuborg"), map.get("fsource"), map.get("fdimtype"),
                        map.get("fstarttime"), map.get("fendtime")
                });
            }

            String sql = "insert into t_perm_userrole(fid, forgid, fuserid, froleid, fisincludesuborg, fsource, fdimtype, fstarttime, fendtime) values (?,?,?,?,?,?,?,?,?)";
            SqlUtil.asyncInsertThrowE(paramList, sql, PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.basedata);
        }

        /**
         * 含有待更新的
         */
        if(!CollectionUtils.isEmpty(updateUserRoleFidList)){
            // Ids are quoted and joined into an IN list, e.g. [a, b] gives ('a','b'), and the flag
            // is only ever set to '1'.
            String updateUserRoleFidsStr = String.join("','", updateUserRoleFidList);
            StringBuilder updateSql = new StringBuilder();
            updateSql.append("update t_perm_userrole set fisincludesuborg = '1'");
            updateSql.append(" where fid in ('").append(updateUserRoleFidsStr).append("')");
            DB.execute(DBRoute.basedata, updateSql.toString());
        }
    }
}
