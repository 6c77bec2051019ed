/*
 * Manages user-group membership and group inheritance, and builds the tree and tab views that list
 * groups. The two core assignment methods work in opposite directions (user to groups, group to
 * users) and support increment, replace and cancel modes. Each first works out the relation rows
 * to delete and add, then applies them in one transaction and returns the added and removed pairs
 * plus a dataChange flag in a result map. The WithPermLog wrappers read that map, then clear
 * caches, register licenses and write a permission log once per batch. Rule-based sync computes
 * each group's target users and feeds cancel and increment requests into the group-to-users
 * wrapper. The tab helpers share state through page-cache keys such as pageCache_tabKeys,
 * pageCache_selectedTab and pageCache_firstTabKey, so initTab must run before the search-tab and
 * tab-selection helpers rely on them.
 */
package kd.bos.permission.service;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.enums.GrpUsrRuleConfTypeEnum;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.model.log.UsrGrpUser;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.UgSyncUserParam;
import kd.bos.permission.model.UgstdSyncUserParam;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.UserAssignUserGroupReq;
import kd.bos.permission.model.perm.req.UserGroupAssignUserReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 用户组服务方法
 *
 */
public class UserGroupService {

    private static final Log logger = LogFactory.getLog(UserGroupService.class);

    /**
     * Passed as the resource project key to every ResManager.loadKDString call in this class, so
     * the localized messages are looked up under this one key.
     */
    private static final String systemType = "bos-mservice-permission";

    /**
     * Membership relation entity; it holds the same value as BOS_USERGROUPSTAFF, and both
     * constants are used for the same rows across this class.
     */
    public static final String USERGROUPREL_MAIN_ENTITY_TYPE = "bos_usergroupstaff";

    public static final String USERGROUPREL_PROP_USER = "user";

    public static final String USERGROUPREL_PROP_USER_ID = "user_id";

    public static final String USERGROUPREL_PROP_USERGROUP = "usergroup";

    public static final String USERGROUPREL_PROP_USERGROUP_ID = "usergroup_id";

    /**
     * Holds the GrpUsrFromTypeEnum type of each membership row; sync relies on it to tell
     * rule-synced members from hand-added ones.
     */
    public static final String USERGROUPREL_PROP_FROM_TYPE = "from_type";


    /**
     * Inheritance relation entity; each row links one parent group to one children group, and a
     * child may have several parents.
     */
    public static final String USERGROUP_INH_MAIN_ENTITY_TYPE = "perm_usrgrp_inh";

    public static final String USERGROUP_INH_PROP_PARENT = "parent";

    public static final String USERGROUP_INH_PROP_CHILDREN = "children";

    public static final String USERGROUP_INH_PROP_PARENT_ID = "parent_id";

    public static final String USERGROUP_INH_PROP_CHILDREN_ID = "children_id";

    /**
     * Set to the current request user on every inheritance row created by userGroupInherit and
     * userGroupBeInherited.
     */
    public static final String USERGROUP_INH_PROP_CREATERFIELD = "createrfield";

    public static final String USERGROUP_INH_PROP_CREATEDATEFIELD = "createdatefield";

    public static final String USERGROUP_USRGRPSTD = "usrgrpstd";

    /**
     * Groups with this flag equal to "1" are the only ones picked up by the sync methods.
     */
    public static final String USERGROUP_SETED_USRSYCRULE = "seted_usrsycrule";

    public static final String USERGROUP_MAIN_ENTITY_TYPE = "bos_usrgrp";

    public static final String USERGROUP_PROP_USER = "user";

    public static final String USERGROUP_PROP_USERGROUP = "usergroup";
    public static final String USER_MAIN_ENTITY_TYPE = "bos_user";

    /**
     * 用户同步规则
     */
    public static final String PERM_USRGRPSYNC_RULE = "perm_usrgrpsync_rule";

    /**
     * 员工 <-> 用户组
     */
    public static final String BOS_USERGROUPSTAFF = "bos_usergroupstaff";
    /**
     * 用户组分类
     */
    public static final String PERM_USERGROUPSTANDARD = "perm_usergroupstandard";

    /**
     * Depth cap for existCircularInheritance; once the shared counter reaches 100 the search
     * answers false, which means no cycle found.
     */
    public static final int RECURSIVE_MAX_LEVEL = 100;

    /**
     * 用户分配用户组的核心方法
     * 含增量分配、替换分配和取消分配
     */
    public static PermResult userAssignUserGroup(UserAssignUserGroupReq req) {
        // Both sets go into resultData before they are filled, so callers read their final
        // contents through the same references.
        Set<UsrGrpUser> forAddSet = new HashSet<>(8);
        Set<UsrGrpUser> forDelSet = new HashSet<>(8);
        boolean dataChange = false;
        StringBuilder tips = new StringBuilder();
        Map<String, Object> resultData = new HashMap<>(8);
        resultData.put("add", forAddSet);
        resultData.put("del", forDelSet);
        // Only a boolean copy is stored here, so the entry stays false on every early return and
        // is overwritten at the end of the transaction.
        resultData.put("dataChange", dataChange);
        PermResult permResult = new PermResult();
        // Code -1 marks a rejected request; it is only turned into 0 after the transaction body
        // completes, and the batch wrappers skip -1 results.
        permResult.setCode(-1);
        permResult.setData(resultData);

        String reason = req.getReason();
        String methodName = "UserGroupService.userAssignUserGroup";
        logger.info("{}, reason:{}", methodName, reason);

        // 检查参数
        // 用户ID与用户组IDs的映射
        Map<Long, Set<Long>> userIdAndGroupIdsMap = req.getUserIdAndGroupIdsMap();
        // An empty or null mapping is rejected before any database work, with the parameter name
        // filled into the message.
        if (CollectionUtils.isEmpty(userIdAndGroupIdsMap)) {
            tips.append(ResManager.loadKDString("参数%s为空。",
                "UserGroupService_0", systemType, "userIdAndGroupIdsMap"));
            logger.info("{}, reason:{}, {}", methodName, reason, tips);
            permResult.setMsg(tips.toString());
            return permResult;
        }
        // 分配模式
        AssignModEnum mode = req.getMode();
        if (null == mode) {
            tips.append(ResManager.loadKDString("参数%s为空。",
                "UserGroupService_0", systemType, "mode"));
            logger.info("{}, reason:{}, {}", methodName, reason, tips);
            permResult.setMsg(tips.toString());
            return permResult;
        }
        // 用户组中用户来源类型
        GrpUsrFromTypeEnum grpUsrFromTypeEnum = req.getGrpUsrFromTypeEnum();
        // When GrpUsrFromTypeEnum.check rejects the source type, the request fails here, because
        // that type is written into every new row.
        boolean check = GrpUsrFromTypeEnum.check(grpUsrFromTypeEnum);
        if (!check) {
            tips.append(ResManager.loadKDString("用户组中用户来源类型不合法。",
                "UserGroupService_1", systemType, "mode"));
            logger.info("{}, reason:{}, {}", methodName, reason, tips);
            permResult.setMsg(tips.toString());
            return permResult;
        }
        // Becomes the from_type of every row added by this call; sync later selects members by
        // this value.
        String fromType = grpUsrFromTypeEnum.getType();

        // 需删除全部分配关系的用户ID列表
        List<Long> delUserIdList = new LinkedList<>();
        // 需取消分配的 用户ID 映射 用户组ID
        Map<Long, Set<Object>> delUserGroupMap = new HashMap<>(8);
        // 要增加的用户组用户关系
        List<DynamicObject> forAddObjs = new ArrayList<>(8);
        UsrGrpUser addUsrGrpUser = null;

        // Faulty per-user entries are skipped with a tip rather than failing the call. Tips
        // accumulate, so a call can finish with code 0 and still carry warnings about some users.
        for (Map.Entry<Long, Set<Long>> map : userIdAndGroupIdsMap.entrySet()) {
            Long userId = map.getKey();
            // 分配的用户组
            Set<Long> paramUGIdSetForU = map.getValue();

            // Zero counts as invalid here just like null.
            if (null == userId || 0 == userId) {
                tips.append(ResManager.loadKDString("非法用户ID。",
                    "UserGroupService_2", systemType));
                logger.info("{}, reason:{}, {}", methodName, reason, tips);
                continue;
            }

            boolean paramUGIdSetForUIsEmpty = CollectionUtils.isEmpty(paramUGIdSetForU);
            // An empty group set only makes sense in cancel mode, where it means remove
            // everything; in replace or increment mode the user is skipped.
            if (paramUGIdSetForUIsEmpty && AssignModEnum.ASSIGNMODE_CANCEL != mode) {
                tips.append(
                    String.format(ResManager.loadKDString("用户(%s)分配的用户组为空或非取消分配模式。",
                        "UserGroupService_3", systemType), userId));
                logger.info("{}, reason:{}, {}", methodName, reason, tips);
                continue;
            }

            // Cancel with no groups queues the user for a delete of all their memberships,
            // whatever their source type.
            if (paramUGIdSetForUIsEmpty && AssignModEnum.ASSIGNMODE_CANCEL == mode) {
                delUserIdList.add(userId);
                continue;
            }

            // Cancel with groups removes only the listed pairs; sets from repeated keys are merged
            // through computeIfAbsent.
            if (AssignModEnum.ASSIGNMODE_CANCEL == mode) {
                delUserGroupMap.computeIfAbsent(userId, k -> new HashSet<>(paramUGIdSetForU.size()))
                    .addAll(paramUGIdSetForU);
            }

            // 替换分配本质上是 先删除所有分配信息再进行增量分配
            if (AssignModEnum.ASSIGNMODE_REPLACE == mode) {
                // The user joins the delete-all list, and because the transaction deletes before
                // it saves, the new rows built below survive while every old row is gone.
                delUserIdList.add(userId);
                for (Object userGroupId : paramUGIdSetForU) {
                    // 不需验证是否已存在，因为执行前面的先删除所有分配
                    DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject(BOS_USERGROUPSTAFF);
                    newObj.set(USERGROUPREL_PROP_USERGROUP, userGroupId);
                    newObj.set(USERGROUPREL_PROP_USER, userId);
                    newObj.set(USERGROUPREL_PROP_FROM_TYPE, fromType);
                    forAddObjs.add(newObj);

                    // The group ids in the request sets are Long values, so this cast holds; the
                    // pair is reported in the add set for the permission log.
                    addUsrGrpUser = new UsrGrpUser((Long)userGroupId, userId, fromType);
                    forAddSet.add(addUsrGrpUser);
                }
            }

            // 增量分配
            if (AssignModEnum.ASSIGNMODE_INCREMENT == mode) {
                // 已有的用户、用户组关系
                DynamicObject[] existUserIdAndUserGroupRelObjs =
                    BusinessDataServiceHelper.load(BOS_USERGROUPSTAFF, USERGROUPREL_PROP_USERGROUP, new QFilter[] {
                        new QFilter(USERGROUPREL_PROP_USER, "=", userId), new QFilter(USERGROUPREL_PROP_USERGROUP,
                            "in", paramUGIdSetForU)});
                // Existing relation rows are counted against the request. For example, a request
                // for groups {10, 11} with rows for both returns length 2, so nothing is added for
                // that user.
                if (null != existUserIdAndUserGroupRelObjs
                    && existUserIdAndUserGroupRelObjs.length == paramUGIdSetForU.size()) {
                    tips.append(String.format(ResManager.loadKDString("用户(%s)分配的用户组都已分配。",
                        "UserGroupService_4", systemType), userId));
                    logger.info("{}, reason:{}, {}", methodName, reason, tips);
                    continue;
                }

                List<Long> groupIdLeaveList = new LinkedList<>();
                if (null != existUserIdAndUserGroupRelObjs) {
                    // Group ids are read through the usergroup_id property of the loaded rows.
                    Set<Long> dbGroupIdSet = Arrays.stream(existUserIdAndUserGroupRelObjs)
                        .map(x -> x.getLong(USERGROUPREL_PROP_USERGROUP_ID)).collect(Collectors.toSet());

                    // Keeps the requested groups that have no row yet. For example, requested {10,
                    // 11, 12} with an existing row for 11 leaves [10, 12].
                    groupIdLeaveList =
                        ListUtil.removeAll(new LinkedList<>(paramUGIdSetForU), new LinkedList<>(dbGroupIdSet));
                }

                if (CollectionUtils.isEmpty(groupIdLeaveList)) {
                    tips.append(String.format(ResManager.loadKDString("用户(%s)分配的用户组都已分配。",
                        "UserGroupService_4", systemType), userId));
                    logger.info("{}, reason:{}, {}", methodName, reason, tips);
                    continue;
                }

                // One new relation row is built per missing group, tagged with the request's
                // source type.
                for (Long userGroupId : groupIdLeaveList) {
                    DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject(BOS_USERGROUPSTAFF);
                    newObj.set(USERGROUPREL_PROP_USERGROUP, userGroupId);
                    newObj.set(USERGROUPREL_PROP_USER, userId);
                    newObj.set(USERGROUPREL_PROP_FROM_TYPE, fromType);
                    forAddObjs.add(newObj);

                    addUsrGrpUser = new UsrGrpUser(userGroupId, userId, fromType);
                    forAddSet.add(addUsrGrpUser);
                }

            }
        }

        // All deletes and the save below run under one transaction handle, so on any exception
        // they are marked for rollback together and the error is rethrown.
        TXHandle h = TX.required();
        try {
            // 根据前面组装出的数据执行取消分配
            if (!CollectionUtils.isEmpty(delUserIdList)) {
                // Before deleting, the current pairs of these users are fetched so the caller can
                // log what was removed. The delete runs only when such pairs exist, so dataChange
                // stays false for users who had no groups.
                Set<UsrGrpUser> delUsrGrpSet = UserGroupHelper.getUsrGrpUserList(null, new HashSet<>(delUserIdList));
                if (null != delUsrGrpSet && !delUsrGrpSet.isEmpty()) {
                    forDelSet.addAll(delUsrGrpSet);
                    // The ids are joined into a literal IN list. For example, users 5 and 6 give
                    // "delete from t_sec_usergroupstaff where fuserid in (5,6)".
                    List<String> delUserIds = delUserIdList.stream().map(String::valueOf).collect(Collectors.toList());
                    String delUserIdsStr = String.join(",", delUserIds);

                    StringBuilder sb = new StringBuilder();
                    sb.append("delete from t_sec_usergroupstaff where fuserid in (").append(delUserIdsStr)
                        .append(")");

                    DB.execute(DBRoute.basedata, sb.toString());
                    dataChange = true;
                }
            }

            // Partial cancels run one delete per user. The group ids go into the IN list and the
            // user id is bound to the single placeholder.
            if (!CollectionUtils.isEmpty(delUserGroupMap)) {
                for (Map.Entry<Long, Set<Object>> map : delUserGroupMap.entrySet()) {
                    Long userId = map.getKey();
                    Set<Object> usrGrpIdSet = map.getValue();
                    // Values were stored as Object but come from Set<Long> inputs, so the cast
                    // back to Long holds.
                    Set<Long> collect = usrGrpIdSet.stream().map(x -> (Long)x).collect(Collectors.toSet());
                    Set<UsrGrpUser> delGroupUserSet =
                        UserGroupHelper.getUsrGrpUserList(collect, Collections.singleton(userId));
                    if (null != delGroupUserSet && !delGroupUserSet.isEmpty()) {
                        forDelSet.addAll(delGroupUserSet);
                        List<String> usrGrpIdList = usrGrpIdSet.stream().map(String::valueOf).collect(Collectors.toList());
                        String usrGrpIdStr = String.join(",", usrGrpIdList);

                        StringBuilder sb = new StringBuilder();
                        sb.append("delete from t_sec_usergroupstaff where fusergroupid in (").append(usrGrpIdStr)
                            .append(")").append(" and fuserid = ?");
                        // The user id binds the trailing "fuserid = ?" of the statement built just
                        // above.
                        delUguByUserId(userId, sb);
                        dataChange = true;
                    }
                }
            }

            // Saved after the deletes so that in replace mode the fresh rows are not wiped by the
            // delete-all step. All rows go to a single save call.
            if (!CollectionUtils.isEmpty(forAddObjs)) {
                DynamicObject[] dynamicObjects = forAddObjs.toArray(new DynamicObject[forAddObjs.size()]);
                SaveServiceHelper.save(dynamicObjects);
                dataChange = true;
            }

            permResult.setCode(0);
            permResult.setMsg(tips.toString());
            // Stores the final flag that the batch wrappers read to decide whether to clear caches
            // and log.
            resultData.put("dataChange", dataChange);
            return permResult;
        } catch (Exception e) {
            logger.error("{}, reason:{}, exception", methodName, reason, e);
            h.markRollback();
            // The original exception is reduced to its message and combined with the request
            // reason.
            throw new KDBizException(String.format("reason: %s, exception: %s", reason, e.getMessage()));
        } finally {
            h.close();
        }
    }

    /**
     * 以给定ID作为唯一参数执行删除语句
     */
    private static void delUguByUserId(Long userId, StringBuilder sb) {
        // The SQL must contain exactly one placeholder. Callers bind either a user id or a group
        // id to it, depending on the statement they built.
        DB.execute(DBRoute.basedata, sb.toString(), new Object[] {userId});
    }

    public static PermResult userAssignUserGroupWithPermLog(List<UserAssignUserGroupReq> reqList,
        PermLogReq permLogReq) {
        // Runs each request through userAssignUserGroup in list order. Caches are cleared,
        // licenses registered and the log written only once, after the whole list. Every exception
        // ends as a failed PermResult rather than propagating.
        String methodName = "UserGroupService.userAssignUserGroupWithPermLog";
        logger.info("{}", methodName);
        try {
            StringBuilder resultMsg = new StringBuilder();

            if (null == reqList || reqList.isEmpty()) {
                resultMsg.append(ResManager.loadKDString("参数%s为空。",
                    "UserGroupService_0", systemType, "reqList"));
                logger.info("{}, {}", methodName, resultMsg);
                return PermResult.fail(resultMsg);
            }

            boolean needPermLog = false;
            // Logging needs both the caller's flag and the system-wide switch. A null permLogReq
            // fails here and surfaces through the outer catch as a failed result.
            if (permLogReq.getSignPermLog() && PermCommonUtil.isEnablePermLog()) {
                needPermLog = true;
            }

            boolean dataChange = false;
            Set<UsrGrpUser> forAddSet = new HashSet<>(8);
            Set<UsrGrpUser> forDelSet = new HashSet<>(8);

            Set<UsrGrpUser> oneAddSet = null;
            Set<UsrGrpUser> oneDelSet = null;
            for (UserAssignUserGroupReq req : reqList) {
                PermResult one;
                try {
                    one = userAssignUserGroup(req);
                } catch (Exception e) {
                    // If earlier requests already changed data, caches are cleared and licenses
                    // registered before rethrowing, so those changes take effect in the cache even
                    // though this batch fails.
                    if (dataChange) {
                        CacheMrg.clearAllCache();
                        CacheMrg.clearHasEnableOldAdmin();
                        userGroupUser2Lic(forAddSet, resultMsg);
                    }
                    throw e;
                }
                // Requests rejected during validation contribute nothing, not even their tips.
                if (-1 == one.getCode()) {
                    continue;
                }

                // The data map always carries the "add", "del" and "dataChange" entries set by the
                // core method.
                Map<String, Object> oneMap = (Map<String, Object>)one.getData();
                boolean oneDataChange = (boolean)oneMap.get("dataChange");

                // 只要有一次数据变更 就进行全部清缓存
                if (!oneDataChange) {
                    continue;
                }

                // Only ever set to true here, so one changing request is enough to trigger cache
                // clearing for the whole batch.
                dataChange = oneDataChange;

                // 没启用权限日志 或 没标记添加权限日志 则不进行下面操作
                if (!needPermLog) {
                    continue;
                }

                // Add and delete pairs are collected only when logging is on; they feed both the
                // log and the license step below.
                oneAddSet = (Set<UsrGrpUser>)oneMap.get("add");
                if (null != oneAddSet && !oneAddSet.isEmpty()) {
                    forAddSet.addAll(oneAddSet);
                }

                oneDelSet = (Set<UsrGrpUser>)oneMap.get("del");
                if (null != oneDelSet && !oneDelSet.isEmpty()) {
                    forDelSet.addAll(oneDelSet);
                }

                // Only requests that changed data while logging is on contribute their tips to the
                // returned message.
                resultMsg.append(one.getMsg());
            }

            // Runs once per batch instead of once per request, so caches are rebuilt a single
            // time.
            if (dataChange) {
                // 清除全部缓存
                CacheMrg.clearAllCache();
                CacheMrg.clearHasEnableOldAdmin();
                userGroupUser2Lic(forAddSet, resultMsg);
            }

            // Writes a single log entry that covers the add and delete pairs of every request in
            // the batch.
            if (needPermLog && dataChange) {
                userGroupsAssignUser2PermLog(forAddSet, forDelSet, permLogReq, resultMsg);
            }

            return PermResult.ok(resultMsg);
        } catch (Exception e) {
            logger.error("UserGroupService.userAssignUserGroupWithPermLog, exception", e);
            // The localized message of any exception becomes the failure text.
            return PermResult.fail(e.getLocalizedMessage());
        }
    }

    /**
     * 处理需要加入license的用户组用户
     */
    private static void userGroupUser2Lic(Set<UsrGrpUser> forAddSet, StringBuilder resultMsg) {
        // Groups the added pairs by group, asks UserGroupHelper which apps and entities each group
        // covers, and registers the group's users for those licenses. For example, pairs (g1,u1),
        // (g1,u2) and (g2,u1) give {g1:{u1,u2}, g2:{u1}}. Errors are appended to resultMsg rather
        // than thrown.
        try {
            if (null == forAddSet || forAddSet.isEmpty()) {
                return;
            }
            Map<Long, Set<Long>> grpUserIdSetMap = new HashMap<>(8);
            for (UsrGrpUser usrGrpUser : forAddSet) {
                grpUserIdSetMap.computeIfAbsent(usrGrpUser.getUsrGrpId(), k -> new HashSet<>())
                    .add(usrGrpUser.getUserId());
            }

            // Only groups that received users are looked up, so untouched groups trigger no
            // license call.
            Set<Long> usrGrpIdSet = grpUserIdSetMap.keySet();
            Map<Long, Map<String, Set<String>>> usrGrpIdAppEntSetMap =
                UserGroupHelper.getUsrGrpIdAppEntSetMap(usrGrpIdSet);
            if (null == usrGrpIdAppEntSetMap || usrGrpIdAppEntSetMap.isEmpty()) {
                return;
            }

            for (Map.Entry<Long, Map<String, Set<String>>> entry : usrGrpIdAppEntSetMap.entrySet()) {
                Long usrGrpId = entry.getKey();
                Map<String, Set<String>> value = entry.getValue();

                Set<Long> userIdSet = grpUserIdSetMap.get(usrGrpId);
                // A group without new users or without any app-to-entity entries is skipped.
                if (null == userIdSet || userIdSet.isEmpty() || null == value || value.isEmpty()) {
                    continue;
                }
                // LicenseServiceHelper takes lists, so each app's entity set is copied into a
                // list.
                Map<String, List<String>> appEntityMap = new HashMap<>(value.size());
                for (Map.Entry<String, Set<String>> vv : value.entrySet()) {
                    appEntityMap.put(vv.getKey(), new ArrayList<>(vv.getValue()));
                }

                // One license call is made per group, with that group's new users and its
                // app-to-entity map.
                LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<>(userIdSet), appEntityMap);
            }
        } catch (Exception e) {
            // The caller's batch still succeeds; only the message records that license
            // registration failed.
            logger.error("UserGroupService.userGroupUser2Lic error.", e);
            String lineSep = System.getProperty("line.separator");
            resultMsg.append("UserGroupService.userGroupUser2Lic error.").append(lineSep).append(e.getMessage())
                .append(lineSep);
        }
    }

    /**
     * 用户组分配用户的核心方法
     * 含增量分配、替换分配和取消分配
     */
    public static PermResult userGroupsAssignUser(UserGroupAssignUserReq req) {
        // Mirrors userAssignUserGroup with the roles swapped: keys are group ids and values are
        // user ids, and the same result map and -1 or 0 codes are used.
        Set<UsrGrpUser> forAddSet = new HashSet<>(8);
        Set<UsrGrpUser> forDelSet = new HashSet<>(8);
        boolean dataChange = false;

        StringBuilder tips = new StringBuilder();
        Map<String, Object> resultData = new HashMap<>(8);
        resultData.put("add", forAddSet);
        resultData.put("del", forDelSet);
        // As in the user-side method, this boolean entry is replaced at the end of the
        // transaction.
        resultData.put("dataChange", dataChange);
        PermResult permResult = new PermResult();
        permResult.setCode(-1);
        permResult.setData(resultData);

        String reason = req.getReason();
        String methodName = "UserGroupService.userGroupsAssignUser";
        logger.info("{}, reason:{}", methodName, reason);

        // 检查参数
        // 用户组ID与用户IDs的映射
        Map<Long, Set<Long>> groupIdAndUserIdsMap = req.getGroupIdAndUserIdsMap();
        if (CollectionUtils.isEmpty(groupIdAndUserIdsMap)) {
            tips.append(ResManager.loadKDString("参数%s为空。",
                "UserGroupService_0", systemType, "groupIdAndUserIdsMap"));
            logger.info("{}, reason:{}, {}", methodName, reason, tips);
            permResult.setMsg(tips.toString());
            return permResult;
        }
        // 分配模式
        AssignModEnum mode = req.getMode();
        if (null == mode) {
            tips.append(ResManager.loadKDString("参数%s为空。",
                "UserGroupService_0", systemType, "mode"));
            logger.info("{}, reason:{}, {}", methodName, reason, tips);
            permResult.setMsg(tips.toString());
            return permResult;
        }
        // 用户组中用户来源类型
        GrpUsrFromTypeEnum grpUsrFromTypeEnum = req.getGrpUsrFromTypeEnum();
        boolean check = GrpUsrFromTypeEnum.check(grpUsrFromTypeEnum);
        if (!check) {
            tips.append(ResManager.loadKDString("用户组中用户来源类型不合法。",
                "UserGroupService_1", systemType, "mode"));
            logger.info("{}, reason:{}, {}", methodName, reason, tips);
            permResult.setMsg(tips.toString());
            return permResult;
        }
        String fromType = grpUsrFromTypeEnum.getType();

        // 需删除全部分配关系的用户组ID列表
        List<Long> delUserGroupIdList = new LinkedList<>();
        // 需取消分配的 用户组ID 映射 用户ID
        Map<Long, Set<Object>> delGroupUserMap = new HashMap<>(8);
        // 要增加的用户组用户关系
        List<DynamicObject> forAddObjs = new ArrayList<>(8);
        UsrGrpUser addUsrGrpUser = null;

        // Invalid entries are skipped with a tip, so other groups in the same request still go
        // through.
        for (Map.Entry<Long, Set<Long>> map : groupIdAndUserIdsMap.entrySet()) {
            Long userGroupId = map.getKey();
            // 分配的用户
            Set<Long> paramUIdSetForG = map.getValue();

            // Zero or null group ids are rejected per entry.
            if (null == userGroupId || 0 == userGroupId) {
                tips.append(ResManager.loadKDString("非法用户组ID。",
                    "UserGroupService_5", systemType));
                logger.info("{}, reason:{}, {}", methodName, reason, tips);
                continue;
            }

            boolean paramUIdSetForGIsEmpty = CollectionUtils.isEmpty(paramUIdSetForG);
            // Empty user sets are accepted only in cancel mode.
            if (paramUIdSetForGIsEmpty && AssignModEnum.ASSIGNMODE_CANCEL != mode) {
                tips.append(
                    String.format(ResManager.loadKDString("用户组(%s)分配的用户为空或非取消分配模式。",
                        "UserGroupService_6", systemType), userGroupId));
                logger.info("{}, reason:{}, {}", methodName, reason, tips);
                continue;
            }

            // Cancel with no users queues the group for removal of all its members, whatever their
            // source type.
            if (paramUIdSetForGIsEmpty && AssignModEnum.ASSIGNMODE_CANCEL == mode) {
                delUserGroupIdList.add(userGroupId);
                continue;
            }

            // Partial cancel: these users are removed from the group, and repeated keys are
            // merged.
            if (AssignModEnum.ASSIGNMODE_CANCEL == mode) {
                delGroupUserMap.computeIfAbsent(userGroupId, k -> new HashSet<>(paramUIdSetForG.size()))
                    .addAll(paramUIdSetForG);
            }

            // 替换分配本质上是 先删除所有分配信息再进行增量分配
            if (AssignModEnum.ASSIGNMODE_REPLACE == mode) {
                // The group's memberships are wiped first in the transaction, then every listed
                // user is added, which leaves exactly the listed users.
                delUserGroupIdList.add(userGroupId);
                for (Object userId : paramUIdSetForG) {
                    // 不需验证是否已存在，因为执行前面的先删除所有分配
                    DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject(BOS_USERGROUPSTAFF);
                    newObj.set(USERGROUPREL_PROP_USERGROUP, userGroupId);
                    newObj.set(USERGROUPREL_PROP_USER, userId);
                    newObj.set(USERGROUPREL_PROP_FROM_TYPE, fromType);
                    forAddObjs.add(newObj);

                    // User ids in the request are Long values, so the cast from Object holds.
                    addUsrGrpUser = new UsrGrpUser(userGroupId, (Long)userId, fromType);
                    forAddSet.add(addUsrGrpUser);
                }
            }

            // 增量分配
            if (AssignModEnum.ASSIGNMODE_INCREMENT == mode) {
                // 已有的用户组、用户关系
                DynamicObject[] existUserIdAndUserGroupRelObjs =
                    BusinessDataServiceHelper.load(BOS_USERGROUPSTAFF, USERGROUPREL_PROP_USER, new QFilter[] {
                        new QFilter(USERGROUPREL_PROP_USER, "in", paramUIdSetForG),
                        new QFilter(USERGROUPREL_PROP_USERGROUP, "=", userGroupId)});

                // If every requested user already has a row in this group, the group is skipped
                // with a tip.
                if (null != existUserIdAndUserGroupRelObjs
                    && existUserIdAndUserGroupRelObjs.length == paramUIdSetForG.size()) {
                    tips.append(String.format(ResManager.loadKDString("用户组(%s)分配的用户都已分配。",
                        "UserGroupService_7", systemType), userGroupId));
                    logger.info("{}, reason:{}, {}", methodName, reason, tips);
                    continue;
                }

                List<Long> userIdLeaveList = new LinkedList<>();
                if (null != existUserIdAndUserGroupRelObjs) {
                    // User ids are read from the user_id property of the loaded rows.
                    Set<Long> DBRelateUserIdSetForG = Arrays.stream(existUserIdAndUserGroupRelObjs)
                        .map(x -> x.getLong(USERGROUPREL_PROP_USER_ID)).collect(Collectors.toSet());

                    // Requested users minus existing members. For example, requested {1, 2, 3}
                    // with member 2 leaves [1, 3].
                    userIdLeaveList =
                        ListUtil.removeAll(new LinkedList<>(paramUIdSetForG), new LinkedList<>(DBRelateUserIdSetForG));
                }

                if (CollectionUtils.isEmpty(userIdLeaveList)) {
                    tips.append(String.format(ResManager.loadKDString("用户组(%s)分配的用户都已分配。",
                        "UserGroupService_7", systemType), userGroupId));
                    logger.info("{}, reason:{}, {}", methodName, reason, tips);
                    continue;
                }

                // One new relation row is built per missing user, tagged with the source type.
                for (Long userId : userIdLeaveList) {
                    DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject(BOS_USERGROUPSTAFF);
                    newObj.set(USERGROUPREL_PROP_USERGROUP, userGroupId);
                    newObj.set(USERGROUPREL_PROP_USER, userId);
                    newObj.set(USERGROUPREL_PROP_FROM_TYPE, fromType);
                    forAddObjs.add(newObj);

                    addUsrGrpUser = new UsrGrpUser(userGroupId, userId, fromType);
                    forAddSet.add(addUsrGrpUser);
                }

            }
        }

        // The deletes and the save share one transaction handle; any exception marks it for
        // rollback and is rethrown with the reason.
        TXHandle h = TX.required();
        try {
            // 根据前面组装出的数据执行取消分配
            if (!CollectionUtils.isEmpty(delUserGroupIdList)) {
                // Existing pairs of the groups are captured for the delete set before the rows are
                // removed; no matching pairs means no delete and no change.
                Set<UsrGrpUser> delUsrGrpSet =
                    UserGroupHelper.getUsrGrpUserList(new HashSet<>(delUserGroupIdList), null);
                if (null != delUsrGrpSet && !delUsrGrpSet.isEmpty()) {
                    forDelSet.addAll(delUsrGrpSet);
                    // Group ids are joined into a literal IN list. For example, groups 7 and 8
                    // give "... where fusergroupid in (7,8)".
                    List<String> delUgIds = delUserGroupIdList.stream().map(String::valueOf).collect(Collectors.toList());
                    String delUgIdsStr = String.join(",", delUgIds);

                    StringBuilder sb = new StringBuilder();
                    sb.append("delete from t_sec_usergroupstaff where fusergroupid in (").append(delUgIdsStr)
                        .append(")");
                    DB.execute(DBRoute.basedata, sb.toString());
                    dataChange = true;
                }
            }

            // One delete runs per group, removing only the listed users.
            if (!CollectionUtils.isEmpty(delGroupUserMap)) {
                for (Map.Entry<Long, Set<Object>> map : delGroupUserMap.entrySet()) {
                    Set<Object> userIdSet = map.getValue();
                    // Values were stored as Object from Set<Long> inputs, so they cast back to
                    // Long.
                    Set<Long> collect = userIdSet.stream().map(x -> (Long)x).collect(Collectors.toSet());
                    Long usrGrpId = map.getKey();

                    Set<UsrGrpUser> delGroupUserSet =
                        UserGroupHelper.getUsrGrpUserList(Collections.singleton(usrGrpId), collect);
                    if (null != delGroupUserSet && !delGroupUserSet.isEmpty()) {
                        forDelSet.addAll(delGroupUserSet);
                        List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
                        String userIdStr = String.join(",", userIdList);

                        // User ids go into the IN list and the group id goes to the placeholder.
                        StringBuilder sb = new StringBuilder();
                        sb.append("delete from t_sec_usergroupstaff where fuserid in (").append(userIdStr)
                            .append(")").append(" and fusergroupid = ?");
                        // The group id is passed here, because the statement's only placeholder is
                        // fusergroupid.
                        delUguByUserId(usrGrpId, sb);
                        dataChange = true;
                    }
                }
            }

            // Saved after all deletes so that rows added in replace mode are kept.
            if (!CollectionUtils.isEmpty(forAddObjs)) {
                DynamicObject[] dynamicObjects = forAddObjs.toArray(new DynamicObject[forAddObjs.size()]);
                SaveServiceHelper.save(dynamicObjects);
                dataChange = true;
            }

            permResult.setCode(0);
            permResult.setMsg(tips.toString());
            // The final change flag is published for userGroupsAssignUserWithPermLog.
            resultData.put("dataChange", dataChange);
            return permResult;
        } catch (Exception e) {
            logger.error("{}, reason:{}, exception", methodName, reason, e);
            h.markRollback();
            // The exception is rethrown with the reason so the batch wrapper can clear caches for
            // earlier requests.
            throw new KDBizException(String.format("reason: %s, exception: %s", reason, e.getMessage()));
        } finally {
            h.close();
        }
    }

    /**
     * Batch entry point for group-to-users requests, also used by rule sync. Requests run in
     * order, post-processing runs once, and any exception becomes a failed result.
     */
    public static PermResult userGroupsAssignUserWithPermLog(List<UserGroupAssignUserReq> reqList,
        PermLogReq permLogReq) {
        String methodName = "UserGroupService.userGroupsAssignUserWithPermLog";
        logger.info("{}", methodName);
        try {
            StringBuilder resultMsg = new StringBuilder();

            if (null == reqList || reqList.isEmpty()) {
                resultMsg.append(ResManager.loadKDString("参数%s为空。",
                    "UserGroupService_0", systemType, "reqList"));
                logger.info("{}, {}", methodName, resultMsg);
                return PermResult.fail(resultMsg);
            }

            // Logging needs both the caller's flag and the global permission-log switch.
            boolean needPermLog = false;
            if (permLogReq.getSignPermLog() && PermCommonUtil.isEnablePermLog()) {
                needPermLog = true;
            }

            boolean dataChange = false;
            Set<UsrGrpUser> forAddSet = new HashSet<>(8);
            Set<UsrGrpUser> forDelSet = new HashSet<>(8);
            Set<UsrGrpUser> oneAddSet = null;
            Set<UsrGrpUser> oneDelSet = null;
            for (UserGroupAssignUserReq req : reqList) {
                PermResult one;
                try {
                    // If a later request throws after earlier ones changed data, caches and
                    // licenses are still refreshed before the exception reaches the outer catch.
                    one = userGroupsAssignUser(req);
                } catch (Exception e) {
                    if (dataChange) {
                        CacheMrg.clearAllCache();
                        CacheMrg.clearHasEnableOldAdmin();
                        userGroupUser2Lic(forAddSet, resultMsg);
                    }
                    throw e;
                }
                // Requests that failed validation are ignored, including their tips.
                if (-1 == one.getCode()) {
                    continue;
                }

                Map<String, Object> oneMap = (Map<String, Object>)one.getData();
                boolean oneDataChange = (boolean)oneMap.get("dataChange");
                // 只要有一次数据变更 就进行全部清缓存
                if (!oneDataChange) {
                    continue;
                }

                // The flag is only ever raised, never reset, across the batch.
                dataChange = oneDataChange;

                // 没启用权限日志 或 没标记添加权限日志 则不进行下面操作
                if (!needPermLog) {
                    continue;
                }

                // Pairs are merged across all requests for the single log entry and the license
                // step.
                oneAddSet = (Set<UsrGrpUser>)oneMap.get("add");
                if (null != oneAddSet && !oneAddSet.isEmpty()) {
                    forAddSet.addAll(oneAddSet);
                }
                oneDelSet = (Set<UsrGrpUser>)oneMap.get("del");
                if (null != oneDelSet && !oneDelSet.isEmpty()) {
                    forDelSet.addAll(oneDelSet);
                }

                resultMsg.append(one.getMsg());
            }

            // Cache clearing and license registration happen once, after all requests.
            if (dataChange) {
                // 清除全部缓存
                CacheMrg.clearAllCache();
                CacheMrg.clearHasEnableOldAdmin();
                userGroupUser2Lic(forAddSet, resultMsg);
            }

            // 记录权限日志
            if (needPermLog && dataChange) {
                // The log is written only when something changed and logging was requested and
                // enabled.
                userGroupsAssignUser2PermLog(forAddSet, forDelSet, permLogReq, resultMsg);
            }

            // Success is returned even when some requests were skipped; their details are lost
            // apart from the tips that were collected.
            return PermResult.ok(resultMsg);
        } catch (Exception e) {
            logger.error("UserGroupService.userGroupsAssignUserWithPermLog, exception", e);
            return PermResult.fail(e.getLocalizedMessage());
        }

    }

    /**
     * 更新用户组用户结果 写入权限日志
     */
    private static void userGroupsAssignUser2PermLog(Set<UsrGrpUser> forAddSet, Set<UsrGrpUser> forDelSet,
        PermLogReq permLogReq, StringBuilder resultMsg) {
        // Builds one permission-log record: the added and removed pairs plus the language are
        // serialized with Jackson, compressed, and stored with the request's form, operation and
        // client data. Failures are appended to resultMsg, never thrown.
        try {
            // Validates the log request first; any problem it raises lands in the catch below.
            permLogReq.check(false);

            // Add and del default to empty lists so the serialized diff always has both keys.
            Map<String, Object> diffMap = new HashMap<>(4);
            diffMap.put("langStr", RequestContext.get().getLang().name());
            diffMap.put("add", new ArrayList<>(1));
            diffMap.put("del", new ArrayList<>(1));

            if (!CollectionUtils.isEmpty(forAddSet)) {
                diffMap.put("add", new ArrayList<>(forAddSet));
            }
            if (!CollectionUtils.isEmpty(forDelSet)) {
                diffMap.put("del", new ArrayList<>(forDelSet));
            }

            // The form number drives the app lookup, and the app in turn gives the cloud id
            // recorded with the log.
            String formNum = permLogReq.getFormIdentity();

            String appId = BizAppServiceHelp.getAppIdByFormNum(formNum);
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();

            // Each map key below is a column of the permission-log record.
            Map<String, Object> map = new HashMap<>(20);
            // 权限日志单号
            map.put("number", permLogReq.getPermNumberSelfGen() ? permLogReq.getPermNumber() : PermLogUtil.getPermLogFnumber());
            // 业务来源
            map.put("busi_from", permLogReq.getBusiFrom());
            // 业务操作类型
            map.put("busi_type", permLogReq.getBusiType());
            // 云Id
            map.put("cloud_id", cloudId);
            // 应用Id
            map.put("app_id", appId);
            // 单据标识
            map.put("form_identity", formNum);
            // 动作标识
            map.put("op", permLogReq.getOp());
            // 动作名
            map.put("opbtn", permLogReq.getOpbtn());
            // 接口方法
            map.put("interface_method", permLogReq.getInterfaceMethod());
            // 操作项标识
            map.put("op_item_id", permLogReq.getOpItemId());
            // 操作项编码
            map.put("op_item_number", permLogReq.getOpItemNumber());
            // 操作项名称
            map.put("op_item_name", permLogReq.getOpItemName());
            // 变化了的差异内容
            map.put("diff_content", StrUtil.compress(new ObjectMapper().writeValueAsString(diffMap)));
            // 操作人
            map.put("oper_id", RequestContext.get().getCurrUserId());
            // 操作人所在组织
            map.put("oper_org_id", RequestContext.get().getOrgId());
            // 操作时间
            map.put("oper_time", permLogReq.getOperTime());
            // 客户端类型
            map.put("client_type", permLogReq.getClientType());
            // 客户端ip
            map.put("client_ip", permLogReq.getClientIp());
            // 客户端设备名称
            map.put("client_name", permLogReq.getClientType());

            // BDLogHelper takes a list of records; this call always passes exactly one.
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);

            // The record is filed under the PERM business-data log type.
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            logger.error("UserGroupService.userGroupsAssignUser2PermLog error.", e);
            String lineSep = System.getProperty("line.separator");
            resultMsg.append("UserGroupService.userGroupsAssignUser2PermLog error.").append(lineSep).append(e.getMessage())
                .append(lineSep);
        }
    }

    /**
     * Makes the child group inherit the listed parents in increment, replace or cancel mode.
     * Returns true when the request was applied and false with a reason in processInfo otherwise.
     * Cycle-causing parents are dropped, and all work runs in one transaction.
     */
    public static boolean userGroupInherit(Long childUserGroupId, List<Long> parentUserGroupIds, AssignModEnum mode,
        StringBuilder processInfo) {
        // With a null processInfo the reasons go to a local builder that the caller never sees.
        if (processInfo == null) {
            processInfo = new StringBuilder();
        }
        // Null and zero child ids are both rejected before any database access.
        if (childUserGroupId == null || childUserGroupId == 0L) {
            processInfo.append("childUserGroupId can't be null or 0L");
            return false;
        }
        if (mode == null) {
            processInfo.append("mode can't be null");
            return false;
        }
        boolean parentGroupIdsIsEmpty = parentUserGroupIds == null || parentUserGroupIds.isEmpty();
        // Only cancel mode may omit parents, and it then removes every parent link of the child.
        if (AssignModEnum.ASSIGNMODE_CANCEL != mode && parentGroupIdsIsEmpty) {
            processInfo.append("parentGroupIds can't be null or empty when it isn't cancel mode");
            return false;
        }

        // The current user is recorded as creator on every new inheritance row.
        Long userId = Long.valueOf(RequestContext.get().getUserId());

        // Deletes and saves in every branch below share this transaction; exceptions roll back and
        // return false.
        TXHandle h = TX.required();
        try {
            // 判断 childUserGroupId 是否存在
            Map<Object, DynamicObject> childUserGroupMapLoadFromCache =
                BusinessDataServiceHelper.loadFromCache(new Object[] {childUserGroupId}, USERGROUP_MAIN_ENTITY_TYPE);
            // Existence is checked through the cache-backed load; an unknown child ends the call
            // with false.
            if (childUserGroupMapLoadFromCache == null || childUserGroupMapLoadFromCache.isEmpty()) {
                processInfo.append("childUserGroupId doesn't exist");
                return false;
            }
            // 如果是取消继承 且 父用户组列表为空 则直接取消 childGroup 的所有继承 OK 结束
            if (AssignModEnum.ASSIGNMODE_CANCEL == mode && parentGroupIdsIsEmpty) {
                // Cancel without parents deletes every inheritance row where this group is the
                // child.
                DeleteServiceHelper.delete(USERGROUP_INH_MAIN_ENTITY_TYPE,
                    new QFilter[] {new QFilter(USERGROUP_INH_PROP_CHILDREN, "=", childUserGroupId)});
                return true;
            }

            // 校验 parentGroup 是否存在
            assert parentUserGroupIds != null;
            // Unknown parent ids are dropped silently; the call fails only when none of them
            // exist.
            Map<Object, DynamicObject> parentGroupMapLoadFromCache =
                BusinessDataServiceHelper.loadFromCache(parentUserGroupIds.toArray(), USERGROUP_MAIN_ENTITY_TYPE);
            if (parentGroupMapLoadFromCache == null || parentGroupMapLoadFromCache.isEmpty()) {
                processInfo.append("all parentGroupIds don't exist");
                return false;
            }
            // From here on only ids that really exist are used, both for deletes and for new rows.
            Set<Object> parentUserGroupIdsExistInDB = parentGroupMapLoadFromCache.keySet();

            // 如果是取消继承, 并取消这几个继承 OK 结束
            if (AssignModEnum.ASSIGNMODE_CANCEL == mode) {
                DeleteServiceHelper.delete(USERGROUP_INH_MAIN_ENTITY_TYPE,
                    new QFilter[] {new QFilter(USERGROUP_INH_PROP_CHILDREN, "=", childUserGroupId),
                        new QFilter(USERGROUP_INH_PROP_PARENT, "in", parentUserGroupIdsExistInDB)});
                return true;
            }

            // 获取所有继承关系数据
            Object[] allInheritInfo = getAllInheritInfo();

            // The inheritance snapshot loaded just above, before the replace-mode delete, is used
            // for the cycle checks below. The delete only removes the child's upward links, while
            // the check walks the child's descendants.
            List<DynamicObject> forAddObjs;
            int notProperIdCount;
            // 如果是替换继承 ① 先删除所有父ID与 childUserGroupId 的关系
            if (AssignModEnum.ASSIGNMODE_REPLACE == mode) {
                // Replace first removes all of the child's current parents, then adds the valid
                // new ones.
                DeleteServiceHelper.delete(USERGROUP_INH_MAIN_ENTITY_TYPE,
                    new QFilter[] {new QFilter(USERGROUP_INH_PROP_CHILDREN, "=", childUserGroupId)});

                // ② 再增量增加
                forAddObjs = new ArrayList<>(8);
                notProperIdCount = 0;
                // Each candidate parent is tested separately. Rejected ones are counted, and the
                // rest get new rows.
                for (Object parentUserGroupId : parentUserGroupIdsExistInDB) {
                    // A parent that is already a descendant of the child would close a loop. For
                    // example, if B inherits A, then making A inherit B finds B among A's children
                    // and is refused.
                    if (existCircularInheritance(allInheritInfo, childUserGroupId,
                        (Long)parentUserGroupId, true)) {
                        notProperIdCount++;
                        continue;
                    }

                    DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject(USERGROUP_INH_MAIN_ENTITY_TYPE);
                    newObj.set(USERGROUP_INH_PROP_PARENT, parentUserGroupId);
                    newObj.set(USERGROUP_INH_PROP_CHILDREN, childUserGroupId);
                    newObj.set(USERGROUP_INH_PROP_CREATERFIELD, userId);
                    newObj.set(USERGROUP_INH_PROP_CREATEDATEFIELD, new Date());
                    forAddObjs.add(newObj);
                }

                // If every parent is refused, the earlier delete is rolled back so the child keeps
                // its old parents.
                if (notProperIdCount == parentUserGroupIdsExistInDB.size()) {
                    processInfo.append("all parentUserGroupIdsExistInDB may cause circular Inheritance");
                    h.markRollback();
                    return false;
                }

                // A partial refusal still saves the accepted parents and returns true, with a note
                // in processInfo.
                if (notProperIdCount > 0) {
                    processInfo.append("some parentUserGroupIdsExistInDB may cause circular Inheritance");
                }

                if (forAddObjs != null && !forAddObjs.isEmpty()) {
                    DynamicObject[] dynamicObjects = forAddObjs.toArray(new DynamicObject[forAddObjs.size()]);

                    SaveServiceHelper.save(dynamicObjects);
                }
                return true;
            }

            // 如果是增量继承, 判断已经继承了的, 去除之, OK 结束
            DynamicObject[] existInheritRelObjs =
                BusinessDataServiceHelper.load(USERGROUP_INH_MAIN_ENTITY_TYPE, USERGROUP_INH_PROP_PARENT, new QFilter[] {
                    new QFilter(USERGROUP_INH_PROP_CHILDREN, "=", childUserGroupId),
                    new QFilter(USERGROUP_INH_PROP_PARENT, "in", parentUserGroupIdsExistInDB)});

            // Equal counts mean every parent is already linked, so nothing is written.
            if (existInheritRelObjs != null && existInheritRelObjs.length == parentUserGroupIdsExistInDB.size()) {
                processInfo.append("all parentUserGroupIdsExistInDB have been inherited");
                return false;
            }

            if (existInheritRelObjs != null) {
                for (DynamicObject existUserGroupObj : existInheritRelObjs) {
                    // Removes already-linked parents, identified by parent_id, from the candidate
                    // set so that only new links are built.
                    parentUserGroupIdsExistInDB.remove(existUserGroupObj.get(USERGROUP_INH_PROP_PARENT_ID));
                }
            }

            // This catches the case where the removals above emptied the candidate set even though
            // the counts differed.
            if (parentUserGroupIdsExistInDB.isEmpty()) {
                processInfo.append("all parentUserGroupIdsExistInDB have been inherited");
                return false;
            }

            // Increment mode uses the same cycle filter as replace mode.
            forAddObjs = new ArrayList<>(8);
            notProperIdCount = 0;
            for (Object parentUserGroupId : parentUserGroupIdsExistInDB) {
                if (existCircularInheritance(allInheritInfo, childUserGroupId,
                    (Long)parentUserGroupId, true)) {
                    notProperIdCount++;
                    continue;
                }

                DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject(USERGROUP_INH_MAIN_ENTITY_TYPE);
                newObj.set(USERGROUP_INH_PROP_CHILDREN, childUserGroupId);
                newObj.set(USERGROUP_INH_PROP_PARENT, parentUserGroupId);
                newObj.set(USERGROUP_INH_PROP_CREATERFIELD, userId);
                newObj.set(USERGROUP_INH_PROP_CREATEDATEFIELD, new Date());
                forAddObjs.add(newObj);
            }

            // Nothing has been written yet in this branch, so returning false needs no rollback.
            if (notProperIdCount == parentUserGroupIdsExistInDB.size()) {
                processInfo.append("all parentUserGroupIdsExistInDB may cause circular Inheritance");
                return false;
            }

            if (notProperIdCount > 0) {
                processInfo.append("some parentUserGroupIdsExistInDB may cause circular Inheritance");
            }

            // Only links that pass the cycle check are saved, in a single call.
            DynamicObject[] dynamicObjects = forAddObjs.toArray(new DynamicObject[forAddObjs.size()]);
            SaveServiceHelper.save(dynamicObjects);
            return true;
        } catch (Exception e) {
            // Failures never propagate; the transaction is rolled back and the caller only sees
            // false.
            logger.error("userGroupInherit() exception", e);
            h.markRollback();
            return false;
        } finally {
            h.close();
        }
    }

    /**
     * 获取全部继承关系数据
     *
     * @return 下标0为 子用户组 映射 父用户组，下标1为 父用户组 映射 子用户组
     */
    public static Object[] getAllInheritInfo() {
        // Loads every inheritance row through the cache, with no filter, so the two maps cover the
        // whole system.
        Map<Object, DynamicObject> allInheritData = BusinessDataServiceHelper.loadFromCache(USERGROUP_INH_MAIN_ENTITY_TYPE, null);

        // Example: rows (parent 1, child 2) and (parent 1, child 3) give inheritMap {2:{1}, 3:{1}}
        // and beInheritedMap {1:{2, 3}}.
        Map<Long, Set<Long>> inheritMap = new HashMap<>();
        Map<Long, Set<Long>> beInheritedMap = new HashMap<>();

        for (DynamicObject userGroupInheritDObj : allInheritData.values()) {
            // 父用户组ID
            Long parentId = userGroupInheritDObj.getLong(USERGROUP_INH_PROP_PARENT_ID);
            // 子用户组ID
            Long childId = userGroupInheritDObj.getLong(USERGROUP_INH_PROP_CHILDREN_ID);
            // Both directions are filled in the same pass so that cycle checks can walk either up
            // or down.
            inheritMap.computeIfAbsent(childId, k -> new HashSet<Long>()).add(parentId);
            beInheritedMap.computeIfAbsent(parentId, k -> new HashSet<Long>()).add(childId);
        }
        // Callers index the array by position: 0 maps child to parents and 1 maps parent to
        // children.
        return new Object[] {inheritMap, beInheritedMap};
    }

    /**
     * 判断是否存在 "继承" 或 "被继承" 的循环引用
     */
    public static boolean existCircularInheritance(Object[] allInheritData, Long curId, Long otherId,
        boolean isInherit) {
        // Starts the search with a new depth counter.
        return existCircularInheritance(allInheritData, curId, otherId, isInherit, null);
    }

    /**
     * 判断是否存在 "继承" 或 "被继承" 的循环引用
     */
    public static boolean existCircularInheritance(Object[] allInheritData, Long curId, Long otherId,
        boolean isInherit, AtomicInteger recursiveLevel) {
        // One counter is shared through the recursion. It is incremented on entry and decremented
        // in finally, so it tracks the current nesting depth rather than the total number of
        // calls.
        if (recursiveLevel == null) {
            recursiveLevel = new AtomicInteger(0);
        }
        try {
            // Past the depth cap the answer is false. Since no visited set is kept, this cap is
            // what ends a walk through relations that already loop.
            if (recursiveLevel.intValue() >= RECURSIVE_MAX_LEVEL) {
                return false;
            }
            recursiveLevel.incrementAndGet();

            // A null snapshot is built here, but the rebuilt array stays local to this call.
            if (allInheritData == null) {
                allInheritData = getAllInheritInfo();
            }

            // "继承" 继承关系map
            Map<Long, Set<Long>> inheritMap = (Map<Long, Set<Long>>)allInheritData[0];
            // "被继承" 继承关系map
            Map<Long, Set<Long>> beInheritedMap = (Map<Long, Set<Long>>)allInheritData[1];

            // With isInherit set, the search walks down from curId through its children to see
            // whether otherId is a descendant. Otherwise it walks up through the parents to see
            // whether otherId is an ancestor.
            if (isInherit) {
                // 如果 curId 自身没有被其他id继承 则不存在循环继承
                if (beInheritedMap == null || beInheritedMap.isEmpty()) {
                    return false;
                }
                // curId 被其他 id 继承的所有 id
                Set<Long> beInheritedChildSet = beInheritedMap.get(curId);
                // A group with no children cannot reach otherId going down.
                if (beInheritedChildSet == null || beInheritedChildSet.isEmpty()) {
                    return false;
                }

                // 如果父id 已经被继承 则存在循环继承
                if (beInheritedChildSet.contains(otherId)) {
                    // otherId is a direct child of curId.
                    return true;
                }

                // Each call checks two levels, children and grandchildren, and then recurses from
                // each grandchild. For example, with chain 1→2→3→4, cur 1 and other 4 check {2},
                // then {3}, then recurse from 3 and find 4.
                for (Long childId : beInheritedChildSet) {
                    if (childId == null) {
                        continue;
                    }
                    // Children without their own children are skipped.
                    Set<Long> subChildIds = beInheritedMap.get(childId);
                    if (subChildIds == null || subChildIds.isEmpty()) {
                        continue;
                    }
                    if (subChildIds.contains(otherId)) {
                        return true;
                    }
                    for (Long subChildId : subChildIds) {
                        if (subChildId == null) {
                            continue;
                        }
                        // Recursion starts from the grandchild and keeps the same target and
                        // counter.
                        if (existCircularInheritance(allInheritData, subChildId, otherId, isInherit, recursiveLevel)) {
                            return true;
                        }
                    }
                }
                // No path found below curId within the depth limit.
                return false;
            } else {
                // 如果 curId 自身没有继承其他id 则不存在循环继承
                if (inheritMap == null || inheritMap.isEmpty()) {
                    return false;
                }
                // curId 继承的所有 id
                Set<Long> inheritParentSet = inheritMap.get(curId);
                if (inheritParentSet == null || inheritParentSet.isEmpty()) {
                    return false;
                }

                // 如果父id 已经继承了 则存在循环继承
                if (inheritParentSet.contains(otherId)) {
                    return true;
                }

                // The upward search mirrors the downward one: it checks parents, then
                // grandparents, then recurses from each grandparent.
                for (Long parentId : inheritParentSet) {
                    if (parentId == null) {
                        continue;
                    }
                    // Parents that inherit nothing end this path.
                    Set<Long> grandParentIds = inheritMap.get(parentId);
                    if (grandParentIds == null || grandParentIds.isEmpty()) {
                        continue;
                    }
                    if (grandParentIds.contains(otherId)) {
                        return true;
                    }
                    // The recursion follows each grandparent with the shared counter.
                    for (Long grandParentId : grandParentIds) {
                        if (grandParentId == null) {
                            continue;
                        }
                        if (existCircularInheritance(allInheritData, grandParentId, otherId, isInherit, recursiveLevel)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        } finally {
            // Runs on every exit, including early returns, so that sibling branches see the
            // correct depth.
            recursiveLevel.decrementAndGet();
        }
    }

    /**
     * Counterpart of userGroupInherit seen from the parent: it attaches, replaces or cancels the
     * children of one parent group, with the same validation, transaction and cycle rules.
     */
    public static boolean userGroupBeInherited(Long parentUserGroupId, List<Long> childUserGroupIds, AssignModEnum mode,
        StringBuilder processInfo) {
        if (processInfo == null) {
            processInfo = new StringBuilder();
        }
        if (parentUserGroupId == null || parentUserGroupId == 0L) {
            processInfo.append("parentUserGroupId can't be null or 0L");
            return false;
        }
        if (mode == null) {
            processInfo.append("mode can't be null");
            return false;
        }
        boolean childUserGroupIdsIsEmpty = childUserGroupIds == null || childUserGroupIds.isEmpty();
        if (AssignModEnum.ASSIGNMODE_CANCEL != mode && childUserGroupIdsIsEmpty) {
            processInfo.append("childUserGroupIds can't be null or empty when it isn't cancel mode");
            return false;
        }

        // The current user becomes creator of every new link.
        Long userId = Long.valueOf(RequestContext.get().getUserId());

        // All branches share this transaction; exceptions roll back and return false.
        TXHandle h = TX.required();
        try {
            // 判断 parentUserGroupId 是否存在
            Map<Object, DynamicObject> parentUserGroupMapLoadFromCache =
                BusinessDataServiceHelper.loadFromCache(new Object[] {parentUserGroupId}, USERGROUP_MAIN_ENTITY_TYPE);
            // An unknown parent ends the call before any change.
            if (parentUserGroupMapLoadFromCache == null || parentUserGroupMapLoadFromCache.isEmpty()) {
                processInfo.append("parentUserGroupId doesn't exist");
                return false;
            }
            // 如果是取消继承 且 子用户组列表为空 则直接取消 parentGroup 的所有继承 OK 结束
            if (AssignModEnum.ASSIGNMODE_CANCEL == mode && childUserGroupIdsIsEmpty) {
                // Cancel without children removes every row where this group is the parent.
                DeleteServiceHelper.delete(USERGROUP_INH_MAIN_ENTITY_TYPE,
                    new QFilter[] {new QFilter(USERGROUP_INH_PROP_PARENT, "=", parentUserGroupId)});
                return true;
            }

            // 校验 childGroup 是否存在
            assert childUserGroupIds != null;
            // Unknown child ids are dropped; the call fails only if none of them exist.
            Map<Object, DynamicObject> childGroupMapLoadFromCache =
                BusinessDataServiceHelper.loadFromCache(childUserGroupIds.toArray(), USERGROUP_MAIN_ENTITY_TYPE);
            if (childGroupMapLoadFromCache == null || childGroupMapLoadFromCache.isEmpty()) {
                processInfo.append("all childUserGroupIds don't exist");
                return false;
            }
            // Only ids that really exist are used below.
            Set<Object> childUserGroupIdsExistInDB = childGroupMapLoadFromCache.keySet();

            // 如果是取消被继承, 并取消这几个继承 OK 结束
            if (AssignModEnum.ASSIGNMODE_CANCEL == mode) {
                // Targeted cancel removes only the links to the listed existing children.
                DeleteServiceHelper.delete(USERGROUP_INH_MAIN_ENTITY_TYPE,
                    new QFilter[] {new QFilter(USERGROUP_INH_PROP_PARENT, "=", parentUserGroupId),
                        new QFilter(USERGROUP_INH_PROP_CHILDREN, "in", childUserGroupIdsExistInDB)});
                return true;
            }

            // 获取所有继承关系数据
            Object[] allInheritInfo = getAllInheritInfo();

            // Cycle checks use the snapshot taken before the replace-mode delete.
            List<DynamicObject> forAddObjs;
            int notProperIdCount;
            // 如果是替换被继承 ① 先删除所有子ID与 parentUserGroupId 的关系
            if (AssignModEnum.ASSIGNMODE_REPLACE == mode) {
                // Replace removes every child of this parent before the accepted children are
                // added.
                DeleteServiceHelper.delete(USERGROUP_INH_MAIN_ENTITY_TYPE,
                    new QFilter[] {new QFilter(USERGROUP_INH_PROP_PARENT, "=", parentUserGroupId)});

                // ② 再增量增加
                forAddObjs = new ArrayList<>(8);
                notProperIdCount = 0;
                // Each child is checked on its own; refused ones are only counted.
                for (Object childId : childUserGroupIdsExistInDB) {
                    // A child that is already an ancestor of this parent would create a loop, so
                    // the search walks upward from the parent.
                    if (existCircularInheritance(allInheritInfo, parentUserGroupId,
                        (Long)childId, false)) {
                        notProperIdCount++;
                        continue;
                    }

                    DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject(USERGROUP_INH_MAIN_ENTITY_TYPE);
                    newObj.set(USERGROUP_INH_PROP_CHILDREN, childId);
                    newObj.set(USERGROUP_INH_PROP_PARENT, parentUserGroupId);
                    newObj.set(USERGROUP_INH_PROP_CREATERFIELD, userId);
                    newObj.set(USERGROUP_INH_PROP_CREATEDATEFIELD, new Date());
                    forAddObjs.add(newObj);
                }

                // If all children are refused, the delete is rolled back and the old children
                // remain.
                if (notProperIdCount == childUserGroupIdsExistInDB.size()) {
                    processInfo.append("all childUserGroupIdsExistInDB may cause circular Inheritance");
                    h.markRollback();
                    return false;
                }

                if (notProperIdCount > 0) {
                    processInfo.append("some childUserGroupIdsExistInDB may cause circular Inheritance");
                }

                if (forAddObjs != null && !forAddObjs.isEmpty()) {
                    DynamicObject[] dynamicObjects = forAddObjs.toArray(new DynamicObject[forAddObjs.size()]);

                    SaveServiceHelper.save(dynamicObjects);
                }
                return true;
            }

            // 如果是增量被继承, 判断已经被继承了的, 去除之, OK 结束
            DynamicObject[] existInheritRelObjs =
                BusinessDataServiceHelper.load(USERGROUP_INH_MAIN_ENTITY_TYPE, USERGROUP_INH_PROP_CHILDREN, new QFilter[] {
                    new QFilter(USERGROUP_INH_PROP_PARENT, "=", parentUserGroupId),
                    new QFilter(USERGROUP_INH_PROP_CHILDREN, "in", childUserGroupIdsExistInDB)});

            // Equal counts mean all listed children are already linked.
            if (existInheritRelObjs != null && existInheritRelObjs.length == childUserGroupIdsExistInDB.size()) {
                processInfo.append("all childUserGroupIdsExistInDB have inherited");
                return false;
            }

            // Already-linked children are removed from the candidate set.
            if (existInheritRelObjs != null) {
                for (DynamicObject existUserGroupObj : existInheritRelObjs) {
                    // The child's id is read through children_id.
                    childUserGroupIdsExistInDB.remove(existUserGroupObj.get(USERGROUP_INH_PROP_CHILDREN_ID));
                }
            }

            if (childUserGroupIdsExistInDB.isEmpty()) {
                processInfo.append("all childUserGroupIdsExistInDB have inherited");
                return false;
            }

            forAddObjs = new ArrayList<>(8);
            notProperIdCount = 0;
            // Increment mode applies the same upward cycle check.
            for (Object childId : childUserGroupIdsExistInDB) {
                if (existCircularInheritance(allInheritInfo, parentUserGroupId,
                    (Long)childId, false)) {
                    notProperIdCount++;
                    continue;
                }

                DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject(USERGROUP_INH_MAIN_ENTITY_TYPE);
                newObj.set(USERGROUP_INH_PROP_PARENT, parentUserGroupId);
                newObj.set(USERGROUP_INH_PROP_CHILDREN, childId);
                newObj.set(USERGROUP_INH_PROP_CREATERFIELD, userId);
                newObj.set(USERGROUP_INH_PROP_CREATEDATEFIELD, new Date());
                forAddObjs.add(newObj);
            }

            // No write has happened yet in this branch, so a plain false is enough.
            if (notProperIdCount == childUserGroupIdsExistInDB.size()) {
                processInfo.append("all childUserGroupIdsExistInDB may cause circular Inheritance");
                return false;
            }

            if (notProperIdCount > 0) {
                processInfo.append("some childUserGroupIdsExistInDB may cause circular Inheritance");
            }

            // Accepted links are saved together.
            DynamicObject[] dynamicObjects = forAddObjs.toArray(new DynamicObject[forAddObjs.size()]);
            SaveServiceHelper.save(dynamicObjects);
            return true;
        } catch (Exception e) {
            // Any failure rolls back and reports false.
            logger.error("userGroupInherit() exception", e);
            h.markRollback();
            return false;
        } finally {
            h.close();
        }
    }

    /**
     * 初始化用户组树
     */
    public static void initTree(TreeView userGroupTree, String rootId) {
        // Loads the unclassified category and focuses the root.
        initTree(userGroupTree, rootId, null);
    }

    /**
     * Delegates with focusRootNode set to false.
     */
    public static void initTree(TreeView userGroupTree, String rootId, Long usrGrpStdId) {
        initTree(userGroupTree, rootId, usrGrpStdId, false);
    }

    /**
     * 加载用户组分类
     */
    public static List<ComboItem> getAllUsrGrpStd() {
        // One combo item per category, captioned with the name, valued with the id as a string and
        // ordered by id.
        List<ComboItem> comboItems = new LinkedList<>();
        // 获取所有用户组分类
        DynamicObjectCollection UsrGrpStdCol =
            QueryServiceHelper.query(PERM_USERGROUPSTANDARD, "id,name", new QFilter[] {}, "id");
        for (DynamicObject usrGrpStd : UsrGrpStdCol) {
            // The id is turned into a string by concatenation because ComboItem values are
            // strings.
            comboItems.add(new ComboItem(new LocaleString(usrGrpStd.getString("name")), usrGrpStd.getLong("id") + ""));
        }
        return comboItems;
    }

    /**
     * 初始化用户组树
     */
    public static void initTree(TreeView userGroupTree, String rootId, Long usrGrpStdId, boolean focusRootNode) {

        // Rebuilds the tree from scratch: a root node, then every group of the category that is
        // not a child anywhere, each with its descendants attached recursively.
        userGroupTree.deleteAllNodes();
        // 根节点
        TreeNode root = new TreeNode();
        // The root has an empty parent id, so it is the only top-level node.
        root.setParentid("");
        root.setId(rootId);
        root.setText(ResManager.loadKDString("全部", "UserGroupService_8", systemType));
        userGroupTree.addNode(root);

        // 用户组id，子用户组list
        HashMap<String, List<DynamicObject>> userGroupInhRelation = new HashMap<>(8);

        // 按用户组分类过滤
        QFilter qFilter;
        // A null category selects the unclassified category constant.
        if (usrGrpStdId == null) {
            qFilter = new QFilter(USERGROUP_USRGRPSTD, "=", PermHelperConst.NOTCLASSIFY_STDID);
        } else {
            qFilter = new QFilter(USERGROUP_USRGRPSTD, "=", usrGrpStdId);
        }

        // 候选的全部用户组
        QFilter[] filters = new QFilter[] {qFilter};
        // Only the groups of the chosen category can become first-level nodes.
        DynamicObject[] allGroupArr = BusinessDataServiceHelper.load(USERGROUP_MAIN_ENTITY_TYPE, "id,name", filters);
        // Collects every group that appears as a child in any inheritance row, from any category.
        Set<Long> childGroupIds = new HashSet<>(8);

        // Loads all inheritance rows with no filter, so descendants from other categories can
        // still appear under a first-level node.
        DynamicObject[] dynamicObjects =
            BusinessDataServiceHelper.load(USERGROUP_INH_MAIN_ENTITY_TYPE, String.join(",", USERGROUP_INH_PROP_PARENT,
                USERGROUP_INH_PROP_CHILDREN), null);

        // 将inh中信息组装到child
        for (DynamicObject object : dynamicObjects) {
            // Each parent id is mapped to the list of its child group objects.
            DynamicObject parent = object.getDynamicObject(USERGROUP_INH_PROP_PARENT);
            DynamicObject child = object.getDynamicObject(USERGROUP_INH_PROP_CHILDREN);
            if (child != null) {
                childGroupIds.add(child.getLong("id"));
            }
            // Rows without a parent are hung under the root id.
            String parentId = parent == null ? rootId : parent.getString("id");
            List<DynamicObject> childObjects =
                userGroupInhRelation.computeIfAbsent(parentId, k -> new ArrayList<DynamicObject>(8));
            childObjects.add(child);
            userGroupInhRelation.put(parentId, childObjects);
        }

        // 将inh中没有的用户组信息，组装到分类
        int index = 0;
        // A group that is nobody's child becomes a first-level node; children are placed only
        // beneath their parents.
        for (DynamicObject group : allGroupArr) {
            Long id = group.getLong("id");
            // This check uses the global child set, so a group that is a child in any category is
            // not shown at the first level.
            if (!childGroupIds.contains(id)) {
                TreeNode firstLevelNode = new TreeNode();
                // The id gets a running suffix so the same group can appear under several parents
                // with distinct node ids. For example, group 77 becomes "77-1".
                firstLevelNode.setId(id + "-" + ++index);
                firstLevelNode.setText(group.getString("name"));
                firstLevelNode.setParentid(rootId);
                // The updated counter comes back, so numbering keeps increasing across siblings.
                index = addChildTreeNode(firstLevelNode, userGroupInhRelation, index);
                userGroupTree.addNode(firstLevelNode);
            }
        }
        // Only the root is expanded; deeper levels stay collapsed.
        userGroupTree.expand(rootId);

        // 默认定位到全部节点上
        focusNodeSelf(userGroupTree, root);
    }

    /**
     * Focuses the node and copies its text, id and parent id into the page cache for later
     * handlers.
     */
    private static void focusNodeSelf(TreeView tree, TreeNode node) {
        // The page cache is reached through the tree's own view.
        IPageCache pgCache = (IPageCache)tree.getView().getService(IPageCache.class);
        tree.focusNode(node);
        Map<String, Object> focusNode = tree.getTreeState().getFocusNode();
        String curUserGroupName = String.valueOf(focusNode.get("text"));
        // The values are read back from the tree state after focusing, not from the TreeNode
        // object.
        pgCache.put("userGroupName", curUserGroupName);
        String focusNodeId = String.valueOf(focusNode.get("id"));
        pgCache.put("focusNodeId", focusNodeId);
        String parentId = String.valueOf(focusNode.get("parentid"));
        pgCache.put("focusNodeParentId", parentId);
    }

    /**
     * 递归创建子节点
     *
     * @return 当前使用到的节点序号
     */
    public static int addChildTreeNode(TreeNode node, Map<String, List<DynamicObject>> userGroupInhRelation, int index) {
        // 将后缀去除
        String nodeId = node.getId().split("-")[0];
        // The suffix is stripped before this lookup, so "80-2" finds the children of group 80.
        List<DynamicObject> childrenNodeList = userGroupInhRelation.get(nodeId);
        if (childrenNodeList != null && !childrenNodeList.isEmpty()) {
            // Children are numbered depth-first. For example, under "77-1" with children 80 and
            // 81, the first child is "80-2", its descendants follow, and then 81 gets the next
            // number.
            for (DynamicObject child : childrenNodeList) {
                TreeNode childNode = new TreeNode();
                // Each child gets the next global number, keeping node ids unique across the whole
                // tree.
                childNode.setId(child.getString("id") + "-" + ++index);
                childNode.setText(child.getString("name"));
                childNode.setParentid(node.getId());
                node.addChild(childNode);
                // The counter returned from the subtree carries on to the next sibling.
                index = addChildTreeNode(childNode, userGroupInhRelation, index);
            }
        }
        // Returns the last number used, for the caller to continue from.
        return index;
    }

    /**
     * 获取所有父用户组或者子用户组
     *
     * @param mode 0 获取父用户组，其他 获取子用户组
     */
    public static Set<Long> getAllParentOrChildrenGroup(DynamicObject[] objects, Long grpId, int mode) {
        // Each inheritance row becomes a [from, to] pair whose direction depends on the mode, and
        // the pairs are then followed from grpId.
        ArrayList<Long[]> list = new ArrayList<>(8);
        // objects must carry parent and children; their ids are read as children_id and parent_id.
        for (DynamicObject object : objects) {
            if (mode == 0) {
                // 获取父用户组
                list.add(new Long[] {object.getLong("children_id"), object.getLong("parent_id")});
            } else {
                // 获取子用户组
                list.add(new Long[] {object.getLong("parent_id"), object.getLong("children_id")});
            }
        }
        // For example, mode 1 with rows (1→2) and (2→3) gives pairs [1,2] and [2,3], so grpId 1
        // yields {2, 3}. grpId itself is not added.
        return recursiveFindUserGroup(list, grpId, new HashSet<Long>(8));
    }

    /**
     * 递归查找层级关系
     */
    private static Set<Long> recursiveFindUserGroup(ArrayList<Long[]> list, Long grpId, HashSet<Long> set) {
        // An empty pair list returns the set unchanged.
        if (list.isEmpty()) {
            return set;
        }
        // Every step scans the full list for pairs starting at grpId.
        for (Long[] relation : list) {
            // 找到关联用户组
            if (relation[0].equals(grpId)) {
                // Reached groups accumulate in the one shared set that is finally returned.
                set.add(relation[1]);
                // Continues from the reached group to gather the next level.
                recursiveFindUserGroup(list, relation[1], set);
            }
        }
        return set;
    }

    /**
     * 获取用户组及其全部子用户组的用户
     */
    public static Set<Long> getAllUsersIdByUsrGrpId(Long usrGrpId) {
        // 获取继承关系数据
        DynamicObject[] objs = BusinessDataServiceHelper.load(USERGROUP_INH_MAIN_ENTITY_TYPE, "parent,children", null);
        // 获取递归中的全部子用户组
        Set<Long> allChildrenGroup = getAllParentOrChildrenGroup(objs, usrGrpId, 1);
        // The group itself is added so that its direct members are included too.
        allChildrenGroup.add(usrGrpId);
        // One query covers the group and all of its descendants.
        QFilter[] qfArr = new QFilter[] {new QFilter(USERGROUPREL_PROP_USERGROUP, "in", allChildrenGroup)};
        // No enable-status filter is applied, so disabled users are returned as well.
        DynamicObject[] arrDObj = BusinessDataServiceHelper.load(USERGROUPREL_MAIN_ENTITY_TYPE, "id, user", qfArr);
        // No membership rows yields a new empty set.
        if (arrDObj.length == 0) {
            return new HashSet<>(1);
        }

        // 将关联关系中的用户查询出来
        Set<Long> userIds = new HashSet<>(8);
        for (DynamicObject obj : arrDObj) {
            DynamicObject user = obj.getDynamicObject(USERGROUPREL_PROP_USER);
            if (user != null) {
                // The user reference's primary key is a Long here.
                Long userId = (Long)user.getPkValue();
                userIds.add(userId);
            }
        }
        return userIds;
    }

    /**
     * 只获取用户组直接分配的启用用户
     */
    public static Set<Long> getUsersIdByUsrGrpId(Long usrGrpId) {
        // Defaults the filter to enable status "1".
        return getUsersIdByUsrGrpId(usrGrpId, Sets.newHashSet(new String[] {"1"}));
    }

    /**
     * 只获取用户组直接分配的用户
     *
     * @param enableVSet 用户启用状态，为空时不过滤
     */
    public static Set<Long> getUsersIdByUsrGrpId(Long usrGrpId, Set<String> enableVSet) {
        // Only direct memberships are read; inherited groups are not followed.
        Set<Long> result = new HashSet<>(8);
        // The join with t_sec_user drops memberships whose user row no longer exists.
        StringBuilder sql = new StringBuilder("");
        sql.append("select b.fid from t_sec_usergroupstaff a ");
        sql.append(" inner join t_sec_user b on a.fuserid = b.fid ");
        sql.append(" where a.fusergroupid = ? ");

        List<Object> params = new ArrayList<>(8);
        params.add(usrGrpId);
        // An empty or null set means no status filter.
        if (null != enableVSet && !enableVSet.isEmpty()) {
            // One placeholder per status value. For example, {"1", "0"} gives "?,?", bound after
            // the group id in the same order.
            String placeholders = String.join(",", Collections.nCopies(enableVSet.size(), "?"));
            sql.append(" and b.fenable in (").append(placeholders).append(")");
            params.addAll(enableVSet);
        }

        // The class name is passed as the DataSet's algorithm key.
        DataSet dataSet =
            DB.queryDataSet(UserGroupService.class.getName(), DBRoute.basedata, sql.toString(), params.toArray());
        try {
            for (Row row : dataSet) {
                result.add(row.getLong("fid"));
            }
        } finally {
            // The DataSet is closed even when reading a row fails.
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return result;
    }

    /**
     * Returns the direct members of several groups in one query, with no enable filter and no
     * inheritance.
     */
    public static Set<Long> getUsersIdByUsrGrpIds(List<Long> usrGrpIds) {
        Set<Long> result = new HashSet<>(8);
        // An empty or null list returns an empty set without querying.
        if (usrGrpIds == null || usrGrpIds.isEmpty()) {
            return result;
        }
        StringBuilder sql = new StringBuilder("");
        sql.append("select b.fid from t_sec_usergroupstaff a ");
        sql.append(" inner join t_sec_user b on a.fuserid = b.fid ");
        sql.append(" where a.fusergroupid in (");
        // The ids are written as literals with a trailing comma. For example, [3, 4] builds "in
        // (3,4,".
        for (Long usrGrpId : usrGrpIds) {
            sql.append(usrGrpId).append(",");
        }
        // Removes the last comma and closes the list, giving "in (3,4)".
        sql.deleteCharAt(sql.length() - 1).append(")");

        // No parameters are bound because the ids are already inside the SQL.
        DataSet dataSet =
            DB.queryDataSet(UserGroupService.class.getName(), DBRoute.basedata, sql.toString());
        try {
            for (Row row : dataSet) {
                result.add(row.getLong("fid"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return result;
    }

    /**
     * 获取用户组下的用户映射
     * 
     * @param usrGrpIdSet 用户组ID集合
     * @return Map<Long, Set<Long>>
     */
    public static Map<Long, Set<Long>> getGrpIdUIdSetMap(Set<Long> usrGrpIdSet) {
        // Maps each group to its enabled direct members in one query.
        Map<Long, Set<Long>> map = new HashMap<>(8);
        // Empty or null input returns an empty map.
        if (null == usrGrpIdSet || usrGrpIdSet.isEmpty()) {
            return map;
        }
        StringBuilder sql = new StringBuilder();
        sql.append("select a.fusergroupid, b.fid ");
        sql.append(" from t_sec_usergroupstaff a  ");
        sql.append(" inner join t_sec_user b on a.fuserid = b.fid ");
        // Only users with enable status "1" are included, bound as the single parameter.
        sql.append(" where b.fenable = ? ");
        // The group ids are inlined as a literal IN list.
        List<String> collect = usrGrpIdSet.stream().map(String::valueOf).collect(Collectors.toList());
        String collectStr = String.join(",", collect);
        sql.append(" and a.fusergroupid in (").append(collectStr).append(")");

        // The "1" here binds to the fenable placeholder.
        DataSet dataSet =
            DB.queryDataSet(UserGroupService.class.getName(), DBRoute.basedata, sql.toString(), new Object[] {"1"});
        try {
            for (Row row : dataSet) {
                // Groups with no enabled members are missing from the map rather than mapped to
                // empty sets.
                map.computeIfAbsent(row.getLong("fusergroupid"), k -> new HashSet<>(8)).add(row.getLong("fid"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return map;
    }

    /**
     * 获取用户下的用户组映射
     * 
     * @param userIdSet 用户ID集合
     * @return Map<Long, Set<Long>>
     */
    public static Map<Long, Set<Long>> getUIdGrpIdSetMap(Set<Long> userIdSet) {
        // Inverse of getGrpIdUIdSetMap: maps each enabled user to the groups they are directly in.
        Map<Long, Set<Long>> map = new HashMap<>(8);
        if (null == userIdSet || userIdSet.isEmpty()) {
            return map;
        }
        StringBuilder sql = new StringBuilder();
        sql.append("select a.fusergroupid, b.fid ");
        sql.append(" from t_sec_usergroupstaff a  ");
        sql.append(" inner join t_sec_user b on a.fuserid = b.fid ");
        // Disabled users are filtered out through the bound "1".
        sql.append(" where b.fenable = ? ");
        List<String> collect = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
        String collectStr = String.join(",", collect);
        // The user ids are inlined as literals.
        sql.append(" and a.fuserid in (").append(collectStr).append(")");

        DataSet dataSet =
            DB.queryDataSet(UserGroupService.class.getName(), DBRoute.basedata, sql.toString(), new Object[] {"1"});
        try {
            for (Row row : dataSet) {
                // Users without enabled memberships do not appear as keys.
                map.computeIfAbsent(row.getLong("fid"), k -> new HashSet<>(8)).add(row.getLong("fusergroupid"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return map;
    }

    /**
     * 获取指定id递归之后的分配列表
     */
    public static Set<Long> getAllRelativeGroup(List<Long> parentList, List<Long> childrenList, int mode) {
        // Starts from both input lists and adds the relatives found through the inheritance graph.
        HashSet<Long> result = new HashSet<>(parentList);
        // childrenList must not be null, and neither may parentList because it seeds the set.
        result.addAll(childrenList);

        // 一次性加载全部继承关系
        DynamicObject[] objects = BusinessDataServiceHelper.load(USERGROUP_INH_MAIN_ENTITY_TYPE, "parent,children", null);
        // 查找被继承列表
        if (mode == 0) {
            // Mode 0 adds every descendant of each child.
            for (Long child : childrenList) {
                result.addAll(getAllParentOrChildrenGroup(objects, child, 1));
            }
        } else {
            // 查找继承列表
            for (Long parent : parentList) {
                // Any other mode adds every ancestor of each parent.
                result.addAll(getAllParentOrChildrenGroup(objects, parent, 0));
            }
        }
        return result;
    }

    /**
     * 获取用户组分类关联用户id
     */
    public static Set<Long> getAllUsersIdByUsrGrpStdId(Long usrGrpStdId) {
        // Collects users directly assigned to normal groups of one category, with no enable
        // filter.
        Set<Long> userIds = new HashSet<>(8);
        // 普通用户组
        QFilter qFilter = new QFilter("usergrouptypeid", "=", PermHelperConst.NORMAL_USERGROUPTYPE_ID);
        // The filter array holds qFilter, so the and() calls below still take effect through it.
        QFilter[] filters = new QFilter[] {qFilter};

        // A null category is matched as 0L.
        if (usrGrpStdId == null) {
            qFilter.and(USERGROUP_USRGRPSTD, "=", 0L);
        } else {
            qFilter.and(USERGROUP_USRGRPSTD, "=", usrGrpStdId);
        }

        // Ids of the matching groups feed the membership query below.
        DynamicObject[] usrGrps = BusinessDataServiceHelper.load(USERGROUP_MAIN_ENTITY_TYPE, "id", filters);
        List<Long> usrGrpIdList = new ArrayList<>(usrGrps.length);
        for (DynamicObject usrGrp : usrGrps) {
            usrGrpIdList.add(usrGrp.getLong("id"));
        }

        // Only the user field of the membership rows is loaded.
        DynamicObject[] users = BusinessDataServiceHelper.load(USERGROUPREL_MAIN_ENTITY_TYPE,
            USERGROUPREL_PROP_USER, new QFilter[] {new QFilter(USERGROUPREL_PROP_USERGROUP, "in", usrGrpIdList)});

        for (DynamicObject user : users) {
            // The user id is read through the user_id property.
            userIds.add(user.getLong("user_id"));
        }
        return userIds;
    }

    /**
     * Checks the categories, finds their groups that have sync rules and runs the group-level sync
     * on them. Every exception becomes a failed PermResult.
     */
    public static PermResult syncUserByUgstd(UgstdSyncUserParam param) {
        String tips = "";
        String methodName = "UserGroupService.syncUserByUgstd";
        try {
            // checkUgstd throws on empty or unknown categories, and that exception ends here as a
            // failed result.
            Set<Long> ugstdIdSet = param.getUgstdIdSet();
            // 校验 ugstdIdSet
            checkUgstd(ugstdIdSet);

            // Only groups flagged as having a sync rule are synced.
            Map<Object, DynamicObject> userGroupDBMaps = BusinessDataServiceHelper.loadFromCache(USERGROUP_MAIN_ENTITY_TYPE,
                "id", new QFilter[] {new QFilter(USERGROUP_USRGRPSTD, "in", ugstdIdSet),
                    new QFilter(USERGROUP_SETED_USRSYCRULE, "=", "1")});

            // No matching group is reported as an exception, which the catch turns into a failure.
            if (CollectionUtils.isEmpty(userGroupDBMaps)) {
                tips = ResManager.loadKDString("未查询到“用户组分类”关联的“用户组”或“用户组”未设置“用户同步规则”。",
                    "UserGroupService_9", systemType);
                logger.info("{}, {}", methodName, tips);
                throw new KDBizException(tips);
            }

            // The exception-free path returns ok with an empty message.
            syncUserByUserGroup(new UgSyncUserParam(userGroupDBMaps.keySet(), param.getGrpUsrFromTypeEnum(),
                param.getPermLogReq()));

        } catch (Exception e) {
            // The exception message becomes the failure text.
            logger.error("{}, exception", methodName, e);
            return PermResult.fail(e.getMessage());
        }
        return PermResult.ok(tips);
    }

    /**
     * 按同步规则计算用户组应有的用户，取消已不满足规则的同步用户，再增量分配新满足规则的用户
     */
    public static PermResult syncUserByUserGroup(UgSyncUserParam param) throws Exception {
        // For each group with a sync rule, works out the rule's user set. Synced members no longer
        // matched are removed, and matching users not yet present are added, through the batch
        // wrapper. Errors are rethrown as KDBizException.
        String tips = "";
        String methodName = "UserGroupService.syncUserByUserGroup";
        try {
            // 校验
            Set<Object> userGroupIdSet = param.getUserGroupIdSet();
            // Empty input is refused with an exception.
            if (CollectionUtils.isEmpty(userGroupIdSet)) {
                tips = ResManager.loadKDString("参数%s为空。",
                    "UserGroupService_0", systemType, "userGroupIdSet");
                logger.info("{}, {}", methodName, tips);
                throw new KDBizException(tips);
            }
            // The source type decides below whether any sync happens at all.
            GrpUsrFromTypeEnum grpUsrFromTypeEnum = param.getGrpUsrFromTypeEnum();
            boolean check = GrpUsrFromTypeEnum.check(grpUsrFromTypeEnum);
            if (!check) {
                tips = ResManager.loadKDString("用户组中用户来源类型不合法。",
                    "UserGroupService_1", systemType);
                logger.info("{}, {}", methodName, tips);
                throw new KDBizException(tips);
            }

            // Ids are reduced to existing groups that are flagged as having sync rules.
            Map<Object, DynamicObject> userGroupDBMaps = BusinessDataServiceHelper.loadFromCache(USERGROUP_MAIN_ENTITY_TYPE,
                "id", new QFilter[] {new QFilter("id", "in", userGroupIdSet),
                    new QFilter(USERGROUP_SETED_USRSYCRULE, "=", "1")});
            // When no group qualifies, the sync stops with an exception.
            if (CollectionUtils.isEmpty(userGroupDBMaps)) {
                tips = ResManager.loadKDString("所有相关用户组不存在或均未设置用户同步规则。",
                    "UserGroupService_10", systemType);
                logger.info("{}, {}", methodName, tips);
                throw new KDBizException(tips);
            }
            // 获取实际存在的用户组id
            userGroupIdSet = userGroupDBMaps.keySet();

            // 获取所有用户同步规则
            Map<Object, DynamicObject> userSyncRuleMap =
                BusinessDataServiceHelper.loadFromCache(PERM_USRGRPSYNC_RULE, "usergroup, source_entity,"
                    + " userfieldkey, grpreffieldkey, grprefbdtype," + " grprefvalue, iscomplexrule, rule," + " ruleconftype",
                    new QFilter[] {new QFilter("usergroup", "in", userGroupIdSet)});

            // Groups flagged but lacking rule rows make the sync fail when none of them has a
            // rule.
            if (CollectionUtils.isEmpty(userSyncRuleMap)) {
                tips = ResManager.loadKDString("未查询到“用户组”关联的“用户同步规则”。",
                    "UserGroupService_11", systemType);
                logger.info("{}, {}", methodName, tips);
                throw new KDBizException(tips);
            }

            // A group may have several rules, whose results are later combined.
            Map<Long, List<DynamicObject>> userSyncRuleGroupMap = new HashMap<>(8);
            // 用户组id - 用户组name 映射
            Map<Long, String> groupIdNameMap = new HashMap<>(8);
            // Builds the per-group rule lists and a group id to name map in one pass over the
            // rules.
            for (DynamicObject value : userSyncRuleMap.values()) {
                // 用户组ID
                Long ugId = value.getLong("usergroup_id");
                // Rules are grouped by the usergroup_id property.
                userSyncRuleGroupMap.computeIfAbsent(ugId, k -> new LinkedList<>()).add(value);

                // A rule whose group reference is null still counts, but adds no name.
                DynamicObject ugdyn = value.getDynamicObject("usergroup");
                if (null == ugdyn) {
                    continue;
                }
                groupIdNameMap.put(ugId, ugdyn.getString("name"));
            }

            // The reason combines the method name with the source type's description and travels
            // into both requests.
            String reason = methodName + ", " + grpUsrFromTypeEnum.getDesc();
            // The map size is used only as the initial capacity of the two result maps.
            int size = userSyncRuleGroupMap.size();
            // 处理数据
            switch (grpUsrFromTypeEnum) {
                // Only these four source types sync; any other valid type falls to default and
                // returns ok without changes.
                case UGTYPE_SYNC:
                case UG_HAND_SYNC:
                case EVENT_SYNC:
                case TIME_SYNC: {

                    // Groups that have rules are the ones processed.
                    Set<Long> ugIdSet = userSyncRuleGroupMap.keySet();
                    if (CollectionUtils.isEmpty(ugIdSet)) {
                        logger.info("{}, {},  ugIdSet is empty.", methodName, grpUsrFromTypeEnum.getDesc());
                        break;
                    }

                    // =========================== 查询已有的同步的用户 + 手动同步的用户 ================================================
                    Map<Long, Set<Long>> groupSync_ugUserDBMap =
                        getUgUidSetMapByFromType(ugIdSet, GrpUsrFromTypeEnum.getFromGroupTypeList());
                    // Hand-added members are loaded so they are never treated as additions and
                    // never removed.
                    Map<Long, Set<Long>> hand_ugUserDBMap =
                        getUgUidSetMapByFromType(ugIdSet, GrpUsrFromTypeEnum.getHandAddTypeList());

                    // 需取消的 用户组 映射 用户
                    Map<Long, Set<Long>> cancelGAndUMap = new HashMap<>(size);
                    // 需新增的 用户组 映射 用户
                    Map<Long, Set<Long>> increGAndUMap = new HashMap<>(size);
                    // 逐个用户组计算需取消和需新增的用户
                    for (Map.Entry<Long, List<DynamicObject>> map : userSyncRuleGroupMap.entrySet()) {
                        // Each group is handled on its own, so a failing rule does not stop the
                        // others.
                        Long userGroupId = map.getKey();
                        // A failure inside this block only drops this group from the sync.
                        try {
                            List<DynamicObject> userSyncRuleList = map.getValue();
                            // 计算单个用户组满足规则的用户列表
                            Set<Long> singleUgUserIdSet = getSingleUgUserIds(userGroupId, userSyncRuleList, groupIdNameMap);

                            // A group with no synced members starts from an empty set.
                            Set<Long> groupSyncDBUserIdSet = CollectionUtils.isEmpty(groupSync_ugUserDBMap.get(userGroupId))
                                    ? new HashSet<Long>(1) : groupSync_ugUserDBMap.get(userGroupId);

                            // 计算应该取消分配的用户
                            List<Long> removeUList = ListUtil.removeAll(new LinkedList<>(groupSyncDBUserIdSet),
                                new LinkedList<>(singleUgUserIdSet));

                            // Hand-added members default to an empty set when the group has none.
                            Set<Long> handDBUserIdSet = CollectionUtils.isEmpty(hand_ugUserDBMap.get(userGroupId))
                                    ? new HashSet<Long>(1) : hand_ugUserDBMap.get(userGroupId);
                            // 已有用户 = 同步 与 手动分配
                            groupSyncDBUserIdSet.addAll(handDBUserIdSet);

                            // 计算应该增量分配的用户
                            List<Long> addUList = ListUtil.removeAll(new LinkedList<>(singleUgUserIdSet),
                                new LinkedList<>(groupSyncDBUserIdSet));

                            // Example: synced {1, 2}, hand {3}, target {2, 3, 4} give remove [1]
                            // and add [4]. User 3 stays hand-assigned and user 2 stays synced.
                            if (!CollectionUtils.isEmpty(removeUList)) {
                                cancelGAndUMap.put(userGroupId, new HashSet<>(removeUList));
                            }

                            // Only groups with something to add get an increment entry.
                            if (!CollectionUtils.isEmpty(addUList)) {
                                increGAndUMap.put(userGroupId, new HashSet<>(addUList));
                            }
                        } catch (Exception e) {
                            // The exception is logged and the group is simply left unchanged.
                            logger.error("{}, userGroupId:{}, exception", methodName, userGroupId, e);
                        }
                    }

                    // The caller's log request is passed straight through to the batch wrapper.
                    PermLogReq permLogReq = param.getPermLogReq();

                    // The cancel request comes first and the increment second; an empty map makes
                    // its request fail validation, and the wrapper then skips it.
                    List<UserGroupAssignUserReq> reqList = new ArrayList<>(2);
                    reqList.add(
                        new UserGroupAssignUserReq(cancelGAndUMap, AssignModEnum.ASSIGNMODE_CANCEL, grpUsrFromTypeEnum, reason));
                    reqList.add(
                        new UserGroupAssignUserReq(increGAndUMap, AssignModEnum.ASSIGNMODE_INCREMENT, grpUsrFromTypeEnum, reason));

                    // Caches, licenses and the permission log are all handled inside this one
                    // call.
                    PermResult assignResult = userGroupsAssignUserWithPermLog(reqList, permLogReq);
                    // The wrapper reports failures only through a code, so a non-zero code is
                    // turned into an exception here.
                    if (0 != assignResult.getCode()) {
                        throw new KDBizException(assignResult.getMsg());
                    }
                    break;
                }
                // Types outside the sync set leave the data unchanged.
                default:
                    break;
            }
        } catch (Exception e) {
            logger.error("{}, exception", methodName, e);
            // The message is kept but the exception type becomes KDBizException.
            throw new KDBizException(e.getMessage());
        }
        return PermResult.ok(tips);
    }

    /**
     * Loads the members of the given groups whose from_type is in the list and returns group id to
     * user id set.
     */
    private static Map<Long, Set<Long>> getUgUidSetMapByFromType(Set<Long> ugIdSet, List<String> fromTypeList) {
        // Filtering happens on the stored from_type, which is how synced and hand-added members
        // are separated.
        Map<Object, DynamicObject> ugDBMap = BusinessDataServiceHelper.loadFromCache(BOS_USERGROUPSTAFF,
            USERGROUPREL_PROP_USERGROUP_ID + ", " + USERGROUPREL_PROP_USER_ID,
            new QFilter[] {new QFilter(USERGROUPREL_PROP_USERGROUP_ID, "in", ugIdSet),
                new QFilter(USERGROUPREL_PROP_FROM_TYPE, "in", fromTypeList)});

        // No rows yields an empty map; callers default each missing group to an empty set.
        if (CollectionUtils.isEmpty(ugDBMap)) {
            return new HashMap<>(1);
        }
        // Rows are grouped by usergroup_id into lists.
        Map<Long, List<DynamicObject>> ugUserDBMap =
            ugDBMap.values().stream().collect(Collectors.groupingBy(x -> x.getLong(USERGROUPREL_PROP_USERGROUP_ID)));

        Map<Long, Set<Long>> result = new HashMap<>(ugUserDBMap.size());
        for (Map.Entry<Long, List<DynamicObject>> map : ugUserDBMap.entrySet()) {
            // 用户组对象ID
            Long userGroupId = map.getKey();
            List<DynamicObject> list = ugUserDBMap.get(userGroupId);
            // Each list is reduced to the distinct user ids found through user_id.
            Set<Long> uidSet = CollectionUtils.isEmpty(list) ? new HashSet<Long>(1)
                    : list.stream().map(x -> x.getLong(USERGROUPREL_PROP_USER_ID)).collect(Collectors.toSet());
            result.put(userGroupId, uidSet);
        }
        return result;
    }

    /**
     * Throws KDBizException when the set is empty, when none of the categories exist, or when an
     * entry loads as null. If at least one id is found, missing ones are not reported.
     */
    private static void checkUgstd(Set<Long> ugstdIdSet) {
        String tips = "";
        String methodName = "UserGroupService.checkUgstd";
        // An empty or null set is refused first.
        if (CollectionUtils.isEmpty(ugstdIdSet)) {
            tips = ResManager.loadKDString("用户组分类ID为空。",
                "UserGroupService_12", systemType);
            logger.info("{}, {}", methodName, tips);
            throw new KDBizException(tips);
        }

        // Existence is checked through the cache-backed load by id.
        Map<Object, DynamicObject> ugstdDBMaps =
            BusinessDataServiceHelper.loadFromCache(PERM_USERGROUPSTANDARD, "id", new QFilter[] {
                new QFilter("id", "in", ugstdIdSet)});

        // No category found at all ends the check.
        if (CollectionUtils.isEmpty(ugstdDBMaps)) {
            tips = ResManager.loadKDString("“用户组分类”不存在。",
                "UserGroupService_13", systemType);
            logger.info("{}, {}", methodName, tips);
            throw new KDBizException(tips);
        }

        // Each loaded entry is also checked for null.
        for (Map.Entry<Object, DynamicObject> map : ugstdDBMaps.entrySet()) {
            DynamicObject value = map.getValue();
            if (null == value) {
                tips = ResManager.loadKDString("“用户组分类”不存在。",
                    "UserGroupService_13", systemType);
                logger.info("{}, {}", methodName, tips);
                throw new KDBizException(tips);
            }
        }
    }

    /**
     * Returns the union of the users matched by every rule of one group; a user matched by any
     * rule is included.
     */
    private static Set<Long> getSingleUgUserIds(Long userGroupId, List<DynamicObject> userSyncRuleList,
        Map<Long, String> groupIdNameMap) throws Exception {

        // A group without rules is an error; syncUserByUserGroup catches it and leaves that group
        // untouched.
        if (CollectionUtils.isEmpty(userSyncRuleList)) {
            String info = String.format("UserGroupService.getSingleUgUserIds, userGroupId:%s, userSyncRuleList is empty.",
                userGroupId);
            logger.info(info);
            throw new Exception(info);
        }

        // A set is used, so users matched by several rules count once.
        Set<Long> userIdSet = new HashSet<>(8);
        // A failure in any single rule aborts the whole group.
        for (DynamicObject userSyncRule : userSyncRuleList) {
            Set<Long> singleUgUsers = getSingleUgUsersByOneRule(userGroupId, userSyncRule);
            userIdSet.addAll(singleUgUsers);
        }
        return userIdSet;
    }

    /**
     * Evaluates one rule: loads rows of the source entity whose reference field matches the rule's
     * values, then collects user ids from either a plain user field or an entry field. All four
     * rule fields must be present, otherwise an exception is thrown.
     */
    private static Set<Long> getSingleUgUsersByOneRule(Long userGroupId, DynamicObject userSyncRule) throws Exception {
        String info = "";
        // The source entity number is read from source_entity_id.
        String entityNum = userSyncRule.getString("source_entity_id");
        if (StringUtils.isEmpty(entityNum)) {
            info = String.format("UserGroupService.getSingleUgUsersByOneRule, userGroupId:%s, entityNum is empty.",
                userGroupId);
            logger.info(info);
            throw new Exception(info);
        }

        // Rows of the source entity are matched on this field.
        String grpreffieldkey = userSyncRule.getString("grpreffieldkey");
        if (StringUtils.isEmpty(grpreffieldkey)) {
            info = String.format("UserGroupService.getSingleUgUsersByOneRule, userGroupId:%s, grpreffieldkey is empty.",
                userGroupId);
            logger.info(info);
            throw new Exception(info);
        }
        // Null is refused, while any other value is split on commas.
        Object grprefvalue = userSyncRule.get("grprefvalue");
        if (null == grprefvalue) {
            info = String.format("UserGroupService.getSingleUgUsersByOneRule, userGroupId:%s, grprefvalue is null.",
                userGroupId);
            logger.info(info);
            throw new Exception(info);
        }
        // Names where the user id sits in each matched row.
        String userfieldkey = userSyncRule.getString("userfieldkey");
        if (StringUtils.isEmpty(userfieldkey)) {
            info = String.format("UserGroupService.getSingleUgUsersByOneRule, userGroupId:%s, userfieldkey is empty.",
                userGroupId);
            logger.info(info);
            throw new Exception(info);
        }
        // grprefvalue 可能为逗号分隔的字符串
        Set<Object> priKeyVSet = Arrays.stream(String.valueOf(grprefvalue).split(",")).collect(Collectors.toSet());
        // 转换为实体主键值
        Object realGrprefvalue = FormHelper.getEntPriKeyV(entityNum, priKeyVSet);

        // 查询数据源实体中满足关联值的数据
        Map<Object, DynamicObject> userIdMaps = BusinessDataServiceHelper.loadFromCache(entityNum, userfieldkey,
            new QFilter[] {new QFilter(grpreffieldkey, "in", realGrprefvalue)});
        // No matching rows gives an empty set, so every synced member of the group becomes a
        // removal candidate.
        if (CollectionUtils.isEmpty(userIdMaps)) {
            // This logger call uses a %s pattern, so the id is passed as an extra argument.
            logger.info("UserGroupService.getSingleUgUsersByOneRule, userGroupId:%s, userIdMaps is empty.", userGroupId);
            return new HashSet<>(1);
        }

        // 按规则配置类型取用户：用户字段 或 自定义分录基础资料字段
        String ruleconftype = userSyncRule.getString("ruleconftype");

        // Which field holds the user is decided by the rule's ruleconftype.
        Collection<DynamicObject> values = userIdMaps.values();
        // User type: the user id is read directly from userfieldkey on each matched row.
        if (GrpUsrRuleConfTypeEnum.USER.getType().equals(ruleconftype)) {
            return values.stream().map(x -> x.getLong(userfieldkey)).collect(Collectors.toSet());
        } else if (GrpUsrRuleConfTypeEnum.CUSTOM.getType().equals(ruleconftype)) {
            // userfieldkey 格式为 “分录标识.字段标识”
            String[] split = userfieldkey.split("\\.");
            // Custom type: userfieldkey names an entry and a field. For example,
            // "entryentity.user" splits into "entryentity" and "user", and the ids come from
            // "user_id" on each entry row.
            Set<Long> result = new HashSet<>(values.size());
            for (DynamicObject value : values) {
                // The split is repeated for every row but never changes, so every row is read with
                // the same entry and field names.
                String FLflag = split[0];
                String FLField = split[1];
                // Empty parts skip the row instead of failing the rule.
                if (StringUtils.isEmpty(FLflag) || StringUtils.isEmpty(FLField)) {
                    logger.info(
                        "UserGroupService.getSingleUgUsersByOneRule, userGroupId:{}, FLflag:{}, or FLField:{}  is empty.",
                        userGroupId, FLflag, FLField);
                    continue;
                }
                // 只处理基础资料字段
                boolean isBaseData = FormHelper.isBaseData(entityNum, FLField);
                // Fields that FormHelper does not report as base data are skipped.
                if (!isBaseData) {
                    logger.info("UserGroupService.getSingleUgUsersByOneRule, userGroupId:{}, FLflag:{}, FLField:{}  is not baseData.",
                        userGroupId, FLflag, FLField);
                    continue;
                }

                // The entry collection is read by its key from each matched row.
                DynamicObjectCollection FL = value.getDynamicObjectCollection(FLflag);
                // A missing entry on a row is logged and skipped.
                if (null == FL) {
                    logger.info("UserGroupService.getSingleUgUsersByOneRule, userGroupId:{}, FLflag:{}, FLField:{}, FL is empty.",
                        userGroupId, FLflag, FLField);
                    continue;
                }

                // The base-data reference id is read through the field key followed by "_id".
                result.addAll(FL.stream().map(x -> x.getLong(FLField + "_id")).collect(Collectors.toSet()));
            }
            return result;
        }

        // Any other rule type is an error for the whole group.
        info = String.format("UserGroupService.getSingleUgUsersByOneRule, userGroupId:%s, ruleconftype illeagal.", userGroupId);
        logger.info(info);
        throw new Exception(info);
    }

    /**
     * 校验json并返回filter
     */
    public static QFilter checkRuleJsonRetFilter(Long userGroupId, String entityNum, String ruleJson,
        Map<Long, String> groupIdNameMap) throws Exception {
        // Turns a filter-grid JSON rule on an entity into a QFilter. On failure the message is
        // rebuilt with the group's name and the entity's display name.
        try {
            // Entity metadata supplies the field definitions needed to parse the filter JSON.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNum);
            // The JSON is first turned into a QFilter over the entity's fields.
            QFilter oriFilter = PermCommonUtil.getQFilterFromFilterGridJsonStr(entityType, ruleJson);
            // Then the filter is converted for the entity by PermCommonUtil before being returned.
            QFilter curRuleFilter = PermCommonUtil.convertQFilter(entityNum, oriFilter);
            return curRuleFilter;
        } catch (Exception e) {
            // The error text is assembled in localized pieces: the group part, the entity part,
            // then the original message.
            StringBuilder sb = new StringBuilder();
            // The group name is added only for a positive id, and it comes from groupIdNameMap.
            if (null != userGroupId && userGroupId > 0) {
                sb.append(String.format(ResManager.loadKDString("用户组“%s”中",
                    "UserGroupService_14", systemType), groupIdNameMap.get(userGroupId)));
            }

            // The entity display name is resolved again here, so an unknown entity number raises
            // from inside this catch.
            String entityNumDesc = EntityMetadataCache.getDataEntityType(entityNum).getDisplayName().getLocaleValue();
            sb.append(String.format(
                ResManager.loadKDString("数据源实体“%s”",
                    "UserGroupService_15", systemType),
                entityNumDesc)).append("，");
            sb.append(e.getMessage());

            // The rebuilt message replaces the original exception, which is only logged.
            String sbStr = sb.toString();
            logger.error("UserGroupService.checkRuleJsonRetFilter, {}, exception", sbStr, e);
            // Thrown as a plain Exception, not as KDBizException.
            throw new Exception(sbStr);
        }
    }

    /**
     * 判断用户组是否被多重继承
     * 
     * @param usrGrpStd 为空时全局查询，否则只查询给出的用户组分类
     * @return boolean
     */
    public static boolean isMultiInheritance(String usrGrpStd) {
        // Answers whether any group, optionally limited to one category, has more than one parent.
        StringBuilder sql = new StringBuilder();
        // Joining the group table restricts the check to existing groups and supplies the category
        // column.
        sql.append("select ui.fchildrenid from t_sec_usergroup u ")
                .append("join t_perm_usrgrp_inh ui on u.fid = ui.fchildrenid ");
        // The where clause, and its bound parameter, are added only when a category is given.
        if (StringUtils.isNotEmpty(usrGrpStd)) {
            sql.append("where u.fusrgrpstdid = ? ");
        }
        // Groups links by child and keeps children with more than one parent.
        sql.append(" group by ui.fchildrenid having count(ui.fparentid) > 1");
        // The parameter array always has one slot, which is filled only when a category is given.
        Object[] param = new Object[1];
        if (StringUtils.isNotEmpty(usrGrpStd)) {
            // The category string must be numeric, because it is parsed as a Long.
            param[0] = Long.valueOf(usrGrpStd);
        }
        // ResultSet::next returns true exactly when at least one child has several parents.
        return DB.query(DBRoute.basedata, sql.toString(), param, ResultSet::next);
    }

    /**
     * Rebuilds the category tabs. It deletes the tabs recorded in the page cache, adds one tab per
     * classified category plus the fixed-key default tab, saves the keys, and keeps or resets the
     * selection.
     */
    public static void initTab(Tab tab, IFormView view) {
        // 删除所有的标签
        String pageCache_tabKeys = view.getPageCache().get("pageCache_tabKeys");
        // The previous tab keys are kept as a JSON list so they can be removed before new tabs are
        // added.
        if (StringUtils.isNotEmpty(pageCache_tabKeys)) {
            // 将缓存的数据转换为List<String>
            List<String> tabKeys = (List) JSON.parseObject(pageCache_tabKeys, List.class);
            // 判断tabKeys并进行数组传递
            if (!tabKeys.isEmpty()) {
                // Tabs are deleted by key in a single call.
                String[] keys = tabKeys.toArray(new String[0]);
                tab.deleteControls(keys);
            }
        }
        // Control descriptions of the new tabs, added to the tab control in one call.
        List<Map<String, Object>> items = new ArrayList<>(10);
        List<String> allTabKeys = new ArrayList<>(10);
        // 获取除未分类外的用户组分类
        DynamicObjectCollection UsrGrpStdCol = QueryServiceHelper.query(PERM_USERGROUPSTANDARD, "id,name",
            new QFilter[] {new QFilter("id", "<>", PermHelperConst.NOTCLASSIFY_STDID)}, "id");
        // The tab selected before the rebuild, as stored by tabSelected.
        String selectedTab = (String)view.getPageCache().get("pageCache_selectedTab");
        // Set when the previous selection matches a category that still exists.
        boolean tabStillExist = false;
        // With no classified categories, the fixed default key becomes the first tab key.
        String firstStdId = "1404221671421785088";
        // Categories are read in id order, so the first tab is the one with the lowest id.
        for (int i = 0; i < UsrGrpStdCol.size(); i++) {
            DynamicObject usrGrpStd = (DynamicObject)UsrGrpStdCol.get(i);
            String usrGrpStdId = usrGrpStd.getLong("id") + "";
            // The first category becomes the fallback selection.
            if (0 == i) {
                firstStdId = usrGrpStdId;
            }
            allTabKeys.add(usrGrpStdId);
            if (usrGrpStdId.equals(selectedTab)) {
                tabStillExist = true;
            }
            // Each tab key is the category id as a string, which tabSelected later parses back.
            items.add(createTabPageApItem(usrGrpStdId, new LocaleString(usrGrpStd.getString("name"))));
        }
        // The default tab always comes last, under the fixed key.
        allTabKeys.add("1404221671421785088");
        items.add(createTabPageApItem("1404221671421785088",
            new LocaleString(ResManager.loadKDString("默认分类", "UserGroupService_16", systemType))));
        // All tabs are added at once, after the old ones were deleted.
        tab.addControls(items);
        // 将控件存储起来
        view.getPageCache().put("pageCache_tabKeys", JSON.toJSONString(allTabKeys));
        // 存储第一个标签id
        view.getPageCache().put("pageCache_firstTabKey", firstStdId);
        // 已选标签仍存在时保持选中，否则选中第一个标签
        if ("1404221671421785088".equals(selectedTab) || tabStillExist) {
            // A previous selection that still exists, or the default tab, stays selected.
            tab.selectTab(selectedTab);
            tab.activeTab(selectedTab);
        } else {
            // Otherwise the first tab is selected and activated.
            tab.selectTab(firstStdId);
            tab.activeTab(firstStdId);
        }
    }

    /**
     * Adds the search-result tab at the end of the tab bar, or just switches to it if it already
     * exists, and marks search mode in the page cache.
     */
    public static void addSearchTab(Tab tab, IFormView view) {
        // exitSearchMode removes this flag again.
        view.getPageCache().put("pageCache_isSearchMode", "1");
        List<String> tabKeys = new ArrayList<>(10);
        // The stored key list decides both where the tab goes and whether it already exists.
        String pageCache_tabKeys = view.getPageCache().get("pageCache_tabKeys");
        if (StringUtils.isNotEmpty(pageCache_tabKeys)) {
            // A substring test on the JSON text detects the existing search tab and switches to it
            // without inserting it again.
            if (pageCache_tabKeys.contains("searchresult")) {
                tab.selectTab("searchresult");
                tab.activeTab("searchresult");
                return;
            }
            // 将缓存的数据转换为List<String>
            tabKeys = (List) JSON.parseObject(pageCache_tabKeys, List.class);
        }
        // The search tab is built with a localized caption.
        List<Map<String, Object>> items = new ArrayList<>(10);
        items.add(createTabPageApItem("searchresult",
            new LocaleString(ResManager.loadKDString("搜索结果", "UserGroupService_17", systemType))));
        // The insert position equals the number of known tabs, so the search tab comes last.
        tab.insertControls(tabKeys.size(), items);
        // The key list is updated only when earlier keys were stored, keeping it aligned with the
        // tabs for the next initTab.
        if (!tabKeys.isEmpty()) {
            tabKeys.add("searchresult");
            view.getPageCache().put("pageCache_tabKeys", JSON.toJSONString(tabKeys));
        }
        // The search tab is selected and activated right away.
        tab.selectTab("searchresult");
        tab.activeTab("searchresult");
    }

    /**
     * Leaves search mode: clears the flag, removes the search tab and its key, and goes back to
     * the first tab recorded by initTab.
     */
    public static void exitSearchMode(Tab tab, IFormView view) {
        // Clearing this flag ends search mode for other handlers.
        view.getPageCache().remove("pageCache_isSearchMode");
        // The first tab key is read from the cache that initTab filled.
        String pageCache_firstTabKey = view.getPageCache().get("pageCache_firstTabKey");
        // The tab is deleted even if it was never added.
        tab.deleteControls(new String[] {"searchresult"});
        String pageCache_tabKeys = view.getPageCache().get("pageCache_tabKeys");
        if (StringUtils.isNotEmpty(pageCache_tabKeys)) {
            // The key list is rewritten without the search key so initTab will not try to delete
            // that tab.
            List<String> tabKeys = (List)JSON.parseObject(pageCache_tabKeys, List.class);
            tabKeys.remove("searchresult");
            view.getPageCache().put("pageCache_tabKeys", JSON.toJSONString(tabKeys));
        }
        // Returns to the first category tab saved by initTab.
        tab.selectTab(pageCache_firstTabKey);
        tab.activeTab(pageCache_firstTabKey);
    }

    /**
     * Builds the control description map of one tab page, for use with addControls or
     * insertControls.
     */
    private static Map<String, Object> createTabPageApItem(String key, LocaleString name) {
        TabPageAp tabPageAp = new TabPageAp();
        tabPageAp.setKey(key);
        tabPageAp.setName(name);
        // Only the key and the localized name are set, so every other tab page setting keeps its
        // default.
        return tabPageAp.createControl();
    }

    /**
     * 根据tabKey刷新用户组列表
     */
    public static void tabSelected(String tabKey, IFormView view, IDataModel model) {
        // Refills the group tree entry for a tab. The search tab lists cached result ids, and a
        // category tab lists its groups either flat or by parent link.
        if (StringUtils.isEmpty(tabKey)) {
            return;
        }
        // The selection is stored so that initTab can restore it after a rebuild.
        view.getPageCache().put("pageCache_selectedTab", tabKey);
        // The search tab shows only the cached result ids, each one placed at the root.
        if ("searchresult".equals(tabKey)) {
            // The batch changes below run between beginInit and endInit.
            model.beginInit();
            model.deleteEntryData("treeentryentity");
            if (view.getControl("entryentity") != null) {
                model.deleteEntryData("entryentity");
            }
            // No cached results leaves the entry empty.
            String pageCache_searchResultIds = view.getPageCache().get("pageCache_searchResultIds");
            if (StringUtils.isEmpty(pageCache_searchResultIds)) {
                model.endInit();
                return;
            }
            // The cached JSON list holds the result group ids.
            List<Long> searchIdsList = (List) JSON.parseObject(pageCache_searchResultIds, List.class);
            // Rows carry the row id, the parent row id and the group reference; "0" as the parent
            // marks a root row.
            TableValueSetter vs = new TableValueSetter(new String[] {"id", "pid", "usrgrp"});
            for (Long usrGrpId : searchIdsList) {
                // Each result becomes a root row that references its own group.
                vs.addRow(new Object[] {usrGrpId, "0", usrGrpId});
            }
            ((AbstractFormDataModel)model).batchCreateNewEntryRow("treeentryentity", vs);
            // Init mode ends before the views are refreshed.
            model.endInit();
            view.updateView("treeentryentity");
            view.updateView("entryentity");
            return;
        }
        // Starts a fresh batch fill for a category tab.
        model.beginInit();
        // 先删除分录信息
        model.deleteEntryData("treeentryentity");
        // 存储分录数据
        TableValueSetter vs = new TableValueSetter(new String[] {"id", "pid", "usrgrp"});
        // 当前分类下的用户组
        QFilter qFilter = new QFilter(USERGROUP_USRGRPSTD, "=", Long.valueOf(tabKey));
        // Category tabs must have numeric keys, because the tab key is parsed as a Long.
        QFilter[] filters = new QFilter[] {qFilter};
        // The groups of this category, used for root rows.
        DynamicObject[] groupObjs = BusinessDataServiceHelper.load(USERGROUP_MAIN_ENTITY_TYPE, "id", filters);
        // The entry keys rows by group id, so a group with two parents cannot sit under both. In
        // that case every group is listed flat at the root instead.
        boolean multiInheritance = isMultiInheritance(tabKey);
        if (multiInheritance) {
            // 多重继承查询所有用户组，全部放在根节点上
            for (DynamicObject group : groupObjs) {
                // The flat layout puts each group at the root, referencing itself.
                String id = group.getString("id");
                vs.addRow(new Object[] {id, "0", id});
            }
        } else {
            // 只查询父用户组在该标签下的用户组及其子级用户组，没有继承关系的用户组也添加到根节点下
            qFilter = new QFilter("parent.usrgrpstd", "=", Long.valueOf(tabKey));
            // Loads only links whose parent belongs to this category; children from other
            // categories can still appear under such parents.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                USERGROUP_INH_MAIN_ENTITY_TYPE,
                String.join(",", USERGROUP_INH_PROP_PARENT_ID, USERGROUP_INH_PROP_CHILDREN_ID),
                new QFilter[] {qFilter});
            // 将inh中信息组装到child，并将记录存起来。
            Set<String> childGroupIds = new HashSet<>(dynamicObjects.length);
            // 处理标签下的用户组以及其子集用户组
            for (DynamicObject object : dynamicObjects) {
                // Each link becomes a row whose parent row id is the parent group id.
                String parentId = object.getString(USERGROUP_INH_PROP_PARENT_ID);
                String childId = object.getString(USERGROUP_INH_PROP_CHILDREN_ID);
                childGroupIds.add(childId);
                vs.addRow(new Object[] {childId, parentId, childId});
            }
            // 获取标签下的没有继承关系的用户组，添加到根节点下
            for (DynamicObject group : groupObjs) {
                String curGrpId = group.getString("id");
                // Groups of the category that are no one's child in these links are placed at the
                // root.
                if (!childGroupIds.contains(curGrpId)) {
                    vs.addRow(new Object[] {curGrpId, "0", curGrpId});
                }
            }
        }
        ((AbstractFormDataModel)model).batchCreateNewEntryRow("treeentryentity", vs);
        // Init mode ends and the tree entry is redrawn.
        model.endInit();
        // 刷新用户组列表
        view.updateView("treeentryentity");
    }

    /**
     * Opens the clicked group's form in a new main tab, or switches to it if already open. The
     * form opens in edit mode when the group's modify lock is obtained, otherwise in view mode
     * with the lock message.
     */
    public static void hyperLinkClick(int rowIndex, IFormView view, TreeEntryGrid treeEntryGrid,
        CloseCallBack closeCallBack) {
        // Reads the entry grid's current data entities, from which the row is taken.
        EntryData entryData = treeEntryGrid.getEntryData();
        DynamicObject[] dataEntitys = entryData.getDataEntitys();
        if (null != dataEntitys) {
            // rowIndex must be within the grid's current data entities.
            DynamicObject dataEntity = dataEntitys[rowIndex];
            Long usrGrpId = dataEntity.getLong("id");
            // 用户组表单主页面标识 parentPageId_showForm_userGroupList_用户组id
            String parentPageId = view.getPageId();
            // The page id is built from the parent page and the group id, so each group has at
            // most one open page per parent page.
            String prePageId = parentPageId + "_showForm_userGroupList_" + usrGrpId;
            // An existing view with that page id means the form is already open.
            IFormView iformView = view.getViewNoPlugin(prePageId);
            // 如果该用户组页面已经打开了则激活切换过去
            if (null != iformView) {
                // The open page is brought to the front and nothing new is created.
                PermCommonUtil.redirectToExistedPage(prePageId, view);
                return;
            }
            // The new page opens the group form on this record, in a new main tab, with the
            // caller's close callback.
            BaseShowParameter bsp = new BaseShowParameter();
            bsp.setFormId(USERGROUP_MAIN_ENTITY_TYPE);
            bsp.setPkId(usrGrpId);
            bsp.setStatus(OperationStatus.EDIT);
            bsp.setPageId(prePageId);
            bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 添加页面关闭回调
            bsp.setCloseCallBack(closeCallBack);
            // 判断选中的用户组是否被锁定
            StringBuilder failInfo = new StringBuilder();
            // Edit status is kept only if the modify lock is obtained; failInfo gets the lock
            // holder message otherwise.
            if (MutexHelper.require(USERGROUP_MAIN_ENTITY_TYPE, usrGrpId, "modifyusrgrp", failInfo)) {
                bsp.setStatus(OperationStatus.EDIT);
            } else {
                // Without the lock, the form opens read-only and the message is passed as a custom
                // parameter.
                bsp.setStatus(OperationStatus.VIEW);
                // 锁定信息
                bsp.setCustomParam("mutexMes", failInfo.toString());
            }
            // 打开表单
            view.showForm(bsp);
        }
    }

    /**
     * 删除用户组相关数据
     */
    public static void deleteUsrGrpRelatedData(Long usrGrpId) {
        // 删除继承关系
        DeleteServiceHelper.delete(UserGroupService.USERGROUP_INH_MAIN_ENTITY_TYPE, new QFilter[] {
            new QFilter(UserGroupService.USERGROUP_INH_PROP_PARENT, "=", usrGrpId)
                .or(new QFilter(UserGroupService.USERGROUP_INH_PROP_CHILDREN, "=", usrGrpId))});

        // 删除用户分配关系
        DeleteServiceHelper.delete(UserGroupService.USERGROUPREL_MAIN_ENTITY_TYPE,
            new QFilter[] {new QFilter(UserGroupService.USERGROUPREL_PROP_USERGROUP, "=", usrGrpId)});

        // 删除用户组
        DeleteServiceHelper.delete(USERGROUP_MAIN_ENTITY_TYPE,
            new QFilter[] {new QFilter("id", "=", usrGrpId)});

        // 删除关联业务角色
        DeleteServiceHelper.delete("perm_usrgrpbusirole",
            new QFilter[] {new QFilter("usergroup", "=", usrGrpId)});

        // 删除关联事件数据
        EventCenterService.deleteUsrGrpEventData(usrGrpId);

        // 删除关联同步规则
        DeleteServiceHelper.delete("perm_usrgrpsync_rule", new QFilter[] {
            new QFilter("usergroup", "=", usrGrpId)});

        // 删除关联角色
        DeleteServiceHelper.delete("perm_usrgrprole",
            new QFilter[] {new QFilter("usrgrpid", "=", usrGrpId)});
    }

    /**
     * 功能描述 : 根据用户组ID集合从缓存中批量获取用户组实体对象。
     *
     * @param usrGrpIds 用户组ID集合
     * @return 返回由用户组实体对象组成的结果集
     **/
    public static Map<Object, DynamicObject> getUsrGrpObjById(List<Long> usrGrpIds) {
        // An empty or null list returns an empty map without a cache call.
        if (CollectionUtils.isEmpty(usrGrpIds)) {
            return new HashMap<>(1);
        }
        // Results are keyed by group id; ids that do not exist are absent from the map.
        return BusinessDataServiceHelper.loadFromCache(usrGrpIds.toArray(), USERGROUP_MAIN_ENTITY_TYPE);
    }

    /**
     * 获取 维度类型$维度ID$用户组ID（或角色ID） 字符串集合
     *
     * @param containRole 为true时末段为角色ID，否则为用户组ID
     */
    public static Set<String> getDimUsrGrpStrSet(Set<String> roleIdSet, Set<String> queryDBDimTypeSet,
        Set<Long> queryDBDimIdSet, Set<Long> queryDBUsrGrpIdSet, boolean containRole) {
        // Reads user-group role rows on the permission route. Each row becomes a
        // "dimtype$dimid$id" string whose last part is the role id or the group id, chosen by
        // containRole. The "1=1" lets every filter start with "and".
        StringBuilder sql = new StringBuilder("select fdimid, fdimtype, fusrgrpid,froleid from t_perm_usrgrprole where 1=1 ");
        // Bound parameters are only used for the role and dimension-type filters, added in that
        // order.
        List<Object> params = new ArrayList<>(8);
        // Role ids are bound, one placeholder each.
        if (null != roleIdSet && !roleIdSet.isEmpty()) {
            String placeholders = String.join(",", Collections.nCopies(roleIdSet.size(), "?"));
            sql.append(" and froleid in (").append(placeholders).append(")");
            params.addAll(roleIdSet);
        }
        // Dimension types are bound after the role ids, matching the placeholder order in the SQL.
        if (null != queryDBDimTypeSet && !queryDBDimTypeSet.isEmpty()) {
            List<String> queryDBDimTypeList =
                queryDBDimTypeSet.stream().map(String::valueOf).collect(Collectors.toList());
            String placeholders = String.join(",", Collections.nCopies(queryDBDimTypeList.size(), "?"));
            sql.append(" and fdimtype in (").append(placeholders).append(")");
            params.addAll(queryDBDimTypeList);
        }
        // Group ids are inlined as literals, not bound.
        if (null != queryDBUsrGrpIdSet && !queryDBUsrGrpIdSet.isEmpty()) {
            List<String> queryDBUserIdList =
                queryDBUsrGrpIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String queryDBUserIdStr = String.join(",", queryDBUserIdList);
            sql.append(" and fusrgrpid in (").append(queryDBUserIdStr).append(")");
        }
        // Dimension ids are also inlined as literals.
        if (null != queryDBDimIdSet && !queryDBDimIdSet.isEmpty()) {
            List<String> queryDBDimIdList = queryDBDimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String queryDBDimIdStr = String.join(",", queryDBDimIdList);
            sql.append(" and fdimid in (").append(queryDBDimIdStr).append(")");
        }

        // The result-set callback gathers the strings into a set, so duplicate rows collapse.
        return DB.query(DBRoute.permission, sql.toString(), params.toArray(), resultSet -> {
            Set<String> set = new HashSet<>(8);
            while (resultSet.next()) {
                long fdimid = resultSet.getLong("fdimid");
                String fdimtype = resultSet.getString("fdimtype");
                // For example, a row with fdimtype X, fdimid 100, fusrgrpid 200 and froleid R
                // yields "X$100$R" when containRole is true and "X$100$200" when it is false.
                if (containRole) {
                    String froleid = resultSet.getString("froleid");
                    set.add(fdimtype + "$" + fdimid + "$" + froleid);
                } else {
                    long fusrgrpid = resultSet.getLong("fusrgrpid");
                    set.add(fdimtype + "$" + fdimid + "$" + fusrgrpid);
                }
            }
            return set;
        });
    }

}
