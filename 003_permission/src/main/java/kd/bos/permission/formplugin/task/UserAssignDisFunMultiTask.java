/*
 * A background task that saves a user's directly assigned disabled-function permissions edited on
 * a form page. It finds the page view through the pageId parameter and reads the original and
 * current per-dimension disable lists from its page cache through AssignPermCacheUtil. It diffs
 * them into batches of dimension deletes, detail deletes, include-sub updates and inserts on
 * t_perm_disfunperm. saveDisFun2DB writes all of these in one transaction. When permission logging
 * is on, the user's dimension-disable state is read before and after the save, and the difference
 * is written as a permission log record. Progress is reported at 0, 2, 40, 80 and 98, and the
 * outcome is sent as a success or error notice through custom feedback data.
 */
package kd.bos.permission.formplugin.task;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.log.helper.PermDirectLogHelper;
import kd.bos.permission.log.model.LogDimDis;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

import org.apache.commons.collections.ListUtils;

/**
 * kd.bos.permission.formplugin.task.UserAssignDisFunMultiTask<br>
 *
 */
public class UserAssignDisFunMultiTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(UserAssignDisFunMultiTask.class);
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("UserAssignDisFunMultiTask", 2);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        String desc = ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "UserAssignDisFunMultiTask_0", "bos-permission-formplugin");
        feedbackProgress(0, desc, null);
        // dealTask rethrows any failure as a KDBizException. That exception lands here and becomes
        // an errorNotice whose text ends with its message, so the 98% progress step is then
        // skipped.
        try {
            dealTask(params);
            desc = ResManager.loadKDString("操作处理完毕，请等待页面加载...", "UserAssignDisFunMultiTask_1", "bos-permission-formplugin");
            int progress = 98;
            feedbackProgress(progress, desc, null);
        } catch (Exception e) {
            logger.error("UserAssignDisFunMultiTask.execute error", e);
            wrapFeedBack(false,"errorNotice",ResManager.loadKDString("保存失败或终止操作:", "UserAssignDisFunMultiTask_2", "bos-permission-formplugin") + e.getMessage(), null);
        }
    }

    @SuppressWarnings("unchecked")
    private void dealTask(Map<String, Object> params) {
        try {
            String desc = ResManager.loadKDString("直接禁权界面数据获取完毕，准备进行解析...", "UserAssignDisFunMultiTask_3", "bos-permission-formplugin");
            int progress = 2;
            feedbackProgress(progress, desc, null);

            //是否启用权限日志功能
            boolean enablePermLog = PermCommonUtil.isEnablePermLog();
            String langStr = RequestContext.get().getLang().name();

            String pageId = (String) params.get("pageId");
            // The pageId must name a view that is live in the current session. The view is fetched
            // without plugins, and only its model and page cache are read.
            IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
            IPageCache pageCache = view.getPageCache();
            IDataModel dataModel = view.getModel();
            DynamicObject user = (DynamicObject) dataModel.getValue("user");
            // This user id is the fuserid of every row deleted, updated or inserted below.
            Long userId = user.getLong("id");

            AssignPermCacheUtil assignPermCacheUtil = new AssignPermCacheUtil(pageCache);
            //{fieldKey:名称}
            Map<String, String> dimInfoMap = assignPermCacheUtil.getDimInfoMap();
            //维度权限分配情况 {"orgDim":{组织id,是否包含子组织}}
            Map<String, Map<String, String>> dimAssignInfo = SerializationUtils.fromJsonString(pageCache.get(
                    "pgcache_user_assign_dimperm_info"), Map.class);

            //维度权限分配情况有变动的记录 {"orgDim|组织id"}
            Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
            // Entries take the form "dimType|dimId", the same format as dimDataChangeSet.
            Set<String> removeDimSet = assignPermCacheUtil.getRemoveDimSet();

            //权限分配禁用情况 {"树id":{"数据权限id":"禁用列表"},"数据包":{},"功能":{}}
            Map<String, Map<String, String>> assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
            // Only the function-permission tree is used here. Its entries map a "dimType|dimId"
            // key to a JSON list of disable-entry strings.
            Map<String, String> oriFuncPerm = assignPermOriInfoMap.get("tree_funcperm");
            Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
            Map<String, String> curFuncPerm = assignPermCurInfoMap.get("tree_funcperm");

            //数据待处理
            List<Object[]> delDimList = new ArrayList<>(100);
            List<Object[]> addDimDisPermDetailList = new ArrayList<>(100);
            List<Object[]> delDimDisPermDetailList = new ArrayList<>(100);
            List<Object[]> updateIncludeSubDim = new ArrayList<>(100); // 修改禁用功能维度表子组织、子项字段

            // Removing a dimension deletes every disable row for this user, dimension id and
            // dimension type. For example, "X|100" becomes {userId, 100, "X"}, and the type text
            // from the key is used as fdimtype as it stands.
            for(String sourceKey : removeDimSet) {
                String[] arr = sourceKey.split("\\|");
                String dimType = arr[0];
                String dimIdStr = arr[1];
                delDimList.add(new Object[]{userId, Long.valueOf(dimIdStr), dimType});
            }

            // Each control type is stored under both its entity number and its number, mapped to
            // [number, entityNum, id, name]. This lets a dimension type written in either form
            // resolve to the entity number.
            Map<String, String[]> dimTypeInfos = new HashMap<>(16);
            List<PermCtrlType> permCtrlTypeList = IsoDimHelper.getPermCtrlTypeList(new PermCtrlTypeReq());
            for(PermCtrlType ctrlType : permCtrlTypeList) {
                String ctrlTypeId = ctrlType.getId();
                String entityNum = ctrlType.getBizobjectid();
                String number = ctrlType.getNumber();
                String name = ctrlType.getName();
                String[] dataArr = new String[]{number, entityNum, ctrlTypeId, name};
                dimTypeInfos.put(entityNum, dataArr);
                dimTypeInfos.put(number, dataArr);
            }

            for(String sourceKey : dimDataChangeSet) {
                String[] dimInfo = sourceKey.split("\\|");
                String dimType = dimInfo[0];
                String dimIdStr = dimInfo[1];
                Long  dimId = Long.valueOf(dimIdStr);
                String dimEntity;
                // The entity number, not the key's type text, becomes fdimtype for updates,
                // inserts and detail deletes.
                if(dimTypeInfos.containsKey(dimType)) {
                    String[] suitableDimType = dimTypeInfos.get(dimType);
                    dimEntity = suitableDimType[1];
                } else {
                    // A type that is not among the control types is resolved through
                    // getSuitableDimType and cached under both keys. Later keys of the same type
                    // skip this call, and the before and after log reads also see the added type.
                    String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
                    String dimNum = suitableDimType[0];
                    dimEntity = suitableDimType[1];
                    dimTypeInfos.put(dimNum, suitableDimType);
                    dimTypeInfos.put(dimEntity, suitableDimType);
                }

                Map<String, String> curDimTypeAssignInfo = dimAssignInfo.get(dimType);
                // The assignment info must contain this type and id. For a value whose fields 1
                // and 2 are "1" and "1", includeSub is "1", and an update row {"1", userId, dimId,
                // dimEntity} is queued.
                String[] dimPermInfoArr = curDimTypeAssignInfo.get(dimIdStr).split(",");
                String includeSub = dimPermInfoArr[1];
                boolean changeIncludeSub = "1".equals(dimPermInfoArr[2]);//是否有变化

                if (changeIncludeSub) {
                    updateIncludeSubDim.add(new Object[]{includeSub, userId, dimId, dimEntity});
                }

                //找出新增和删除的功能禁用数据
                this.prepareDisFucPermData(userId, sourceKey, dimId, dimEntity, includeSub, oriFuncPerm, curFuncPerm,
                        addDimDisPermDetailList, delDimDisPermDetailList);
            }
            desc = ResManager.loadKDString("禁用权限界面信息解析完毕，进行数据存储...", "UserAssignDisFunMultiTask_4",
                    "bos-permission-formplugin");
            progress = 40;
            feedbackProgress(progress, desc, null);

            // The stop request is checked after parsing and before any database write, so stopping
            // here leaves the table untouched.
            if (this.isStop()) {
                super.stop();
            }

            Map<String, Object> permLogMap = new HashMap<>(3);
            // The before state is read, then the save runs, then the after state is read with the
            // same dimension lookups. The difference therefore reflects only this save.
            if (enablePermLog) {
                //记录变更前的状态
                List<LogDimDis> preDimDisList = PermDirectLogHelper.getDimDisListMulti(userId, new HashSet<>(),
                        dimTypeInfos, dimInfoMap, langStr);

                //保存数据
                this.saveDisFun2DB(delDimList, updateIncludeSubDim, addDimDisPermDetailList, delDimDisPermDetailList);

                //记录变更后的状态
                List<LogDimDis> afterDimDisList = PermDirectLogHelper.getDimDisListMulti(userId, new HashSet<>(),
                        dimTypeInfos, dimInfoMap, langStr);
                // The difference map is stored under diffDimDisMap, where signPermLog looks for
                // it.
                Map<String, Object> diffDimDisMap = LogDimDis.logCompareMutiThread(preDimDisList, afterDimDisList);
                permLogMap.put("diffDimDisMap", diffDimDisMap);
            } else {
                //保存数据
                this.saveDisFun2DB(delDimList, updateIncludeSubDim, addDimDisPermDetailList, delDimDisPermDetailList);
            }

            //取消页面标记，重新加载
            PermCommonUtil.cancelShowForm(Collections.singletonList(userId), null, false);

            desc = ResManager.loadKDString("数据存储进行中，请稍后...", "UserAssignDisFunMultiTask_5", "bos-permission-formplugin");
            progress = 80;
            feedbackProgress(progress, desc, null);

            //记录权限日志
            signPermLog(enablePermLog, user, permLogMap, params);

            // The success notice is shown only if the save, the page reload flag and the logging
            // step all return without throwing. Logging failures are swallowed inside signPermLog.
            wrapFeedBack(true, "successNotice", ResManager.loadKDString("保存成功。", "UserAssignDisFunMultiTask_6", "bos-permission-formplugin"), 3000);

        } catch (Exception e) {
            logger.error("UserAssignDisFunMultiTask.saveDisablePerm error", e);
            // Every failure is rewrapped with error code "0" and the original message, and execute
            // turns it into an errorNotice.
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * 整理功能禁用的待新增、待删除数据
     */
    @SuppressWarnings("unchecked")
    private void prepareDisFucPermData(Long userId,String sourceKey, Long dimId, String dimEntity, String includeSub,
            Map<String, String> oriFuncPerm, Map<String, String> curFuncPerm, List<Object[]> addDimDisPermDetailList,
            List<Object[]> delDimDisPermDetailList) {
        // If a dimension has no original entry, no detail rows are added or deleted for it, even
        // when its current list is non-empty.
        String sourceStr = oriFuncPerm.get(sourceKey);
        if (StringUtils.isEmpty(sourceStr)) {
            return;
        }
        List<String> oriDetail = SerializationUtils.fromJsonStringToList(sourceStr, String.class);
        List<String> curDetail = SerializationUtils.fromJsonStringToList(curFuncPerm.get(sourceKey), String.class);

        // ListUtils.removeAll keeps the items of the first list that are absent from the second.
        // With original [A,B] and current [B,C], delPerms is [A] and addPerms is [C].
        List<String> delPerms = ListUtils.removeAll(oriDetail, curDetail);
        List<String> addPerms = ListUtils.removeAll(curDetail, oriDetail);

        for(String delPerm : delPerms) {
            // Entries are split on four spaces. Fields 5, 6 and 9 give the app id, entity number
            // and permission item id, so each entry needs at least ten fields.
            String[] arr = delPerm.split("    ");
            String appId = arr[5];
            String entityNum = arr[6];
            String permItemId = arr[9];
            Object[] delParam = {userId, dimId, appId, entityNum, permItemId, dimEntity};
            delDimDisPermDetailList.add(delParam);
        }

        for(String addPerm : addPerms) {
            String[] arr = addPerm.split("    ");
            String appId = arr[5];
            String entityNum = arr[6];
            String permItemId = arr[9];
            // Slot 0 holds a placeholder for fid, which saveDisFun2DB fills. The order of the
            // remaining values matches the INSERT placeholders after fid.
            Object[] userPermDetailParam = {"", userId, dimId, appId, entityNum, permItemId, dimEntity, includeSub};
            addDimDisPermDetailList.add(userPermDetailParam);
        }
    }

    /**
     * 保存管控禁用功能数据到数据库
     * @param delDimList 维度待删除数据
     * @param addDimDisPermDetailList 功能待添加数据
     * @param delDimDisPermDetailList 功能待删除数据
     */
    private void saveDisFun2DB(List<Object[]> delDimList, List<Object[]> updateIncludeSubDim, List<Object[]> addDimDisPermDetailList, List<Object[]> delDimDisPermDetailList) {
        /**
         * t_perm_disfunperm 用户控制维度表
         * fid	                 主键
         * fuserid	             用户ID
         * forgid	             组织ID
         * fbizappid	         业务单元ID
         * fentitytypeid	     实体对象ID
         * fpermitemid	         功能权限点ID
         * fentryid	             控制方案明细ID,当前跟特殊授权有关
         * ffrom	             来源：0 控制方案，1 公式
         * fbizroleid	         当前运行角色
         * fsource	             功能禁用来源：0 继承用户组（包含直属），1 继承组织角色，2 继承用户（包含直属），3 用户的岗位关联的组织角色
         * fdimtype	             控制策略类型
         * fisincludesuborg      是否包含子组织，0 否，1 是
         */

        try (TXHandle h = TX.required()) {
            // The four batches run inside one required transaction. Any exception marks it for
            // rollback and is rethrown, so a partial save is not kept.
            try {
                if (!CollectionUtils.isEmpty(delDimList)) { //维度，删除模式，添加的为继承类型，完整重做
                    String sql = "DELETE FROM t_perm_disfunperm WHERE fuserid = ? AND forgid = ? AND fdimtype = ?";
                    DB.executeBatch(DBRoute.permission, sql, delDimList);
                }
                if (!CollectionUtils.isEmpty(delDimDisPermDetailList)) { //功能，删除模式
                    String sql = "DELETE FROM t_perm_disfunperm WHERE fuserid = ? AND forgid = ? AND fbizappid = ? "
                            + "AND fentitytypeid = ? AND fpermitemid = ? AND fdimtype = ?";
                    DB.executeBatch(DBRoute.permission, sql, delDimDisPermDetailList);
                }
                if (!CollectionUtils.isEmpty(updateIncludeSubDim)) {
                    String sql = "UPDATE t_perm_disfunperm SET fisincludesuborg = ? WHERE fuserid = ? AND forgid = ? AND fdimtype = ?";
                    DB.executeBatch(DBRoute.permission, sql, updateIncludeSubDim);
                }
                if (!CollectionUtils.isEmpty(addDimDisPermDetailList)) {
                    // One id is generated per pending insert and written into slot 0 of each
                    // parameter array in list order. This is why the array length must equal the
                    // list size.
                    String[] userDisFuncPermIds = DB.genStringIds("t_perm_disfunperm", addDimDisPermDetailList.size());
                    int index = 0;
                    for (Object[] param : addDimDisPermDetailList) {
                        param[0] = userDisFuncPermIds[index++];
                    }

                    // The inserted rows always get fentryid ' ', ffrom 0, fbizroleid 0 and fsource
                    // 2. The column comment above describes fsource 2 as inherited from the user,
                    // including direct assignment.
                    String sql = "INSERT INTO t_perm_disfunperm (fid, fuserid, forgid, fbizappid, fentitytypeid, fpermitemid, fentryid, ffrom, fbizroleid, fsource, fdimtype, fisincludesuborg) "
                            + "VALUES (?, ?, ?, ?, ?, ?, ' ', 0, 0, 2, ?, ?)";
                    DB.executeBatch(DBRoute.permission, sql, addDimDisPermDetailList);
                }
            } catch (Exception e) {
                logger.error("UserAssignDisFunMultiTask.saveDisFun2DB tx error", e);
                h.markRollback();
                throw new KDBizException(new ErrorCode("0",e.getMessage()));
            }
        }
    }

    /**
     * 记录保存至日志。需要记录
     */
    @SuppressWarnings("unchecked")
    private void signPermLog(boolean enablePermLog, DynamicObject user, Map<String, Object> permLogMap, Map<String, Object> params) {
        // Any logging error is only logged, so the save that already succeeded is still reported
        // as successful.
        try {
            if (enablePermLog) {
                Map<String, Object> diffDimDisFuncMap = (Map<String, Object>) permLogMap.get("diffDimDisMap");
                // When the before and after states do not differ, no log record is written.
                if (!CollectionUtils.isEmpty(diffDimDisFuncMap)) {
                    Long userId = user.getLong("id");

                    permLogMap.put("langStr", RequestContext.get().getLang().name());
                    permLogMap.put("influenceUsers", Collections.singletonList(String.valueOf(userId)));

                    String userName = user.getString("name");
                    String userNumber = user.getString("number");
                    String opbtn = ConstantsHelper.getSave();

                    // The operation is recorded as the save toolbar item, with the user's id,
                    // number and name as the affected item.
                    this.save2PermLog("baritem_save", opbtn, String.valueOf(userId), userNumber, userName, permLogMap, params);
                }
            }
        } catch (Exception e) {
            logger.error("UserDirectAssignPermMultiTask.signPermLog error", e);
        }
    }

    /**
     * 记录保存至日志。
     */
    private void save2PermLog(String op, String opbtn, String opItemId, String opItemNumber, String opItemName, Map<String, Object> diffLogMap, Map<String, Object> params) {
        try {
            String appId = (String) params.get("appId");
            // The appId parameter is used only to look up the cloud id. The app_id stored in the
            // record is derived from formNum instead.
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
            String formNum = (String) params.get("formNum");

            Map<String, Object> map = new HashMap<>(20);
            map.put("number", PermLogUtil.getPermLogFnumber());

            PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("userdirect_disfun_save");
            map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
            map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());

            map.put("cloud_id", cloudId);
            map.put("app_id", BizAppServiceHelp.getAppIdByFormNum(formNum));
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.task.UserAssignDisFunMultiTask.save2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);
            // The whole permLogMap is stored, including langStr and influenceUsers. It is
            // serialised to JSON with Jackson and then compressed with StrUtil.compress.
            map.put("diff_content", StrUtil.compress(new ObjectMapper().writeValueAsString(diffLogMap)));

            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);

            // The record is submitted as a one-element list of the permission log type.
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            logger.error("UserAssignDisFunMultiTask.save2PermLog error, opItemNumber:{}", opItemNumber, e);
        }
    }

    /**
     * A showTime key is sent only when a value is given. Errors from execute pass null, so they
     * carry no display time.
     */
    private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("msgType", msgType);
        result.put("msg", msg);
        if(null != showTime) {
            result.put("showTime", showTime);
        }
        feedbackCustomdata(result);
    }
}
