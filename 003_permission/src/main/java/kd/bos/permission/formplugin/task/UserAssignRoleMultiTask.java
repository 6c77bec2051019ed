/*
 * Saves the role assignments a user edited on a form page, running as a background task and
 * writing them to t_perm_userrole in one transaction. execute calls dealMainBusi, which finds the
 * page view by pageId and reads its page cache. It builds two parameter maps: one for rows deleted
 * without being loaded on the page, one for loaded rows that were inserted, updated or deleted. It
 * also gathers dimension and role ids for logging. It then submits the save to a one-thread pool
 * and polls it while reporting progress. The pooled job may snapshot rows before and after
 * save2DB, diffs them, and hands the diff to busiAfterSave for cache clearing, licensing, logging
 * and the success notice.
 */
package kd.bos.permission.formplugin.task;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.OrgUserHelper;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.model.LogOldDataRule;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.model.perm.DimUserEdit;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * Progress goes to the page through feedbackProgress, and results through feedbackCustomdata in
 * wrapFeedBack. Both the page-cache key names and the "type$id" string formats must match what the
 * form page writes.
 */
public class UserAssignRoleMultiTask extends AbstractTask {
    private final static Log log = LogFactory.getLog(UserAssignRoleMultiTask.class);

    /**
     * Static pool with one thread, so saves submitted by any instance of this task in the same JVM
     * run one after another, never at the same time.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("UserAssignRoleMultiTask",1);
    /**
     * Resource project name passed to every ResManager.loadKDString lookup in this class.
     */
    private static String systemTypeFormplugin = "bos-permission-formplugin";


    /**
     * Model field key that holds the selected user DynamicObject; both dealMainBusi and save2DB
     * read it.
     */
    private static final String USER = "user";

    // 未加载但已被用户删除的数据的缓存id
    private static final String PGCACHE_NOTLOADEDBUTDEL_LEFTIDS = "pgcache_notLoadedButDel_LeftIds";

    // 已经加载且进行了增删改操作的数据
    private static final String PGCACHE_LOADEDANDMODIFIEDDATAMAP = "pgcache_loadedAndModifiedDataMap";

    // 添加角色暂存数据
    private static final String PGCACHE_BATCHADDDATAMAP = "pgcache_batchAddDataMap";


    // 记录界面是将用户维度分配授予角色，还是将角色分配给用户维度 标识
    private static final String PGCACHE_ISLEFTDIM = "pgcache_isleftdim";

    // 默认结束时间
    private static final String ENDTIMECONST = "2999-12-31 23:59:59";

    /**
     * Reports 0, runs dealMainBusi and reports 98 on success. Any exception is caught, logged and
     * sent to the page as an errorNotice with the exception message, so the task itself ends
     * normally instead of throwing to the scheduler.
     */
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        String desc = ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "UserAssignRoleMultiTask_0", systemTypeFormplugin, new Object[0]);
        feedbackProgress(0, desc, null);
        try {

            dealMainBusi(params);

            desc = ResManager.loadKDString("操作处理完毕，请等待页面加载...", "UserAssignRoleMultiTask_1", systemTypeFormplugin, new Object[0]);
            // Stops at 98, not 100; the message tells the user that the page still has to reload.
            int progress = 98;
            feedbackProgress(progress, desc, null);

        } catch (Exception e) {
            log.error("UserAssignRoleMultiTask.execute error", e);
            wrapFeedBack(false, "errorNotice"
                    , ResManager.loadKDString("保存失败或终止操作:", "UserAssignRoleMultiTask_2", systemTypeFormplugin, new Object[0]) + e.getMessage(), null);
        }

    }

    /**
     * Steps must run in this order. Both parameter maps and the log id sets are built on the task
     * thread before the save is submitted, because the pooled Callable only captures and merges
     * them. Any exception, including a failed save surfaced by the polling loop, is wrapped into a
     * KDBizException carrying the original message.
     */
    private void dealMainBusi(Map<String, Object> params) {

        try {

            String pageId = (String) params.get("pageId");
            // The view is looked up in the current session by pageId without plugins, so the task
            // only works while that page is still open in the session.
            IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
            IDataModel dataModel = view.getModel();
            DynamicObject user = (DynamicObject) dataModel.getValue(USER);

            // With no user selected, the error is reported and nothing is saved; execute then
            // still reports 98 because no exception was thrown.
            if (null == user) {
                wrapFeedBack(false, "errorNotice"
                        , ResManager.loadKDString("请选择用户", "UserAssignRoleMultiTask_3", systemTypeFormplugin, new Object[0]), null);
                return;
            }

            String userId = user.getString("id");

            // 5% 完成异步界面数据获取
            int progress = 5;
            feedbackProgress(progress, ResManager.loadKDString("界面数据获取完毕，准备进行解析...", "UserAssignRoleMultiTask_4", systemTypeFormplugin, new Object[0]), null);

            // 15%= 处理getNotLoadedButDelDataParam的逻辑
            Map<String, Object> notLoadedButDelDataParamMap = getNotLoadedButDelDataParam(userId, view, pageId);
            // Progress 15 once rows deleted without being loaded have been turned into delete
            // parameters.
            progress = 15;
            feedbackProgress(progress, ResManager.loadKDString("界面信息解析中...", "UserAssignRoleMultiTask_5", systemTypeFormplugin, new Object[0]), null);


            // 25%=处理getLoadedAndModifiedDataParam的逻辑
            Map<String, Object> loadedAndModifiedDataParamMap = getLoadedAndModifiedDataParam(userId, view, pageId);
            // Progress 25 once loaded and modified rows have been turned into insert, update and
            // delete parameters.
            progress = 25;
            feedbackProgress(progress, ResManager.loadKDString("界面信息解析中...", "UserAssignRoleMultiTask_5", systemTypeFormplugin, new Object[0]), null);


            // These sets hold the ids from the batch-add cache only; inside the Callable they are
            // merged with the sets returned by the two parameter builders.
            Set<String> dimType4log = new HashSet<>(8);
            Set<Long> dimId4log = new HashSet<>(8);
            Set<String> roleId4log = new HashSet<>(8);

            // Collected only when permission logging is on, because the sets serve only to narrow
            // the before and after snapshots used for the log diff.
            if (PermCommonUtil.isEnablePermLog()) {
                // 收集批量新增数据涉及的角色id、维度类型和维度id，用于日志比对

                String jsonMap = view.getPageCache().get(PGCACHE_BATCHADDDATAMAP);

                // A missing or empty cache entry means no batch additions, so nothing is
                // collected.
                if (null == jsonMap || StringUtils.isEmpty(jsonMap)) {
                    //do nothing
                } else {

                    // Keys are "$"-separated strings. A key containing "role$" lists role ids
                    // after its first element; any other key starts with a dimension type followed
                    // by numeric dimension ids.
                    Map<String, List<String>> batchAddDataMap = SerializationUtils.fromJsonString(jsonMap, Map.class);

                    if (null == batchAddDataMap || batchAddDataMap.isEmpty()) {
                        //do nothing
                    } else {

                        Set<String> keySet = batchAddDataMap.keySet();
                        for (String key : keySet) {
                            // For example "role$r1$r2" splits to [role, r1, r2]; the loop starts
                            // at index 1, so r1 and r2 are collected. The literal "role" is
                            // skipped.
                            if (key.contains("role$")) {
                                String[] roleSplit = key.split("\\$");

                                if (roleSplit.length == 0) {
                                    continue;
                                }

                                for (int j = 1; j < roleSplit.length; j++) {
                                    String roleId = roleSplit[j];
                                    roleId4log.add(roleId);
                                }

                            } else {
                                // For example "X$5$6" gives dimension type X and dimension ids 5
                                // and 6. Each id goes through Long.valueOf, so a non-numeric id
                                // throws and aborts the task.
                                String[] dimSplit = key.split("\\$");

                                if (dimSplit.length == 0) {
                                    continue;
                                }

                                String dimType = dimSplit[0];
                                dimType4log.add(dimType);

                                for (int j = 1; j < dimSplit.length; j++) {
                                    Long dimId = Long.valueOf(dimSplit[j]);
                                    dimId4log.add(dimId);
                                }
                            }
                        }
                    }
                }
            }

            // A stop request is checked only here. Once the save is submitted, the polling loop no
            // longer looks at it.
            if (isStop()) {
                stop();
            }

            // 25% ~ 98%=信息收集完毕，开始进行数据保存，异步进行保存数据操作
            Future<Object> saveDataFuture = pool.submit(new Callable<Object>() {
                // Runs on the pool thread. It merges the log id sets into the sets from
                // notLoadedButDelDataParamMap, changing them in place, so each snapshot query
                // covers every role, dimension type and dimension id touched by any kind of edit.
                @Override
                public Object call() throws Exception {

                    Set<String> dimTypeForlogSet = (Set<String>) notLoadedButDelDataParamMap.get("dimTypeForlogSet");
                    dimTypeForlogSet.addAll((Set<String>) loadedAndModifiedDataParamMap.get("dimTypeForlogSet"));
                    dimTypeForlogSet.addAll(dimType4log);

                    Set<Long> dimIdForlogSet = (Set<Long>) notLoadedButDelDataParamMap.get("dimIdForlogSet");
                    dimIdForlogSet.addAll((Set<Long>) loadedAndModifiedDataParamMap.get("dimIdForlogSet"));
                    dimIdForlogSet.addAll(dimId4log);

                    Set<String> roleIdForlogSet = (Set<String>) notLoadedButDelDataParamMap.get("roleIdForlogSet");
                    roleIdForlogSet.addAll((Set<String>) loadedAndModifiedDataParamMap.get("roleIdForlogSet"));
                    roleIdForlogSet.addAll(roleId4log);

                    // Stay empty when logging is off, so the diff below is computed over two empty
                    // lists.
                    List<PermUserRole> preList = new ArrayList<>(1);
                    List<PermUserRole> afterList = new ArrayList<>(1);

                    if (PermCommonUtil.isEnablePermLog()) {
                        // Snapshot of this user's rows limited to the touched roles and
                        // dimensions, taken before the save; the same filter is used afterwards so
                        // the two lists can be compared.
                        preList = OrgUserHelper.getPURList(roleIdForlogSet, null, Sets.newHashSet(Long.valueOf(userId)), dimIdForlogSet, dimTypeForlogSet, false);

                        // save2DB opens its own transaction, so the before and after snapshots
                        // fall outside it.
                        save2DB(notLoadedButDelDataParamMap, loadedAndModifiedDataParamMap, pageId);

                        afterList = OrgUserHelper.getPURList(roleIdForlogSet, null, Sets.newHashSet(Long.valueOf(userId)), dimIdForlogSet, dimTypeForlogSet, false);

                    } else {
                        save2DB(notLoadedButDelDataParamMap, loadedAndModifiedDataParamMap, pageId);
                    }


                    // 比对保存前后的用户角色数据
                    Map<String, Object> diffMap = PermUserRole.logCompareMutiThread(preList, afterList);

                    // Post-save work runs on the pool thread, so an exception here also reaches
                    // the polling loop as an ExecutionException.
                    busiAfterSave(userId, diffMap, params);
                    // The value 1 is the marker cycle2GetDataSaveProgress checks to decide the
                    // save finished.
                    return 1;
                }

            });

            // Progress climbs from 25 toward 98 while the save runs.
            int target = 98;
            cycle2GetDataSaveProgress(progress, saveDataFuture, target);

            return;
        } catch (Exception e) {
            log.error("UserAssignRoleMultiTask.dealMainBusi error", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * Uses the add and del lists from the diff. Roles from both lists decide which forms are
     * restored and which apps and entities are licensed. Only users of added rows get license
     * groups. The function ends by clearing all permission caches and sending a success notice
     * shown for 3000 ms.
     */
    private void busiAfterSave(String userId,
                               Map<String, Object> diffPURMap,
                               Map<String, Object> params) throws Exception {

        // Always holds exactly the one edited user, so the non-empty check below always passes.
        List<Long> changedUserIdList = Lists.newArrayList(Long.valueOf(userId));

        // Filled only from added rows, so deleting a role never triggers a license group
        // assignment.
        Set<Long> lisenceUserIdSet = new HashSet<>(1);


        List<PermUserRole> delList = new LinkedList<>();
        List<PermUserRole> addList = new LinkedList<>();


        Set<String> roleIds = new HashSet<>(8);
        // The diff map is expected to hold lists under the keys "del" and "add". Either key may be
        // missing or null, which the checks below tolerate.
        if (!CollectionUtils.isEmpty(diffPURMap)) {
            delList = (List<PermUserRole>) diffPURMap.get("del");
            addList = (List<PermUserRole>) diffPURMap.get("add");

            if (null != addList && !addList.isEmpty()) {
                for (PermUserRole permUserRole : addList) {
                    roleIds.add(permUserRole.getFroleid());
                    lisenceUserIdSet.add(permUserRole.getFuserid());
                }
            }

            if (null != delList && !delList.isEmpty()) {
                for (PermUserRole permUserRole : delList) {
                    roleIds.add(permUserRole.getFroleid());
                }
            }
        }

        // The user's cached login organizations are cleared because their roles changed.
        if (!CollectionUtils.isEmpty(changedUserIdList)) {
            // 调整了用户的分配角色，需要重置缓存。
            UserHasPermOrgCache.clearUserLoginOrgs(changedUserIdList);

            // 变更用户隐藏了变更角色的单据，需要恢复。
            List<Map<String, String>> appEntityAllList = new ArrayList<>(16);
            // Forms are restored only when some role changed. With an empty diff, for example when
            // logging is off, this block is skipped.
            if (!CollectionUtils.isEmpty(roleIds)) {
                String langStr = RequestContext.get().getLang().name();
                Set<String> appEntityAllSet = new HashSet<>(16);
                // 是否启用旧数据规则
                if (PermCommonUtil.hasEnableOldDataRule()) {
                    // Each old data rule contributes an "appId|entityId" string; the set removes
                    // duplicates across roles.
                    for (String roleId : roleIds) {
                        List<LogOldDataRule> oldDataRuleList = PermRoleLogHelper.getOldDataRuleList(roleId, langStr);
                        for (LogOldDataRule oldDataRule : oldDataRuleList) {
                            // 去重
                            appEntityAllSet.add(oldDataRule.getAppId()
                                    + "|"
                                    + oldDataRule.getEntityId());
                        }
                    }
                } else {
                    // New data rules already return their app and entity strings, which are added
                    // directly.
                    for (String roleId : roleIds) {
                        LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(roleId, langStr);
                        appEntityAllSet.addAll(newDataRule.getNewDRAppEntitySet());
                    }
                }
                if (!CollectionUtils.isEmpty(appEntityAllSet)) {
                    // Each "app|entity" string is split at the first "|" only, into a one-entry
                    // map; for example "a1|e1" becomes {a1=e1}.
                    appEntityAllList = appEntityAllSet.stream().map(x -> {
                        String[] split = x.split("\\|", 2);
                        Map<String, String> map = new HashMap<>(2);
                        map.put(split[0], split[1]);
                        return map;
                    }).collect(Collectors.toList());
                    // cancelShowForm is called for the edited user with every app and entity pair
                    // and the flag false.
                    PermCommonUtil.cancelShowForm(changedUserIdList, appEntityAllList, false);
                }
            }
        }


        // 处理授权
        Map<String, List<String>> appEntityMap = PermissionServiceHelper.getAppEntityByRoleSet(roleIds);
        // 按应用和业务对象为新增授权的用户分配许可分组
        LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<>(lisenceUserIdSet), appEntityMap);

        // A log record is written only when logging is on and the diff has at least one added or
        // deleted row.
        if (PermCommonUtil.isEnablePermLog() && !CollectionUtils.isEmpty(diffPURMap)
                && (!CollectionUtils.isEmpty(delList) || !CollectionUtils.isEmpty(addList))) {

            Map<String, Object> logMap = new HashMap<>(2);
            // The record content is a small map of the current language and the diff, serialized
            // to JSON with Jackson and compressed with StrUtil.compress before it is stored as
            // diff_content.
            logMap.put("langStr", RequestContext.get().getLang().name());
            logMap.put("diffPURMap", CollectionUtils.isEmpty(diffPURMap) ? new HashMap<String, Object>(1) : diffPURMap);

            String opbtn = ConstantsHelper.getSave();
            userAssignCommRoleMulti2PermLog("baritem_save", opbtn, StrUtil.compress(new ObjectMapper().writeValueAsString(logMap)), params);
        }


        // All permission caches are cleared before success is reported, so the page reloads
        // against fresh data.
        PermissionServiceHelper.clearAllCache();
        wrapFeedBack(true, "successNotice", ResManager.loadKDString("保存成功。", "UserAssignRoleMultiTask_6", "bos-permission-formplugin", new Object[0]), 3000);
    }


    /**
     * Builds one permission log record from task params and sends it through BDLogHelper. Any
     * failure, such as a missing oper_id or oper_org_id, which would throw on toString or
     * parseLong, is only logged, so a log problem never fails a save that already committed.
     */
    private void userAssignCommRoleMulti2PermLog(String op,
                                                 String opbtn,
                                                 String diffContent,
                                                 Map<String, Object> params) {

        // Read outside the try so the catch block can include it in the error log.
        String opItemNumber = (String) params.get("userNumber");
        try {
            String opItemId = (String) params.get("userId");
            String opItemName = (String) params.get("userName");
            String appId = (String) params.get("appId");
            String formNum = (String) params.get("formNum");
            // The cloud id comes from the metadata of appId in params, while app_id below is
            // derived from formNum; the two lookups use different inputs.
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
            String pageId = (String) params.get("pageId");

            IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
            Boolean.parseBoolean(view.getPageCache().get(PGCACHE_ISLEFTDIM));

            Map<String, Object> map = new HashMap<>(20);

            map.put("number", PermLogUtil.getPermLogFnumber());
            // When the business type "userassignrole_save" is not found, busi_from and busi_type
            // are stored as empty strings instead of null.
            PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("userassignrole_save");
            map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
            map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());

            map.put("cloud_id", cloudId);
            map.put("app_id", BizAppServiceHelp.getAppIdByFormNum(formNum));
            map.put("form_identity", formNum);

            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.task.UserAssignRoleMultiTask.userAssignCommRoleMulti2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);

            map.put("diff_content", diffContent);

            // Operator and client fields come from task params that the caller must supply;
            // nothing here fills in defaults.
            map.put("oper_id", Long.parseLong(params.get("oper_id").toString()));
            map.put("oper_org_id", Long.parseLong(params.get("oper_org_id").toString()));
            map.put("oper_time", TimeServiceHelper.now());
            map.put("client_type", params.get("client_type"));
            map.put("client_ip", params.get("client_ip"));
            map.put("client_name", params.get("client_name"));

            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            // The type is EnumBDLogType.PERM and the list holds this single record.
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);

            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            log.error("UserAssignRoleMultiTask.userAssignCommRoleMulti2PermLog error, opItemNumber:{}", opItemNumber, e);
        }

    }


    /**
     * All statements run inside one required transaction, and any failure marks it for rollback.
     * Order: rows deleted without being loaded, then inserts, updates and deletes of loaded rows,
     * then batch additions. saveBatchAddData runs last, so its check for existing rows comes after
     * all the writes above in the same transaction.
     */
    private static void save2DB(Map<String, Object> notLoadedButDelDataParamMap,
                                Map<String, Object> loadedAndModifiedDataParamMap,
                                String pageId) {

        // 手工控制事务
        try (TXHandle txHandle = TX.required()) {
            try {
                // 一、notLoadedButDelDataParamMap里面仅会执行一组删除语句
                List<Object[]> notLoadedButDelDataParamList = (List<Object[]>) notLoadedButDelDataParamMap.get("deleteParamList");
                // The role-based delete runs when its list is non-empty. Because of the else-if,
                // the dimension-based SqlBuilder delete runs only when that list is empty.
                if (!notLoadedButDelDataParamList.isEmpty()) {
                    String notLoadedButDelDataSql = (String) notLoadedButDelDataParamMap.get("deleteSql");
                    DB.executeBatch(DBRoute.permission, notLoadedButDelDataSql, notLoadedButDelDataParamList);
                } else if (notLoadedButDelDataParamMap.get("deleteSqlBuilder") != null) {
                    // 按用户维度删除未加载但已被删除的用户角色记录
                    DB.execute(DBRoute.permission, (SqlBuilder) notLoadedButDelDataParamMap.get("deleteSqlBuilder"));
                }


                // 二、执行loadedAndModifiedDataParamMap那一份脚本操作
                List<Object[]> insertParamList = (List<Object[]>) loadedAndModifiedDataParamMap.get("insertParamList");
                // Each batch is skipped when its list is empty. getLoadedAndModifiedDataParam
                // always puts all three lists in the map, so these get calls never return null.
                if (!insertParamList.isEmpty()) {
                    String insertSql = (String) loadedAndModifiedDataParamMap.get("insertSql");
                    DB.executeBatch(DBRoute.permission, insertSql, insertParamList);
                }

                List<Object[]> updateParamList = (List<Object[]>) loadedAndModifiedDataParamMap.get("updateParamList");
                if (!updateParamList.isEmpty()) {
                    String updateSql = (String) loadedAndModifiedDataParamMap.get("updateSql");
                    DB.executeBatch(DBRoute.permission, updateSql, updateParamList);
                }

                List<Object[]> deleteParamList = (List<Object[]>) loadedAndModifiedDataParamMap.get("deleteParamList");
                if (!deleteParamList.isEmpty()) {
                    String deleteSql = (String) loadedAndModifiedDataParamMap.get("deleteSql");
                    DB.executeBatch(DBRoute.permission, deleteSql, deleteParamList);
                }


                // 三、需要处理新增角色明细的保存
                IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
                IDataModel dataModel = view.getModel();
                DynamicObject user = (DynamicObject) dataModel.getValue(USER);

                String userId = user.getString("id");

                // 新增操作逻辑
                saveBatchAddData(userId, view);

            } catch (Exception e) {
                txHandle.markRollback();
                log.error("UserAssignRoleMultiTask.save2DB error", e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()));
            }
        }
    }


    /**
     * Reads the same batch-add cache entry that dealMainBusi used for logging. Each entry is
     * routed by its key: keys containing "role$" carry roles and go to saveRoleLeft; others carry
     * dimensions and go to saveRoleRight. Entries with a null or empty value list are skipped.
     */
    private static void saveBatchAddData(String userId,
                                         IFormView view) {

        String jsonMap = view.getPageCache().get(PGCACHE_BATCHADDDATAMAP);

        if (null == jsonMap || StringUtils.isEmpty(jsonMap)) {
            return;
        } else {

            Map<String, List<String>> batchAddDataMap = SerializationUtils.fromJsonString(jsonMap, Map.class);

            if (null == batchAddDataMap || batchAddDataMap.isEmpty()) {
                return;
            } else {

                Set<Map.Entry<String, List<String>>> entrySet = batchAddDataMap.entrySet();

                for (Map.Entry<String, List<String>> entry : entrySet) {
                    String key = entry.getKey();
                    List<String> value = entry.getValue();

                    if (null == value || value.isEmpty()) {
                        continue;
                    }

                    if (key.contains("role$")) {
                        saveRoleLeft(userId, key, value);
                    } else {
                        saveRoleRight(userId, key, value);
                    }
                }

            }
        }
    }


    /**
     * The key is "dimType$id1$id2..." and each value string holds a role id as its element 1 when
     * split on "$". Each dimension id is paired with each role, as "dimType$dimId$roleId". For
     * example key "X$5$6" with values [a$r1] gives X$5$r1 and X$6$r1. Only the pairs not already
     * in the database for this user are inserted.
     */
    private static void saveRoleRight(String userId,
                                      String key, List<String> value) {
        String[] dimSplit = key.split("\\$");

        if (dimSplit.length == 0) {
            return;
        }

        Set<String> queryDBDimTypeSet = new HashSet<>(8);
        Set<Long> queryDBDimIdSet = new HashSet<>(8);
        Set<String> queryDBRoleIdSet = new HashSet<>(8);

        //用户维度 类型$用户维度id$角色Id 存储set
        Set<String> dimRoleStrSet = new HashSet<>(8);
        String dimType = dimSplit[0];
        queryDBDimTypeSet.add(dimType);

        for (int j = 1; j < dimSplit.length; j++) {

            // Flushes when more than 1,000,000 pairs are pending, to bound memory. The check runs
            // before adding the next dimension's pairs, so the set can exceed the limit by one
            // dimension times the number of values. The type set is kept because this method
            // handles a single type.
            if (dimRoleStrSet.size() > 1000000) {
                // 从数据库查
                Set<String> dbDimRoleStrSet = OrgUserHelper.getDimUserStrSet(queryDBRoleIdSet, queryDBDimTypeSet, queryDBDimIdSet, Sets.newHashSet(Long.valueOf(userId)), true);

                // DB里面不存在的
                Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimRoleStrSet, dbDimRoleStrSet);

                // 构造插入参数并保存
                handleInsertParamListAndSave(userId, dbNotExistsDimUserSet);

                // Cleared only after handleInsertParamListAndSave has read the difference view;
                // Sets.difference is a live view, so clearing earlier would empty it.
                dimRoleStrSet.clear();
                queryDBDimIdSet.clear();
                queryDBRoleIdSet.clear();
            }

            Long dimId = Long.valueOf(dimSplit[j]);

            queryDBDimIdSet.add(dimId);

            // The role ids are re-split for every dimension id, and the role set only removes
            // duplicates.
            for (String v : value) {
                String roleId = v.split("\\$")[1];

                queryDBRoleIdSet.add(roleId);

                dimRoleStrSet.add(
                        dimType + "$"
                                + dimId + "$"
                                + roleId
                );
            }
        }


        // 从数据库查
        Set<String> dbDimRoleStrSet = OrgUserHelper.getDimUserStrSet(queryDBRoleIdSet, queryDBDimTypeSet, queryDBDimIdSet, Sets.newHashSet(Long.valueOf(userId)), true);

        // DB里面不存在的
        Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimRoleStrSet, dbDimRoleStrSet);


        // 构造插入参数并保存
        handleInsertParamListAndSave(userId, dbNotExistsDimUserSet);
    }

    //将角色分配给用户维度
    private static void saveRoleLeft(String userId,
                                     String key, List<String> value) {

        // The key is "role$r1$r2..." and each value is "dimType$dimId". For example key "role$r1"
        // with values [X$5, Y$7] gives X$5$r1 and Y$7$r1, and adds X and Y to the type set and 5
        // and 7 to the id set.
        String[] roleSplit = key.split("\\$");

        if (roleSplit.length == 0) {
            return;
        }

        Set<String> queryDBDimTypeSet = new HashSet<>(8);
        Set<Long> queryDBDimIdSet = new HashSet<>(8);
        Set<String> queryDBRoleIdSet = new HashSet<>(8);

        //用户维度 类型$用户维度id$角色Id 存储set
        Set<String> dimRoleStrSet = new HashSet<>(8);


        for (int j = 1; j < roleSplit.length; j++) {

            // Same flush as in saveRoleRight. The type set is not cleared here, so later queries
            // still include types from earlier batches; this only widens the lookup, because the
            // difference is computed against exact strings.
            if (dimRoleStrSet.size() > 1000000) {
                // 从数据库查
                Set<String> dbDimRoleStrSet = OrgUserHelper.getDimUserStrSet(queryDBRoleIdSet, queryDBDimTypeSet, queryDBDimIdSet, Sets.newHashSet(Long.valueOf(userId)), true);

                // DB里面不存在的
                Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimRoleStrSet, dbDimRoleStrSet);

                // 构造插入参数并保存
                handleInsertParamListAndSave(userId, dbNotExistsDimUserSet);

                dimRoleStrSet.clear();
                queryDBDimIdSet.clear();
                queryDBRoleIdSet.clear();
            }

            String roleId = roleSplit[j];

            queryDBRoleIdSet.add(roleId);

            for (String v : value) {
                // The candidate string is the value with the role id appended, so it has the same
                // shape as the pairs built in saveRoleRight.
                dimRoleStrSet.add(v + "$" + roleId);

                String[] split = v.split("\\$");

                queryDBDimTypeSet.add(split[0]);
                // A value with a non-numeric or missing second part throws here, which rolls back
                // the whole save through save2DB.
                queryDBDimIdSet.add(Long.valueOf(split[1]));
            }
        }


        // 从数据库查
        Set<String> dbDimRoleStrSet = OrgUserHelper.getDimUserStrSet(queryDBRoleIdSet, queryDBDimTypeSet, queryDBDimIdSet, Sets.newHashSet(Long.valueOf(userId)), true);

        // DB里面不存在的
        Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimRoleStrSet, dbDimRoleStrSet);


        // 构造插入参数并保存
        handleInsertParamListAndSave(userId, dbNotExistsDimUserSet);
    }


    /**
     * Turns each "dimType$dimId$roleId" string into an insert row. Each row gets a newly generated
     * fid, source '2' and the fixed end time 2999-12-31 23:59:59. An empty difference returns
     * before any ids are generated.
     */
    private static void handleInsertParamListAndSave(String userId, Sets.SetView<String> dbNotExistsDimUserSet) {

        int size = dbNotExistsDimUserSet.size();
        if (size == 0) {
            return;
        }
        // Exactly one id is generated per string, so index stays within ids while the view is
        // iterated.
        String[] ids = DB.genStringIds("t_perm_userrole", size);
        Date defalueEndTime = DateUtil.toDate(ENDTIMECONST, "yyyy-MM-dd HH:mm:ss");
        int index = 0;

        List<Object[]> insertParamList = new ArrayList<>(size);

        // The view is read only here. Its size and contents must not change between the size call
        // and this loop, which holds because the caller clears the backing set only afterwards.
        for (String dimUser : dbNotExistsDimUserSet) {
            String[] split = dimUser.split("\\$");
            long dimId = Long.parseLong(split[1]);
            String roleId = split[2];

            insertParamList.add(new Object[]{
                    ids[index++],
                    dimId,
                    Long.valueOf(userId),
                    roleId,
                    '2',
                    split[0],
                    defalueEndTime
            });
        }


        // Unlike the insert built in getLoadedAndModifiedDataParam, this one leaves out
        // fisincludesuborg and fstarttime, so those columns take whatever the table supplies when
        // omitted.
        String batchAddInsertSql = "insert into t_perm_userrole(fid, forgid, fuserid, froleid,fsource, fdimtype,fendtime) values (?,?,?,?,?,?,?)";
        DB.executeBatch(DBRoute.permission, batchAddInsertSql, insertParamList);
    }


    /**
     * Returns SQL strings and parameter lists under fixed keys that save2DB reads. Empty lists are
     * stored up front so save2DB's isEmpty checks work even when nothing was edited. The edited
     * rows come from the page cache as JSON lists of DimUserEdit. Each row goes to the insert,
     * update or delete list by its DataStatus; rows with any other status produce no statement.
     */
    private Map<String, Object> getLoadedAndModifiedDataParam(String userId,
                                                              IFormView view,
                                                              String pageId) {
        // 记录涉及的维度类型、维度id和角色id，用于日志
        Set<String> dimTypeForlogSet = new HashSet<>(8);
        Set<Long> dimIdForlogSet = new HashSet<>(8);
        Set<String> roleIdForlogSet = new HashSet<>(8);

        Map<String, Object> map = new HashMap<>(8);
        map.put("dimTypeForlogSet", dimTypeForlogSet);
        map.put("dimIdForlogSet", dimIdForlogSet);
        map.put("roleIdForlogSet", roleIdForlogSet);

        StringBuilder insertSql = new StringBuilder("insert into t_perm_userrole(fid, forgid, fuserid, froleid, fisincludesuborg, fsource, fdimtype, fstarttime, fendtime) ")
                .append("values (?,?,?,?,?,?,?,?,?)");

        map.put("insertSql", insertSql.toString());
        map.put("insertParamList", new ArrayList<>(1));


        StringBuilder updateSql = new StringBuilder("update t_perm_userrole set fisincludesuborg = ? , fstarttime = ? , fendtime = ? ")
                .append(" where froleid = ? and forgid = ? and fdimtype = ? and fuserid = ? ");

        map.put("updateSql", updateSql.toString());
        map.put("updateParamList", new ArrayList<>(1));


        StringBuilder deleteSql = new StringBuilder("delete from t_perm_userrole where froleid = ? and forgid = ? and fdimtype = ? and fuserid = ? ");


        map.put("deleteSql", deleteSql.toString());
        map.put("deleteParamList", new ArrayList<>(1));

        Map<String, String> loadedAndModifiedDataMap = getLoadedAndModifiedDataMap(view);
        // Only the values are used; each value is a JSON array of DimUserEdit, and empty strings
        // are skipped.
        Collection<String> values = loadedAndModifiedDataMap.values();

        if (!values.isEmpty()) {
            List<DimUserEdit> dimUserEdits = new ArrayList<>(10);

            for (String value : values) {
                if (StringUtils.isEmpty(value)) {
                    continue;
                }
                dimUserEdits.addAll(SerializationUtils.fromJsonStringToList(value, DimUserEdit.class));
            }

            int size = dimUserEdits.size();
            // Ids are generated for every edit, including updates and deletes that never use one,
            // so ids[index++] can never run past the array.
            String[] ids = DB.genStringIds("t_perm_userrole", size);

            int index = 0;


            List<Object[]> insertParamList = new ArrayList<>(size);
            List<Object[]> updateParamList = new ArrayList<>(size);
            List<Object[]> deleteParamList = new ArrayList<>(size);

            for (DimUserEdit dimUserEdit : dimUserEdits) {
                DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
                Long dimId = dimUserEdit.getDimId();
                String roleId = dimUserEdit.getRoleId();
                Boolean includeSub = dimUserEdit.getIncludeSub();
                String dimType = dimUserEdit.getDimType();
                Date startTime = dimUserEdit.getStartTime();
                Date endTime = dimUserEdit.getEndTime();

                // The insert row order matches the column list: fid, forgid (the dimension id),
                // fuserid, froleid, fisincludesuborg, fsource '2', fdimtype, fstarttime, fendtime.
                if (DimUserEdit.DataStatus.INSERT.equals(dataStatus)) {
                    insertParamList.add(
                            new Object[]{
                                    ids[index++],
                                    dimId,
                                    Long.valueOf(userId),
                                    roleId,
                                    includeSub,
                                    '2',
                                    dimType,
                                    startTime,
                                    endTime
                            }
                    );
                } else if (DimUserEdit.DataStatus.UPDATE.equals(dataStatus)) {
                    // Parameter order follows the placeholders: the three SET values first, then
                    // role, dimension id, dimension type and user for the WHERE clause.
                    updateParamList.add(
                            new Object[]{
                                    includeSub,
                                    startTime,
                                    endTime,
                                    roleId,
                                    dimId,
                                    dimType,
                                    Long.valueOf(userId)
                            }
                    );
                } else if (DimUserEdit.DataStatus.DELETE.equals(dataStatus)) {
                    // A delete matches on role, dimension id, type and user, so it removes every
                    // row for that combination.
                    deleteParamList.add(
                            new Object[]{
                                    roleId,
                                    dimId,
                                    dimType,
                                    Long.valueOf(userId)
                            }
                    );
                }

                // Every edit is added to the log sets whatever its status, so the log snapshots
                // cover all edited combinations.
                dimTypeForlogSet.add(dimType);
                dimIdForlogSet.add(dimId);
                roleIdForlogSet.add(roleId);
            }

            // Replaces the empty default lists only when the cache held values.
            map.put("insertParamList", insertParamList);
            map.put("updateParamList", updateParamList);
            map.put("deleteParamList", deleteParamList);
        }
        return map;
    }


    /**
     * Returns the map of loaded and modified rows from the page cache. When the entry is missing
     * or empty, an empty map is serialized back into the cache and a new empty map is returned, so
     * callers never get null.
     */
    private Map<String, String> getLoadedAndModifiedDataMap(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        String json = pageCache.get(PGCACHE_LOADEDANDMODIFIEDDATAMAP);

        if (StringUtils.isEmpty(json)) {
            Map<String, String> map = new HashMap<>(8);
            pageCache.put(PGCACHE_LOADEDANDMODIFIEDDATAMAP, SerializationUtils.toJsonString(map));
            return map;
        }
        return SerializationUtils.fromJsonString(json, Map.class);
    }


    /**
     * The page cache holds a JSON list of "type$id" strings for rows removed on the page without
     * being loaded. A "role$r1" entry deletes all of the user's rows for role r1. Any other entry,
     * such as "X$5", deletes the user's rows for dimension type X and id 5. The map always has
     * deleteSql and deleteParamList, with defaults "" and an empty list; deleteSqlBuilder is added
     * only when matching dimension rows exist.
     */
    private Map<String, Object> getNotLoadedButDelDataParam(String userId,
                                                            IFormView view,
                                                            String pageId) {


        // 记录涉及的维度类型、维度id和角色id，用于日志
        Set<String> dimTypeForlogSet = new HashSet<>(8);
        Set<Long> dimIdForlogSet = new HashSet<>(8);
        Set<String> roleIdForlogSet = new HashSet<>(8);

        Map<String, Object> map = new HashMap<>(8);
        map.put("deleteSql", "");
        map.put("deleteParamList", new ArrayList<>(1));
        map.put("dimTypeForlogSet", dimTypeForlogSet);
        map.put("dimIdForlogSet", dimIdForlogSet);
        map.put("roleIdForlogSet", roleIdForlogSet);


        String delDimIds = view.getPageCache().get(UserAssignRoleMultiTask.PGCACHE_NOTLOADEDBUTDEL_LEFTIDS);

        // An empty JSON array string is treated the same as a missing entry.
        if (!StringUtils.isEmpty(delDimIds) && !Objects.equals("[]", delDimIds)) {
            List<String> delLeftIdsList = SerializationUtils.fromJsonString(delDimIds, List.class);

            List<Object[]> deleteParamList = new ArrayList<>(delLeftIdsList.size());
            Set<String> delDimInfoStrSet = new HashSet<>(delLeftIdsList.size());
            for (String delLeftIds : delLeftIdsList) {
                String[] split = delLeftIds.split("\\$");

                if ("role".equals(split[0])) {
                    roleIdForlogSet.add(split[1]);
                } else {
                    String dimType = split[0];
                    Long dimId = Long.valueOf(split[1]);
                    dimTypeForlogSet.add(dimType);
                    dimIdForlogSet.add(dimId);
                    // Type and id are concatenated without a separator so they match the
                    // CONCAT(fdimtype, forgid) value returned by the query below.
                    delDimInfoStrSet.add(dimType + dimId);
                }
            }

            // The two IN filters match type and id separately, so cross pairs can come back. With
            // deleted X5 and Y7, the SQL also returns a row X7, but "X7" is not in
            // delDimInfoStrSet and is kept. Only exact pairs are collected into fids to delete.
            if (!CollectionUtils.isEmpty(delDimInfoStrSet)) {
                SqlBuilder sb = new SqlBuilder();
                sb.append("select CONCAT(fdimtype,forgid) as res, fid ");
                sb.append("from t_perm_userrole ");
                sb.append(" where fuserid = ?", Long.valueOf(userId));
                if (!CollectionUtils.isEmpty(dimTypeForlogSet)) {
                    sb.appendIn(" and fdimtype ", dimTypeForlogSet.toArray());
                }
                if (!CollectionUtils.isEmpty(dimIdForlogSet)) {
                    sb.appendIn(" and forgid ", dimIdForlogSet.toArray());
                }
                // Only the fids are kept, and the delete is built from them, so the statement in
                // save2DB touches exactly the matched rows.
                Set<String> delUserRoleIds = DB.query(DBRoute.basedata, sb, rs -> {
                    Set<String> result = new HashSet<>(10);
                    while (rs.next()) {
                        String res = rs.getString("res");
                        if (delDimInfoStrSet.contains(res)) {
                            result.add(rs.getString("fid"));
                        }
                    }
                    return result;
                });

                if (!delUserRoleIds.isEmpty()) {
                    SqlBuilder sqlBuilder = new SqlBuilder();
                    sqlBuilder.append("delete from t_perm_userrole ");
                    sqlBuilder.appendIn(" where fid ", delUserRoleIds.toArray());
                    map.put("deleteSqlBuilder", sqlBuilder);
                }
            }

            // Builds one delete with one placeholder per role. For roles {r1, r2} the SQL ends
            // "froleid in (?,?)" and the single parameter array is [userId, r1, r2]. deleteCharAt
            // drops the trailing comma, and the non-empty check guarantees there is one to drop.
            if (null != roleIdForlogSet && !roleIdForlogSet.isEmpty()) {
                StringBuilder roleIdStr = new StringBuilder();
                List<Object> deleteParams = new ArrayList<>(roleIdForlogSet.size() + 1);
                deleteParams.add(Long.valueOf(userId));

                for (String roleId : roleIdForlogSet) {
                    roleIdStr.append("?,");
                    deleteParams.add(roleId);
                }

                roleIdStr.deleteCharAt(roleIdStr.length() - 1);

                map.put("deleteSql", new StringBuilder("delete from t_perm_userrole where fuserid = ? and froleid in (").append(roleIdStr).append(")").toString());
                deleteParamList.add(deleteParams.toArray());
                map.put("deleteParamList", deleteParamList);
                return map;
            }
        }

        return map;
    }


    /**
     * Waits for the save 500 ms at a time. Each timeout or interrupt raises progress by one, and a
     * result of 1 jumps straight to target. From 25 the loop can tick 73 times, roughly 36
     * seconds, before reaching 98 and leaving without a result. An ExecutionException from any get
     * is not caught here, so a failed save propagates to dealMainBusi.
     */
    private void cycle2GetDataSaveProgress(int progress, Future<Object> saveDataFuture, int target) throws ExecutionException {
        Object o = null;
        while (progress < target) {
            try {
                o = saveDataFuture.get(500, TimeUnit.MILLISECONDS);
                if (1 == (int) o) {
                    progress = target;
                }
            } catch (InterruptedException e) {
                progress = dataSavingProgress(progress, target);
            } catch (TimeoutException e) {
                progress = dataSavingProgress(progress, target);
            }
        }
        // When the loop ended by ticking to target, this blocking get waits for the save to
        // actually finish, so the task never ends while the save is still running. An interrupt
        // here is reported to the page as an error instead of being rethrown.
        if (o == null || 1 != (int) o) {
            try {
                saveDataFuture.get();
            } catch (InterruptedException e) {
                log.info("UserAssignRoleMultiTask_cycle2GetDataSaveProgress saveDataFuture.get error:" + e.getMessage());
                wrapFeedBack(false, "errorNotice", ResManager.loadKDString("保存失败或终止操作:", "UserAssignRoleMultiTask_2", systemTypeFormplugin, new Object[0]) + e.getMessage(), null);
            }
        }
    }


    /**
     * Adds one to progress but never passes target, and sends the "saving" message on every call,
     * so the page gets an update about every 500 ms.
     */
    private int dataSavingProgress(int progress, int target) {
        String desc;
        desc = ResManager.loadKDString("数据存储进行中，请稍后...", "UserAssignRoleMultiTask_7", systemTypeFormplugin, new Object[0]);
        if (progress < target) {
            progress++;
        }
        feedbackProgress(progress, desc, null);
        return progress;
    }


    /**
     * Sends a custom-data map with success, msgType and msg to the page; showTime is added only
     * when given, as in the 3000 ms success notice. The page side decides how to show it.
     */
    private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("msgType", msgType);
        result.put("msg", msg);
        if (null != showTime) {
            result.put("showTime", showTime);
        }
        feedbackCustomdata(result);
    }
}
