/*
 * Saves a role's assignments between user groups and dimensions, taken from an open form page, as
 * a background task and reports its progress back to that page. execute calls dealMainBusi, which
 * reads the page's role and page-cache entries and turns them into parameterised SQL for
 * t_perm_usrgrprole. It then hands the save to a shared pool while the task thread polls the job
 * and advances progress. Inside the job, the affected rows are read before and after save2DB, and
 * the difference drives busiAfterSave: cache clearing, license grants, the permission log and the
 * final notice.
 */
package kd.bos.permission.formplugin.task;

import com.fasterxml.jackson.databind.ObjectMapper;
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.model.UgRoleDim;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.model.LogOldDataRule;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.model.perm.DimUserEdit;
import kd.bos.permission.service.UserGroupService;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

public class RoleAssignUsrGrpMultiTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(RoleAssignUsrGrpMultiTask.class);
    /**
     * Static and sized to one thread, so save jobs submitted by task runs in the same process
     * execute one after another; the task thread itself only polls the returned future.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("RoleAssignUsrGrpMultiTask", 1);
    /**
     * Resource project name passed to ResManager.loadKDString with every localized message key in
     * this class.
     */
    private static String systemTypeFormplugin = "bos-permission-formplugin";
    private static final String ROLE = "role";
    /**
     * Page-cache key for a JSON list of "type$id" strings naming left-side entries deleted on the
     * page without being loaded; getNotLoadedButDelDataParam reads the same literal.
     */
    private static final String PGCACHE_NOTLOADEDBUTDEL_LEFTIDS = "pgcache_notLoadedButDel_LeftIds";
    /**
     * Page-cache key for a JSON map whose values are JSON arrays of DimUserEdit records describing
     * edited rows.
     */
    private static final String PGCACHE_LOADEDANDMODIFIEDDATAMAP = "pgcache_loadedAndModifiedDataMap";
    /**
     * Page-cache key for the batch-added pairs; keys look like "usrgrp$id..." or
     * "dimType$dimId...", and values are lists of "type$id" strings for the other side.
     */
    private static final String PGCACHE_BATCHADDDATAMAP = "pgcache_batchAddDataMap";
    private static final String PGCACHE_ISLEFTDIM = "pgcache_isleftdim";
    private static final String PGCACHE_DIMTABKEYS = "pgcache_dimtabkeys";
    /**
     * Open-ended expiry for batch-added rows; handleInsertParamListAndSave parses the same text
     * with the pattern yyyy-MM-dd HH:mm:ss.
     */
    private static final String ENDTIMECONST = "2999-12-31 23:59:59";

    /**
     * Entry point called by the scheduler. Progress starts at 0 and is reported as 98 when
     * dealMainBusi returns. Any exception from dealMainBusi, including the KDBizException it wraps
     * failures in, is logged and becomes an errorNotice: the localized prefix followed by the
     * exception message. If dealMainBusi returns early because no role is selected, its own error
     * notice is sent and this method still reports 98.
     */
    @Override
    public void execute(final RequestContext rc, final Map<String, Object> params) throws KDException {
        String desc = ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "RoleAssignUsrGrpMultiTask_0", systemTypeFormplugin, new Object[0]);
        feedbackProgress(0, desc, null);
        try {
            dealMainBusi(params);
            desc = ResManager.loadKDString("操作处理完毕，请等待页面加载...", "RoleAssignUsrGrpMultiTask_1", systemTypeFormplugin, new Object[0]);
            int progress = 98;
            feedbackProgress(progress, desc, null);
        }
        catch (Exception e) {
            RoleAssignUsrGrpMultiTask.log.error("RoleAssignUsrGrpMultiTask.execute error", (Throwable)e);
            wrapFeedBack(false, "errorNotice", ResManager.loadKDString("保存失败或终止操作:", "RoleAssignUsrGrpMultiTask_2", systemTypeFormplugin, new Object[0]) + e.getMessage(), null);
        }
    }

    /**
     * Parses the page state into SQL parameter maps while reporting progress 5, 15 and 25, then
     * collects the log scope from the batch-add map. It then submits the save and blocks in
     * cycle2GetDataSaveProgress until the job ends. The view is looked up by the pageId param in
     * the current session, so the page must still be open, and a role must be set on its model.
     */
    private void dealMainBusi(final Map<String, Object> params) {
        try {
            final String pageId = (String)params.get("pageId");
            final IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
            final IDataModel dataModel = view.getModel();
            final DynamicObject role = (DynamicObject)dataModel.getValue("role");
            if (null == role) {
                wrapFeedBack(false, "errorNotice", ResManager.loadKDString("请选择角色", "RoleAssignUsrGrpMultiTask_3", RoleAssignUsrGrpMultiTask.systemTypeFormplugin, new Object[0]), null);
                return;
            }
            final String roleId = role.getString("id");
            int progress = 5;
            feedbackProgress(progress, ResManager.loadKDString("界面数据获取完毕，准备进行解析...", "RoleAssignUsrGrpMultiTask_4", RoleAssignUsrGrpMultiTask.systemTypeFormplugin, new Object[0]), null);
            final Map<String, Object> notLoadedButDelDataParamMap = this.getNotLoadedButDelDataParam(roleId, view, pageId);
            progress = 15;
            feedbackProgress(progress, ResManager.loadKDString("界面信息解析中...", "RoleAssignUsrGrpMultiTask_5", RoleAssignUsrGrpMultiTask.systemTypeFormplugin, new Object[0]), null);
            final Map<String, Object> loadedAndModifiedDataParamMap = this.getLoadedAndModifiedDataParam(roleId, view, pageId);
            progress = 25;
            feedbackProgress(progress, ResManager.loadKDString("界面信息解析中...", "RoleAssignUsrGrpMultiTask_5", RoleAssignUsrGrpMultiTask.systemTypeFormplugin, new Object[0]), null);
            // These sets only gain entries when the permission log is enabled; they widen the
            // before and after snapshots so that batch-added rows fall inside their scope.
            final Set<String> dimType4log = new HashSet<String>(8);
            final Set<Long> dimId4log = new HashSet<Long>(8);
            final Set<Long> usrGrpId4log = new HashSet<Long>(8);
            if (PermCommonUtil.isEnablePermLog()) {
                final String jsonMap = (String)view.getPageCache().get("pgcache_batchAddDataMap");
                if (null != jsonMap && !StringUtils.isEmpty(jsonMap)) {
                    final Map<String, List<String>> batchAddDataMap = (Map<String, List<String>>)SerializationUtils.fromJsonString(jsonMap, Map.class);
                    if (null != batchAddDataMap && !batchAddDataMap.isEmpty()) {
                        final Set<String> keySet = batchAddDataMap.keySet();
                        for (final String key : keySet) {
                            // Left-side key, e.g. "usrgrp$7$8": every segment after the first is a
                            // user-group id, giving 7 and 8. A non-numeric segment makes
                            // Long.valueOf throw, which aborts the whole save.
                            if (key.contains("usrgrp$")) {
                                final String[] usrGrpSplit = key.split("\\$");
                                if (usrGrpSplit.length == 0) {
                                    continue;
                                }
                                for (int i = 1; i < usrGrpSplit.length; ++i) {
                                    final String usrGrpId = usrGrpSplit[i];
                                    usrGrpId4log.add(Long.valueOf(usrGrpId));
                                }
                            }
                            else {
                                // Right-side key, e.g. "bos_org$100$200": the first segment is the
                                // dimension type and the rest are dimension ids, giving type
                                // bos_org with ids 100 and 200.
                                final String[] dimSplit = key.split("\\$");
                                if (dimSplit.length == 0) {
                                    continue;
                                }
                                final String dimType = dimSplit[0];
                                dimType4log.add(dimType);
                                for (int i = 1; i < dimSplit.length; ++i) {
                                    final Long dimId = Long.valueOf(dimSplit[i]);
                                    dimId4log.add(dimId);
                                }
                            }
                        }
                    }
                }
            }
            // A stop requested while the page was being parsed is handled here, before any
            // database work is submitted.
            if (this.isStop()) {
                this.stop();
            }
            // The save runs on the pool thread while this thread only reports progress; the job
            // returns 1 on success, and cycle2GetDataSaveProgress tests for that value.
            final Future<Object> saveDataFuture = pool.submit(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // The log-scope sets from both parameter maps and from the batch-add parse are
                    // merged in place into the sets held by notLoadedButDelDataParamMap; the
                    // merged sets bound the before and after queries.
                    final Set<String> dimTypeForlogSet = (Set<String>)notLoadedButDelDataParamMap.get("dimTypeForlogSet");
                    dimTypeForlogSet.addAll((Set<String>)loadedAndModifiedDataParamMap.get("dimTypeForlogSet"));
                    dimTypeForlogSet.addAll((Set<String>)dimType4log);
                    final Set<Long> dimIdForlogSet = (Set<Long>)notLoadedButDelDataParamMap.get("dimIdForlogSet");
                    dimIdForlogSet.addAll((Set<Long>)loadedAndModifiedDataParamMap.get("dimIdForlogSet"));
                    dimIdForlogSet.addAll((Set<Long>)dimId4log);
                    final Set<Long> usrGrpIdForlogSet = (Set<Long>)notLoadedButDelDataParamMap.get("usrGrpIdForlogSet");
                    usrGrpIdForlogSet.addAll((Set<Long>)loadedAndModifiedDataParamMap.get("usrGrpIdForlogSet"));
                    usrGrpIdForlogSet.addAll((Set<Long>)usrGrpId4log);
                    // Snapshot of the role's group and dimension rows within the merged scope,
                    // taken before save2DB. The identical query afterwards gives afterList, and
                    // logCompareMutiThread turns the two lists into the add and del lists read by
                    // busiAfterSave.
                    final List<UgRoleDim> preList = UserGroupHelper.getPURList(Sets.newHashSet(new String[] { roleId }), (Set<String>)null, usrGrpIdForlogSet, dimIdForlogSet, dimTypeForlogSet, true);
                    save2DB(notLoadedButDelDataParamMap, loadedAndModifiedDataParamMap, pageId);
                    final List<UgRoleDim> afterList = UserGroupHelper.getPURList(Sets.newHashSet(new String[] { roleId }), (Set<String>)null, usrGrpIdForlogSet, dimIdForlogSet, dimTypeForlogSet, true);
                    final Map<String, Object> diffMap = UgRoleDim.logCompareMutiThread(preList, afterList);
                    RoleAssignUsrGrpMultiTask.this.busiAfterSave(roleId, diffMap, params);
                    return 1;
                }
            });
            // Progress resumes from 25 and is capped at 98, the same value execute reports on
            // completion.
            this.cycle2GetDataSaveProgress(progress, saveDataFuture, 98);
        }
        catch (Exception e) {
            RoleAssignUsrGrpMultiTask.log.error("RoleAssignUsrGrpMultiTask.dealMainBusi error", (Throwable)e);
            // Any failure, including an ExecutionException carrying an error from the save job,
            // reaches execute as a KDBizException that keeps only the original message.
            throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
        }
    }

    /**
     * Runs on the pool thread after the save2DB transaction has closed. The add and del lists
     * identify the affected user groups and roles. Their users lose cached login orgs and open
     * forms, users of added groups get licenses, and the permission log is written. All permission
     * caches are then cleared, and the success notice is sent, optionally naming dimension types
     * the role still has no assignment for.
     */
    private void busiAfterSave(final String roleId, final Map<String, Object> diffMap, final Map<String, Object> params) throws Exception {
        final Set<Long> changedUsrGrpIdSet = new HashSet<Long>(1);
        final Set<Long> lisenceUserIdSet = new HashSet<Long>(1);
        List<UgRoleDim> delList = new LinkedList<UgRoleDim>();
        List<UgRoleDim> addList = new LinkedList<UgRoleDim>();
        final Set<String> roleIds = new HashSet<String>(8);
        if (!CollectionUtils.isEmpty((Map)diffMap)) {
            delList = (List<UgRoleDim>)diffMap.get("del");
            addList = (List<UgRoleDim>)diffMap.get("add");
            if (null != addList && !addList.isEmpty()) {
                for (final UgRoleDim ugRoleDim : addList) {
                    roleIds.add(ugRoleDim.getRoleId());
                    final Long addUsrGrpId = ugRoleDim.getUsrGrpId();
                    changedUsrGrpIdSet.add(addUsrGrpId);
                    // Users are gathered for the license call below only from groups in the add
                    // list; groups that appear only in the del list contribute no users to it.
                    lisenceUserIdSet.addAll(UserGroupService.getUsersIdByUsrGrpId(addUsrGrpId));
                }
            }
            if (null != delList && !delList.isEmpty()) {
                for (final UgRoleDim ugRoleDim : delList) {
                    roleIds.add(ugRoleDim.getRoleId());
                    changedUsrGrpIdSet.add(ugRoleDim.getUsrGrpId());
                }
            }
        }
        if (!CollectionUtils.isEmpty((Collection)changedUsrGrpIdSet)) {
            // Users of every changed group, added or removed, lose their cached login orgs and,
            // further down, their open forms for the entities covered by the affected roles' data
            // rules.
            final Set<Long> changedUserIdList = UserGroupService.getUsersIdByUsrGrpIds((List)new ArrayList(changedUsrGrpIdSet));
            UserHasPermOrgCache.clearUserLoginOrgs((Set)changedUserIdList);
            List<Map<String, String>> appEntityAllList = new ArrayList<Map<String, String>>(16);
            if (!CollectionUtils.isEmpty((Collection)roleIds)) {
                final String langStr = RequestContext.get().getLang().name();
                final Set<String> appEntityAllSet = new HashSet<String>(16);
                // The data-rule model that is enabled decides where the app/entity pairs come
                // from: the old model gives one pair per rule from getOldDataRuleList, and the new
                // model gives a ready-made set of pairs per role.
                if (PermCommonUtil.hasEnableOldDataRule()) {
                    for (final String id : roleIds) {
                        final List<LogOldDataRule> oldDataRuleList = PermRoleLogHelper.getOldDataRuleList(id, langStr);
                        for (final LogOldDataRule oldDataRule : oldDataRuleList) {
                            appEntityAllSet.add(oldDataRule.getAppId() + "|" + oldDataRule.getEntityId());
                        }
                    }
                }
                else {
                    for (final String id : roleIds) {
                        final LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(id, langStr);
                        appEntityAllSet.addAll(newDataRule.getNewDRAppEntitySet());
                    }
                }
                if (!CollectionUtils.isEmpty((Collection)appEntityAllSet)) {
                    // each entry is "appId|entityId"
                    appEntityAllList = appEntityAllSet.stream().map(x -> {
                        // The limit of 2 keeps any further "|" inside the entity part; e.g.
                        // "app1|ent1" becomes a one-entry map app1 -> ent1.
                        final String[] split = x.split("\\|", 2);
                        final Map<String, String> map1 = new HashMap<String, String>(2);
                        map1.put(split[0], split[1]);
                        return map1;
                    }).collect(Collectors.toList());
                    PermCommonUtil.cancelShowForm((List)new ArrayList((Collection<?>)changedUserIdList), (List)appEntityAllList, false);
                }
            }
        }
        // License groups are derived from the apps and entities this role grants and are applied
        // to the users gathered from added groups; with no added groups the user list passed is
        // empty.
        final Map<String, List<String>> appEntity = PermissionServiceHelper.getAppEntityByRoleSet(Sets.newHashSet(new String[] { roleId }));
        LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj((List)new ArrayList(lisenceUserIdSet), (Map)appEntity);
        // A log entry is written only when logging is on and the diff holds additions or removals;
        // the diff, tagged with the current language, is serialised to JSON with Jackson and
        // compressed into diff_content.
        if (PermCommonUtil.isEnablePermLog() && !CollectionUtils.isEmpty((Map)diffMap) && (!CollectionUtils.isEmpty((Collection)delList) || !CollectionUtils.isEmpty((Collection)addList))) {
            final String opbtn = ConstantsHelper.getSave();
            diffMap.put("langStr", RequestContext.get().getLang().name());
            this.commRoleAssignUsrGrpMulti2PermLog("baritem_save", opbtn, StrUtil.compress(new ObjectMapper().writeValueAsString(diffMap)), params);
        }
        PermissionServiceHelper.clearAllCache();
        // The warning about unassigned dimension types is only worked out when isSingleOrg reports
        // false; otherwise the plain 3000 ms success notice at the end is sent.
        if (!PermFormCommonUtil.isSingleOrg("bos_org")) {
            final Set<String> roleIdSet = new HashSet<String>(1);
            roleIdSet.add(roleId);
            final Map<String, Set<String>> roleDimTypeSetMap = (Map<String, Set<String>>)PermRoleHelper.getRoleDimTypeSetMap((Set)roleIdSet, false, true);
            final Set<String> roleHasDimTypes = (Set<String>)roleDimTypeSetMap.get(roleId);
            if (roleHasDimTypes != null && !roleHasDimTypes.isEmpty()) {
                // Dimension types this role already has group rows for, limited to control types
                // whose fsystreefilter is '1'.
                final String sql = "select distinct ugr.fdimtype from t_perm_usrgrprole ugr join t_perm_ctrltype ct on (ugr.fdimtype = ct.fbizobjectid and ct.fsystreefilter = '1') where ugr.froleid = ?";
                final List<String> roleAssignDimTypes = (List<String>)DB.query(DBRoute.permission, sql, new Object[] { roleId }, resultSet -> {
                    final List<String> result2 = new ArrayList<String>(10);
                    while (resultSet.next()) {
                        result2.add(resultSet.getString("fdimtype"));
                    }
                    return result2;
                });
                // What remains are types the role uses but has no group assigned for, and
                // bos_objecttype is dropped from it. E.g. role types {bos_org, bos_objecttype, X}
                // with rows only for bos_org leave {X}. roleHasDimTypes is the set taken from the
                // returned map, so it is changed in place.
                roleAssignDimTypes.forEach(roleHasDimTypes::remove);
                roleHasDimTypes.remove("bos_objecttype");
                if (roleHasDimTypes.isEmpty()) {
                    wrapFeedBack(true, "successNotice", ResManager.loadKDString("保存成功。", "RoleAssignUsrGrpMultiTask_7", "bos-permission-formplugin", new Object[0]), 3000);
                    return;
                }
                // Each name is wrapped in Chinese quotes and followed by a full-width comma, e.g.
                // “A”，“B”，, and the trailing comma is removed before formatting. If no
                // control-type record matches, the plain success notice is sent instead.
                final StringBuilder dontAssignDimType = new StringBuilder();
                final DynamicObjectCollection dimTypeObjCol = QueryServiceHelper.query("perm_ctrltype", "name", new QFilter[] { new QFilter("bizobjectid", "in", roleHasDimTypes) });
                for (final DynamicObject dimTypeObj : dimTypeObjCol) {
                    dontAssignDimType.append("“").append(dimTypeObj.getString("name")).append("”，");
                }
                if (dontAssignDimType.length() == 0) {
                    wrapFeedBack(true, "successNotice", ResManager.loadKDString("保存成功。", "RoleAssignUsrGrpMultiTask_7", "bos-permission-formplugin", new Object[0]), 3000);
                    return;
                }
                dontAssignDimType.deleteCharAt(dontAssignDimType.length() - 1);
                // The warning is shown for 8000 ms, against 3000 ms for the plain success notice.
                wrapFeedBack(true, "successNotice", ResManager.loadKDString("保存成功。存在未授权的权限类型：%s。如不授权则会影响权限类型对应内容不可使用，请关注。", "RoleAssignUsrGrpMultiTask_6", "bos-permission-formplugin", new Object[] { dontAssignDimType.toString() }), 8000);
                return;
            }
        }
        wrapFeedBack(true, "successNotice", ResManager.loadKDString("保存成功。", "RoleAssignUsrGrpMultiTask_7", "bos-permission-formplugin", new Object[0]), 3000);
    }

    /**
     * Builds one permission-log record from the task params (role id, number and name, app, form,
     * operator, org and client fields) and passes it to BDLogHelper. Any exception inside the try,
     * such as from a missing oper_id or oper_org_id where toString throws, or from an unknown
     * appId, is caught and logged with the role number, so it does not fail the save.
     */
    private void commRoleAssignUsrGrpMulti2PermLog(final String op, final String opbtn, final String diffContent, final Map<String, Object> params) {
        final String opItemNumber = (String)params.get("roleNumber");
        try {
            final String opItemId = (String)params.get("roleId");
            final String opItemName = (String)params.get("roleName");
            final String appId = (String)params.get("appId");
            final String formNum = (String)params.get("formNum");
            // cloud_id comes from the app named by the appId param, while app_id in the record is
            // resolved from the form number.
            final String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
            final String pageId = (String)params.get("pageId");
            final IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
            Boolean.parseBoolean(view.getPageCache().get("pgcache_isleftdim"));
            final Map<String, Object> map = new HashMap<String, Object>(20);
            map.put("number", PermLogUtil.getPermLogFnumber());
            map.put("busi_from", kd.bos.permission.log.helper.ConstantsHelper.getCommonRoleAssignorguserBusifrom(formNum));
            // busi_type falls back to an empty string when no log business type is found for the
            // key.
            final PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("common_role_assigndimusrgrp");
            map.put("busi_type", (permLogBusiType == null) ? "" : permLogBusiType.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", BizAppServiceHelp.getAppIdByFormNum(formNum));
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.task.RoleAssignUsrGrpMultiTask.commRoleAssignUsrGrpMulti2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);
            map.put("diff_content", diffContent);
            map.put("oper_id", Long.parseLong(params.get("oper_id").toString()));
            map.put("oper_org_id", Long.parseLong(params.get("oper_org_id").toString()));
            map.put("oper_time", TimeServiceHelper.now());
            map.put("client_type", params.get("client_type"));
            map.put("client_ip", params.get("client_ip"));
            map.put("client_name", params.get("client_name"));
            final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            list.add(map);
            final BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        }
        catch (Exception e) {
            RoleAssignUsrGrpMultiTask.log.error("RoleAssignUsrGrpMultiTask.commRoleAssignUsrGrpMulti2PermLog error, opItemNumber:{}", (Object)opItemNumber, (Throwable)e);
        }
    }

    /**
     * Applies every prepared change inside one transaction in a fixed order: not-loaded deletes
     * first, then inserts, updates and deletes from edited rows, then batch-added pairs. Each step
     * is skipped when its parameter list is empty, and both parameter builders seed empty lists
     * for that check. Any exception marks the transaction for rollback and is rethrown as a
     * KDBizException, so the batch-add inserts are undone along with the rest.
     */
    private static void save2DB(final Map<String, Object> notLoadedButDelDataParamMap, final Map<String, Object> loadedAndModifiedDataParamMap, final String pageId) {
        try (final TXHandle txHandle = TX.required()) {
            try {
                final List<Object[]> notLoadedButDelDataParamList = (List<Object[]>)notLoadedButDelDataParamMap.get("deleteParamList");
                // deleteParamList is non-empty only when user groups were queued for deletion;
                // otherwise the fid-based builder is used, which is present only when matching
                // dimension rows were found.
                if (!notLoadedButDelDataParamList.isEmpty()) {
                    final String notLoadedButDelDataSql = (String)notLoadedButDelDataParamMap.get("deleteSql");
                    DB.executeBatch(DBRoute.permission, notLoadedButDelDataSql, (List)notLoadedButDelDataParamList);
                }
                else if (notLoadedButDelDataParamMap.get("deleteSqlBuilder") != null) {
                    DB.execute(DBRoute.permission, (SqlBuilder)notLoadedButDelDataParamMap.get("deleteSqlBuilder"));
                }
                final List<Object[]> insertParamList = (List<Object[]>)loadedAndModifiedDataParamMap.get("insertParamList");
                if (!insertParamList.isEmpty()) {
                    final String insertSql = (String)loadedAndModifiedDataParamMap.get("insertSql");
                    DB.executeBatch(DBRoute.permission, insertSql, (List)insertParamList);
                }
                final List<Object[]> updateParamList = (List<Object[]>)loadedAndModifiedDataParamMap.get("updateParamList");
                if (!updateParamList.isEmpty()) {
                    final String updateSql = (String)loadedAndModifiedDataParamMap.get("updateSql");
                    DB.executeBatch(DBRoute.permission, updateSql, (List)updateParamList);
                }
                final List<Object[]> deleteParamList = (List<Object[]>)loadedAndModifiedDataParamMap.get("deleteParamList");
                if (!deleteParamList.isEmpty()) {
                    final String deleteSql = (String)loadedAndModifiedDataParamMap.get("deleteSql");
                    DB.executeBatch(DBRoute.permission, deleteSql, (List)deleteParamList);
                }
                // This static method receives only the page id, so the role is read again from the
                // session view; saveBatchAddData runs inside the same transaction as the
                // statements above.
                final IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
                final IDataModel dataModel = view.getModel();
                final DynamicObject role = (DynamicObject)dataModel.getValue("role");
                final String roleId = role.getString("id");
                saveBatchAddData(roleId, view);
            }
            catch (Exception e) {
                txHandle.markRollback();
                RoleAssignUsrGrpMultiTask.log.error("RoleAssignUsrGrpMultiTask.save2DB error", (Throwable)e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
            }
        }
    }

    /**
     * Routes each batch-add entry by its key: keys containing "usrgrp$" go to saveUsrGrpLeft, and
     * all others go to saveUsrGrpRight. A missing or empty cache entry, an empty map, and null or
     * empty value lists are skipped without writing anything.
     */
    private static void saveBatchAddData(final String roleId, final IFormView view) {
        final String jsonMap = (String)view.getPageCache().get("pgcache_batchAddDataMap");
        if (null == jsonMap || StringUtils.isEmpty(jsonMap)) {
            return;
        }
        final Map<String, List<String>> batchAddDataMap = (Map<String, List<String>>)SerializationUtils.fromJsonString(jsonMap, Map.class);
        if (null == batchAddDataMap || batchAddDataMap.isEmpty()) {
            return;
        }
        for (final Map.Entry<String, List<String>> entry : batchAddDataMap.entrySet()) {
            final String key = entry.getKey();
            final List<String> value = entry.getValue();
            if (null != value) {
                if (value.isEmpty()) {
                    continue;
                }
                if (key.contains("usrgrp$")) {
                    saveUsrGrpLeft(roleId, key, value);
                }
                else {
                    saveUsrGrpRight(roleId, key, value);
                }
            }
        }
    }

    /**
     * Expands a dimension-side entry into "dimType$dimId$usrGrpId" strings, one for each dimension
     * id and value, then inserts only those not already stored for the role. E.g. key
     * "bos_org$100$200" with value ["usrgrp$7"] gives bos_org$100$7 and bos_org$200$7. Each value
     * must hold the user-group id as its second $ segment.
     */
    private static void saveUsrGrpRight(final String roleId, final String key, final List<String> value) {
        final String[] dimSplit = key.split("\\$");
        if (dimSplit.length == 0) {
            return;
        }
        final Set<String> queryDBDimTypeSet = new HashSet<String>(8);
        final Set<Long> queryDBDimIdSet = new HashSet<Long>(8);
        final Set<Long> queryDBUsrGrpIdSet = new HashSet<Long>(8);
        final Set<String> dimUsrGrpStrSet = new HashSet<String>(8);
        final String dimType = dimSplit[0];
        queryDBDimTypeSet.add(dimType);
        for (int i = 1; i < dimSplit.length; ++i) {
            // flush the collected rows once the batch grows too large
            if (dimUsrGrpStrSet.size() > 1000000) {
                // Existing rows are looked up with the collected type, dimension and group ids,
                // and the set difference keeps only the pairs missing from the database.
                final Set<String> dbDimUsrGrpStrSet = UserGroupService.getDimUsrGrpStrSet(Sets.newHashSet(new String[] { roleId }), queryDBDimTypeSet, queryDBDimIdSet, queryDBUsrGrpIdSet, false);
                final Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference((Set)dimUsrGrpStrSet, (Set)dbDimUsrGrpStrSet);
                handleInsertParamListAndSave(roleId, dbNotExistsDimUserSet);
                // The difference is a live view over dimUsrGrpStrSet, so it is fully inserted
                // before the sets are cleared; the type set is kept because every string here
                // shares the one type from the key.
                dimUsrGrpStrSet.clear();
                queryDBDimIdSet.clear();
                queryDBUsrGrpIdSet.clear();
            }
            final Long dimId = Long.valueOf(dimSplit[i]);
            queryDBDimIdSet.add(dimId);
            for (final String v : value) {
                final String usrGrpId = v.split("\\$")[1];
                queryDBUsrGrpIdSet.add(Long.valueOf(usrGrpId));
                dimUsrGrpStrSet.add(dimType + "$" + dimId + "$" + usrGrpId);
            }
        }
        // Final flush for what was collected after the last threshold check; when nothing was
        // flushed earlier, this is the only lookup and insert.
        final Set<String> dbDimUsrGrpStrSet2 = UserGroupService.getDimUsrGrpStrSet(Sets.newHashSet(new String[] { roleId }), queryDBDimTypeSet, queryDBDimIdSet, queryDBUsrGrpIdSet, false);
        final Sets.SetView<String> dbNotExistsDimUserSet2 = Sets.difference((Set)dimUsrGrpStrSet, (Set)dbDimUsrGrpStrSet2);
        handleInsertParamListAndSave(roleId, dbNotExistsDimUserSet2);
    }

    /**
     * Mirror of saveUsrGrpRight for a user-group-side entry: each group id in the key is paired
     * with every "dimType$dimId" value. E.g. key "usrgrp$7$8" with value ["bos_org$100"] gives
     * bos_org$100$7 and bos_org$100$8, in the type, dimension, group order that
     * handleInsertParamListAndSave parses.
     */
    private static void saveUsrGrpLeft(final String roleId, final String key, final List<String> value) {
        final String[] usrGrpSplit = key.split("\\$");
        if (usrGrpSplit.length == 0) {
            return;
        }
        final Set<String> queryDBDimTypeSet = new HashSet<String>(8);
        final Set<Long> queryDBDimIdSet = new HashSet<Long>(8);
        final Set<Long> queryDBUsrGrpIdSet = new HashSet<Long>(8);
        final Set<String> dimUsrGrpStrSet = new HashSet<String>(8);
        for (int i = 1; i < usrGrpSplit.length; ++i) {
            // flush the collected rows once the batch grows too large
            if (dimUsrGrpStrSet.size() > 1000000) {
                final Set<String> dbDimUsrGrpStrSet = UserGroupService.getDimUsrGrpStrSet(Sets.newHashSet(new String[] { roleId }), queryDBDimTypeSet, queryDBDimIdSet, queryDBUsrGrpIdSet, false);
                final Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference((Set)dimUsrGrpStrSet, (Set)dbDimUsrGrpStrSet);
                handleInsertParamListAndSave(roleId, dbNotExistsDimUserSet);
                // Only the pair, dimension-id and group-id sets are cleared after the live
                // difference has been consumed; the type set keeps accumulating across rounds.
                dimUsrGrpStrSet.clear();
                queryDBDimIdSet.clear();
                queryDBUsrGrpIdSet.clear();
            }
            final String usrGrpId = usrGrpSplit[i];
            queryDBUsrGrpIdSet.add(Long.valueOf(usrGrpId));
            for (final String v : value) {
                dimUsrGrpStrSet.add(v + "$" + usrGrpId);
                final String[] split = v.split("\\$");
                queryDBDimTypeSet.add(split[0]);
                queryDBDimIdSet.add(Long.valueOf(split[1]));
            }
        }
        final Set<String> dbDimUsrGrpStrSet2 = UserGroupService.getDimUsrGrpStrSet(Sets.newHashSet(new String[] { roleId }), queryDBDimTypeSet, queryDBDimIdSet, queryDBUsrGrpIdSet, false);
        final Sets.SetView<String> dbNotExistsDimUserSet2 = Sets.difference((Set)dimUsrGrpStrSet, (Set)dbDimUsrGrpStrSet2);
        handleInsertParamListAndSave(roleId, dbNotExistsDimUserSet2);
    }

    /**
     * Inserts one t_perm_usrgrprole row for each "dimType$dimId$usrGrpId" string. Ids come from a
     * block generated for exactly the set's size, and the end time is fixed at 2999-12-31
     * 23:59:59. This insert does not set the start time or include-sub. E.g. bos_org$100$7 becomes
     * (newId, 100, 7, roleId, bos_org, endTime).
     */
    private static void handleInsertParamListAndSave(final String roleId, final Sets.SetView<String> dbNotExistsDimUsrGrpSet) {
        final int size = dbNotExistsDimUsrGrpSet.size();
        final long[] ids = DB.genLongIds("t_perm_usrgrprole", size);
        final Date defalueEndTime = DateUtil.toDate("2999-12-31 23:59:59", "yyyy-MM-dd HH:mm:ss");
        int index = 0;
        final List<Object[]> insertParamList = new ArrayList<Object[]>(size);
        for (final String dimUser : dbNotExistsDimUsrGrpSet) {
            final String[] split = dimUser.split("\\$");
            final long dimId = Long.parseLong(split[1]);
            final long usrGrpId = Long.parseLong(split[2]);
            insertParamList.add(new Object[] { ids[index++], dimId, usrGrpId, roleId, split[0], defalueEndTime });
        }
        final String batchAddInsertSql = "insert into t_perm_usrgrprole(fid, fdimid, fusrgrpid, froleid, fdimtype,fendtime) values (?,?,?,?,?,?)";
        DB.executeBatch(DBRoute.permission, batchAddInsertSql, (List)insertParamList);
    }

    /**
     * Turns the edited rows cached on the page into insert, update and delete parameter lists for
     * t_perm_usrgrprole. It also collects the type, dimension and group ids touched, which widen
     * the log snapshot. The map always holds all three SQL strings and lists, with empty lists
     * when nothing was edited, so save2DB can test them without null checks.
     */
    private Map<String, Object> getLoadedAndModifiedDataParam(final String roleId, final IFormView view, final String pageId) {
        final Set<String> dimTypeForlogSet = new HashSet<String>(8);
        final Set<Long> dimIdForlogSet = new HashSet<Long>(8);
        final Set<Long> usrGrpIdForlogSet = new HashSet<Long>(8);
        final Map<String, Object> map = new HashMap<String, Object>(8);
        map.put("dimTypeForlogSet", dimTypeForlogSet);
        map.put("dimIdForlogSet", dimIdForlogSet);
        map.put("usrGrpIdForlogSet", usrGrpIdForlogSet);
        final StringBuilder insertSql = new StringBuilder("insert into t_perm_usrgrprole(fid, fdimid, fusrgrpid, froleid, fincludesub,  fdimtype, fstarttime, fendtime) ");
        insertSql.append("values (?,?,?,?,?,?,?,?)");
        map.put("insertSql", insertSql.toString());
        map.put("insertParamList", new ArrayList(1));
        final StringBuilder updateSql = new StringBuilder("update t_perm_usrgrprole set fincludesub = ? , fstarttime = ? , fendtime = ? ");
        updateSql.append(" where froleid = ? and fdimid = ? and fdimtype = ? and fusrgrpid = ? ");
        map.put("updateSql", updateSql.toString());
        map.put("updateParamList", new ArrayList(1));
        final StringBuilder deleteSql = new StringBuilder("delete from t_perm_usrgrprole where froleid = ? and fdimid = ? and fdimtype = ? and fusrgrpid = ? ");
        map.put("deleteSql", deleteSql.toString());
        map.put("deleteParamList", new ArrayList(1));
        final Map<String, String> loadedAndModifiedDataMap = this.getLoadedAndModifiedDataMap(view);
        final Collection<String> values = loadedAndModifiedDataMap.values();
        if (!values.isEmpty()) {
            final List<DimUserEdit> dimUserEdits = new ArrayList<DimUserEdit>(10);
            for (final String value : values) {
                if (StringUtils.isEmpty(value)) {
                    continue;
                }
                dimUserEdits.addAll(SerializationUtils.fromJsonStringToList(value, DimUserEdit.class));
            }
            final int size = dimUserEdits.size();
            // One id is generated per edit, but only INSERT records consume one; index advances
            // only on inserts, so it stays within the generated range.
            final long[] ids = DB.genLongIds("t_perm_usrgrprole", size);
            int index = 0;
            final List<Object[]> insertParamList = new ArrayList<Object[]>(size);
            final List<Object[]> updateParamList = new ArrayList<Object[]>(size);
            final List<Object[]> deleteParamList = new ArrayList<Object[]>(size);
            for (final DimUserEdit dimUserEdit : dimUserEdits) {
                final DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
                final Long dimId = dimUserEdit.getDimId();
                final Long usrGrpId = dimUserEdit.getUsrGrpId();
                final Boolean includeSub = dimUserEdit.getIncludeSub();
                final String dimType = dimUserEdit.getDimType();
                final Date startTime = dimUserEdit.getStartTime();
                final Date endTime = dimUserEdit.getEndTime();
                if (DimUserEdit.DataStatus.INSERT.equals(dataStatus)) {
                    // Parameter order follows the placeholders of insertSql; the update array puts
                    // the SET columns first and then the WHERE columns roleid, dimid, dimtype,
                    // usrgrpid, and the delete array uses that WHERE order.
                    insertParamList.add(new Object[] { ids[index++], dimId, usrGrpId, roleId, includeSub, dimType, startTime, endTime });
                }
                else if (DimUserEdit.DataStatus.UPDATE.equals(dataStatus)) {
                    updateParamList.add(new Object[] { includeSub, startTime, endTime, roleId, dimId, dimType, usrGrpId });
                }
                else if (DimUserEdit.DataStatus.DELETE.equals(dataStatus)) {
                    deleteParamList.add(new Object[] { roleId, dimId, dimType, usrGrpId });
                }
                // Every edit adds its ids to the log scope, whatever its status, including records
                // with a status other than the three handled above.
                dimTypeForlogSet.add(dimType);
                dimIdForlogSet.add(dimId);
                usrGrpIdForlogSet.add(usrGrpId);
            }
            map.put("insertParamList", insertParamList);
            map.put("updateParamList", updateParamList);
            map.put("deleteParamList", deleteParamList);
        }
        return map;
    }

    /**
     * Returns the cached map of edited-row JSON; when nothing is stored yet, it seeds the cache
     * with an empty JSON map and returns an empty map.
     */
    private Map<String, String> getLoadedAndModifiedDataMap(final IFormView view) {
        final IPageCache pageCache = view.getPageCache();
        final String json = (String)pageCache.get("pgcache_loadedAndModifiedDataMap");
        if (StringUtils.isEmpty(json)) {
            final Map<String, String> map = new HashMap<String, String>(8);
            pageCache.put("pgcache_loadedAndModifiedDataMap", SerializationUtils.toJsonString((Object)map));
            return map;
        }
        return (Map<String, String>)SerializationUtils.fromJsonString(json, Map.class);
    }

    /**
     * Builds the deletes for left-side entries removed on the page without being loaded. A cached
     * "usrgrp$7" queues removal of all the role's rows for group 7. A cached "bos_org$100" has its
     * rows looked up and deleted by fid. deleteSql defaults to an empty string and deleteParamList
     * to an empty list, so with nothing cached save2DB skips both deletes.
     */
    private Map<String, Object> getNotLoadedButDelDataParam(final String roleId, final IFormView view, final String pageId) {
        final Set<String> dimTypeForlogSet = new HashSet<String>(8);
        final Set<Long> dimIdForlogSet = new HashSet<Long>(8);
        final Set<Long> usrGrpIdForlogSet = new HashSet<Long>(8);
        final Map<String, Object> map = new HashMap<String, Object>(8);
        map.put("deleteSql", "");
        map.put("deleteParamList", new ArrayList(1));
        map.put("dimTypeForlogSet", dimTypeForlogSet);
        map.put("dimIdForlogSet", dimIdForlogSet);
        map.put("usrGrpIdForlogSet", usrGrpIdForlogSet);
        final String delDimIds = (String)view.getPageCache().get("pgcache_notLoadedButDel_LeftIds");
        if (StringUtils.isEmpty(delDimIds) || Objects.equals("[]", delDimIds)) {
            return map;
        }
        final List<String> delLeftIdsList = (List<String>)SerializationUtils.fromJsonString(delDimIds, List.class);
        final List<Object[]> deleteParamList = new ArrayList<Object[]>(delLeftIdsList.size());
        final Set<String> delDimInfoStrSet = new HashSet<String>(delLeftIdsList.size());
        for (final String delLeftIds : delLeftIdsList) {
            final String[] split = delLeftIds.split("\\$");
            if ("usrgrp".equals(split[0])) {
                usrGrpIdForlogSet.add(Long.valueOf(split[1]));
            }
            else {
                final String dimType = split[0];
                final Long dimId = Long.valueOf(split[1]);
                dimTypeForlogSet.add(dimType);
                dimIdForlogSet.add(dimId);
                // Built without a separator to match CONCAT(fdimtype,fdimid) in the query below,
                // e.g. bos_org and 100 give bos_org100.
                delDimInfoStrSet.add(dimType + dimId);
            }
        }
        if (!CollectionUtils.isEmpty((Collection)delDimInfoStrSet)) {
            final SqlBuilder sb = new SqlBuilder();
            sb.append("select CONCAT(fdimtype,fdimid) as res, fid ", new Object[0]);
            sb.append("from t_perm_usrgrprole ", new Object[0]);
            sb.append(" where froleid = ?", new Object[] { roleId });
            if (!CollectionUtils.isEmpty((Collection)dimTypeForlogSet)) {
                sb.appendIn(" and fdimtype ", dimTypeForlogSet.toArray());
            }
            if (!CollectionUtils.isEmpty((Collection)dimIdForlogSet)) {
                sb.appendIn(" and fdimid ", dimIdForlogSet.toArray());
            }
            // The IN filters on type and id are independent, so they can also return cross
            // combinations such as type A with B's id; the in-memory check against
            // delDimInfoStrSet keeps only the exact pairs that were deleted.
            final Set<Long> delUsrGrpRoleIds = (Set<Long>)DB.query(DBRoute.basedata, sb, rs -> {
                final Set<Long> result = new HashSet<Long>(10);
                while (rs.next()) {
                    final String res = rs.getString("res");
                    if (delDimInfoStrSet.contains(res)) {
                        result.add(rs.getLong("fid"));
                    }
                }
                return result;
            });
            if (!delUsrGrpRoleIds.isEmpty()) {
                final SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append("delete from t_perm_usrgrprole ", new Object[0]);
                sqlBuilder.appendIn(" where fid ", delUsrGrpRoleIds.toArray());
                map.put("deleteSqlBuilder", sqlBuilder);
            }
        }
        if (null == usrGrpIdForlogSet || usrGrpIdForlogSet.isEmpty()) {
            return map;
        }
        final List<String> usrGrpIdList = usrGrpIdForlogSet.stream().map(String::valueOf).collect(Collectors.toList());
        final String usrGrpIdStr = String.join(",", usrGrpIdList);
        // Group ids are Long values joined into the statement text, e.g. 7 and 8 give fusrgrpid in
        // (7,8); the single parameter row binds only the role id, so executeBatch runs the delete
        // once.
        map.put("deleteSql", new StringBuilder("delete from t_perm_usrgrprole where froleid = ? and fusrgrpid in (").append(usrGrpIdStr).append(")").toString());
        deleteParamList.add(new Object[] { roleId });
        map.put("deleteParamList", deleteParamList);
        return map;
    }

    /**
     * Waits for the save job in 500 ms slices, and each timeout or interrupt moves progress up by
     * one toward target. From 25 with target 98 that is 73 steps, about 36 seconds. After that the
     * loop ends even if the job is still running, and the untimed get below waits for it. An
     * ExecutionException from either get leaves this method and is wrapped by dealMainBusi.
     */
    private void cycle2GetDataSaveProgress(final int progress, final Future<Object> saveDataFuture, final int target) throws ExecutionException {
        int progress2 = progress;
        Object o = null;
        while (progress2 < target) {
            try {
                o = saveDataFuture.get(500L, TimeUnit.MILLISECONDS);
                // A result of 1 from the job ends the loop at once.
                if (1 == (int)o) {
                    progress2 = target;
                }
            }
            catch (InterruptedException e) {
                progress2 = this.dataSavingProgress(progress2, target);
            }
            catch (TimeoutException e2) {
                progress2 = this.dataSavingProgress(progress2, target);
            }
        }
        // If the job finished inside the loop, nothing more happens; otherwise progress is already
        // at target and this call blocks until the job completes or throws.
        if (o == null || 1 != (int)o) {
            try {
                saveDataFuture.get();
            }
            catch (InterruptedException e3) {
                RoleAssignUsrGrpMultiTask.log.info("RoleAssignUsrGrpMultiTask_cycle2GetDataSaveProgress saveDataFuture.get error:" + e3.getMessage());
                this.wrapFeedBack(false, "errorNotice", ResManager.loadKDString("保存失败或终止操作:", "RoleAssignUsrGrpMultiTask_2", RoleAssignUsrGrpMultiTask.systemTypeFormplugin, new Object[0]) + e3.getMessage(), null);
            }
        }
    }

    /**
     * Posts the saving message with progress raised by one, never past target; e.g. 97 with target
     * 98 reports 98, and 98 stays at 98.
     */
    private int dataSavingProgress(final int progress, final int target) {
        final String desc = ResManager.loadKDString("数据存储进行中，请稍后...", "RoleAssignUsrGrpMultiTask_8", RoleAssignUsrGrpMultiTask.systemTypeFormplugin, new Object[0]);
        int progress2 = progress;
        if (progress < target) {
            ++progress2;
        }
        this.feedbackProgress(progress2, desc, null);
        return progress2;
    }

    /**
     * Sends a custom-data result to the page with the success flag, message type and text;
     * showTime is added only when given, and error notices pass null.
     */
    private void wrapFeedBack(final boolean success, final String msgType, final String msg, final Integer showTime) {
        final Map<String, Object> result = new HashMap<String, Object>();
        result.put("success", success);
        result.put("msgType", msgType);
        result.put("msg", msg);
        if (null != showTime) {
            result.put("showTime", showTime);
        }
        this.feedbackCustomdata(result);
    }
}
