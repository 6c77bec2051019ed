/*
 * Copies one user's permissions onto a list of target users as a scheduled task and reports
 * progress back to the caller. The copy runs on a single-thread pool while execute polls its
 * future every 500 ms, raising the progress bar one step per wait up to 98. After the copy, the
 * worker clears the targets' permission caches, writes a permission log entry when permission
 * logging is enabled, and sends a success notice as custom feedback. Any exception that reaches
 * execute is logged and sent as an error notice instead.
 */
package kd.bos.permission.formplugin.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.log.helper.PermDirectLogHelper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/*
 * 用户权限复制保存
*/
public class UserCopyPermTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(UserCopyPermTask.class);

    //核心线程数设为1
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("UserCopyPermTask", 1);

    /**
     * Expects params to hold the four copy flags as Booleans, sourceUserId as a String and
     * targetUserIdSet as a List of numeric strings. A missing flag fails the unboxing cast, and
     * that exception ends up in the error notice.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {

        String desc = ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "UserCopyPermTask_0", "bos-permission-formplugin");
        feedbackProgress(0, desc, null);

        try {
            desc = ResManager.loadKDString("涉及数据准备完毕，开始获取界面数据...", "UserCopyPermTask_1", "bos-permission-formplugin");
            int progress = 5;
            feedbackProgress(progress, desc, null);
            desc = ResManager.loadKDString("界面数据获取完毕，准备进行解析...", "UserCopyPermTask_2", "bos-permission-formplugin");
            progress = 10;
            feedbackProgress(progress, desc, null);
            // 准备完毕
            desc = ResManager.loadKDString("界面信息解析完毕，进行数据存储...", "UserCopyPermTask_3", "bos-permission-formplugin");
            progress = 20;
            feedbackProgress(progress, desc, null);
            // Stop is checked only here, before the work is submitted. Once the copy is running,
            // the polling loop no longer looks at isStop.
            if (isStop()) {
                stop();
            }
            //防止显示出现阻塞，将保存操作放到线程池中执行
            Future<Object> future = pool.submit(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // 全选数据准备
                    boolean isCopyUserperm = (boolean) params.get("isCopyUserperm");
                    boolean isCopyRole = (boolean) params.get("isCopyRole");
                    boolean isCopyBizRole = (boolean) params.get("isCopyBizRole");
                    boolean isCopyDisfunperm = (boolean) params.get("isCopyDisfunperm");

                    String sourceUserId = (String) params.get("sourceUserId");
                    // The value is read as a List even though the key says Set. Each entry must
                    // parse as a long, or the copy throws NumberFormatException before anything is
                    // saved.
                    List<String> targetUserIdList = (List<String>) params.get("targetUserIdSet");
                    StringBuilder error = new StringBuilder();
                    // [复制用户权限到目标用户]
                    PermissionServiceHelper.copyUserPermission(Long.parseLong(sourceUserId), targetUserIdList.stream().map(Long::parseLong).collect(Collectors.toList()), isCopyUserperm, isCopyRole, isCopyBizRole, isCopyDisfunperm, error);
                    // 刷新缓存并存储权限日志
                    busiAfterSave(params);
                    // Any non-null result ends the polling loop below; the value 1 also tells it
                    // to jump the progress to the target.
                    return 1;
                }
            });

            Object o = null;
            //每等待500毫秒进度加1，最多进度条到98%
            int target = 98;
            //轮询保存线程
            while (o == null) {
                try {
                    o = future.get(500, TimeUnit.MILLISECONDS);
                    if (1 == (int) o) {
                        progress = target;
                    }
                } catch (InterruptedException e) {
                    // An interrupt is handled like a timeout: the progress steps forward and the
                    // loop keeps waiting for the same future.
                    progress = dataSavingProgress(progress, target);
                } catch (TimeoutException e) {
                    progress = dataSavingProgress(progress, target);
                }
            }

            desc = ResManager.loadKDString("操作处理完毕，请等待页面加载...", "UserCopyPermTask_4", "bos-permission-formplugin");
            // The final 98 is reported after the loop, whether or not the bar had already reached
            // it.
            progress = 98;
            feedbackProgress(progress, desc, null);
        } catch (Exception e) {
            // The message shown to the user is the fixed failure text followed by the exception's
            // own message.
            log.error("UserCopyPermTask.execute error", e);
            wrapFeedBack(false, "errorNotice",
                    ResManager.loadKDString("保存失败或终止操作:", "UserCopyPermTask_5", "bos-permission-formplugin") + e.getMessage(), null);
        }
    }

    /**
     * Returns the new value rather than changing the caller's int, so callers must reassign it.
     * For example, 97 becomes 98, and 98 stays 98 while still re-sending the in-progress text.
     */
    private int dataSavingProgress(int progress, int target) {
        String desc = ResManager.loadKDString("数据存储进行中，请稍后...", "UserCopyPermTask_6", "bos-permission-formplugin");
        if (progress < target) {
            progress++;
        }
        feedbackProgress(progress, desc, null);
        return progress;
    }

    /**
     * showTime is put into the result only when it is non-null, so the error path sends no display
     * time and the success path sends 3000.
     */
    private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime) {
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
     * @Description: 存储权限后刷新缓存，记录日志
     * @Param params
     */
    private void busiAfterSave(Map<String, Object> params) throws Exception {
        String sourceUserId = (String) params.get("sourceUserId");
        String userName = (String) params.get("userName");
        String userNumber = (String) params.get("userNumber");
        List<String> targetUserIdList = (List<String>) params.get("targetUserIdSet");
        boolean isCopyUserperm = (boolean) params.get("isCopyUserperm");
        boolean isCopyRole = (boolean) params.get("isCopyRole");
        boolean isCopyBizRole = (boolean) params.get("isCopyBizRole");
        boolean isCopyDisfunperm = (boolean) params.get("isCopyDisfunperm");
        List<Long> targetUserIds = targetUserIdList.stream().map(Long::valueOf).collect(Collectors.toList());
        // Caches are cleared before logging, so a failure while building the log image still
        // leaves the targets' caches refreshed.
        reloadCache(targetUserIds);
        if (PermCommonUtil.isEnablePermLog()) {
            String langStr = RequestContext.get().getLang().name();
            // Only the after-copy image is built; the log entry below passes an empty string as
            // its pre data.
            String afterData = PermDirectLogHelper.copyPermSaveImage(Long.valueOf(sourceUserId), langStr, true, targetUserIds, isCopyRole, isCopyBizRole, isCopyDisfunperm, isCopyUserperm);
            //系统操作日志
            String opbtn = ConstantsHelper.getSave();
            copyPermSave2PermLog("btnsave", opbtn, String.valueOf(sourceUserId), userNumber, userName, "", afterData, params);
        }

        // Sent whether or not permission logging is enabled.
        wrapFeedBack(true, "successNotice", ResManager.loadKDString("保存成功。", "UserCopyPermTask_7", "bos-permission-formplugin"), 3000);
    }

    /**
     * Builds a single log row from params and adds it to the base data log as a PERM entry. Every
     * exception, including a missing oper_id or oper_org_id, is caught and logged here, so a
     * logging failure never turns a finished copy into an error notice.
     */
    private void copyPermSave2PermLog(String op, String opbtn, String opItemId, String opItemNumber, String opItemName, String preData, String afterData, Map<String, Object> params) {
        try {
            //cloudId、appId、formNum
            String formNum = (String) params.get("formNum"); //表单编号
            String appIdByFormNum = (String) params.get("appIdByFormNum"); //AppId
            String cloudId = (String) params.get("cloudId"); // 云Id
            Map<String, Object> map = new HashMap<>(32);
            map.put("number", PermLogUtil.getPermLogFnumber());
            PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("usercopyperm_save");
            // If no business type is registered for the key, both the source and type fields fall
            // back to empty strings instead of failing.
            map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
            map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", appIdByFormNum);
            map.put("form_identity", formNum);

            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.task.UserCopyPermTask.copyPermSave2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);
            map.put("pre_data", preData);
            map.put("after_data", afterData);
            // oper_id and oper_org_id go through toString and parseLong, so both must be present
            // and numeric. client_type, client_ip and client_name are copied as they are and may
            // be null.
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
            log.error("UserCopyPermTask.copyPermSave2PermLog error, opItemNumber:{}", opItemNumber, e);
        }
    }

    /**
     * With five or fewer targets, only those users' menu, app and dimension-object cache entries
     * are removed. With six or more, those three caches are cleared for every user, for example
     * seven targets wipe all menu caches. The field, data permission and data rule caches are
     * always cleared in full, while login organisations are cleared only for the targets.
     */
    private void reloadCache(List<Long> targetUserIds) {

        // 清理用户菜单、应用及维度对象缓存
        if (targetUserIds.size() <= 5) {
            for (Long userId : targetUserIds) {
                UserMenuCache.removeCache(userId);
            }
            UserAppCache.removeCache(targetUserIds); // 应用缓存
            UserHasPermDimObjCache.removeCache(targetUserIds);
        } else {
            UserAppCache.removeUserAppCache();
            UserMenuCache.removeUserMenuAllCache();
            UserHasPermDimObjCache.removeAllCache(); // 清全缓存
        }

        FieldPermissionCache.removeAllCache(); // 全清缓存
        DataPermissionCache.removeAllCache();
        DataRuleCache.removeAllCache();
        UserHasPermOrgCache.clearUserLoginOrgs(targetUserIds);

        // Called last with the target ids, after every cache has been cleared.
        PermCommonUtil.cancelShowForm(targetUserIds, null, true);
    }


}
