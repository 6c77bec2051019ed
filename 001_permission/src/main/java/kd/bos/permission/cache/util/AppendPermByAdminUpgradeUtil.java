/*
 * Appends permission items for administrators during an upgrade. Each input element names an app,
 * an entity, a permission item and, optionally, policy entry ids. For each valid element, in its
 * own new transaction, missing detail rows are added to t_perm_adminschemedetail for the given
 * entries. The permission item is also granted in t_perm_admingroupfunperm to every admin group
 * that already has some function permission. A distributed lock serialises runs, and the finally
 * block clears the permission caches and releases the lock. The first failure rolls back that
 * element, is logged and is rethrown, while earlier elements stay committed.
 */
package kd.bos.permission.cache.util;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 根据管理员追加授权升级工具类
 * （可能有指定策略的明细的需要向明细表t_perm_adminschemedetail添加对应记录，分配有权限的管理员需要向表t_perm_admingroupfunperm添加选中的权限点记录）
 *
 */
public class AppendPermByAdminUpgradeUtil {

    private static final Log logger = LogFactory.getLog(AppendPermByAdminUpgradeUtil.class);

    /**
     * @param needAppendPermList 需要追加的权限点列表
     */
    public static PermResult upgrade(List<Object[]> needAppendPermList, StringBuilder pProcessInfo) {
        DLock lock = null;
        try {
            lock = DLock.create("bos/permissinon/AppendPermByAdminUpgradeUtil");
            lock.lock();
            if (null == pProcessInfo) {
                pProcessInfo = new StringBuilder();
            }

            // An empty or null list returns ok at once; the finally block still clears the caches
            // and releases the lock.
            if (null == needAppendPermList || needAppendPermList.isEmpty()) {
                logger.info("AppendPermByAdminUpgradeUtil.upgrade, needAppendPermList is empty.");
                return PermResult.ok();
            }

            for (int i = 0; i < needAppendPermList.size(); i++) {
                Object[] needAppendPermObj = needAppendPermList.get(i);
                // A null or zero-length element is skipped and logged, and the loop moves on to
                // the next one.
                if (null == needAppendPermObj || Objects.equals(0, needAppendPermObj.length)) {
                    logger.info("AppendPermByAdminUpgradeUtil.upgrade, needAppendPermObj is empty, i:{}", i);
                    continue;
                }
                Object appIdObj = needAppendPermObj[0];
                Object entNumObj = needAppendPermObj[1];
                Object permItemIdObj = needAppendPermObj[2];
                // Elements with a null app, entity or item are logged and skipped rather than
                // failing the run.
                if (Objects.isNull(appIdObj) || Objects.isNull(entNumObj) || Objects.isNull(permItemIdObj)) {
                    logger.info("AppendPermByAdminUpgradeUtil.upgrade, appIdObj:{}, entNumObj:{}, permItemIdObj:{}, i:{}", appIdObj, entNumObj, permItemIdObj, i);
                    continue;
                }
                String appId = (String) appIdObj;
                String entNum = (String) entNumObj;
                String permItemId = (String) permItemIdObj;
                if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entNum) || StringUtils.isEmpty(permItemId)) {
                    logger.info("AppendPermByAdminUpgradeUtil.upgrade, appId or entNum or permItemId is empty, appId:{}, entNum:{}, permItemId:{}, i:{}", appId, entNum, permItemId, i);
                    continue;
                }
                // An element of exactly three values carries no entry ids. A fourth value that is
                // null also yields an empty array, so only the admin-group grant runs.
                Object threeStrategyEntryIdObj = (Objects.equals(3, needAppendPermObj.length) ? null : needAppendPermObj[3]);
                Long[] threeStrategyEntryIdArr = Objects.isNull(threeStrategyEntryIdObj) ? new Long[]{} : (Long[]) threeStrategyEntryIdObj;
                // Every element commits in its own transaction, so a later failure does not undo
                // elements already processed.
                try (TXHandle h = TX.requiresNew()) {
                    try {
                        if (null != threeStrategyEntryIdArr && threeStrategyEntryIdArr.length > 0) {
                            appendAdminSchemeDetail(threeStrategyEntryIdArr, appId, entNum, permItemId);
                        }

                        copyPermForAdmingroupFunperm(appId, entNum, permItemId);
                    } catch (Exception e) {
                        String errInfo = String.format(ResManager.loadKDString("【根据管理员追加授权】升级异常，appId：%1$s，entNum：%2$s，permItemId：%3$s，threeStrategyEntryIdArr：%4$s，%5$s", "AppendPermByAdminUpgradeUtil_0", "bos-permission-cache", new Object[]{}),
                                appId, entNum, permItemId, Arrays.toString(threeStrategyEntryIdArr), e.getMessage());
                        logger.error(errInfo, e);
                        h.markRollback();
                        pProcessInfo.append(errInfo);
                        addOperLog(errInfo);
                        // Rethrowing stops the loop, so the remaining elements are not processed
                        // and no PermResult is returned.
                        throw e;
                    }
                }
            }
        } finally {
            // Caches are cleared after any outcome, whether success, empty input or failure.
            CacheMrg.clearAllCache();
            CacheMrg.clearHasEnableOldAdmin();
            if (null != lock) {
                lock.unlock();
            }
        }
        return PermResult.ok();
    }

    /**
     * 升级权限策略的权限，可能有指定策略的明细的需要向明细表t_perm_adminschemedetail添加对应记录
     *
     * @param threeStrategyEntryIdArr 需要追加授权的旧权限策略明细表id
     * @param appId                   应用id
     * @param entNum                  实体
     * @param permItemId              权限点
     */
    private static void appendAdminSchemeDetail(Long[] threeStrategyEntryIdArr, String appId, String entNum, String permItemId) {
        // 判断实体是否需要授权兜底
        boolean needCheckAdminPerm = PermCommonUtil.needCheckAdminPerm(appId, entNum);
        // Entities for which PermCommonUtil.needCheckAdminPerm is false get no detail rows. The
        // admin-group grant in upgrade still runs for them.
        if (!needCheckAdminPerm) {
            return;
        }
        Set<String> exist = queryForAdminSchemeDetail(threeStrategyEntryIdArr, appId, entNum, permItemId);
        // Ids are needed only for entries lacking the row. For example, entries [10, 11, 12] where
        // 11 already has it give size 2, and ids go to 10 and 12.
        int size = threeStrategyEntryIdArr.length - exist.size();
        if (Objects.equals(0, size)) {
            return;
        }
        long[] detailIds = DB.genLongIds("t_perm_adminschemedetail", size);
        List<Object[]> paramList = new ArrayList<Object[]>(size);
        int idx = 0;
        for (Long threeStrategyEntryId : threeStrategyEntryIdArr) {
            // The key must match the format built in queryForAdminSchemeDetail, so existing rows
            // are recognised and skipped.
            String unique = threeStrategyEntryId + "_" + appId + "_" + entNum + "_" + permItemId;
            if (!exist.contains(unique)) {
                paramList.add(new Object[]{threeStrategyEntryId, detailIds[idx], 0, appId, entNum, permItemId});
                idx++;
            }
        }
        String sql = "insert into t_perm_adminschemedetail (fentryid, fdetailid, fseq, fbizappid, fentitynum, fpermitemid) values(?, ?, ?, ?, ?, ?)";
        // The missing rows are written in batches of 5000 on the base route, each with sequence 0.
        SqlUtil.syncInsert(paramList, sql, PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.base, true);
    }

    private static Set<String> queryForAdminSchemeDetail(Long[] threeStrategyEntryIdArr, String appId, String entNum, String permItemId) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fentryid, fdetailid, fseq, fbizappid, fentitynum, fpermitemid from t_perm_adminschemedetail where 1=1 ");
        sqlBuilder.appendIn(" and fentryid", threeStrategyEntryIdArr);
        sqlBuilder.appendIn(" and fbizappid", new String[]{appId});
        sqlBuilder.appendIn(" and fentitynum", new String[]{entNum});
        sqlBuilder.appendIn(" and fpermitemid", new String[]{permItemId});
        Set<String> exist = DB.query(DBRoute.basedata, sqlBuilder, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                Set<String> exist = new HashSet<>(8);
                while (rs.next()) {
                    // The key joins the entry id, app, entity and item with "_", the same format
                    // the caller uses to test membership.
                    exist.add(rs.getObject("fentryid") + "_" + rs.getObject("fbizappid") + "_" + rs.getObject("fentitynum") + "_" + rs.getObject("fpermitemid"));
                }
                return exist;
            }
        });
        return exist;
    }

    /**
     * 升级权限分配的权限，分配有权限的管理员需要向表t_perm_admingroupfunperm添加选中的权限点记录
     */
    private static void copyPermForAdmingroupFunperm(String appId, String entNum, String permItemId) {
        StringBuilder querySql = new StringBuilder();
        querySql.append("select a.fid");
        querySql.append(" from t_perm_admingroup a ");
        querySql.append(" inner join t_perm_admingroupfunperm b on a.fid = b.fusergroupid ");

        // Collects the distinct admin groups that already own at least one function permission;
        // only these groups receive the new item.
        DataSet dataSet = DB.queryDataSet("AppendPermByAdminUpgradeUtil#copyPermForAdmingroupFunperm", DBRoute.basedata, querySql.toString(), null).distinct();
        Set<Long> userGroupIdSet = new HashSet<>(8);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            userGroupIdSet.add(row.getLong("fid"));
        }

        // No such groups means there is nothing to grant.
        if (null == userGroupIdSet || userGroupIdSet.isEmpty()) {
            return;
        }

        // 已经存在的管理员分配的权限的管理组id
        Set<Long> exists = new HashSet<>(8);
        StringBuilder sb = new StringBuilder();
        sb.append("select fusergroupid");
        sb.append(" from t_perm_admingroupfunperm ");
        sb.append(" where fappid = ? and fentitynum = ? and fpermitemid = ? ");
        // Finds the groups that already hold exactly this app, entity and item, so they are not
        // inserted twice.
        DataSet ds = DB.queryDataSet("AppendPermByAdminUpgradeUtil#copyPermForAdmingroupFunperm2", DBRoute.basedata, sb.toString(), new Object[]{appId, entNum, permItemId}).distinct();
        while (ds.hasNext()) {
            Row row = ds.next();
            exists.add(row.getLong("fusergroupid"));
        }

        // For example, groups {1, 2, 3} with {2} already holding the item leave {1, 3} to insert.
        Sets.SetView<Long> difference = Sets.difference(userGroupIdSet, exists);
        if (null == difference || difference.isEmpty()) {
            return;
        }

        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_admingroupfunperm");
        insertSql.append(" (fid, fusergroupid, fappid, fpermitemid, fentitynum)");
        insertSql.append(" VALUES(?,?,?,?,?);");

        List<Object[]> insertParams = new ArrayList<>(10);
        // Ids are generated for the full group set, which is at least the size of the difference,
        // so only the first entries are used.
        long[] entryIds = DB.genLongIds("t_perm_admingroupfunperm", userGroupIdSet.size());
        int index = 0;
        for (Long userGroupId : difference) {
            Object[] params = new Object[5];
            params[0] = entryIds[index++];
            params[1] = userGroupId;
            params[2] = appId;
            params[3] = permItemId;
            params[4] = entNum;
            insertParams.add(params);
        }

        // All new grants go in one batch on the basedata route, inside the element's transaction.
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParams);
    }

    private static void addOperLog(String procInfo) {
        AppLogInfo appLogInfo = new AppLogInfo();
        // The user id is parsed from the context's string user id before it is stored in the log
        // record.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        appLogInfo.setUserID(userId);
        appLogInfo.setOrgID(RequestContext.get().getOrgId());
        appLogInfo.setOpTime(TimeServiceHelper.now());
        appLogInfo.setOpName(ResManager.loadKDString("【根据管理员追加授权】升级", "AppendPermByAdminUpgradeUtil_1", "bos-permission-cache",
                new Object[]{}));
        appLogInfo.setOpDescription(procInfo);
        appLogInfo.setClientType(RequestContext.get().getClient());
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        LogServiceHelper.addLog(appLogInfo);
    }
}
