/*
 * Saves one user's direct permission assignments as a background task, turning the before and
 * after snapshots held in the form's page cache into batched database writes. For every changed
 * dimension, dealMainBusi hands the original and current JSON to one prepare method per kind:
 * function permissions, field permissions, field schemes, and either old-style data permissions or
 * data rules. Each prepare method queues parameter rows, and a matching save method then writes
 * them inside a TX.required block. When permission logging is on, each category is read before and
 * after its save, and the differences go into one compressed log entry. Progress and the final
 * result go back to the page through feedbackProgress and feedbackCustomdata, including the ids
 * newly created per dimension.
 */
package kd.bos.permission.formplugin.task;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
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
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.DimNewDrWrapperHelper;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.helper.PermDirectLogHelper;
import kd.bos.permission.log.model.LogDimField;
import kd.bos.permission.log.model.LogDimFps;
import kd.bos.permission.log.model.LogDimFunc;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.model.perm.DimNewDrWrapper;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.UserFieldPermScheme;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.StringUtils;

public class UserDirectAssignPermMultiTask extends AbstractTask {


    /**
     * Shared logger for the task; failures are logged here before they are reported to the page or
     * rethrown.
     */
    private static final Log log = LogFactory.getLog(UserDirectAssignPermMultiTask.class);

    /**
     * Entry point called by the scheduler: it reports progress 0, runs the whole save, then
     * reports 98 and leaves the rest of the bar to the page. dealMainBusi already sends its own
     * errorNotice and rethrows. This catch therefore logs the failure and sends a second
     * errorNotice, with the termination prefix and the exception message.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        String desc = ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "UserDirectAssignPermMultiTask_0", "bos-permission-formplugin", new Object[0]);
        feedbackProgress(0, desc, null);
        try {
            dealMainBusi(params);
            desc = ResManager.loadKDString("操作处理完毕，请等待页面加载...", "UserDirectAssignPermMultiTask_1", "bos-permission-formplugin", new Object[0]);
            int progress = 98;
            feedbackProgress(progress, desc, null);

        } catch (Exception e) {
            // Nothing is rethrown from here, so the scheduler sees a normal return and the page
            // learns of the failure only through the custom feedback below.
            log.error("UserDirectAssignPermMultiTask.execute error", e);
            wrapFeedBack(false, "errorNotice", ResManager.loadKDString("保存失败或终止操作:", "UserDirectAssignPermMultiTask_2", "bos-permission-formplugin", new Object[0]) + e.getMessage(), null, null);
        }
    }

    /**
     * Runs the whole save for the user shown on the page identified by params "pageId". First it
     * parses the cached change sets into batch parameter lists. Then it writes function, field,
     * field-scheme and data permission or data-rule changes, in that order. After that it logs,
     * clears affected forms and reports success. Any exception is recorded in the operation log,
     * reported as an errorNotice and rethrown.
     */
    private void dealMainBusi(Map<String, Object> params) throws Exception {
        // The operator's id, written as fcreatorid on new field-scheme and data-rule rows.
        final long creator = RequestContext.get().getCurrUserId();
        String pageId = (String) params.get("pageId");
        // The view is fetched without plugins only to reach its page cache and data model; the
        // cached snapshots there are the sole source of what changed.
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
        IPageCache pageCache = view.getPageCache();
        IDataModel dataModel = view.getModel();
        DynamicObject user = (DynamicObject) dataModel.getValue("user");
        // Every row built below is scoped to this one user id.
        Long userId = user.getLong("id");
        try {
            String desc = ResManager.loadKDString("启动业务操作基本校验...", "UserDirectAssignPermMultiTask_3", "bos-permission-formplugin", new Object[0]);
            int progress = 2;
            feedbackProgress(progress, desc, null);
            // 获取授权时数据
            AssignPermCacheUtil assignPermCacheUtil = new AssignPermCacheUtil(pageCache);
            // Chooses the data branch for the whole run: true writes old-style data permissions
            // (t_perm_dataperm family), false writes data rules (t_perm_userdatarule family). This
            // parameter must be present, because unboxing a missing value fails.
            boolean hasEnableOldDataRule = (boolean) params.get("hasEnableOldDataRule");
            boolean enablePermLog = PermCommonUtil.isEnablePermLog();
            // 获取维度分配变化信息
            Map<String, Map<String, String>> dimAssignInfo = (Map<String, Map<String, String>>)
                    SerializationUtils.fromJsonString(pageCache.get("pgcache_user_assign_dim_info"), Map.class);
            // Called before the set getters below; its return value is not used here.
            assignPermCacheUtil.getDimInfoMap();
            // Change keys have the form "dimType|dimId", and they are what every per-kind map and
            // set below is keyed by.
            Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
            Set<String> addDimSet = assignPermCacheUtil.getAddDimSet();
            Set<String> removeDimSet = assignPermCacheUtil.getRemoveDimSet();
            Set<String> changeFieldPermDimSet = assignPermCacheUtil.getChangeFieldPermDimSet();
            Set<String> removeFieldPermDimSet = assignPermCacheUtil.getRemoveFieldPermDimSet();
            Set<String> changeDataPermDimSet = assignPermCacheUtil.getChangeDataPermDimSet();
            Set<String> removeDataPermDimSet = assignPermCacheUtil.getRemoveDataPermDimSet();
            Set<String> changeDataRuleDimSet = assignPermCacheUtil.getChangeDataRuleDimSet();
            Set<String> removeDataRuleDimSet = assignPermCacheUtil.getRemoveDataRuleDimSet();
            Set<String> changeFpsDimSet = assignPermCacheUtil.getChangeFpsDimSet();
            Set<String> removeFpsDimSet = assignPermCacheUtil.getRemoveFpsDimSet();

            // Original (at authorization time) and current snapshots are keyed by tree name; each
            // inner map goes from a "dimType|dimId" key to that dimension's JSON for the tree.
            Map<String, Map<String, String>> assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
            Map<String, String> oriFuncPerm = assignPermOriInfoMap.get("tree_funcperm");
            Map<String, String> oriFieldPerm = assignPermOriInfoMap.get("tree_fieldperm");
            Map<String, String> oriDataPerm = assignPermOriInfoMap.get("tree_dataperm");
            Map<String, String> oriDataRule = assignPermOriInfoMap.get("tree_datarule");

            Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
            Map<String, String> curFuncPerm = assignPermCurInfoMap.get("tree_funcperm");
            Map<String, String> curFieldPerm = assignPermCurInfoMap.get("tree_fieldperm");
            Map<String, String> curDataPerm = assignPermCurInfoMap.get("tree_dataperm");
            Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");

            // 功能权限数据定义
            // 新增权限批操作参数
            List<Object[]> addDimList = new ArrayList<>(100);
            // 删除权限批操作参数
            List<Object[]> delDimList = new ArrayList<>(100);
            // 修改是否下级参数
            List<Object[]> updateIncludeSubDim = new ArrayList<>(100);
            // 新增权限项参数
            List<Object[]> addDimPermDetailList = new ArrayList<>(100);
            // Entry ids of single function-permission detail rows to delete, resolved by a query
            // in prepareFucPermData because the cached snapshot has no entry ids.
            Set<String> delDimPermDetailEntryIdSet = new HashSet<>(100);

            // 字段权限数据定义
            // 字段权限：新增权限批操作参数
            List<Object[]> addFieldPermList = new ArrayList<>(100);
            // 字段权限：删除权限批操作参数
            List<Object[]> delFieldPermList = new ArrayList<>(100);
            // 字段权限：用户维度字段权限新增
            List<Object[]> addUserFieldPermList = new ArrayList<>(100);
            // 字段权限：修改是否下级参数
            List<Object[]> updateIncludeSubDimFieldPerm = new ArrayList<>(100);
            // 字段权限：新增权限项参数
            List<Object[]> addFieldPermDetailList = new ArrayList<>(100);
            // 字段权限：删除权限项参数
            List<Object[]> delFieldPermDetailList = new ArrayList<>(100);

            // 字段方案：删除权限批操作参数
            List<Object[]> delUserFpsList = new ArrayList<>(100);
            // 字段方案：修改是否下级参数
            List<Object[]> updateIncludeSubDimFps = new ArrayList<>(100);
            // 字段方案：删除、新增权限批操作参数
            List<Object[]> delUserFpsDetailList = new ArrayList<>(100);

            // Field-scheme insert rows; their "fid" and "fcreatetime" placeholders are filled in
            // saveFps.
            List<Object[]> addUserFpsDetailList = new ArrayList<>(100);

            // 数据权限数据定义
            // 数据权限：新增权限批操作参数
            List<Object[]> addDataPermList = new ArrayList<>(100);
            // 数据权限：删除权限批操作参数
            List<Object[]> delDataPermList = new ArrayList<>(100);
            // 数据权限：用户维度数据权限新增
            List<Object[]> addUserDataPermList = new ArrayList<>(100);
            // 数据权限：修改是否下级参数
            List<Object[]> updateIncludeSubDimDataPerm = new ArrayList<>(100);
            // 数据权限：新增权限项参数
            List<Object[]> addDataPermDetailList = new ArrayList<>(100);
            // 数据权限：删除权限项参数
            List<Object[]> delDataPermDetailList = new ArrayList<>(100);

            // 数据规则数据定义
            List<Object[]> delUserDataRuleList = new ArrayList<>(100);
            List<Object[]> updateIncludeSubDimDataRule = new ArrayList<>(100);
            List<Object[]> addUserDataRuleDetailList = new ArrayList<>(100);
            List<Object[]> delUserDataRuleDetailList = new ArrayList<>(100);
            List<Object[]> addUserBdDataRuleDetailList = new ArrayList<>(100);
            List<Object[]> delUserBdDataRuleDetailList = new ArrayList<>(100);

            // Returned to the page on success. For each tree it maps a "dimType|dimId" key to a
            // newly created id, or to " " when that dimension's permission record was deleted, so
            // the page can refresh its cached ids.
            Map<String, Map<String, String>> updateDimInfo = new HashMap<>(16);
            Map<String, String> newPermIdMap = new HashMap<>(16);
            updateDimInfo.put("tree_funcperm", newPermIdMap);
            Map<String, String> newFieldPermIdMap = new HashMap<>(16);
            updateDimInfo.put("tree_fieldperm", newFieldPermIdMap);
            Map<String, String> newDataPermIdMap = new HashMap<>(16);
            updateDimInfo.put("tree_dataperm", newDataPermIdMap);
            Map<String, String> newDataRuleIdMap = new HashMap<>(16);
            updateDimInfo.put("tree_datarule", newDataRuleIdMap);

            // App id to entity numbers that gained function permissions; it feeds the
            // license-group assignment after the function save.
            Map<String, Set<String>> appEntityTempMap = new HashMap<>(50);
            // Entries of the form "appId|entityNum" whose data permissions or rules change; the
            // forms for these are cancelled for the user at the end.
            Set<String> influenceEntity = new HashSet<>(100);

            // Collects every touched dimension id, both removed and changed, so the log snapshots
            // cover exactly those dimensions.
            Set<String> dimIdStrSet = new HashSet<>(dimDataChangeSet.size());
            for (String dimInfo : removeDimSet) {
                // 原始数据：维度类型|维度id|权限数据id
                String[] arr = dimInfo.split("\\|");
                dimIdStrSet.add(arr[1]);
                delDimList.add(new Object[]{arr[2]});
            }
            // Each removed field-permission entry is already a field-permission id, used as fid
            // for the detail and header deletes and as ffieldpermid for the user link delete.
            for (String userFieldPermId : removeFieldPermDimSet) {
                delFieldPermList.add(new Object[]{userFieldPermId});
            }

            StringBuilder sql = new StringBuilder();
            if (!CollectionUtils.isEmpty(removeFpsDimSet)) {
                for (String dimKey : removeFpsDimSet) {
                    String[] arr = dimKey.split("\\|");
                    String type = arr[0];
                    Long dimId = Long.valueOf(arr[1]);
                    // Row order matches the whole-dimension delete in saveFps: fuserid, fdimid,
                    // fdimtype.
                    delUserFpsList.add(new Object[]{userId, dimId, type});
                }
            }

            sql.setLength(0);
            if (!CollectionUtils.isEmpty(removeDataPermDimSet)) {
                StringBuilder userDataPermParam = new StringBuilder();
                for (String userDataPermId : removeDataPermDimSet) {
                    delDataPermList.add(new Object[]{userDataPermId});
                    // Builds a quoted IN list; for example ids 11 and 12 give "'11','12',", and
                    // the trailing comma is removed next.
                    userDataPermParam.append("'").append(userDataPermId).append("',");
                }

                userDataPermParam.deleteCharAt(userDataPermParam.length() - 1);
                // Runs before saveDataPerm deletes these rows, so the entities they covered are
                // still readable and can be added to influenceEntity.
                sql.append("select distinct fbizappid, fentitytypeid from t_perm_datapermentry where fid in (").append(userDataPermParam).append(") ");
                Set<String> dataPermInfluenceEntity = DB.query(DBRoute.permission, sql.toString(), rs -> {
                    Set<String> result = new HashSet<>(50);
                    while (rs.next()) {
                        String appId = rs.getString("fbizappid");
                        String entityNum1 = rs.getString("fentitytypeid");
                        result.add(appId + "|" + entityNum1);
                    }
                    return result;
                });
                influenceEntity.addAll(dataPermInfluenceEntity);
            }

            sql.setLength(0);
            if (!CollectionUtils.isEmpty(removeDataRuleDimSet)) {
                StringBuilder userDataRuleParam = new StringBuilder();
                for (String dimKey : removeDataRuleDimSet) {
                    String[] arr = dimKey.split("\\|");
                    String type = arr[0];
                    Long dimId = Long.valueOf(arr[1]);
                    // Row order matches the whole-dimension deletes in saveDataRule, which runs
                    // this same list against both the rule table and the property-rule table.
                    delUserDataRuleList.add(new Object[]{userId, dimId, type});
                    userDataRuleParam.append(dimId).append(",");
                }

                userDataRuleParam.deleteCharAt(userDataRuleParam.length() - 1);
                // Both rule tables are read before anything is deleted, so the affected app and
                // entity pairs are known before the rows disappear.
                sql.append("SELECT DISTINCT fappid, fentitynum FROM t_perm_userdatarule WHERE fuserid = ").append(userId)
                        .append(" AND fdimid IN (").append(userDataRuleParam).append(") ");
                Set<String> dataRuleInfluenceEntity = DB.query(DBRoute.permission, sql.toString(), rs -> {
                    Set<String> result = new HashSet<>(50);
                    while (rs.next()) {
                        String appId = rs.getString("fappid");
                        String entityNum1 = rs.getString("fentitynum");
                        result.add(appId + "|" + entityNum1);
                    }
                    return result;
                });
                influenceEntity.addAll(dataRuleInfluenceEntity);
                sql.setLength(0);
                sql.append("SELECT DISTINCT fappid, fentitynum FROM t_perm_userdatarule_prop WHERE fuserid = ").append(userId)
                        .append(" AND fdimid IN (").append(userDataRuleParam).append(") ");
                Set<String> dataRulePropInfluenceEntity = DB.query(DBRoute.permission, sql.toString(), rs -> {
                    Set<String> result = new HashSet<>(50);
                    while (rs.next()) {
                        String appId = rs.getString("fappid");
                        String entityNum1 = rs.getString("fentitynum");
                        result.add(appId + "|" + entityNum1);
                    }
                    return result;
                });
                influenceEntity.addAll(dataRulePropInfluenceEntity);
            }

            // Ids for new user-perm headers are reserved up front, one per added dimension. A
            // changed dimension with an empty user-perm id takes the next one through permIndex,
            // so such dimensions must not outnumber addDimSet, or the array index runs out.
            String[] userPermNewIds = new String[]{};
            int permIndex = 0;
            if (!CollectionUtils.isEmpty(addDimSet)) {
                userPermNewIds = DB.genStringIds("t_perm_userperm", addDimSet.size());
            }

            // Field-permission header and user-link ids are reserved per changed dimension. A pair
            // is consumed only when the dimension has no field-permission id yet, so some reserved
            // ids may go unused.
            int fieldPermIndex = 0, userFieldPermIndex = 0;
            String[] fieldPermNewIds = new String[]{}, userFieldPermNewIds = new String[]{};
            if (!CollectionUtils.isEmpty(changeFieldPermDimSet)) {
                fieldPermNewIds = DB.genStringIds("t_perm_fieldperm", changeFieldPermDimSet.size());
                userFieldPermNewIds = DB.genStringIds("t_perm_userfieldperm", changeFieldPermDimSet.size());
            }

            // Same scheme for data permissions; pairs are consumed only when prepareDataPermData
            // reports that a new header is needed.
            int dataPermIndex = 0, userDataPermIndex = 0;
            String[] dataPermNewIds = new String[]{}, userDataPermNewIds = new String[]{};
            if (!CollectionUtils.isEmpty(changeDataPermDimSet)) {
                dataPermNewIds = DB.genStringIds("t_perm_dataperm", changeDataPermDimSet.size());
                userDataPermNewIds = DB.genStringIds("t_perm_userdataperm", changeDataPermDimSet.size());
            }

            // Indexes every control type under both its business-object id and its number, each
            // pointing at {number, entityNum, ctrlTypeId, name}, so a dimType written in either
            // form resolves to the same pair.
            Map<String, String[]> dimTypeInfos = new HashMap<>(16);
            List<PermCtrlType> permCtrlTypeList = IsoDimHelper.getPermCtrlTypeList(new PermCtrlTypeReq());
            for (PermCtrlType ctrlType : permCtrlTypeList) {
                String ctrlTypeId = ctrlType.getId();
                String entityNum = ctrlType.getBizobjectid();
                String number = ctrlType.getNumber();
                String name = ctrlType.getName();
                String[] dataArr = new String[]{number, entityNum, ctrlTypeId, name};
                dimTypeInfos.put(entityNum, dataArr);
                dimTypeInfos.put(number, dataArr);
            }
            // Main pass: one iteration per changed dimension. It queues rows for every permission
            // kind, and each kind is gated by its own change set.
            for (String sourceKey : dimDataChangeSet) {
                String[] dimInfo = sourceKey.split("\\|");
                String dimType = dimInfo[0];
                String dimIdStr = dimInfo[1];
                dimIdStrSet.add(dimIdStr);
                Long dimId = Long.valueOf(dimIdStr);

                String dimNum, dimEntity;
                // Index 0 becomes the dimension number, used as fdimtype in the user-perm and
                // user-field/data-perm tables, and index 1 becomes the dimension entity, used as
                // fdimtype in the detail, scheme and rule tables.
                if (dimTypeInfos.containsKey(dimType)) {
                    String[] suitableDimType = dimTypeInfos.get(dimType);
                    dimNum = suitableDimType[0];
                    dimEntity = suitableDimType[1];
                } else {
                    // For a type not among the control types, the helper's result is cached under
                    // both its number and entity keys, so later dimensions of the same type skip
                    // the lookup.
                    String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
                    dimNum = suitableDimType[0];
                    dimEntity = suitableDimType[1];
                    dimTypeInfos.put(dimNum, suitableDimType);
                    dimTypeInfos.put(dimEntity, suitableDimType);
                }

                Map<String, String> curDimTypeAssignInfo = dimAssignInfo.get(dimType);
                // The record must exist for every changed key; a missing dimension type or id
                // fails here with a null dereference.
                String[] dimPermInfoArr = curDimTypeAssignInfo.get(dimIdStr).split(",");
                String includeSub = dimPermInfoArr[1];
                boolean changeIncludeSub = "1".equals(dimPermInfoArr[2]);
                String userPermId = dimPermInfoArr[3];
                String userFieldPermId = dimPermInfoArr[4];
                String userDataPermId = dimPermInfoArr[5];
                String tempUserPermId = "";
                // A dimension without a user-perm header gets a reserved id, which
                // prepareFucPermData then uses for the new header and its details.
                if (StringUtils.isEmpty(userPermId)) {
                    tempUserPermId = userPermNewIds[permIndex++];
                }

                // 功能权限数据处理
                prepareFucPermData(userId, userPermId, tempUserPermId, sourceKey, dimId, dimNum, dimEntity,
                        includeSub, changeIncludeSub,
                        oriFuncPerm, curFuncPerm, newPermIdMap,
                        updateIncludeSubDim, addDimList, addDimPermDetailList, delDimPermDetailEntryIdSet,
                        appEntityTempMap);

                // 字段权限数据处理
                if (changeIncludeSub) {
                    // Order follows the field-permission UPDATE: fisincludesuborg, ffieldpermid,
                    // fuserid, forgid, fdimtype.
                    updateIncludeSubDimFieldPerm.add(new Object[]{includeSub, userFieldPermId, userId, dimId, dimNum});
                }

                // A dimension without a field-permission record gets a new header (fid and fnumber
                // both set to the new id) and a user link row, before its detail rows are queued
                // with that id.
                if (changeFieldPermDimSet.contains(sourceKey)) {
                    String tempUserFieldPermId = "";
                    if (StringUtils.isEmpty(userFieldPermId)) {
                        tempUserFieldPermId = fieldPermNewIds[fieldPermIndex++];
                        newFieldPermIdMap.put(sourceKey, tempUserFieldPermId);
                        addFieldPermList.add(new Object[]{tempUserFieldPermId, tempUserFieldPermId});

                        String id = userFieldPermNewIds[userFieldPermIndex++];
                        addUserFieldPermList.add(new Object[]{id, userId, dimId, dimNum, includeSub, tempUserFieldPermId});
                    }
                    prepareFieldPermData(userFieldPermId, tempUserFieldPermId, sourceKey,
                            oriFieldPerm, curFieldPerm, delFieldPermList,
                            addFieldPermDetailList, delFieldPermDetailList, newFieldPermIdMap);
                }

                // 字段方案数据处理
                if (changeIncludeSub) {
                    // Field-scheme rows are keyed by dimension entity rather than number, matching
                    // the UPDATE in saveFps.
                    updateIncludeSubDimFps.add(new Object[]{includeSub, userId, dimId, dimEntity});
                }
                if (changeFpsDimSet.contains(sourceKey)) {
                    prepareFpsData(userId, sourceKey, dimId, dimEntity, includeSub, creator,
                            oriFieldPerm, curFieldPerm, addUserFpsDetailList, delUserFpsDetailList);
                }

                // 数据权限/数据规则数据处理
                if (hasEnableOldDataRule) {
                    // 数据权限
                    if (changeIncludeSub) {
                        // Same column order as the field-permission update, but for
                        // t_perm_userdataperm.
                        updateIncludeSubDimDataPerm.add(new Object[]{includeSub, userDataPermId, userId, dimId, dimNum});
                    }
                    if (changeDataPermDimSet.contains(sourceKey)) {
                        String tempUserDataPermId = "";
                        // The reserved id is only taken, not yet registered: header and link rows
                        // are queued afterwards, and only if at least one non-empty rule was
                        // found.
                        if (StringUtils.isEmpty(userDataPermId)) {
                            tempUserDataPermId = dataPermNewIds[dataPermIndex++];
                        }
                        boolean needAddUserPerm = prepareDataPermData(userDataPermId, tempUserDataPermId, sourceKey,
                                oriDataPerm, curDataPerm, delDataPermList, addDataPermDetailList, delDataPermDetailList,
                                influenceEntity, newDataPermIdMap);
                        if (needAddUserPerm) {
                            newDataPermIdMap.put(sourceKey, tempUserDataPermId);
                            addDataPermList.add(new Object[]{tempUserDataPermId, tempUserDataPermId, "C", "1"});

                            String id = userDataPermNewIds[userDataPermIndex++];
                            addUserDataPermList.add(new Object[]{id, userId, dimId, dimNum, includeSub, tempUserDataPermId});
                        }
                    }
                } else {
                    // 数据规则
                    if (changeIncludeSub) {
                        // Order follows the data-rule UPDATE: fisincludesub, fuserid, fdimid,
                        // fdimtype; saveDataRule applies it to both rule tables.
                        updateIncludeSubDimDataRule.add(new Object[]{includeSub, userId, dimId, dimEntity});
                    }
                    if (changeDataRuleDimSet.contains(sourceKey)) {
                        prepareDataRuleData(userId, sourceKey, dimId, dimEntity, includeSub, creator,
                                oriDataRule, curDataRule, addUserDataRuleDetailList,
                                delUserDataRuleDetailList, addUserBdDataRuleDetailList, delUserBdDataRuleDetailList,
                                influenceEntity);
                    }
                }
            }

            desc = ResManager.loadKDString("【功能权限】数据解析完毕，准备进行数据存储...", "UserDirectAssignPermMultiTask_4", "bos-permission-formplugin", new Object[0]);
            progress = 25;
            feedbackProgress(progress, desc, null);
            // This is the only stop check in the task, placed after all parsing and before the
            // first database write.
            if (isStop()) {
                stop();
            }

            // Collects up to four diff maps, under the keys that signPermLog reads back.
            Map<String, Object> permLogMap = new HashMap<>(3);
            if (enablePermLog) {
                // Function permissions are read for the touched dimensions before and after the
                // save, and the two lists are compared to produce the logged difference.
                List<LogDimFunc> preFuncPermList = PermDirectLogHelper.getFuncPermListMulti(userId, dimIdStrSet, dimTypeInfos);
                //逻辑处理 -- 功能权限  删除 添加
                saveFuncPerm2DB(delDimList, addDimList, updateIncludeSubDim, addDimPermDetailList, delDimPermDetailEntryIdSet);
                List<LogDimFunc> afterFuncPermList = PermDirectLogHelper.getFuncPermListMulti(userId, dimIdStrSet, dimTypeInfos);
                Map<String, Object> diffDimFuncMap = LogDimFunc.logCompareMutiThread(preFuncPermList, afterFuncPermList);
                permLogMap.put("diffDimFuncMap", diffDimFuncMap);
            } else {
                saveFuncPerm2DB(delDimList, addDimList, updateIncludeSubDim, addDimPermDetailList, delDimPermDetailEntryIdSet);
            }

            // Runs after the function save, so the count it checks already includes the new rows.
            notifyTooMuchAssignPerm(view);
            if (!appEntityTempMap.isEmpty()) {
                // The license helper takes lists, so each app's entity set is copied into an
                // ArrayList.
                Map<String, List<String>> appEntityMap = new HashMap<>(appEntityTempMap.size());
                for (Map.Entry<String, Set<String>> entry : appEntityTempMap.entrySet()) {
                    appEntityMap.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                }
                LicenseServiceHelper.addUserLicGroupByBizAppAndBizObj(userId, appEntityMap);
            }


            // 字段权限
            desc = ResManager.loadKDString("【功能权限】处理完毕，开始处理【字段权限】...", "UserDirectAssignPermMultiTask_5", "bos-permission-formplugin", new Object[0]);
            progress = 33;
            feedbackProgress(progress, desc, null);
            if (enablePermLog) {
                List<LogDimField> preFieldPermList = PermDirectLogHelper.getFieldPermListMulti(userId, dimIdStrSet, dimTypeInfos);
                saveFieldPerm(delFieldPermList, addFieldPermList,
                        updateIncludeSubDimFieldPerm, addUserFieldPermList,
                        addFieldPermDetailList, delFieldPermDetailList);
                List<LogDimField> afterFieldPermList = PermDirectLogHelper.getFieldPermListMulti(userId, dimIdStrSet, dimTypeInfos);
                Map<String, Object> diffDimFieldMap = LogDimField.logCompareMutiThread(preFieldPermList, afterFieldPermList);
                permLogMap.put("diffDimFieldMap", diffDimFieldMap);
            } else {
                saveFieldPerm(delFieldPermList, addFieldPermList,
                        updateIncludeSubDimFieldPerm, addUserFieldPermList,
                        addFieldPermDetailList, delFieldPermDetailList);
            }

            //字段方案
            if (enablePermLog) {
                // Field schemes are snapshotted per user, not per dimension, so the comparison
                // covers all of this user's schemes.
                Set<Long> userIdSet = Sets.newHashSet(userId);
                Map<Long, Set<UserFieldPermScheme>> preFpsSetMap = UserHelper.getFpsSetMap(userIdSet);
                Set<UserFieldPermScheme> preUserFieldPermSchemesSet = preFpsSetMap.get(userId);
                saveFps(delUserFpsList, updateIncludeSubDimFps, addUserFpsDetailList, delUserFpsDetailList);
                Map<Long, Set<UserFieldPermScheme>> afterFpsSetMap = UserHelper.getFpsSetMap(userIdSet);
                Set<UserFieldPermScheme> afterUserFieldPermSchemesSet = afterFpsSetMap.get(userId);
                Map<String, Object> diffDimFpsMap = LogDimFps.logCompare(preUserFieldPermSchemesSet, afterUserFieldPermSchemesSet);
                permLogMap.put("diffDimFpsMap", diffDimFpsMap);
            } else {
                saveFps(delUserFpsList, updateIncludeSubDimFps, addUserFpsDetailList, delUserFpsDetailList);
            }

            desc = ResManager.loadKDString("【字段权限】处理完毕，开始处理【数据规则】...", "UserDirectAssignPermMultiTask_6", "bos-permission-formplugin", new Object[0]);
            progress = 60;
            feedbackProgress(progress, desc, null);
            if (hasEnableOldDataRule) {
                // 数据权限
                saveDataPerm(delDataPermList, addDataPermList, updateIncludeSubDimDataPerm, addUserDataPermList,
                        addDataPermDetailList, delDataPermDetailList);
            } else {
                // 数据规则
                Map<Long, Map<String, Object>> allDrDetailMap = DrHelper.getAllDrDetailMap();
                Map<String, Object> paraMap = new HashMap<>(8);
                String uIdStr = String.valueOf(userId);
                paraMap.put("userIdSet", Sets.newHashSet(uIdStr));
                paraMap.put("allDrDetailMap", allDrDetailMap);
                if (enablePermLog) {
                    Map<String, DimNewDrWrapper> preDimNewDrWrapperMap = DimNewDrWrapperHelper.getUserIdDimNewDrWrapperMapByUser(paraMap);
                    saveDataRule(delUserDataRuleList, updateIncludeSubDimDataRule, addUserDataRuleDetailList, delUserDataRuleDetailList, addUserBdDataRuleDetailList, delUserBdDataRuleDetailList);
                    Map<String, DimNewDrWrapper> afterDimNewDrWrapperMap = DimNewDrWrapperHelper.getUserIdDimNewDrWrapperMapByUser(paraMap);
                    // Snapshots are keyed by user id string, so the same uIdStr picks this user's
                    // wrapper from both maps.
                    Map<String, Object> diffDrAndPrMap = DimNewDrWrapperHelper.compare(preDimNewDrWrapperMap.get(uIdStr), afterDimNewDrWrapperMap.get(uIdStr));
                    permLogMap.put("diffDrAndPrMap", diffDrAndPrMap);
                } else {
                    saveDataRule(delUserDataRuleList, updateIncludeSubDimDataRule, addUserDataRuleDetailList, delUserDataRuleDetailList, addUserBdDataRuleDetailList, delUserBdDataRuleDetailList);
                }
            }
            desc = ResManager.loadKDString("【数据规则】处理完毕，开始执行后续业务逻辑...", "UserDirectAssignPermMultiTask_7", "bos-permission-formplugin", new Object[0]);
            progress = 80;
            feedbackProgress(progress, desc, null);

            // Logging runs after every category has been saved; it swallows its own errors, so it
            // cannot turn a finished save into a failure.
            signPermLog(enablePermLog, permLogMap, "baritem_save", user, view);
            List<Map<String, String>> influenceBizEntityInfo = new ArrayList<>(influenceEntity.size());
            // Each "appId|entityNum" entry becomes a one-entry map from app id to entity number,
            // the shape cancelShowForm takes.
            for (String info : influenceEntity) {
                String[] infoArr = info.split("\\|");
                Map<String, String> infoMap = new HashMap<>(1);
                infoMap.put(infoArr[0], infoArr[1]);
                influenceBizEntityInfo.add(infoMap);
            }
            PermCommonUtil.cancelShowForm(Collections.singletonList(userId), influenceBizEntityInfo, false);
            // Success feedback stays on screen for 3000 and carries updateDimInfo, so the page can
            // store the ids created or cleared during this save.
            wrapFeedBack(true, "successNotice", ResManager.loadKDString("保存成功。", "UserDirectAssignPermMultiTask_8", "bos-permission-formplugin", new Object[0]), 3000, updateDimInfo);
        } catch (Exception e) {
            log.error("UserDirectAssignPermMultiTask.dealMainBusi error", e);
            // Records the failed direct authorization in the operation log with the user's name
            // and id, under the data entity type's name.
            PermFormCommonUtil.addLog(ResManager.loadKDString("直接授权", "UserDirectAssignPermMultiTask_9", "bos-permission-formplugin", new Object[0]),
                    new StringBuilder(ResManager.loadKDString("对用户：", "UserDirectAssignPermMultiTask_10", "bos-permission-formplugin", new Object[0]))
                            .append(user.getString("name"))
                            .append("(id = ").append(userId).append(") ")
                            .append(ResManager.loadKDString("直接授权", "UserDirectAssignPermMultiTask_9", "bos-permission-formplugin", new Object[0])).append("，")
                            .append(ResManager.loadKDString("操作失败。", "UserDirectAssignPermMultiTask_11", "bos-permission-formplugin", new Object[0])).toString(), dataModel.getDataEntityType().getName());

            wrapFeedBack(false, "errorNotice", String.format(ResManager.loadKDString("保存失败：%s", "UserDirectAssignPermMultiTask_12", "bos-permission-formplugin", new Object[0]), e.getMessage()), null, null);
            // Rethrown so execute also sees the failure.
            throw e;
        }
    }

    /**
     * Queues function-permission changes for one dimension. Detail strings split on four spaces,
     * and fields 5, 6 and 9 give app id, entity number and permission item id. A dimension without
     * a header gets a header row and every current detail. Otherwise the original and current
     * detail sets are compared. Removed items become entry ids to delete, and added items become
     * detail rows. If the header row itself is missing, it is queued again.
     */
    private void prepareFucPermData(Long userId, String userPermId, String tempUserPermId, String sourceKey,
                                    Long dimId, String dimNum, String dimEntity,
                                    String includeSub, boolean changeIncludeSub,
                                    Map<String, String> oriFuncPerm, Map<String, String> curFuncPerm, Map<String, String> newPermIdMap,
                                    List<Object[]> updateIncludeSubDim, List<Object[]> addDimList,
                                    List<Object[]> addDimPermDetailList, Set<String> delDimPermDetailEntryIdSet,
                                    Map<String, Set<String>> appEntityTempMap) {
        if (StringUtils.isEmpty(userPermId)) {
            userPermId = tempUserPermId;
            // The new id is reported to the page under this dimension's key so later edits reuse
            // it.
            newPermIdMap.put(sourceKey, userPermId);
            Object[] userPermParam = new Object[]{userPermId, userId, dimNum, dimId, includeSub};
            addDimList.add(userPermParam);

            List<String> curDetail = SerializationUtils.fromJsonStringToList(curFuncPerm.get(sourceKey), String.class);
            for (String userPermDetailInfo : curDetail) {
                String[] arr = userPermDetailInfo.split("    ");
                String appId = arr[5];
                String entityNumber = arr[6];
                String permItemId = arr[9];
                // The empty second element is the fentryid placeholder, replaced in
                // saveFuncPerm2DB; the remaining order matches that INSERT's columns.
                Object[] userPermDetailParam = new Object[]{userPermId, "", userId, dimEntity, dimId, includeSub, appId, entityNumber, permItemId};
                addDimPermDetailList.add(userPermDetailParam);
                // Each app gaining permissions remembers its entities for the license-group call
                // in dealMainBusi.
                appEntityTempMap.computeIfAbsent(appId, k -> new HashSet<>())
                        .add(entityNumber);
            }
        } else {
            if (changeIncludeSub) {
                // Parameters follow UPDATE ... SET fisincludesuborg = ? WHERE fid = ?, which
                // saveFuncPerm2DB runs on both the header and the detail table.
                updateIncludeSubDim.add(new Object[]{includeSub, userPermId});
            }

            String sourceStr = oriFuncPerm.get(sourceKey);
            // Without an original snapshot there is nothing to compare, so only the includeSub
            // update above is queued.
            if (StringUtils.isEmpty(sourceStr)) {
                return;
            }

            //功能权限
            List<String> oriDetail = SerializationUtils.fromJsonStringToList(sourceStr, String.class);
            List<String> curDetail = SerializationUtils.fromJsonStringToList(curFuncPerm.get(sourceKey), String.class);
            // Copies are passed in because Sets.difference returns live views; for example
            // original {A, B} and current {B, C} give delPerms {A} and addPerms {C}.
            Set<String> delPerms = Sets.difference(new HashSet<>(oriDetail), new HashSet<>(curDetail));
            Set<String> addPerms = Sets.difference(new HashSet<>(curDetail), new HashSet<>(oriDetail));


            int delSize = delPerms.size();
            if (delSize > 0) {
                Set<String> appIdSet = new HashSet<>(delSize);
                Set<String> entNumSet = new HashSet<>(delSize);
                Set<String> permItemIdSet = new HashSet<>(delSize);
                // Each removed item is keyed by plain concatenation of app id, entity number and
                // item id, the same form the query below builds with CONCAT.
                Set<String> delDimPermDetailStrSet = new HashSet<>(delSize);
                for (String delPerm : delPerms) {
                    String[] arr = delPerm.split("    ");
                    String appId = arr[5];
                    String entityNum = arr[6];
                    String permItemId = arr[9];
                    appIdSet.add(appId);
                    entNumSet.add(entityNum);
                    permItemIdSet.add(permItemId);
                    delDimPermDetailStrSet.add(appId + entityNum + permItemId);
                }

                if (!CollectionUtils.isEmpty(delDimPermDetailStrSet)) {
                    SqlBuilder sb = new SqlBuilder();
                    // The IN filters on app, entity and item narrow the rows but can still match
                    // combinations that were never removed. Only rows whose concatenated key is in
                    // delDimPermDetailStrSet are taken.
                    sb.append("select CONCAT(CONCAT(fbizappid,fentitytypeid),fpermitemid) as res, fentryid", new Object[0]);
                    sb.append(" from t_perm_userpermdetail", new Object[0]);
                    sb.append(" where fid = ?", new Object[]{userPermId});
                    if (!CollectionUtils.isEmpty(appIdSet)) {
                        sb.appendIn(" and fbizappid", appIdSet.toArray());
                    }
                    if (!CollectionUtils.isEmpty(entNumSet)) {
                        sb.appendIn(" and fentitytypeid ", entNumSet.toArray());
                    }
                    if (!CollectionUtils.isEmpty(permItemIdSet)) {
                        sb.appendIn(" and fpermitemid ", permItemIdSet.toArray());
                    }

                    DB.query(DBRoute.basedata, sb, new ResultSetHandler<Void>() {
                        @Override
                        public Void handle(ResultSet rs) throws SQLException {
                            while (rs.next()) {
                                String res = rs.getString("res");
                                if (delDimPermDetailStrSet.contains(res)) {
                                    delDimPermDetailEntryIdSet.add(rs.getString("fentryid"));
                                }
                            }
                            return null;
                        }
                    });
                }
            }
            if (null != addPerms && !addPerms.isEmpty()) {
                for (String addPerm : addPerms) {
                    String[] arr = addPerm.split("    ");
                    String appId = arr[5];
                    String entityNum = arr[6];
                    String permItemId = arr[9];
                    Object[] userPermDetailParam = new Object[]{userPermId, "", userId, dimEntity, dimId, includeSub, appId, entityNum, permItemId};
                    addDimPermDetailList.add(userPermDetailParam);
                    appEntityTempMap.computeIfAbsent(appId, k -> new HashSet<>())
                            .add(entityNum);
                }
                // Added details need a header to hang on. If no perm_userperm row has this id, the
                // header is queued for insert and the id is reported to the page.
                boolean exists = QueryServiceHelper.exists("perm_userperm", new QFilter[]{new QFilter("id", "=", userPermId)});
                if (!exists) {
                    newPermIdMap.put(sourceKey, userPermId);
                    Object[] userPermParam = new Object[]{userPermId, userId, dimNum, dimId, includeSub};
                    addDimList.add(userPermParam);
                }
            }
        }
    }

    /**
     * Queues field-permission changes for one dimension whose field data changed. With no existing
     * record, every current detail is inserted under the new id. Otherwise the
     * "app|entity|field|mode" sets from both snapshots are compared: an empty current set removes
     * the whole record, and other differences become detail deletes and inserts.
     */
    private void prepareFieldPermData(String userFieldPermId, String tempUserFieldPermId, String sourceKey,
                                      Map<String, String> oriFieldPerm, Map<String, String> curFieldPerm,
                                      List<Object[]> delFieldPermList, List<Object[]> addFieldPermDetailList,
                                      List<Object[]> delFieldPermDetailList, Map<String, String> newFieldPermIdMap) {
        if (StringUtils.isEmpty(userFieldPermId)) {
            String detailStr = curFieldPerm.get(sourceKey);
            if (StringUtils.isEmpty(detailStr)) {
                return;
            }
            // Snapshot shape: node id to a map whose "pgcache_fieldpermdetail" entry maps each key
            // to a "field|mode|..." string.
            Map<String, Map<String, Map<String, String>>> entityFieldPerm = (Map<String, Map<String, Map<String, String>>>) SerializationUtils.fromJsonString(detailStr, Map.class);
            if (null == entityFieldPerm || entityFieldPerm.isEmpty()) {
                return;
            }
            for (Map.Entry<String, Map<String, Map<String, String>>> entry : entityFieldPerm.entrySet()) {
                String nodeId = entry.getKey();
                if (StringUtils.isEmpty(nodeId)) {
                    return;
                }
                // A node id such as "entity#ent1@app1" gives entity "ent1", the part between '#'
                // and '@', and app "app1", the part after '@'.
                int start = nodeId.indexOf('#'), end = nodeId.indexOf('@');
                String entityNum = nodeId.substring(start + 1, end);
                String appId = nodeId.substring(end + 1);

                Map<String, Map<String, String>> value = entry.getValue();
                if (null == value || value.isEmpty()) continue;

                for (Map.Entry<String, Map<String, String>> nodeFieldPerm : value.entrySet()) {
                    if (!Objects.equals("pgcache_fieldpermdetail", nodeFieldPerm.getKey())) continue;
                    Map<String, String> fpTypeFieldPerm = nodeFieldPerm.getValue();
                    if (null == fpTypeFieldPerm || fpTypeFieldPerm.isEmpty()) continue;
                    for (Map.Entry<String, String> fpTypeFP : fpTypeFieldPerm.entrySet()) {
                        if (StringUtils.isEmpty(fpTypeFP.getValue())) continue;
                        // The limit of 3 keeps everything after the second '|' in one piece; only
                        // the field name and control mode (the first two parts) are stored.
                        String[] arr = fpTypeFP.getValue().split("\\|", 3);
                        if (null != arr && Objects.equals(3, arr.length)) {
                            // "fentryid" is a placeholder replaced with a generated id in
                            // saveFieldPerm; the trailing 0 is fseq.
                            addFieldPermDetailList.add(new Object[]{"fentryid", tempUserFieldPermId, appId, entityNum, arr[0], arr[1], 0});
                        }
                    }
                }
            }
        } else {
            String oriDataStr = oriFieldPerm.get(sourceKey);
            if (StringUtils.isEmpty(oriDataStr)) {
                return;
            }

            Set<String> oriSet = getFieldPermDetailSet(sourceKey, oriFieldPerm);
            Set<String> curSet = getFieldPermDetailSet(sourceKey, curFieldPerm);

            // No current field settings left, so the whole record (details, user link and header)
            // is deleted, and the page is told the id is now blank (" ").
            if (CollectionUtils.isEmpty(curSet)) {
                delFieldPermList.add(new Object[]{userFieldPermId});
                newFieldPermIdMap.put(sourceKey, " ");
                return;
            }

            // Because the mode is part of the key, changing only a field's mode yields one delete
            // and one insert for that field; saveFieldPerm runs detail deletes before inserts, so
            // the new row survives.
            Set<String> delSet = Sets.difference(new HashSet<>(oriSet), new HashSet<>(curSet));
            Set<String> addSet = Sets.difference(new HashSet<>(curSet), new HashSet<>(oriSet));

            for (String delInfo : delSet) {
                String[] delArr = delInfo.split("\\|");
                // The delete matches on fid, app, entity and field name only, so it removes the
                // field's row whatever its old mode.
                delFieldPermDetailList.add(new Object[]{userFieldPermId, delArr[0], delArr[1], delArr[2]});
            }
            for (String addInfo : addSet) {
                String[] addArr = addInfo.split("\\|");
                addFieldPermDetailList.add(new Object[]{"fentryid", userFieldPermId, addArr[0], addArr[1], addArr[2], addArr[3], 0});
            }
        }
    }

    /**
     * Flattens one dimension's field-permission JSON into "appId|entityNum|field|mode" strings. It
     * skips empty nodes and any value that does not split into three parts; app and entity come
     * from the node id through getPermInfoFromNodeId.
     */
    private static Set<String> getFieldPermDetailSet(String sourceKey, Map<String, String> curFieldPerm) {
        Set<String> curSet = new HashSet<>(8);
        String curFieldPermStr = curFieldPerm.get(sourceKey);
        Map<String, Map<String, Map<String, String>>> curDimFieldPerm = (Map<String, Map<String, Map<String, String>>>) SerializationUtils.fromJsonString(curFieldPermStr, Map.class);
        for (Map.Entry<String, Map<String, Map<String, String>>> curDimFieldPermOne : curDimFieldPerm.entrySet()) {
            String nodeId = curDimFieldPermOne.getKey();
            Map<String, Map<String, String>> nodeFieldPerm = curDimFieldPermOne.getValue();
            if (StringUtils.isEmpty(nodeId) || null == nodeFieldPerm || nodeFieldPerm.isEmpty()) {
                continue;
            }
            String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
            String appId = nodeInfoArr[0];
            String entityNum = nodeInfoArr[1];
            for (Map.Entry<String, Map<String, String>> nodeFieldPermOne : nodeFieldPerm.entrySet()) {
                if (!Objects.equals("pgcache_fieldpermdetail", nodeFieldPermOne.getKey())) continue;
                Map<String, String> fpTypeFieldPerm = nodeFieldPermOne.getValue();
                if (null == fpTypeFieldPerm || fpTypeFieldPerm.isEmpty()) continue;
                for (Map.Entry<String, String> fpTypeFP : fpTypeFieldPerm.entrySet()) {
                    if (StringUtils.isEmpty(fpTypeFP.getValue())) continue;
                    String[] arr = fpTypeFP.getValue().split("\\|", 3);
                    if (null != arr && Objects.equals(3, arr.length)) {
                        curSet.add(appId + "|" + entityNum + "|" + arr[0] + "|" + arr[1]);
                    }
                }
            }
        }
        return curSet;
    }

    /**
     * Queues old-style data-permission changes for one dimension. With no existing record, it
     * queues a detail row for each non-empty rule and returns true so the caller adds the header
     * and user link. With an existing record, it compares "app|entity|rule" sets: deletes are
     * keyed by app and entity, and inserts carry the rule. It always returns false on this path.
     */
    private boolean prepareDataPermData(String userDataPermId, String tempUserDataPermId, String sourceKey,
                                        Map<String, String> oriDataPerm, Map<String, String> curDataPerm,
                                        List<Object[]> delDataPermList, List<Object[]> addDataPermDetailList,
                                        List<Object[]> delDataPermDetailList,
                                        Set<String> influenceEntity, Map<String, String> newDataPermIdMap) {
        boolean needAddUserPerm = false;
        if (StringUtils.isEmpty(userDataPermId)) {
            String detailStr = curDataPerm.get(sourceKey);
            if (StringUtils.isNotEmpty(detailStr)) {
                // Current snapshot shape is node id to rule string; a node with an empty rule
                // grants nothing and is skipped.
                Map<String, String> dimCurDataPerm = (Map<String, String>) SerializationUtils.fromJsonString(detailStr, Map.class);
                for (Map.Entry<String, String> entry : dimCurDataPerm.entrySet()) {
                    String nodeId = entry.getKey();
                    int start = nodeId.indexOf('#'), end = nodeId.indexOf('@');
                    String entityNum = nodeId.substring(start + 1, end);
                    String appId = nodeId.substring(end + 1);
                    String rule = entry.getValue();
                    if (StringUtils.isEmpty(rule)) continue;
                    needAddUserPerm = true;
                    // "fentryid" is replaced in saveDataPerm; the row order follows that INSERT,
                    // with fseq 0.
                    addDataPermDetailList.add(new Object[]{"fentryid", tempUserDataPermId, appId, entityNum, rule, 0});
                    influenceEntity.add(appId + "|" + entityNum);
                }
            }
        } else {
            String oriDataStr = oriDataPerm.get(sourceKey);
            if (StringUtils.isNotEmpty(oriDataStr)) {
                // The original snapshot is stored as a JSON set of "app|entity|rule" strings, the
                // same form built below from the current map.
                Set<String> oriSet = (Set<String>) SerializationUtils.fromJsonString(oriDataStr, Set.class);
                Set<String> curSet = new HashSet<>(50);
                String curDataStr = curDataPerm.get(sourceKey);
                Map<String, String> dimCurDataPerm = (Map<String, String>) SerializationUtils.fromJsonString(curDataStr, Map.class);
                for (Map.Entry<String, String> curEntry : dimCurDataPerm.entrySet()) {
                    String nodeId = curEntry.getKey();
                    String rule = curEntry.getValue();
                    if (StringUtils.isEmpty(rule)) continue;
                    String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                    String appId = nodeInfoArr[0];
                    String entityNum = nodeInfoArr[1];
                    curSet.add(appId + "|" + entityNum + "|" + rule);
                }

                // When every rule was cleared, the whole record is queued for deletion and the
                // page gets " " for this dimension. The diff below still runs and queues
                // per-entity deletes and the affected entities.
                if (CollectionUtils.isEmpty(curSet)) {
                    delDataPermList.add(new Object[]{userDataPermId});
                    newDataPermIdMap.put(sourceKey, " ");
                }

                // A changed rule on one entity appears in both sets; the delete matches only fid,
                // app and entity, and saveDataPerm deletes before inserting, so the entity ends
                // with just the new rule.
                Set<String> delSet = Sets.difference(new HashSet<>(oriSet), new HashSet<>(curSet));
                Set<String> addSet = Sets.difference(new HashSet<>(curSet), new HashSet<>(oriSet));

                for (String delInfo : delSet) {
                    String[] delArr = delInfo.split("\\|");
                    delDataPermDetailList.add(new Object[]{userDataPermId, delArr[0], delArr[1]});
                    influenceEntity.add(delArr[0] + "|" + delArr[1]);
                }
                for (String addInfo : addSet) {
                    String[] addArr = addInfo.split("\\|");
                    String rule = addArr[2];
                    if (StringUtils.isNotEmpty(rule)) {
                        addDataPermDetailList.add(new Object[]{"fentryid", userDataPermId, addArr[0], addArr[1], rule, 0});
                        influenceEntity.add(addArr[0] + "|" + addArr[1]);
                    }
                }
            }
        }
        return needAddUserPerm;
    }

    /**
     * Queues data-rule changes for one dimension by comparing the original and current rule sets.
     * Plain rules are keyed "app|entity|permItem|ruleId". Property rules are keyed "app|entity|"
     * plus the stored value, which the insert reads as property key, property entity and rule id.
     * Nothing is queued when the dimension had no original rule snapshot.
     */
    private void prepareDataRuleData(Long userId, String sourceKey, Long dimId, String dimEntity, String includeSub, Long creator,
                                     Map<String, String> oriDataRule, Map<String, String> curDataRule,
                                     List<Object[]> addUserDataRuleDetailList, List<Object[]> delUserDataRuleDetailList,
                                     List<Object[]> addUserBdDataRuleDetailList, List<Object[]> delUserBdDataRuleDetailList,
                                     Set<String> influenceEntity) {
        String oriDimDataRuleStr = oriDataRule.get(sourceKey);
        if (StringUtils.isNotEmpty(oriDimDataRuleStr)) {
            Set<String> oriDataRuleSettingSet = new HashSet<>(50);
            Set<String> oriBdDataRuleSettingSet = new HashSet<>(50);
            StringBuilder permSetting = new StringBuilder();
            // Snapshot shape: node id to a map with "pgcache_datarule" (permission item id to rule
            // id) and "pgcache_bddatarule" (values of the form "propKey|propEntNum|ruleId").
            Map<String, Map<String, Map<String, String>>> oriDimDataRule = (Map<String, Map<String, Map<String, String>>>)
                    SerializationUtils.fromJsonString(oriDimDataRuleStr, Map.class);
            for (Map.Entry<String, Map<String, Map<String, String>>> nodeEntryInfo : oriDimDataRule.entrySet()) {
                String nodeId = nodeEntryInfo.getKey();
                String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                String appId = nodeInfoArr[0];
                String entityNum = nodeInfoArr[1];
                Map<String, Map<String, String>> oriNodeSetting = nodeEntryInfo.getValue();
                Map<String, String> oriNodeDataRule = oriNodeSetting.get("pgcache_datarule");
                if (oriNodeDataRule != null) {
                    for (Map.Entry<String, String> dataRuleEntry : oriNodeDataRule.entrySet()) {
                        String permItemId = dataRuleEntry.getKey();
                        String dataRuleId = dataRuleEntry.getValue();
                        permSetting.append(appId).append("|").append(entityNum).append("|").append(permItemId).append("|").append(dataRuleId);
                        oriDataRuleSettingSet.add(permSetting.toString());
                        // The builder is reset after each key so it can be reused for the next
                        // one.
                        permSetting.setLength(0);
                    }
                }
                Map<String, String> oriNodeBdDataRule = oriNodeSetting.get("pgcache_bddatarule");
                if (oriNodeBdDataRule != null) {
                    for (String bdDataRule : oriNodeBdDataRule.values()) {
                        permSetting.append(appId).append("|").append(entityNum).append("|").append(bdDataRule);
                        oriBdDataRuleSettingSet.add(permSetting.toString());
                        permSetting.setLength(0);
                    }
                }
            }

            Set<String> curDataRuleSettingSet = new HashSet<>(50);
            Set<String> curBdDataRuleSettingSet = new HashSet<>(50);
            String curDimDataRuleStr = curDataRule.get(sourceKey);
            // An empty current snapshot leaves both current sets empty, so every original rule is
            // queued for deletion.
            if (StringUtils.isNotEmpty(curDimDataRuleStr)) {
                Map<String, Map<String, Map<String, String>>> curDimDataRule = (Map<String, Map<String, Map<String, String>>>)
                        SerializationUtils.fromJsonString(curDimDataRuleStr, Map.class);
                for (Map.Entry<String, Map<String, Map<String, String>>> nodeEntryInfo : curDimDataRule.entrySet()) {
                    String nodeId = nodeEntryInfo.getKey();
                    String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                    String appId = nodeInfoArr[0];
                    String entityNum = nodeInfoArr[1];
                    Map<String, Map<String, String>> curNodeSetting = nodeEntryInfo.getValue();
                    Map<String, String> curNodeDataRule = curNodeSetting.get("pgcache_datarule");
                    if (curNodeDataRule != null) {
                        for (Map.Entry<String, String> dataRuleEntry : curNodeDataRule.entrySet()) {
                            String permItemId = dataRuleEntry.getKey();
                            String dataRuleId = dataRuleEntry.getValue();
                            permSetting.append(appId).append("|").append(entityNum).append("|").append(permItemId).append("|").append(dataRuleId);
                            curDataRuleSettingSet.add(permSetting.toString());
                            permSetting.setLength(0);
                        }
                    }
                    Map<String, String> curNodeBdDataRule = curNodeSetting.get("pgcache_bddatarule");
                    if (curNodeBdDataRule != null) {
                        for (String bdDataRule : curNodeBdDataRule.values()) {
                            permSetting.append(appId).append("|").append(entityNum).append("|").append(bdDataRule);
                            curBdDataRuleSettingSet.add(permSetting.toString());
                            permSetting.setLength(0);
                        }
                    }
                }
            }
            Set<String> delDataRuleSet = Sets.difference(new HashSet<>(oriDataRuleSettingSet), new HashSet<>(curDataRuleSettingSet));
            for (String permStr : delDataRuleSet) {
                String[] arr = permStr.split("\\|");
                // The delete is keyed on user, app, entity, permission item and dimension, so a
                // changed rule id for one item gives one delete and one insert; saveDataRule
                // deletes first.
                delUserDataRuleDetailList.add(new Object[]{userId, arr[0], arr[1], arr[2], dimId, dimEntity});
                influenceEntity.add(arr[0] + "|" + arr[1]);
            }
            Set<String> addDataRuleSet = Sets.difference(new HashSet<>(curDataRuleSettingSet), new HashSet<>(oriDataRuleSettingSet));
            for (String permStr : addDataRuleSet) {
                String[] arr = permStr.split("\\|");
                // "fid" and "fcreatetime" are placeholders filled in saveDataRule at positions 0
                // and 9; position 5 needs a numeric rule id.
                addUserDataRuleDetailList.add(new Object[]{"fid", userId, arr[0], arr[1], arr[2],
                        Long.valueOf(arr[3]), dimId, dimEntity, includeSub, "fcreatetime", creator});
                influenceEntity.add(arr[0] + "|" + arr[1]);
            }
            Set<String> delBdDataRuleSet = Sets.difference(new HashSet<>(oriBdDataRuleSettingSet), new HashSet<>(curBdDataRuleSettingSet));
            for (String permStr : delBdDataRuleSet) {
                String[] arr = permStr.split("\\|");
                // Here arr[2] is the property key, matching the fpropkey condition of the
                // property-rule delete.
                delUserBdDataRuleDetailList.add(new Object[]{userId, arr[0], arr[1], arr[2], dimId, dimEntity});
                influenceEntity.add(arr[0] + "|" + arr[1]);
            }
            Set<String> addBdDataRuleSet = Sets.difference(new HashSet<>(curBdDataRuleSettingSet), new HashSet<>(oriBdDataRuleSettingSet));
            for (String permStr : addBdDataRuleSet) {
                String[] arr = permStr.split("\\|");
                // For example "app1|ent1|k1|pe1|77" inserts property key k1, property entity pe1
                // and rule id 77; the placeholders at 0 and 10 are filled in saveDataRule.
                addUserBdDataRuleDetailList.add(new Object[]{"fid", userId, arr[0], arr[1], arr[2],
                        arr[3], Long.valueOf(arr[4]), dimId, dimEntity, includeSub, "fcreatetime", creator});
                influenceEntity.add(arr[0] + "|" + arr[1]);
            }
        }
    }

    /**
     * 添加 或者 删除字段方案设置
     *
     * @param userId             用户id
     * @param sourceKey          维度类型和维度id的拼接key
     * @param dimId              维度id
     * @param dimEntity          维度类型
     * @param includeSub         是否包含下级
     * @param creator            当前操作用户id
     * @param oriFieldPerm       授权时数据
     * @param curFieldPerm       当前保存时数据
     * @param addUserFpsDetailList  新增用户字段方案参数
     * @param delUserFpsDetailList  删除用户字段方案参数
     */
    private void prepareFpsData(Long userId, String sourceKey, Long dimId, String dimEntity, String includeSub, Long creator,
                                Map<String, String> oriFieldPerm, Map<String, String> curFieldPerm,
                                List<Object[]> addUserFpsDetailList, List<Object[]> delUserFpsDetailList) {
        // Collects "app|entity|schemeId" keys from both the sensitive and the plain scheme maps of
        // the original snapshot; an empty string or "[]" leaves the set empty.
        Set<String> oriFpsSettingSet = new HashSet<>(50);
        String oriDimFieldPermStr = oriFieldPerm.get(sourceKey);
        if (StringUtils.isNotEmpty(oriDimFieldPermStr) && !"[]".equals(oriDimFieldPermStr)) {
            Map<String, Map<String, Map<String, String>>> dimCurFieldPerm =
                    (Map<String, Map<String, Map<String, String>>>) SerializationUtils.fromJsonString(oriDimFieldPermStr, Map.class);
            if (!CollectionUtils.isEmpty(dimCurFieldPerm)) {
                for (Map.Entry<String, Map<String, Map<String, String>>> nodeDimFieldPerm : dimCurFieldPerm.entrySet()) {
                    String nodeId = nodeDimFieldPerm.getKey();
                    if (StringUtils.isEmpty(nodeId)) continue;

                    // Nodes whose id does not yield exactly app and entity are skipped.
                    String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                    if (null == nodeInfoArr || !Objects.equals(2, nodeInfoArr.length)) continue;
                    String appId = nodeInfoArr[0];
                    String entityNum = nodeInfoArr[1];

                    Map<String, Map<String, String>> nodeFieldPerm = nodeDimFieldPerm.getValue();
                    if (CollectionUtils.isEmpty(nodeFieldPerm)) continue;

                    Map<String, String> fpTypeFieldPerm_sensitive = nodeFieldPerm.get("pgcache_fpssensitive");
                    if (!CollectionUtils.isEmpty(fpTypeFieldPerm_sensitive)) {
                        for (Map.Entry<String, String> one : fpTypeFieldPerm_sensitive.entrySet()) {
                            String fpdIs = one.getKey();
                            oriFpsSettingSet.add(appId + "|" + entityNum + "|" + fpdIs);

                        }
                    }
                    Map<String, String> fpTypeFieldPerm = nodeFieldPerm.get("pgcache_fps");
                    if (!CollectionUtils.isEmpty(fpTypeFieldPerm)) {
                        for (Map.Entry<String, String> one : fpTypeFieldPerm.entrySet()) {
                            String fpdIs = one.getKey();
                            oriFpsSettingSet.add(appId + "|" + entityNum + "|" + fpdIs);
                        }
                    }
                }
            }
        }

        Set<String> curFpsSettingSet = new HashSet<>(50);
        String curDimFieldPermStr = curFieldPerm.get(sourceKey);
        if (StringUtils.isNotEmpty(curDimFieldPermStr) && !"[]".equals(curDimFieldPermStr)) {
            Map<String, Map<String, Map<String, String>>> dimCurFieldPerm =
                    (Map<String, Map<String, Map<String, String>>>) SerializationUtils.fromJsonString(curDimFieldPermStr, Map.class);
            if (!CollectionUtils.isEmpty(dimCurFieldPerm)) {
                for (Map.Entry<String, Map<String, Map<String, String>>> nodeDimFieldPerm : dimCurFieldPerm.entrySet()) {
                    String nodeId = nodeDimFieldPerm.getKey();
                    if (StringUtils.isEmpty(nodeId)) continue;

                    String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                    if (null == nodeInfoArr || !Objects.equals(2, nodeInfoArr.length)) continue;
                    String appId = nodeInfoArr[0];
                    String entityNum = nodeInfoArr[1];

                    Map<String, Map<String, String>> nodeFieldPerm = nodeDimFieldPerm.getValue();
                    if (CollectionUtils.isEmpty(nodeFieldPerm)) continue;

                    Map<String, String> fpTypeFieldPerm_sensitive = nodeFieldPerm.get("pgcache_fpssensitive");
                    if (!CollectionUtils.isEmpty(fpTypeFieldPerm_sensitive)) {
                        for (Map.Entry<String, String> one : fpTypeFieldPerm_sensitive.entrySet()) {
                            String fpdIs = one.getKey();
                            curFpsSettingSet.add(appId + "|" + entityNum + "|" + fpdIs);

                        }
                    }
                    Map<String, String> fpTypeFieldPerm = nodeFieldPerm.get("pgcache_fps");
                    if (!CollectionUtils.isEmpty(fpTypeFieldPerm)) {
                        for (Map.Entry<String, String> one : fpTypeFieldPerm.entrySet()) {
                            String fpdIs = one.getKey();
                            curFpsSettingSet.add(appId + "|" + entityNum + "|" + fpdIs + "|");
                        }
                    }
                }
            }
        }

        // Only keys that split into exactly three parts are written, and the third part must be a
        // numeric scheme id.
        Set<String> delFpdSet = Sets.difference(new HashSet<>(oriFpsSettingSet), new HashSet<>(curFpsSettingSet));
        for (String permStr : delFpdSet) {
            String[] arr = permStr.split("\\|");
            if (null != arr && Objects.equals(3, arr.length)) {
                delUserFpsDetailList.add(new Object[]{userId, arr[0], arr[1], Long.valueOf(arr[2]), dimId, dimEntity});
            }
        }

        Set<String> addFpdSet = Sets.difference(new HashSet<>(curFpsSettingSet), new HashSet<>(oriFpsSettingSet));
        for (String permStr : addFpdSet) {
            String[] arr = permStr.split("\\|");
            if (null != arr && Objects.equals(3, arr.length)) {
                // Placeholders "fid" and "fcreatetime" sit at positions 0 and 8 and are filled in
                // saveFps; the rest follows that INSERT's column order.
                addUserFpsDetailList.add(new Object[]{"fid", userId, arr[0], arr[1], Long.valueOf(arr[2]), dimId, dimEntity, includeSub, "fcreatetime", creator});
            }
        }
    }

    /**
     * 记录权限日志
     *
     * @param enablePermLog 是否启用权限日志
     * @param permLogMap    值
     * @param itemKey       操作按钮
     * @param user          用户
     * @param view          视图
     */
    private void signPermLog(boolean enablePermLog, Map<String, Object> permLogMap, String itemKey, DynamicObject user, IFormView view) {
        // Writes a log entry only when logging is on and at least one of the four diffs is
        // non-empty. Any exception is logged and dropped, so logging never fails the save.
        try {
            if (enablePermLog) {
                Map<String, Object> diffDimFuncMap = (Map<String, Object>) permLogMap.get("diffDimFuncMap");
                Map<String, Object> diffDimFieldMap = (Map<String, Object>) permLogMap.get("diffDimFieldMap");
                Map<String, Object> diffDimFpsMap = (Map<String, Object>) permLogMap.get("diffDimFpsMap");
                Map<String, Object> diffDrAndPrMap = (Map<String, Object>) permLogMap.get("diffDrAndPrMap");

                if (!(CollectionUtils.isEmpty(diffDimFuncMap) && CollectionUtils.isEmpty(diffDimFieldMap) && CollectionUtils.isEmpty(diffDimFpsMap) && CollectionUtils.isEmpty(diffDrAndPrMap))) {
                    Long userId = user.getLong("id");
                    // The language and affected user are added to the same map, which is
                    // serialized with Jackson and compressed into the entry's diff content.
                    permLogMap.put("langStr", RequestContext.get().getLang().name());
                    permLogMap.put("influenceUsers", Collections.singletonList(String.valueOf(userId)));
                    String userName = user.getString("name");
                    String userNumber = user.getString("number");
                    String opbtn = ConstantsHelper.getSave();
                    userDirectSave2PermLog(itemKey, opbtn, String.valueOf(userId), userNumber, userName,
                            StrUtil.compress(new ObjectMapper().writeValueAsString(permLogMap)), view);
                }
            }
        } catch (Exception e) {
            log.error("UserDirectAssignPermMultiTask.signPermLog error", e);
        }
    }

    /**
     * Builds one permission-log record and submits it through BDLogHelper with the PERM log type.
     * The cloud comes from the show parameter's app id when set, otherwise from the form's app.
     * app_id always holds the form-derived app id. Failures are logged with the item number and
     * not rethrown.
     */
    private void userDirectSave2PermLog(String op, String opbtn, String opItemId, String opItemNumber, String opItemName, String diffContent, IFormView view) {
        try {
            IDataModel iDataModel = view.getModel();
            String formNum = iDataModel.getDataEntityType().getName();
            String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
            String appId = StringUtils.isEmpty(view.getFormShowParameter().getAppId()) ? appIdByFormNum : view.getFormShowParameter().getAppId();
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();

            Map<String, Object> map = new HashMap<String, Object>(32);
            map.put("number", PermLogUtil.getPermLogFnumber());
            PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("userdirect_save");
            // An unknown business type leaves both the source and type fields as empty strings,
            // not null.
            map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
            map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", appIdByFormNum);
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.plugin.UserDirectAssignPermMultiTask.userDirectSave2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);
            map.put("diff_content", diffContent);
            map.put("oper_id", RequestContext.get().getCurrUserId());
            map.put("oper_org_id", RequestContext.get().getOrgId());
            map.put("client_type", RequestContext.get().getClient());
            map.put("client_ip", RequestContext.get().getLoginIP());
            map.put("client_name", RequestContext.get().getClient());
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            log.error("UserDirectAssignPermMultiTask.userDirectSave2PermLog error, opItemNumber:{}", opItemNumber, e);
        }
    }

    /**
     * Writes field-scheme changes in a fixed order: whole-dimension deletes, single-scheme
     * deletes, includeSub updates, then inserts. Any failure marks the transaction for rollback
     * and is rethrown as a KDBizException carrying the original message.
     */
    private void saveFps(List<Object[]> delUserFpsList, List<Object[]> updateIncludeSubDimFps, List<Object[]> addUserFpsDetailList, List<Object[]> delUserFpsDetailList) {
        try (TXHandle h = TX.required()) {
            try {
                String delUserFpsSql = "DELETE FROM t_perm_userfieldscheme WHERE fuserid = ? AND fdimid = ? AND fdimtype = ?";
                if (!CollectionUtils.isEmpty(delUserFpsList)) {
                    DB.executeBatch(DBRoute.permission, delUserFpsSql, delUserFpsList);
                }
                if (!CollectionUtils.isEmpty(delUserFpsDetailList)) {
                    delUserFpsSql = "DELETE FROM t_perm_userfieldscheme WHERE fuserid = ? AND fappid = ? AND fentnum = ? AND ffieldpermschemeid = ? AND fdimid = ? AND fdimtype = ?";
                    DB.executeBatch(DBRoute.permission, delUserFpsSql, delUserFpsDetailList);
                }
                if (!CollectionUtils.isEmpty(updateIncludeSubDimFps)) {
                    String updateUserFpsSql = "UPDATE t_perm_userfieldscheme SET fincludesub  = ? WHERE fuserid = ? AND fdimid = ? AND fdimtype = ?";
                    DB.executeBatch(DBRoute.permission, updateUserFpsSql, updateIncludeSubDimFps);
                }

                Date now = TimeServiceHelper.now();
                if (!CollectionUtils.isEmpty(addUserFpsDetailList)) {
                    // Long ids are generated only now, one per row, and written into each row with
                    // the same timestamp, replacing the placeholders set in prepareFpsData.
                    long[] userFpsIds = DB.genLongIds("t_perm_userfieldscheme", addUserFpsDetailList.size());
                    int index = 0;
                    for (Object[] param : addUserFpsDetailList) {
                        param[0] = userFpsIds[index++];
                        param[8] = now;
                    }
                    String insertUserFpsSql = "INSERT INTO t_perm_userfieldscheme (fid, fuserid, fappid, fentnum, ffieldpermschemeid, fdimid, fdimtype, fincludesub, fcreatetime, fcreatorid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
                    DB.executeBatch(DBRoute.permission, insertUserFpsSql, addUserFpsDetailList);
                }

            } catch (Exception e) {
                h.markRollback();
                log.error("UserDirectAssignPermMultiTask.saveFps tx error", e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()));
            }
        }
    }

    /**
     * Writes data-rule changes in order: whole-dimension deletes, per-item deletes, includeSub
     * updates, then inserts. Each whole-dimension or includeSub batch runs on both the rule and
     * the property-rule table with the same parameter rows, and a failure marks rollback and
     * rethrows.
     */
    private void saveDataRule(List<Object[]> delUserDataRuleList, List<Object[]> updateIncludeSubDimDataRule, List<Object[]> addUserDataRuleDetailList,
                              List<Object[]> delUserDataRuleDetailList, List<Object[]> addUserBdDataRuleDetailList, List<Object[]> delUserBdDataRuleDetailList) {
        try (TXHandle h = TX.required()) {
            try {
                // 数据规则：删除规则
                String delUserDataRuleSql = "DELETE FROM t_perm_userdatarule WHERE fuserid = ? AND fdimid = ? AND fdimtype = ?";
                String delUserBdDataRuleSql = "DELETE FROM t_perm_userdatarule_prop WHERE fuserid = ? AND fdimid = ? AND fdimtype = ?";
                if (!CollectionUtils.isEmpty(delUserDataRuleList)) {
                    DB.executeBatch(DBRoute.permission, delUserDataRuleSql, delUserDataRuleList);
                    DB.executeBatch(DBRoute.permission, delUserBdDataRuleSql, delUserDataRuleList);
                }
                if (!CollectionUtils.isEmpty(delUserDataRuleDetailList)) {
                    delUserDataRuleSql = "DELETE FROM t_perm_userdatarule WHERE fuserid = ? AND fappid = ? AND fentitynum = ? AND fpermitemid = ? AND fdimid = ? AND fdimtype = ?";
                    DB.executeBatch(DBRoute.permission, delUserDataRuleSql, delUserDataRuleDetailList);
                }
                if (!CollectionUtils.isEmpty(delUserBdDataRuleDetailList)) {
                    delUserBdDataRuleSql = "DELETE FROM t_perm_userdatarule_prop WHERE fuserid = ? AND fappid = ? AND fentitynum = ? AND fpropkey = ? AND fdimid = ? AND fdimtype = ?";
                    DB.executeBatch(DBRoute.permission, delUserBdDataRuleSql, delUserBdDataRuleDetailList);
                }
                if (!CollectionUtils.isEmpty(updateIncludeSubDimDataRule)) {
                    String updateUserDataRuleSql = "UPDATE t_perm_userdatarule SET fisincludesub  = ? WHERE fuserid = ? AND fdimid = ? AND fdimtype = ?";
                    String updateUserBdDataRuleSql = "UPDATE t_perm_userdatarule_prop SET fisincludesub  = ? WHERE fuserid = ? AND fdimid = ? AND fdimtype = ?";
                    DB.executeBatch(DBRoute.permission, updateUserDataRuleSql, updateIncludeSubDimDataRule);
                    DB.executeBatch(DBRoute.permission, updateUserBdDataRuleSql, updateIncludeSubDimDataRule);
                }
                Date now = TimeServiceHelper.now();
                // Plain rule rows get their id at index 0 and time at index 9; property-rule rows
                // below use index 10 because they carry one extra column.
                if (!CollectionUtils.isEmpty(addUserDataRuleDetailList)) {
                    long[] userDataRuleIds = DB.genLongIds("t_perm_userdatarule", addUserDataRuleDetailList.size());
                    int index = 0;
                    for (Object[] param : addUserDataRuleDetailList) {
                        param[0] = userDataRuleIds[index++];
                        param[9] = now;
                    }
                    String insertUserDataRuleSql = "INSERT INTO t_perm_userdatarule (fid, fuserid, fappid, fentitynum, fpermitemid, fdataruleid, fdimid, fdimtype, fisincludesub, fcreatetime, fcreatorid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
                    DB.executeBatch(DBRoute.permission, insertUserDataRuleSql, addUserDataRuleDetailList);
                }
                if (!CollectionUtils.isEmpty(addUserBdDataRuleDetailList)) {
                    long[] userBdDataRuleIds = DB.genLongIds("t_perm_userdatarule_prop", addUserBdDataRuleDetailList.size());
                    int index = 0;
                    for (Object[] param : addUserBdDataRuleDetailList) {
                        param[0] = userBdDataRuleIds[index++];
                        param[10] = now;
                    }
                    String insertUserBdDataRuleSql = "INSERT INTO t_perm_userdatarule_prop (fid, fuserid, fappid, fentitynum, fpropkey, fpropentnum, fdataruleid, fdimid, fdimtype, fisincludesub, fcreatetime, fcreatorid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
                    DB.executeBatch(DBRoute.permission, insertUserBdDataRuleSql, addUserBdDataRuleDetailList);
                }
            } catch (Exception e) {
                h.markRollback();
                log.error("UserDirectAssignPermMultiTask.saveDataRule tx error", e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()));
            }
        }
    }

    /**
     * Writes old-style data-permission changes. Whole-record deletes run on the entries first,
     * then the user link, then the header. Then come per-entity deletes, includeSub updates,
     * header and link inserts, and finally entry inserts with generated string ids. A failure
     * marks rollback and rethrows.
     */
    private void saveDataPerm(List<Object[]> delDataPermList, List<Object[]> addDataPermList,
                              List<Object[]> updateIncludeSubDimDataPerm, List<Object[]> addUserDataPermList,
                              List<Object[]> addDataPermDetailList, List<Object[]> delDataPermDetailList) {
        try (TXHandle h = TX.required()) {
            try {
                // 数据权限：删除权限父子表
                String delFieldPermDetailSql = "DELETE FROM t_perm_datapermentry WHERE fid = ?";
                String delUserFieldPermSql = "DELETE FROM t_perm_userdataperm WHERE fdatapermid = ?";
                String delFieldPermSql = "DELETE FROM t_perm_dataperm WHERE fid = ?";
                if (!CollectionUtils.isEmpty(delDataPermList)) {
                    DB.executeBatch(DBRoute.permission, delFieldPermDetailSql, delDataPermList);
                    DB.executeBatch(DBRoute.permission, delUserFieldPermSql, delDataPermList);
                    DB.executeBatch(DBRoute.permission, delFieldPermSql, delDataPermList);
                }
                if (!CollectionUtils.isEmpty(delDataPermDetailList)) {
                    delFieldPermDetailSql = "DELETE FROM t_perm_datapermentry WHERE fid = ? AND fbizappid = ? AND fentitytypeid = ? ";
                    DB.executeBatch(DBRoute.permission, delFieldPermDetailSql, delDataPermDetailList);
                }
                if (!CollectionUtils.isEmpty(updateIncludeSubDimDataPerm)) {
                    String updateUserFieldPermSql = "UPDATE t_perm_userdataperm SET fisincludesuborg  = ? WHERE fdatapermid = ? AND fuserid = ? AND forgid = ? AND fdimtype = ?";
                    DB.executeBatch(DBRoute.permission, updateUserFieldPermSql, updateIncludeSubDimDataPerm);
                }
                // New headers reuse their id as fnumber and are written with status "C" and enable
                // "1", as queued in dealMainBusi.
                if (!CollectionUtils.isEmpty(addDataPermList)) {
                    String insertFieldPermSql = "INSERT INTO t_perm_dataperm (fid, fnumber, fstatus, fenable) VALUES (?, ?, ?, ?) ";
                    DB.executeBatch(DBRoute.permission, insertFieldPermSql, addDataPermList);
                }
                if (!CollectionUtils.isEmpty(addUserDataPermList)) {
                    String insertFieldPermSql = "INSERT INTO t_perm_userdataperm (fid, fuserid, forgid, fdimtype, fisincludesuborg, fdatapermid) VALUES (?, ?, ?, ?, ?, ?) ";
                    DB.executeBatch(DBRoute.permission, insertFieldPermSql, addUserDataPermList);
                }
                if (!CollectionUtils.isEmpty(addDataPermDetailList)) {
                    // Entry ids are generated only now and replace the "fentryid" placeholder at
                    // index 0 of each row.
                    String[] keyArr = DB.genStringIds("t_perm_datapermentry", addDataPermDetailList.size());
                    int index = 0;
                    for (Object[] param : addDataPermDetailList) {
                        param[0] = keyArr[index++];
                    }
                    String insertFieldPermSql = "INSERT INTO t_perm_datapermentry (fentryid, fid, fbizappid, fentitytypeid, frule, fseq) VALUES (?, ?, ?, ?, ?, ?) ";
                    DB.executeBatch(DBRoute.permission, insertFieldPermSql, addDataPermDetailList);
                }
            } catch (Exception e) {
                h.markRollback();
                log.error("UserDirectAssignPermMultiTask.saveDataPerm tx error", e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()));
            }
        }
    }

    /**
     * Writes field-permission changes in the same order as saveDataPerm: whole-record deletes
     * (details, user link, header), per-field detail deletes, includeSub updates, header and link
     * inserts, then detail inserts with generated string ids. A failure marks rollback and
     * rethrows.
     */
    private void saveFieldPerm(List<Object[]> delFieldPermList, List<Object[]> addFieldPermList,
                               List<Object[]> updateIncludeSubDimFieldPerm, List<Object[]> addUserFieldPermList,
                               List<Object[]> addFieldPermDetailList, List<Object[]> delFieldPermDetailList) {
        try (TXHandle h = TX.required()) {
            try {
                // 字段权限：删除权限父子表
                String delFieldPermDetailSql = "DELETE FROM t_perm_fieldpermdetail WHERE fid = ?";
                String delUserFieldPermSql = "DELETE FROM t_perm_userfieldperm WHERE ffieldpermid = ?";
                String delFieldPermSql = "DELETE FROM t_perm_fieldperm WHERE fid = ?";
                if (!CollectionUtils.isEmpty(delFieldPermList)) {
                    DB.executeBatch(DBRoute.permission, delFieldPermDetailSql, delFieldPermList);
                    DB.executeBatch(DBRoute.permission, delUserFieldPermSql, delFieldPermList);
                    DB.executeBatch(DBRoute.permission, delFieldPermSql, delFieldPermList);
                }
                if (!CollectionUtils.isEmpty(delFieldPermDetailList)) {
                    delFieldPermDetailSql = "DELETE FROM t_perm_fieldpermdetail WHERE fid = ? AND fbizappid = ? AND fentitytypeid = ? AND ffieldname = ?";
                    DB.executeBatch(DBRoute.permission, delFieldPermDetailSql, delFieldPermDetailList);
                }
                if (!CollectionUtils.isEmpty(updateIncludeSubDimFieldPerm)) {
                    String updateUserFieldPermSql = "UPDATE t_perm_userfieldperm SET fisincludesuborg  = ? WHERE ffieldpermid = ? AND fuserid = ? AND forgid = ? AND fdimtype = ?";
                    DB.executeBatch(DBRoute.permission, updateUserFieldPermSql, updateIncludeSubDimFieldPerm);
                }
                if (!CollectionUtils.isEmpty(addFieldPermList)) {
                    String insertFieldPermSql = "INSERT INTO t_perm_fieldperm (fid, fnumber) VALUES (?, ?) ";
                    DB.executeBatch(DBRoute.permission, insertFieldPermSql, addFieldPermList);
                }
                if (!CollectionUtils.isEmpty(addUserFieldPermList)) {
                    String insertFieldPermSql = "INSERT INTO t_perm_userfieldperm (fid, fuserid, forgid, fdimtype, fisincludesuborg, ffieldpermid) VALUES (?, ?, ?, ?, ?, ?) ";
                    DB.executeBatch(DBRoute.permission, insertFieldPermSql, addUserFieldPermList);
                }
                if (!CollectionUtils.isEmpty(addFieldPermDetailList)) {
                    String[] keyArr = DB.genStringIds("t_perm_fieldpermdetail", addFieldPermDetailList.size());
                    int index = 0;
                    for (Object[] param : addFieldPermDetailList) {
                        param[0] = keyArr[index++];
                    }
                    String insertFieldPermSql = "INSERT INTO t_perm_fieldpermdetail (fentryid, fid, fbizappid, fentitytypeid, ffieldname, fcontrolmode, fseq) VALUES (?, ?, ?, ?, ?, ?, ?) ";
                    DB.executeBatch(DBRoute.permission, insertFieldPermSql, addFieldPermDetailList);
                }
            } catch (Exception e) {
                h.markRollback();
                log.error("UserDirectAssignPermMultiTask.saveFieldPerm tx error", e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()));
            }
        }
    }

    /**
     * Warns the page through a "showMess" feedback when the user has more than 400000 direct
     * permission rows, and returns whether the warning was sent. The user id comes from the form's
     * "paramUserId" parameter, or from the current user when that is empty.
     */
    private boolean notifyTooMuchAssignPerm(IFormView view) {
        String strUserId = (String) view.getFormShowParameter().getCustomParam("paramUserId");
        if (StringUtils.isEmpty(strUserId)) {
            strUserId = String.valueOf(RequestContext.get().getCurrUserId());
        }
        Long userId = Long.valueOf(strUserId);
        int assignPermCount = DirectAuthorizeHelper.queryDirectAssignPermSize(userId);
        if (assignPermCount > 400000) {
            wrapFeedBack(false, "showMess", ResManager.loadKDString("当前被授权用户分配了太多权限数据，会有较差性能体验，建议删去此处分配，换用角色授权或全功能用户。", "UserDirectAssignPermMultiTask_13", "bos-permission-formplugin", new Object[0]), null, null);
            return true;
        }
        return false;
    }

    /**
     * Writes function-permission changes in order. First whole-dimension deletes of headers and
     * details by fid, then single detail deletes by entry id. Then includeSub updates on both
     * tables, header inserts, and finally detail inserts. A failure marks rollback and rethrows as
     * KDBizException.
     */
    private void saveFuncPerm2DB(List<Object[]> delDimList, List<Object[]> addDimList, List<Object[]> updateIncludeSubDim, List<Object[]> addDimPermDetailList, Set<String> delDimPermDetailEntryIdSet) {
        try (TXHandle h = TX.required()) {
            try {
                if (!CollectionUtils.isEmpty(delDimList)) {
                    String delUserPerm = "DELETE FROM t_perm_userperm WHERE fid = ? ";
                    DB.executeBatch(DBRoute.permission, delUserPerm, delDimList);
                    String delUserPermDetail = "DELETE FROM t_perm_userpermdetail WHERE fid = ? ";
                    DB.executeBatch(DBRoute.permission, delUserPermDetail, delDimList);
                }
                if (!CollectionUtils.isEmpty(delDimPermDetailEntryIdSet)) {
                    SqlBuilder sb = new SqlBuilder();
                    sb.append("DELETE FROM t_perm_userpermdetail", new Object[0]);
                    // Entry ids come from the lookup in prepareFucPermData; they are sent as one
                    // IN list instead of a batch.
                    sb.appendIn(" where fentryid ", delDimPermDetailEntryIdSet.toArray());
                    DB.execute(DBRoute.basedata, sb);
                }
                if (!CollectionUtils.isEmpty(updateIncludeSubDim)) {
                    String updateUserPerm = "UPDATE t_perm_userperm SET fisincludesuborg = ? where fid = ? ";
                    DB.executeBatch(DBRoute.permission, updateUserPerm, updateIncludeSubDim);
                    String updateUserPermDetail = "UPDATE t_perm_userpermdetail SET fisincludesub = ? where fid = ? ";
                    DB.executeBatch(DBRoute.permission, updateUserPermDetail, updateIncludeSubDim);
                }
                if (!CollectionUtils.isEmpty(addDimList)) {
                    String insertUserPerm = "INSERT INTO t_perm_userperm (fid, fuserid, fdimtype, forgid, fisincludesuborg) VALUES (?, ?, ?, ?, ?) ";
                    DB.executeBatch(DBRoute.permission, insertUserPerm, addDimList);
                }
                if (!CollectionUtils.isEmpty(addDimPermDetailList)) {
                    // Detail entry ids are generated here and fill index 1, the empty placeholder
                    // left by prepareFucPermData.
                    String[] userPermDetailIds = DB.genStringIds("t_perm_userpermdetail", addDimPermDetailList.size());
                    int index = 0;
                    for (Object[] param : addDimPermDetailList) {
                        param[1] = userPermDetailIds[index++];
                    }
                    // Every detail row gets fixed fseq 0, fcontrolmode '10', fsource '1' and
                    // fbizroleid 0; only the nine placeholders come from the queued rows.
                    String insertUserPermDetail = "INSERT INTO t_perm_userpermdetail (fid, fentryid, fuserid, fdimtype, fdimid, fisincludesub, fbizappid, fentitytypeid, fpermitemid, fseq, fcontrolmode, fsource, fbizroleid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 0, '10', '1', 0) ";
                    DB.executeBatch(DBRoute.permission, insertUserPermDetail, addDimPermDetailList);
                }
            } catch (Exception e) {
                h.markRollback();
                log.error("UserDirectAssignPermMultiTask.saveFuncPerm2DB tx error", e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Reports a storage-in-progress message with the progress raised by one, but never above
     * target, and returns the new value; for example (24, 25) reports 25, and (25, 25) reports 25
     * again.
     */
    private int dataSavingProgress(int progress, int target) {
        String desc = ResManager.loadKDString("数据存储进行中，请稍后...", "UserDirectAssignPermMultiTask_14", "bos-permission-formplugin", new Object[0]);
        if (progress < target) {
            ++progress;
        }
        feedbackProgress(progress, desc, null);
        return progress;
    }

    /**
     * Packs the outcome into the map sent to the page by feedbackCustomdata: success flag, message
     * type and text always, showTime and updateDimInfo only when not null.
     */
    private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime, Map<String, Map<String, String>> updateDimInfo) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("msgType", msgType);
        result.put("msg", msg);

        if (null != showTime) {
            result.put("showTime", showTime);
        }

        if (null != updateDimInfo) {
            result.put("updateDimInfo", updateDimInfo);
        }
        feedbackCustomdata(result);
    }

}
