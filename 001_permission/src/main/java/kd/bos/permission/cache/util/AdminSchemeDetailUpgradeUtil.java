/*
 * Rebuilds the policy detail table t_perm_adminschemedetail so that each (entry, app, entity) it
 * already holds gets one row per permission item of that entity. upgrade takes a distributed lock
 * and opens a new transaction. It then reads the entry ids of the two fixed preset schemes and
 * expands the current distinct detail rows into new rows. When at least one row results, it
 * truncates the table and batch-inserts the new rows. The result is written to the operation log,
 * and on success the permission caches are cleared.
 */
package kd.bos.permission.cache.util;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * 旧版权限升级，权限控制策略明细的升级
 *
 */
public class AdminSchemeDetailUpgradeUtil {

    private static final Log logger = LogFactory.getLog(AdminSchemeDetailUpgradeUtil.class);

    // 需要升级特殊权限的旧权限策略，id（写死）
    private static final List<Long> preSchemeIdList = Arrays.asList(586817719983145984L, 586840171824022528L);

    private static final String TABLE_T_PERM_ADMINSCHEMEDETAIL = "t_perm_adminschemedetail";

    private static final String PERM_ADMINSCHEME = "perm_adminscheme";

    /**
     * 升级开启权限控制策略功能时的权限
     */
    public static boolean upgrade(StringBuilder pProcessInfo) {
        // A null builder is replaced so the catch block can append to it, but messages written
        // then never reach the caller.
        if (null == pProcessInfo) {
            pProcessInfo = new StringBuilder();
        }

        boolean upgradeOk = false;
        // The distributed lock serialises upgrade runs across nodes, so two runs cannot truncate
        // and refill the table at the same time; it is released in the finally block whatever the
        // outcome.
        DLock lock = DLock.create("kd.bos.permission.cache.util.AdminSchemeDetailUpgradeUtil");
        lock.lock();
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                List<Long> preSchemeEntryIdList = getPreSchemeEntryIdList();
                // The new rows are derived from the table's current contents, so they must be read
                // before the truncate below; if no entity yields permission items, the table is
                // left untouched.
                List<Object[]> preDetailList = getNewPreDetailList(preSchemeEntryIdList);
                if (!CollectionUtils.isEmpty(preDetailList)) {
                    // Truncate empties the whole table, so rows whose entity has no permission
                    // items are not written back and disappear.
                    delAllOldPred();
                    logger.info("清空t_perm_adminschemedetail表原有权限控制策略明细，完成");
                    String sql = "insert into " + TABLE_T_PERM_ADMINSCHEMEDETAIL
                            + " (fentryid, fdetailid, fseq, fbizappid, fentitynum, fpermitemid)"
                            + " values(?, ?, ?, ?, ?, ?)";
                    // Rows are inserted in batches of the configured size of 5000 on the base
                    // route, in the order they were built.
                    SqlUtil.syncInsert(preDetailList, sql, PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.base, true);
                    logger.info("入库t_perm_adminschemedetail表新的权限控制策略明细，完成");
                }
                addOperLog(ResManager.loadKDString("升级权限控制策略功能权限", "AdminSchemeDetailUpgradeUtil_0", "bos-permission-cache",
                        new Object[]{new Object[]{}, ", success..."}));

                // Reached only when reading, truncating, inserting and logging all succeeded; any
                // exception before this leaves upgradeOk false.
                upgradeOk = true;
            } catch (Exception e) {
                logger.error("升级权限控制策略功能权限,异常", e);
                pProcessInfo.append(e.getMessage());
                addOperLog(ResManager.loadKDString("升级权限控制策略功能权限", "AdminSchemeDetailUpgradeUtil_0", "bos-permission-cache",
                        new Object[]{new Object[]{}, ", exception..."}));
                // 捕获异常时回滚
                txHandle.markRollback();
                upgradeOk = false;
            } finally {
                // Caches are cleared only after success, so cached permissions are reset once the
                // new detail rows are in place.
                if (upgradeOk) {
                    CacheMrg.clearAllCache();
                    CacheMrg.clearHasEnableOldAdmin();
                }
                lock.unlock();
            }
            // Returns true on success and false after a rolled-back failure; the exception itself
            // is not rethrown.
            return upgradeOk;
        }
    }


    /**
     * 获取pre旧权限控制策略明细id
     */
    private static List<Long> getPreSchemeEntryIdList() {
        // The two fixed scheme ids are numbers, so they are joined directly into the SQL text as a
        // comma list inside "in ( ... )".
        List<String> preSchemeIdStrList = preSchemeIdList.stream().map(String::valueOf).collect(Collectors.toList());
        String preSchemeIdStr = String.join(",", preSchemeIdStrList);
        StringBuilder sb = new StringBuilder();
        sb.append("select fentryid from ").append("t_perm_adminschemeentry").append(" where fid in ( ")
                .append(preSchemeIdStr).append(" )");
        return DB.query(DBRoute.base, sb.toString(), null, new ResultSetHandler<List<Long>>() {
            @Override
            public List<Long> handle(ResultSet rs) throws Exception {
                List<Long> list = new ArrayList<Long>(4);
                while (rs.next()) {
                    list.add(rs.getLong("fentryid"));
                }
                // No matching entries gives null rather than an empty list; getNewPreDetailList
                // checks for null before calling contains.
                if (CollectionUtils.isEmpty(list)) {
                    return null;
                }
                return list;
            }
        });
    }

    /**
     * 删除之前所有旧权限控制策略明细表
     */
    private static void delAllOldPred() {
        // Removes every row in the table, not only those of the preset schemes.
        String delAdminschemedetail = "truncate table " + TABLE_T_PERM_ADMINSCHEMEDETAIL;
        DB.execute(DBRoute.base, delAdminschemedetail);
    }


    /**
     * 获取需要插入新权限控制策略明细表格数据
     */
    private static List<Object[]> getNewPreDetailList(List<Long> preSchemeEntryIdList) {
        StringBuilder sb = new StringBuilder();
        // Distinct collapses the existing per-item rows, so each (entry, app, entity) is expanded
        // once, whatever items it held before.
        sb.append("select distinct fentryid, fbizappid, fentitynum");
        sb.append(" from ").append(TABLE_T_PERM_ADMINSCHEMEDETAIL);
        return DB.query(DBRoute.base, sb.toString(), null, new ResultSetHandler<List<Object[]>>() {
            @Override
            public List<Object[]> handle(ResultSet rs) throws Exception {
                List<Object[]> list = new ArrayList<>(1024);
                // 明细表id当前值
                Long idx = 1L;
                // 插入明细表格的数据
                Object [] one = null;
                while (rs.next()) {
                    // 实体编码
                    String fentitynum = rs.getString("fentitynum");
                    // 实体所有权限点（不包括不支持的权限点）
                    Set<String> permissionItems = EntityMetadataCache.getPermissionItems(fentitynum);
                    // 实体无权限点
                    if (CollectionUtils.isEmpty(permissionItems)) {
                        continue;
                    }
                    Long fentryid = rs.getLong("fentryid");
                    // Every rebuilt row gets sequence 0.
                    Long fseq = 0L;
                    String fbizappid = rs.getString("fbizappid");

                    // 预置权限策略的明细，明细id按顺序编号
                    if (preSchemeEntryIdList != null && preSchemeEntryIdList.contains(fentryid)) {
                        for (String item : permissionItems) {
                            one = new Object[]{fentryid,
                                    idx, fseq, fbizappid,
                                    fentitynum, item};
                            idx++;
                            list.add(one);
                        }
                        continue;
                    }

                    // Rows of other entries get database-generated ids, one per permission item,
                    // consumed in the same order as the item loop below.
                    long[] newIds = DB.genLongIds(TABLE_T_PERM_ADMINSCHEMEDETAIL, permissionItems.size());
                    int indexj = 0;
                    for (String item : permissionItems) {
                        one = new Object[]{fentryid,
                                newIds[indexj], fseq, fbizappid,
                                fentitynum, item};
                        list.add(one);
                        indexj++;
                    }
                }
                return list;
            }
        });
    }


    /**
     * Records the outcome in the application log under the current user, org, client and IP, tied
     * to the perm_adminscheme form and its app.
     */
    private static void addOperLog(String procInfo) {
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setUserID(RequestContext.get().getCurrUserId());
        appLogInfo.setOrgID(RequestContext.get().getOrgId());
        appLogInfo.setOpTime(TimeServiceHelper.now());
        appLogInfo.setOpName(ResManager.loadKDString("升级权限控制策略功能权限", "AdminSchemeDetailUpgradeUtil_0", "bos-permission-cache",
                new Object[]{}));
        appLogInfo.setOpDescription(procInfo);
        appLogInfo.setBizObjID(PERM_ADMINSCHEME);
        appLogInfo.setBizAppID(BizAppServiceHelp.getAppIdByFormNum(PERM_ADMINSCHEME));
        appLogInfo.setClientType(RequestContext.get().getClient());
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        LogServiceHelper.addLog(appLogInfo);
    }

}
