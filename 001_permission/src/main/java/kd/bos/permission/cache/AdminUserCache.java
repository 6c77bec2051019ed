/*
 * Decides whether a user is an administrator, and of which kind, from a per-user JSON record in
 * the permission cache. It also adds or removes administrators' charged-organisation rows when an
 * organisation tree changes. Every lookup goes through getAdminInfoWithParaMap, which reads the
 * cache entry. When the entry is missing or cannot be parsed, it calls loadCacheWithParaMap, which
 * queries the permission database under a per-user distributed lock and writes the result back.
 * Two data models are served: admin groups, or T_PERM_Admin records. The switch comes from
 * PermCommonUtil.hasEnableOldAdmin or an enableOldAdmin entry in the caller's paraMap, and the
 * cache helpers at the end choose their cache type by the same switch.
 */
package kd.bos.permission.cache;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 *  管理员缓存更新操作
 */
public class AdminUserCache {

    private static final String LOADED_KEY = "LOADED";
    private static Log                      logger     = LogFactory.getLog(AdminUserCache.class);

    /**
     * 根据人员ID判断人员是否是管理员。对应的人员类型在T_PERM_Admin中存在记录则认为是管理员。
     *
     * @param userId 人员ID
     * @return true/false
     */
    @Deprecated
    public static boolean isAdminUser(String userId) {
    	// Each deprecated wrapper builds a fresh paraMap holding only the current enableOldAdmin
    	// flag, so every call looks the mode up again; the WithParaMap variants let a caller
    	// compute it once and reuse it.
    	Map<String, Object> paraMap = new HashMap<>(8);
    	paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
        return getAdminTypeWithParaMap(userId, paraMap) != null;
    }
    
    /**
	 * 分2版本，将传入的权限版本参数直接使用，不用每次判断一遍
     * 根据人员ID判断人员是否是管理员。对应的人员类型在T_PERM_Admin中存在记录则认为是管理员。
     *
     * @param userId 人员ID
     * @return true/false
     */
    public static boolean isAdminUserWithParaMap(String userId, Map<String, Object> paraMap) {
        // A user counts as an administrator exactly when the loaded admin info map is non-empty,
        // because only then does getAdminTypeWithParaMap return a non-null value.
        return getAdminTypeWithParaMap(userId, paraMap) != null;
    }


    /**
     * 根据人员ID判断人员的所属的虚拟实体标识是否是管理员。对应的人员虚拟实体标识在T_PERM_Admin中存在记录则认为是管理员。
     *
     * @param userId      人员ID
     * @param virtualType 虚拟实体标识
     * @return true/false
     */
    @Deprecated
    public static boolean isAdminUser(String userId, String virtualType) {
    	Map<String, Object> paraMap = new HashMap<>(8);
    	paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
        return isAdminUserWithParaMap(userId, virtualType, paraMap);
    }
    
    /**
	 * 分2版本，将传入的权限版本参数直接使用，不用每次判断一遍
     * 根据人员ID判断人员的所属的虚拟实体标识是否是管理员。对应的人员虚拟实体标识在T_PERM_Admin中存在记录则认为是管理员。
     *
     * @param userId      人员ID
     * @param virtualType 虚拟实体标识
     * @return true/false
     */
    public static boolean isAdminUserWithParaMap(String userId, String virtualType, Map<String, Object> paraMap) {

        // An empty or null virtualType always yields false. Otherwise the value must equal the
        // cached adminRootType, for example "10" or "20" under the group model; a non-admin gives
        // null, which never equals it.
        if(StringUtils.isNotEmpty(virtualType)){
            return virtualType.equals(getVirtualTypeWithParaMap(userId, virtualType, paraMap));
        }
        return false;
    }

    /**
     * 是否是对应业务的管理员
     * @param userId 用户ID
     * @param adminType  管理员类型 {@link AdminType}
     * @return 是则true，否则false
     */
    @Deprecated
    public static boolean isAdminUser(String userId, AdminType adminType) {
    	Map<String, Object> paraMap = new HashMap<>(8);
    	paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
        return isAdminUserWithParaMap(userId, adminType, paraMap);
    }
    
    /**
     * 是否是对应业务的管理员
     * @param userId 用户ID
     * @param adminType  管理员类型 {@link AdminType}
     * @return 是则true，否则false
     */
    public static boolean isAdminUserWithParaMap(String userId, AdminType adminType, Map<String, Object> paraMap) {

        // Compares against the type resolved from the cached adminType string, so a null
        // adminType, or a user with no admin record, yields false.
        if(adminType != null){
            return adminType.equals(getAdminTypeWithParaMap(userId, paraMap));
        }
        return false;
    }

    /**
     * 获取用户的管理员根类型，不是管理员则返回null
     *
     * @param userId      用户ID
     * @param virtualType 虚拟实体标识
     * @return 管理员根类型
     */
    @Deprecated
    public static String getVirtualType(String userId, String virtualType) {
    	Map<String, Object> paraMap = new HashMap<>(8);
    	paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
        return getVirtualTypeWithParaMap(userId, virtualType, paraMap);
    }
    
    /**
	 * 分2版本，将传入的权限版本参数直接使用，不用每次判断一遍
     * 获取用户的管理员根类型，不是管理员则返回null
     *
     * @param userId      用户ID
     * @param virtualType 虚拟实体标识
     * @return 管理员根类型
     */
    public static String getVirtualTypeWithParaMap(String userId, String virtualType, Map<String, Object> paraMap) {

        // Returns null for a non-admin, or for a record that lacks the key, and never touches the
        // database when the cache already holds the record.
        Map<String, String> adminInfo = getAdminInfoWithParaMap(userId, paraMap);
        if (adminInfo.isEmpty()) {
            return null;
        }
        return adminInfo.get("adminRootType");
    }

    /**
     * 根据用户ID获取对应的管理员类型
     *
     * @param userId 用户ID
     * @return 返回具体的管理员类型 {@link AdminType}
     */
	@Deprecated
    public static AdminType getAdminType(String userId) {
    	Map<String, Object> paraMap = new HashMap<>(8);
    	paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
        return getAdminTypeWithParaMap(userId, paraMap);
    }
    
    /**
	 * 分2版本，将传入的权限版本参数直接使用，不用每次判断一遍
     * 根据用户ID获取对应的管理员类型
     *
     * @param userId 用户ID
     * @return 返回具体的管理员类型 {@link AdminType}
     */
    public static AdminType getAdminTypeWithParaMap(String userId, Map<String, Object> paraMap) {

        // An empty map, which is what the loader stores for a user with no admin rows, is treated
        // as "not an administrator".
        Map<String, String> adminInfo = getAdminInfoWithParaMap(userId, paraMap);
        if (adminInfo.isEmpty()) {
            return null;
        }
        // The stored adminType string is converted through AdminType.getAdminType; the string
        // comes from the FADMINTYPE column in either data model.
        return AdminType.getAdminType(adminInfo.get("adminType"));
    }

    /**
     * 初始化管理员缓存数据，包括管理员类型和超级管理员或租户管理员, 管理员分组等
     *
     * @param userId 用户ID
     * @return map集合
     */
    @Deprecated
    private static Map<String, String> getAdminInfo(String userId) {
    	Map<String, Object> paraMap = new HashMap<>(8);
    	paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
        return getAdminInfoWithParaMap(userId, paraMap);
    }
    
    /**
     * 初始化管理员缓存数据，包括管理员类型和超级管理员或租户管理员, 管理员分组等
     *
     * @param userId 用户ID
     * @return map集合
     */
    private static Map<String, String> getAdminInfoWithParaMap(String userId, Map<String, Object> paraMap) {

    	// Callers may preset enableOldAdmin, type4Admin and strAdminInfo in paraMap to skip the
    	// mode check, the cache-type choice and the cache read respectively; any key that is
    	// absent is computed here.
    	boolean enableOldAdmin = null != paraMap && null != paraMap.get("enableOldAdmin")
                ? (boolean) paraMap.get("enableOldAdmin") : PermCommonUtil.hasEnableOldAdmin(paraMap);
        
                
        // The cache type depends on the mode, so records of the two data models are kept under
        // separate cache keys and are never read across modes.
        String type4Admin = null != paraMap && null != paraMap.get("type4Admin") ? (String) paraMap.get("type4Admin") : enableOldAdmin ? CacheMrg.getType4AdminUserOld() : CacheMrg.getType4AdminGroupUser();

        // A strAdminInfo supplied by the caller is used as is, so a stale value passed in is
        // parsed without being checked against the cache.
        String strAdminInfo = null != paraMap && null != paraMap.get("strAdminInfo") ? (String) paraMap.get("strAdminInfo") : CacheMrg.getCache(type4Admin, userId);

        logger.info("[AdminUserCache][getAdminInfoWithParaMap]入参:key={}@, 出参查询:type={},field={},value={}",userId, type4Admin,userId,strAdminInfo);
        Map<String, String> adminInfo;
        if (StringUtils.isNotNull(strAdminInfo)) {
            try {
                // A value that fails to parse as JSON is not returned; the catch falls back to a
                // reload, which overwrites the bad entry.
                adminInfo = (Map<String, String>) SerializationUtils.fromJsonString(strAdminInfo, Map.class);
            } catch (Exception e) {
                adminInfo = loadCacheWithParaMap (type4Admin,userId, paraMap);
            }
        } else {
            adminInfo = loadCacheWithParaMap (type4Admin,userId, paraMap);
        }
        return adminInfo;
    }

    /**
     * 初始化管理员缓存数据，包括管理员类型和超级管理员或租户管理员, 管理员分组等
     *
     * @param userId 用户ID
     * @return map集合
     */
    @Deprecated
    private static Map<String, String> loadCache(String type,String userId) {
    	Map<String, Object> paraMap = new HashMap<>(8);
    	paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
        return loadCacheWithParaMap(type, userId, paraMap);
    }
    
    /**
     * 初始化管理员缓存数据，包括管理员类型和超级管理员或租户管理员, 管理员分组等
     *
     * @param userId 用户ID
     * @return map集合
     */
    private static Map<String, String> loadCacheWithParaMap(String type,String userId, Map<String, Object> paraMap) {
    	// Unlike getAdminInfoWithParaMap, the fallback here calls hasEnableOldAdmin without
    	// arguments when paraMap carries no flag.
    	boolean enableOldAdmin = null != paraMap && null != paraMap.get("enableOldAdmin")
                ? (boolean) paraMap.get("enableOldAdmin") : PermCommonUtil.hasEnableOldAdmin();
                
        DLock dl = null;
        try {
            // The lock name includes the user id, so concurrent loads for one user are serialised
            // while different users load in parallel.
            dl = DLock.create("loadAdminVirtualType_" + userId);
            dl.lock();

            String strAdminInfo = null;
            try {
                // Re-reading the cache after taking the lock means a thread that waited behind
                // another loader returns that loader's result instead of querying again.
                strAdminInfo = CacheMrg.getCache(type, userId);
                if (StringUtils.isNotNull(strAdminInfo)) {
                    return SerializationUtils.fromJsonString(strAdminInfo, Map.class);
                }
            } catch (Exception e) {
                // A parse failure is only logged; control continues to the database query, whose
                // result replaces the cached value.
                logger.error("[AdminUserCache][loadCache]反序列化数据异常 strAdminInfo = "+strAdminInfo,e);
            }
            Map<String, String> result;
            // Group model: joins the user's admin groups to enabled schemes and sorts by group
            // level, so the first row belongs to the lowest level.
            if (!enableOldAdmin) {
                String newSql =
                		" SELECT uap.fuserid, uap.fadmingroupid, ug.flevel, ug.fadmintype " +
                        "FROM t_perm_useradmingroup uap  " +
                        "INNER JOIN t_perm_admingroup ug ON uap.fadmingroupid = ug.fid  " +
                        "INNER JOIN t_perm_adminscheme sch ON sch.fid = ug.fadminscheme  " +
                        "WHERE uap.fuserid = ? AND sch.fenable = '1' ORDER BY ug.flevel ";
                // The handler writes the cache itself before returning, so the JSON that is stored
                // is exactly the map the caller receives.
                result = DB.query(DBRoute.permission, newSql, new Object[]{userId}, new ResultSetHandler<Map<String, String>>() {
                    @Override
                    public Map<String, String> handle(ResultSet rs) throws SQLException {
                        Map<String, String> adminInfo = new HashMap<>(3);
                        Set<String> userIds = new HashSet<>(16);
                        Set<Long> adminGroupIds = new HashSet<>(16);
                        String userID = "";
                        // The SQL filters on one user id, so after the first row every later row
                        // hits the skip below. adminRootType and adminType therefore come from the
                        // lowest-level group, while group ids are still collected from all rows.
                        while (rs.next()) {
                            userID = rs.getString("FUSERID");
                            long adminGroupId = rs.getLong("FADMINGROUPID");
                            adminGroupIds.add(adminGroupId);
                            if (userIds.contains(userID)) {
                                continue;
                            }
                            userIds.add(userID);
                            String adminRootType;
                            // Level 1 maps to root type "10" and any other level to "20". Example:
                            // rows (group 100, level 1) and (group 200, level 2) give
                            // adminRootType "10", plus both ids in "group".
                            if (rs.getLong("FLEVEL") == 1) {
                                adminRootType = "10";
                            } else {
                                adminRootType = "20";
                            }

                            String adminType = rs.getString("FADMINTYPE");
                            adminInfo.put("adminRootType", adminRootType);
                            adminInfo.put("adminType", adminType);
                        }
                        // The "group" key is written only when at least one row matched; a user
                        // without groups gets an empty map.
                        if (adminGroupIds.size() > 0) {
                            adminInfo.put("group", SerializationUtils.toJsonString(adminGroupIds));
                        }
                        // An empty map is cached too, as an empty JSON object, so later lookups
                        // for a non-admin find a cached value instead of querying again.
                        CacheMrg.putCache(type, userId, SerializationUtils.toJsonString(adminInfo));
                        return adminInfo;
                    }
                });
            } else {
                // Old model: reads the user's T_PERM_Admin rows whose admin type appears in an
                // enabled scheme entry.
                String sql = "select FUSERID, FTYPE, FADMINTYPE from T_PERM_Admin " +
                                " where fuserid = ?" +
                                " AND fadmintype in ( " +
                                " select e.fadmintype from t_perm_adminscheme m " +
                                " inner join t_perm_adminschemeentry e on (m.fid =e.fid and m.FENABLE = '1')) ";
                result = DB.query(DBRoute.permission, sql, new Object[]{userId}, new ResultSetHandler<Map<String, String>>() {
                    @Override
                    public Map<String, String> handle(ResultSet rs) throws SQLException {
                        Map<String, String> adminInfo = new HashMap<>(3);
                        String adminRootType = null;
                        String adminType = null;
                        // Each row overwrites the previous one, so with several matching rows the
                        // last one returned wins; no ORDER BY fixes which row that is.
                        while (rs.next()) {
                            adminRootType = rs.getString("FTYPE");
                            adminType = rs.getString("FADMINTYPE");
                            adminInfo.put("adminRootType", adminRootType);
                            adminInfo.put("adminType", adminType);
                        }
                        // As in the group branch, an empty map is cached when no row matches.
                        CacheMrg.putCache(type, userId, SerializationUtils.toJsonString(adminInfo));
                        return adminInfo;
                    }
                });
            }
            return result;
        } catch (Exception e) {
            logger.error("[AdminUserCache]初始化管理员[" + userId + "]信息异常：", e);
            // The exception is rethrown after logging, and the finally block releases the lock on
            // both the success and the failure path.
            throw e;
        } finally {
            if (dl != null) {
                dl.unlock();
            }
        }
    }

    /**
     * 接收父级组织发生变化的id和其子组织id列表，更新影响的管理员管辖范围
     * <br>
     * 根据传入的父组织更新影响到的管理员管辖范围。<br>
     * 出现错误的时候返回false
     *
     * @param parentOrgId     父级组织id
     * @param forUpdateOrgIds 父组织变化了的当前节点的父节点id，包含本级
     * @param isAdd           true 标示新增，更新表时需要加上parentOrgId
     * @return 是否成功
     */
    public static boolean updateAdminChargeOrgs(Long parentOrgId, List<Long> forUpdateOrgIds, boolean isAdd) {
        // Defaults the organisation view type to "15".
        return updateAdminChargeOrgs( parentOrgId, forUpdateOrgIds, "15", isAdd);
    }

    /**
     * <br>
     * 根据传入的父组织更新影响到的管理员管辖范围。<br>
     * 出现错误的时候返回false
     *
     * @param parentOrgId     父级组织id，新增场景需要加上这个进行过滤存在过滤
     * @param forUpdateOrgIds 父组织变化了的当前节点的父节点id，包含本级
     * @param orgViewType     组织视图类型
     * @param isAdd           true 标示新增时，会判断父组织是否有受影响的人员数据，无则不处理，否则将本次受影响的子组织id批量插入到所有管理员权责中
     * @return 是否成功
     */
    public static boolean updateAdminChargeOrgs(Long parentOrgId, List<Long> forUpdateOrgIds, String orgViewType, boolean isAdd) {
        boolean enableOldAdmin = PermCommonUtil.hasEnableOldAdmin();

        // Adding needs parentOrgId, because the rows to copy are found through the parent's
        // existing charge rows; removing may run without it.
        if (parentOrgId == null && isAdd) {
            logger.error(ResManager.loadKDString("parentOrgId不能为空，更新管理员管辖范围失败。", "AdminUserCache_1",
                    "bos-permission-cache", new Object[0]));
            return false;
        }

        String viewId = "";
        // Only view types "15" and "01" are accepted, mapped to fviewid values "15" and "1" in
        // t_org_structure; any other value returns false before any query.
        if ("15".equals(orgViewType)) {
            viewId = "15";
        } else if ("01".equals(orgViewType)) {
            viewId = "1";
        } else {
            logger.error(ResManager.loadKDString("更新管理员管辖范围：组织视图类型不为业务单元或行政组织，orgViewType = %1。", "AdminUserCache_4",
                    "bos-permission-cache", new Object[] {orgViewType}));
            return false;
        }
        String checkSql ="";
        // When parentOrgId is given, it must exist in the chosen view, checked by a count query; a
        // count of 0 returns false.
        if(parentOrgId != null) {
        	// 校验 parentId 对应的组织是否存在
        	checkSql = "SELECT count(0) from t_org_structure where forgid = " + parentOrgId +
        			" and fviewid = " + viewId;
        	boolean notExist = DB.query(DBRoute.basedata, checkSql,
        			(ResultSet rs) -> {
        				int count = 0;
        				while (rs.next()) {
        					count = rs.getInt(1);
        				}
        				return count == 0;
        			});
        	if (notExist) {
        		logger.error(ResManager.loadKDString("parentOrgId=%1不存在当前视图viewType=%2，更新管理员管辖范围失败。", "AdminUserCache_2",
        				"bos-permission-cache", new Object[] {parentOrgId, orgViewType}));
        		return false;
        	}
        }

        // 检索传入的组织id
        if (forUpdateOrgIds == null || forUpdateOrgIds.isEmpty()){
            logger.error(ResManager.loadKDString("forUpdateOrgIds不能为空或者所传组织不存在当前视图viewType=%1，更新管理员管辖范围失败。", "AdminUserCache_3",
                    "bos-permission-cache", new Object[] {orgViewType}));
            return false;
        }

        //参数校验，避免前端传错orgViewType
        StringBuilder checkUpdateOrgIds = new StringBuilder();
        // The earlier null/empty check guarantees at least one id, so the trailing comma can
        // always be deleted below without underflow.
        for (Long forUpdateOrgId: forUpdateOrgIds){
            checkUpdateOrgIds.append(forUpdateOrgId).append(",");
        }
        checkUpdateOrgIds.deleteCharAt(checkUpdateOrgIds.length() - 1);
        StringBuilder checkSqlSb = new StringBuilder();
        checkSqlSb.append("SELECT DISTINCT forgid FROM t_org_structure ")
                .append("WHERE forgid IN (")
                .append(checkUpdateOrgIds)
                .append(") AND fviewid = ")
                .append(viewId);

        // The caller's list is replaced with only those ids that exist in the chosen view, so
        // every later step works on ids that are verified and free of duplicates.
        forUpdateOrgIds = DB.query(DBRoute.basedata, checkSqlSb.toString(), rs -> {
            List<Long> orgIds = new ArrayList<>(10);
            while (rs.next()) {
                orgIds.add(rs.getLong(1));
            }
            return orgIds;
        });
        if (forUpdateOrgIds == null || forUpdateOrgIds.isEmpty()){
            logger.error(ResManager.loadKDString("forUpdateOrgIds不能为空或者所传组织不存在当前视图viewType=%1，更新管理员管辖范围失败。", "AdminUserCache_3",
                    "bos-permission-cache", new Object[] {orgViewType}));
            return false;
        }
        logger.debug(String.format("AdminUserCache.updateAdminChargeOrgs() param: %s, %s, %s, %s", parentOrgId, Arrays.toString(forUpdateOrgIds.toArray()), orgViewType, isAdd));

        String tableName = "";
        String idField = "";
        String entryKey = "";
        // Picks the charge table and its organisation column for the view and mode. entryKey is
        // set only for the old model, where removal goes through the perm_admin entity rather than
        // SQL.
        if ("15".equals(orgViewType)) {
            if(!enableOldAdmin) {
                tableName = "t_perm_admingroupbizunit";
                idField = "forgid";
            } else {
                tableName = "t_perm_adminbizentry";
                idField = "fbizorgid";
                entryKey = "bizlist";
            }
        } else if ("01".equals(orgViewType)) {
            if(!enableOldAdmin) {
                tableName = "t_perm_admingrouporg";
                idField = "forgid";
            } else {
                tableName = "t_perm_adminorgentry";
                idField = "fadminorgid";
                entryKey = "entry_adminorg";
            }
        }

        DLock dl = null;
        try {
            // The lock key combines view type, add flag and parent id, so only identical
            // operations serialise against each other.
            dl = DLock.create("updateAdminChargeOrgs_" + orgViewType + "_" + isAdd + "_" + parentOrgId);
            dl.lock();
            // 需要更新或插入数据的组织id串
            StringBuilder updateOrgIds = new StringBuilder();
            // Builds a comma-separated id list with no trailing comma, for use in the IN clauses
            // below.
            for (int i = 0; i < forUpdateOrgIds.size(); i++) {
                updateOrgIds.append(forUpdateOrgIds.get(i));
                if(i != forUpdateOrgIds.size() - 1) {
                    updateOrgIds.append(',');
                }
            }
            // 获取或生成需要更新或插入分录IDs或数据userGroupId|orgId
            Set<String> pendingData = null;
            // 开始获取需要插入的数据
            StringBuilder sb = new StringBuilder();
            // pendingData holds strings joined by '|'. When adding, each is "owner|orgId", with
            // the owner being a group id or an admin id; when removing, it is a row fid under the
            // group model or "FID|FENTRYID" under the old model.
            if(!enableOldAdmin) {
                if(isAdd) {
                    // Finds every admin group already in charge of the parent organisation; only
                    // those groups receive the new child organisations.
                    sb.append(" SELECT fusergroupid FROM ").append(tableName).append(" WHERE ").append(idField).append(" = ").append(parentOrgId);
                    Set<String> userGroupIds = DB.query(DBRoute.permission, sb.toString(), rs -> {
                        Set<String> ids = new HashSet<>(16);
                        while (rs.next()) {
                            ids.add(rs.getString(1));
                        }
                        return ids;
                    });
                    // If no group covers the parent, nothing is pending and the method returns
                    // true below without writing.
                    if (CollectionUtils.isEmpty(userGroupIds)) {
                        // 新增节点跳过其他处理
                        pendingData = new HashSet<>(16);
                    } else { // 非空才处理
                        // Builds the cross product of groups and organisations. Example: groups
                        // {7, 8} and orgs [101, 102] give "7|101", "7|102", "8|101" and "8|102".
                        pendingData = new HashSet<>(16);
                        for (String userGroupId : userGroupIds) {
                            for (Long forUpdateOrgId : forUpdateOrgIds) {
                                pendingData.add(userGroupId + '|' + forUpdateOrgId);
                            }
                        }
                        sb.setLength(0);
                        // 已存在的数据从待插入数据中移除
                        String userGroupParam = String.join(",", userGroupIds);
                        // Reads the pairs that already exist so they can be dropped from the
                        // pending set. Matching is textual, so both sides must render ids in the
                        // same string form.
                        sb.append(" SELECT fusergroupid, forgid FROM ").append(tableName).append(" WHERE fusergroupid IN (").append(userGroupParam).append(") AND ").append(idField).append(" IN (").append(updateOrgIds).append(") ");
                        Set<String> existData = DB.query(DBRoute.permission, sb.toString(), null, rs -> {
                            Set<String> result = new HashSet<>(16);
                            while (rs.next()) {
                                result.add(rs.getString(1) + '|' + rs.getString(2));
                            }
                            return result;
                        });
                        // Continuing the example, if "7|101" already exists, three rows remain to
                        // insert, so an existing link is never duplicated.
                        pendingData.removeAll(existData);
                    }
                } else {
                    // Removal under the group model collects the fid of every charge row that
                    // points at any of the verified organisations.
                    sb.append(" SELECT fid, fusergroupid FROM ").append(tableName).append(" WHERE ").append(idField).append(" IN (").append(updateOrgIds).append(") ");
                    pendingData = DB.query(DBRoute.basedata, sb.toString(), rs -> {
                        Set<String> result = new HashSet<>(16);
                        while (rs.next()) {
                            result.add(rs.getString(1));
                        }
                        return result;
                    });
                }
            } else {
                if(isAdd) {
                    // Old model: finds the admins whose entries already include the parent
                    // organisation.
                    sb.append(" SELECT fid FROM ").append(tableName).append(" WHERE ").append(idField).append(" = ").append(parentOrgId);
                    Set<String> adminIds = DB.query(DBRoute.permission, sb.toString(), rs -> {
                        Set<String> ids = new HashSet<>(16);
                        while (rs.next()) {
                            ids.add(rs.getString(1));
                        }
                        return ids;
                    });
                    if (CollectionUtils.isEmpty(adminIds)) {
                        // 新增节点跳过其他处理
                        pendingData = new HashSet<>(16);
                    } else { // 非空才处理
                        pendingData = new HashSet<>(16);
                        for (String adminId : adminIds) {
                            for (Long forUpdateOrgId : forUpdateOrgIds) {
                                pendingData.add(adminId + '|' + forUpdateOrgId);
                            }
                        }
                        sb.setLength(0);
                        // 已存在的数据从待插入数据中移除
                        StringBuilder adminIdParam = new StringBuilder();
                        for (String adminId : adminIds) {
                            // Admin ids are quoted in the IN list, as they are handled as strings
                            // here, unlike the numeric group ids above.
                            adminIdParam.append("'").append(adminId).append("',");
                        }
                        adminIdParam.deleteCharAt(adminIdParam.length() - 1);
                        // As in the group branch, existing "fid|org" pairs are read and removed
                        // from the cross product.
                        sb.append(" SELECT fid, ").append(idField).append(" FROM ").append(tableName).append(" WHERE fid IN (").append(adminIdParam).append(") AND ").append(idField).append(" IN (").append(updateOrgIds).append(") ");
                        Set<String> existData = DB.query(DBRoute.permission, sb.toString(), null, rs -> {
                            Set<String> result = new HashSet<>(16);
                            while (rs.next()) {
                                result.add(rs.getString(1) + '|' + rs.getString(2));
                            }
                            return result;
                        });
                        pendingData.removeAll(existData);
                    }
                } else {
                    // Old-model removal collects "FID|FENTRYID" pairs for entries that point at
                    // any verified organisation.
                    sb.append(" SELECT FID, FENTRYID FROM ").append(tableName).append(" WHERE ").append(idField).append(" IN (").append(updateOrgIds).append(") ");
                    pendingData = DB.query(DBRoute.basedata, sb.toString(), null, rs -> {
                        Set<String> result = new HashSet<>(16);
                        while (rs.next()) {
                            result.add(rs.getString(1) + '|' + rs.getString(2));
                        }
                        return result;
                    });
                }
            }

            // Nothing to change is reported as success (true) with a debug log that includes the
            // last query text; only validation failures and exceptions return false.
            if (pendingData == null || pendingData.isEmpty()) {
                StringBuilder sbErrInfo = new StringBuilder();
                sbErrInfo.append(ResManager.loadKDString("更新管理员管辖范围失败：未查到需要更新的数据 ", "AdminUserCache_0",
                        "bos-permission-cache", new Object[0])).append(sb);
                logger.debug(sbErrInfo.toString());
                return true;
            }

            String sql = "";
            // Ids are generated in one batch of exactly pendingData.size(), so each pending row
            // consumes one id in iteration order.
            if (isAdd) {
                int pendingDataSize = pendingData.size();
                if(!enableOldAdmin) {
                    long[] genEntryIds = DB.genLongIds(tableName, pendingDataSize);
                    int idsIndex = 0;
                    List<Object[]> params = new ArrayList<>(pendingDataSize);
                    sql = "INSERT INTO " + tableName + " (FID, FUSERGROUPID, FORGID) VALUES (?,?,?)";
                    for (String data : pendingData) {
                        // Splits "owner|orgId" back apart; the group id and org id are parsed as
                        // longs to match the numeric columns.
                        String[] dataInfo = data.split("\\|");
                        Long adminGroupId = Long.parseLong(dataInfo[0]);
                        Long orgId = Long.parseLong(dataInfo[1]);
                        params.add(new Object[]{genEntryIds[idsIndex++], adminGroupId, orgId});
                    }
                    logger.debug(sql);
                    DB.executeBatch(DBRoute.permission, sql, params);
                } else {
                    // The old model uses string ids for FENTRYID, and the admin id becomes FID,
                    // attaching the new entry to an existing admin.
                    String[] genEntryIds = DB.genStringIds(tableName, pendingDataSize);
                    int idsIndex = 0;
                    List<Object[]> params = new ArrayList<>(pendingDataSize);
                    sql = "INSERT INTO " + tableName + " (FID, FENTRYID, FSEQ, " + idField + ") VALUES (?,?,?,?)";
                    for (String data : pendingData) {
                        String[] dataInfo = data.split("\\|");
                        String adminId = dataInfo[0];
                        Long orgId = Long.parseLong(dataInfo[1]);
                        // Each new entry gets sequence 0; no ordering among the inserted entries
                        // is kept.
                        params.add(new Object[]{adminId, genEntryIds[idsIndex++], 0, orgId});
                    }
                    logger.debug(sql);
                    DB.executeBatch(DBRoute.permission, sql, params);
                }
            } else {
                // Under the group model each pending value is a row fid, deleted one parameter set
                // per row in a single batch.
                if(!enableOldAdmin) {
                    List<Object[]> params = new ArrayList<>(pendingData.size());
                    for (String data : pendingData) {
                        params.add(new Object[]{Long.valueOf(data)});
                    }
                    // 按 fid 批量删除
                    String deleteSql = " DELETE FROM " + tableName + " WHERE fid = ? ";
                    DB.executeBatch(DBRoute.permission, deleteSql, params);
                } else {
                    // Old-model removal splits the pairs into admin ids, used to load the objects,
                    // and entry ids, used to decide which entries to drop.
                    Set<String> ids = new HashSet<>(1000);
                    Set<String> entryIds = new HashSet<>(1000);
                    for (String data : pendingData) {
                        String[] idArr = data.split("\\|");
                        ids.add(idArr[0]);
                        entryIds.add(idArr[1]);
                    }
                    // Loads only the id and the entry ids of the chosen entry collection, enough
                    // to remove entries and save.
                    DynamicObject[] adminObjs = BusinessDataServiceHelper.load("perm_admin", "id," + entryKey + "." + "id",
                            new QFilter[] { new QFilter("id", "in", ids) });
                    if (ArrayUtils.isNotEmpty(adminObjs)) {
                        boolean ifChangeData = false;
                        for (DynamicObject adminObj : adminObjs) {
                            DynamicObjectCollection orgs = adminObj.getDynamicObjectCollection(entryKey);
                            Iterator<DynamicObject> iterator = orgs.iterator();
                            while (iterator.hasNext()) {
                                DynamicObject orgDObj = iterator.next();
                                // An entry is removed only if its id was among those collected, so
                                // entries for other organisations stay in place.
                                if (entryIds.contains(orgDObj.getString("id"))) {
                                    iterator.remove();
                                    ifChangeData = true;
                                }
                            }
                        }
                        // Saves only when at least one entry was removed, avoiding a write when
                        // the loaded objects were unchanged.
                        if (ifChangeData) {
                            SaveServiceHelper.save(adminObjs);
                        }
                    }
                }
            }
            // After any write, all permission caches are cleared so that cached admin scopes
            // reflect the new rows.
            PermissionServiceHelper.clearAllCache();
            logger.debug(ResManager.loadKDString("更新管理员管辖范围成功。", "AdminUserCache_5",
                    "bos-permission-cache", new Object[0]));
            return true;
        } catch (Exception e) {
            logger.error(ResManager.loadKDString("更新管理员管辖范围时出现异常。", "AdminUserCache_6",
                    "bos-permission-cache", new Object[0]), e);
            return false;
        } finally {
            if (dl != null) {
                dl.unlock();
            }
        }
    }

    /**
     * Writes a caller-prepared value under the cache type of the current mode, the same type
     * getAdminInfoWithParaMap reads by default.
     */
    public static void putCache(String userId, String strValue) {

        String type = !PermCommonUtil.hasEnableOldAdmin() ? CacheMrg.getType4AdminGroupUser() : CacheMrg.getType4AdminUserOld();
        CacheMrg.putCache(type, userId, strValue);
    }

    /**
     * Evicts one user's admin record under the current mode's cache type, so the next lookup
     * reloads it from the database.
     */
    public static void removeCache(String userId) {
        String type = !PermCommonUtil.hasEnableOldAdmin() ? CacheMrg.getType4AdminGroupUser() : CacheMrg.getType4AdminUserOld();
        CacheMrg.clearCache(type, userId);
    }

    /**
     * Batch form of the single-user eviction; the list is converted to an array for
     * CacheMrg.clearCache.
     */
    public static void removeCache(List<String> userIds) {
        String type = !PermCommonUtil.hasEnableOldAdmin() ? CacheMrg.getType4AdminGroupUser() : CacheMrg.getType4AdminUserOld();
        CacheMrg.clearCache(type, userIds.toArray(new String[0]));
    }

    /**
     * Clears every cached admin record for the current mode's cache type.
     */
    public static void removeAllCache() {
        String type = !PermCommonUtil.hasEnableOldAdmin() ? CacheMrg.getType4AdminGroupUser() : CacheMrg.getType4AdminUserOld();
        CacheMrg.clearCache(type);

        // Also clears the charge-organisation cache type, so both admin identity and charge scope
        // are rebuilt on next use.
        type = CacheMrg.getType4AdminChargeOrgs();
        CacheMrg.clearCache(type);
    }
    
}
