/*
 * Builds cache type names for permission data, scoped to one data center, and wraps one shared
 * distributed cache with helpers to read, write, expire and remove entries. These helpers log
 * failures instead of throwing them. Each type name is a fixed "BS_PERM_..." constant, then "_",
 * then the current data center id, so every data center keeps its entries under separate types.
 * When no data center id is present, the name builders throw. clearAllCache collects the built-in
 * types, the types registered by IPermCacheExt plugins and one extra type, and removes them all in
 * one call. It then splits the entity metadata list, which plugins also extend, between two
 * background tasks on a two-thread pool. A stored DATA_LOADED marker lets isLoaded report a key as
 * looked up while isData reports that it holds no real data.
 */
package kd.bos.permission.cache;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.extplugin.PluginCall;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.permission.api.ext.IPermCacheExt;
import kd.bos.permission.cache.util.PermLocalCacheUtil;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 提供 Redis 缓存的维护能力，提供了常用数据类型的宏定义以及缓存清除、缓存查询、缓存增加、缓存过期设置。
 */
public class CacheMrg {
    /**
     * Region name passed to the cache factory when CACHE is created.
     */
    private static final String BS_PERM_REGION = "PERMISSION";
    /**
     * Created once when the class loads; every read, write, expiry and removal in this class goes
     * through this one cache bound to the PERMISSION region.
     */
    private static DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(BS_PERM_REGION, new DistributeCacheHAPolicy(true, true));
    /**
     * Two fixed threads, one for each half of the entity list that clearAllCache splits, so both
     * halves can run at the same time.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("Perm_CacheMrg_Pool", 2);
    /**
     * 86400 = 24 * 60 * 60 seconds; the putCache overloads that take no lifetime use this value,
     * and getExpireTime returns it.
     */
    public static final int expireTime = 86400;//一天的秒数
    /**
     * Shared prefix; each type constant below appends its own name to it, so every built type
     * starts with BS_PERM_.
     */
    private static final String BS_PERM = "BS_PERM_";
    public final static String DATA_PERM_OBJ = BS_PERM + "DATA_PERM_OBJ";  //数据权限对象
    public final static String DATA_RULE_OBJ = BS_PERM + "DATA_RULE_OBJ";  //数据规则对象
    public final static String DATA_PERM = BS_PERM + "DATA_PERM";  //数据权限数据
    public final static String DATA_RULE = BS_PERM + "DATA_RULE";  //数据规则数据
    public final static String FIELD_PERM_OBJ = BS_PERM + "FIELD_PERM_OBJ";  //字段权限对象
    public final static String FIELD_PERM = BS_PERM + "FIELD_PERM";  //字段权限数据
    public final static String OPERATION_RULE_OBJ = BS_PERM + "OPERATION_RULE_OBJ";  //列表操作规则对象
    public final static String OPERATION_RULE = BS_PERM + "OPERATION_RULE";  //列表操作规则数据
    public final static String ROLE = BS_PERM + "ROLE";  //权限组
    public final static String ROLE_PERM = BS_PERM + "ROLE_PERM";  //权限组对应的权限信息 关系
    public final static String COMMROLE_FUNPERM_SERVICE = BS_PERM + "COMMROLE_FUNPERM_SERVICE";  //功能权限新接口对于公共角色缓存
    public final static String BIZROLE_FUNPERM_SERVICE = BS_PERM + "BIZROLE_FUNPERM_SERVICE";  //功能权限新接口对于业务角色缓存
    public final static String USERDIRECT_FUNPERM_SERVICE = BS_PERM + "USERDIRECT_FUNPERM_SERVICE";  //功能权限新接口对于用户直接分配缓存
    public final static String USER = BS_PERM + "USER";  //用户信息
    public final static String USER_PERM = BS_PERM + "USER_PERM";  //用户权限信息
    public final static String USER_ROLE = BS_PERM + "USER_ROLE";  //用户对应权限组信息
    public final static String USER_ROLE_DIM = BS_PERM + "USER_ROLE_DIM"; //用户对应权限信息 用于确定权限分配类型(数据逻辑)
    public final static String EDITING_PERM_USERID = BS_PERM + "EDITING_PERM_USERID"; //正在分配权限用户的ids
    public final static String USRGRP_ROLE_DIM = BS_PERM + "USRGRP_ROLE_DIM";
    public final static String DIS_FUN_PERM = BS_PERM + "DIS_FUN_PERM";  //禁用标识按分录维度存储的功能列表标识基础数据菜单ID
    public final static String USER_DIRECT_FUN_PERM = BS_PERM + "USER_DIRECT_FUN_PERM"; // 直接分配的功能标识
    public final static String USER_DIRECT_DISFUN_PERM = BS_PERM + "USER_DIRECT_DISFUN_PERM"; // 直接分配的功能禁用标识
    public final static String USER_APP = BS_PERM + "USER_APP";  //根据用户ID、应用ID获取有权限的菜单
    public final static String USER_MENU = BS_PERM + "USER_MENU";  //根据用户ID、应用ID获取有权限的菜单，用于前端主页面显示，要自定义按菜单配置顺序展现
    public final static String USABLE_ENTITIES = BS_PERM + "USABLE_ENTITIES";  //根据用户ID、应用ID获取有权限的实体
    public final static String GETAPPIDBYFORMNUM = BS_PERM + "GETAPPIDBYFORMNUM";
    public final static String GETEXTAPPANDORGNLAPPREL = BS_PERM + "GETEXTAPPANDORGNLAPPREL";
    /**
     * Unlike its neighbours, this suffix is mixed case, so the built type reads
     * "BS_PERM_getPermControlType_" followed by the data center id.
     */
    public final static String GETPERMCONTROLTYPE = BS_PERM + "getPermControlType"; //应用单据数据权限控制类型
    public final static String USER_OWN_BUSIROLEIDS = BS_PERM + "USER_OWN_BUSIROLEIDS";  //用户所拥有全部业务角色ids【以切换业务角色登录系统】
    public final static String USER_OWN_COMMROLEIDS = BS_PERM + "USER_OWN_COMMROLEIDS";  //用户所拥有全部公共角色ids【以切换业务角色登录系统】
    public final static String USER_OWN_JUSTCOMMROLEIDS = BS_PERM + "USER_OWN_JUSTCOMMROLEIDS";  //用户直接拥有的公共角色ids【登录用】
    public final static String ADMIN_CHARGE_USERS = BS_PERM + "ADMIN_CHARGE_USERS";  //管理员管理用户缓存
    public final static String SUPERUSER = BS_PERM + "SUPERUSER"; //超级管理员缓存
    public final static String ADMIN = BS_PERM + "ADMIN"; //管理员缓存
    public final static String ADMIN_OLD = BS_PERM + "ADMIN_OLD"; //切换管理员之前的管理员缓存
    public final static String ADMIN_GROUP = BS_PERM + "ADMIN_GROUP"; //交付管理员所在组
    public final static String HAS_ENABLE_OLDADMIN = BS_PERM + "HAS_ENABLE_OLDADMIN"; //旧版管理模式控制开关
    public final static String HASPERMDIMOBJ = BS_PERM + "HASPERMDIMOBJ"; //业务对象是否存在分配的维度缓存
    public final static String CUSTOMPERMSERV = BS_PERM + "CUSTOM_PERMSERV"; //自定义权限检查服务
    public final static String CUSTOM_DATARULE = BS_PERM + "CUSTOM_DATARULE"; //自定义数据规则信息
    /**
     * Has no BS_PERM_ prefix and is used only as a stored value: loaded() writes it, and isData()
     * rejects it as real data.
     */
    public final static String DATA_LOADED = "PERM_DATA_LOADED"; //数据加载标识
    // 业务角色相关权限缓存
    public final static String USER_BIZROLE_SEL = BS_PERM + "USER_BIZROLE_SEL"; //用户可选择的业务角色
    public final static String USER_BIZROLE_DEF = BS_PERM + "USER_BIZROLE_DEF"; //用户默认业务角色  当且仅当 用户有2个业务角色及以上可选才走此缓存，减少冗余
    public final static String USER_MAYCHANGE_LOGIN_ORG = BS_PERM + "USER_MAYCHANGE_LOGIN_ORG";  // 可切换登录业务组织
    public final static String APP_USER = BS_PERM + "APP_USER";
    public final static String ADMIN_CHARGE_ORGS = BS_PERM + "ADMIN_CHARGE_ORGS";
    //判断当前用户是否有权限使用此应用缓存（如引用第三方赋予权限动力）
    public final static String USER_HASPERMITEMS = BS_PERM + "USER_HASPERMITEMS";
    //判断当前用户是否有权限使用此应用缓存（如引用第三方赋予权限动力）
    public final static String USER_HASPERMBTNS = BS_PERM + "USER_HASPERMBTNS";
    // 业务扩展用，判断单据的单据状态 + 当前操作是否需要对数据权限起作用
    public final static String EXTRA_APPCHECKPERM = BS_PERM + "EXTRA_APPCHECKPERM";
    /**
     * Keys for the process-local cache, not the distributed one; clearAllLocalCache removes the
     * four keys declared here, and the entity key gets the request language appended first.
     */
    public final static String LOCALCACHEKEY_GETAPPIDBYFORMNUM = "BS_PERM_LOCALCACHEKEY_GETAPPIDBYFORMNUM";
    public final static String LOCALCACHEKEY_GETEXTAPPANDORGNLAPPREL = "BS_PERM_LOCALCACHEKEY_GETEXTAPPANDORGNLAPPREL";
    public final static String LOCALCACHEKEY_GETENTORIDS = "BS_PERM_LOCALCACHEKEY_GETENTORIDS";
    public final static String LOCALCACHEKEY_GETPERMCONTROLTYPE = "BS_PERM_GETPERMCONTROLTYPE";

    /**
     * Every helper below catches its own exceptions and passes them here instead of throwing to
     * the caller.
     */
    private static Log logger = LogFactory.getLog(CacheMrg.class);
    /**
     * 清除底层缓存的时候清除元数据缓存使用
     */
    private static String[] clearDataEntityArr = {"perm_admin", "perm_adminscheme", "perm_busirole", "perm_dataperm",
            "perm_datarule", "perm_datarules", "perm_disfunperm", "perm_fieldperm", "perm_operationrule",
            "perm_director", "perm_operationruleobj", "perm_exceptrole", "perm_exceptuser", "perm_exceptusrgrp",
            "perm_ctrltype", "perm_role", "perm_roledataperm", "perm_roledatarules", "perm_rolefieldperm",
            "perm_roleperm", "perm_superuser", "perm_userdataperm", "perm_userdatarules", "perm_userfieldperm",
            "perm_userperm", "perm_userrole", "perm_custompermserv", "perm_userdefbizrole", "perm_bizrole",
            "perm_admingroup", "bos_user", "bos_usergroupstaff", "perm_alluserappent", "perm_userbizrole"};

    /**
     * 获取当前用户所在的数据中心，若为空则抛出异常
     *
     * @return
     */
    private static String getAcctId() {
        // Every type builder depends on this check. A null or zero-length id throws a
        // RuntimeException with a localized message; without the check, the built type would end
        // in "_null" or in a bare "_" and could be shared across data centers.
        String acctId = CacheKeyUtil.getAcctId();
        if (acctId == null || acctId.length() == 0) {
            throw new RuntimeException(ResManager.loadKDString("当前数据中心为空.", "CacheMrg_0", "bos-permission-cache",
                    new Object[]{}));
        }
        return acctId;
    }

    /**
     * 获取外部业务产品注册的缓存列表
     *
     * @return
     */
    private static List<String> getExtendCacheTypeList() {
        // Asks each registered IPermCacheExt extension for extra cache types and merges them in
        // the order the plugin results come back. A null or empty list from a plugin is skipped,
        // and duplicates are kept. Any exception is logged, and the method returns what was merged
        // so far, which is empty if the failure happens before the merge loop.
        List<String> result = new ArrayList<>();
        try {
            PluginProxy<IPermCacheExt> pluginProxy = PluginProxy.create(null, IPermCacheExt.class, "kd.bos.permission.api.ext.IPermCacheExt", null);
            // The lambda receives one extension at a time and copies its list into a new one, so
            // the merged result never holds a list object owned by a plugin.
            PluginCall<IPermCacheExt, List<String>> call = (cacheExt -> {
                List<String> tempResult = new ArrayList<>();
                if (null != cacheExt) {
                    List<String> tempCacheTypes = cacheExt.registerCacheTypeList();
                    if (null != tempCacheTypes && !tempCacheTypes.isEmpty()) {
                        tempResult.addAll(tempCacheTypes);
                    }
                }
                return tempResult;
            });
            List<List<String>> pluginResults = pluginProxy.callReplaceIfPresent(call);
            if (null != pluginResults && !pluginResults.isEmpty()) {
                for (List<String> pluginResultList : pluginResults) {
                    if (null != pluginResultList && !pluginResultList.isEmpty()) {
                        result.addAll(pluginResultList);
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e);
        }
        return result;
    }
    
    /**
     * 获取外部产品业务扩展的元数据模型列表
     * 
     * @return
     */
    private static List<String> getExtendMetaDataList(){
    	// Same plugin walk as getExtendCacheTypeList, but it collects registerMetaDataList
    	// entries, which getClearDataEntityArr appends to the built-in entity names. The plugin
    	// lookup runs again on every call.
    	List<String> result = new ArrayList<String>();
    	try {
    		PluginProxy<IPermCacheExt> pluginProxy = PluginProxy.create(null, IPermCacheExt.class, "kd.bos.permission.api.ext.IPermCacheExt", null);
    		PluginCall<IPermCacheExt, List<String>> call = (cacheExt -> {
    			List<String> tempResult = new ArrayList<>();
    			if (null != cacheExt) {
    				List<String> extMetaDataList = cacheExt.registerMetaDataList();
    				if (null != extMetaDataList && !extMetaDataList.isEmpty()) {
    					tempResult.addAll(extMetaDataList);
    				}
    			}
    			return tempResult;
    		});
    		List<List<String>> pluginResults = pluginProxy.callReplaceIfPresent(call);
    		if (null != pluginResults && !pluginResults.isEmpty()) {
    			for (List<String> pluginResultList : pluginResults) {
    				if (null != pluginResultList && !pluginResultList.isEmpty()) {
    					result.addAll(pluginResultList);
    				}
    			}
    		}
    	} catch (Exception e) {
    		logger.error(e);
    	}
    	return result;
    }

    /**
     * 以下为获取相应名称缓存类型的方法
     * @return
     */
    public static String getType4CommRoleFunPermService() { //CacheMrg.COMMROLE_FUNPERM_SERVICE
        // Each builder returns its constant, "_" and the data center id. For example, with id
        // "1001" this returns "BS_PERM_COMMROLE_FUNPERM_SERVICE_1001". Each builder throws
        // whenever getAcctId throws.
        return COMMROLE_FUNPERM_SERVICE + "_" + getAcctId();
    }

    public static String getType4BizRoleFunPermService() { //CacheMrg.BIZROLE_FUNPERM_SERVICE
        return BIZROLE_FUNPERM_SERVICE + "_" + getAcctId();
    }

    public static String getType4UserDirectFunPermService() { //CacheMrg.USERDIRECT_FUNPERM_SERVICE
        return USERDIRECT_FUNPERM_SERVICE + "_" + getAcctId();
    }

    public static String getType4DataPermObj() { //CacheMrg.DATA_PERM_OBJ
        return DATA_PERM_OBJ + "_" + getAcctId();
    }

    public static String getType4DataRuleObj() { //CacheMrg.DATA_RULE_OBJ
        return DATA_RULE_OBJ + "_" + getAcctId();
    }

    public static String getType4DataRule() {//CacheMrg.DATA_RULE
        return DATA_RULE + "_" + getAcctId();
    }

    public static String getType4DataPerm() {//CacheMrg.DATA_PERM
        return DATA_PERM + "_" + getAcctId();
    }

    public static String getType4FieldPermObj() {//CacheMrg.FIELD_PERM_OBJ
        return FIELD_PERM_OBJ + "_" + getAcctId();
    }

    public static String getType4FieldPerm() {//CacheMrg.FIELD_PERM
        return FIELD_PERM + "_" + getAcctId();
    }

    public static String getType4OperationRuleObj() {//CacheMrg.OPERATION_RULE_OBJ
        return OPERATION_RULE_OBJ + "_" + getAcctId();
    }

    public static String getType4OperationRule() {//CacheMrg.OPERATION_RULE
        return OPERATION_RULE + "_" + getAcctId();
    }

    public static String getType4Role() {//CacheMrg.ROLE
        return ROLE + "_" + getAcctId();
    }

    public static String getType4RolePerm() {//CacheMrg.ROLE_PERM
        return ROLE_PERM + "_" + getAcctId();
    }

    public static String getType4User() {//CacheMrg.USER
        return USER + "_" + getAcctId();
    }

    public static String getType4UserPerm() {//CacheMrg.USER_PERM
        return USER_PERM + "_" + getAcctId();
    }

    public static String getType4UserRole() {//CacheMrg.USER_ROLE
        return USER_ROLE + "_" + getAcctId();
    }

    public static String getType4UserRoleDim() {//CacheMrg.USER_ROLE_DIM
        return USER_ROLE_DIM + "_" + getAcctId();
    }

    public static String getType4EditingPermUserId() {//CacheMrg.EDITING_PERM_USERID
        return EDITING_PERM_USERID + "_" + getAcctId();
    }

    public static String getType4UsrGrpRoleDim() {//CacheMrg.USRGRP_ROLE_DIM
        return CacheMrg.USRGRP_ROLE_DIM + "_" + getAcctId();
    }

    public static String getType4SuperUser() {//CacheMrg.SUPERUSER
        return SUPERUSER + "_" + getAcctId();
    }

    public static String getType4AdminUser() {//CacheMrg.ADMIN
        return ADMIN + "_" + getAcctId();
    }

    public static String getType4AdminUserOld() {//CacheMrg.ADMIN_OLD
        return ADMIN_OLD + "_" + getAcctId();
    }

    public static String getType4AdminGroupUser() {//CacheMrg.ADMIN_GROUP
        return ADMIN_GROUP + "_" + getAcctId();
    }

    public static String getType4HasEnableOldAdmin() {//CacheMrg.HAS_ENABLE_OLDADMIN
        return HAS_ENABLE_OLDADMIN + "_" + getAcctId();
    }

    public static String getHasPermDimObjs() {//CacheMrg.HASPERMDIMOBJ
        return HASPERMDIMOBJ + "_" + getAcctId();
    }

    public static String getCustomPermServ() {//CacheMrg.CUSTOMPERMSERV
        return CUSTOMPERMSERV + "_" + getAcctId();
    }

    public static String getType4CustomDataRule() {//CacheMrg.CUSTOM_DATARULE
        return CUSTOM_DATARULE + "_" + getAcctId();
    }

    public static String getType4DisFunPerm() { //CacheMrg.DIS_FUN_PERM
        return DIS_FUN_PERM + "_" + getAcctId();
    }

    public static String getType4UserDirectFunPerm() {//CacheMrg.USER_DIRECT_FUN_PERM
        return USER_DIRECT_FUN_PERM + "_" + getAcctId();
    }

    public static String getType4UserDirectDisFunPerm() {//CacheMrg.USER_DIRECT_DISFUN_PERM
        return USER_DIRECT_DISFUN_PERM + "_" + getAcctId();
    }

    public static String getType4UserApp() {//CacheMrg.USER_APP
        return USER_APP + "_" + getAcctId();
    }

    public static String getType4UserMenu() {//CacheMrg.USER_MENU
        return USER_MENU + "_" + getAcctId();
    }

    public static String getType4UsableEntities() {//CacheMrg.USABLE_ENTITIES
        return USABLE_ENTITIES + "_" + getAcctId();
    }

    public static String getType4GetAppIdByFormNum() {//CacheMrg.GETAPPIDBYFORMNUM
        return GETAPPIDBYFORMNUM + "_" + getAcctId();
    }

    public static String getType4GetExtAppAndOrgnlAppRel() {//CacheMrg.GETEXTAPPANDORGNLAPPREL
        return GETEXTAPPANDORGNLAPPREL + "_" + getAcctId();
    }

    public static String getType4GetPermControlType() {//CacheMrg.GETPERMCONTROLTYPE
        return GETPERMCONTROLTYPE + "_" + getAcctId();
    }

    public static String getType4UserOwnBusiRoleIds() {//CacheMrg.USER_OWN_BUSIROLEIDS
        return USER_OWN_BUSIROLEIDS + "_" + getAcctId();
    }

    public static String getType4UserOwnCommRoleIds() {//CacheMrg.USER_OWN_COMMROLEIDS
        return USER_OWN_COMMROLEIDS + "_" + getAcctId();
    }

    public static String getType4UserOwnJustCommRoleIds() {//CacheMrg.USER_OWN_JUSTCOMMROLEIDS
        return USER_OWN_JUSTCOMMROLEIDS + "_" + getAcctId();
    }

    public static String getTypeAdminChargeUsers() {//CacheMrg.ADMIN_CHARGE_USERS
        return ADMIN_CHARGE_USERS + "_" + getAcctId();
    }

    public static String getType4UserBizRoleSel() { //CacheMrg.USER_BIZROLE_SEL
        return USER_BIZROLE_SEL + "_" + getAcctId();
    }

    public static String getType4UserBizRoleDef() {//CacheMrg.USER_BIZROLE_DEF
        return USER_BIZROLE_DEF + "_" + getAcctId();
    }

    public static String getType4UserMayChangeLoginOrg() {//CacheMrg.USER_MAYCHANGE_LOGIN_ORG
        return USER_MAYCHANGE_LOGIN_ORG + "_" + getAcctId();
    }

    public static String getType4UserHasPermItems() {//CacheMrg.USER_HASPERMITEMS
        return USER_HASPERMITEMS + "_" + getAcctId();
    }

    public static String getType4UserHasPermBtns() {//CacheMrg.USER_HASPERMBTNS
        return USER_HASPERMBTNS + "_" + getAcctId();
    }

    public static String getType4AppUser() {//CacheMrg.APP_USER
        return APP_USER + "_" + getAcctId();
    }

    public static String getType4AdminChargeOrgs() {//CacheMrg.ADMIN_CHARGE_ORGS
        return CacheMrg.ADMIN_CHARGE_ORGS + "_" + getAcctId();
    }

    public static String getType4ExtraAppCheckPerm() {//CacheMrg.EXTRA_APPCHECKPERM
        // Goes through getType, which gives the same form as the other builders:
        // "BS_PERM_EXTRA_APPCHECKPERM_" plus the id.
        return getType(EXTRA_APPCHECKPERM);
    }

    /**
     * Generic builder for any type constant, including ones defined by callers. Pass the bare
     * constant: passing an already built type would append the id a second time, as in
     * "X_1001_1001".
     */
    public static String getType(String typeKey) {
        return typeKey + "_" + getAcctId();
    }

    private static String[] getClearDataEntityArr() {
    	// When no plugin adds names, the static array itself is returned, so callers must not
    	// write into the result. When plugins add names, a new array is built: the 34 built-in
    	// names first, then the plugin names in order.
    	String[] result = clearDataEntityArr;
    	List<String> extendMetaDataList = getExtendMetaDataList();
    	if(null != extendMetaDataList && !extendMetaDataList.isEmpty()) {
    		List<String> orgnlClearList = new ArrayList<>(Arrays.asList(clearDataEntityArr));
    		orgnlClearList.addAll(extendMetaDataList);
    		result = orgnlClearList.toArray(new String[orgnlClearList.size()]);
    	}
    	return result;
    }

    /**
     * 清空所有缓存数据并记录日志，异常只记录日志，不向外抛出。
     */
    public static void clearAllCache() {
        // The info text is logged in finally, so the log shows only as far as the method got. If
        // getAcctId throws while the list is being built, the log holds just the header and
        // nothing is removed.
        StringBuilder info = new StringBuilder();
        info.append("[clearAllCache]has cleaned redis type = \n ");
        try {
            // Types left out of this list are not cleared here. These include the editing user
            // ids, the old-admin switch, the user role dimensions and the directly assigned
            // function flags. clearType4EditingPermUserId and clearHasEnableOldAdmin clear the
            // first two.
            List<String> delKey = new ArrayList<>(50);

            delKey.add(getType4CommRoleFunPermService());
            delKey.add(getType4BizRoleFunPermService());
            delKey.add(getType4UserDirectFunPermService());

            delKey.add(getType4DataPermObj());
            delKey.add(getType4DataRuleObj());
            delKey.add(getType4DataRule());
            delKey.add(getType4DataPerm());

            delKey.add(getType4FieldPerm());
            delKey.add(getType4FieldPermObj());

            delKey.add(getType4OperationRuleObj());
            delKey.add(getType4OperationRule());

            delKey.add(getType4Role());
            delKey.add(getType4RolePerm());

            delKey.add(getType4User());
            delKey.add(getType4UserPerm());
            delKey.add(getType4UserRole());

            delKey.add(getType4SuperUser());
            delKey.add(getType4AdminUser());

            delKey.add(getType4DisFunPerm());

            delKey.add(getType4UserApp());
            delKey.add(getType4UserMenu());
            delKey.add(getType4UsableEntities());
            delKey.add(getType4GetAppIdByFormNum());
            delKey.add(getType4GetExtAppAndOrgnlAppRel());
            delKey.add(getType4GetPermControlType());

            delKey.add(getType4UserOwnBusiRoleIds());
            delKey.add(getType4UserOwnCommRoleIds());
            delKey.add(getType4UserOwnJustCommRoleIds());

            delKey.add(getTypeAdminChargeUsers());

            delKey.add(getHasPermDimObjs());
            delKey.add(getCustomPermServ());

            delKey.add(getType4UserBizRoleSel());
            delKey.add(getType4UserBizRoleDef());
            delKey.add(getType4UserMayChangeLoginOrg());

            delKey.add(getType4CustomDataRule());
            delKey.add(getType4AdminGroupUser());
            delKey.add(getType4AdminUserOld());


            delKey.add(getType4UserHasPermBtns());
            delKey.add(getType4UserHasPermItems());
            delKey.add(getType4AppUser());
            delKey.add(getType4AdminChargeOrgs());
            delKey.add(getType4UsrGrpRoleDim());

            // 添加外部产品缓存类型
            delKey.addAll(getExtendCacheTypeList());

            // Added after the plugin types, so it is numbered last in the log.
            delKey.add(getType4ExtraAppCheckPerm());

            // Numbering starts at 1, so the first log line reads
            // "1.[BS_PERM_COMMROLE_FUNPERM_SERVICE_<id>]".
            for (int i = 0; i < delKey.size(); i++) {
                String cleanType = delKey.get(i);
                info.append(i + 1).append(".[").append(cleanType).append("] \n");
            }
            // Passes every built type name in one batch to the single-array clearCache overload.
            clearCache(delKey.toArray(new String[0]));
            info.append("has cleaned. \r\n");
            // 分两段异步清除数据实体元数据缓存
            int length = getClearDataEntityArr().length;
            int half = length / 2;
            CountDownLatch countDownLatch = new CountDownLatch(length);
            // Shared by both tasks and starting at 1, so entries are numbered once across both
            // halves. Because the tasks run at the same time, the numbers follow the order of
            // completion, not array order.
            AtomicInteger atomicInteger = new AtomicInteger(1);
            // Both calls return at once. clearAllCache logs and returns before the entity caches
            // are cleared, and the catch below never sees anything that happens inside the tasks.
            asyncClearDataEntityCache(0, half, countDownLatch, atomicInteger);
            asyncClearDataEntityCache(half, length, countDownLatch, atomicInteger);
        } catch (Exception e) {
            logger.error("[clearAllCache]清空权限缓存过程中发生异常：{} ", e.getMessage(), e);
        } finally {
            logger.info(info.toString());
        }
    }

    /**
     * 清除分配权限用户的缓存
     */
    public static void clearType4EditingPermUserId() {
        // Drops the whole editing-user-id type for the current data center through removeType, not
        // individual keys.
        String type4EditingPermUserId = getType4EditingPermUserId();
        clearCache(type4EditingPermUserId);
    }

    /**
     * 清空所有本地缓存
     */
    public static void clearAllLocalCache() {
        // The entity key depends on the language, so only the entry for the current request
        // language is removed and entries for other languages stay. A failure, including one from
        // RequestContext, is logged.
        StringBuilder info = new StringBuilder();
        try {
            String langStr = RequestContext.get().getLang().name();
            PermLocalCacheUtil.removeLocalCacheByKey(LOCALCACHEKEY_GETAPPIDBYFORMNUM,
                    LOCALCACHEKEY_GETEXTAPPANDORGNLAPPREL,
                    LOCALCACHEKEY_GETENTORIDS + "_" + langStr,
                    LOCALCACHEKEY_GETPERMCONTROLTYPE);
        } catch (Exception e) {
            logger.error("CacheMrg.clearAllLocalCache error", e);
        } finally {
            logger.info(info.toString());
        }
    }

    /**
     * 异步清除缓存
     *
     * @param startIndex     开始位置
     * @param endIndex       结束index
     * @param countDownLatch
     * @param index
     */
    private static void asyncClearDataEntityCache(int startIndex, int endIndex, CountDownLatch countDownLatch, AtomicInteger index) {
        // Runs on the shared pool. Each task fetches the entity list again through
        // getClearDataEntityArr, which calls the plugins again, so the index range passed in
        // assumes the list still has the length clearAllCache measured.
        pool.execute(() -> {
            StringBuilder info = new StringBuilder();
            info.append("DataEntityCache.entityNum = \r\n");
            String entityNum = "";
            String[] clearArr = getClearDataEntityArr();
            for (int i = startIndex; i < endIndex; i++) {
                // An entity that fails to clear is logged inside clearDataEntityCache and the loop
                // moves on, so one bad name does not stop the rest of its half.
                entityNum = clearArr[i];
                clearDataEntityCache(entityNum);
                info.append(index.getAndIncrement()).append(".[").append(entityNum).append("] \r\n");
                // Counts down once per name; the latch is sized to the full length, so it reaches
                // zero only after both halves finish.
                countDownLatch.countDown();
            }
            logger.info(info.toString());
        });
    }

    /**
     * 清空启用管理员状态标识
     */
    @SuppressWarnings("deprecation")
    public static void clearHasEnableOldAdmin() {
        // Clears the old-admin switch type, then looks up the form design for perm_oldadminenable
        // in the meta database. It clears that entity's metadata cache only when a row is found.
        try {
            String cleanType = getType4HasEnableOldAdmin();
            List<String> delKey = new ArrayList<>(1);
            delKey.add(cleanType);
            // Uses the array overload with a single type name, the same removal path clearAllCache
            // uses for its types.
            clearCache(delKey.toArray(new String[0]));
            String sql = "select FID from T_META_FORMDESIGN where FNUMBER = 'perm_oldadminenable'";
            ResultSetHandler<Void> action = new ResultSetHandler<Void>() {

                @Override
                public Void handle(ResultSet rs) throws Exception {
                    // Only the first row matters. If rs.next() is false, no such form exists and
                    // no entity lookup is attempted.
                    if (rs.next()) {
                        CacheMrg.clearDataEntityCache("perm_oldadminenable");
                    }
                    return null;
                }

            };
            // Errors from either the query or the handler go to the catch below and are logged.
            DB.query(DBRoute.meta, sql, action);
        } catch (Exception e) {
            logger.error("[clearHasEnableOldAdmin]清空启用管理员状态标识, 发生异常", e);
        }
    }

    /**
     * 清空数据实体对应的元数据缓存
     *
     * @param pEntityNum 元数据标识
     */
    public static void clearDataEntityCache(String pEntityNum) {
        try {
            // Looks up the entity's type in the metadata cache and removes the cached data for
            // that type. An unknown name or a failed removal is logged, not thrown, so callers
            // looping over names continue.
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(EntityMetadataCache.getDataEntityType(pEntityNum));
            cacheManager.removeByDt();
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * 清空缓存数据, 规则中清楚的数据类型 TYPE | KEY
     *
     * @param arrKeys
     */
    public static void clearCache(String[] arrKeys) {
        // arrKeys goes straight to CACHE.remove as one batch; clearAllCache passes full type names
        // here. Failures are logged and swallowed, so callers cannot tell whether anything was
        // removed.
        try {
            CACHE.remove(arrKeys);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Removes a whole type, every key under it, in one call.
     */
    public static void clearCache(String type) {
        try {
            CACHE.removeType(type);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * 移除缓存中的指定项
     *
     * @param type 类型
     * @param key  键
     */
    public static void clearCache(String type, String key) {
        // Removes a single key within one type; the other keys of that type stay.
        try {
            CACHE.remove(type, key);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Removes several keys of one type in one call; clearCacheByPrekey and clearCacheWithPrefix
     * both end here.
     */
    public static void clearCache(String type, String[] arrkeys) {
        try {
            CACHE.remove(type, arrkeys);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Asks the cache for the keys that start with the prefix and removes them. A failed lookup
     * gives an empty list, so nothing is removed and nothing is thrown.
     */
    public static void clearCacheByPrekey(String type, String prefixkey) {
        List<String> keyList = getCacheKeyListByPrefixKey(type, prefixkey);
        if (keyList == null || keyList.isEmpty()) {
            return;
        }
        String[] arrKey = keyList.toArray(new String[0]);
        if (arrKey == null || arrKey.length <= 0) {
            return;
        }
        clearCache(type, arrKey);
    }

    /**
     * 根据type获取数据，获取失败时返回一个大小为0的map
     *
     * @param type
     * @return
     */
    public static Map<String, String> getMapByType(String type) {
        // On failure it returns an empty map; on success it returns whatever getAll gives back,
        // unchanged.
        Map<String, String> kvs = null;
        try {
            kvs = CACHE.getAll(type);
        } catch (Exception e) {
            logger.error(e);
            kvs = new HashMap<>(0);
        }
        return kvs;
    }

    /**
     * 删除缓存时根据前缀进行删除。
     *
     * @param type      缓存类型，请使用 CacheMrg 中提供的宏定义。
     * @param keyPrefix 键值前缀
     */
    public static void clearCacheWithPrefix(String type, String keyPrefix) {
        // Unlike clearCacheByPrekey, this loads every key and value of the type and filters them
        // locally with startsWith, so its cost grows with the size of the whole type. Example:
        // keys "u1_a", "u1_b" and "u2_a" with prefix "u1_" remove only the first two.
        Map<String, String> kvs = getMapByType(type);
        List<String> list = new ArrayList<>();
        if (kvs == null || kvs.isEmpty()) {
            return;
        }
        Set<String> keys = kvs.keySet();
        for (String key : keys) {
            if (key.startsWith(keyPrefix)) {
                list.add(key);
            }
        }
        if (list.isEmpty()) {
            return;
        }
        clearCache(type, list.toArray(new String[list.size()]));
    }

    /**
     * 从缓存中获取键对应的值
     *
     * @param type 类型
     * @param key  键
     * @return 对应的值
     */
    public static String getCache(String type, String key) {
        // Casts the stored object to String. A failure, including a ClassCastException from a
        // non-String value, is logged and returns null, which isLoaded and isData both treat as
        // not loaded.
        try {
            return (String) CACHE.get(type, key);
        } catch (Exception e) {
            logger.error(e);
            return null;
        }
    }

    /**
     * Matching is done by the cache; on failure it returns an empty list, so callers such as
     * clearCacheByPrekey simply do nothing.
     */
    public static List<String> getCacheKeyListByPrefixKey(String type, String prefixKey) {
        try {
            return CACHE.getKeysWithPrefix(type, prefixKey);
        } catch (Exception e) {
            logger.error(e);
            return new ArrayList<>(0);
        }
    }

    /**
     * 向缓存中写入键值对信息
     *
     * @param type  类型
     * @param key   键
     * @param value 值
     */
    public static void putCache(String type, String key, String value) {
        try {
            // Uses the one-day default lifetime from expireTime.
            CACHE.put(type, key, value, expireTime);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * 向缓存中写入键值对信息
     *
     * @param type   类型
     * @param values 键值对信息
     */
    public static void putCache(String type, Map<String, String> values) {
        // Writes every pair under one type in a single call, with the one-day default lifetime.
        try {
            CACHE.put(type, values, expireTime);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * 向用户添加缓存，指定过期时间
     *
     * @param type        缓存类型
     * @param key         缓存标识
     * @param value       缓存内容
     * @param pExpireTime 过期时间，以秒为单位。
     */
    public static void putCache(String type, String key, String value, int pExpireTime) {
        // Like the three-argument overload, but the caller sets the lifetime in seconds.
        try {
            CACHE.put(type, key, value, pExpireTime);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * 向用户添加缓存，指定过期时间
     *
     * @param type        缓存类型
     * @param values      键值对信息
     * @param pExpireTime 过期时间，以秒为单位。
     */
    public static void putCache(String type, Map<String, String> values, int pExpireTime) {
        // Batch write with a lifetime the caller chooses, in seconds.
        try {
            CACHE.put(type, values, pExpireTime);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * 获取缓存类型下的所有数据
     *
     * @param type 类型
     * @return 该类型下的所有键值对
     */
    public static Map<String, String> getCache(String type) {
        // getMapByType already catches cache errors, so this catch only covers what escapes it.
        try {
            return getMapByType(type);
        } catch (Exception e) {
            logger.error(e);
            return new HashMap<>(0);
        }
    }

    /**
     * 设置数据已加载标识
     *
     * @param type
     * @param key
     */
    public static void loaded(String type, String key) {
        // Stores the marker under the key so later reads find a non-empty value. This put passes
        // no lifetime, unlike the putCache overloads.
        try {
            CACHE.put(type, key, CacheMrg.DATA_LOADED);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * True only for a non-null, non-zero-length value other than the marker: null gives false,
     * DATA_LOADED gives false, and "abc" gives true.
     */
    public static boolean isData(String value) {
        if (value == null || value.length() == 0) {
            return false;
        }
        return !value.equals(CacheMrg.DATA_LOADED);
    }

    /**
     * True for any non-null, non-zero-length value, the marker included. Pair it with isData to
     * tell "loaded with data" apart from "loaded with the marker only".
     */
    public static boolean isLoaded(String value) {
        if (value == null || value.length() == 0) {
            return false;
        }
        return true;
    }

    /**
     * True for null or zero-length values, the opposite of isLoaded.
     */
    public static boolean isNotLoaded(String value) {
        return !isLoaded(value);
    }

    /**
     * 为某个缓存类型设置过期时间
     *
     * @param type    类型
     * @param seconds 时间，以秒（s）为单位
     */
    public static void expireAfter(String type, int seconds) {
        // Sets the lifetime, in seconds, of the whole type rather than of a single key.
        try {
            CACHE.expireAfter(type, seconds);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Returns the same 86400-second default used by putCache.
     */
    public static int getExpireTime() {
        return expireTime;
    }
}
