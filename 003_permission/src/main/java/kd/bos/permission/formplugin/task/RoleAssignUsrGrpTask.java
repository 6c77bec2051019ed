/*
 * Background task that saves which user groups a role is assigned to for each control dimension,
 * reading rows from a form view held in the session under the given page id. execute checks the
 * role and, only when the dimension list is on the left, hands off to saveDimUsrGrp, which builds
 * perm_usrgrprole records for the dimensions the page marked as possibly changed. The database
 * work runs on a static pool: it snapshots the role's rows, deletes and re-inserts them in one
 * transaction, snapshots again and diffs the two. busiAfterSave then clears caches, updates
 * licenses, logs the diff and reports success, while the calling thread polls the future and
 * raises progress toward 98.
 */
package kd.bos.permission.formplugin.task;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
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
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.model.UgRoleDim;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.formplugin.RoleAssignUserPlugin;
import kd.bos.permission.formplugin.RoleAssignUsrGrpPlugin;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.service.UserGroupService;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * @Description 保存角色分配用户（组）信息后台任务
 **/
public class RoleAssignUsrGrpTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(RoleAssignUsrGrpTask.class);

    /**
     * Static, so this one pool of size 1 is shared by every task instance; the callables submitted
     * to it carry their inputs as captured locals, not instance fields.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("RoleAssignUsrGrpTask", 1);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        String desc = ResManager.loadKDString("已经进入任务执行环节，开始执行任务",
                "RoleAssignUsrGrpTask_0", "bos-permission-formplugin");
        // Progress moves in fixed steps: 0 here, 5 after the role is read, 10 to 20 while rows are
        // parsed, 20 to 97 while saving, and 98 at the end.
        this.feedbackProgress(0, desc, null);
        try {
            String pageId = (String) map.get("pageId");
            // The view is fetched without plugins from the current session, so pageId must
            // identify a view in that session for the model to be read.
            IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
            IDataModel dataModel = view.getModel();

            DynamicObject role = (DynamicObject) dataModel.getValue("role_number");
            // A missing role ends the task with an error notice and a plain return, so the outer
            // catch is not involved.
            if (null == role) {
                this.wrapFeedBack(false, "errorNotice", ResManager.loadKDString("请选择角色",
                        "RoleAssignUsrGrpTask_1",
                        "bos-permission-formplugin"), null);
                return;
            }
            String roleId = (String) role.getPkValue();
            // Count of the role's existing user-group assignments; saveDimUsrGrp uses it to accept
            // an empty dimension list only when the role already has assignments.
            Long ugrCount = UserGroupHelper.getCountByRoleId(roleId);

            desc = ResManager.loadKDString("涉及数据准备完毕，开始获取界面数据...", "RoleAssignUsrGrpTask_2",
                    "bos-permission-formplugin");
            int progress = 5;
            this.feedbackProgress(progress, desc, null);
            boolean dimObjInLeft = (boolean) map.get("dimObjInLeft"); // v维度在左边，角色分配维度用户组，否则是角色分配用户组维度
            // 角色分配维度用户组
            if (dimObjInLeft) {
                // Only this mode writes anything here; in the other mode execution falls straight
                // through to the 98 step without saving.
                saveDimUsrGrp(ugrCount, dataModel, map);
            }
            desc = ResManager.loadKDString("操作处理完毕，请等待页面加载...", "RoleAssignUsrGrpTask_3",
                    "bos-permission-formplugin");
            progress = 98;
            this.feedbackProgress(progress, desc, null);
        } catch (Exception e) {
            log.error("RoleAssignUsrGrpTask.execute error", e);
            this.wrapFeedBack(false, "errorNotice", ResManager.loadKDString("保存失败或终止操作:", "RoleAssignUsrGrpTask_4",
                    "bos-permission-formplugin") + e.getMessage(), null);
        }
    }

    // 角色分配维度用户组
    private void saveDimUsrGrp(Long ugrCount, IDataModel dataModel, Map<String, Object> map) {
        String systemTypeFormplugin = "bos-permission-formplugin";
        try {
            String ctrlTypeName = (String) map.get("ctrlTypeName");
            DynamicObjectCollection dimObjs = dataModel.getEntryEntity("dimlist");
            int dimObjsSize = dimObjs.size();
            // Both zero means an empty list for a role with no saved rows, which is rejected; an
            // empty list with ugrCount 5 passes on.
            if (0 == dimObjsSize && 0 == ugrCount) {
                this.wrapFeedBack(false, "errorNotice",
                        ResManager.loadKDString("请先选择“%s”。",
                                "RoleAssignUsrGrpTask_5",
                                systemTypeFormplugin, ctrlTypeName), null);
                return;
            }
            String desc = ResManager.loadKDString("界面数据获取完毕，准备进行解析...", "RoleAssignUsrGrpTask_6",
                    systemTypeFormplugin);
            int progress = 10;
            this.feedbackProgress(progress, desc, null);

            DynamicObject role = (DynamicObject) dataModel.getValue("role_number");
            String roleId = (String) role.getPkValue();
            // 用于校验分配的数量
            Set<Long> lisenceUserIds = new HashSet<>(16); // 进行分配组维度或者用户的用户
            String pageId = (String) map.get("pageId");
            // Only dimension ids the page recorded as possibly changed are rewritten; rows for
            // other dimensions are neither deleted nor saved again.
            Set<String> mayChangedDimIdSet = RoleAssignUsrGrpPlugin.getMayChangedDimId(pageId);
            if (CollectionUtils.isEmpty(mayChangedDimIdSet)) {
                // With no changed ids the save is skipped, but busiAfterSave still clears caches,
                // updates licenses with an empty user set and reports success; the null diff makes
                // it skip the login-org cleanup and the perm log.
                busiAfterSave(roleId, lisenceUserIds, null, map);
                return;
            }
            // The removal must come before the conversion below, since Long.valueOf throws
            // NumberFormatException on that string.
            mayChangedDimIdSet.remove("null");  // 去掉null
            // The Long copy is matched against row ids and used for the snapshots, while the
            // String set is joined into the delete statement.
            Set<Long> mayChangedDimIdSetL = mayChangedDimIdSet.stream().map(Long::valueOf).collect(Collectors.toSet());
            // 重复性校验
            Set<Object> checkDuplicRoleDimUsrGrp = new HashSet<>(dimObjsSize);
            String curCtrlTypeEntNum = (String) map.get("curCtrlTypeEntNum");
            String curCtrlType = (String) map.get("curCtrlType");
            String dimFieldKey = (String) map.get("dimFieldKey");
            boolean isSingleOrg = PermFormCommonUtil.isSingleOrg(curCtrlType);  // 单体组织
            boolean checkOrgDim = IsoDimHelper.checkOrgDim(curCtrlType); // 组织/自定义组织
            List<DynamicObject> saveList = new ArrayList<>(dimObjsSize);
            DynamicObject dimObj = null, usrGrp = null;
            Object dimObjId = null;
            String dimObjName = null; // 控制维度的名称
            Long usrGrpId = null;
            String usrGrpName = null; // 用户组名字
            Boolean includeSubOrg = Boolean.FALSE; // 是否包含下级组织
            for (int i = 0; i < dimObjsSize; i++) {
                dimObj = dimObjs.get(i); // 代表某个维度
                dimObjId = dimObj.get(dimFieldKey + "_id");
                // contains uses equals, so a row matches only if its id is a Long of equal value.
                if (mayChangedDimIdSetL.contains(dimObjId)) {
                    // Org-type dimensions take the name from the referenced object, others from
                    // the row's dim_name field; the name only feeds error messages.
                    dimObjName = checkOrgDim ? dimObj.getString(dimFieldKey + ".name") : dimObj.getString("dim_name");
                    DynamicObjectCollection usrGrpCollection = dimObj.getDynamicObjectCollection("usrgrplist"); // 维度对应的某个用户组
                    int usrGrpColSize = usrGrpCollection.size();
                    // A dimension with no groups is rejected except for single-org control types,
                    // where the empty row leaves that dimension with no records once the delete
                    // runs.
                    if (0 == usrGrpColSize && !isSingleOrg) {
                        this.wrapFeedBack(false, "errorNotice",
                                String.format(ResManager.loadKDString("“%s”未添加用户组。",
                                        "RoleAssignUsrGrpTask_7",
                                        systemTypeFormplugin), dimObjName), null);
                        // Returning here ends the task with an error notice before anything is
                        // written, because the database work only starts after the loop.
                        return;
                    }
                    for (int j = 0; j < usrGrpColSize; j++) {
                        DynamicObject row = usrGrpCollection.get(j);
                        usrGrp = (DynamicObject) row.get("usrgrp"); // 用户组
                        // Rows with an empty group reference are skipped and take no part in the
                        // duplicate check.
                        if (null != usrGrp) {
                            usrGrpId = usrGrp.getLong("id");
                            usrGrpName = usrGrp.getString("name");
                            includeSubOrg = row.getBoolean("includesub"); // 是否包含下级组织
                            if (!checkDuplicRoleDimUsrGrp.add(roleId + curCtrlTypeEntNum + dimObjId + usrGrpId)) {
                                // 存在重复的角色-维度-用户组
                                String roleName = role.getString("name");
                                this.wrapFeedBack(false, "errorNotice",
                                        String.format(ResManager.loadKDString("存在重复的角色-%1$s-用户组，角色：%2$s，%3$s：%4$s，用户组：%5$s。",
                                                "RoleAssignUsrGrpTask_8",
                                                systemTypeFormplugin), ctrlTypeName, roleName, ctrlTypeName, dimObjName, usrGrpName), null);
                                return;
                            }
                            // Stored as text: false becomes 0 and true becomes 1, the same values
                            // the delete statement matches on.
                            String fisincludesuborg = !includeSubOrg ? "0" : "1";
                            DynamicObject saveObj = BusinessDataServiceHelper.newDynamicObject("perm_usrgrprole");
                            saveObj.set("dimtype", curCtrlTypeEntNum);
                            saveObj.set("dimid", dimObjId);
                            saveObj.set("includesub", fisincludesuborg);
                            saveObj.set("usrgrpid", usrGrpId);
                            saveObj.set("role", roleId);
                            saveList.add(saveObj);
                            // Users are looked up once per saved row; the set drops user ids
                            // shared between groups or repeated across dimensions.
                            lisenceUserIds.addAll(UserGroupService.getUsersIdByUsrGrpId(usrGrpId));

                            desc = ResManager.loadKDString("界面信息解析中...", "RoleAssignUsrGrpTask_9",
                                    systemTypeFormplugin);
                            // Integer division: with 3 dimensions 10 / 3 is 3, so i = 2 gives 16;
                            // with more than 10 dimensions the step is 0 and progress stays at 10
                            // until parsing ends.
                            progress = 10 + (10 / dimObjsSize * i);
                            this.feedbackProgress(progress, desc, null);
                        }
                    }
                }
            }
            desc = ResManager.loadKDString("界面信息解析完毕，进行数据存储...", "RoleAssignUsrGrpTask_10",
                    systemTypeFormplugin);
            progress = 20;
            this.feedbackProgress(progress, desc, null);
            // The stop request is checked once here, before the save is submitted; the polling
            // loop below does not check it again.
            if (isStop()) {
                stop();
            }
            // 耗时操作，开启数据存储进程
            Future<Object> future = pool.submit(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    Set<String> roleIdSet = Collections.singleton(roleId);
                    // Both snapshots use the same role, entity number and changed dimension ids,
                    // so the diff covers only the rows this save can touch.
                    List<UgRoleDim> preList = UserGroupHelper.getUsrGrpRoleList(roleIdSet, null, null, mayChangedDimIdSetL, curCtrlTypeEntNum);
                    saveDimUsrGrp2DB(roleId, mayChangedDimIdSet, saveList, curCtrlTypeEntNum);
                    List<UgRoleDim> afterList = UserGroupHelper.getUsrGrpRoleList(roleIdSet, null, null, mayChangedDimIdSetL, curCtrlTypeEntNum);
                    // busiAfterSave reads the removed rows from this map under del and the new
                    // ones under add.
                    Map<String, Object> diffMap = UgRoleDim.logCompareMutiThread(preList, afterList);
                    busiAfterSave(roleId, lisenceUserIds, diffMap, map);
                    return 1;
                }
            });
            Object o = null;
            int target = 98;
            // Polls every 500 ms; each timeout raises progress by one up to 97, so from 20 it
            // reaches 97 after 77 polls, about 38 seconds, then holds until the callable returns 1
            // and progress jumps to 98.
            while (progress < target) {
                try {
                    // An ExecutionException from the callable is not caught here and reaches the
                    // outer catch, which wraps its message into a KDBizException.
                    o = future.get(500, TimeUnit.MILLISECONDS);
                    if (1 == (int) o) {
                        progress = target;
                    }
                } catch (InterruptedException e) {
                    progress = this.dataSavingProgress(progress, target - 1);
                } catch (TimeoutException e) {
                    progress = this.dataSavingProgress(progress, target - 1);
                }
            }
        } catch (Exception e) {
            log.error("RoleAssignUsrGrpTask.saveDimUsrGrp error", e);
            // execute catches this and puts the message into its error notice.
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * Raises progress by one per call but never past target, reporting a fixed saving message;
     * with target 97, 96 becomes 97 and later calls leave it at 97.
     */
    private int dataSavingProgress(int progress, int target) {
        String desc;
        desc = ResManager.loadKDString("数据存储进行中，请稍后...", "RoleAssignUsrGrpTask_11",
                "bos-permission-formplugin");
        if (progress < target) ++progress;
        this.feedbackProgress(progress, desc, null);
        return progress;
    }

    /**
     * Sends a custom result map back through the task; showTime is added only when given, as the
     * success path does with 3000.
     */
    private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("msgType", msgType);
        result.put("msg", msg);
        if (null != showTime) result.put("showTime", showTime);
        feedbackCustomdata(result);
    }

    /**
     * Runs inside the pool callable after a save, or directly from saveDimUsrGrp with a null diff
     * when nothing was marked as changed.
     */
    private void busiAfterSave(String roleId, Set<Long> lisenceUserIds, Map<String, Object> diffMap, Map<String, Object> params) throws Exception {
        // 角色下组织维度授权界面增加组织后，清除用户登陆组织的临时缓存(因为角色修改了)
        Set<Long> changedUsrGrpIdSet = new HashSet<>(1);
        List<UgRoleDim> delList = new LinkedList<>(), addList = new LinkedList<>();
        // A non-empty map must hold both del and add lists, since each is streamed without a null
        // check; their group ids are merged below.
        if (diffMap != null && !diffMap.isEmpty()) {
            delList = (List<UgRoleDim>) diffMap.get("del");
            addList = (List<UgRoleDim>) diffMap.get("add");

            Set<Long> delUsrGrpIdSet = delList.stream().map(UgRoleDim::getUsrGrpId).collect(Collectors.toSet());
            changedUsrGrpIdSet.addAll(delUsrGrpIdSet);
            Set<Long> addUsrGrpIdSet = addList.stream().map(UgRoleDim::getUsrGrpId).collect(Collectors.toSet());
            changedUsrGrpIdSet.addAll(addUsrGrpIdSet);
        }
        if (!CollectionUtils.isEmpty(changedUsrGrpIdSet)) {
            // Users of every added or removed group have their cached login orgs cleared and are
            // passed, with the role's data-rule app entities, to cancelShowForm.
            Set<Long> userIdSet = UserGroupHelper.getUserListBySet(changedUsrGrpIdSet);
            UserHasPermOrgCache.clearUserLoginOrgs(userIdSet);
            LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(roleId, RequestContext.get().getLang().toString());
            List<Map<String, String>> newDRAppEntityList = newDataRule.getNewDRAppEntityList();
            PermCommonUtil.cancelShowForm(new ArrayList<>(userIdSet), newDRAppEntityList, false);
        }
        // These clears run on every call, whether or not any row changed.
        CacheMrg.clearAllCache();
        // 清除启用admin账号设置
        CacheMrg.clearHasEnableOldAdmin();
        Set<String> roleIds = new HashSet<>();
        roleIds.add(roleId);
        Map<String, List<String>> appEntity = PermissionServiceHelper.getAppEntityByRoleSet(roleIds);
        // License groups are added for all users of groups saved in this run, against the apps and
        // entities the role covers.
        LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<>(lisenceUserIds), appEntity);

        // 本次提交维度用户组后，清除页面缓存，因为维度用户组发生了变化
        String pageId = (String) params.get("pageId");
        boolean dimObjInLeft = (boolean) params.get("dimObjInLeft"); // v维度在左边，角色分配维度用户组，否则是角色分配用户组维度
        // Called with the page id and mode so the page's cached set of changed ids is cleared
        // after this submit.
        RoleAssignUserPlugin.clearMayChangedDimOrUserIdSetPageCache(pageId, dimObjInLeft);

        // 记录日志
        if (PermCommonUtil.isEnablePermLog() && null != diffMap && !diffMap.isEmpty()
                && (!CollectionUtils.isEmpty(delList) || !CollectionUtils.isEmpty(addList))) {
            // The log is written only when the diff has a removed or added row; the diff, plus the
            // request language, is serialized to JSON and compressed.
            String opbtn = ConstantsHelper.getSave();
            diffMap.put("langStr", RequestContext.get().getLang().name());
            commRoleAssignDimUsrGrp2PermLog("bar_save", opbtn, StrUtil.compress(new ObjectMapper().writeValueAsString(diffMap)), params);
        }

        // The success notice follows even when the log write fails, because
        // commRoleAssignDimUsrGrp2PermLog catches its own errors.
        this.wrapFeedBack(true, "successNotice", ResManager.loadKDString("保存成功。",
                "RoleAssignUsrGrpTask_12", "bos-permission-formplugin"), 3000);
    }

    /**
     * Replaces the role's rows for the changed dimensions with one delete by role, entity number
     * and dimension id list and one batch save, both in one required transaction.
     */
    private void saveDimUsrGrp2DB(String roleId, Set<String> mayChangedDimIdSet, List<DynamicObject> saveList, String curCtrlTypeEntNum) {
        // Returns without opening a transaction when there is nothing to delete and nothing to
        // insert.
        if (CollectionUtils.isEmpty(saveList) && CollectionUtils.isEmpty(mayChangedDimIdSet)) return;
        try (TXHandle txHandle = TX.required()) {
            try {
                if (!CollectionUtils.isEmpty(mayChangedDimIdSet)) {
                    StringBuilder delSb = new StringBuilder();
                    delSb.append("delete from t_perm_usrgrprole where froleid = ?");
                    delSb.append(" and fdimtype = ? and fincludesub in ('0','1')");
                    // Ids are joined into the IN list, e.g. the set 101 and 102 gives fdimid in
                    // (101,102); each id already parsed as a Long in saveDimUsrGrp.
                    String mayChangedDimIdStr = String.join(",", mayChangedDimIdSet);
                    delSb.append(" and fdimid in (").append(mayChangedDimIdStr).append(")");
                    // 先删除与界面数据重合的数据
                    DB.execute(DBRoute.base, delSb.toString(), new Object[]{roleId, curCtrlTypeEntNum});
                }

                // The save comes after the delete, so the new rows are not removed by it, and both
                // are undone together on failure.
                if (!CollectionUtils.isEmpty(saveList)) {
                    SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                // Marks the transaction for rollback before rethrowing, so a failed save also
                // undoes the delete.
                txHandle.markRollback();
                log.error("RoleAssignUsrGrpTask.saveDimUsrGrp2DB error", e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()));
            }
        }
    }

    /**
     * Same delete-then-save steps as saveDimUsrGrp2DB, but on t_perm_userrole keyed by user id and
     * the fisincludesuborg column.
     */
    private void saveUserDim2DB(String roleId, Set<String> mayChangedUserIdSet, List<DynamicObject> saveList, String curCtrlTypeEntNum) {
        if (CollectionUtils.isEmpty(saveList) && CollectionUtils.isEmpty(mayChangedUserIdSet)) return;
        // Joined before the emptiness check; an empty set gives an empty string that the delete
        // branch below never uses.
        String mayChangedUserIdStr = String.join(",", mayChangedUserIdSet);
        try (TXHandle txHandle = TX.required()) {
            try {
                if (!CollectionUtils.isEmpty(mayChangedUserIdSet)) {
                    StringBuilder delSb = new StringBuilder();
                    delSb.append("delete from t_perm_userrole where froleid = ?");
                    delSb.append(" and fdimtype = ? and fisincludesuborg in ('0','1')");
                    delSb.append(" and fuserid in (").append(mayChangedUserIdStr).append(")");
                    // 先删除与界面数据重合的数据
                    DB.execute(DBRoute.base, delSb.toString(), new Object[]{roleId, curCtrlTypeEntNum});
                }

                if (!CollectionUtils.isEmpty(saveList)) {
                    SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                txHandle.markRollback();
                log.error("RoleAssignUsrGrpTask.saveUserDim2DB error", e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()));
            }
        }
    }

    /**
     * Builds one perm log record from values placed in the task params and submits it; any
     * failure, such as a missing oper_id, is logged with the role number and not rethrown.
     */
    private static void commRoleAssignDimUsrGrp2PermLog(String op, String opbtn, String diffContent, Map<String, Object> params) {
        String opItemNumber = (String) params.get("roleNumber");
        try {
            String opItemId = (String) params.get("roleId");
            String opItemName = (String) params.get("roleName");
            String appId = (String) params.get("appId");
            String formNum = (String) params.get("formNum");
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
            boolean dimObjInLeft = (boolean) params.get("dimObjInLeft"); // v维度在左边，角色分配维度用户组，否则是角色分配用户组维度
            Map<String, Object> map = new HashMap<>(20);
            map.put("number", PermLogUtil.getPermLogFnumber());
            map.put("busi_from", kd.bos.permission.log.helper.ConstantsHelper.getCommonRoleAssignorguserBusifrom(formNum));
            // The business type depends on the mode; an unknown type is logged as an empty string
            // instead of failing.
            PermLogBusiType permLogBusiType = dimObjInLeft ? PermLogService.getPermLogBusiType("common_role_assigndimusrgrp") : PermLogService.getPermLogBusiType("common_role_assignusrgrpdim");
            map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", BizAppServiceHelp.getAppIdByFormNum(formNum));
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", RoleAssignUsrGrpTask.class.getName() + ".commRoleAssignDimUsrGrp2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);
            map.put("diff_content", diffContent);
            // The operator ids may arrive as any type; toString then parseLong turns them into
            // Long, and non-numeric text throws into the catch below.
            map.put("oper_id", Long.parseLong(params.get("oper_id").toString()));
            map.put("oper_org_id", Long.parseLong(params.get("oper_org_id").toString()));
            map.put("oper_time", TimeServiceHelper.now());
            map.put("client_type", params.get("client_type"));
            map.put("client_ip", params.get("client_ip"));
            map.put("client_name", params.get("client_name"));
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            log.error("RoleAssignUsrGrpTask.commRoleAssignDimUsrGrp2PermLog error, opItemNumber:{}", opItemNumber, e);
        }
    }

}
