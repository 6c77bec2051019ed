/*
 * Saves a user group's role and dimension assignments, edited on a form, to the permission tables
 * as a background schedule task, and reports progress to the page. The task reads the open form's
 * page cache for three kinds of edits: dimensions or roles removed before their rows were loaded,
 * loaded rows that were inserted, updated or deleted, and bulk-added combinations. It turns them
 * into SQL and parameter lists, then runs the write on a shared pool inside one transaction.
 * Before and after the write it queries the assignment rows so the difference can drive cache
 * clearing, licence assignment and the permission log. The caller polls the save future and
 * advances the progress bar until it finishes.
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
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.model.UgRoleDim;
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
import kd.bos.permission.service.UserGroupService;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * Runs as a schedule task; the form page it serves is found again from the "pageId" entry in the
 * task parameters, so that page must still be open in the current session.
 */
public class UsrGrpAssignRoleMultiTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(UsrGrpAssignRoleMultiTask.class);
    /**
     * Shared by every run of this task in the process and created with a size of 1, so saves
     * submitted by different runs queue behind one another.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("UsrGrpAssignRoleMultiTask",1);
    private static String systemTypeFormplugin = "bos-permission-formplugin";
    private static final String USRGRP = "usrgrp";
    /**
     * Page cache key for a JSON list of "dimType$dimId" or "role$roleId" strings naming entries
     * deleted on the form before their rows were loaded.
     */
    private static final String PGCACHE_NOTLOADEDBUTDEL_LEFTIDS = "pgcache_notLoadedButDel_LeftIds";
    /**
     * Page cache key for a JSON map whose values are JSON lists of DimUserEdit records, each
     * tagged as an insert, update or delete.
     */
    private static final String PGCACHE_LOADEDANDMODIFIEDDATAMAP = "pgcache_loadedAndModifiedDataMap";
    /**
     * Page cache key for a JSON map of bulk additions; a key containing "role$" lists role ids
     * after the first segment, and any other key is a dimension type followed by dimension ids.
     */
    private static final String PGCACHE_BATCHADDDATAMAP = "pgcache_batchAddDataMap";
    private static final String PGCACHE_ISLEFTDIM = "pgcache_isleftdim";
    /**
     * Written as the end time of every bulk-added row, in the "yyyy-MM-dd HH:mm:ss" pattern used
     * to parse it.
     */
    private static final String ENDTIMECONST = "2999-12-31 23:59:59";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Progress starts at 0 here, and the later steps raise it to 5, 15 and 25, then poll up to
        // 98.
        String desc = ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "UsrGrpAssignRoleMultiTask_0", systemTypeFormplugin);
        int progress = 0;
        feedbackProgress(progress, desc, null);
        try {
            // 后台执行主框架逻辑
            this.dealMainBusi(params);
            desc = ResManager.loadKDString("操作处理完毕，请等待页面加载...", "UsrGrpAssignRoleMultiTask_1", systemTypeFormplugin);
            progress = 98;
            feedbackProgress(progress, desc, null);
        }
        catch (Exception e) {
            // Any failure in the main logic, including a save failure rethrown from the pool, ends
            // up here and is sent to the page as an error notice instead of propagating.
            log.error("UsrGrpAssignRoleMultiTask.execute error", e);
            this.wrapFeedBack(false, "errorNotice", ResManager.loadKDString("保存失败或终止操作:", "UsrGrpAssignRoleMultiTask_2", systemTypeFormplugin) + e.getMessage(), (Integer)null);
        }
    }

    /**
     * 后台执行主框架逻辑
     */
    private void dealMainBusi(Map<String, Object> params){
        try{
            String pageId = (String) params.get("pageId");
            // The view is fetched without plugins, and only its model and page cache are read; the
            // same lookup is repeated inside save2DB on the pool thread.
            IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
            IDataModel dataModel = view.getModel();
            DynamicObject usrGrp = (DynamicObject) dataModel.getValue(USRGRP);
            // With no user group selected, nothing is saved and no exception is thrown; the page
            // only gets an error notice.
            if(null == usrGrp){
                this.wrapFeedBack(false, "errorNotice", ResManager.loadKDString("请选择用户组", "UsrGrpAssignRoleMultiTask_3", systemTypeFormplugin), (Integer)null);
                return;
            }
            String usrGrpId = usrGrp.getString("id");
            int progress = 5;
            feedbackProgress(progress, ResManager.loadKDString("界面数据获取完毕，准备进行解析...", "UsrGrpAssignRoleMultiTask_4", systemTypeFormplugin), (Integer)null);

            // 针对未加载但已删除的数据进行后台删除
            Map<String, Object> notLoadedButDelDataParamMap = getNotLoadedButDelDataParam(usrGrpId, view, pageId);

            progress = 15;
            feedbackProgress(progress, ResManager.loadKDString("界面信息解析中...", "UsrGrpAssignRoleMultiTask_5", systemTypeFormplugin), (Integer)null);

            // 已加载且被修改过的数据进行更新
            Map<String, Object> loadedAndModifiedDataParamMap = getLoadedAndModifiedDataParam(usrGrpId, view, pageId);

            progress = 25;
            feedbackProgress(progress, ResManager.loadKDString("界面信息解析中...", "UsrGrpAssignRoleMultiTask_5", systemTypeFormplugin), (Integer)null);

            // These three sets only receive entries when the permission log is enabled; they widen
            // the before/after query so that bulk-added rows are included in the diff.
            Set<String> dimType4log = new HashSet<>(8);
            Set<Long> dimId4log = new HashSet<>(8);
            Set<String> roleId4log = new HashSet<>(8);

            // 查询分配前的数据
            if (PermCommonUtil.isEnablePermLog()) {
                String jsonMap = view.getPageCache().get(PGCACHE_BATCHADDDATAMAP);
                if (null != jsonMap && !StringUtils.isEmpty(jsonMap)) {
                    Map<String, List<String>> batchAddDataMap = SerializationUtils.fromJsonString(jsonMap, Map.class);
                    if(null != batchAddDataMap && !batchAddDataMap.isEmpty()){
                        Set<String> keySet = batchAddDataMap.keySet();
                        for (String key : keySet) {
                            // Example: the key "role$11$12" splits into ["role","11","12"], and
                            // index 0 is skipped, so roles 11 and 12 are recorded; the key
                            // "org$100$200" records type "org" and ids 100 and 200.
                            if(key.contains("role$")) {
                                String[] roleSplit = key.split("\\$");
                                if(roleSplit.length == 0){
                                    continue;
                                }
                                for (int i = 1; i < roleSplit.length; i++) {
                                    String roleId = roleSplit[i];
                                    roleId4log.add(roleId);
                                }
                            }else{
                                String[] dimSplit = key.split("\\$");
                                if(dimSplit.length == 0){
                                    continue;
                                }
                                String dimType = dimSplit[0];
                                dimType4log.add(dimType);
                                for (int i = 1; i < dimSplit.length; i++) {
                                    // A non-numeric dimension id segment throws
                                    // NumberFormatException here, which the outer catch turns into
                                    // a KDBizException.
                                    Long dimId = Long.valueOf(dimSplit[i]);
                                    dimId4log.add(dimId);
                                }
                            }
                        }
                    }
                }
            }

            // A stop requested by the user is checked only once, before the save is submitted;
            // once the callable is queued, the save goes on.
            if (this.isStop()) {
                stop();
            }

            // 数据保存后台调用
            Future saveDataFuture = pool.submit(new Callable<Object>() {
                public Object call() throws Exception {
                    // The log sets from the not-loaded map are filled in place with the other two
                    // sources, so that map holds the merged sets from here on.
                    Set<String> dimTypeForlogSet = (Set)notLoadedButDelDataParamMap.get("dimTypeForlogSet");
                    dimTypeForlogSet.addAll((Set)loadedAndModifiedDataParamMap.get("dimTypeForlogSet"));
                    dimTypeForlogSet.addAll(dimType4log);

                    Set<Long> dimIdForlogSet = (Set)notLoadedButDelDataParamMap.get("dimIdForlogSet");
                    dimIdForlogSet.addAll((Set)loadedAndModifiedDataParamMap.get("dimIdForlogSet"));
                    dimIdForlogSet.addAll(dimId4log);

                    Set<String> roleIdForlogSet = (Set)notLoadedButDelDataParamMap.get("roleIdForlogSet");
                    roleIdForlogSet.addAll((Set)loadedAndModifiedDataParamMap.get("roleIdForlogSet"));
                    roleIdForlogSet.addAll(roleId4log);

                    // The before snapshot must be read before save2DB and the after snapshot after
                    // it, both with the same filters; logCompareMutiThread then produces the "add"
                    // and "del" lists that busiAfterSave reads.
                    List<UgRoleDim> preList = UserGroupHelper.getPURList(roleIdForlogSet, null, Sets.newHashSet(Long.valueOf(usrGrpId)), dimIdForlogSet, dimTypeForlogSet, false);
                    UsrGrpAssignRoleMultiTask.save2DB(notLoadedButDelDataParamMap, loadedAndModifiedDataParamMap,pageId);
                    List<UgRoleDim> afterList = UserGroupHelper.getPURList(roleIdForlogSet, null, Sets.newHashSet(Long.valueOf(usrGrpId)), dimIdForlogSet, dimTypeForlogSet, false);
                    Map<String, Object> diffMap = UgRoleDim.logCompareMutiThread(preList, afterList);

                    // Post-save work runs on the pool thread, so its success notice is sent from
                    // there; the value 1 tells the polling loop that the save finished.
                    UsrGrpAssignRoleMultiTask.this.busiAfterSave(usrGrpId, diffMap,params);
                    return 1;
                }
            });
            // Polling starts from the current progress of 25 and stops at 98, the value execute
            // reports afterwards.
            cycle2GetDataSaveProgress(progress, saveDataFuture, 98);
        } catch (Exception e) {
            log.error("UsrGrpAssignRoleMultiTask.dealMainBusi error", e);
            // The message of the original exception is kept in the ErrorCode so that execute can
            // show it to the user.
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /***
     * @Description 数据保存后的逻辑：包含清理缓存、分配API调用逻辑、权限日志记录
     */
    private void busiAfterSave(String usrGrpId, Map<String, Object> diffPURMap,Map<String, Object> params)
            throws Exception {
        // The list always holds the one edited group, so the emptiness check below always passes
        // and its users' login orgs are cleared on every save.
        List<Long> changedUsrGrpIdList = Lists.newArrayList(new Long[]{Long.valueOf(usrGrpId)});
        // Only users of groups that received added rows get licences; removals add nothing to this
        // set.
        Set<Long> lisenceUserIdSet = new HashSet<Long>(1);
        List<UgRoleDim> delList = new LinkedList<UgRoleDim>();
        List<UgRoleDim> addList = new LinkedList<UgRoleDim>();
        Set<String> roleIds = new HashSet<String>(8);
        // With an empty or null diff, both lists stay empty, no roles are collected and no log is
        // written, but caches are still cleared.
        if (!CollectionUtils.isEmpty(diffPURMap)) {
            delList = (List)diffPURMap.get("del");
            addList = (List)diffPURMap.get("add");
            if (null != addList && !addList.isEmpty()) {
                for (UgRoleDim ugRoleDim : addList) {
                    roleIds.add(ugRoleDim.getRoleId());
                    Long addUsrGrpId = ugRoleDim.getUsrGrpId();
                    lisenceUserIdSet.addAll(UserGroupService.getUsersIdByUsrGrpId(addUsrGrpId));
                }
            }
            if (null != delList && !delList.isEmpty()) {
                for (UgRoleDim ugRoleDim : delList) {
                    roleIds.add(ugRoleDim.getRoleId());
                }
            }
        }

        if (!CollectionUtils.isEmpty(changedUsrGrpIdList)) {
            Set<Long> changedUserIdList = UserGroupService.getUsersIdByUsrGrpIds(changedUsrGrpIdList);
            UserHasPermOrgCache.clearUserLoginOrgs(changedUserIdList);
            List<Map<String, String>> appEntityAllList = new ArrayList<Map<String, String>>(16);
            if (!CollectionUtils.isEmpty(roleIds)) {
                String langStr = RequestContext.get().getLang().name();
                Set<String> appEntityAllSet = new HashSet<String>(16);
                // The application and entity pairs come from the old data rules or from the new
                // ones, chosen by the system switch; each pair is stored as "appId|entityId".
                if (PermCommonUtil.hasEnableOldDataRule()) {
                    for (String roleId : roleIds) {
                        List<LogOldDataRule> oldDataRuleList = PermRoleLogHelper.getOldDataRuleList(roleId, langStr);
                        for (LogOldDataRule oldDataRule : oldDataRuleList) {
                            appEntityAllSet.add(oldDataRule.getAppId() + "|" + oldDataRule.getEntityId());
                        }
                    }
                }
                else {
                    for (String roleId : roleIds) {
                        LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(roleId, langStr);
                        appEntityAllSet.addAll(newDataRule.getNewDRAppEntitySet());
                    }
                }
                if (!CollectionUtils.isEmpty(appEntityAllSet)) {
                    // Splitting with limit 2 cuts only at the first "|": "app1|ent|x" becomes the
                    // single entry app1 -> "ent|x".
                    appEntityAllList = (List)appEntityAllSet.stream().map(x -> {
                        String[] split = x.split("\\|", 2);
                        Map<String, String> map1 = new HashMap<String, String>(2);
                        map1.put(split[0], split[1]);
                        return map1;
                    }).collect(Collectors.toList());
                    PermCommonUtil.cancelShowForm(new ArrayList<Long>(changedUserIdList), appEntityAllList, false);
                }
            }
        }
        Map<String, List<String>> appEntityMap = PermissionServiceHelper.getAppEntityByRoleSet(roleIds);
        // Licence groups are derived from every changed role, both added and removed, but are
        // assigned only to users collected from added rows.
        LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<Long>(lisenceUserIdSet), appEntityMap);
        if (PermCommonUtil.isEnablePermLog() && !CollectionUtils.isEmpty(diffPURMap)) {
            if (!CollectionUtils.isEmpty(delList) || !CollectionUtils.isEmpty(addList)) {
                // The language is stored in the diff itself so that the compressed log content can
                // be read without the request context.
                diffPURMap.put("langStr", RequestContext.get().getLang().name());
                String opbtn = ConstantsHelper.getSave();
                this.usrGrpAssignCommRoleMulti2PermLog("baritem_save", opbtn, StrUtil.compress(new ObjectMapper().writeValueAsString(diffPURMap)),params);
            }
        }
        // The global permission cache is cleared after the database write and the licence update,
        // so later reads see the saved assignments.
        PermissionServiceHelper.clearAllCache();
        this.wrapFeedBack(true, "successNotice", ResManager.loadKDString("保存成功。", "UsrGrpAssignRoleMultiTask_6", "bos-permission-formplugin"), 3000);
    }

    /**
     * 权限操作日志
     */
    private void usrGrpAssignCommRoleMulti2PermLog(String op, String opbtn, String diffContent,Map<String, Object> params) {
        // The number is read outside the try so that the error log below can still identify the
        // group.
        String opItemNumber = (String) params.get("usrGrpNumber");
        try {
            String opItemId = (String) params.get("usrGrpId");
            String opItemName = (String) params.get("usrGrpName");
            String appId = (String) params.get("appId");
            String formNum = (String) params.get("formNum");
            // A missing appId or an unknown application fails here, and the catch below only logs
            // it, so the save is not undone.
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
            String pageId = (String) params.get("pageId");
            SessionManager.getCurrent().getViewNoPlugin(pageId);
            Map<String, Object> map = new HashMap<>(20);
            map.put("number", PermLogUtil.getPermLogFnumber());
            PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("usergroup_assigncommrole");
            map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
            map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", BizAppServiceHelp.getAppIdByFormNum(formNum));
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.task.UsrGrpAssignRoleMultiTask.usrGrpAssignCommRoleMulti2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);
            map.put("diff_content", diffContent);
            // The operator id and org id must be present in the task parameters; a missing entry
            // throws NullPointerException, which is logged and swallowed.
            map.put("oper_id", Long.parseLong(params.get("oper_id").toString()));
            map.put("oper_org_id", Long.parseLong(params.get("oper_org_id").toString()));
            map.put("oper_time", TimeServiceHelper.now());
            map.put("client_type", params.get("client_type"));
            map.put("client_ip", params.get("client_ip"));
            map.put("client_name", params.get("client_name"));
            final List<Map<String, Object>> list = Lists.newArrayList();
            list.add(map);
            // All fields go into one BDLogInfo record typed as a permission log.
            final BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        }
        catch (Exception e) {
            log.error("UsrGrpAssignRoleMultiTask.usrGrpAssignCommRoleMulti2PermLog error, opItemNumber:{}", opItemNumber, e);
        }
    }

    /***
     * @Description 数据保存方法
     */
    private static void save2DB(Map<String, Object> notLoadedButDelDataParamMap,Map<String, Object> loadedAndModifiedDataParamMap,String pageId) {
        // All deletes, updates and inserts below share one transaction; on any failure it is
        // marked for rollback before the exception leaves the try-with-resources block.
        try (TXHandle txHandle = TX.required()){
            try {
                //未加载但已经删除的数据
                List<Object[]> notLoadedButDelDataParamList = (List)notLoadedButDelDataParamMap.get("deleteParamList");
                // The role based batch delete takes precedence; the fid based SqlBuilder delete
                // built for deleted dimensions runs only when that parameter list is empty.
                if(!notLoadedButDelDataParamList.isEmpty()){
                    String notLoadedButDelDataSql = (String)notLoadedButDelDataParamMap.get("deleteSql");
                    DB.executeBatch(DBRoute.permission,notLoadedButDelDataSql,notLoadedButDelDataParamList);
                }else if(notLoadedButDelDataParamMap.get("deleteSqlBuilder")!=null){
                    DB.execute(DBRoute.permission,(SqlBuilder) notLoadedButDelDataParamMap.get("deleteSqlBuilder"));
                }
                // Order is fixed: not-loaded deletes, then inserts, updates and deletes of loaded
                // rows, and finally the bulk additions, which check the database for existing rows
                // before inserting.
                List<Object[]> insertParamList = (List)loadedAndModifiedDataParamMap.get("insertParamList");
                if(!insertParamList.isEmpty()){
                    String insertSql = (String)loadedAndModifiedDataParamMap.get("insertSql");
                    DB.executeBatch(DBRoute.permission,insertSql, insertParamList);
                }
                List<Object[]> updateParamList = (List)loadedAndModifiedDataParamMap.get("updateParamList");
                if(!updateParamList.isEmpty()){
                    String updateSql = (String)loadedAndModifiedDataParamMap.get("updateSql");
                    DB.executeBatch(DBRoute.permission,updateSql, updateParamList);
                }
                List<Object[]> deleteParamList = (List)loadedAndModifiedDataParamMap.get("deleteParamList");
                if(!deleteParamList.isEmpty()){
                    String deleteSql = (String)loadedAndModifiedDataParamMap.get("deleteSql");
                    DB.executeBatch(DBRoute.permission,deleteSql,deleteParamList);
                }

                // The user group is read again from the page model on this thread instead of being
                // passed in, so the page must still hold a selected group.
                IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
                IDataModel dataModel = view.getModel();
                DynamicObject usrGrp = (DynamicObject) dataModel.getValue(USRGRP);
                String usrGrpId = usrGrp.getString("id");
                saveBatchAddData(usrGrpId,view);
            } catch (Exception e) {
                txHandle.markRollback();
                log.error("UsrGrpAssignRoleMultiTask.save2DB error", e);
                // Rethrowing makes the pool future fail, and the polling loop then passes the
                // ExecutionException up to dealMainBusi.
                throw new KDBizException(new ErrorCode("0", e.getMessage()));
            }
        }
    }

    /**
     * 保存新增关系数据
     */
    private static void saveBatchAddData(String usrGrpId, IFormView view) {
        // A missing or blank cache entry means there were no bulk additions, and nothing is
        // written.
        String jsonMap = view.getPageCache().get(PGCACHE_BATCHADDDATAMAP);
        if (null == jsonMap || StringUtils.isEmpty(jsonMap)) {
            return;
        }
        Map<String, List<String>> batchAddDataMap = SerializationUtils.fromJsonString(jsonMap, Map.class);
        if(null == batchAddDataMap || batchAddDataMap.isEmpty()){
            return;
        }
        // 含 "role$" 的键按角色保存，其余键按维度保存
        for (Map.Entry<String, List<String>> entry : batchAddDataMap.entrySet()) {
            String key = entry.getKey();
            List<String> value = entry.getValue();
            // A key whose list is null or empty is skipped, so its split segments are never
            // parsed.
            if(null == value || value.isEmpty()){
                continue;
            }
            if(key.contains("role$")) {
                saveRoleLeft(usrGrpId,key,value);
            }else{
                saveRoleRight(usrGrpId,key,value);
            }
        }
    }

    /**
     * 按维度键新增关系数据，数量超过阈值时分段与数据库去重后插入
     */
    private static void saveRoleRight(String usrGrpId, String key, List<String> value) {
        // Key layout is "dimType$dimId$dimId..."; each value is split on "$" and its second
        // segment is taken as the role id.
        String[] dimSplit = key.split("\\$");
        if(dimSplit.length == 0){
            return;
        }
        Set<String> queryDBDimTypeSet = new HashSet<>(8);
        Set<Long> queryDBDimIdSet = new HashSet<>(8);
        Set<String> queryDBRoleIdSet = new HashSet<>(8);
        Set<String> dimRoleStrSet = new HashSet<>(8);
        String dimType = dimSplit[0];
        queryDBDimTypeSet.add(dimType);
        for (int i = 1; i < dimSplit.length; i++) {
            // The size check runs before each dimension id is added, so a flushed batch can exceed
            // 1,000,000 strings by up to one dimension's worth of roles; the type set is not
            // cleared because the key has a single type.
            if(dimRoleStrSet.size() > 1000000){
                // Flushing looks up the existing combinations for the collected roles and ids in
                // this group, inserts only the missing ones and then starts a new batch.
                Set<String> dbDimRoleStrSet = UserGroupService.getDimUsrGrpStrSet(queryDBRoleIdSet,queryDBDimTypeSet,queryDBDimIdSet,
                        Sets.newHashSet(Long.valueOf(usrGrpId)),true);
                Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimRoleStrSet,dbDimRoleStrSet);
                handleInsertParamListAndSave(usrGrpId, dbNotExistsDimUserSet);
                dimRoleStrSet.clear();
                queryDBDimIdSet.clear();
                queryDBRoleIdSet.clear();
            }
            Long dimId = Long.valueOf(dimSplit[i]);
            queryDBDimIdSet.add(dimId);
            for (String v : value) {
                String roleId = v.split("\\$")[1];
                queryDBRoleIdSet.add(roleId);
                // Example: key "org$1$2" with values "role$r1" and "role$r2" gives "org$1$r1",
                // "org$1$r2", "org$2$r1" and "org$2$r2"; if the lookup returns "org$1$r1", three
                // rows are inserted.
                dimRoleStrSet.add(dimType + "$" +dimId+"$"+ roleId);
            }
        }
        // The final batch is always compared and saved here, since the loop flushes only when the
        // threshold is exceeded.
        Set<String> dbDimRoleStrSet = UserGroupService.getDimUsrGrpStrSet(queryDBRoleIdSet,queryDBDimTypeSet,queryDBDimIdSet,Sets.newHashSet(Long.valueOf(usrGrpId)),true);
        Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimRoleStrSet,dbDimRoleStrSet);
        handleInsertParamListAndSave(usrGrpId, dbNotExistsDimUserSet);
    }

    /**
     * 按角色键新增关系数据，数量超过阈值时分段与数据库去重后插入
     */
    private static void saveRoleLeft(String usrGrpId, String key, List<String> value) {
        // Key layout is "role$roleId$roleId..."; each value is a "dimType$dimId" string with the
        // role appended to form "dimType$dimId$roleId".
        String[] roleSplit = key.split("\\$");
        if(roleSplit.length == 0){
            return;
        }
        Set<String> queryDBDimTypeSet = new HashSet<>(8);
        Set<Long> queryDBDimIdSet = new HashSet<>(8);
        Set<String> queryDBRoleIdSet = new HashSet<>(8);
        Set<String> dimRoleStrSet = new HashSet<>(8);
        for (int i = 1; i < roleSplit.length; i++) {
            // Clearing the dimension id set on a flush is harmless because the next role adds
            // every value's dimension again.
            if(dimRoleStrSet.size() > 1000000){
                Set<String> dbDimRoleStrSet = UserGroupService.getDimUsrGrpStrSet(queryDBRoleIdSet,queryDBDimTypeSet,queryDBDimIdSet,
                        Sets.newHashSet(Long.valueOf(usrGrpId)),true);
                Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimRoleStrSet,dbDimRoleStrSet);
                handleInsertParamListAndSave(usrGrpId, dbNotExistsDimUserSet);
                dimRoleStrSet.clear();
                // 清空
                queryDBDimIdSet.clear();
                queryDBRoleIdSet.clear();
            }
            String roleId = roleSplit[i];
            queryDBRoleIdSet.add(roleId);
            for (String v : value) {
                dimRoleStrSet.add(v + "$" + roleId);
                String[] split = v.split("\\$");
                queryDBDimTypeSet.add(split[0]);
                // A value without a numeric second segment throws here, and save2DB rolls the
                // whole transaction back.
                queryDBDimIdSet.add(Long.valueOf( split[1]));
            }
        }
        // The lookup strings must use the same "dimType$dimId$roleId" layout as dimRoleStrSet, or
        // Sets.difference would keep rows that already exist.
        Set<String> dbDimRoleStrSet = UserGroupService.getDimUsrGrpStrSet(queryDBRoleIdSet,queryDBDimTypeSet,queryDBDimIdSet,Sets.newHashSet(Long.valueOf(usrGrpId)),true);
        Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimRoleStrSet,dbDimRoleStrSet);
        handleInsertParamListAndSave(usrGrpId, dbNotExistsDimUserSet);
    }

    /**
     * Turns each missing "dimType$dimId$roleId" string into an insert row, using one generated id
     * per string.
     */
    private static void handleInsertParamListAndSave(String usrGrpId, Sets.SetView<String> dbNotExistsDimUserSet) {
        int size = dbNotExistsDimUserSet.size();
        // Ids are generated for exactly the number of strings, so index stays within the array
        // across the loop.
        long[] ids = DB.genLongIds("t_perm_usrgrprole",size);
        // A fixed far-future end time is written because the bulk insert sets no start time and no
        // include-subordinates flag.
        Date defalueEndTime = DateUtil.toDate(ENDTIMECONST, "yyyy-MM-dd HH:mm:ss");
        int index = 0;
        List<Object[]> insertParamList = new ArrayList<>(size);
        for (String dimUser : dbNotExistsDimUserSet) {
            String[] split = dimUser.split("\\$");
            long dimId = Long.parseLong(split[1]);
            String roleId = split[2];
            insertParamList.add(new Object[]{ids[index++], dimId, Long.valueOf(usrGrpId), roleId,split[0],defalueEndTime});
        }
        // 不含 fincludesub 与 fstarttime 字段
        String batchAddInsertSql = "insert into t_perm_usrgrprole(fid, fdimid, fusrgrpid, froleid, fdimtype,fendtime) values (?,?,?,?,?,?)";
        DB.executeBatch(DBRoute.permission,batchAddInsertSql,insertParamList);
    }


    /**
     * 已加载且被修改过的数据进行更新
     */
    private Map<String, Object> getLoadedAndModifiedDataParam(String usrGrpId, IFormView view,String pageId) {
        //收集数据用于权限策略的日志
        Set<String> dimTypeForlogSet = new HashSet<>(8);
        // These sets are also the ones the save callable merges and uses as before/after query
        // filters.
        Set<Long> dimIdForlogSet = new HashSet<>(8);
        Set<String> roleIdForlogSet = new HashSet<>(8);

        Map<String, Object> map = new HashMap<>(8);
        map.put("dimTypeForlogSet", dimTypeForlogSet);
        map.put("dimIdForlogSet", dimIdForlogSet);
        map.put("roleIdForlogSet", roleIdForlogSet);

        // Parameter order for the insert: id, dimension id, group id, role id,
        // include-subordinates flag, dimension type, start time, end time.
        StringBuilder insertSql = new StringBuilder("insert into t_perm_usrgrprole(fid, fdimid, fusrgrpid, froleid, fincludesub, fdimtype, fstarttime, fendtime) ")
                .append("values (?,?,?,?,?,?,?,?)");
        map.put("insertSql", insertSql.toString());
        // Empty lists are stored up front so that save2DB can call isEmpty on them even when
        // nothing was edited.
        map.put("insertParamList", new ArrayList<Object[]>(1));

        // Update parameters are the three new values followed by the four keys in this order:
        // role, dimension id, dimension type, group.
        StringBuilder updateSql = new StringBuilder("update t_perm_usrgrprole set fincludesub = ? , fstarttime = ? , fendtime = ? ")
                .append(" where froleid = ? and fdimid = ? and fdimtype = ? and fusrgrpid = ? ");
        map.put("updateSql", updateSql.toString());
        map.put("updateParamList", new ArrayList<Object[]>(1));

        StringBuilder deleteSql = new StringBuilder("delete from t_perm_usrgrprole where froleid = ? and fdimid = ? and fdimtype = ? and fusrgrpid = ? ");
        map.put("deleteSql", deleteSql.toString());
        map.put("deleteParamList", new ArrayList<Object[]>(1));

        Map<String, String> loadedAndModifiedDataMap = getLoadedAndModifiedDataMap(view);
        Collection<String> values = loadedAndModifiedDataMap.values();
        if(!values.isEmpty()){
            List<DimUserEdit> dimUserEdits = new ArrayList<>(10);
            // Each cache value is a JSON list; blank values are skipped, and all lists are
            // flattened into one edit list.
            for (String value : values) {
                if(StringUtils.isEmpty(value)){
                    continue;
                }
                dimUserEdits.addAll(SerializationUtils.fromJsonStringToList(value, DimUserEdit.class));
            }
            int size = dimUserEdits.size();
            // One id is generated per edit of any status, but only inserts take one, so the rest
            // go unused.
            long[] ids = DB.genLongIds("t_perm_usrgrprole",size);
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
                // Example: edits [INSERT r1/10/org, DELETE r2/20/org] give one insert row with
                // ids[0] and one delete row [r2, 20, org, groupId]; an edit with another status
                // adds no SQL row.
                if(DimUserEdit.DataStatus.INSERT.equals(dataStatus)){
                    insertParamList.add(new Object[]{ids[index++], dimId, Long.valueOf(usrGrpId), roleId, includeSub, dimType,
                            startTime, endTime});
                }else if(DimUserEdit.DataStatus.UPDATE.equals(dataStatus)){
                    updateParamList.add(new Object[]{ includeSub, startTime, endTime, roleId,dimId, dimType, Long.valueOf(usrGrpId)});
                }else if(DimUserEdit.DataStatus.DELETE.equals(dataStatus)){
                    deleteParamList.add(new Object[]{roleId, dimId, dimType, Long.valueOf(usrGrpId)});
                }

                // Every edit, whatever its status, widens the log filters so that its row appears
                // in the before/after diff.
                dimTypeForlogSet.add(dimType);
                dimIdForlogSet.add(dimId);
                roleIdForlogSet.add(roleId);
            }
            map.put("insertParamList", insertParamList);
            map.put("updateParamList", updateParamList);
            map.put("deleteParamList", deleteParamList);
        }
        return map;
    }

    private Map<String,String> getLoadedAndModifiedDataMap(IFormView view){
        IPageCache pageCache = view.getPageCache();
        String json = pageCache.get(PGCACHE_LOADEDANDMODIFIEDDATAMAP);
        // When the cache has no entry, an empty map is written back to it and returned, so later
        // reads find a map there.
        if(StringUtils.isEmpty(json)){
            Map<String, String> map = new HashMap<>(8);
            pageCache.put(PGCACHE_LOADEDANDMODIFIEDDATAMAP, SerializationUtils.toJsonString(map));
            return map;
        }
        return SerializationUtils.fromJsonString(json, Map.class);
    }

    /**
     * 组装未加载但已删除数据的删除参数
     */
    private Map<String, Object> getNotLoadedButDelDataParam(String usrGrpId, IFormView view,String pageId) {
        //收集数据用于权限策略的日志
        Set<String> dimTypeForlogSet = new HashSet<>(8);
        Set<Long> dimIdForlogSet = new HashSet<>(8);
        Set<String> roleIdForlogSet = new HashSet<>(8);
        Map<String, Object> map = new HashMap<>(8);
        // An empty SQL string and an empty list are the defaults save2DB sees when nothing was
        // deleted before loading.
        map.put("deleteSql", "");
        map.put("deleteParamList", new ArrayList<>(1));
        map.put("dimTypeForlogSet", dimTypeForlogSet);
        map.put("dimIdForlogSet", dimIdForlogSet);
        map.put("roleIdForlogSet", roleIdForlogSet);
        String delDimIds = view.getPageCache().get(PGCACHE_NOTLOADEDBUTDEL_LEFTIDS);
        // Both a missing entry and an empty JSON array mean that no deletions were made.
        if (StringUtils.isEmpty(delDimIds) || Objects.equals("[]",delDimIds)) {
            return map;
        }
        List<String> delLeftIdsList = (List)SerializationUtils.fromJsonString(delDimIds, List.class);
        List<Object[]> deleteParamList = new ArrayList<Object[]>(delLeftIdsList.size());
        // dimType + dimId
        Set<String> delDimInfoStrSet = new HashSet<>(delLeftIdsList.size());
        for (String delLeftIds : delLeftIdsList) {
            String[] split = delLeftIds.split("\\$");
            // 进行切割后判断 角色主体和纬度主体区分删除
            if ("role".equals(split[0])) {
                // The role id segment is kept as a string, not parsed as a number, and becomes a
                // bind parameter in the role delete.
                roleIdForlogSet.add(split[1]);
                continue;
            }
            String dimType = split[0];
            Long dimId = Long.valueOf(split[1]);

            dimTypeForlogSet.add(dimType);
            dimIdForlogSet.add(dimId);
            delDimInfoStrSet.add(dimType + dimId);
        }
        // 查询该用户组下匹配维度的关系记录ID
        if (!CollectionUtils.isEmpty(delDimInfoStrSet)) {
            SqlBuilder sb = new SqlBuilder();
            sb.append("select CONCAT(fdimtype,fdimid) as res, fid ");
            sb.append("from t_perm_usrgrprole ");
            sb.append(" where fusrgrpid = ?", Long.valueOf(usrGrpId));
            // Type and id are filtered with two separate IN lists, which can also match cross
            // pairs such as "org" with id 200 when only "org100" and "dept200" were deleted; the
            // match on the concatenated result below drops those.
            if(!CollectionUtils.isEmpty(dimTypeForlogSet)){
                sb.appendIn(" and fdimtype ", dimTypeForlogSet.toArray());
            }
            if(!CollectionUtils.isEmpty(dimIdForlogSet)){
                sb.appendIn(" and fdimid ", dimIdForlogSet.toArray());
            }
            // Only ids are selected here; the delete itself is built as a separate SqlBuilder and
            // runs later inside the save transaction.
            Set<Long> delUsrGrpRoleIds = (Set)DB.query(DBRoute.basedata, sb, rs -> {
                Set<Long> result = new HashSet<Long>(10);
                while (rs.next()) {
                    String res = rs.getString("res");
                    if (delDimInfoStrSet.contains(res)) {
                        result.add(rs.getLong("fid"));
                    }
                }
                return result;
            });
            if (!delUsrGrpRoleIds.isEmpty()) {
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append("delete from t_perm_usrgrprole ");
                // All matched row ids go into one IN list, so the statement covers every deleted
                // dimension of this group.
                sqlBuilder.appendIn(" where fid ", delUsrGrpRoleIds.toArray());
                map.put("deleteSqlBuilder",sqlBuilder);
            }
        }

        // All role deletions become a single parameter row: the group id first, then one
        // placeholder per role.
        if(null != roleIdForlogSet && !roleIdForlogSet.isEmpty()) {
            // 角色ID通过占位符绑定
            StringBuilder roleIdStr = new StringBuilder();
            List<Object> deleteParams = new ArrayList<>(roleIdForlogSet.size() + 1);
            deleteParams.add(Long.valueOf(usrGrpId));
            for (String roleId : roleIdForlogSet) {
                roleIdStr.append("?,");
                deleteParams.add(roleId);
            }
            // Removes the trailing comma, so roles {r1, r2} give "froleid in (?,?)" with
            // parameters [groupId, r1, r2].
            roleIdStr.deleteCharAt(roleIdStr.length()-1);
            map.put("deleteSql", new StringBuilder("delete from t_perm_usrgrprole where fusrgrpid = ? and froleid in (").append(roleIdStr).append(")").toString());
            deleteParamList.add(deleteParams.toArray());
            map.put("deleteParamList", deleteParamList);
            return map;
        }
        return map;
    }

    /**
     * 轮询后台保存结果并反馈进度
     */
    private void cycle2GetDataSaveProgress(int progress, Future<Object> saveDataFuture, int target) throws ExecutionException {
        Object o = null;
        while (progress < target) {
            try {
                // An ExecutionException from the save is not caught in this loop and goes straight
                // up to dealMainBusi.
                o = saveDataFuture.get(500L, TimeUnit.MILLISECONDS);
                // A result of 1 means the callable finished, which ends the loop at once.
                if (1 == (Integer) o) {
                    progress = target;
                }
            }
            catch (InterruptedException e) {
                progress = dataSavingProgress(progress, target);
            }
            catch (TimeoutException e) {
                progress = dataSavingProgress(progress, target);
            }
        }
        // If progress reached the target before the save finished, this get has no timeout and
        // blocks until the save ends or fails.
        if (o == null || 1 != (Integer) o) {
            try {
                saveDataFuture.get();
            }
            catch (InterruptedException e) {
                log.info("UsrGrpAssignRoleMultiTask_cycle2GetDataSaveProgress saveDataFuture.get error:" + e.getMessage());
                this.wrapFeedBack(false, "errorNotice", ResManager.loadKDString("保存失败或终止操作:", "UsrGrpAssignRoleMultiTask_2", systemTypeFormplugin) + e.getMessage(), (Integer) null);
            }
        }
    }

    private int dataSavingProgress(int progress, int target) {
        String desc = ResManager.loadKDString("数据存储进行中，请稍后...", "UsrGrpAssignRoleMultiTask_7", systemTypeFormplugin);
        // Progress never rises above the target, so the bar stops at 98 while the loop keeps
        // waiting.
        if (progress < target) {
            ++progress;
        }
        feedbackProgress(progress, desc, (Integer)null);
        return progress;
    }

    /**
     * Sends a notice to the page as custom data; showTime is included only when given, as with the
     * 3000 used for the success message.
     */
    private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime) {
        Map<String, Object> result = new HashMap();
        result.put("success", success);
        result.put("msgType", msgType);
        result.put("msg", msg);
        if (null != showTime) {
            result.put("showTime", showTime);
        }
        this.feedbackCustomdata(result);
    }
}
