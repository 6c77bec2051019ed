/*
 * Caches, per user and optional app, the list of business app IDs the user may access, stored as
 * JSON in the user-app cache type. getCache builds a "userId_appId" key and returns the cached
 * list; on a miss it calls loadIntoCache and stores the result with the returned remaining expiry
 * or the default one. An empty list is stored as the DATA_LOADED marker so that an empty result
 * can be told apart from a miss. loadIntoCache chooses apps by role: administrators get their
 * administered apps, super users get all system apps plus gray-group apps, and other users get
 * their permitted apps plus apps reached through permission items.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.PermGrayHelper;
import kd.bos.permission.cache.util.AdminUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.req.GetPermLevelHashReq;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.util.StringUtils;

public class UserAppCache {
    public static final String SYS_CLOUD_ID = "83bfebc800000bac";
    public static final String BASESERVICE_BIZAPPID = "83bfebc8000037ac";
    public static final String CONFIGURATIONTOOL_BIZAPPID = "18XR3MJ0W0ET";
    public static final String BASEDATA_BIZAPPID = "0efa1992000000ac";
    public static final String SYSTEMMANAGEMENT_BIZAPPID = "18XSXYEL8//U";
    /**
     * Marker stored in place of an empty list; getCache turns it back into a new empty list.
     */
    public static final String DATA_HASLOADED = "DATA_LOADED";
	/**
	 * paramMap key for the user's permitted app IDs, which are passed on to the admin checks.
	 */
	private static final String PARAMKEY_ALLUSERAPPIDS = "allUserAppIds";

    public static void putCache(Long userId, List<String> appIdList) {
        putCache(userId, appIdList, CacheMrg.getExpireTime());
    }

    public static void putCache(Long userId, List<String> appIdList, int remainExpireTime) {
        // Keyed by the bare user ID string. The userId_appId keys written by getCache start with
        // the same prefix, so removeCache(Long) clears both kinds.
        CacheMrg.putCache(CacheMrg.getType4UserApp(), String.valueOf(userId),
                CollectionUtils.isEmpty(appIdList) ? DATA_HASLOADED : SerializationUtils.toJsonString(appIdList),
                remainExpireTime);
    }

    /**
     * 按缓存键缓存用户有权限的业务应用列表，未指定过期时间时使用默认过期时间
     * @param cacheKey userId_AppId
     * @param appIdList 业务应用ID列表
     * @param remainExpireTime 过期时间
     */
    public static void putCache(String cacheKey, List<String> appIdList, Integer remainExpireTime) {
        // A null expiry falls back to CacheMrg's default expiry.
        CacheMrg.putCache(CacheMrg.getType4UserApp(), cacheKey,
                CollectionUtils.isEmpty(appIdList) ? DATA_HASLOADED : SerializationUtils.toJsonString(appIdList),
                null == remainExpireTime ? CacheMrg.getExpireTime() : remainExpireTime);
    }

    /**
     * 从缓存取用户有权限的业务应用列表，若缓存不存在或缓存过期，则重新加载
     *
     * @param pUserID
     *            用户ID
     * @return 用户有权限的业务应用ID列表
     */
    public static List<String> getCache(Long pUserID) {
        return getCache(new GetPermLevelHashReq(pUserID, null, null, true));
    }

    public static List<String> getCache(GetPermLevelHashReq req) {
        Long pUserID = req.getUserId();
        // 将可能为应用编码的应用号转换为应用ID
        if (StringUtils.isNotEmpty(req.getAppId())) {
            // The request is changed in place, so afterwards the caller's req carries the resolved
            // app ID.
            String realAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(req.getAppId());
            req.setAppId(realAppId);
        }
        String appId = req.getAppId();
        // With no app ID, Java string concatenation gives a key such as "1001_null" for user 1001.
        String cacheKey = pUserID + "_" + appId;
        String userBizAppsJson = CacheMrg.getCache(CacheMrg.getType4UserApp(), cacheKey);

        if (DATA_HASLOADED.equals(userBizAppsJson)) {
            // A fresh list is returned each time, so callers can modify it without touching the
            // cache.
            return new ArrayList<>();
        }
        // 缓存不存在，或过期，重新加载
        if (StringUtils.isEmpty(userBizAppsJson)) {
            // results[0] is the app ID list; results[1] is the remaining expiry, or null.
            Object[] results = loadIntoCache(req);
            List<String> resultList = (List<String>) results[0];
            Integer remainExpireTime = (Integer) results[1];
            // Both branches store the list; null makes putCache use the default expiry.
            if (remainExpireTime == null) {
                putCache(cacheKey, resultList, null);
            } else {
                putCache(cacheKey, resultList, remainExpireTime);
            }
            return resultList;
        } else {
            // On a cache hit, the JSON array is deserialized back into a list of ID strings.
            return (List<String>) SerializationUtils.fromJsonString(userBizAppsJson, List.class);
        }
    }

    /**
     * 清除用户权限缓存
     */
    public static void removeCache(Long userId) {
        // Clears by key prefix, so the "userId_appId" keys go together with the bare userId key.
        CacheMrg.clearCacheByPrekey(CacheMrg.getType4UserApp(), String.valueOf(userId));
    }

    public static void removeUserAppCache() {
        // Clears every entry of the user-app cache type, for all users.
        CacheMrg.clearCache(CacheMrg.getType4UserApp());
    }

    public static void removeCache(Long[] arrUserIds) {
        // Null or empty input does nothing.
        if (arrUserIds == null || arrUserIds.length == 0) {
            return;
        }
        for (Long userId : arrUserIds) {
            removeCache(userId);
        }
    }

    public static void removeCache(List<Long> userIds) {
        // userIds must not be null; it is copied into an array and handled by the array overload.
        Long[] arrUserIds = userIds.toArray(new Long[0]);
        removeCache(arrUserIds);
    }

    /**
     * 加载用户有权限的业务应用列表
     *
     * @param pUserID
     *            用户ID
     * @return 业务应用ID列表及缓存剩余过期时间
     * @deprecated 请使用 loadIntoCache(GetPermLevelHashReq)
     * @see kd.bos.permission.cache.UserAppCache#loadIntoCache(GetPermLevelHashReq)
     */
    @Deprecated
    public static Object[] loadIntoCache(Long pUserID) {
        return loadIntoCache(new GetPermLevelHashReq(pUserID, null, null, true));
    }

    /**
     * 加载用户有权限的业务应用列表：管理员取分管应用，超级用户取全部应用，其他用户取有权限的应用
     *
     * @param req
     *            请求参数
     * @return 业务应用ID列表及缓存剩余过期时间(无则为null)
     */
    public static Object[] loadIntoCache(GetPermLevelHashReq req) {

        Set<String> bizAppIdSet = new HashSet<>();
        Long pUserID = req.getUserId();
        // 用户ID为10时只返回固定的应用
        if (pUserID.equals(10L)) {
            bizAppIdSet.add("0XWTKVOQW+ML");
            return new Object[] {new ArrayList<String>(bizAppIdSet), null};
        }
        final String adminType_superAdmin = "10";
        PermissionService permService = ServiceFactory.getService(PermissionService.class);
        // paramMap collects values already looked up here: the old-admin flag, the admin cache
        // type, the cached admin info and the user's app IDs. It is then passed to the admin
        // checks and to AdminPermCache.
        Map<String, Object> paramMap = new HashMap<>(8);
        boolean enableOldAdmin = PermCommonUtil.hasEnableOldAdmin();
        paramMap.put("enableOldAdmin", enableOldAdmin);
        String type4Admin = enableOldAdmin ? CacheMrg.getType4AdminUserOld() : CacheMrg.getType4AdminGroupUser();
        paramMap.put("type4Admin", type4Admin);
        String strAdminInfo = CacheMrg.getCache(type4Admin, String.valueOf(pUserID));
        paramMap.put("strAdminInfo", strAdminInfo);
        String type4HasEnableOldAdmin = CacheMrg.getType4HasEnableOldAdmin();
        paramMap.put("type4HasEnableOldAdmin", type4HasEnableOldAdmin);
        List<String> allUserAppIds = PermCommonUtil.getAllUserAppIds();
        paramMap.put(PARAMKEY_ALLUSERAPPIDS, allUserAppIds);
        boolean isEnableSysAuthority = PermCommonUtil.isEnableSysAuthority();

        List<String> allSysAppIds = AdminSchemeHelper.queryAllSysApp(false, false);
        // The general administrator check passes an empty admin type string; the second check
        // below passes adminType_superAdmin.
        boolean isAdminUser = permService.isAdminUserWithParaMap(pUserID, "", paramMap);
        if (isAdminUser) {
            // 管理员分管的应用
            List<String> adminHasPermAppIds = AdminPermCache.getHasPermAppIds(pUserID, paramMap);
            bizAppIdSet.addAll(adminHasPermAppIds);
            // 超级管理员-只有后台参数开启，才提升应用
            if (permService.isAdminUserWithParaMap(pUserID, adminType_superAdmin, paramMap)
                    && (!AdminUtil.isAllowAdminBizOperate())) {

                return new Object[] {new ArrayList<String>(bizAppIdSet), null};
            }
        } else {
            // Without system-level authority, a non-admin's permitted app list loses the
            // system-level apps. This changes allUserAppIds in place before it is merged below; an
            // administrator's list keeps them.
            if (!isEnableSysAuthority) {
                if (allSysAppIds != null && !allSysAppIds.isEmpty()) {
                    allUserAppIds.removeAll(allSysAppIds);
                }
            }
        }

        // 超级用户取全部应用，未启用系统级权限时去除系统级应用
        if (SuperUserCache.isSuperUser(pUserID)) {
            // Super users start from every system app ID returned by BizAppServiceHelp.
            List<String> allAppIdSet = BizAppServiceHelp.getSysAppsId();
            if (!isEnableSysAuthority) {
                if (allSysAppIds != null && !allSysAppIds.isEmpty()) {
                    allAppIdSet.removeAll(allSysAppIds);
                    if (isAdminUser) {
                        // 系统级取分管应用
                        allAppIdSet.addAll(allUserAppIds);
                    }
                }
            }
            bizAppIdSet.addAll(allAppIdSet);
            // 为灰度组添加的应用id
            Map<String, String> map = GrayStrategy.getUserAppGroup(RequestContext.get().getUserId(),
                    RequestContext.get().getAccountId());
            List<String> grayAppNums = new ArrayList<>();
            if (map != null && !map.isEmpty()) {
                grayAppNums.addAll(map.keySet());
            }
            // 按应用编码查找灰度应用
            for (String grayAppNum : grayAppNums) {
                // App numbers with no matching gray app are skipped.
                AppInfo grayAppInfo = PermGrayHelper.findGrayAppInfoByNum(grayAppNum);
                if (grayAppInfo != null) {
                    bizAppIdSet.add(grayAppInfo.getId());
                }
            }
            // Super users return without an expiry, so the default expiry applies.
            return new Object[] {new ArrayList<String>(bizAppIdSet), null};
        }

        // 当前用户有权限的应用
        bizAppIdSet.addAll(allUserAppIds);
        // 加上权限项有权限的应用
        boolean justPermItem = req.isJustPermItem();
        if (justPermItem) {
            // With justPermItem set, the app IDs are the keys of the user's permission map, which
            // is read without organization.
            Map<String, Map<String, Set<String>>> curUserHasPermInfoMap = UserAppPermService
                    .getAppPermWithOutOrg(pUserID.longValue());
            if (null != curUserHasPermInfoMap && !curUserHasPermInfoMap.isEmpty()) {
                Set<String> userBizApps = curUserHasPermInfoMap.keySet();
                bizAppIdSet.addAll(userBizApps);
            }
        } else {
            // Otherwise the request itself is passed on, and the returned set of app IDs is merged
            // in.
            Set<String> userBizApps = UserAppPermService.getAppPermWithOutOrg(req);
            if (null != userBizApps && !userBizApps.isEmpty()) {
                bizAppIdSet.addAll(userBizApps);
            }
        }

        int remainExpireTime = UserAppPermService.getAppCacheExp(pUserID);
        // A remaining expiry of 0 is returned as null, which getCache turns into the default
        // expiry.
        if (remainExpireTime == 0) {
            return new Object[] {new ArrayList<String>(bizAppIdSet), null};
        }

        return new Object[] {new ArrayList<String>(bizAppIdSet), remainExpireTime};
    }

    /**
     * 清除用户应用排序参数
     *
     * @param userId 用户ID
     */
    public static void removeUserAppConfig(Long userId) {
        // Clears the user's "appPersonalList" setting from user configuration.
        UserConfigServiceHelper.clearSetting(userId, "appPersonalList");
    }
}
