/*
 * Runs as a scheduled background task that saves a role's assignments of users to dimension
 * values, as edited on a form page whose data model it reads through the session using the page id
 * in the task parameters. execute checks the role, then takes one of two paths: in one, dimension
 * values form the outer entry and hold users; in the other, users form the outer entry and hold
 * dimension values. Each path checks only the rows the page cache marks as possibly changed, and
 * builds new assignment rows from them. The write runs on a shared pool: it takes a snapshot of
 * existing assignments, deletes and reinserts inside a transaction, takes a second snapshot, and
 * passes the difference to post-save handling for cache clearing, licensing and the permission
 * log. Meanwhile the task thread polls the future and reports progress, and every outcome reaches
 * the page as a custom-data map or a progress message.
 */
package kd.bos.permission.formplugin.task;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Date;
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
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.OrgUserHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.formplugin.RoleAssignUserPlugin;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.cache.util.PermLogUtil;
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
 * @description: 角色分配用户
 */
public class RoleAssignUserTask extends AbstractTask {

    /**
     * 日志
     */
    private static final Log log = LogFactory.getLog(RoleAssignUserTask.class);

    /**
     * 线程池：提交、取消任务
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("RoleAssignUserTask", 1);

    /**
     * @description: 任务执行
     * @param context - 请求上下文
     * @param params - 参数
     * @throws KDException - 异常
     */
    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        // Progress goes through fixed stages: 0 on entry, 5 after shared data is loaded, 10 to 20
        // while rows are parsed, 20 up to 97 while the save runs, and 98 at the end.
        String desc = ResManager.loadKDString("已经进入任务执行环节，开始执行任务","RoleAssignUserTask_0", "bos-permission-formplugin");    
        feedbackProgress(0, desc, null);

        try {
            String pageId = (String)params.get("pageId");
            // The view is found by the page id passed in the parameters and fetched without
            // plugins; its model supplies both the selected role and the entry rows parsed below.
            IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
            IDataModel dataModel = view.getModel();

            // 角色
            DynamicObject role = (DynamicObject)dataModel.getValue("role_number");
            // With no role chosen the task sends an error notice and returns without touching the
            // database.
            if (null == role) {
                wrapFeedBack(false, "errorNotice", ResManager.loadKDString("请选择角色","RoleAssignUserTask_1", "bos-permission-formplugin"), null); 
                return;
            }
            // roleId keys every later query, delete and insert. The stored assignment count lets
            // an empty entry through when the role already has rows, so a save can remove them.
            // The robot id list is fetched once and checked against every changed user row in
            // either path.
            String roleId = (String)role.getPkValue();
            // 角色已分配的权限数
            Long urCount = PermRoleHelper.getCountByRoleId(roleId);
            // 机器人用户
            List<Long> robotIds = PermCommonUtil.getRobotIds();
            desc = ResManager.loadKDString("涉及数据准备完毕，开始获取界面数据...","RoleAssignUserTask_2", "bos-permission-formplugin");    
            int progress = 5;
            feedbackProgress(progress, desc, null);
            // 保存数据
            boolean dimObjInLeft = (Boolean)params.get("dimObjInLeft");
            // dimObjInLeft is unboxed, so a missing parameter throws and ends in the error notice
            // from the catch below; true selects the path where dimension values are the outer
            // entry.
            if (dimObjInLeft) { // 选择维度实体在左侧
                saveDimUser(robotIds, urCount, dataModel, params);
            } else { // 用户在左侧
                saveUserDim(robotIds, urCount, dataModel, params);
            }

            // Reached after the chosen path returns, whether it saved, stopped early after sending
            // its own notice, or found nothing changed; on the save paths busiAfterSave has
            // already sent the success notice by now.
            desc = ResManager.loadKDString("操作处理完毕，请等待页面加载...","RoleAssignUserTask_3", "bos-permission-formplugin");    
            progress = 98;
            feedbackProgress(progress, desc, null);
        } catch (Exception e) {
            // Every failure, including the KDBizException the save paths rethrow, is logged and
            // turned into one error notice with the exception message; nothing is rethrown to the
            // scheduler.
            log.error("RoleAssignUserTask.execute error", e);
            wrapFeedBack(false, "errorNotice", ResManager.loadKDString("保存失败或终止操作:","RoleAssignUserTask_4", "bos-permission-formplugin") 
                + e.getMessage(), null);
        }
    }

    /**
     * @description: 用户在左侧
     * @param robotIds - 机器人用户ID集合
     * @param urCount - 权限数
     * @param dataModel - 数据模型
     * @param params - 参数
     */
    private void saveUserDim(List<Long> robotIds, Long urCount, 
        IDataModel dataModel, Map<String, Object> params) {
        String systemTypeFormplugin = "bos-permission-formplugin";
        try {
            // 用户列表行数
            DynamicObjectCollection userCollection = (DynamicObjectCollection)dataModel.getEntryEntity("userlist");
            int userColSize = userCollection.size();
            // Zero user rows is an error only when the role also has no stored assignments; with a
            // positive count the empty list goes on so the changed users' stored rows can be
            // deleted.
            if (0 == userColSize && 0 == urCount) {
                wrapFeedBack(false, "errorNotice", ResManager.loadKDString("请先添加“用户”。","RoleAssignUserTask_5", systemTypeFormplugin), null); 
                return;
            }
            
            String desc = ResManager.loadKDString("界面数据获取完毕，准备进行解析...","RoleAssignUserTask_6", "bos-permission-formplugin");    
            int progress = 10;
            feedbackProgress(10, desc, null);

            // The role is read again from the model; execute has already returned if it was null.
            DynamicObject role = (DynamicObject)dataModel.getValue("role_number");
            String roleId = (String)role.getPkValue();
            String ctrlTypeName = (String)params.get("ctrlTypeName"); // 控制类型名称
            // 需要分配许可的用户
            Set<Long> lisenceUserIds = new HashSet<>(userColSize);
            String pageId = (String)params.get("pageId");

            // Only users the page cache lists as possibly changed are checked and rewritten; other
            // users' rows are skipped and their stored assignments are outside the delete below.
            // An empty set means nothing to save, so post-save handling runs with no diff, which
            // still clears caches and reports success.
            Set<String> mayChangedUserIdSet = RoleAssignUserPlugin.getMayChangedUserId(pageId);
            if (CollectionUtils.isEmpty(mayChangedUserIdSet)) {
                // 无变更数据，直接做保存后处理
                busiAfterSave(roleId, lisenceUserIds, null, params);
                return;
            }
            // The string "null" is removed before parsing because Long.valueOf would throw on it.
            // If it was the only entry, the list is empty, every row is skipped, and the database
            // step returns at once since both collections are empty.
            mayChangedUserIdSet.remove("null");
            List<Long> mayChangedUserIdList = mayChangedUserIdSet.stream().map(Long::valueOf).collect(Collectors.toList());
            // 校验新增行（角色 - 用户 - 维度 是否有重复）
            Set<Object> checkDuplicRoleDimUser = new HashSet<>(userColSize);
            String curCtrlTypeEntNum = (String)params.get("curCtrlTypeEntNum");
            String dimFieldKey = (String)params.get("dimFieldKey");
            // 是否启用生效日期与失效日期
            boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
            // 待保存的列表
            List<DynamicObject> saveList = new ArrayList<>(userColSize);
            // These variables are reused across rows; when validity dates are disabled startTime
            // and endTime stay null, so every saved row gets null dates.
            DynamicObject dimObj = null, userObj = null, user = null; 
            Long dimObjId = null, userId = null;
            String dimObjName = null, userName = null;
            Date startTime = null, endTime = null;
            Boolean includeSubOrg = false;
            // Each changed user row yields one saved row per non-blank dimension row.
            for (int i = 0; i < userColSize; i++) {
                userObj = (DynamicObject)userCollection.get(i);
                user = (DynamicObject)userObj.getDynamicObject("user");
                if (null == user) continue; // 过滤空行场景
                userId = user.getLong("id");
                // 非当前改动的主键直接过滤
                if (!mayChangedUserIdList.contains(userId)) {
                    continue;
                }

                userName = user.getString("name");
                // 提醒不能添加机器人用户
                if (robotIds.contains(userId)) {
                    // A robot user among the changed rows aborts the whole save with the
                    // confirmRobotUser notice before anything is written, because writing happens
                    // only after this loop.
                    wrapFeedBack(false, "confirmRobotUser", null, null);
                    return;                
                }
                // 根据用户的维度分录行数
                DynamicObjectCollection dimObjs = userObj.getDynamicObjectCollection("orglist");
                int dimObjsSize = dimObjs.size();
                // A changed user with no dimension rows is an error. A changed user removed from
                // the entry altogether is not iterated, so only the delete applies to it and its
                // stored rows for this role and type are removed.
                if (0 == dimObjsSize) {
                    wrapFeedBack(false, "errorNotice", String.format(ResManager.loadKDString("“%s” 未选择","RoleAssignUserTask_7", systemTypeFormplugin), userName)
                        + ctrlTypeName, null); 
                    return;                    
                }
                for (int j = 0; j < dimObjsSize; j++) { // 单人/多维度可有多条
                    dimObj = (DynamicObject)dimObjs.get(j);
                    dimObjId = dimObj.getLong(dimFieldKey + "_id"); // 维度ID
                    // A dimension id of null or 0 marks a blank row and produces nothing.
                    if (null == dimObjId || 0 == dimObjId) { // 跳过空行
                        continue;
                    }
                    
                    includeSubOrg = dimObj.getBoolean("org_includesuborg");
                    // Start must not be after end; a null on either side passes, and equal dates
                    // are accepted.
                    if (enableValidateTime) {
                        startTime = (Date)dimObj.get("starttime");
                        endTime = (Date)dimObj.get("endtime");
                        if (null != startTime && null != endTime
                            && startTime.after(endTime)) {
                            wrapFeedBack(false, "errorNotice", ResManager.loadKDString("存在不合法的权限分配有效期。","RoleAssignUserTask_8", systemTypeFormplugin), null); 
                            return;
                        }
                    }
                    // The key joins role id, control type code, dimension id and user id;
                    // includeSubOrg and the dates are not part of it, so two rows for the same
                    // dimension that differ only in those are reported as duplicates. The first
                    // duplicate ends the task with a notice naming role, user and dimension.
                    if (!checkDuplicRoleDimUser.add(roleId + curCtrlTypeEntNum + dimObjId + userId)) {
                        dimObjName = dimObj.getString(dimFieldKey + ".name"); // 维度名称
                        String roleName = role.getString("name");
                        wrapFeedBack(false, "errorNotice", String.format(ResManager.loadKDString("存在重复的角色-用户-%1$s，角色：%2$s，用户：%3$s，%4$s：%5$s。","RoleAssignUserTask_9", systemTypeFormplugin), ctrlTypeName, roleName, userName, 
                            ctrlTypeName, dimObjName), null);    
                        return;
                    } 

                    // 多插子表数据
                    String fisincludesuborg = (null != includeSubOrg && includeSubOrg) ? "1" : "0";
                    DynamicObject saveObj = BusinessDataServiceHelper.newDynamicObject("perm_userrole_multype");
                    saveObj.set("itemclasstypefield", curCtrlTypeEntNum);
                    saveObj.set("itemclass", dimObjId);
                    saveObj.set("includesuborg", fisincludesuborg);
                    saveObj.set("user", userId);
                    saveObj.set("role", roleId);
                    saveObj.set("source", "2");
                    saveObj.set("starttime", startTime);
                    saveObj.set("endtime", endTime);
                    saveList.add(saveObj);
                    // License ids come only from saved rows whose user is enabled; a disabled user
                    // still gets the assignment but is not passed to licensing.
                    if (user.getBoolean("enable")) {
                        lisenceUserIds.add(userId);
                    }

                    desc = ResManager.loadKDString("界面信息解析中...","RoleAssignUserTask_10", "bos-permission-formplugin");    
                    // Integer division sets the step: with 4 user rows it is 10/4 = 2, so row
                    // index 3 reports 16; with more than 10 rows it is 0 and progress stays at 10.
                    // It is sent once per saved dimension row, using the outer index.
                    progress = 10 + (10 / userColSize) * i;     
                    feedbackProgress(progress, desc, null);
                }
            }

            desc = ResManager.loadKDString("界面信息解析完毕，进行数据存储...","RoleAssignUserTask_11", "bos-permission-formplugin");    
            progress = 20;
            feedbackProgress(progress, desc, null);

            // 任务被终止时停止执行
            if (isStop()) {
                // The stop check happens once, after parsing and before the save is submitted; the
                // wait loop below does not look at it again.
                stop();
            }

            // 异步执行数据保存等操作
            Future<Object> future = pool.submit(new Callable<Object>() {
                // 异步任务
                @Override
                public Object call() throws Exception {
                    // Both snapshots cover only this role, the changed users and the current
                    // control type, matching what saveUserDim2DB deletes, so the diff is limited
                    // to rows this save could touch.
                    List<PermUserRole> preList = OrgUserHelper.getByRoleAndDim(roleId, null, mayChangedUserIdList, null, curCtrlTypeEntNum);
                    // 保存数据到单据、子表
                    saveUserDim2DB(roleId, mayChangedUserIdSet, saveList, curCtrlTypeEntNum);
                    List<PermUserRole> afterList = OrgUserHelper.getByRoleAndDim(roleId, null, mayChangedUserIdList, null, curCtrlTypeEntNum);
                    Map<String, Object> diffMap = PermUserRole.logCompareMutiThread(preList, afterList);
                    // 操作后处理
                    busiAfterSave(roleId, lisenceUserIds, diffMap, params);
                    // Returning 1 is the signal the polling loop waits for.
                    return 1;
                }
            });
            // 等待异步任务完成，期间同步反馈进度
            Object o;
            // The loop ends only when the future yields 1. If the save throws, future.get throws
            // ExecutionException, which the inner catches do not handle, so control goes to the
            // outer catch and the task reports an error.
            int target = 98;
            while (progress < target) {
                try {
                    // Each 500 ms timeout adds 1 to progress. From 20, it takes 77 timeouts, about
                    // 38.5 seconds, to count up to 97, where it stays until the save ends.
                    o = future.get(500, TimeUnit.MILLISECONDS);
                    // 任务已完成，则结束等待
                    if (1 == (Integer)o) { // 已完成
                        // Setting progress to the target ends the loop; execute then reports 98
                        // with its final message.
                        progress = target; 
                    } 
                } catch (InterruptedException e) {
                    // An interrupt is handled like a timeout: progress is bumped and polling
                    // continues.
                    progress = dataSavingProgress(progress, target);
                } catch (TimeoutException e) {
                    progress = dataSavingProgress(progress, target);
                }
            }
        } catch (Exception e) {
            // Failures are logged and rethrown as KDBizException with the original message, which
            // execute turns into the error notice.
            log.error("RoleAssignUserTask.saveUserDim error", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));  
        }
    }
    
    /**
     * @description: 选择维度实体在左侧
     * @param robotIds - 机器人用户ID集合
     * @param urCount - 权限数
     * @param dataModel - 数据模型
     * @param params - 参数
     */
    private void saveDimUser(List<Long> robotIds, Long urCount, 
        IDataModel dataModel, Map<String, Object> params) {
        String systemTypeFormplugin = "bos-permission-formplugin";
        try {
            String ctrlTypeName = (String)params.get("ctrlTypeName"); // 控制类型名称
            // 维度值分录
            DynamicObjectCollection dimObjs = (DynamicObjectCollection)dataModel.getEntryEntity("orglist");
            int dimObjsSize = dimObjs.size();
            if (0 == dimObjsSize && 0 == urCount) {
                // The control type name is passed to loadKDString as the argument for the %s in
                // the message.
                wrapFeedBack(false, "errorNotice", ResManager.loadKDString("请先选择“%s”。","RoleAssignUserTask_12", systemTypeFormplugin, ctrlTypeName), null); 
                return;
            }
            
            String desc = ResManager.loadKDString("界面数据获取完毕，准备进行解析...","RoleAssignUserTask_6", "bos-permission-formplugin");    
            int progress = 10;
            feedbackProgress(10, desc, null);

            DynamicObject role = (DynamicObject)dataModel.getValue("role_number");
            String roleId = (String)role.getPkValue();

            // 需要分配许可的用户
            Set<Long> lisenceUserIds = new HashSet<>(dimObjsSize);
            String pageId = (String)params.get("pageId");

            // As in the user path, only dimension ids the page cache marks as possibly changed are
            // processed, and an empty set goes straight to post-save handling.
            Set<String> mayChangedDimIdSet = RoleAssignUserPlugin.getMayChangedDimId(pageId);
            if (CollectionUtils.isEmpty(mayChangedDimIdSet)) {
                // 无变更数据，直接做保存后处理
                busiAfterSave(roleId, lisenceUserIds, null, params);
                return;
            }
            mayChangedDimIdSet.remove("null");
            List<Long> mayChangedDimIdList = mayChangedDimIdSet.stream().map(Long::valueOf).collect(Collectors.toList());

            // 校验新增行（角色 - 维度 - 用户 是否有重复）
            Set<Object> checkDuplicRoleDimUser = new HashSet<>(dimObjsSize);
            String curCtrlTypeEntNum = (String)params.get("curCtrlTypeEntNum");
            String curCtrlType = (String)params.get("curCtrlType");
            String dimFieldKey = (String)params.get("dimFieldKey");
            // 是否启用生效日期与失效日期
            boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
            // isSingleOrg allows a changed dimension with no users, which then only has its stored
            // rows deleted; checkOrgDim decides whether the display name comes from the referenced
            // dimension or from the dim_name column.
            boolean isSingleOrg = PermFormCommonUtil.isSingleOrg(curCtrlType); 
            boolean checkOrgDim = IsoDimHelper.checkOrgDim(curCtrlType);

            // 待保存的列表
            List<DynamicObject> saveList = new ArrayList<>(dimObjsSize);
            DynamicObject dimObj = null; 
            DynamicObject user = null;
            Long userId = null;
            String userName = null;
            Date starttime = null, endtime = null;
            Object dimObjId = null;
            String dimObjName = null;
            Boolean includeSubOrg = false;
            for (int i = 0; i < dimObjsSize; i++) {
                dimObj = (DynamicObject)dimObjs.get(i);
                // The id is read as a plain Object and compared against the Long list with equals,
                // so it matches only when the value held is a Long of the same number.
                dimObjId = dimObj.get(dimFieldKey + "_id"); // 维度ID
                // 非当前改动的主键直接过滤
                if (!mayChangedDimIdList.contains(dimObjId)) {
                    continue;
                }

                dimObjName = checkOrgDim ? dimObj.getString(dimFieldKey + ".name") 
                    : dimObj.getString("dim_name");
                // 用户数量
                DynamicObjectCollection userCollection = dimObj.getDynamicObjectCollection("userlist");
                int userColSize = userCollection.size();
                if (0 == userColSize && !isSingleOrg) {
                    wrapFeedBack(false, "errorNotice", String.format(ResManager.loadKDString("“%s”未添加用户。","RoleAssignUserTask_13", systemTypeFormplugin), 
                        dimObjName), null); 
                    return;                    
                }
                for (int j = 0; j < userColSize; j++) { // 单维度/多用户可有多条
                    DynamicObject row = (DynamicObject)userCollection.get(j);
                    user = (DynamicObject)row.get("user");
                    // Rows without a user are ignored, so a dimension whose rows are all blank
                    // raises no error and simply gets no new rows.
                    if (null != user) { // 过滤空行场景
                        userId = user.getLong("id");// 用户ID
                        userName = user.getString("name"); // 用户名称
                        // 提醒不能添加机器人用户
                        if (robotIds.contains(userId)) {
                            wrapFeedBack(false, "confirmRobotUser", null, null);
                            return;                
                        }

                        if (enableValidateTime) {
                            starttime = (Date)row.get("starttime");
                            endtime = (Date)row.get("endtime");
                            if (null != starttime && null != endtime
                                && starttime.after(endtime)) {
                                wrapFeedBack(false, "errorNotice", ResManager.loadKDString("存在不合法的权限分配有效期。","RoleAssignUserTask_8", systemTypeFormplugin), null); 
                                return;
                            }
                        }

                        // includeSubOrg comes from each user row here, not from the dimension row
                        // as in the user path.
                        includeSubOrg = row.getBoolean("includesub");
                        // The same user twice under one dimension produces the same concatenated
                        // key and is rejected with a notice naming role, dimension and user.
                        if (!checkDuplicRoleDimUser.add(roleId + curCtrlTypeEntNum + dimObjId + userId)) {
                            String roleName = role.getString("name");
                            wrapFeedBack(false, "errorNotice", String.format(ResManager.loadKDString("存在重复的角色-%1$s-用户，角色：%2$s，%3$s：%4$s，用户：%5$s。","RoleAssignUserTask_14", systemTypeFormplugin), ctrlTypeName, roleName, 
                                ctrlTypeName, dimObjName, userName), null);    
                            return;
                        } 
                        // 多插子表数据
                        String fisincludesuborg = (null != includeSubOrg && includeSubOrg) ? "1" : "0";
                        DynamicObject saveObj = BusinessDataServiceHelper.newDynamicObject("perm_userrole_multype");
                        saveObj.set("itemclasstypefield", curCtrlTypeEntNum);
                        saveObj.set("itemclass", dimObjId);
                        saveObj.set("includesuborg", fisincludesuborg);
                        saveObj.set("user", userId);
                        saveObj.set("role", roleId);
                        saveObj.set("source", "2");
                        saveObj.set("starttime", starttime);
                        saveObj.set("endtime", endtime);
                        saveList.add(saveObj);
                        if (user.getBoolean("enable")) {
                            lisenceUserIds.add(userId);
                        }

                        desc = ResManager.loadKDString("界面信息解析中...","RoleAssignUserTask_10", "bos-permission-formplugin");    
                        // The step uses the dimension count: with 5 dimensions it is 10/5 = 2, so
                        // dimension index 4 reports 18.
                        progress = 10 + (10 / dimObjsSize) * i;     
                        feedbackProgress(progress, desc, null);
                    }
                }
            }
            desc = ResManager.loadKDString("界面信息解析完毕，进行数据存储...","RoleAssignUserTask_11", "bos-permission-formplugin");    
            progress = 20;
            feedbackProgress(progress, desc, null);
            // 任务被终止时停止执行
            if (isStop()) {
                stop();
            }
            // 异步执行数据保存等操作
            Future<Object> future = pool.submit(new Callable<Object>() {
                // 异步任务
                @Override
                public Object call() throws Exception {
                    // Snapshots here are filtered by the changed dimension ids instead of user
                    // ids, matching what saveDimUser2DB deletes.
                    List<PermUserRole> preList = OrgUserHelper.getByRoleAndDim(roleId, null, null, mayChangedDimIdList, curCtrlTypeEntNum);
                    // 保存数据到单据、子表
                    saveDimUser2DB(roleId, mayChangedDimIdSet, saveList, curCtrlTypeEntNum);
                    List<PermUserRole> afterList = OrgUserHelper.getByRoleAndDim(roleId, null, null, mayChangedDimIdList, curCtrlTypeEntNum);
                    Map<String, Object> diffMap = PermUserRole.logCompareMutiThread(preList, afterList);
                    // 操作后处理
                    busiAfterSave(roleId, lisenceUserIds, diffMap, params);
                    return 1;
                }
            });
            // 等待异步任务完成，期间同步反馈进度
            Object o;
            int target = 98;
            while (progress < target) {
                try {
                    // Polling works as in the user path; a failed save surfaces as
                    // ExecutionException and leaves through the outer catch.
                    o = future.get(500, TimeUnit.MILLISECONDS);
                    // 任务已完成，则结束等待
                    if (1 == (Integer)o) { // 已完成
                        progress = target; 
                    } 
                } catch (InterruptedException e) {
                    progress = dataSavingProgress(progress, target);
                } catch (TimeoutException e) {
                    progress = dataSavingProgress(progress, target);
                }
            }
        } catch (Exception e) {
            log.error("RoleAssignUserTask.saveDimUser error", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));  
        }
    }

    /**
     * 数据存储进行中
     * @param progress - 进度
     * @param target - 结束时的最终数值
     * @return int 进度
     */
    private int dataSavingProgress(int progress, int target) {
        // Example: from 96 a timeout gives 97; later timeouts keep 97 but still send the message,
        // so the page receives a status update each time the wait times out.
        String desc = ResManager.loadKDString("数据存储进行中，请稍后...","RoleAssignUserTask_15", "bos-permission-formplugin");    
        // The cap keeps repeated timeouts from pushing progress to the target before the save ends.
        if (progress < target - 1) {
            progress ++;
        }
        feedbackProgress(progress, desc, null);
        return progress;
    }
    
    /**
     * @description: 反馈结构封装
     * @param success - 是否执行成功
     * @param msgType - 消息类型
     * @param msg - 消息内容
     * @param showTime - 显示时间
     */
    private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime) {
        // The map always holds success, msgType and msg, where msg may be null as for
        // confirmRobotUser; showTime is added only when given, which in this class happens only
        // for the success notice.
        HashMap<String, Object> result = new HashMap<>();                   
        result.put("success", success);
        result.put("msgType", msgType);
        result.put("msg", msg);
        if (null != showTime) {
            result.put("showTime", showTime);
        }
        feedbackCustomdata(result);
    }

    /**
     * @description: 操作保存后处理
     * @param roleId - 角色ID
     * @param lisenceUserIds - 需要分配许可的用户
     * @param diffMap - 差异结构
     * @param params - 动态参数
     * @throws Exception - 异常
     */
    private void busiAfterSave(String roleId, Set<Long> lisenceUserIds, 
        Map<String, Object> diffMap, Map<String, Object> params) throws Exception {
        // 变更的用户Id集合
        Set<Long> changedUserIdSet = new HashSet<>(1);
        // Both lists start empty so the log check below works when diffMap is null, which is the
        // case when no changed ids were found.
        List<PermUserRole> delList = new LinkedList<>();
        List<PermUserRole> addList = new LinkedList<>();
        if (!CollectionUtils.isEmpty(diffMap)) {
            // Whenever the map is non-empty both keys must hold lists, since the streams below use
            // them directly.
            delList = (List<PermUserRole>)diffMap.get("del");                
            addList = (List<PermUserRole>)diffMap.get("add"); 
            // 收集删除与新增涉及的用户Id
            Set<Long> delUserIdSet = delList.stream().map(PermUserRole::getFuserid).collect(Collectors.toSet());
            changedUserIdSet.addAll(delUserIdSet);
            Set<Long> addUserIdSet = addList.stream().map(PermUserRole::getFuserid).collect(Collectors.toSet());
            changedUserIdSet.addAll(addUserIdSet);
        }
        // 清理缓存
        if (!CollectionUtils.isEmpty(changedUserIdSet)) {
            // Only users in the diff have their cached login organizations cleared; the same ids
            // go to cancelShowForm with the role's data-rule entities, read in the request
            // language.
            UserHasPermOrgCache.clearUserLoginOrgs(changedUserIdSet);
            LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(roleId,
                RequestContext.get().getLang().toString());
            List<Map<String, String>> newDRAppEntityList = newDataRule.getNewDRAppEntityList();
            PermCommonUtil.cancelShowForm(new ArrayList<>(changedUserIdSet), newDRAppEntityList, false);
        }
        // 清空权限相关缓存
        PermissionServiceHelper.clearAllCache();
        // 为用户分配角色涉及应用的许可
        Set<String> roleIds = new HashSet<>();
        // The permission caches are cleared on every call, even without a diff. The apps and
        // entities the role covers are then looked up, and each enabled user from the saved rows
        // is added to their license groups; when nothing changed that user list is empty.
        roleIds.add(roleId);
        Map<String, List<String>> appEntity = PermissionServiceHelper.getAppEntityByRoleSet(roleIds);
        LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<>(lisenceUserIds), appEntity); 

        // 清理页面缓存中可能变更的维度或用户
        String pageId = (String)params.get("pageId");
        // Clearing the page's changed-id set makes the next save on that page start from a new
        // change list; it comes after the database write, so an exception earlier leaves the set
        // in place.
        boolean dimObjInLeft = (Boolean)params.get("dimObjInLeft");
        RoleAssignUserPlugin.clearMayChangedDimOrUserIdSetPageCache(pageId, dimObjInLeft);

        // 权限日志
        if (PermCommonUtil.isEnablePermLog() && !CollectionUtils.isEmpty(diffMap) && (!CollectionUtils.isEmpty(delList) || !CollectionUtils.isEmpty(addList))) {
            // 操作按钮
            String opbtn = ConstantsHelper.getSave(); 
            // 附加用户语言，并压缩差异内容
            diffMap.put("langStr", RequestContext.get().getLang().name());
            // The diff, with the language name added under langStr, is serialized to JSON with
            // Jackson and compressed before logging; this runs only when the permission log is
            // enabled and at least one row was added or deleted.
            commRoleAssignOrgUser2PermLog("bar_save", opbtn, StrUtil.compress(new ObjectMapper().writeValueAsString(diffMap)), params);
        }

        // Sent from whichever thread runs busiAfterSave: the pool thread after a save, or the task
        // thread when nothing had changed.
        wrapFeedBack(true, "successNotice", ResManager.loadKDString("保存成功。","RoleAssignUserTask_16", "bos-permission-formplugin"), 3000);    
    }

    /**
     * @description: 批量保存或删除维度用户数据到数据库
     * @param roleId - 角色ID
     * @param mayChangedDimIdSet - 待更改列表
     * @param saveList - 待保存列表
     * @param curCtrlTypeEntNum - 当前控制类型编码
     */
    private void saveDimUser2DB(String roleId, Set<String> mayChangedDimIdSet, 
        List<DynamicObject> saveList, String curCtrlTypeEntNum) {
        // The caller's set was non-empty before "null" was removed but may be empty now; with both
        // collections empty there is nothing to delete or insert.
        if (CollectionUtils.isEmpty(saveList) && CollectionUtils.isEmpty(mayChangedDimIdSet)) {
            return;
        }
        StringBuilder delSb;
        // Delete and insert share one transaction, so if the insert fails the delete is rolled
        // back too and the stored assignments stay as they were.
        try (TXHandle txHandle = TX.required()) {
            try {
                // 删除变更维度下的原有分配
                if (!CollectionUtils.isEmpty(mayChangedDimIdSet)) {
                    delSb = new StringBuilder();
                    // Removes the role's rows of this control type for the changed dimensions,
                    // limited to positive user ids and an include-subordinate flag of '0' or '1';
                    // role and type are bound parameters while the ids are joined with commas, so
                    // {"101","102"} gives "forgid in (101,102)".
                    delSb.append("delete from t_perm_userrole where froleid = ?");
                    delSb.append(" and fdimtype = ?")
                        .append(" and fisincludesuborg in ('0','1')");
                    delSb.append(" and fuserid > 0");
                    String mayChangedDimIdStr = String.join(",", mayChangedDimIdSet);
                    delSb.append(" and forgid in (").append(mayChangedDimIdStr).append(")");
                    DB.execute(DBRoute.base, delSb.toString(), new Object[]{roleId, curCtrlTypeEntNum});
                }
                if (!CollectionUtils.isEmpty(saveList)) {
                    // The rows built from the entry are saved as perm_userrole_multype objects
                    // after the delete, replacing the removed assignments of the changed
                    // dimensions.
                    SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                txHandle.markRollback();
                log.error("RoleAssignUserTask.saveDimUser2DB error", e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()));  
            }
        }
    }

    /**
     * @description: 保存用户维度到数据库
     * @param roleId - 角色ID
     * @param mayChangedUserIdSet - 待更改列表
     * @param saveList - 待保存列表
     * @param curCtrlTypeEntNum - 当前控制类型编码
     */
    private void saveUserDim2DB(String roleId, Set<String> mayChangedUserIdSet,
        List<DynamicObject> saveList, String curCtrlTypeEntNum) {
        if (CollectionUtils.isEmpty(saveList) && CollectionUtils.isEmpty(mayChangedUserIdSet)) {
            return;
        }
        // The changed user ids, joined with commas, form the IN list of the delete; for example
        // {"7","9"} gives "fuserid in (7,9)".
        String mayChangedUserIdStr = String.join(",", mayChangedUserIdSet);
        StringBuilder delSb;
        try (TXHandle txHandle = TX.required()) {
            try {
                // 删除变更用户的原有分配
                if (!CollectionUtils.isEmpty(mayChangedUserIdSet)) {
                    delSb = new StringBuilder();
                    delSb.append("delete from t_perm_userrole where froleid = ?");
                    delSb.append(" and fdimtype = ?")
                        .append(" and fisincludesuborg in ('0','1')");
                    // The filter is on user id rather than dimension, so every dimension value of
                    // a changed user under this role and type is cleared before the insert.
                    delSb.append(" and fuserid in (").append(mayChangedUserIdStr).append(")");
                    DB.execute(DBRoute.base, delSb.toString(), new Object[]{roleId, curCtrlTypeEntNum});
                }
                if (!CollectionUtils.isEmpty(saveList)) {
                    SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                // On failure the transaction is marked for rollback before the handle closes, and
                // the rethrown KDBizException comes back through the future as the task's error
                // notice.
                txHandle.markRollback();
                log.error("RoleAssignUserTask.saveUserDim2DB error", e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()));  
            }
        }
    }

    /**
     * 角色-维度-用户 权限分配 - 记录权限日志
     * @param op - 操作行为
     * @param opbtn - 操作按钮
     * @param diffContent - 变化内容
     * @param params - 参数
     */
    private static void commRoleAssignOrgUser2PermLog(String op, String opbtn, 
        String diffContent, Map<String, Object> params) {
        // Read before the try so the catch can put the role number in its log line.
        String opItemNumber = (String)params.get("roleNumber"); // 用于异常打印使用
        try {
            // 操作单据ID
            String opItemId = (String)params.get("roleId");
            // 操作单据Name
            String opItemName = (String)params.get("roleName");
            // 应用ID
            String appId = (String)params.get("appId");
            // 表单编码
            String formNum = (String)params.get("formNum");
            // The cloud id comes from app metadata for the appId parameter, while app_id further
            // down is looked up from the form number.
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
            boolean dimObjInLeft = (Boolean)params.get("dimObjInLeft");
            // 日志数据
            Map<String, Object> map = new HashMap<>(20);
            // 日志编码
            map.put("number", PermLogUtil.getPermLogFnumber());
            // 表单来源
            map.put("busi_from", kd.bos.permission.log.helper.ConstantsHelper.getCommonRoleAssignorguserBusifrom(formNum));
            // 业务类型，未取到时为空字符串
            PermLogBusiType permLogBusiType = dimObjInLeft ? PermLogService.getPermLogBusiType("common_role_assignorguser") :
                PermLogService.getPermLogBusiType("common_role_assignuserorg");
            // The business type depends on the layout: common_role_assignorguser when dimensions
            // are the outer entry, common_role_assignuserorg when users are.
            map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
            map.put("cloud_id", cloudId);
            // 应用标识
            map.put("app_id", BizAppServiceHelp.getAppIdByFormNum(formNum));
            // 表单标识:单据编码
            map.put("form_identity", formNum); 
            // 操作
            map.put("op", op);
            // 操作按钮
            map.put("opbtn", opbtn);
            // 处理逻辑的接口
            map.put("interface_method", "kd.bos.permission.formplugin.task.RoleAssignUserTask.commRoleAssignOrgUser2PermLog");
            // 操作单据Id
            map.put("op_item_id", opItemId);
            // 操作单据编码
            map.put("op_item_number", opItemNumber);
            // 操作单据名称
            map.put("op_item_name", opItemName);
            // 变更明细
            map.put("diff_content", diffContent);
            // 操作人Id
            map.put("oper_id", Long.parseLong(params.get("oper_id").toString()));
            // 操作所在组织
            map.put("oper_org_id", Long.parseLong(params.get("oper_org_id").toString())); 
            // Operator and organization ids are parsed from the parameters through toString, so
            // each must be present and numeric, or the whole log entry is dropped by the catch.
            map.put("oper_time", TimeServiceHelper.now());
            // 客户端类型
            map.put("client_type", params.get("client_type"));
            // 客户端ip
            map.put("client_ip", params.get("client_ip"));
            // 客户端名称
            map.put("client_name", params.get("client_name"));
            
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            // The single record is wrapped as a permission-type log entry and handed to
            // BDLogHelper.
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            // Logging failures are only logged, so they never fail a save whose transaction has
            // already closed, and busiAfterSave still sends the success notice.
            log.error("RoleAssignUserTask.commRoleAssignOrgUser2PermLog error, opItemNumber:{}", opItemNumber, e);
        }
    }

}
