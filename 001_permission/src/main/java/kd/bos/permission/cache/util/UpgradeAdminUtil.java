/*
 * Moves the old per-user administrator tree (t_perm_admin and its scope tables) into administrator
 * groups under the single enabled admin scheme, with a cluster-wide lock so only one run at a
 * time. upgrade checks the source type and the flag row in t_perm_oldadminenable. In full mode it
 * wipes all group data first. It then loads the top administrators linked to the scheme through
 * user tags and, on a first run, appends their descendants level by level. It writes one group per
 * administrator, each in its own transaction, with a locale name, user links and copied org,
 * business-unit, app and extra-user scopes. A child looks up its parent's new group by old ID, so
 * the list order (parents' batch before children's batch) matters. The flag becomes '0' after a
 * successful pass or when nothing is left to upgrade, and every exit clears caches and releases
 * the lock.
 */
package kd.bos.permission.cache.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.newfeature.TenantService;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Stateless helper class: all methods are static and share no mutable fields, so all shared state
 * lives in the database tables they read and write.
 */
public class UpgradeAdminUtil {

    private static final Log logger = LogFactory.getLog(UpgradeAdminUtil.class);

    /**
     * 全新升级，先删除所有新管理员功能的数据，再重新升级
     */
    public static final int UPGRADE_MODE_NEW = 0;
    /**
     * 差量升级，不删除已有的新管理员功能的数据
     */
    public static final int UPGRADE_MODE_CONTINUE = 1;

    /**
     * 启用停用老管理员实体标识
     */
    private static final String PERM_OLDADMINENABLE_ENTITY = "perm_oldadminenable";
    /**
     * Resource project key passed to every ResManager.loadKDString call here, so each localized
     * message resolves from the same bundle.
     */
    private static final String SYSTEM_TYPE = "bos-permission-cache";

    /**
     * 账号红名单用户ID，不升级其管理范围
     */
    private static List<Long> adminUserIdList = Arrays.asList(1L, 2L, 3L);

    /**
     * 升级老管理员到新功能
     */
    public static boolean upgrade(int upgradeMode, StringBuilder pProcessInfo, Integer fromType) {

        // A null buffer is swapped for a local one so the appends below never fail; in that case
        // the caller gets no message text back.
        if (null == pProcessInfo) {
            pProcessInfo = new StringBuilder();
        }
        // Starts true. Only a null source type, a missing or ambiguous scheme, and an upgrade
        // exception set it false. "Already new", "tenant not eligible" and "nothing to upgrade"
        // all return true.
        boolean upgradeOk = true;
        // Gates the flag flip in the finally block. It is set only when no top administrators
        // remain or when handlePermAdminList completes without throwing.
        boolean changeOldAdminStatus = false;
        // The lock name is fixed, so concurrent upgrades on any node queue here. lock() runs
        // before the try, and the finally block unlocks on every return path, including the early
        // ones.
        DLock lock = DLock.create("bas/permissinon/UpgradeAdminUtil");
        lock.lock();
        try {
            // Prefix for every log and operation message; any mode value other than
            // UPGRADE_MODE_NEW is labelled as a difference upgrade.
            String upgradeModeStr = UPGRADE_MODE_NEW == upgradeMode
                    ? ResManager.loadKDString("全新升级", "UpgradeAdminUtil_0", SYSTEM_TYPE)
                    : ResManager.loadKDString("差量升级", "UpgradeAdminUtil_1", SYSTEM_TYPE);

            // A missing source type is the one check that fails before the flag row is even read.
            if (null == fromType) {
                String fromtype_isempty = ResManager.loadKDString("来源类型不能为空。", "UpgradeAdminUtil_2", SYSTEM_TYPE);
                pProcessInfo.append(fromtype_isempty);
                String mmsg = upgradeModeStr + ", " + fromtype_isempty;
                addOperLog(mmsg);
                logger.info(mmsg);
                upgradeOk = false;
                return upgradeOk;
            }

            // 判断是否已经升级过
            Map<String, Object> enableMap = loadFromDB();
            // loadFromDB inserts the row with '1' when it is absent, so fenable is never null
            // here. "0" means the switch to new administrators already happened.
            String fenable = (String) enableMap.get("fenable");

            // Source type 1 needs two things: the flag must not already be '0', and the tenant
            // must meet the feature cutoff. Failing either returns true without touching any data.
            if (1 == fromType) {
                // 来源类型为1时，需判定版本特性
                if ("0".equals(fenable)) {
                    // 如果已经是新权限是不能走此逻辑的
                    String already_new_admin = ResManager.loadKDString("已经是新管理员。", "UpgradeAdminUtil_3", SYSTEM_TYPE);
                    pProcessInfo.append(already_new_admin);
                    String mmsg = upgradeModeStr + ", " + already_new_admin;
                    addOperLog(mmsg);
                    logger.info(mmsg);
                    return upgradeOk;
                }

                // Feature cutoff values handed to TenantService; the same two strings are also
                // written to the log and into the user-facing message.
                String versionDateString = "2022-06-18";
                String versionNumber = "5.0.001";
                // 判断租户是否为新租户
                Boolean isNewCosmic = TenantService.isNewTenantByFeatureOFCosmic(versionDateString, versionNumber);
                logger.info("UpgradeAdminUtil.upgrade, versionDateString:{}, versionNumber:{}, isNewCosmic:{}", versionDateString, versionNumber, isNewCosmic);
                // An ineligible tenant gets an explanatory message and a true result, so callers
                // treat it as a no-op rather than an error.
                if (!isNewCosmic) {
                    String new_admin = ResManager.loadKDString("新管理员", "UpgradeAdminUtil_4", SYSTEM_TYPE);
                    String not_suit_newtenant = String.format(ResManager.loadKDString("当前租户不符合[%1$s]新特性要求：创建租户日期（%2$s），苍穹版本（%3$s）。", "UpgradeAdminUtil_5", SYSTEM_TYPE), new_admin, versionDateString, versionNumber);
                    pProcessInfo.append(not_suit_newtenant);
                    String mmsg = upgradeModeStr + ", " + not_suit_newtenant;
                    addOperLog(mmsg);
                    logger.info(mmsg);
                    return upgradeOk;
                }
            }

            // 来源类型为3时，判定是否升级过
            if (Objects.equals(3, fromType) && "0".equals(fenable)) {
                String already_new_admin = ResManager.loadKDString("已经是新管理员。", "UpgradeAdminUtil_3", SYSTEM_TYPE);
                pProcessInfo.append(already_new_admin);
                String mmsg = upgradeModeStr + ", " + already_new_admin;
                addOperLog(mmsg);
                logger.info(mmsg);
                return upgradeOk;
            }


            // Full mode clears all group tables inside one transaction before anything is rebuilt.
            // On error it marks rollback, records the message and rethrows, so the exception
            // leaves upgrade with only the finally block run and no false return.
            if (UPGRADE_MODE_NEW == upgradeMode) {
                try (TXHandle h = TX.required()) {
                    // 全新更新，删除之前产生的数据
                    try {
                        delAllNewAdmin();
                    } catch (Exception e) {
                        logger.error("全新更新，删除所有新管理员功能的内容，异常", e);
                        h.markRollback();
                        pProcessInfo.append(e.getMessage());
                        String mmsg = upgradeModeStr + ", " + ResManager.loadKDString("删除所有新管理员功能的内容，异常", "UpgradeAdminUtil_6", SYSTEM_TYPE);
                        addOperLog(mmsg);
                        logger.info(mmsg);
                        throw e;
                    }
                }
            }

            // Exactly one scheme with fenable '1' and fstatus 'C' must exist. Zero schemes or
            // several both end with false and an operation log entry.
            List<Long> adminschemeList = getAdminscheme();
            if (CollectionUtils.isEmpty(adminschemeList)) {
                pProcessInfo.append(ResManager.loadKDString("当前用户暂未配置管理员策略。", "UpgradeAdminUtil_7", SYSTEM_TYPE));
                String mmsg = upgradeModeStr + ", " + ResManager.loadKDString("当前用户暂未配置管理员策略。", "UpgradeAdminUtil_7", SYSTEM_TYPE);
                addOperLog(mmsg);
                logger.info(mmsg);
                upgradeOk = false;
                return upgradeOk;
            }
            if (adminschemeList.size() > 1) {
                pProcessInfo.append(ResManager.loadKDString("当前用户配置的管理员策略不合法。", "UpgradeAdminUtil_8", SYSTEM_TYPE));
                String mmsg = upgradeModeStr + ", " + ResManager.loadKDString("当前用户配置的管理员策略不合法。", "UpgradeAdminUtil_8", SYSTEM_TYPE);
                addOperLog(mmsg);
                logger.info(mmsg);
                upgradeOk = false;
                return upgradeOk;
            }

            // The single scheme ID scopes the top-admin query, the name counts and every inserted
            // group.
            Long adminschemeId = adminschemeList.get(0);
            // 处理顶级管理员
            List<Map<String, Object>> adminList = getPermTopAdminList(adminschemeId);
            // The top-admin query leaves out administrators already present as groups, so an empty
            // list after a previous run means everything is migrated. That counts as success and
            // flips the flag.
            if (CollectionUtils.isEmpty(adminList)) {
                pProcessInfo.append(ResManager.loadKDString("当前没有需要升级的顶级管理员，请核实。", "UpgradeAdminUtil_9", SYSTEM_TYPE));
                String mmsg = upgradeModeStr + ", " + ResManager.loadKDString("当前没有需要升级的顶级管理员，请核实。", "UpgradeAdminUtil_9", SYSTEM_TYPE);
                addOperLog(mmsg);
                logger.info(mmsg);
                changeOldAdminStatus = true;
                return upgradeOk;
            }

            // If any group already belongs to a scheme, descendants are not appended and only the
            // not-yet-migrated top administrators are processed.
            boolean hasDoneNewAdmin = checkHasDoneNewAdmin();
            if (!hasDoneNewAdmin) {
                // 递归处理下级管理员列表，只有在没有处理过新管理员的情况下才执行追加操作
                appendAdminList(adminList);
            }

            // handlePermAdminList rethrows on the first failing administrator. Rows written for
            // administrators before it are not undone here, and returning false also keeps the
            // flag unchanged.
            try {
                handlePermAdminList(upgradeModeStr, pProcessInfo, adminschemeId, adminList);
                String mmsg = upgradeModeStr + ", " + ResManager.loadKDString("成功", "UpgradeAdminUtil_10", SYSTEM_TYPE);
                addOperLog(mmsg);
                logger.info(mmsg);
                changeOldAdminStatus = true;

            } catch (Exception e) {
                logger.error("管理员升级，异常", e);
                upgradeOk = false;
                return upgradeOk;
            }
        } finally {
            // Runs on every exit. It flips the flag only when allowed, then clears all permission
            // caches whether or not anything changed.
            if (changeOldAdminStatus) {
                enableNewAdmin();
            }
            //清理缓存
            CacheMrg.clearAllCache();
            // Checks the meta store for the perm_oldadminenable form. The cached old-admin-enabled
            // state is cleared only when that form exists, and the loop with break acts as a
            // single if.
            String sql = "select FID from T_META_FORMDESIGN where FNUMBER = 'perm_oldadminenable'";
            ResultSetHandler<Void> action = new ResultSetHandler<Void>() {
                @Override
                public Void handle(ResultSet rs) throws Exception {
                    while (rs.next()) {
                        CacheMrg.clearHasEnableOldAdmin();
                        break;
                    }
                    return null;
                }
            };
            DB.query(DBRoute.meta, sql, action);
            // Unlock comes last so the flag update and cache clearing finish before another
            // upgrade can start.
            lock.unlock();
        }
        return upgradeOk;
    }

    /**
     * 追加操作日志
     *
     * @param procInfo
     */
    private static void addOperLog(String procInfo) {
        // Records an application log entry against the perm_oldadminenable form and its app. User,
        // org, client type and IP are taken from the current RequestContext.
        AppLogInfo appLogInfo = new AppLogInfo();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        appLogInfo.setUserID(userId);
        appLogInfo.setOrgID(RequestContext.get().getOrgId());
        appLogInfo.setOpTime(TimeServiceHelper.now());
        appLogInfo.setOpName(ResManager.loadKDString("升级新管理员功能", "UpgradeAdminUtil_11", SYSTEM_TYPE));
        appLogInfo.setOpDescription(procInfo);
        appLogInfo.setBizObjID(PERM_OLDADMINENABLE_ENTITY);
        appLogInfo.setBizAppID(BizAppServiceHelp.getAppIdByFormNum(PERM_OLDADMINENABLE_ENTITY));
        appLogInfo.setClientType(RequestContext.get().getClient());
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        LogServiceHelper.addLog(appLogInfo);

    }


    /**
     * 判断是否处理过新管理员
     *
     * @return 处理过新管理员则返回true，否则返回false
     */
    private static boolean checkHasDoneNewAdmin() {
        // Counts every group row with a scheme set, across all schemes; any positive count means a
        // migration has already written data.
        StringBuilder sql = new StringBuilder("select count(*) num ").append(" from ")
                .append("t_perm_admingroup").append(" where fadminscheme is not null ");
        return DB.query(DBRoute.basedata, sql.toString(), null, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                // The count query returns one row, so the loop reads it once and breaks; if no row
                // comes back the answer is false.
                while (rs.next()) {
                    Long num = rs.getLong("num");
                    if (num > 0) {
                        return Boolean.TRUE;
                    }
                    break;
                }
                return Boolean.FALSE;
            }
        });
    }


    /**
     * Fetches the direct children of a batch of old administrators in one query. Each row is
     * shaped like a top-admin entry but without topAdminUserId, so children later reach
     * insertPermUseradmingroup with a null top user.
     */
    private static List<Map<String, Object>> getChildList(List<Map<String, Object>> parentList) {
        // 根据父级ID集合查询下级列表
        List<String> parentIdList = parentList.stream().map(x -> (String) x.get("adminId")).collect(Collectors.toList());
        // Old IDs are quoted and joined into the IN list; for example IDs 10 and 11 become
        // '10','11'.
        String parentIds = "'" + String.join("','", parentIdList) + "'";

        StringBuilder sql = new StringBuilder(
                "select a.fid, a.fadmintype, a.fparentid, a.flevel, a.fisleaf, a.fuserid, b.ftruename");
        sql.append(" from t_perm_admin a ").append("inner join t_sec_user_l b on a.fuserid = b.fid ");
        // The inner join to the localized user table keeps only children whose user has a name row
        // in the current request language.
        sql.append(" where a.fparentid in(").append(parentIds).append(") ").append("and b.flocaleid =?");
        // Rows are grouped by parent and then by level, so siblings stay together in the appended
        // list.
        sql.append(" order by a.fparentid asc, a.flevel asc, a.fid asc");
        Object[] params = new Object[] {RequestContext.get().getLang().name()};
        return DB.query(DBRoute.basedata, sql.toString(), params, new ResultSetHandler<List<Map<String, Object>>>() {
            @Override
            public List<Map<String, Object>> handle(ResultSet rs) throws SQLException {
                List<Map<String, Object>> list = new ArrayList<>(8);
                Map<String, Object> map = null;
                while (rs.next()) {
                    // ConcurrentHashMap rejects null values, so every selected column has to be
                    // non-null for the row to be stored.
                    map = new ConcurrentHashMap<>(8);
                    map.put("adminId", rs.getString("fid"));
                    map.put("adminType", rs.getInt("fadmintype"));
                    map.put("adminParentId", rs.getString("fparentid"));
                    map.put("adminLevel", rs.getInt("flevel"));
                    map.put("adminIsLeaf", rs.getString("fisleaf"));
                    map.put("adminUserid", rs.getLong("fuserid"));
                    map.put("adminName", rs.getString("ftruename"));
                    list.add(map);
                }
                return list;
            };
        });
    }

    /**
     * 递归拼接下级管理员
     * 
     * @param adminList
     *            管理员列表
     * @param parentList
     *            父级管理员列表
     */
    private static void recurAppendAdminList(List<Map<String, Object>> adminList,
        List<Map<String, Object>> parentList) {
        // Each call looks up the children of the previous batch only. The walk ends at the first
        // level that returns no rows, so recursion depth equals the depth of the old tree below
        // the second level.
        List<Map<String, Object>> childList = getChildList(parentList);
        if (CollectionUtils.isEmpty(childList)) {
            return;
        }
        adminList.addAll(childList);

        // 递归拼接
        recurAppendAdminList(adminList, childList);
    }

    /**
     * 递归拼接下级管理员
     * 根据父级id集合查询其下级管理员
     * 查询到的下级管理员为父级拼接一轮，即二级受托人递归下三级及以后
     * 
     * @param adminList
     *            顶级受托人
     */
    private static void appendAdminList(List<Map<String, Object>> adminList) {
        // 根据父ID查询下级受托人，即二级受托人
        List<Map<String, Object>> childList = getChildList(adminList);
        // The list grows in place, breadth first. For top A with child B and grandchild C the list
        // becomes [A, B, C], so every parent's batch comes before its children's batch.
        if (CollectionUtils.isEmpty(childList)) {
            return;
        }
        adminList.addAll(childList);

        // 递归拼接
        recurAppendAdminList(adminList, childList);
    }

    /**
     * 获取顶级管理员列表和创建人列表
     * 
     * @param adminschemeId
     *            管理员策略
     * @return 顶级管理员列表
     */
    private static List<Map<String, Object>> getPermTopAdminList(Long adminschemeId) {

        // Collects the user ID of every old administrator up front, so the display names below
        // come from one bulk lookup instead of a join.
        Set<Long> userIdSet = new HashSet<>(8);
        DB.query(DBRoute.basedata, "select fuserid from t_perm_admin", null, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    userIdSet.add(rs.getLong("fuserid"));
                }
                return null;
            }
        });
        Map<Long, User> userInfoMap = UserHelper.getUserInfoMapByIds(userIdSet, RequestContext.get().getLang().name());

        // The join runs from scheme entry to enabled admin type with fstatus 'C', then to user
        // tags whose tag value equals the type ID as text (with or without one trailing space),
        // then to that user's old administrator records.
        StringBuilder sql = new StringBuilder(
                "select d.fid, d.fadmintype, d.fparentid, d.flevel, d.fisleaf, d.fuserid, c.fid topAdminUserId");
        sql.append(" from t_perm_adminschemeentry a  ")
                // 用户标签的管理员类型
                .append(" inner join t_perm_admintype b on a.fadmintype  = b.fid")
                // 用户标签
                .append(" inner join t_perm_useradmintag c on c.fadmintag in (b.fid||'', b.fid||' ')")
                // 受托人
                .append(" inner join t_perm_admin d on d.fuserid = c.fuserid")
                // 管理员策略
                .append(" where a.fid = ? and b.fenable = '1' and b.fstatus ='C'")
                // 升级时，仅把新管理组中顶级管理员不存在的顶级管理员，查询出来，做升级使用
                .append(" and not exists (select 1 from ").append("t_perm_admingroup").append(
                    " e where e.fadminscheme = a.fid and e.fadmintype = a.fadmintype and e.foldadminid = (c.fuserid || ''))");
        // Same ordering as getChildList, so top rows sharing a parent stay adjacent.
        sql.append(" order by d.fparentid asc, d.flevel asc, d.fid asc");
        Object[] params = new Object[] {adminschemeId};
        return DB.query(DBRoute.basedata, sql.toString(), params, new ResultSetHandler<List<Map<String, Object>>>() {
            @Override
            public List<Map<String, Object>> handle(ResultSet rs) throws SQLException {
                List<Map<String, Object>> list = new ArrayList<>(8);
                Map<String, Object> map = null;
                while (rs.next()) {
                    map = new ConcurrentHashMap<>(8);
                    map.put("adminId", rs.getString("fid"));
                    map.put("adminType", rs.getInt("fadmintype"));
                    map.put("adminParentId", rs.getString("fparentid"));
                    map.put("adminLevel", rs.getInt("flevel"));
                    map.put("adminIsLeaf", rs.getString("fisleaf"));
                    long fuserid = rs.getLong("fuserid");
                    map.put("adminUserid", fuserid);
                    // The name comes from the preloaded map built from all administrator user IDs,
                    // which includes this row's user ID.
                    User user = userInfoMap.get(fuserid);
                    map.put("adminName", user.getFtruename());
                    // c.fuserid equals d.fuserid through the join, so for top rows topAdminUserId
                    // always equals adminUserid and only one user link is written per top group.
                    map.put("topAdminUserId", rs.getLong("topAdminUserId"));
                    list.add(map);
                }
                return list;
            };
        });
    }

    /**
     * Writes one group per list entry in list order, so a child's parent group already exists when
     * getParentNewRecord looks it up. Name counts are loaded once and updated as names are
     * assigned within this call.
     */
    private static void handlePermAdminList(String upgradeModeStr, StringBuilder pProcessInfo, Long adminschemeId,
        List<Map<String, Object>> adminList) {

        // 获取管理员组名称数量Map集合，用于重命名名称相同的管理组
        Map<String, Integer> nameSizeMap = getNameSizeMap(adminschemeId);

        // Used as creator and modifier of every new group.
        Long curUserId = RequestContext.get().getCurrUserId();
        int size = adminList.size();
        // 批量生成主键id
        long[] newAdgFidArr = DB.genLongIds("t_perm_admingroup", size);
        for (int i = 0; i < size; i++) {
            Map<String, Object> adminMap = adminList.get(i);
            // Each administrator gets its own transaction, so a failure rolls back only that
            // administrator's group, name, links and scopes.
            try (TXHandle h = TX.required()) {
                try {
                    String adminId = (String)adminMap.get("adminId");
                    Long adminUserid = (Long)adminMap.get("adminUserid");
                    Long topAdminUserId = (Long)adminMap.get("topAdminUserId");
                    // 顺序取主键id
                    long newAdgFid = newAdgFidArr[i];
                    // 向新的管理员表插入数据
                    Map<String, Object> adminGroupMap = insertPermAdmingroup(newAdgFid, adminMap, getFnumber(i),
                        curUserId, adminschemeId, nameSizeMap);
                    // 向新的管理员多语言表插入数据
                    insertPermAdmingroupL(adminGroupMap);
                    // 向 用户-管理员组关系表 插入数据
                    insertPermUseradmingroup(adminUserid, newAdgFid, topAdminUserId);
                    // 去除账号红名单用户
                    if (!adminUserIdList.contains(adminUserid)) {
                        // 升级管理组管理范围
                        insertPermAdmingroupbizunit(adminId, newAdgFid);
                        // The three listed user IDs still get a group and user links, but none of
                        // their org, business-unit, app or extra-user scope is copied.
                        insertPermAdmingrouporg(adminId, newAdgFid);
                        insertPermAdmingroupapp(adminId, newAdgFid);
                        insertPermAdmingroupadduser(adminId, newAdgFid);
                    }

                } catch (Exception e) {
                    // After marking rollback, the message goes to the caller's buffer and the
                    // operation log. Rethrowing stops the loop, so later administrators are not
                    // processed.
                    logger.error("逐条进行升级新管理员功能，异常", e);
                    // 声明回滚
                    h.markRollback();
                    pProcessInfo.append(e.getMessage());
                    String msg = upgradeModeStr + ", " + ResManager.loadKDString("逐条进行升级新管理员功能，异常",
                        "UpgradeAdminUtil_12", SYSTEM_TYPE);
                    // 记录操作日志
                    addOperLog(msg);
                    throw e;
                }
            }
        }
    }

    /**
     * 获取管理员组名称数量Map集合，用于重命名名称相同的管理组
     *
     * @return 管理员组名称数量Map集合
     */
    private static Map<String, Integer> getNameSizeMap(Long adminschemeId) {
        // Counts existing group names in the scheme so that later inserts can number duplicates.
        // The key is the locale name when present, otherwise the base name, in both cases with its
        // last two characters removed.
        Map<String, Integer> nameSizeMap = new HashMap<>(8);
        StringBuilder sb = new StringBuilder();
        // 查询所有的新迁移的管理组的名称
        sb.append("select a.fname aName, b.fname bName");
        sb.append(" from t_perm_admingroup a ");
        sb.append(" inner join t_perm_admingroup_l b on a.fid =b.fid");
        sb.append(" where a.fadminscheme = ?");
        DB.query(DBRoute.basedata, sb.toString(), new Object[]{adminschemeId}, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    String aName = rs.getString("aName");
                    String bName = rs.getString("bName");
                    String adminGroupName = StringUtils.isEmpty(bName) ? aName : bName;
                    // Stored names carry the suffix added by insertPermAdmingroup. Trimming two
                    // characters turns a stored name back into the key that insertPermAdmingroup
                    // checks against.
                    adminGroupName = adminGroupName.substring(0, adminGroupName.length() - 2);
                    // Each stored name adds one; two stored groups that trim to "Finance" give
                    // Finance→2.
                    Integer size = nameSizeMap.get(adminGroupName);
                    if (null == size) {
                        nameSizeMap.put(adminGroupName, 1);
                    } else {
                        nameSizeMap.put(adminGroupName, size + 1);
                    }
                }
                return null;
            }
        });
        return nameSizeMap;
    }

    /**
     * 生成管理组编码
     * 
     * @param i
     *            序列
     * @return 编码
     */
    private static String getFnumber(int i) {
        // The number is the current time to the millisecond followed by the list index, so entries
        // written in the same millisecond still differ by their appended index.
        DateTimeFormatter fmTime = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
        LocalDateTime now = LocalDateTime.now();
        return now.format(fmTime) + i;
    }

    /**
     * 添加转换到用户-管理组关系表，查询t_perm_useradmingroup不存在的数据
     * 
     * @param adminschemeId
     *            管理员策略
     */
    @SuppressWarnings("unused")
    private static void addTrans2PermUseradmingroup(Long adminschemeId) {
        StringBuilder querySql = new StringBuilder("select a.fuserid, b.fid").append(" from t_perm_useradmintag a");
        querySql.append(" inner join ").append("t_perm_admingroup").append(" b on a.fadmintag = b.fadmintype || '' ");
        querySql.append("where b.fadminscheme = ? and a.fadmintag  <> '10' ");
        // 排除这三个账号
        querySql.append("and a.fuserid not in (1,2,3) ");
        querySql.append("and not exists (select 1 from ").append("t_perm_useradmingroup")
            .append(" c where c.fuserid = a.fuserid and c.fadmingroupid = b.fid)");
        Object[] queryParams = new Object[] {adminschemeId};
        List<Map<String, Object>> list = DB.query(DBRoute.basedata, querySql.toString(), queryParams,
            new ResultSetHandler<List<Map<String, Object>>>() {
                @Override
                public List<Map<String, Object>> handle(ResultSet rs) throws SQLException {
                    List<Map<String, Object>> innerList = new ArrayList<>(rs.getRow());
                    Map<String, Object> map = null;
                    while (rs.next()) {
                        map = new HashMap<>();
                        map.put("userId", rs.getLong("fuserid"));
                        map.put("userGroupId", rs.getLong("fid"));
                        innerList.add(map);
                    }
                    return innerList;
                };
            });
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        StringBuilder insertSql = new StringBuilder("insert into ");
        insertSql.append("t_perm_useradmingroup");
        insertSql.append(" (fid,fuserid, fadmingroupid) values (?,?,?)");
        List<Object[]> insertParamsList = list.stream().map(
            x -> new Object[] {DB.genLongId("t_perm_useradmingroup"), (Long)x.get("userId"), (Long)x.get("userGroupId")})
            .collect(Collectors.toList());
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParamsList);
    }

    /**
     * 查询其他管理员信息，并插入t_perm_admingroupadduser表
     *
     * @param adminId
     *            老ID
     * @param newAdgFid
     *            新ID
     */
    private static void insertPermAdmingroupadduser(String adminId, Long newAdgFid) {
        // Copies the distinct extra managed users of the old administrator into the group. When
        // there are none, no batch is executed.
        StringBuilder querySql =
            new StringBuilder("select distinct fuserid from t_perm_othermanageuser where fid = ? order by fuserid asc");
        Object[] queryParams = new Object[] {adminId};
        List<Long> list = DB.query(DBRoute.basedata, querySql.toString(), queryParams,
            new ResultSetHandler<List<Long>>() {
                @Override
                public List<Long> handle(ResultSet rs) throws SQLException {
                    List<Long> innerList = new ArrayList<>(rs.getRow());
                    while (rs.next()) {
                        innerList.add(rs.getLong("fuserid"));
                    }
                    return innerList;
                };
            });
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        StringBuilder insertSql = new StringBuilder("insert into ");
        insertSql.append("t_perm_admingroupadduser");
        insertSql.append(" (fid,fuserid,fusergroupid) values (?,?,?)");
        // Each inserted row gets its own generated ID, with the user ID from the query and the new
        // group ID.
        List<Object[]> insertParamsList = list.stream()
            .map(x -> new Object[] {DB.genLongId("t_perm_admingroupadduser"), x, newAdgFid})
            .collect(Collectors.toList());
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParamsList);
    }

    /**
     * 查询管理员的应用信息，并插入t_perm_admingroupapp表
     *
     * @param adminId
     *            老ID
     * @param newAdgFid
     *            新ID
     */
    private static void insertPermAdmingroupapp(String adminId, Long newAdgFid) {
        // Copies the distinct app IDs of the old administrator to the new group, one row per app
        // with a generated ID; nothing is executed when the list is empty.
        StringBuilder querySql =
            new StringBuilder("select distinct fappid from t_perm_adminappentry where fid = ? order by fappid asc");
        Object[] queryParams = new Object[] {adminId};
        List<String> list = DB.query(DBRoute.basedata, querySql.toString(), queryParams,
            new ResultSetHandler<List<String>>() {
                @Override
                public List<String> handle(ResultSet rs) throws SQLException {
                    List<String> innerList = new ArrayList<>(rs.getRow());
                    while (rs.next()) {
                        innerList.add(rs.getString("fappid"));
                    }
                    return innerList;
                };
            });
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        StringBuilder insertSql = new StringBuilder("insert into ");
        insertSql.append("t_perm_admingroupapp");
        insertSql.append(" (fid,fusergroupid,fappid) values (?,?,?)");
        List<Object[]> insertParamsList = list.stream()
            .map(x -> new Object[] {DB.genLongId("t_perm_admingroupapp"), newAdgFid, x}).collect(Collectors.toList());
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParamsList);
    }

    /**
     * 查询管理组-管理组织关系数据，并插入t_perm_admingrouporg
     *
     * @param adminId
     *            老ID
     * @param newAdgFid
     *            新ID
     */
    private static void insertPermAdmingrouporg(String adminId, Long newAdgFid) {
        // Copies managed orgs of the old administrator to the new group.
        StringBuilder querySql = new StringBuilder();
        querySql.append("select distinct a.fadminorgid from t_perm_adminorgentry a");
        // Only orgs that have a row in t_org_structure with fviewid 1 are copied; other org IDs
        // are left out without notice.
        querySql.append(" where a.fid = ? and exists(select 1 from t_org_structure b where b.forgid = a.fadminorgid and b.fviewid=1)");
        querySql.append(" order by a.fadminorgid asc ");
        Object[] queryParams = new Object[] {adminId};
        List<Long> list = DB.query(DBRoute.basedata, querySql.toString(), queryParams,
            new ResultSetHandler<List<Long>>() {
                @Override
                public List<Long> handle(ResultSet rs) throws SQLException {
                    List<Long> innerList = new ArrayList<>(rs.getRow());
                    while (rs.next()) {
                        innerList.add(rs.getLong("fadminorgid"));
                    }
                    return innerList;
                };
            });
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        StringBuilder insertSql = new StringBuilder("insert into ");
        insertSql.append("t_perm_admingrouporg");
        insertSql.append(" (fid,fusergroupid,forgid) values (?,?,?)");
        List<Object[]> insertParamsList = list.stream()
            .map(x -> new Object[] {DB.genLongId("t_perm_admingrouporg"), newAdgFid, x}).collect(Collectors.toList());
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParamsList);
    }

    /**
     * 查询管理组-业务组织关系数据，并插入t_perm_admingroupbizunit
     *
     * @param adminId
     *            老ID
     * @param newAdgFid
     *            新ID
     */
    private static void insertPermAdmingroupbizunit(String adminId, Long newAdgFid) {
        // Copies business-unit orgs of the old administrator to the new group.
        StringBuilder querySql = new StringBuilder();
        querySql.append("select distinct a.fbizorgid from t_perm_adminbizentry a");
        // Same filter as the org copy, but against fviewid 15, so only orgs under that view are
        // carried over.
        querySql.append(" where a.fid = ? and exists(select 1 from t_org_structure b where b.forgid = a.fbizorgid and b.fviewid=15)");
        querySql.append(" order by a.fbizorgid asc ");
        Object[] queryParams = new Object[] {adminId};
        List<Long> list = DB.query(DBRoute.basedata, querySql.toString(), queryParams,
            new ResultSetHandler<List<Long>>() {
                @Override
                public List<Long> handle(ResultSet rs) throws SQLException {
                    List<Long> innerList = new ArrayList<>(rs.getRow());
                    while (rs.next()) {
                        innerList.add(rs.getLong("fbizorgid"));
                    }
                    return innerList;
                };
            });
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        StringBuilder insertSql = new StringBuilder("insert into ");
        insertSql.append("t_perm_admingroupbizunit");
        insertSql.append(" (fid,fusergroupid,forgid) values (?,?,?)");
        List<Object[]> insertParamsList = list.stream()
            .map(x -> new Object[] {DB.genLongId("t_perm_admingroupbizunit"), newAdgFid, x})
            .collect(Collectors.toList());
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParamsList);
    }

    /**
     * 向 t_perm_useradmingroup 插入数据
     * 
     * @param adminUserid
     *            用户
     * @param newAdgFid
     *            新管理员组id
     * @param topAdminUserId
     *            创建人id
     */
    private static void insertPermUseradmingroup(Long adminUserid, long newAdgFid, Long topAdminUserId) {
        // Links the new group to up to two users in one batch. A top row with adminUserid 100 and
        // topAdminUserId 100 writes one row. A child row with a null topAdminUserId skips the
        // first link and writes only adminUserid, because 100.equals(null) is false.
        StringBuilder sql = new StringBuilder("insert into ");
        sql.append("t_perm_useradmingroup");
        sql.append(" (fid, fuserid, fadmingroupid) values (?,?,?)");

        List<Object[]> paramsList = new ArrayList<>(2);
        // 检查顶级管理员
        if (null != topAdminUserId && topAdminUserId > 0) {
            Object[] obj1 = new Object[] {DB.genLongId("t_perm_useradmingroup"), topAdminUserId, newAdgFid};
            paramsList.add(obj1);
        }
        // 如果顶级管理员与当前用户不一致，则新增当前用户的数据
        if (!adminUserid.equals(topAdminUserId)) {
            Object[] obj2 = new Object[] {DB.genLongId("t_perm_useradmingroup"), adminUserid, newAdgFid};
            paramsList.add(obj2);
        }
        DB.executeBatch(DBRoute.basedata, sql.toString(), paramsList);
    }

    /**
     * 向 t_perm_admingroup_l 插入数据
     * 
     * @param adminGroupMap
     *            map
     */
    private static void insertPermAdmingroupL(Map<String, Object> adminGroupMap) {
        // Takes the final name, suffix included, from insertPermAdmingroup's result and writes a
        // single zh_CN locale row with empty full name and description.
        Object fid = adminGroupMap.get("fid");
        Object fname = adminGroupMap.get("fname");

        StringBuilder sql = new StringBuilder("insert into ");
        sql.append("t_perm_admingroup_l");
        sql.append(" (fpkid, fid, flocaleid, fname, ffullname,fdescription) values (?,?,?,?,?,?)");
        List<Object[]> paramsList = new ArrayList<>();
        Object[] obj1 =
            new Object[] {DB.genStringId("t_perm_admingroup_l"), fid, "zh_CN", fname, "", ""};
        paramsList.add(obj1);

        DB.executeBatch(DBRoute.basedata, sql.toString(), paramsList);
    }

    /**
     * 向 t_perm_admingroup 插入数据
     * 
     * @param adminMap
     *            adminMap
     * @return 新新管理员组的id和name
     */
    private static Map<String, Object> insertPermAdmingroup(long newAdgFid, Map<String, Object> adminMap,
        String fnumber, Long curUserId, Long adminschemeId, Map<String, Integer> nameSizeMap) {
        // Builds the insert as literal SQL text, so every value's position must match the column
        // list above; only the name has its quotes doubled.
        String adminParentId = (String)adminMap.get("adminParentId");
        String adminName = (String)adminMap.get("adminName");
        String adminId = (String)adminMap.get("adminId");
        Integer adminType = (Integer)adminMap.get("adminType");

        StringBuilder sql = new StringBuilder("insert into ");
        sql.append("t_perm_admingroup");
        sql.append(
            " (fid, fmasterid, fnumber,flevel,flongnumber,fisleaf,fparentid,fenable,fstatus,fcreatorid,fcreatetime,fmodifierid,fmodifytime,fdisablerid,fname,ffullname, fdescription, fadminscheme, fadmintype, foldadminid) values ( ");
        // The group ID is used as both fid and fmasterid.
        sql.append(newAdgFid).append(',');
        sql.append(newAdgFid).append(',');
        sql.append('\'').append(fnumber).append("',");
        // long number
        String newFlongnumber = "";
        // Parent Id
        Long newParentId = 0L;
        // level
        Integer newLevel = 1;
        // 查询当前管理员的父级的新管理组的ID
        Map<String, Object> ParentNewRecordMap = getParentNewRecord(adminParentId);
        // An empty map means no group exists for the old parent, either because the administrator
        // is a root or because its parent was never migrated. The group then sits at level 1 with
        // parent 0 and its own number as long number. Otherwise a parent with long number P at
        // level 2 gives "P.<number>" at level 3.
        if (CollectionUtils.isEmpty(ParentNewRecordMap)) {
            newFlongnumber = fnumber;
        } else {
            newFlongnumber = ParentNewRecordMap.get("parentFlongnumber") + "." + fnumber;
            newParentId = (Long)ParentNewRecordMap.get("parentFid");
            newLevel = (Integer)ParentNewRecordMap.get("parentFlevel") + 1;
        }
        sql.append(newLevel).append(',');
        sql.append('\'').append(newFlongnumber).append("',");
        // is leaf
        String adminIsLeaf = getIsLeaf(adminId);
        sql.append('\'').append(adminIsLeaf).append("',");
        // parent id
        sql.append(newParentId).append(",");
        // fenable
        sql.append("'1',");
        // fstatus
        sql.append("'C',");
        // fcreatorid/fmodifierid
        sql.append(curUserId).append(',');
        // fcreatetime/fmodifytime
        sql.append("now(),");
        // Creator and modifier are the same current user, and both times use the database's now().
        sql.append(curUserId).append(',');
        sql.append("now(),");
        // fdisablerid 必填。默认0。
        sql.append("0,");

        // 检查是否存在相同的名称
        Integer nameSize = nameSizeMap.get(adminName);
        // A first occurrence is registered with count 1. A repeat raises the count and takes a
        // numbered name: with Finance→1 already stored, a second "Finance" sets Finance→2,
        // registers "Finance_2"→1 and becomes "Finance_2" plus the suffix. Registering the
        // numbered name means a later administrator literally named "Finance_2" becomes
        // "Finance_2_2".
        if (null == nameSize || 0 == nameSize) {
            nameSizeMap.put(adminName, 1);
            adminName = adminName + ConstantsHelper.getFz();
        } else {
            nameSize += 1;
            nameSizeMap.put(adminName, nameSize);
            nameSizeMap.put(adminName + "_" + nameSize, 1);

            adminName = adminName + "_" + nameSize + ConstantsHelper.getFz();
        }
        // 名称中的单引号需转义
        sql.append('\'').append(adminName.replace("'", "''")).append("',");
        // Full name and description are written as a single space.
        sql.append("' ',");
        sql.append("' ',");
        sql.append(adminschemeId).append(',');
        sql.append(adminType).append(',');
        // The old administrator ID is stored as text in foldadminid. This is the key that
        // getParentNewRecord and the not-exists filter in getPermTopAdminList match on.
        sql.append('\'').append(adminId).append('\'');
        sql.append(')');
        DB.execute(DBRoute.basedata, sql.toString());
        // Returns the new ID and the final suffixed name so the locale row stores the same name as
        // the base row.
        Map<String, Object> map = new ConcurrentHashMap<>(4);
        map.put("fid", newAdgFid);
        map.put("fname", adminName);
        return map;
    }

    /**
     * 父级是否有下级
     * 
     * @param oldAdminId
     *            老ID
     * @return 叶子节点返回"1"，否则返回"0”
     */
    private static String getIsLeaf(String oldAdminId) {
        // Returns at the first matching row, so any one child makes the result "0", and no child
        // gives "1".
        StringBuilder sql = new StringBuilder("select fid from t_perm_admin where fparentid = ? ");
        Object[] params = new Object[] {oldAdminId};
        return DB.query(DBRoute.basedata, sql.toString(), params, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    return "0";
                }
                return "1";
            }
        });
    }

    /**
     * 查询当前管理员的父级的新管理组信息
     * 
     * @param oldParentId
     *            老的父ID
     * @return 对应的新管理组信息
     */
    private static Map<String, Object> getParentNewRecord(String oldParentId) {
        // Finds the group created for an old administrator. The loop overwrites the map on each
        // row, so if several groups share one old ID the last row read wins, and no match yields
        // an empty map.
        StringBuilder sql = new StringBuilder("select fid, flongnumber, ffullname, flevel from ")
                .append("t_perm_admingroup");
        sql.append(" where foldadminid = ? ");
        Object[] params = new Object[] {oldParentId};
        return DB.query(DBRoute.basedata, sql.toString(), params, new ResultSetHandler<Map<String, Object>>() {
            @Override
            public Map<String, Object> handle(ResultSet rs) throws SQLException {
                Map<String, Object> map = new ConcurrentHashMap<>(4);
                while (rs.next()) {
                    map.put("parentFid", rs.getLong("fid"));
                    map.put("parentFlongnumber", rs.getString("flongnumber"));
                    map.put("parentFfullname", rs.getString("ffullname"));
                    map.put("parentFlevel", rs.getInt("flevel"));
                }
                return map;
            }
        });
    }

    /**
     * 获取管理员策略
     * 
     * @return 管理员策略列表
     */
    private static List<Long> getAdminscheme() {
        // The flag values are passed as char parameters for fenable and fstatus.
        StringBuilder sql = new StringBuilder("select fid from t_perm_adminscheme where fenable = ? and fstatus =?");
        Object[] params = new Object[] {'1', 'C'};
        return DB.query(DBRoute.basedata, sql.toString(), params, new ResultSetHandler<List<Long>>() {
            @Override
            public List<Long> handle(ResultSet rs) throws SQLException {
                List<Long> list = new ArrayList<>(1);
                while (rs.next()) {
                    list.add(rs.getLong("fid"));
                }
                return list;
            }
        });
    }

    /**
     * 删除新管理员功能相关联的所有数据。
     */
    private static void delAllNewAdmin() {
        // Link rows and locale rows are deleted through subqueries on t_perm_admingroup, so they
        // must run before that table is truncated; otherwise the subqueries would match nothing
        // and leave those rows behind.
        String deleteAdminSql0 = "delete from t_perm_useradmingroup where fadmingroupid in(select fid from t_perm_admingroup)";
        String deleteAdminSql1 = "delete from t_perm_admingroup_l where fid in(select fid from t_perm_admingroup)";
        String deleteAdminSql2 = "truncate table t_perm_admingroup";
        String deleteAdminSql3 = "truncate table t_perm_admingroupbizunit";
        String deleteAdminSql4 = "truncate table t_perm_admingrouporg";
        String deleteAdminSql5 = "truncate table t_perm_admingroupapp";
        String deleteAdminSql6 = "truncate table t_perm_admingroupadduser";
        String deleteAdminSql7 = "truncate table t_perm_admingroupfunperm";

        // Statements run strictly in the declared order, 0 through 7.
        DB.execute(DBRoute.basedata, deleteAdminSql0);
        DB.execute(DBRoute.basedata, deleteAdminSql1);
        DB.execute(DBRoute.basedata, deleteAdminSql2);
        DB.execute(DBRoute.basedata, deleteAdminSql3);
        DB.execute(DBRoute.basedata, deleteAdminSql4);
        DB.execute(DBRoute.basedata, deleteAdminSql5);
        DB.execute(DBRoute.basedata, deleteAdminSql6);
        DB.execute(DBRoute.basedata, deleteAdminSql7);
    }

    /**
     * @Description 老管理员已启用时返回true
     * @return boolean
     */
    private static boolean getOldEnable() {
        Map<String, Object> enableMap = loadFromDB();
        String fenable = (String)enableMap.get("fenable");
        return !StringUtils.isEmpty(fenable) && !"0".equals(fenable);
    }

    /**
     * 加载老管理员是否启用
     * 
     * @return 是否启用
     */
    public static Map<String, Object> loadFromDB() {

        // Reads the single flag row with fid 1. If several rows came back, the last one read would
        // fill the map.
        StringBuilder querySql = new StringBuilder("select fid, fenable from t_perm_oldadminenable where fid = 1");
        Map<String, Object> map =
            DB.query(DBRoute.basedata, querySql.toString(), null, new ResultSetHandler<Map<String, Object>>() {
                @Override
                public Map<String, Object> handle(ResultSet rs) throws SQLException {
                    Map<String, Object> innerMap = new ConcurrentHashMap<>(2);
                    while (rs.next()) {
                        innerMap.put("fid", rs.getLong("fid"));
                        innerMap.put("fenable", rs.getString("fenable"));
                    }
                    return innerMap;
                };
            });

        // An empty map means the row is absent. It is created with fenable '1', and the returned
        // map is filled with the same values, so callers never receive an empty map.
        if (CollectionUtils.isEmpty(map)) {
            // 为空则新增
            StringBuilder sql = new StringBuilder("insert into t_perm_oldadminenable");
            sql.append(" (fid, fenable,fmodifytime, fmodifierid) values ( ");
            sql.append(1L).append(',');
            sql.append("'1',");
            sql.append("now(),");
            // The modifier of a lazily created row is the request's user ID.
            sql.append(Long.valueOf(RequestContext.get().getUserId()));
            sql.append(')');
            DB.execute(DBRoute.basedata, sql.toString());
            map.put("fid", 1L);
            map.put("fenable", "1");
        }
        return map;
    }

    /**
     * 更新是否启用为不启用
     */
    private static void enableNewAdmin() {
        // Calling loadFromDB first guarantees the flag row exists and supplies its fid, so the
        // update always finds a row to set to '0'.
        Map<String, Object> enableMap = loadFromDB();
        StringBuilder sql = new StringBuilder("update t_perm_oldadminenable set fmodifytime = now(), ");
        sql.append("fmodifierid=").append(RequestContext.get().getCurrUserId()).append(", ");
        sql.append("fenable = ").append("'0'");
        sql.append(" where fid= ").append(enableMap.get("fid"));
        DB.execute(DBRoute.basedata, sql.toString());
    }

}
