/*
 * Removes orphaned and duplicate rows from the permission assignment tables, all on the permission
 * route. The scheduled execute entry runs a single cleanup routine. That routine first deletes org
 * and business-unit assignment rows whose org is missing or outside the org structure. It then
 * keeps only the highest FID per user group and org in both tables, deletes rows whose admin group
 * no longer exists, and finally drops user-to-group links whose user is missing. The statements
 * run one after another, so an exception skips every later step.
 */
package kd.bos.permission.formplugin.task;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 用户权限数据，分配组数据，组织数据、应用数据，冗余数据清理
 */
public class PermGarbageDataCleanTask extends AbstractTask {

    /**
     * Only used to record failures caught in execute.
     */
    private static Log log = LogFactory.getLog(PermGarbageDataCleanTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Any exception from the cleanup is logged and swallowed, so the scheduler sees a normal
        // finish even when later statements never ran.
        try {
            clearByOrg();
        } catch (Exception e) {
            log.error("PermGarbageDataCleanTask.execute, 运行异常 ", e);
        }
    }

    // 组织
    private void clearByOrg() {
        // 删除组织不存在的 分配组业务单元分配
        String sql1 = "delete from t_perm_admingroupbizunit where forgid not in (select fid from t_org_org)";
        // This checks against the org table itself; rows whose org exists can still be removed by
        // the structure checks below.
        DB.execute(DBRoute.permission, sql1);

        // 删除组织不存在的 分配组组织分配
        String sql2 = "delete from t_perm_admingrouporg where forgid not in (select fid from t_org_org)";
        DB.execute(DBRoute.permission, sql2);

        // 删除业务单元组织不在组织结构里面的 分配组业务单元
        String sql3 = "delete from t_perm_admingroupbizunit where forgid not in (select forgid from t_org_structure where fviewid = 15)";
        // The business-unit table is checked against structure view 15, while the org assignment
        // table below is checked against view 1.
        DB.execute(DBRoute.permission, sql3);

        // 删除组织不在组织结构里面的 分配组组织分配
        String sql4 = "delete from t_perm_admingrouporg where forgid not in (select forgid from t_org_structure where fviewid = 1)";
        DB.execute(DBRoute.permission, sql4);

        // 删除分配组业务单元重复数据，只保留最新一个业务单元
        Set<Long> bizUnitFidSet = new HashSet<>();
        // 查出所有业务单元的fid
        String selectAllbizUnitSql = "select FID from t_perm_admingroupbizunit";
        // Reads every FID of the business-unit table into memory, so memory use grows with the
        // table size.
        DB.query(DBRoute.permission, selectAllbizUnitSql, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    bizUnitFidSet.add(rs.getLong("FID"));
                }
                return null;
            }
        });

        // 查出最新的业务单元的fid
        Set<Long> bizUnitMaxFidSet = new HashSet<>();
        // Returns one row per (fusergroupid, forgid) pair holding its largest FID, which is the
        // one kept. Example: a pair with FIDs 10, 12 and 15 yields 15.
        String selectMaxBizUnitSql = "select MAX(FID) FID from t_perm_admingroupbizunit group by fusergroupid, forgid";
        DB.query(DBRoute.permission, selectMaxBizUnitSql, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    bizUnitMaxFidSet.add(rs.getLong("FID"));
                }
                return null;
            }
        });

        // 求出 所有的业务单元fid - 最新的业务单元fid 要删除的业务单元fid
        Sets.SetView<Long> need2DelBizUnitFidSet = Sets.difference(bizUnitFidSet, bizUnitMaxFidSet);
        // Nothing is deleted when every row is already the maximum of its pair.
        if (null != need2DelBizUnitFidSet && !need2DelBizUnitFidSet.isEmpty()) {

            // The FIDs are copied into a list and split by ListUtil.averageAssign into m groups,
            // where m comes from SqlUtil.getBatchCount with 5000 and the total count; each group
            // then runs as one batch.
            int m = SqlUtil.getBatchCount(5000, need2DelBizUnitFidSet.size());
            List<List<Long>> avgList = ListUtil.averageAssign(new ArrayList<>(need2DelBizUnitFidSet), m);

            String collectSql = new StringBuilder().append("delete from t_perm_admingroupbizunit where fid = ? ").toString();
            for (List<Long> avg : avgList) {
                // Each FID becomes a one-element parameter array that binds the single
                // placeholder.
                List<Object[]> collect = avg.stream().map(x -> new Object[] {x}).collect(Collectors.toList());
                batExecute(collectSql, collect);
            }
        }


        // 删除分配组组织重复数据，只保留最新一个组织
        Set<Long> orgFidSet = new HashSet<>();
        // 查出所有组织的fid
        String selectAllOrgSql = "select FID from t_perm_admingrouporg";
        DB.query(DBRoute.permission, selectAllOrgSql, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    orgFidSet.add(rs.getLong("FID"));
                }
                return null;
            }
        });

        // 查出最新的组织的fid
        Set<Long> orgMaxFidSet = new HashSet<>();
        // Same keep-the-largest-FID rule for the org table, grouped on the same two columns.
        String selectMaxOrgSql = "select MAX(FID) FID from t_perm_admingrouporg group by fusergroupid, forgid";
        DB.query(DBRoute.permission, selectMaxOrgSql, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    orgMaxFidSet.add(rs.getLong("FID"));
                }
                return null;
            }
        });

        // 求出 所有的组织fid - 最新的组织fid 要删除的组织fid
        Sets.SetView<Long> need2DelOrgFidSet = Sets.difference(orgFidSet, orgMaxFidSet);
        if (null != need2DelOrgFidSet && !need2DelOrgFidSet.isEmpty()) {

            int m = SqlUtil.getBatchCount(5000, need2DelOrgFidSet.size());
            List<List<Long>> avgList = ListUtil.averageAssign(new ArrayList<>(need2DelOrgFidSet), m);

            String collectSql = new StringBuilder().append("delete from t_perm_admingrouporg where fid = ? ").toString();
            for (List<Long> avg : avgList) {
                List<Object[]> collect = avg.stream().map(x -> new Object[] {x}).collect(Collectors.toList());
                batExecute(collectSql, collect);
            }
        }


        // 分配组功能
        DB.execute(DBRoute.permission, "delete from t_perm_useradmingroup where fadmingroupid not in(select fid from t_perm_admingroup)");
        DB.execute(DBRoute.permission, "delete from t_perm_admingrouporg where fusergroupid not in(select fid from t_perm_admingroup)");
        DB.execute(DBRoute.permission, "delete from t_perm_admingroupbizunit where fusergroupid not in(select fid from t_perm_admingroup)");
        DB.execute(DBRoute.permission, "delete from t_perm_admingroupapp where fusergroupid not in(select fid from t_perm_admingroup)");
        DB.execute(DBRoute.permission, "delete from t_perm_admingroupadduser where fusergroupid not in(select fid from t_perm_admingroup)");
        DB.execute(DBRoute.permission, "delete from t_perm_admingroupfunperm where fusergroupid not in(select fid from t_perm_admingroup)");

        // 删除用户不存在的 用户分配组关系，保留内置用户
        DB.execute(DBRoute.permission, "delete from t_perm_useradmingroup where fuserid not in(select fid from t_sec_user) " +
                "and fuserid not in (1,2,3,10)");
    }

    /**
     * Sends one batch of single-parameter deletes to the permission route; it is called once per
     * FID group.
     */
    private static void batExecute(String collectSql, List<Object[]> collect) {
        DB.executeBatch(DBRoute.permission, collectSql, collect);
    }
}
