/*
 * Saves the permissions that an operator has directly assigned to one user on an open permission
 * page, running as a background task. It reaches the page's view, model and page cache through the
 * pageId in params and checks the target user and the dimension rows. It then writes functional
 * permissions, field permissions, and either old-style data permissions or data rules, but only
 * for the dimension objects recorded as possibly changed. Each row's functional tree is parsed on
 * a one-thread pool, and every result is collected before the first delete. Snapshots taken before
 * and after each write are compared and logged, while progress and the outcome reach the front end
 * through feedbackProgress and wrapFeedBack.
 */
package kd.bos.permission.formplugin.task;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.DimNewDrWrapperHelper;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.formplugin.bean.UserBdPropRuleBean;
import kd.bos.permission.formplugin.bean.UserDataRuleBean;
import kd.bos.permission.formplugin.bean.UserDataRuleDimBean;
import kd.bos.permission.formplugin.bean.UserPermItemRuleBean;
import kd.bos.permission.formplugin.enumeration.DataStatus;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.formplugin.util.PermPageCacheUtil;
import kd.bos.permission.formplugin.util.UserFuncPermTreeUtil;
import kd.bos.permission.log.helper.PermDirectLogHelper;
import kd.bos.permission.log.model.LogDimField;
import kd.bos.permission.log.model.LogDimFunc;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.model.perm.DimNewDrWrapper;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 用户直接授权保存任务
 */
public class UserDirectAssignPermTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(UserDirectAssignPermTask.class);

    /**
     * Fixed pool with a single thread, shared by every instance of this task. Detail callables
     * from concurrent saves therefore queue and run one after another. dealMainBusi waits on each
     * Future in the order it was submitted, so a slow row delays every row behind it.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("UserDirectAssignPermTask", 1);

    /**
     * Resource project key passed to every ResManager.loadKDString call in this class. It is also
     * appended into the failure text that dealMainBusi writes through PermFormCommonUtil.addLog.
     */
    private static String systemTypeFormplugin = "bos-permission-formplugin";

    //利用当前页面CacheKey前缀，存入预估可能要变更的维度缓存CacheKey公共前缀
    private static final String DIRECT_MAY_CHANGED_DIMID = "directMayChangedDimId";

    /**
     * Task entry point: reports progress 0, runs dealMainBusi, then reports progress 98 with a
     * message asking the user to wait for the page. Any Exception is caught here, logged and
     * turned into an error notice carrying its message, so none propagates to the scheduler. This
     * includes the one dealMainBusi rethrows after sending its own notice.
     */
    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        String desc = ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "UserDirectAssignPermTask_0",
                systemTypeFormplugin, new Object[0]);
        // Progress 0 with a start message is sent before any validation, so the front end shows
        // activity even when validation later fails and returns early.
        feedbackProgress(0, desc, null);
        try {
            //处理主要业务
            dealMainBusi(params);

            //任务尾部处理
            desc = ResManager.loadKDString("操作处理完毕，请等待页面加载...", "UserDirectAssignPermTask_1",
                    systemTypeFormplugin, new Object[0]);
            // The task stops reporting at 98; this value comes only after dealMainBusi returns
            // normally, whether it saved, found nothing to change or stopped at a validation
            // notice.
            int progress = 98;
            feedbackProgress(progress, desc, null);
        } catch (Exception e) {
            // Reached after dealMainBusi has already sent a notice and rethrown, so a failed save
            // produces a second error notice built from the same exception message.
            log.error("UserCopyPermTask.execute error", e);
            //通知前端
            wrapFeedBack(false, "errorNotice", String.format(ResManager.loadKDString("保存失败：%s",
                    "UserDirectAssignPermTask_2", systemTypeFormplugin, new Object[0]), e.getMessage()), null);
        }
    }

    /**
     * Runs the whole save in a fixed order. It validates, finds the changed dimensions and parses
     * functional trees in parallel, then writes functional permissions between two log snapshots
     * and adds license groups. Field permissions follow, then data permissions or data rules, then
     * the permission log. Progress passes 2, 5, then 5 to 25 while rows are parsed, then 25, 33,
     * 60 and 80. Every early return sends its own notice and writes nothing. Snapshots must stay
     * right around their writes, and the page caches of changed dimensions are cleared only after
     * the functional write succeeds.
     */
    private void dealMainBusi(Map<String, Object> params) throws Exception {
        //获取页面的view
        String pageId = (String) params.get("pageId");
        // The view is fetched from the current session by pageId, so the data saved is whatever
        // the page's model and page cache hold at the moment the task runs, not a copy passed with
        // the task parameters.
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
        //获取主视图模型
        IDataModel dataModel = view.getModel();

        //获取要被保存的目标用户标识
        DynamicObject user = (DynamicObject) dataModel.getValue("user");
        // The target user comes from the page's 'user' field; its id is then checked against null,
        // 0 and the operator's own id before any other work.
        Long uId = user.getLong("id");
        try {
            //业务操作基本校验(用户检查、维度对象列表检查、是否有变更检查、数据规则检查)
            String desc = ResManager.loadKDString("启动业务操作基本校验...", "UserDirectAssignPermTask_3",
                    systemTypeFormplugin, new Object[0]);
            int progress = 2;
            feedbackProgress(progress, desc, null);
            // A null or zero id means no user is chosen on the page; the save stops with an error
            // notice before any database access.
            if (null == uId || 0L == uId) {
                wrapFeedBack(false, "errorNotice", ResManager.loadKDString("保存失败:当前用户不存在",
                        "UserDirectAssignPermTask_4", systemTypeFormplugin, new Object[0]), null);
                return;
            }
            // The operator id from the request context is compared with the target id so that
            // nobody can grant direct permissions to themselves.
            Long adminId = RequestContext.get().getCurrUserId();
            if (adminId.equals(uId)) {
                wrapFeedBack(false, "errorNotice", ResManager.loadKDString("不允许给自己授权",
                        "UserDirectAssignPermTask_5", systemTypeFormplugin, new Object[0]), null);
                return;
            }
            String curCtrlTypeEntNum = (String) params.get("curCtrlTypeEntNum");
            String curCtrlTypeName = (String) params.get("curCtrlTypeName");
            DynamicObjectCollection dimObjs = dataModel.getEntryEntity("orglist");
            int dimObjsSize = dimObjs.size();
            // Counts the user's stored direct assignments for the current dimension entity.
            // Together with the row count it decides whether an empty page row list is an error.
            Long urCount = DirectAuthorizeHelper.getCountByUserId(uId, curCtrlTypeEntNum);
            // Refused only when the page has no rows and the user has no stored assignments of
            // this type. Zero rows with stored assignments goes ahead, so deleting every row can
            // still be saved; the changed dimensions are then deleted and nothing is inserted for
            // them.
            if (0 == dimObjsSize && 0 == urCount) {
                wrapFeedBack(false, "errorNotice", ResManager.loadKDString("请先选择“%s”。",
                        "UserDirectAssignPermTask_6", systemTypeFormplugin, new Object[]{curCtrlTypeName}), null);
                return;
            }
            // checkDataRuleCanSave sends its own error notice whenever it returns false, so this
            // return adds no message.
            if (!checkDataRuleCanSave(params, view)) {
                return;
            }

            //判断是否要变更，如果不变更，直接返回成功
            Set<String> finalMayChangedDimId = getFinalMayChangedDimIds(params, view);
            // Every id in this set is later parsed with Long.valueOf or Long.parseLong, which
            // would fail on the text 'null', so that entry is dropped first.
            finalMayChangedDimId.remove("null");
            // With no dimension recorded as changed, success is reported and no table is touched.
            // Rows the user did not edit are never rewritten.
            if (CollectionUtils.isEmpty(finalMayChangedDimId)) {
                wrapFeedBack(true, "successNotice", ResManager.loadKDString("保存成功。",
                        "UserDirectAssignPermTask_7", systemTypeFormplugin, new Object[0]), 3000);
                return;
            }

            //获取功能权限数据，并执行业务处理
            desc = ResManager.loadKDString("业务操作基本校验完毕，准备获取【功能权限】数据并解析...",
                    "UserDirectAssignPermTask_8", systemTypeFormplugin, new Object[0]);
            progress = 5;
            feedbackProgress(progress, desc, null);

            //使用PermPageCacheUtil其它信息
            PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view.getPageCache());

            //应用编码
            String appNum = permPageCacheUtil.get("FormShowParam_appNum");
            //获取树视图
            TreeView funcPermTreeView = (TreeView) view.getControl("tree_funcperm");
            // The three user-side trees (functional, field, data) and, later, the full functional
            // tree are handed to each worker callable, which builds its own UserFuncPermTreeUtil
            // from them.
            TreeView fieldPermTreeView = (TreeView) view.getControl("tree_fieldperm");
            TreeView dataPermTreeView = (TreeView) view.getControl("tree_dataperm");

            //授权控制类型
            String curCtrlType = (String) params.get("curCtrlType");
            //维度对象详情维度类型
            String detailDimType = PermCommonUtil.getSuitableDimType(curCtrlType)[1];

            // One main-table id is generated for every page row, not only for changed rows, so
            // mainFIds[i] lines up with row index i. Ids of rows skipped below are not used.
            long[] mainFIds = DB.genLongIds("t_perm_userperm", dimObjsSize);
            //是否组织维度
            boolean checkOrgDim = IsoDimHelper.checkOrgDim(curCtrlType);
            //是否单一组织
            boolean isSingleOrg = PermFormCommonUtil.isSingleOrg(curCtrlType);

            // Reused per iteration: dimObj and dimObjName hold the current row, mParamObj the
            // main-table parameters of the current changed row.
            DynamicObject dimObj = null;
            String dimObjName = "";
            // Both lists are filled only for changed rows that have functional permissions, in row
            // order: one Future and one main-table parameter array per such row.
            List<Future> busiFutureList = new ArrayList<>(dimObjsSize);
            List<Object[]> mParamList = new ArrayList<>(5);
            Object[] mParamObj = null;
            // Rows are visited in page order. Each changed, assigned row submits one parsing task
            // at once, so parsing of earlier rows overlaps with the loop over later rows.
            for (int i = 0; i < dimObjsSize; i++) {
                dimObj = (DynamicObject) dimObjs.get(i);
                // A null row stops the save with a notice naming the row index and the control
                // type. Tasks already submitted for earlier rows are left to finish, but their
                // results are not used.
                if (null == dimObj) {
                    wrapFeedBack(false, "errorNotice", String.format(ResManager.loadKDString("第%1$s行的%2$s为空。",
                            "UserDirectAssignPermTask_9", systemTypeFormplugin, new Object[0]), i, curCtrlTypeName), null);
                    return;
                }

                //当前维度对象标识的字符串形式
                String curDimObjIdStr = getCurDimObjIdStr(checkOrgDim, dimObj, curCtrlType);
                // getCurDimObjIdStr chooses the field holding the id by dimension kind. The string
                // form is needed to test membership in the changed set, the long form for database
                // parameters and cache keys.
                Long curDimObjId = Long.parseLong(curDimObjIdStr);

                //只处理可能发生变更的维度对象
                if (finalMayChangedDimId.contains(curDimObjIdStr)) {
                    // Organization dimensions take the name from the referenced 'org_number'
                    // object, others from the 'dim_name' text; the name only appears in error
                    // messages.
                    dimObjName = checkOrgDim ? dimObj.getDynamicObject("org_number").getString("name")
                            : dimObj.getString("dim_name");
                    // The page cache entry 'nodeMap$<id>' (for example 'nodeMap$100') holds the
                    // functional tree nodes assigned to that dimension object; an empty map means
                    // nothing is assigned.
                    String cacheKey = new StringBuilder("nodeMap").append('$').append(curDimObjId).toString();
                    Map<String, List<String>> nodeMap = UserFuncPermTreeUtil.getTreeCacheNodeMap(permPageCacheUtil,
                            cacheKey, null);
                    //判断当前维度对象是否被分配功能权限
                    if (kd.bos.orm.util.CollectionUtils.isEmpty(nodeMap)) {
                        // An unassigned row is an error unless the control type is
                        // single-organization. In that case the row is skipped, no main row is
                        // inserted, and its old rows are still deleted because its id is in the
                        // changed set.
                        if (!isSingleOrg) {
                            wrapFeedBack(false, "errorNotice", String.format(
                                    ResManager.loadKDString("%1$s列表第%2$s行的“%3$s”未分配功能权限。",
                                            "UserDirectAssignPermTask_10", systemTypeFormplugin, new Object[0]),
                                    PermCommonUtil.getDimTypeName(curCtrlType), String.valueOf(i + 1), dimObjName),
                                    null);
                            return;
                        }
                        continue;
                    }

                    // The include-sub flag of the page row is written into both the main row and
                    // every detail row of this dimension.
                    boolean includeSubOrg = dimObj.getBoolean("org_include_sub_org");
                    //主表功能权限F_ID
                    String mainFId = String.valueOf(mainFIds[i]);
                    // paraMap carries everything the callable needs, so the worker thread reads no
                    // model values itself; the tree controls are passed as objects.
                    Map<String, Object> paraMap = new HashMap<>(16);
                    paraMap.put("uId", uId);
                    paraMap.put("appNum", appNum);
                    paraMap.put("curDimObjId", curDimObjId);
                    paraMap.put("includeSubOrg", includeSubOrg);
                    paraMap.put("detailDimType", detailDimType);
                    paraMap.put("funcPermTreeView", funcPermTreeView);
                    paraMap.put("fieldPermTreeView", fieldPermTreeView);
                    paraMap.put("dataPermTreeView", dataPermTreeView);
                    paraMap.put("finalMayChangedDimId", finalMayChangedDimId);
                    paraMap.put("dimObjName", dimObjName);
                    paraMap.put("index", i);
                    paraMap.put("mainFId", mainFId);
                    // The full functional permission tree is passed alongside the user trees so
                    // the worker's UserFuncPermTreeUtil can resolve the complete assignment of
                    // this dimension object.
                    TreeView allFuncPermTreeView = (TreeView) view.getControl("tree_allfunctionperm");
                    paraMap.put("allFuncPermTreeView", allFuncPermTreeView);
                    paraMap.put("curCtrlType", curCtrlType);

                    //解析详情参数
                    busiFutureList.add(pool.submit(wrapDetailParamCallable(paraMap)));
                    //用户功能权限主表参数
                    mParamObj = new Object[]{mainFId, uId, curDimObjId, includeSubOrg, curCtrlType};
                    // mParamObj follows the main insert's column order in saveFuncPerm2DB: fid,
                    // fuserid, forgid, fisincludesuborg, fdimtype.
                    mParamList.add(mParamObj);
                    desc = ResManager.loadKDString("【功能权限】数据解析中...", "UserDirectAssignPermTask_11",
                            systemTypeFormplugin, new Object[0]);
                    // Moves progress from 5 toward 25. 20 / dimObjsSize is integer division, so
                    // with 4 rows the values are 5, 10, 15 and 20. With more than 20 rows the step
                    // is 0 and progress stays at 5 until the next stage.
                    progress = 5 + 20 / dimObjsSize * i;
                    feedbackProgress(progress, desc, null);
                }
            }

            // All detail parameter arrays of all changed rows are gathered here and inserted
            // together in saveFuncPerm2DB.
            List<Object[]> dParamList = new LinkedList<>();
            Map<String, Set<String>> appEntityTempMap = new HashMap<>(dimObjsSize);
            // get() blocks until each task finishes. A task that threw surfaces here as an
            // ExecutionException, which reaches the catch of this method.
            for (Future busiFuture : busiFutureList) {
                Map<String, Object> futureMap = (Map<String, Object>) busiFuture.get();
                String busiCheckMsg = (String) futureMap.get("busiCheckMsg");
                // The first row whose tree yields no permission data aborts the save before any
                // delete, and the parameters already gathered are discarded.
                if (StringUtils.isNotEmpty(busiCheckMsg)) {
                    wrapFeedBack(false, "errorNotice", busiCheckMsg, null);
                    return;
                }

                List<Object[]> dParamList_future = (List<Object[]>) futureMap.get("dParamList");
                // A row that was not in the changed set adds an empty list, which the callable
                // puts in its result by default.
                dParamList.addAll(dParamList_future);

                Map<String, Set<String>> appEntityMap_future = (Map<String, Set<String>>) futureMap.get("appEntityMap");
                // Maps app id to entity numbers for the license group call below; entries from
                // later futures replace earlier ones under the same app key.
                appEntityTempMap.putAll(appEntityMap_future);
            }

            //业务日志：准备云、应用、实体、权限项名称等数据
            Map<String, DynamicObject> allCloudMap = AppHelper.getAllCloudMap();
            // Cloud, app, entity and permission item names are loaded once and shared by the
            // functional and field log snapshots.
            Map<String, String> allAppIdNameMap = AppHelper.getAllAppIdNameMap();
            // The current language name selects the localized entity names and control type names
            // used in the log.
            String langStr = RequestContext.get().getLang().name();

            Map<String, String> entityNameMap = FormHelper.getAllEntityNameMap(langStr);
            Map<String, String> allPermitemMap = PermItemHelper.getAllPermItemIdNameMap();

            // Changed ids as longs; the list is reused to clear the page caches of these dimension
            // objects after the functional write.
            List<Long> collect = finalMayChangedDimId.parallelStream().map(Long::valueOf).collect(Collectors.toList());
            // Dimension details for the changed ids, used by both snapshot calls to describe each
            // dimension in the log.
            Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(collect, detailDimType);
            Map<String, Map<String, Object>> permCtrlTypeMap = IsoDimHelper.getPermCtrlTypeMap(langStr);
            Map<String, Object> dimTypeMap = permCtrlTypeMap.get(detailDimType);
            // Display name of the detail dimension type, taken from the 'fname' entry of its
            // control type map in the current language.
            String dimTypeName = (String) dimTypeMap.get("fname");
            desc = ResManager.loadKDString("【功能权限】数据解析完毕，准备进行数据存储...",
                    "UserDirectAssignPermTask_12", systemTypeFormplugin, new Object[0]);
            progress = 25;
            feedbackProgress(progress, desc, null);
            // A stop request is honoured here, after all parsing and before the first database
            // write, so stopping at this point leaves the stored permissions unchanged.
            if (isStop()) {
                stop();
            }

            //业务日志：记录并获取之前的实体、维度、权限项数据
            List<LogDimFunc> preFuncPermList = PermDirectLogHelper.getFuncPermList(uId, finalMayChangedDimId,
                    detailDimType, allCloudMap, allAppIdNameMap, entityNameMap, allPermitemMap, dimMap, dimTypeName);

            // Deletes and re-inserts functional permissions of the changed dimensions. The
            // snapshot call just before it and the one just after read the same user, dimensions
            // and name maps, so their difference is exactly this write.
            saveFuncPerm2DB(uId, detailDimType, finalMayChangedDimId, mParamList, dParamList, params);
            //业务日志：记录并获取变更后的实体、维度、权限项数据
            List<LogDimFunc> afterFuncPermList = PermDirectLogHelper.getFuncPermList(uId, finalMayChangedDimId,
                    detailDimType, allCloudMap, allAppIdNameMap, entityNameMap, allPermitemMap, dimMap, dimTypeName);
            // The function difference is stored under 'diffDimFuncMap'; signPermLog writes a log
            // only if this or one of the other two diff maps is non-empty.
            Map<String, Object> diffDimFuncMap = LogDimFunc.logCompareMutiThread(preFuncPermList, afterFuncPermList);
            // permLogMap collects up to three diff maps (function, field, data rule) and later the
            // language and affected users before it is serialized for the log.
            Map<String, Object> permLogMap = new HashMap<>(3);
            permLogMap.put("diffDimFuncMap", diffDimFuncMap);

            //通知授权过多分配的权限项数量
            notifyTooMuchAssignPerm(view);
            //去除当前用户相关维度页面缓存
            clearDimObjPageCache(collect, view);
            //为用户添加应用与业务对象对应的许可分组
            if (null != appEntityTempMap && !appEntityTempMap.isEmpty()) {
                // The license service takes lists, so each entity set is copied; for example
                // {app1: {billA, billB}} becomes {app1: [billA, billB]}. The user is then added to
                // the license groups of those apps and business objects.
                Map<String, List<String>> appEntityMap = new HashMap<>(appEntityTempMap.size());
                for (Map.Entry<String, Set<String>> entry : appEntityTempMap.entrySet()) {
                    appEntityMap.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                }
                LicenseServiceHelper.addUserLicGroupByBizAppAndBizObj(uId, appEntityMap);
            }

            //获取字段权限数据，并处理
            desc = ResManager.loadKDString("【功能权限】处理完毕，开始处理【字段权限】...", "UserDirectAssignPermTask_13",
                    systemTypeFormplugin, new Object[0]);
            // Progress 33 marks the start of the field permission stage, after functional
            // permissions, license groups and page caches are done.
            progress = 33;
            feedbackProgress(progress, desc, null);

            //业务日志：记录并获取之前的实体、维度、字段数据
            List<Long> forDelDimObjIds = finalMayChangedDimId.stream().map(Long::valueOf).collect(Collectors.toList());
            // Field permission snapshot before saveFieldPerm. It uses the control type, while the
            // functional snapshot uses the detail dimension type.
            List<LogDimField> preFieldPermList = PermDirectLogHelper.getFieldPermList(uId, finalMayChangedDimId,
                    curCtrlType, allCloudMap, allAppIdNameMap, entityNameMap, dimMap, dimTypeName);

            // Rewrites field permissions only for the changed dimension ids. Each one's stored
            // schemes are deleted and rebuilt from the page's field permission cache.
            saveFieldPerm(uId, forDelDimObjIds, view, params);
            //业务日志：记录并获取变更后的实体、维度、字段数据
            List<LogDimField> afterFieldPermList = PermDirectLogHelper.getFieldPermList(uId, finalMayChangedDimId,
                    curCtrlType, allCloudMap, allAppIdNameMap, entityNameMap, dimMap, dimTypeName);
            // The field difference is computed the same way as the function difference and stored
            // under 'diffDimFieldMap'.
            Map<String, Object> diffDimFieldMap = LogDimField.logCompareMutiThread(preFieldPermList,
                    afterFieldPermList);
            permLogMap.put("diffDimFieldMap", diffDimFieldMap);

            //获取数据权限数据，并处理
            desc = ResManager.loadKDString("【字段权限】处理完毕，开始处理【数据规则】...", "UserDirectAssignPermTask_14",
                    systemTypeFormplugin, new Object[0]);
            progress = 60;
            feedbackProgress(progress, desc, null);
            // Chooses the data model. Old-style data permissions are saved from the page's
            // 'dataPermCache'; otherwise data rules are saved from 'dataRuleCache' and their
            // difference is logged.
            boolean hasEnableOldDataRule = (boolean) params.get("hasEnableOldDataRule");
            if (hasEnableOldDataRule) {
                // The dimension ids that had functional permissions before the write and after it,
                // read from the two snapshots taken around saveFuncPerm2DB.
                Set<Long> preDimId = preFuncPermList.stream().map(x -> x.getDimId()).collect(Collectors.toSet());
                Set<Long> afterDimId = afterFuncPermList.stream().map(x -> x.getDimId()).collect(Collectors.toSet());
                // realDelDimIds is built by ListUtil.removeAll from the before ids and the after
                // ids. saveDataPerm deletes data permissions and user links for the ids it
                // receives.
                List<Long> realDelDimIds = ListUtil.removeAll(new LinkedList<>(preDimId),
                        new LinkedList<>(afterDimId));
                // Old-style data permissions produce no entry in permLogMap, so in this mode the
                // log holds only the function and field differences.
                saveDataPerm(realDelDimIds, view, params);
            } else {
                //获取所有数据方案
                Map<Long, Map<String, Object>> allDrDetailMap = DrHelper.getAllDrDetailMap();
                //准备变更前的数据规则权限
                Map<String, Object> paraMap = new HashMap<>(8);
                // Data rule wrappers are keyed by user id string, so the same key reads the before
                // and after state of this one user.
                String uIdStr = String.valueOf(uId);
                paraMap.put("userIdSet", Sets.newHashSet(uIdStr));
                paraMap.put("allDrDetailMap", allDrDetailMap);
                // Snapshot of this user's data rules before the save. The same paraMap is reused
                // for the after snapshot, so both use identical inputs and the scheme map loaded
                // once.
                Map<String, DimNewDrWrapper> preDimNewDrWrapperMap
                        = DimNewDrWrapperHelper.getUserIdDimNewDrWrapperMapByUser(paraMap);

                // A rolled-back data-rule save ends the task with an error notice.
                if (!saveDataRule(uId, view, params)) {
                    // saveDataRule returns false only after marking its transaction for rollback.
                    // The thrown exception sends this method to its catch, which reports and
                    // rethrows.
                    throw new KDBizException(ResManager.loadKDString("操作失败。",
                            "UserDirectAssignPermTask_18", systemTypeFormplugin, new Object[0]));
                }

                //准备变更后的数据规则权限
                Map<String, DimNewDrWrapper> afterDimNewDrWrapperMap
                        = DimNewDrWrapperHelper.getUserIdDimNewDrWrapperMapByUser(paraMap);
                // Compares this user's wrapper before and after the save. The result is stored as
                // 'diffDrAndPrMap', the third map signPermLog checks.
                Map<String, Object> diffDrAndPrMap = DimNewDrWrapperHelper.compare(preDimNewDrWrapperMap.get(uIdStr),
                        afterDimNewDrWrapperMap.get(uIdStr));
                permLogMap.put("diffDrAndPrMap", diffDrAndPrMap);
            }

            //执行后续业务逻辑
            desc = ResManager.loadKDString("【数据规则】处理完毕，开始执行后续业务逻辑...", "UserDirectAssignPermTask_15",
                    systemTypeFormplugin, new Object[0]);
            progress = 80;
            feedbackProgress(progress, desc, null);

            // The log is written only after every write succeeded. signPermLog swallows its own
            // failures, so logging cannot turn a completed save into an error.
            signPermLog(permLogMap, "baritem_save", user, view);

            // The success notice asks for a display time of 3000, the same value used by the
            // nothing-changed path above.
            wrapFeedBack(true, "successNotice", ResManager.loadKDString("保存成功。",
                    "UserDirectAssignPermTask_7", systemTypeFormplugin, new Object[0]), 3000);
        } catch (Exception e) {
            // Any failure after the user lookup comes here. The failure is logged, recorded as a
            // business log entry for the user, and sent as an error notice with the message.
            log.error("UserDirectAssignPermTask.dealMainBusi error", e);
            PermFormCommonUtil.addLog(ResManager.loadKDString("直接授权", "UserDirectAssignPermTask_16",
                    systemTypeFormplugin, new Object[0]), new StringBuilder(ResManager.loadKDString("对用户：",
                    "UserDirectAssignPermTask_17", systemTypeFormplugin, new Object[0])).append(user.getString(
                            "name")).append("(id = ").append(uId).append(") ").append(ResManager.loadKDString(
                    "直接授权", "UserDirectAssignPermTask_16", systemTypeFormplugin, new Object[0])).append(
                    systemTypeFormplugin).append(ResManager.loadKDString("操作失败。",
                    "UserDirectAssignPermTask_18", systemTypeFormplugin, new Object[0])).toString(),
                    dataModel.getDataEntityType().getName());

            wrapFeedBack(false, "errorNotice", String.format(ResManager.loadKDString("保存失败：%s",
                    "UserDirectAssignPermTask_2", systemTypeFormplugin, new Object[0]), e.getMessage()), null);
            // Rethrowing lets execute catch and log the failure again; the earlier writes are not
            // undone here.
            throw e;
        }
    }

    /**
     * Writes one permission log entry when logging is enabled and at least one of the function,
     * field or data rule diff maps is non-empty. The language and the affected user are added to
     * permLogMap, which is serialized with Jackson, compressed with StrUtil.compress and passed as
     * the diff content. Any exception is logged and swallowed.
     */
    private void signPermLog(Map<String, Object> permLogMap, String itemKey, DynamicObject user, IFormView view) {
        try {
            Map<String, Object> diffDimFuncMap = (Map<String, Object>) permLogMap.get("diffDimFuncMap");
            Map<String, Object> diffDimFieldMap = (Map<String, Object>) permLogMap.get("diffDimFieldMap");
            Map<String, Object> diffDrAndPrMap = (Map<String, Object>) permLogMap.get("diffDrAndPrMap");
            //sign log
            if (PermCommonUtil.isEnablePermLog() && (!kd.bos.orm.util.CollectionUtils.isEmpty(diffDimFuncMap) ||
                    !kd.bos.orm.util.CollectionUtils.isEmpty(diffDimFieldMap)
                    || !kd.bos.orm.util.CollectionUtils.isEmpty(diffDrAndPrMap))) {
                // The user id is read from the page's user object, the same user the save was
                // performed for.
                Long userId = user.getLong("id");
                permLogMap.put("langStr", RequestContext.get().getLang().name());
                // Only the target user's id is listed as affected, as a one-element list of
                // strings.
                permLogMap.put("influenceUsers", Collections.singletonList(String.valueOf(userId)));
                String userName = user.getString("name");
                String userNumber = user.getString("number");
                // ConstantsHelper supplies the save button constant; itemKey passed by
                // dealMainBusi is 'baritem_save'.
                String opbtn = ConstantsHelper.getSave();
                this.userDirectSave2PermLog(itemKey, opbtn, String.valueOf(userId), userNumber, userName,
                        StrUtil.compress(new ObjectMapper().writeValueAsString(permLogMap)), view);
            }
        } catch (Exception e) {
            log.error("UserDirectAssignPermTask.signPermLog error", e);
        }
    }

    /**
     * Builds one PERM business log record and hands it to BDLogHelper.addBDLog inside a
     * one-element list. App and cloud ids come from the form and its show parameter; operator,
     * organization, client and IP come from the request context. Exceptions are logged with the
     * item number and swallowed.
     */
    private void userDirectSave2PermLog(String op, String opbtn, String opItemId, String opItemNumber,
            String opItemName, String diffContent, IFormView view) {
        try {
            IDataModel iDataModel = view.getModel();
            String formNum = iDataModel.getDataEntityType().getName();
            // The app owning the form is looked up by the model's entity name; it is always stored
            // as app_id.
            String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
            // The show parameter's app id takes precedence when set, and only decides which app's
            // cloud id is stored.
            String appId = StringUtils.isEmpty(view.getFormShowParameter().getAppId()) ? appIdByFormNum : view
                    .getFormShowParameter().getAppId();
            // The cloud id comes from the app metadata of the chosen app id.
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
            Map<String, Object> map = new HashMap<>(32);
            // Log number from PermLogUtil.getPermLogFnumber.
            map.put("number", PermLogUtil.getPermLogFnumber());

            PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("userdirect_save");
            // When 'userdirect_save' is not registered as a log business type, busi_from and
            // busi_type are stored as empty strings rather than null.
            map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
            map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());

            map.put("cloud_id", cloudId);
            map.put("app_id", appIdByFormNum);
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            //    方法名
            map.put("interface_method",
                    "kd.bos.permission.formplugin.plugin.UserDirectAssignPermTask.userDirectSave2PermLog");

            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);
            //    日志变化前后的差异内容
            map.put("diff_content", diffContent);

            //操作人与组织
            map.put("oper_id", RequestContext.get().getCurrUserId());
            map.put("oper_org_id", RequestContext.get().getOrgId());
            //操作客户端
            map.put("client_type", RequestContext.get().getClient());
            //操作人IP
            map.put("client_ip", RequestContext.get().getLoginIP());
            //客户端主机名
            map.put("client_name", RequestContext.get().getClient());
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            // EnumBDLogType.PERM marks the record as a permission log; the list may carry several
            // records, here always one.
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            log.error("UserDirectAssignPermTask.userDirectSave2PermLog error, opItemNumber:{}", opItemNumber, e);
        }
    }

    /**
     * 清空当前用户直接授权服务中缓存中关联的维度信息
     *
     * @param pageId pageId
     */
    private void clearUsrDireFunMayChangedDimId(String pageId) {
        //利用当前页面CacheKey前缀，获取预估可能要变更的维度缓存CacheKey公共前缀
        String type = CacheMrg.getType4UserDirectFunPerm();
        // Key 'directMayChangedDimId_<pageId>', the same key getMayChangedDimId reads, so clearing
        // it empties this page's pending changed-id set in CacheMrg.
        String key = DIRECT_MAY_CHANGED_DIMID + '_' + pageId;
        CacheMrg.clearCache(type, key);
    }

    /**
     * Sets both the model's changed flag and the root entity's removed-items state to the same
     * value.
     */
    private void setDataChanged(boolean changed, IFormView view) {
        IDataModel iDataModel = view.getModel();
        iDataModel.setDataChanged(changed);
        iDataModel.getDataEntity().getDataEntityState().setRemovedItems(changed);
    }

    /**
     * 解析前端传过来的参数字符串，解析为list形式返回
     *
     * @param view 当前页面的view
     * @return 返回维度对象id的数组类型
     */
    private List<String> getDimObjIdsFromFsp(IFormView view) {
        // Splits the 'FormShowParam_dimensionObjIds' custom parameter on commas, skips empty
        // pieces and trims the rest; '12,,34' gives ['12', '34'], and an absent parameter gives an
        // empty list.
        List<String> resultList = new ArrayList<>();

        String dimObjIds = (String) view.getFormShowParameter().getCustomParam("FormShowParam_dimensionObjIds");
        if (StringUtils.isNotEmpty(dimObjIds)) {
            String[] arrDimObjId = dimObjIds.split(",");
            for (String dimObjId : arrDimObjId) {
                if (StringUtils.isEmpty(dimObjId)) {
                    continue;
                }
                // Trimming happens after the empty check.
                dimObjId = dimObjId.trim();
                resultList.add(dimObjId);
            }
        }

        return resultList;
    }

    /**
     * 从分配功能权限表查询当前用户授权维度对象相关的功能权限数据
     *
     * @param userId    当前用户id
     * @param view      当前页面的view
     * @param inParams  params
     * @return 当前用户授权维度对象相关的功能权限数据
     */
    private DynamicObject[] loadFuncPermDimObjInfo(Long userId, IFormView view, Map<String, Object> inParams) {
        // Loads the user's main functional permission rows (id, org, includesuborg) of the current
        // control type, restricted to the page parameter's dimension ids when there are any. Rows
        // whose dimension object no longer exists are then dropped.
        String curCtrlType = (String) inParams.get("curCtrlType");

        StringBuilder sbSeletedField = new StringBuilder().append("id").append(", ").append("org")
                .append(", ").append("includesuborg");

        //页面参数传过来的维度对象ids
        List<String> dimObjStrIds = getDimObjIdsFromFsp(view);
        // Every id from the page parameter must parse as a long; a non-numeric piece throws
        // NumberFormatException.
        List<Long> dimObjIds = dimObjStrIds.stream().map(Long::valueOf).collect(Collectors.toList());
        QFilter[] arrQFilter = null;
        // The list is never null here, so only its size matters: an empty list means no
        // restriction by dimension id.
        if (dimObjIds != null && dimObjIds.size() > 0) {
            arrQFilter = new QFilter[]{new QFilter("user", "=", userId), new QFilter("dimtype", "=", curCtrlType),
                    new QFilter("org", "in", dimObjIds)};
        } else {
            arrQFilter = new QFilter[]{new QFilter("user", "=", userId), new QFilter("dimtype", "=", curCtrlType)};
        }
        // 'perm_userperm' is the entity behind the main functional permission table; only the
        // three listed fields are loaded.
        DynamicObject[] arrUserPermObj
                = BusinessDataServiceHelper
                .load("perm_userperm", sbSeletedField.toString(), arrQFilter);
        //对查出来的维度对象,判断是否有效
        arrUserPermObj = this.filterDimObjId(arrUserPermObj, inParams);

        return arrUserPermObj;
    }

    /**
     * 过滤掉在维度实体中已不存在的维度对象
     *
     * @param arrUserPermObj  用户功能权限中的维度对象
     * @param inParams        本页面的一些参数
     * @return 维度对象仍然存在的用户功能权限数据
     */
    private DynamicObject[] filterDimObjId(DynamicObject[] arrUserPermObj, Map<String, Object> inParams) {
        // Keeps only rows whose org_id is among the ids that still load from the dimension entity
        // in 'curCtrlTypeEntNum'. The kept rows stay in their original order; null or empty input
        // returns an empty array.
        if (arrUserPermObj != null && arrUserPermObj.length != 0) {
            int arrUserPermObjLength = arrUserPermObj.length;
            List<DynamicObject> newList = new ArrayList<>(arrUserPermObjLength);
            List<Long> tempIdList = new ArrayList<>(arrUserPermObjLength);
            /**
             * 1、保留原有功能权限的数据在newList
             * 2、将原有功能权限中的维度对象id取出
             */
            for (int i = 0; i < arrUserPermObjLength; i++) {
                DynamicObject tempDObj = arrUserPermObj[i];
                newList.add(tempDObj);

                // The dimension object id is read as 'org_id', the id of the referenced 'org'
                // object.
                String dimObjId = tempDObj.getString("org_id");
                tempIdList.add(Long.parseLong(dimObjId));
            }
            //当前控制类型对应的维度实体编码
            String curCtrlTypeEntNum = (String) inParams.get("curCtrlTypeEntNum");
            //根据维度实体，查询这些id中仍然存在的数据
            DynamicObject[] existArray
                    = BusinessDataServiceHelper.load(curCtrlTypeEntNum, "id", new QFilter[]
                    {new QFilter("id", "in", tempIdList)});
            // One lookup loads all surviving ids at once; existList is then consumed while
            // matching.
            List<DynamicObject> existList = new ArrayList<>(existArray.length);
            //仍然存在的维度对象列表
            for (DynamicObject existObj : existArray) {
                existList.add(existObj);
            }

            // Nested scan with consumption: each matched existing object is removed from
            // existList, so one existing id satisfies one row. With rows for ids 5, 7 and existing
            // objects {5}, the row for 7 is removed.
            Iterator<DynamicObject> iterator = newList.iterator();
            while (iterator.hasNext()) {
                DynamicObject curObj = iterator.next();
                String curId = curObj.getString("org_id");
                boolean ifFound = false;
                Iterator<DynamicObject> iterator2 = existList.iterator();
                while (iterator2.hasNext()) {
                    DynamicObject existObj = iterator2.next();
                    String existId = existObj.getString("id");
                    // Comparison is by id string, so the row's org_id and the loaded object's id
                    // must have the same text form.
                    if (curId.equals(existId)) {
                        iterator2.remove();
                        ifFound = true;
                        break;
                    }
                }
                if (!ifFound) {
                    iterator.remove();
                }
            }

            // The surviving rows are returned as a new array; the input array is not changed.
            DynamicObject[] result = newList.toArray(new DynamicObject[0]);
            return result;
        } else {
            // Null or empty input gives an empty array rather than null, so callers can test the
            // length directly.
            return new DynamicObject[0];
        }
    }

    /**
     * 如果当前选中维度对象已不存在于功能权限中，则清空并重新填充维度对象列表
     *
     * @param view      当前页面的view
     * @param inParams  params
     */
    private void refreshDimObjList(IFormView view, Map<String, Object> inParams) {
        // Rebuilds the dimension list when the focused dimension object is no longer among the
        // user's stored functional permission rows. The list is cleared, refilled from those rows
        // in ascending id order, and row 0 is selected. No focused row gives -1, which is never
        // stored, so that case always rebuilds.
        Long selId = getCurSelDimObjId(view);
        IDataModel iDataModel = view.getModel();
        Long userId = ((DynamicObject) iDataModel.getValue("user")).getLong("id");
        DynamicObject[] funcPermDimObjInfo = loadFuncPermDimObjInfo(userId, view, inParams);
        Set<Long> dimObjIdsFromDB = new HashSet<>(8);
        // Null and empty results are treated alike; both skip collecting ids and refilling the
        // list.
        boolean funPermDimObjInfoNotEmpty = funcPermDimObjInfo != null && funcPermDimObjInfo.length > 0;
        if (funPermDimObjInfoNotEmpty) {
            for (DynamicObject dObj : funcPermDimObjInfo) {
                Long dimObjId = ((DynamicObject) dObj).getLong("org_id");
                dimObjIdsFromDB.add(dimObjId);
            }
        }

        // A selected id still found in storage leaves the page list exactly as it is.
        if (!dimObjIdsFromDB.contains(selId)) {
            clearDimObjList(view);
            //如果有对应的功能权限内容,填充“维度对象列表”
            if (funPermDimObjInfoNotEmpty) {
                fillDimObjList(funcPermDimObjInfo, view, inParams);
            }

            // Selecting row 0 of an empty list does nothing, see selectDimObjListRow.
            selectDimObjListRow(0, view);
        }

    }

    /**
     * 选定entryentity_orglist中的rowIndex行
     *
     * @param rowIndex  待选中行
     * @param view      当前页面的view
     */
    private void selectDimObjListRow(int rowIndex, IFormView view) {
        // Does nothing on an empty list or a row index past the end, for example rowIndex 3 with 3
        // rows. Otherwise the row is selected in the grid and in its state, focused, and clicked,
        // which fires the same row-click handling as a user click.
        EntryGrid eg = (EntryGrid) view.getControl(getLeftEntryControlKey());
        IDataModel iDataModel = view.getModel();
        int entryCount = iDataModel.getEntryRowCount(getLeftEntryControlKey());
        // rowIndex + 1 > entryCount is the bounds test: a valid index runs from 0 to entryCount -
        // 1.
        if (entryCount == 0 || rowIndex + 1 > entryCount) {
            return;
        }
        eg.selectRows(rowIndex);
        eg.getEntryState().selectRow(rowIndex);
        eg.getEntryState().setFocusRow(rowIndex);
        // The click comes after selection and focus, so handlers run with the new row already
        // current.
        eg.entryRowClick(rowIndex);
    }

    /**
     * 获取当前页面的左边entryentity_orglist的GlidId
     * @return entryentity_orglist的GlidId
     */
    private String getLeftEntryControlKey() {
        return "orglist";
    }

    /**
     * 将当前的"功能权限"内的数据按维度对象id排序后, 重新填充entryentity_orglist
     *
     * @param funcPermInfo  "功能权限"数据
     * @param view          当前页面的view
     * @param inParams      params
     */
    private void fillDimObjList(DynamicObject[] funcPermInfo, IFormView view, Map<String, Object> inParams) {
        // Fills the dimension list from stored functional permission rows sorted by org_id. Values
        // are set between beginInit and endInit, and the grid is redrawn once by updateView. Each
        // row gets the id, the dimension entity number, the dimension reference, its name and the
        // include-sub flag.
        String curCtrlTypeEntNum = (String) inParams.get("curCtrlTypeEntNum");
        String curCtrlTypeFieldKey = (String) inParams.get("curCtrlTypeFieldKey");

        IDataModel model = view.getModel();
        // Rows are created in one batch sized to the input, so row i of the model receives element
        // i of the sorted list.
        model.beginInit();
        model.batchCreateNewEntryRow("orglist", funcPermInfo.length);

        // Sorted ascending by dimension id, so the list order does not depend on load order.
        List<DynamicObject> list = Arrays.stream(funcPermInfo)
                .sorted(Comparator.comparing(x -> x.getLong("org_id")))
                .collect(Collectors.toList());

        for (int i = 0; i < list.size(); i++) {
            DynamicObject curDimObjInfo = list.get(i);
            // 维度对象id
            model.setValue("org_id", curDimObjInfo.get("org_id"), i);
            // 维度实体的编码
            model.setValue("dimentitynum", curCtrlTypeEntNum, i);
            // 维度视图值
            model.setValue(curCtrlTypeFieldKey, curDimObjInfo.get("org_id"), i);
            // The dimension reference just set at row i is read back to get its name for
            // 'dim_name'.
            DynamicObject dimObj = (DynamicObject) model.getValue(curCtrlTypeFieldKey, i);
            // 维度名称
            model.setValue("dim_name", dimObj.getString("name"), i);
            // 是否包含子对象
            model.setValue("org_include_sub_org", curDimObjInfo.get("includesuborg"), i);
        }
        model.endInit();
        // Only the 'orglist' control is refreshed.
        view.updateView("orglist");
    }

    /**
     * 清空当前的维度对象列表中的"维度对象行"的显示
     *
     * @param view 当前页面的view
     */
    private void clearDimObjList(IFormView view) {
        IDataModel iDataModel = view.getModel();
        // Removes all rows of the dimension list.
        iDataModel.deleteEntryData("orglist");
    }

    /**
     * 清除缓存
     *
     * @param userId 用户标识
     */
    private void reloadCache(Long userId) {
        // Per-user caches (apps, menus, login organizations, dimension objects) are removed for
        // this user only. The field permission, data permission and data rule caches and the two
        // CacheMrg cache types are cleared as a whole.
        UserAppCache.removeCache(userId);
        UserMenuCache.removeCache(userId);
        UserHasPermOrgCache.clearUserLoginOrgs(userId);
        UserHasPermDimObjCache.removeCache(userId);
        FieldPermissionCache.removeAllCache();
        DataPermissionCache.removeAllCache();
        DataRuleCache.removeAllCache();
        CacheMrg.clearCache(CacheMrg.getType4UserDirectFunPermService());
        CacheMrg.clearCache(CacheMrg.getType4UserHasPermItems());
    }

    /**
     * Rebuilds the user's stored data rules from two tables. Rows from the permission item rule
     * table and the base-data property rule table are grouped into one dimension bean per fdimid.
     * A dimension found in only one table still gets a bean, and each new dimension bean starts as
     * DataStatus.NONE.
     */
    private UserDataRuleBean getUserDataRuleBeanFromData(IFormView view, Map<String, Object> inParams) {
        String curCtrlTypeEntNum = (String) inParams.get("curCtrlTypeEntNum");//维度实体编码
        IDataModel iDataModel = view.getModel();
        Long userId = ((DynamicObject) iDataModel.getValue("user")).getLong("id");
        UserDataRuleBean userDataRuleBean = new UserDataRuleBean();
        userDataRuleBean.setUserId(userId);
        List<UserDataRuleDimBean> dimList = userDataRuleBean.getDimList();
        // Both queries filter by user and by the dimension entity number stored in fdimtype,
        // ordered by dimension id.
        String permItemSql = "select fid, fdimid, fisincludesub, fappid, fentitynum, fpermitemid, fdataruleid "
                + "from t_perm_userdatarule " + "where fuserid = ? and fdimtype = ? order by fdimid asc ";
        // The lambda fills the bean from the enclosing scope; DB.query's return value is not used.
        DB.query(DBRoute.permission, permItemSql, new Object[]{userId, curCtrlTypeEntNum}, rs -> {
            while (rs.next()) {
                Long curDimId = rs.getLong("fdimid");
                // getDimBean finds a dimension bean created by an earlier row of either query, so
                // rules of the same dimension collect in one bean.
                UserDataRuleDimBean curDimBean = userDataRuleBean.getDimBean(curCtrlTypeEntNum, curDimId);
                if (curDimBean == null) {
                    curDimBean = new UserDataRuleDimBean();
                    dimList.add(curDimBean);
                    curDimBean.setDimId(rs.getLong("fdimid"));
                    curDimBean.setIsIncludeSub(rs.getBoolean("fisincludesub"));
                    curDimBean.setDimType(curCtrlTypeEntNum);
                    curDimBean.setDataStatus(DataStatus.NONE);
                }

                List<UserPermItemRuleBean> permItemRules = curDimBean.getPermItemRules();
                UserPermItemRuleBean upir = new UserPermItemRuleBean();
                upir.setId(rs.getLong("fid"));
                upir.setAppId(rs.getString("fappid"));
                upir.setEntityNum(rs.getString("fentitynum"));
                upir.setPermItemId(rs.getString("fpermitemid"));
                upir.setDataRuleId(rs.getLong("fdataruleid"));
                permItemRules.add(upir);
            }

            return userDataRuleBean;
        });

        // Property rules additionally carry the property key and the entity number of the
        // property's base data.
        String bdPropSql = "select fid, fdimid, fisincludesub, fappid, fentitynum, fpropkey, fpropentnum, fdataruleid "
                + "from t_perm_userdatarule_prop " + "where fuserid = ? and fdimtype = ? order by fdimid asc ";
        DB.query(DBRoute.permission, bdPropSql, new Object[]{userId, curCtrlTypeEntNum}, rs -> {
            while (rs.next()) {
                Long curDimId = rs.getLong("fdimid");
                UserDataRuleDimBean curDimBean = userDataRuleBean.getDimBean(curCtrlTypeEntNum, curDimId);
                if (curDimBean == null) {
                    curDimBean = new UserDataRuleDimBean();
                    dimList.add(curDimBean);
                    curDimBean.setDimId(rs.getLong("fdimid"));
                    curDimBean.setIsIncludeSub(rs.getBoolean("fisincludesub"));
                    curDimBean.setDimType(curCtrlTypeEntNum);
                    curDimBean.setDataStatus(DataStatus.NONE);
                }

                List<UserBdPropRuleBean> bdPropRules = curDimBean.getBdPropRules();
                UserBdPropRuleBean ubpr = new UserBdPropRuleBean();
                ubpr.setId(rs.getLong("fid"));
                ubpr.setAppId(rs.getString("fappid"));
                ubpr.setEntityNum(rs.getString("fentitynum"));
                ubpr.setPropKey(rs.getString("fpropkey"));
                ubpr.setPropEntNum(rs.getString("fpropentnum"));
                ubpr.setDataRuleId(rs.getLong("fdataruleid"));
                bdPropRules.add(ubpr);
            }

            return userDataRuleBean;
        });

        return userDataRuleBean;
    }

    /**
     * Returns the data rule bean stored as JSON in the page cache under 'dataRuleCache'. When that
     * entry is empty or the text 'null', the bean is loaded from the database and stored first. A
     * page that never edited data rules therefore saves nothing, since a fresh bean carries no
     * INSERT, UPDATE or DELETE status.
     */
    private UserDataRuleBean getUserDataRuleBeanFromCache(IFormView view, Map<String, Object> inParams) {
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view.getPageCache());
        String jsonStr = permPageCacheUtil.getBigObject("dataRuleCache");
        // The text 'null' is treated like a missing entry, since serializing a null bean yields
        // it.
        if (StringUtils.isEmpty(jsonStr) || "null".equals(jsonStr)) {
            UserDataRuleBean udrb = getUserDataRuleBeanFromData(view, inParams);
            permPageCacheUtil.putBigObject("dataRuleCache", SerializationUtils
                    .toJsonString(udrb));
            return udrb;
        }

        // Cached JSON is deserialized into a new bean, so changes to it do not reach the cache
        // until setUserDataRuleBeanToCache writes it back.
        return (UserDataRuleBean) SerializationUtils.fromJsonString(jsonStr, UserDataRuleBean.class);
    }

    /**
     * 保存"数据规则"数据
     *
     * @param userId    用户标识
     * @param view      当前页面的view
     * @param inParams  params
     * @return 保存是否成功
     */
    protected boolean saveDataRule(Long userId, IFormView view, Map<String, Object> inParams) {
        // Returns true at once when the cached bean has nothing marked as changed. Otherwise it
        // sorts each dimension and rule by its DataStatus into delete, update and insert lists. It
        // then runs all statements under one transaction and reloads the page cache from the
        // database. true means nothing to do or all written; false means a statement failed and
        // the transaction was marked for rollback.
        UserDataRuleBean userDataRuleBeanFromCache = getUserDataRuleBeanFromCache(view, inParams);
        if (userDataRuleBeanFromCache == null) {
            log.info("UserDirectAssignPermTask: 未找到需要保存数据规则的内容。");
            return true;
        }

        List<UserDataRuleDimBean> dimList = userDataRuleBeanFromCache.getDimList();
        // A bean with no dimensions has nothing to save and counts as success.
        if (dimList == null || dimList.isEmpty()) {
            log.info("UserDirectAssignPermTask: 未找到需要保存数据规则的内容。");
            return true;
        }

        // 判断页面是否有要保存的数据
        boolean needSaveDataFound = false;
        // Scans until the first dimension, permission item rule or property rule whose status is
        // neither null nor NONE; null dimension beans are skipped.
        for (UserDataRuleDimBean userDataRuleDimBean : dimList) {
            if (userDataRuleDimBean == null) {
                continue;
            }
            DataStatus dataStatus = userDataRuleDimBean.getDataStatus();
            // A changed dimension status alone is enough to require a save, even if none of its
            // rules changed.
            if (dataStatus != null && dataStatus != DataStatus.NONE) {
                needSaveDataFound = true;
                break;
            }
            //业务对象权限项数据规则
            List<UserPermItemRuleBean> permItemRules = userDataRuleDimBean.getPermItemRules();
            // Rules are checked only when the dimension itself is unchanged; the inner break
            // leaves only this loop, hence the checks after each one.
            for (UserPermItemRuleBean permItemRule : permItemRules) {
                DataStatus permItemDataStatus = permItemRule.getDataStatus();
                if (permItemDataStatus != null && permItemDataStatus != DataStatus.NONE) {
                    needSaveDataFound = true;
                    break;
                }
            }
            if (needSaveDataFound) {
                break;
            }

            //基础资料数据规则
            List<UserBdPropRuleBean> bdPropRules = userDataRuleDimBean.getBdPropRules();
            for (UserBdPropRuleBean bdPropRule : bdPropRules) {
                DataStatus bdPropDataStatus = bdPropRule.getDataStatus();
                if (bdPropDataStatus != null && bdPropDataStatus != DataStatus.NONE) {
                    needSaveDataFound = true;
                    break;
                }
            }
            if (needSaveDataFound) {
                break;
            }
        }

        // Nothing marked: the transaction below is never opened.
        if (!needSaveDataFound) {
            log.info("UserDirectAssignPermTask: 未找到需要保存数据规则的内容。");
            return true;
        }

        //当前用户标识
        long currUserId = RequestContext.get().getCurrUserId();
        //当前时间
        Date currTime = new Date();
        //需要删除的维度对象id
        List<Long> forDelDimObjIds = new ArrayList<>();
        //需要更新的维度对象是否包含下级
        Map<Long, Boolean> forUpdDimObjMap = new HashMap<>();
        //需要删除的业务对象权限项规则id
        List<Long> forDelPermItemRulePkIds = new ArrayList<>();
        //需要修改的业务对象权限项规则id和数据规则id的对照表
        Map<Long, Long> forUpdPermItemRuleMap = new HashMap<>();
        //需要删除的基础资料数据规则主键id
        List<Long> forDelBdPropRulePkIds = new ArrayList<>();
        //需要修改的基础资料权限项规则id和数据规则id的对照表
        Map<Long, Long> forUpdBdPropRuleMap = new HashMap<>();
        //需要新增的业务对象权限项规则组成的数据sql
        List<Object[]> forInsPermItemRuleSqlInfo = new ArrayList<>();
        //需要新增的基础资料数据规则组成的数据sql
        List<Object[]> forInsBdPropRuleSqlInfo = new ArrayList<>();
        // The dimension's own status decides the base action. DELETE removes all its rules in both
        // tables and ignores its children. INSERT also deletes first, so re-adding a dimension
        // replaces whatever was stored. UPDATE rewrites only fisincludesub. Children of INSERT,
        // UPDATE and NONE dimensions are then handled by their own statuses.
        for (UserDataRuleDimBean dimBean : dimList) {
            DataStatus dataStatus = dimBean.getDataStatus();
            // continue skips the child rules of a deleted dimension, since the whole-dimension
            // delete already covers them.
            if (DataStatus.DELETE == dataStatus) {
                //直接删除本维度
                forDelDimObjIds.add(dimBean.getDimId());
                //跳过本维度的后续内容校验
                continue;
            } else if (DataStatus.INSERT == dataStatus) {
                //先删除掉该维度的内容，再新增进去
                forDelDimObjIds.add(dimBean.getDimId());
            } else if (DataStatus.UPDATE == dataStatus) {
                //更新本维度
                Boolean isIncludeSub = dimBean.getIsIncludeSub();
                // A missing include-sub flag is stored as false; the same rule applies to new
                // rules below.
                if (isIncludeSub == null) {
                    isIncludeSub = Boolean.FALSE;
                }
                forUpdDimObjMap.put(dimBean.getDimId(), isIncludeSub);
            }

            //检查业务对象权限项规则
            List<UserPermItemRuleBean> permItemRules = dimBean.getPermItemRules();
            for (UserPermItemRuleBean permItemRule : permItemRules) {
                DataStatus permItemDataStatus = permItemRule.getDataStatus();
                //获取原始权限规则id
                Long permItemRulePkId = permItemRule.getId();
                // A rule with no stored key (null or 0) cannot be targeted by fid, so DELETE and
                // UPDATE are skipped for it; only INSERT needs no key.
                boolean permItemRulePkIdEmpty = permItemRulePkId == null || permItemRulePkId.equals(0L) ? true : false;
                //获取数据规则方案id
                Long dataRuleId = permItemRule.getDataRuleId();
                // Rules with null or NONE status are not written at all.
                if (permItemDataStatus == null || permItemDataStatus == DataStatus.NONE) {
                    continue;
                }

                if (DataStatus.DELETE == permItemDataStatus) {
                    //将对应id放进待删id容器里
                    if (permItemRulePkIdEmpty) {
                        continue;
                    }
                    forDelPermItemRulePkIds.add(permItemRulePkId);
                } else if (DataStatus.UPDATE == permItemDataStatus) {
                    //准备更新该权限项规则的内容，需要id非空
                    if (permItemRulePkIdEmpty) {
                        continue;
                    }
                    // The map goes from rule primary key to the new data rule scheme id; a second
                    // entry for the same key replaces the first.
                    forUpdPermItemRuleMap.put(permItemRulePkId, dataRuleId);
                } else if (DataStatus.INSERT == permItemDataStatus) {
                    String appId = permItemRule.getAppId();
                    String entityNum = permItemRule.getEntityNum();
                    String permItemId = permItemRule.getPermItemId();
                    //获取维度对象id
                    Long dimId = dimBean.getDimId();
                    //获取维度类型，关联维度实体编码
                    String dimType = dimBean.getDimType();
                    //是否包含子
                    Boolean isIncludeSub = dimBean.getIsIncludeSub();
                    if (isIncludeSub == null) {
                        isIncludeSub = Boolean.FALSE;
                    }
                    // Position matters: the insert below unpacks this array by index as app,
                    // entity, permission item, data rule, dimension id, dimension type,
                    // include-sub.
                    Object[] permItemRuleSqlParam =
                            new Object[]{appId, entityNum, permItemId, dataRuleId, dimId, dimType, isIncludeSub};
                    forInsPermItemRuleSqlInfo.add(permItemRuleSqlParam);
                }
            }

            //检查基础资料数据规则
            List<UserBdPropRuleBean> bdPropRules = dimBean.getBdPropRules();
            for (UserBdPropRuleBean bdPropRule : bdPropRules) {
                DataStatus bdPropRuleDataStatus = bdPropRule.getDataStatus();
                //获取原始权限规则主键id
                Long bdPropRulePkId = bdPropRule.getId();
                boolean bdPropRulePkIdEmpty = bdPropRulePkId == null || bdPropRulePkId.equals(0L) ? true : false;
                Long dataRuleId = bdPropRule.getDataRuleId();
                if (bdPropRuleDataStatus == null || bdPropRuleDataStatus == DataStatus.NONE) {
                    continue;
                }

                if (DataStatus.DELETE == bdPropRuleDataStatus) {
                    if (bdPropRulePkIdEmpty) {
                        continue;
                    }
                    forDelBdPropRulePkIds.add(bdPropRulePkId);
                } else if (DataStatus.UPDATE == bdPropRuleDataStatus) {
                    //准备更新该基础资料数据规则的内容，需要id非空
                    if (bdPropRulePkIdEmpty) {
                        continue;
                    }
                    forUpdBdPropRuleMap.put(bdPropRulePkId, dataRuleId);
                } else if (DataStatus.INSERT == bdPropRuleDataStatus) {
                    String appId = bdPropRule.getAppId();
                    String entityNum = bdPropRule.getEntityNum();
                    String propKey = bdPropRule.getPropKey();
                    String propEntNum = bdPropRule.getPropEntNum();
                    //获取维度类型，关联维度实体编码
                    String dimType = dimBean.getDimType();
                    //获取维度对象id
                    Long dimId = dimBean.getDimId();
                    Boolean isIncludeSub = dimBean.getIsIncludeSub();
                    if (isIncludeSub == null) {
                        isIncludeSub = Boolean.FALSE;
                    }
                    // In this array the dimension type comes before the dimension id, matching the
                    // fdimtype, fdimid column order of the property rule insert.
                    Object[] bdPropRuleSqlParam =
                            new Object[]{appId, entityNum, propKey, propEntNum, dataRuleId, dimType, dimId, isIncludeSub};
                    forInsBdPropRuleSqlInfo.add(bdPropRuleSqlParam);
                }
            }
        }

        //当前控制类型对应的维度实体编码
        String curCtrlTypeEntNum = (String) inParams.get("curCtrlTypeEntNum");

        // All statements below and the cache reload run under one TXHandle. Any exception in the
        // inner block marks it for rollback and returns false, and closing the handle ends the
        // transaction.
        try (TXHandle h = TX.required()) {
            try {
                // Whole-dimension deletes run first, so the rules of an INSERT dimension are
                // cleared before its new rows go in. Running inserts first would let this delete
                // remove them.
                if (!forDelDimObjIds.isEmpty()) {
                    List<Object[]> delDimObjSqlParams = new ArrayList<>(8);
                    for (Long forDelDimObjId : forDelDimObjIds) {
                        // fdimtype is matched against the dimension entity number, the same value
                        // used when the rules were read.
                        Object[] params = new Object[]{userId, forDelDimObjId, curCtrlTypeEntNum};
                        delDimObjSqlParams.add(params);
                    }
                    String delPermItemRuleDimObjSql = "delete from t_perm_userdatarule where fuserid = ?"
                            + " and fdimid = ?" + " and fdimtype = ? ";
                    String delBdPropRuleDimObjSql = "delete from t_perm_userdatarule_prop where fuserid = ?"
                            + " and fdimid = ?" + " and fdimtype = ? ";
                    // Both rule tables are cleared for each listed dimension, using the same
                    // parameter arrays.
                    DB.executeBatch(DBRoute.permission, delPermItemRuleDimObjSql, delDimObjSqlParams);
                    DB.executeBatch(DBRoute.permission, delBdPropRuleDimObjSql, delDimObjSqlParams);
                }

                // Single-rule deletes by primary key, for rules of dimensions that were not
                // themselves deleted.
                if (!forDelPermItemRulePkIds.isEmpty()) {
                    List<Object[]> paramList = new ArrayList<>(8);
                    for (Long pkId : forDelPermItemRulePkIds) {
                        paramList.add(new Object[]{pkId});
                    }
                    String delPermItemRulePkIdSql = "delete from t_perm_userdatarule where fid = ? ";
                    DB.executeBatch(DBRoute.permission, delPermItemRulePkIdSql, paramList);
                }

                if (!forDelBdPropRulePkIds.isEmpty()) {
                    List<Object[]> paramList = new ArrayList<>(8);
                    for (Long pkId : forDelBdPropRulePkIds) {
                        paramList.add(new Object[]{pkId});
                    }
                    String delBdPropRulePkIdSql = "delete from t_perm_userdatarule_prop where fid = ? ";
                    DB.executeBatch(DBRoute.permission, delBdPropRulePkIdSql, paramList);
                }

                // An include-sub change is applied to every rule row of the dimension in both
                // tables, with the shared modify time and operator.
                if (!forUpdDimObjMap.isEmpty()) {
                    List<Object[]> updateDimObjSqlParams = new ArrayList<>(8);
                    for (Map.Entry<Long, Boolean> forUpdateDimObjEntry : forUpdDimObjMap.entrySet()) {
                        Long dimObjId = forUpdateDimObjEntry.getKey();
                        Boolean isIncludeSub = forUpdateDimObjEntry.getValue();

                        // Array order follows the placeholders: include-sub, time, modifier, then
                        // user, dimension and type in the WHERE clause.
                        Object[] params = new Object[]{isIncludeSub, currTime, currUserId, userId, dimObjId
                                , curCtrlTypeEntNum};
                        updateDimObjSqlParams.add(params);
                    }
                    String updPermItemRuleDimObjSql = "update t_perm_userdatarule "
                            + " set fisincludesub = ?, " + "fmodifytime = ? , " + "fmodifierid = ? "
                            + " where fuserid = ? and fdimid = ? and fdimtype = ? ";
                    String updBdPropRuleDimObjSql = "update t_perm_userdatarule_prop "
                            + "set fisincludesub = ?, " + "fmodifytime = ? , " + "fmodifierid = ? "
                            + " where fuserid = ? and fdimid = ? and fdimtype = ? ";
                    DB.executeBatch(DBRoute.permission, updPermItemRuleDimObjSql, updateDimObjSqlParams);
                    DB.executeBatch(DBRoute.permission, updBdPropRuleDimObjSql, updateDimObjSqlParams);
                }

                // Only the scheme id of a rule changes; the array is new scheme id, time,
                // modifier, then the rule's fid.
                if (!forUpdPermItemRuleMap.isEmpty()) {
                    List<Object[]> paramList = new ArrayList<>(8);
                    for (Map.Entry<Long, Long> entry : forUpdPermItemRuleMap.entrySet()) {
                        paramList.add(new Object[]{entry.getValue(), currTime, currUserId, entry.getKey()});
                    }
                    String updPermItemRuleIdSql = "update t_perm_userdatarule " + "set fdataruleid = ?, "
                            + "fmodifytime = ? , " + "fmodifierid = ? " + " where fid = ? ";
                    DB.executeBatch(DBRoute.permission, updPermItemRuleIdSql, paramList);
                }

                if (!forUpdBdPropRuleMap.isEmpty()) {
                    List<Object[]> paramList = new ArrayList<>(8);
                    for (Map.Entry<Long, Long> entry : forUpdBdPropRuleMap.entrySet()) {
                        paramList.add(new Object[]{entry.getValue(), currTime, currUserId, entry.getKey()});
                    }
                    String updBdPropRuleIdSql = "update t_perm_userdatarule_prop " + " set fdataruleid = ?, "
                            + "fmodifytime = ? , " + "fmodifierid = ? " + " where fid = ? ";
                    DB.executeBatch(DBRoute.permission, updBdPropRuleIdSql, paramList);
                }

                // Insert placeholders: generated fid, user, then the seven stored values, creation
                // time and creator.
                if (!forInsPermItemRuleSqlInfo.isEmpty()) {
                    List<Object[]> paramList = new ArrayList<>(8);
                    String insertPermItemRuleSql = "insert into t_perm_userdatarule(" + "fid, fuserid, fappid, fentitynum,"
                            + " fpermitemid, fdataruleid, fdimid, " + "fdimtype, fisincludesub, fcreatetime, fcreatorid) "
                            + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
                    // Ids for all new rows come from one call; row i gets genLongIds[i]. For two
                    // inserts with ids a and b, the first array becomes [a, userId, app, entity,
                    // item, rule, dim, type, sub, time, operator].
                    long[] genLongIds = DB.genLongIds("t_perm_userdatarule", forInsPermItemRuleSqlInfo.size());
                    for (int i = 0; i < forInsPermItemRuleSqlInfo.size(); i++) {
                        //各参数：app_id, entity_number, permitem_id, datarule_id, dim_id, dim_type, is_include_sub
                        Object[] tempParams = forInsPermItemRuleSqlInfo.get(i);
                        Object[] newParams = new Object[]{genLongIds[i], userId, tempParams[0], tempParams[1],
                                tempParams[2], tempParams[3], tempParams[4], tempParams[5], tempParams[6], currTime,
                                currUserId};
                        paramList.add(newParams);
                    }
                    DB.executeBatch(DBRoute.permission, insertPermItemRuleSql, paramList);
                }

                // Property rule inserts mirror the permission item ones, with twelve placeholders
                // and property key and property entity instead of the permission item.
                if (!forInsBdPropRuleSqlInfo.isEmpty()) {
                    List<Object[]> paramList = new ArrayList<>(8);
                    String insertBdPropRuleSql = "insert into t_perm_userdatarule_prop(" + "fid, fuserid, fappid,"
                            + " fentitynum, fpropkey, fpropentnum, fdataruleid, "
                            + "fdimtype, fdimid, fisincludesub, fcreatetime, fcreatorid) "
                            + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
                    long[] genLongIds = DB.genLongIds("t_perm_userdatarule_prop", forInsBdPropRuleSqlInfo.size());
                    for (int i = 0; i < forInsBdPropRuleSqlInfo.size(); i++) {
                        //各参数：app_id, entity_number, prop_key, prop_entnum, datarule_id, dim_type, dim_id, is_include_sub
                        Object[] tempParams = forInsBdPropRuleSqlInfo.get(i);
                        // Eight stored values are copied by position after the generated id and
                        // user id, followed by time and creator.
                        Object[] newParams = new Object[]{genLongIds[i], userId, tempParams[0], tempParams[1],
                                tempParams[2], tempParams[3], tempParams[4], tempParams[5], tempParams[6], tempParams[7],
                                currTime, currUserId};
                        paramList.add(newParams);
                    }
                    DB.executeBatch(DBRoute.permission, insertBdPropRuleSql, paramList);
                }
                // Reloading from the database after the writes clears every status and picks up
                // the generated ids. Saving the page again therefore repeats none of these
                // inserts.
                userDataRuleBeanFromCache = getUserDataRuleBeanFromData(view, inParams);
                setUserDataRuleBeanToCache(userDataRuleBeanFromCache, view);
            } catch (Exception e) {
                log.error(e);
                // After marking rollback the method returns false; dealMainBusi turns that into an
                // exception.
                h.markRollback();
                return false;
            }
        }

        // Reached for a completed write; the early returns above also report true when there was
        // nothing to save.
        return true;
    }

    /**
     * Writes the bean as JSON under 'dataRuleCache', the key getUserDataRuleBeanFromCache reads.
     */
    private void setUserDataRuleBeanToCache(UserDataRuleBean userDataRuleBean, IFormView view) {
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view.getPageCache());
        permPageCacheUtil.putBigObject("dataRuleCache", SerializationUtils
                .toJsonString(userDataRuleBean));
    }

    /**
     * 获取数据权限页面缓存的所有维度实体的权限数据
     *
     * @param view 当前页面的view
     * @return 返回从页面缓存取出的数据权限数据
     */
    private Map<String, Map<String, Object>> loadAllDimObjDataPermFromPageCache(IFormView view) {
        //从页面缓存取出所有的维度对象的数据权限数据
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view.getPageCache());
        // Returns the page's data permission cache: dimension id string to that dimension's node
        // map. A missing entry gives an empty map, so saveDataPerm then adds, changes and removes
        // no entitytypelist rows.
        String jsonRuleMap
                = permPageCacheUtil.get("dataPermCache");

        Map<String, Map<String, Object>> ruleMap = new HashMap<>(8);
        if (StringUtils.isNotEmpty(jsonRuleMap)) {
            // The raw cast keeps whatever JSON deserialization produced; node values may come back
            // as lists, which getStrArrFromDataPermissionMap accepts.
            ruleMap = (Map) SerializationUtils.fromJsonString(jsonRuleMap, Map.class);
        }

        return ruleMap;
    }

    /**
     * 提取当前维度对象以及对应的是否包含子的信息
     *
     * @param view 当前页面的view
     * @return 提取当前维度对象以及对应的是否包含子的信息
     */
    private Map<Long, Boolean> getDimObjIncludeSubInfo(IFormView view) {
        // Maps each page row's dimension id to its include-sub flag; saveDataPerm compares these
        // with the flags stored on the user links.
        Map<Long, Boolean> result = new HashMap<>();
        IDataModel iDataModel = view.getModel();

        DynamicObjectCollection dimObjColFromUI = iDataModel.getEntryEntity("orglist");

        for (DynamicObject row : dimObjColFromUI) {
            Long dimObjIdFromView = Long.parseLong(row.getString("org_id"));
            if (dimObjIdFromView == null) {
                continue;
            }
            Boolean includeSub = row.getBoolean("org_include_sub_org");
            result.put(dimObjIdFromView, includeSub);
        }

        return result;
    }

    /**
     * 获取页面维度对象entryentity_orglist中的所有维度对象标识
     *
     * @param view 当前页面的view
     * @return 页面当前维度对象的所有标识组成的list
     */
    private List<String> getAllDimObjIdsList(IFormView view) {
        // Page dimension ids as strings, in row order.
        IDataModel iDataModel = view.getModel();
        int count = iDataModel.getEntryRowCount("orglist");
        List<String> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String dimObjId = (String) iDataModel.getValue("org_id", i);
            result.add(dimObjId);
        }

        return result;
    }

    /**
     * 检查给定的维度对象标识strDimObjId，是否存在于当前页面的维度对象列表中
     *
     * @param strDimObjId 给定的维度对象标识
     * @param view 当前页面的view
     * @return 给定的维度对象标识strDimObjId，是否存在于当前页面的维度对象列表中
     */
    private boolean checkIfExistInDimObjEntryGrid(String strDimObjId, IFormView view) {
        // A linear search over the page rows; saveDataPerm calls it twice for every cached
        // dimension.
        String[] allDimObjIds = getAllDimObjIdsList(view).toArray(new String[0]);
        for (String temp : allDimObjIds) {
            if (temp.equals(strDimObjId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查该功能节点ID，能否找到对应的数据权限配置
     *
     * @param cacheKey 获取维度对象对应的功能节点树信息的page cache key
     * @param focusNodeId 给定的功能节点ID
     * @param view 当前页面的view
     * @return 该功能节点ID，能否找到对应的数据权限配置
     */
    private boolean checkIfExistInDataPermTree(String cacheKey, String focusNodeId, IFormView view) {
        // True when the cached tree node map under cacheKey holds a non-null entry for the node
        // id. saveDataPerm uses it to drop cached nodes no longer present in the dimension's tree.
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view.getPageCache());
        Map<String, List<String>> dataTreeNodeMap = UserFuncPermTreeUtil.getTreeCacheNodeMap(
                permPageCacheUtil, cacheKey, null);
        // A key mapped to a null value counts as absent.
        if (dataTreeNodeMap.get(focusNodeId) == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     *
     * 对分录进行新增操作
     * @param appId            插入分录中的应用标识
     * @param entityNum        插入分录中的实体标识
     * @param dataPermRule     插入分录中的数据规则数据
     * @param dataPermDObj     对应维度对象抽象出来的，数据权限
     * @param forInsertDataPermObj 最终要做新增操作的实体容器
     */
    private void insertDataPermEntryRow(String appId, String entityNum, String dataPermRule,
                                        DynamicObject dataPermDObj, Set<DynamicObject> forInsertDataPermObj) {
        PermCommonUtil.getQFilterFromEntNumRuleJson(entityNum, dataPermRule);
        // Appends one entitytypelist row (entity, app, rule) to the data permission object and
        // queues the object in the insert set.
        DynamicObjectCollection doc = dataPermDObj.getDynamicObjectCollection("entitytypelist");

        IDataEntityType entryRowType = doc.getDynamicObjectType();
        DynamicObject newEntryRow = new DynamicObject((DynamicObjectType) entryRowType);
        newEntryRow.set("entitytype", entityNum);
        newEntryRow.set("bizapp", appId);
        newEntryRow.set("rule", dataPermRule);
        doc.add(newEntryRow);

        // The same object can receive several rows before it is saved once from the set.
        forInsertDataPermObj.add(dataPermDObj);
    }

    /**
     * 对数据权限按照pAppId, entityNum指定的具体实体进行删除，并把删除的id放进forDelObjDataPermId中做最后删除操作
     *
     * @param pAppId               数据权限中的，待删除分录的某行中的所属应用id
     * @param entityNum            数据权限中的，待删除分录的某行中的所属实体标识
     * @param dataPermDObj         当前要删除的实体
     * @param forUpdateDataPermObj 最终要做更新操作实体容器
     * @param forDelObjDataPermId  最终需要删除的实体id容器
     */
    private void deleteDataPermEntryRow(String pAppId, String entityNum,
                                    DynamicObject dataPermDObj, Set<DynamicObject> forUpdateDataPermObj,
                                    Set<String> forDelObjDataPermId) {
        // Removes every entitytypelist row matching the app and the entity of the permission. When
        // no rows remain, the permission's id is queued for deletion; the object is queued for
        // update either way.
        if (dataPermDObj == null) {
            return;
        }

        String dataPermId = dataPermDObj.getString("id");
        DynamicObjectCollection doc = dataPermDObj.getDynamicObjectCollection("entitytypelist");
        Iterator<DynamicObject> iterator = doc.iterator();
        while (iterator.hasNext()) {
            DynamicObject row = iterator.next();

            // Entity and app values may be either an id string or a loaded object, so both forms
            // are reduced to an id string before comparing.
            Object entityTypeDobj = row.get("entitytype");
            String curEntityTypeId = "";
            if (entityTypeDobj instanceof String) {
                curEntityTypeId = (String) entityTypeDobj;
            } else if (entityTypeDobj instanceof DynamicObject) {
                curEntityTypeId = ((DynamicObject) entityTypeDobj).getString("id");
            }

            Object bizAppDObj = row.get("bizapp");
            String bizAppId = "";
            if (bizAppDObj instanceof String) {
                bizAppId = (String) bizAppDObj;
            } else if (bizAppDObj instanceof DynamicObject) {
                bizAppId = ((DynamicObject) bizAppDObj).getString("id");
            }


            // Rows whose entity value is null are never removed.
            if (entityTypeDobj != null && entityNum.equals(curEntityTypeId) && pAppId
                    .equals(bizAppId)) {
                iterator.remove();
            }
        }

        // For example, a permission with one row for billA whose billA row is removed here becomes
        // empty and its id goes into the delete set.
        if (doc.size() == 0) {
            forDelObjDataPermId.add(dataPermId);
        }

        // Queued for saving even when it is also queued for deletion.
        forUpdateDataPermObj.add(dataPermDObj);
    }

    /**
     *
     * 对数据权限按照pAppId, pEntityNum指定的具体实体进行修改
     * @param pAppId               数据权限中的，待修改分录的某行中的所属应用id
     * @param pEntityNum           数据权限中的，待修改分录的某行中的所属实体标识
     * @param pDataPermRule        待修改分录的某行中的数据规则数据
     * @param pDataPermDObj        当前要修改的实体
     * @param pForUpdateDataPermObj  对应维度，数据权限的，实体容器
     */
    private void updateDataPermEntryRow(String pAppId, String pEntityNum, String pDataPermRule,
            DynamicObject pDataPermDObj, Set<DynamicObject> pForUpdateDataPermObj) {
        // Sets the new rule on the first row matching app and entity, then stops; rows without an
        // entity are skipped. The object is queued for update even when no row matched.
        if (pDataPermDObj == null) {
            return;
        }
        PermCommonUtil.getQFilterFromEntNumRuleJson(pEntityNum, pDataPermRule);
        DynamicObjectCollection doc = pDataPermDObj.getDynamicObjectCollection("entitytypelist");
        for (DynamicObject row : doc) {
            Object entityTypeDObj = row.get("entitytype");
            Object bizAppDObj = row.get("bizapp");

            // Rows without an entity cannot match and are skipped before their ids are resolved.
            if (entityTypeDObj == null) {
                continue;
            }

            String curEntityTypeId = "";
            if (entityTypeDObj instanceof String) {
                curEntityTypeId = (String) entityTypeDObj;
            } else if (entityTypeDObj instanceof DynamicObject) {
                curEntityTypeId = ((DynamicObject) entityTypeDObj).getString("id");
            }

            String bizAppId = "";
            if (bizAppDObj instanceof String) {
                bizAppId = (String) bizAppDObj;
            } else if (bizAppDObj instanceof DynamicObject) {
                bizAppId = ((DynamicObject) bizAppDObj).getString("id");
            }

            // Like the delete path, both comparisons use ids resolved from either strings or
            // objects.
            if (pEntityNum.equals(curEntityTypeId) && pAppId.equals(bizAppId)) {
                row.set("rule", pDataPermRule);
                break;
            }
        }
        // The set collects each permission object to be saved once at the end of saveDataPerm.
        pForUpdateDataPermObj.add(pDataPermDObj);
    }

    /**
     * 判断页面维度对象列表中，指定的维度对象标识中是否包含子对象
     *
     * @param dimObjId 指定的维度对象标识
     * @param view         当前页面的view
     * @return 页面维度对象列表中，指定的维度对象标识中是否包含子对象
     */
    private Boolean getIsIncludeSub(Long dimObjId, IFormView view) {
        // Returns the include-sub flag of the page row whose id equals dimObjId, and false for a
        // null id or no matching row.
        if (dimObjId == null) {
            return Boolean.FALSE;
        }
        IDataModel iDataModel = view.getModel();
        DynamicObjectCollection dimObjColFromUI = iDataModel.getEntryEntity("orglist");
        //遍历UI的entryentity_orglist，找到指定的维度对象
        for (int i = 0; i < dimObjColFromUI.size(); i++) {
            DynamicObject row = (DynamicObject) dimObjColFromUI.get(i);
            Long dimObjIdFromView = Long.parseLong(row.getString("org_id"));
            // The first matching row wins if the same id appears twice.
            if (dimObjIdFromView != null && dimObjId.equals(dimObjIdFromView)) {
                return row.getBoolean("org_include_sub_org");
            }
        }
        return Boolean.FALSE;
    }

    /**
     *
     * 为维度对象新增用户数据权限
     * @param dataPermDObj             对应的数据权限
     * @param forInsertObjDataPermObj  最终需要插入的，用户数据权限的容器
     * @param strDimObjId              维度对象的标识
     * @param view                     当前页面的view
     * @param params                   params
     */
    private void insertObjDataPerm(DynamicObject dataPermDObj,
            Set<DynamicObject> forInsertObjDataPermObj, String strDimObjId, IFormView view,
            Map<String, Object> params) {
        // Creates the link row (perm_userdataperm) between the target user, a newly created data
        // permission and one dimension object. The include-sub flag is taken from the page row,
        // not from storage.
        String curCtrlType = (String) params.get("curCtrlType");
        IDataModel iDataModel = view.getModel();
        //获取当前用户标识
        Long userId = ((DynamicObject) iDataModel.getValue("user")).getLong("id");
        //数据权限标识
        String dataPermId = dataPermDObj.getString("id");

        // The link is only created here; it is saved together with the other new links at the end
        // of saveDataPerm.
        DynamicObject userDataPerm = BusinessDataServiceHelper.newDynamicObject("perm_userdataperm");
        //是否包含子直接从界面取出来
        Boolean isIncludeSub = getIsIncludeSub(Long.parseLong(strDimObjId), view);

        // The permission id must already be set on the permission object, which saveDataPerm does
        // from the pre-generated ids.
        userDataPerm.set("dataperm", dataPermId);
        userDataPerm.set("user", userId);
        userDataPerm.set("org", Long.parseLong(strDimObjId));
        userDataPerm.set("dimtype", curCtrlType);
        userDataPerm.set("includesuborg", isIncludeSub);

        forInsertObjDataPermObj.add(userDataPerm);
    }

    /**
     * 依据页面缓存中数据为蓝本，将物理表中的数据进行更新
     *
     * @param forDelDimObjIds 需要为删除做准备的维度对象Id
     * @param view        当前页面的view
     * @param params      params
     */
    private void saveDataPerm(List<Long> forDelDimObjIds, IFormView view, Map<String, Object> params) {
        // Saves old-style data permissions in three stages. It deletes data permissions and user
        // links of removed dimensions, then copies page include-sub flags onto stored links that
        // differ. It then walks the page's 'dataPermCache', where a node status of '1', '2' or '3'
        // means insert, delete or update of an entitytypelist row and '0' means already applied.
        // Deletes run before saves, form caches are cancelled for affected entities, and the
        // cleaned cache is written back.
        String curCtrlType = (String) params.get("curCtrlType");
        IDataModel iDataModel = view.getModel();
        Long userId = ((DynamicObject) iDataModel.getValue("user")).getLong("id");

        //记录影响的form对象(用于触发云缓存清空事件)，appId|entityNum
        Set<String> influenceForm = new HashSet<>(16);
        /**
         * 对于已被删除的维度，先删除其数据权限和用户数据权限
         */
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(forDelDimObjIds)) {
            //通过userId和delDimObjId两个条件，查询上次保存的内容
            DynamicObjectCollection userDataPermDoc
                    = QueryServiceHelper.query("perm_userdataperm", "dataperm",
                    new QFilter[]{new QFilter("user", "=", userId)
                            , new QFilter("org", "in", forDelDimObjIds)
                            , new QFilter("dimtype", "=", curCtrlType)});

            // Ids of the data permissions linked to the removed dimensions, gathered from the user
            // links before those links are deleted.
            List<String> dataPermIds = new ArrayList<>();
            if (userDataPermDoc != null && !userDataPermDoc.isEmpty()) {
                for (DynamicObject userUserPermDObj : userDataPermDoc) {
                    String dataPermId = userUserPermDObj.getString("dataperm");
                    dataPermIds.add(dataPermId);
                }
            }

            if (dataPermIds != null && !dataPermIds.isEmpty()) {
                /**
                 * 先删除数据权限(perm_dataperm)实体
                 */
                DynamicObject[] deleteDataPerm = BusinessDataServiceHelper.load("perm_dataperm"
                        , "entitytypelist.entitytype, entitytypelist.bizapp", new QFilter[]
                                {new QFilter("id", "in", dataPermIds)});
                // The affected app|entity pairs are recorded before deletion so the form
                // data-right caches of those entities are cancelled at the end.
                for (DynamicObject dataPerm : deleteDataPerm) {
                    String entityNum = dataPerm.getString("entitytypelist.entitytype");
                    String bizAppId = dataPerm.getString("entitytypelist.bizapp");
                    influenceForm.add(bizAppId + "|" + entityNum);
                }
                // Permissions are deleted before their links; both deletes use the same user,
                // dimension and type conditions.
                DeleteServiceHelper.delete("perm_dataperm", new QFilter[]{new QFilter("id", "in", dataPermIds)});
            }

            // The links of removed dimensions are deleted even when no permission ids were found.
            DeleteServiceHelper.delete("perm_userdataperm", new QFilter[]{new QFilter("user", "="
                    , userId), new QFilter("org", "in", forDelDimObjIds)
                    , new QFilter("dimtype", "=", curCtrlType)});
        }

        /**
         * 以页面缓存中的数据权限为蓝本进行存储，并清除缓存中已被删除的维度和实体节点
         */
        Map<String, Map<String, Object>> allDimObjDataPermCache = loadAllDimObjDataPermFromPageCache(view);

        StringBuilder sbSelFields = new StringBuilder("dataperm").append(", ").append("org").append(", ")
                .append("dimtype").append(", ").append("includesuborg").append(", ").append("id");
        // All of the user's links of this control type, loaded as full objects so a changed
        // include-sub value can be saved back and link ids are available for deletion.
        DynamicObject[] arrUserDataPerm = BusinessDataServiceHelper.load("perm_userdataperm"
                , sbSelFields.toString(), new QFilter[]
                        {new QFilter("user", "=", userId)
                                , new QFilter("dimtype", "=", curCtrlType)});

        //准备要更新的维度对象dobj
        Set<DynamicObject> forUpdateUserDataPermDObjs = new HashSet<>();

        //用户数据权限的 维度实体标识 与 数据库中查出来的数据权限标识间的映射关系
        Map<String, String> dimObjMapFromDB = new HashMap<>();
        //用户数据权限的 维度实体标识 与 数据库中查出来的是否包含子维度间的映射关系
        Map<Long, Boolean> includeSubInfoFromDB = new HashMap<>();
        // 用于存储或更新时，使用的维度对象与数据库中dobj间的映射关系
        Map<Long, DynamicObject> dimObjAndUserDataPermObjMap = new HashMap<>();

        // Stage two: only dimensions with a stored link are compared; no links means no
        // include-sub updates.
        if (arrUserDataPerm != null && arrUserDataPerm.length > 0) {
            for (int i = 0; i < arrUserDataPerm.length; i++) {
                DynamicObject userDataPerm = (DynamicObject) arrUserDataPerm[i];
                if (userDataPerm == null) {
                    continue;
                }
                Long dimObjId = userDataPerm.getLong("org");
                //是否包含子组织，从数据库中获取
                boolean includeSub = userDataPerm.getBoolean("includesuborg");
                String dataPermId = userDataPerm.getString("dataperm");
                String strDimObjId = String.valueOf(dimObjId);
                //记录 维度实体标识 与 数据库中查出来的数据权限标识间的映射关系
                dimObjMapFromDB.put(strDimObjId, dataPermId);
                //记录 维度实体标识 与 数据库中查出来的是否包含子维度间的映射关系
                includeSubInfoFromDB.put(dimObjId, includeSub);
                dimObjAndUserDataPermObjMap.put(dimObjId, userDataPerm);
            }

            //从UI界面中获取维度对象列表，包括其中是否包含子信息
            Map<Long, Boolean> dimObjIncludeSubFromView = getDimObjIncludeSubInfo(view);
            for (Map.Entry<Long, Boolean> entry : includeSubInfoFromDB.entrySet()) {
                Long dimObjIdFromDB = entry.getKey();
                Boolean includeSubFromDB = entry.getValue();
                // Null or 0 dimension ids are skipped.
                if (dimObjIdFromDB == null || dimObjIdFromDB.equals(0L)) {
                    continue;
                }

                if (includeSubFromDB == null) {
                    includeSubFromDB = Boolean.FALSE;
                }

                // A stored link without a page row treats the page flag as false, and a missing
                // stored flag also counts as false.
                Boolean includeSubFromView = dimObjIncludeSubFromView.get(dimObjIdFromDB);
                if (includeSubFromView == null) {
                    includeSubFromView = Boolean.FALSE;
                }

                // For example, stored true and page false sets includesuborg to false on the
                // loaded link and queues it for saving.
                if (!includeSubFromDB.equals(includeSubFromView)) {
                    DynamicObject userDataPermObj = dimObjAndUserDataPermObjMap.get(dimObjIdFromDB);
                    userDataPermObj.set("includesuborg", includeSubFromView);
                    forUpdateUserDataPermDObjs.add(userDataPermObj);
                }
            }
        }

        StringBuilder sbSelDataPermFields = new StringBuilder("entitytypelist.entitytype").append(", ")
                .append("entitytypelist.bizapp").append(", ").append("entitytypelist.rule").append(", ").append("id");
        // Loads the existing permissions referenced by the links; a dimension without a link, or
        // whose permission does not load, gets a new one below.
        DynamicObject[] arrDataPerm = BusinessDataServiceHelper.load("perm_dataperm"
                , sbSelDataPermFields.toString(), new QFilter[]
                        {new QFilter("id", "in", dimObjMapFromDB.values())});
        //数据库中原有的数据权限，信息有：id, entitytypelist.entitytype, entitytypelist.bizapp, entitytypelist.rule
        Map<String, DynamicObject> dataPermFromDB = new HashMap<>(arrDataPerm.length);

        // Indexed by permission id so each cached dimension finds its permission through
        // dimObjMapFromDB.
        for (DynamicObject curDataPerm : arrDataPerm) {
            String dataPermId = curDataPerm.getString("id");
            dataPermFromDB.put(dataPermId, curDataPerm);
        }
        //需要为保存做准备的维度对象dobj
        Set<DynamicObject> forInsertUserDataPermDObjs = new HashSet<>();
        //需要为删除做准备的维度对象dobj的id
        Set<String> forDelUserDataPermDObjs = new HashSet<>();
        //需要为删除做准备的数据权限dobjid
        Set<String> forDelDataPermIds = new HashSet<>();
        //需要为新增做准备的维度对象的详细数据权限的dobj
        Set<DynamicObject> forInsertDataPermDObjs = new HashSet<>();
        //准备要更新的数据权限的分录dobj
        Set<DynamicObject> forUpdateDataPermDObjs = new HashSet<>();

        /**
         * 用于删除缓存中无效的维度节点和实体节点
         */
        List<String> forDelDimObjCache = new ArrayList<>();
        List<String> forDelEntityCache = new ArrayList<>();

        /**
         * 这里开始做保存操作
         */
        ORM orm = ORM.create();
        // 先统计需要新增数据权限（perm_dataperm）的个数
        int emptyDataPermDObjCount = 0;
        // The first pass counts dimensions still on the page that have no existing permission, so
        // their ids come from one genStringIds call. The second pass must apply the same tests in
        // the same order, or emptyDataPermIdsIndex would run past the array.
        for (Map.Entry<String, Map<String, Object>> entry : allDimObjDataPermCache.entrySet()) {
            String strDimObjId = entry.getKey();
            // Dimensions in the cache but no longer on the page are not counted; the second pass
            // drops them from the cache.
            if (!checkIfExistInDimObjEntryGrid(strDimObjId, view)) {
                //跳过已删除的维度
                continue;
            }
            DynamicObject dataPermDObj = null;
            if (dimObjMapFromDB.get(strDimObjId) != null) {
                dataPermDObj = dataPermFromDB.get(dimObjMapFromDB.get(strDimObjId));
            }
            if (dataPermDObj == null) {
                emptyDataPermDObjCount++;
            }
        }
        // 再批量生成数据权限id
        String[] emptyDataPermIds = orm.genStringIds("perm_dataperm", emptyDataPermDObjCount);
        int emptyDataPermIdsIndex = 0;
        // The second pass builds or updates each dimension's permission from its node map and
        // collects everything to delete, insert and save.
        for (Map.Entry<String, Map<String, Object>> entry : allDimObjDataPermCache.entrySet()) {
            String strDimObjId = entry.getKey();
            // This test matches the first pass exactly, keeping the id counter in step with the
            // count.
            if (!checkIfExistInDimObjEntryGrid(strDimObjId, view)) {
                //跳过已删除的维度
                forDelDimObjCache.add(strDimObjId);
                continue;
            }
            Map<String, Object> entityCacheMap = entry.getValue();

            DynamicObject dataPermDObj = null;
            if (dimObjMapFromDB.get(strDimObjId) != null) {
                dataPermDObj = dataPermFromDB.get(dimObjMapFromDB.get(strDimObjId));
            }

            boolean dataPermDObjIfNull = false;
            // A new permission takes the next pre-generated id as both id and number, status 'C',
            // enable '1', and the current user and time as creator.
            if (dataPermDObj == null) {
                dataPermDObjIfNull = true;
                dataPermDObj = BusinessDataServiceHelper.newDynamicObject("perm_dataperm");
                String dataPermId = emptyDataPermIds[emptyDataPermIdsIndex++];
                dataPermDObj.set("id", dataPermId);
                dataPermDObj.set("number", dataPermId);
                dataPermDObj.set("status", "C");
                dataPermDObj.set("enable", "1");
                dataPermDObj.set("creator", RequestContext.get().getUserId());
                dataPermDObj.set("createtime", new Date());
            }

            /**
             * 根据缓存中实体节点的内容，更新数据权限对应的实体entitytypelist中的内容
             */
            Iterator<String> treeNodeKeySetIter = entityCacheMap.keySet().iterator();
            // Each node id encodes both the entity number and the app id, which
            // AllFuncPermTreeUtil extracts.
            while (treeNodeKeySetIter.hasNext()) {
                String curNodeId = treeNodeKeySetIter.next();
                //实体编码
                String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(curNodeId);
                //应用标识
                String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(curNodeId);

                /**
                 * 如果现在树视图里没有该节点
                 * 将该节点加到forDelEntityCache中，准备删除并跳过后面的操作
                 */
                String cacheKey = new StringBuilder("nodeMap").append('$').append(strDimObjId).toString();
                // The cache key 'nodeMap$<dimension id>' selects this dimension's current tree
                // nodes. A cached node missing there is queued for removal from the cache instead
                // of being saved.
                if (!checkIfExistInDataPermTree(cacheKey, curNodeId, view)) {
                    forDelEntityCache.add(curNodeId);
                    continue;
                }

                // Each cached value should be [rule JSON, status]; null, wrongly sized values and
                // status '0' are skipped without touching the permission.
                String[] dataPermArr = getStrArrFromDataPermissionMap(entityCacheMap, curNodeId);
                //根据缓存中，dataPermArr[1]是否为0进行判断
                if (dataPermArr == null || dataPermArr.length != 2 || "0".equals(dataPermArr[1])) {
                    // Skipped nodes are not added to the affected forms and keep their value.
                    continue;
                } else if ("1".equals(dataPermArr[1])) {
                    /**
                     * 当前实体节点被标识为了新增
                     * 汇总后面统一insert
                     */
                    insertDataPermEntryRow(appId, entityNum, dataPermArr[0], dataPermDObj,
                            forInsertDataPermDObjs);
                } else if ("2".equals(dataPermArr[1])) {
                    /**
                     * 当前实体节点被标识为了删除
                     * 从原有数据权限的实体entitytypelist删除，统一更新
                     */
                    deleteDataPermEntryRow(appId, entityNum, dataPermDObj,
                            forUpdateDataPermDObjs, forDelDataPermIds);
                } else if ("3".equals(dataPermArr[1])) {
                    /**
                     * 当前实体节点被标识为了更新
                     * 更新原有数据权限的实体entitytypelist对应分录里的规则
                     * 汇总后面统一update
                     */
                    updateDataPermEntryRow(appId, entityNum, dataPermArr[0], dataPermDObj
                            , forUpdateDataPermDObjs);
                }
                // Every node handled as '1', '2' or '3' adds its app|entity pair, so only those
                // forms get their cached data rights cancelled.
                influenceForm.add(appId + "|" + entityNum);
                //防止后面重复执行，将这部分内容的状态置为0
                entityCacheMap.put(curNodeId, new String[]{dataPermArr[0], "0"});
            }
            // Only a newly created permission needs a new user link; existing permissions keep
            // their stored link.
            if (dataPermDObjIfNull) {
                //为新建的数据权限新增用户数据权限(perm_userdataperm)
                insertObjDataPerm(dataPermDObj, forInsertUserDataPermDObjs, strDimObjId, view, params);
            }

            // forDelDataPermIds keeps growing across dimension objects. Each pass queues every
            // user link that points to a data permission in that set.
            if (!forDelDataPermIds.isEmpty()) {
                // 找到待删除数据权限对应的用户数据权限
                for (DynamicObject userDataPerm : arrUserDataPerm) {
                    String dataPermId = userDataPerm.getString("dataperm");
                    String userDataPermId = userDataPerm.getString("id");
                    if (forDelDataPermIds.contains(dataPermId)) {
                        forDelUserDataPermDObjs.add(userDataPermId);
                    }
                }
            }

            /**
             * 将forDelEntityCache中收集的无效节点，从当前维度的实体树节点中移除
             */
            for (String forDelNodeKey : forDelEntityCache) {
                // Invalid nodes collected so far are removed from this dimension's node map before
                // it is put back.
                entityCacheMap.remove(forDelNodeKey);
            }

            //将缓存中的，该维度对映的实体节点树重新放回缓存
            allDimObjDataPermCache.put(strDimObjId, entityCacheMap);
        }
        //将已被删除的维度从缓存中移除
        for (String forDelDimObjId : forDelDimObjCache) {
            // Dimensions no longer on the page leave the cache that is written back at the end.
            allDimObjDataPermCache.remove(forDelDimObjId);
        }

        /**
         * 更新数据权限(perm_dataperm)
         */
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(forDelDataPermIds)) {
            // Emptied permissions are deleted by id through the entity's metadata before the saves
            // below.
            IDataEntityType idet = EntityMetadataCache.getDataEntityType("perm_dataperm");
            DeleteServiceHelper.delete(idet, forDelDataPermIds.toArray(new String[0]));
        }
        boolean needClearDynamicCache = false;
        boolean hasSavedInInsert = false;
        // New permissions are saved in one call; saving them also persists their link targets
        // before the links are inserted.
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(forInsertDataPermDObjs)) {
            SaveServiceHelper.save(forInsertDataPermDObjs.toArray(new DynamicObject[0]));
            hasSavedInInsert = true;
            needClearDynamicCache = true;
        }
        // Objects already saved in the insert batch are not saved again with the update set.
        if (hasSavedInInsert) {
            forUpdateDataPermDObjs.removeAll(forInsertDataPermDObjs);
        }
        // Changed existing permissions are saved in one call, after the newly inserted objects
        // have been taken out of the set.
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(forUpdateDataPermDObjs)) {
            SaveServiceHelper.save(forUpdateDataPermDObjs.toArray(new DynamicObject[0]));
            needClearDynamicCache = true;
        }

        /**
         * 更新用户数据权限(perm_userdataperm)
         */
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(forDelUserDataPermDObjs)) {
            // Links pointing to deleted permissions are deleted by their own ids.
            IDataEntityType idet = EntityMetadataCache.getDataEntityType("perm_userdataperm");
            DeleteServiceHelper.delete(idet, forDelUserDataPermDObjs.toArray(new String[0]));
            needClearDynamicCache = true;
        }

        // New links are saved after their permissions, so each one references a stored permission.
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(forInsertUserDataPermDObjs)) {
            SaveServiceHelper.save(forInsertUserDataPermDObjs.toArray(new DynamicObject[0]));
            needClearDynamicCache = true;
        }

        // Links whose include-sub flag changed in stage two are saved last.
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(forUpdateUserDataPermDObjs)) {
            SaveServiceHelper.save(forUpdateUserDataPermDObjs.toArray(new DynamicObject[0]));
            needClearDynamicCache = true;
        }
        //清空云缓存
        if (PermCommonUtil.isEnableAuthorityChangeNotice() && (needClearDynamicCache
                || !kd.bos.orm.util.CollectionUtils.isEmpty(influenceForm))) {
            // Runs only when change notices are enabled and something was written or an entity was
            // affected. Failures here are logged and do not fail the save.
            try {
                List<Map<String, String>> influenceBizEntityInfo = new ArrayList<>(influenceForm.size());
                for (String info : influenceForm) {
                    // Each 'app|entity' pair becomes a one-entry map, for example 'app1|billA'
                    // gives {app1=billA}.
                    String[] infoArr = info.split("\\|");
                    Map<String, String> infoMap = new HashMap<>(1);
                    infoMap.put(infoArr[0], infoArr[1]);
                    influenceBizEntityInfo.add(infoMap);
                }

                List<Long> userIds = new ArrayList<>(10);
                userIds.add(userId);
                // Cancels the cached data rights shown on the affected forms for this user only.
                FormConfigFactory.cancelShowFormDataRights(userIds, influenceBizEntityInfo);
                log.info("[clearDynamicCache]用户直接授权旧数据规则变动清除领域缓存");
            } catch (Exception e) {
                log.error("[clearDynamicCache]调用cancelShowFormDataRights异常", e);
            }
        }

        //将处理后的数据权限放回缓存
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view.getPageCache());
        // The cleaned cache, with applied node statuses set to '0' and removed dimensions and
        // nodes dropped, is written back so a later save repeats none of these changes.
        permPageCacheUtil.put("dataPermCache", SerializationUtils
                .toJsonString(allDimObjDataPermCache));
    }

    /**
     * 从字段权限树页面缓存PageCache中获取所有的维度对象的字段权限数据
     *
     * @param view 当前页面的view
     * @return 返回字段权限数据，如果为空，返回空的HashMap
     */
    private Map getFieldPermInfoFromCache(IFormView view) {
        // The field permission cache maps dimension id string to 'entity@app' key to a list of
        // rows with 'fieldperm_fieldnum' and 'fieldperm_rowcondition'. A missing entry gives an
        // empty map.
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view.getPageCache());
        Map resultMap = null;
        String jsonStr = permPageCacheUtil.get("fieldPermCache");
        // The empty map lets saveFieldPerm find no entity cache for any dimension, so only its
        // deletes take effect.
        if (StringUtils.isEmpty(jsonStr)) {
            resultMap = new HashMap();
        } else {
            resultMap = (Map) SerializationUtils.fromJsonString(jsonStr, Map.class);
        }
        return resultMap;
    }

    /**
     * 获取entryentity_orglist中，所有维度对象ID与其是否包含子组织的对照
     *
     * @param view 当前页面的view
     * @return 维度对象ID与是否包含子组织的对照
     */
    private Map<String, Object> getAllDimObjIds(IFormView view) {
        // Maps each page row's dimension id string to its raw include-sub value; for a repeated id
        // the later row's value is kept.
        IDataModel iDataModel = view.getModel();
        int count = iDataModel.getEntryRowCount("orglist");
        Map<String, Object> result = new HashMap<>(count);
        for (int i = 0; i < count; i++) {
            String dimObjId = (String) iDataModel.getValue("org_id", i);
            Object includeSubOrg = iDataModel.getValue("org_include_sub_org", i);
            // The raw model value is passed on unchanged and becomes the includesuborg of the new
            // user field permission.
            result.put(dimObjId, includeSubOrg);
        }

        return result;
    }

    /**
     * 从功能权限树的缓存信息中，获取本页面功能权限树中，所有的实体标识+@+应用标识的字符串数组
     *
     * @param cacheKey 获取维度对象对应的功能节点树信息的page cache key
     * @param view     当前页面的view
     * @return 本页面功能权限树中，所有的实体标识+@+应用标识的字符串数组
     */
    private List<String> getAllEntityKey(String cacheKey, IFormView view) {
        // Takes the text after the first '$' as the dimension id: 'tree_fieldperm$100' gives 100
        // and reads the 'nodeMap' map for that id. A key without '$' reads 'nodeMap$' plus the
        // functional tree control key with no id. Returns 'entity@app' for every node id
        // containing '#entity'.
        String strOrgId = null;
        if (cacheKey.contains("$")) {
            strOrgId = cacheKey.substring(cacheKey.indexOf('$') + 1);
        }

        // A text after '$' that is not a number throws NumberFormatException here.
        Long orgId = strOrgId != null ? Long.parseLong(strOrgId) : null;
        if (orgId == null) {
            TreeView funcPermTreeView = (TreeView) view
                    .getControl("tree_funcperm");
            cacheKey = "nodeMap$" + funcPermTreeView.getKey();
        } else {
            cacheKey = "nodeMap";
        }

        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view.getPageCache());
        Map<String, List<String>> nodeMap = UserFuncPermTreeUtil.getTreeCacheNodeMap(permPageCacheUtil,
                cacheKey, orgId);
        List<String> entityKeyList = new ArrayList<>();
        for (String nodeId : nodeMap.keySet()) {
            // Only entity nodes yield keys; app and permission item nodes are ignored.
            if (nodeId.contains("#entity")) {
                String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(nodeId);
                String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(nodeId);
                String entityKey = entityNum + "@" + appId;
                entityKeyList.add(entityKey);
            }
        }
        return entityKeyList;
    }

    /**
     * 处理单个用户字段权限方案objFieldPermObj内的字段权限方案fieldPermObj内的分录fieldPermRule
     *
     * @param objFieldPermObj         当前要处理的用户字段权限方案
     * @param cacheMap                字段权限缓存中维度对象对应的字段权限数据分录
     * @param forDelFieldPermObj      用于记录最终要删除的字段权限方案id
     * @param forDelObjFieldPermObj   用于记录因方案更新导致的原有用户字段权限方案id
     * @param fieldPermKey            用户字段权限方案中的字段权限方案字段key
     * @param fieldPermIdKey          用户字段权限方案中的字段权限方案字段与id拼接后的字符串
     * @return 处理后的字段权限方案
     */
    private DynamicObject saveFieldPermObj(DynamicObject objFieldPermObj, Map<String, List<Map<String, String>>> cacheMap,
            List<String> forDelFieldPermObj, List<String> forDelObjFieldPermObj, String fieldPermKey,
            String fieldPermIdKey) {

        // Builds the field permission scheme of one user field permission object from the cache,
        // without saving it. The referenced scheme is reloaded when there is one, otherwise a new
        // one is created. Stored rows missing from the cache are removed, and for each cached
        // entity rows are updated or added; an empty cached list clears that entity's rows. When
        // the scheme ends with no rows its ids go to the two delete lists, and they leave the
        // lists again if rows are added later.
        ORM orm = ORM.create();
        DynamicObject fieldPermObj = objFieldPermObj.getDynamicObject("fieldperm");
        // A user object with no scheme gets a new perm_fieldperm that is attached to it under
        // fieldPermKey.
        if (fieldPermObj == null) {
            //如果用户字段权限方案内没有“字段权限”的方案，新增方案，并赋值
            fieldPermObj = BusinessDataServiceHelper.newDynamicObject("perm_fieldperm");
            // id and number come from separate genStringId calls, so they are different values.
            String newId = orm.genStringId("perm_fieldperm");
            String newNum = orm.genStringId("perm_fieldperm");
            fieldPermObj.set("number", newNum);
            fieldPermObj.set("id", newId);
            //并将用户权限方案内的 字段权限方案 设置为新增方案
            objFieldPermObj.set(fieldPermKey, fieldPermObj);
        } else {
            //如果用户字段权限方案内有“字段权限”的方案，重新从数据库加载该方案
            String fieldPermId = objFieldPermObj.getString(fieldPermIdKey);
            // An existing scheme is reloaded by the id read through fieldPermIdKey, with its
            // number, entity, app, field name and row condition.
            QFilter[] arrFieldPermQFilter = new QFilter[]{new QFilter("id", "=", fieldPermId)};
            StringBuilder sbFieldPermField = new StringBuilder("number").append(", ").append("entitytype")
                    .append(", ").append("bizapp").append(", ").append("fieldname").append(", ").append("rowcondition");
            DynamicObject[] arrFieldPermObj
                    = BusinessDataServiceHelper.load("perm_fieldperm", sbFieldPermField.toString(), arrFieldPermQFilter);
            // If the reload finds nothing, the scheme object already referenced is kept and edited
            // instead.
            if (arrFieldPermObj != null && arrFieldPermObj.length > 0) {
                fieldPermObj = arrFieldPermObj[0];
                //放回用户字段权限方案，等待后面进行处理
                objFieldPermObj.set("fieldperm", fieldPermObj);
            }
        }

        /**
         * fieldPermObj中的“字段权限”分录（fieldrule），即字段权限方案的分录
         */
        DynamicObjectCollection fieldPermRule = fieldPermObj.getDynamicObjectCollection("fieldrule");

        /**
         * 遍历数据库中已存在的“字段权限”内的分录，
         * 在缓存cacheMap中
         * 能找到对应的实体、应用、字段，则保留其中
         * 找不到对应的元素，则删除
         */
        if (fieldPermRule != null) {
            // First pass: drop stored rows that the cache no longer holds.
            Iterator<DynamicObject> iterator = fieldPermRule.iterator();
            while (iterator.hasNext()) {
                DynamicObject row = (DynamicObject) iterator.next();
                String entityNumFromDB = row.getString("entitytype.id");
                String appIdFromDB = row.getString("bizapp.id");
                String fieldNumFromDB = row.getString("fieldname");
                // Stored rows are identified by 'entity@app' plus field name, the same key form as
                // the cache.
                String entityKeyFromDB = entityNumFromDB + "@" + appIdFromDB;
                boolean ifFound = false;
                // A stored row survives only when a cached entity key equals its 'entity@app' and
                // one cached row names the same field.
                for (Map.Entry<String, List<Map<String, String>>> entry : cacheMap.entrySet()) {
                    String entityKeyFromCache = entry.getKey();
                    List<Map<String, String>> fieldPermRuleFromCache = entry.getValue();
                    for (Map<String, String> rowMap : fieldPermRuleFromCache) {
                        String fieldNumFromCache = (String) rowMap.get("fieldperm_fieldnum");
                        if (entityKeyFromCache.equals(entityKeyFromDB) && fieldNumFromCache
                                .equals(fieldNumFromDB)) {
                            ifFound = true;
                            break;
                        } else {
                            continue;
                        }
                    }
                }
                if (!ifFound) {
                    //如果DB中的内容实体、应用、字段与缓存中的数据不一致，则删除DB中的此条数据
                    iterator.remove();
                }
            }
        }

        /**
         * 遍历缓存cacheMap
         * 并将cacheMap中新增的数据补入字段权限方案fieldPermObj内的fieldPermRule数据中
         */
        List<DynamicObject> forAddEntryRows = new ArrayList<>();
        // Second pass: apply each cached entity's rows to the scheme.
        for (Map.Entry<String, List<Map<String, String>>> entry : cacheMap.entrySet()) {
            String entityKeyFromCache = entry.getKey();
            // The cache key splits at the first '@': 'billA@app1' gives entity 'billA' and app
            // 'app1'.
            String entityNumFromCache = entityKeyFromCache
                    .substring(0, entityKeyFromCache.indexOf('@'));
            String appIdFromCache = entityKeyFromCache.substring(
                    entityKeyFromCache.indexOf('@') + 1);
            List<Map<String, String>> fieldPermRuleFromCache = entry.getValue();

            // An entity cached with an empty list means all its field rules were removed on the
            // page.
            if (fieldPermRuleFromCache == null || fieldPermRuleFromCache.size() == 0) {
                /**
                 * 如果缓存中某实体对应的所有字段权限都没了，直接删除fieldPermRule内，该实体对应的所有分录
                 */
                if (fieldPermRule != null) {
                    Iterator<DynamicObject> iterator = fieldPermRule.iterator();
                    while (iterator.hasNext()) {
                        DynamicObject row = (DynamicObject) iterator.next();
                        String appIdFromDB = row.getString("bizapp.id");
                        String entityNumFromDB = row.getString("entitytype.id");
                        String entityKeyFromDB = entityNumFromDB + "@" + appIdFromDB;
                        if (entityKeyFromCache.equals(entityKeyFromDB)) {
                            //如果当前行对应的实体在缓存中没有字段权限，直接删除这一行
                            iterator.remove();
                        }
                    }
                    // A scheme left with no rows is marked for deletion together with its user
                    // object, each id added once.
                    if (fieldPermRule.size() == 0) {
                        //记录待删除的真实字段方案
                        if (!forDelFieldPermObj.contains(fieldPermObj.getString("id"))) {
                            forDelFieldPermObj.add(fieldPermObj.getString("id"));
                        }
                        //记录因删除而改变的用户字段权限方案
                        String objFieldPermId = objFieldPermObj.getString("id");
                        // A new user object has an empty id, so only a stored user object is
                        // queued.
                        if (StringUtils.isNotEmpty(objFieldPermId) && !forDelObjFieldPermObj.contains(
                                objFieldPermObj.getString("id"))) {
                            forDelObjFieldPermObj.add(objFieldPermObj.getString("id"));
                        }

                    }
                }
                continue;
            }

            // Reused per entity, holding only the rows to add for the current entity.
            forAddEntryRows.clear();
            for (Map<String, String> rowMap : fieldPermRuleFromCache) {
                String fieldNumFromCache = (String) rowMap.get("fieldperm_fieldnum");
                String rowConditionFromCache = (String) rowMap.get("fieldperm_rowcondition");

                /**
                 * 如果数据库中有对应的entity和fieldName，则修改rowCondition
                 * 如果数据库中没有对应的entity和fieldName，则新增分录数据
                 */
                boolean ifFound = false;
                // A matching stored row gets the cached row condition; otherwise a new row is
                // built below.
                if (fieldPermRule != null) {
                    Iterator iterator = fieldPermRule.iterator();
                    while (iterator.hasNext()) {
                        DynamicObject row = (DynamicObject) iterator.next();
                        String entityNumFromDB = row.getString("entitytype.id");
                        String appIdFromDB = row.getString("bizapp.id");
                        String fieldNumFromDB = row.getString("fieldname");
                        String entityKeyFromDB = entityNumFromDB + "@" + appIdFromDB;

                        //如果数据库中存在缓存的内容，则更新rowCondition字段，然后跳出
                        if (entityKeyFromCache.equals(entityKeyFromDB) && fieldNumFromCache
                                .equals(fieldNumFromDB)) {
                            // Only the first stored row matching entity, app and field is updated.
                            row.set("rowcondition", rowConditionFromCache);
                            ifFound = true;
                            break;
                        } else {
                            continue;
                        }
                    }
                }
                //如果没有找到对应的实体+应用+字段，则直接把缓存的内容，放在forAddEntryRows里
                if (!ifFound) {
                    // New rows are typed from the 'fieldrule' entry property of the scheme's own
                    // type, so they fit its collection.
                    IDataEntityType fieldPermRuleRowType
                            = ((EntryProp) fieldPermObj.getDynamicObjectType().getProperty("fieldrule")).getItemType();
                    DynamicObject entryRow = new DynamicObject((DynamicObjectType) fieldPermRuleRowType);
                    entryRow.set("bizapp", appIdFromCache);

                    entryRow.set("entitytype", entityNumFromCache);
                    entryRow.set("fieldname", fieldNumFromCache);
                    entryRow.set("rowcondition", rowConditionFromCache);
                    forAddEntryRows.add(entryRow);
                }
            }

            //将新增forAddEntryRows内的每条数据，放入fieldPermRule中
            for (DynamicObject forAddEntryRow : forAddEntryRows) {
                // Adding a row means the scheme is no longer empty, so both ids are taken out of
                // the delete lists again.
                fieldPermRule.add(forAddEntryRow);
                //如果真实的字段权限方案之前被列为删除对象，但是现在新增了，就不应该再删除了
                if (forDelFieldPermObj.contains(fieldPermObj.getString("id"))) {
                    forDelFieldPermObj.remove(fieldPermObj.getString("id"));
                }

                //如果因方案更新导致的原有用户字段权限方案被列为删除对象，但是现在新增了，就不应该再删除了
                if (forDelObjFieldPermObj.contains(objFieldPermObj.getString("id"))) {
                    forDelObjFieldPermObj.remove(objFieldPermObj.getString("id"));
                }
            }
        }
        //最后把最新的字段方案内容，放回到了fieldPermObj里，等待保存
        fieldPermObj.set("fieldrule", fieldPermRule);

        // The scheme is returned with its edited row collection, ready to be saved by
        // saveFieldPerm.
        return fieldPermObj;
    }

    /**
     * @param dimObjId  被处理的维度对象标识
     * @param includeSubOrg  被处理的维度对象是否包含子组织
     * @param userId    用户标识
     * @param cacheMap  字段权限缓存中维度对象对应的字段权限数据分录
     * @param cacheKey  获取维度对象对应的字段权限树信息的page cache key
     * @param view      当前页面的view
     * @param params    params
     * @return 处理结果
     */
    private Map<String, Object> saveFieldPermByEntityCache(Long dimObjId, Object includeSubOrg,
            Long userId, Map<String, List<Map<String, String>>> cacheMap, String cacheKey
            , IFormView view, Map<String, Object> params) {
        // Returns an empty map when the dimension has no cached entities, or when none of them is
        // still an entity node of its tree. Otherwise it builds a new perm_userfieldperm for user,
        // dimension, control type and include-sub flag. It returns that object, its scheme built
        // by saveFieldPermObj, and the two delete lists.
        HashMap<String, Object> returnMap = new HashMap<>(1);
        if(kd.bos.orm.util.CollectionUtils.isEmpty(cacheMap)){
            return returnMap;
        }
        Set<String> entityKeyCacheSet = cacheMap.keySet();
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(entityKeyCacheSet)) {
            /**
             * 获取当前字段页面树中，所有的实体节点（实体@应用），并把已经在树中不存在的实体节点，从缓存中去掉
             */
            List<String> allEntityKeyList = getAllEntityKey(cacheKey, view);
            // Removing through the keySet iterator removes entries from cacheMap itself, the map
            // held in saveFieldPerm's deserialized copy of the cache.
            Iterator<String> iterator = entityKeyCacheSet.iterator();
            while (iterator.hasNext()) {
                String entityKey = iterator.next();
                if (!allEntityKeyList.contains(entityKey)) {
                    iterator.remove();
                }
            }
        }

        // All cached entities may have been removed by the check above, leaving nothing to build.
        if(kd.bos.orm.util.CollectionUtils.isEmpty(cacheMap)){
            return returnMap;
        }

        // The user object is always new here, so saveFieldPermObj creates a new scheme for it from
        // the cache.
        DynamicObject userFieldPermObj = BusinessDataServiceHelper.newDynamicObject("perm_userfieldperm");
        userFieldPermObj.set("user", userId);
        userFieldPermObj.set("org", dimObjId);
        String curCtrlType = (String) params.get("curCtrlType");
        userFieldPermObj.set("dimtype", curCtrlType);
        userFieldPermObj.set("includesuborg", includeSubOrg);

        //需要删除的字段权限方案id
        List<String> forDelFieldPermObj = new ArrayList<>();
        //需要删除的用户字段权限方案id
        List<String> forDelUserFieldPermObj = new ArrayList<>();

        /**
         *  根据缓存中该维度对象的字段权限数据，构建字段权限方案，不压入DB
         */
        DynamicObject fieldPermObj
                = saveFieldPermObj(userFieldPermObj, cacheMap, forDelFieldPermObj,
                forDelUserFieldPermObj, "fieldperm", "fieldperm.id");

        // The delete lists are returned, but saveFieldPerm deletes by its own query.
        returnMap.put("forDelFieldPermObj", forDelFieldPermObj);
        returnMap.put("forDelUserFieldPermObj", forDelUserFieldPermObj);
        //返回处理结果
        returnMap.put("fieldPermObj", fieldPermObj);
        returnMap.put("userFieldPermObj", userFieldPermObj);
        return returnMap;
    }

    /**
     * 依据页面缓存中数据为蓝本，将物理表中的数据进行更新
     *
     * @param userId             当前操作的目标用户id
     * @param forDelDimObjIds    需要为删除做准备的维度对象id
     * @param view               当前页面的view
     * @param params             params
     */
    protected void saveFieldPerm(Long userId, List<Long> forDelDimObjIds, IFormView view,
            Map<String, Object> params) {
        /**
         * 先删除这些维度对象已有的字段权限，再按缓存内容重新保存
         */
        Map<String, LinkedList<DynamicObject>> map = new HashMap<>(2);
        // Builds new schemes and user links for page rows whose ids are in forDelDimObjIds and
        // that have cached field data. Then, in one transaction, it deletes the user's stored
        // schemes and links for all of those ids and saves the new objects. A changed dimension
        // with no cached field data therefore has no field permissions after the save.
        Map<String, Map<String, List<Map<String, String>>>> fieldPermCache = getFieldPermInfoFromCache(view);
        Map<String, Object> allDimObjIds = getAllDimObjIds(view);
        Map<String, Object> returnMap = null;
        for (Map.Entry<String, Object> dimObjInfo : allDimObjIds.entrySet()) {
            String key = dimObjInfo.getKey();
            Long keyLong = Long.parseLong(key);
            // Only changed dimensions are rebuilt; the comparison is between Long values.
            if (!forDelDimObjIds.contains(keyLong)) {
                /**
                 * 筛选需要处理的维度对象
                 */
                continue;
            }

            /**
             * 找到对应维度对象的所有字段权限实体和字段缓存
             */
            Map<String, List<Map<String, String>>> entityCache = fieldPermCache.get(key);
            // No cached entities means this dimension is only cleared by the delete below.
            if(kd.bos.orm.util.CollectionUtils.isEmpty(entityCache)){
                /**
                 * 如果维度对象中没有字段方案，那就不要继续处理了
                 */
                continue;
            }

            // 'tree_fieldperm$<id>' makes getAllEntityKey read the tree node map of this
            // dimension.
            String cacheKey = new StringBuilder("tree_fieldperm").append('$').append(key).toString();
            returnMap = saveFieldPermByEntityCache(keyLong, dimObjInfo.getValue(), userId, entityCache, cacheKey, view, params);

            // An empty result means no entity of the cache is still in the tree, so nothing is
            // saved for this dimension.
            if(kd.bos.orm.util.CollectionUtils.isEmpty(returnMap)){
                continue;
            }

            Object fieldPermObj = returnMap.get("fieldPermObj");
            if(null != fieldPermObj){
                // Schemes and user links are collected in two lists under fixed keys and saved in
                // that order.
                map.computeIfAbsent("fieldPermObj", k -> new LinkedList<>()).add((DynamicObject) fieldPermObj);
            }
            Object userFieldPermObj = returnMap.get("userFieldPermObj");
            if(null != userFieldPermObj){
                map.computeIfAbsent("userFieldPermObj", k -> new LinkedList<>()).add((DynamicObject) userFieldPermObj);
            }
        }
        String curCtrlType = (String) params.get("curCtrlType");
        // Scheme ids are queried before the transaction because the links holding them are deleted
        // inside it.
        DynamicObjectCollection userFieldPermDoc = QueryServiceHelper.query("perm_userfieldperm", "fieldperm.id",
                new QFilter[]{new QFilter("user", "=", userId)
                        , new QFilter("org", "in", forDelDimObjIds)
                        , new QFilter("dimtype", "=", curCtrlType)});

        Set<String> fieldPermIdSet = (Set<String>) userFieldPermDoc.stream().map(x -> x.getString("fieldperm.id")).collect(Collectors.toSet());
        // Deletes and saves share one TXHandle; a failure marks it for rollback before the
        // exception leaves the block.
        try (TXHandle h = TX.required()) {
            try {
                // Stored schemes go first, then their links, then the new schemes and the new
                // links that reference them.
                if (!kd.bos.orm.util.CollectionUtils.isEmpty(fieldPermIdSet)) {
                    DeleteServiceHelper.delete("perm_fieldperm", new QFilter[]{new QFilter("id", "in", fieldPermIdSet)});
                }

                // The links are deleted even when no scheme ids were found.
                DeleteServiceHelper.delete("perm_userfieldperm", new QFilter[]{new QFilter("user", "=", userId)
                        , new QFilter("org", "in", forDelDimObjIds)
                        , new QFilter("dimtype", "=", curCtrlType)});

                LinkedList<DynamicObject> fieldPermObjList = map.get("fieldPermObj");
                if(!kd.bos.orm.util.CollectionUtils.isEmpty(fieldPermObjList)){
                    SaveServiceHelper.save(fieldPermObjList.toArray(new DynamicObject[fieldPermObjList.size()]));
                }

                LinkedList<DynamicObject> userFieldPermObjList = map.get("userFieldPermObj");
                if(!kd.bos.orm.util.CollectionUtils.isEmpty(userFieldPermObjList)){
                    SaveServiceHelper.save(userFieldPermObjList.toArray(new DynamicObject[userFieldPermObjList.size()]));
                }
            } catch (Exception e) {
                // With the rollback marked, the deletes and saves of this block are not kept, and
                // the exception reaches dealMainBusi's catch.
                h.markRollback();
                log.error("UserDirectAssignPermTask.saveFieldPerm tx error",e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()),new Object[0]);
            }
        }
    }

    /**
     * 清空当前用户,选中维度在页面上留下的缓存数据
     *
     * @param forDelDimObjIds    当期选中的维度对象标识
     * @param view               当前页面的view
     */
    private void clearDimObjPageCache(List<Long> forDelDimObjIds, IFormView view) {
        // Removes the three per-dimension tree cache entries of each id; null or 0 ids are
        // skipped. For id 100 it removes 'tree_funcperm$100', 'tree_fieldperm$100' and
        // 'tree_dataperm$100'.
        for (int i = 0; i < forDelDimObjIds.size(); i++) {
            Long delDimObjId = forDelDimObjIds.get(i);
            // The == 0 comparison unboxes the Long and runs only after the null check.
            if (delDimObjId == null || delDimObjId == 0) {
                continue;
            }
            String cacheKeyFuncPerm = new StringBuilder("tree_funcperm")
                    .append('$').append(delDimObjId).toString();
            String cacheKeyFieldPerm = new StringBuilder("tree_fieldperm")
                    .append('$').append(delDimObjId).toString();
            String cacheKeyDataPerm = new StringBuilder("tree_dataperm")
                    .append('$').append(delDimObjId).toString();

            PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view.getPageCache());
            permPageCacheUtil.remove(cacheKeyFuncPerm);
            permPageCacheUtil.remove(cacheKeyFieldPerm);
            permPageCacheUtil.remove(cacheKeyDataPerm);
        }

    }

    /**
     * 通知授权过多分配的权限项数量
     *
     * @param view               当前页面的view
     */
    private boolean notifyTooMuchAssignPerm(IFormView view) {
        // Counts the direct assignments of the user named by the 'paramUserId' page parameter,
        // falling back to the operator when it is empty. Above 400000 a 'showMess' notice is sent
        // and true is returned. The save goes on either way.
        String strUserId = (String) view.getFormShowParameter().getCustomParam
                ("paramUserId");
        if (StringUtils.isEmpty(strUserId)) {
            strUserId = String.valueOf(RequestContext.get().getCurrUserId());
        }

        // A non-numeric parameter throws NumberFormatException here, which fails the save from
        // dealMainBusi.
        Long userId = Long.valueOf(strUserId);
        int assignPermCount = DirectAuthorizeHelper.queryDirectAssignPermSize(userId);
        // Only counts strictly greater than 400000 trigger the notice.
        if (assignPermCount > 400000) {
            wrapFeedBack(false, "showMess", ResManager.loadKDString("当前被授权用户分配了太多权限数据，"
                            + "会有较差性能体验，建议删去此处分配，换用角色授权或全功能用户。", "UserDirectAssignPermTask_19",
                    systemTypeFormplugin ,new Object[0]), null);
            return true;
        }
        return false;
    }

    /**
     * 将功能权限存入物理表中
     *  @param uId                     用户标识
     *  @param detailDimType           权限明细维度类型
     *  @param mayChangedDimId         可能已变化的维度标识
     *  @param mParamList              用户功能权限主表参数列表
     *  @param dParamList              用户功能权限明细表参数列表
     * @param inParams                 params
     */
    private void saveFuncPerm2DB(Long uId, String detailDimType, Set<String> mayChangedDimId, List<Object[]>
            mParamList, List<Object[]> dParamList, Map<String, Object> inParams) {
        // Deletes the user's detail rows and main rows for the changed dimensions, then inserts
        // the new main and detail parameters in batches of SQL_INSERT_BATCH_NUM_5000. Any
        // exception is logged and rethrown as KDBizException with the same message, so
        // dealMainBusi reports it.
        try {
            /**
             * 先删除可能变更维度下已有的功能权限记录，再插入新的记录
             */
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(mayChangedDimId)) {
                String curCtrlType = (String) inParams.get("curCtrlType");

                // Each id is parsed to a long and back, so {'100', '200'} becomes '100,200' for
                // the inline IN list. A non-numeric id throws before any delete runs.
                List<String> mayChangedDimIdList = mayChangedDimId.stream()
                        .map(x -> String.valueOf(Long.parseLong(x)))
                        .collect(Collectors.toList());
                String mayChangedDimIdSte = String.join(",", mayChangedDimIdList);

                // Detail rows are matched with fdimtype = detailDimType. The "> ' '" conditions
                // limit the delete to rows whose app, entity and permission item compare greater
                // than a single space.
                DB.execute(DBRoute.permission, "delete from t_perm_userpermdetail"
                        + " where fuserid = ? and fbizappid > ' ' "
                        + "and fentitytypeid > ' ' and fpermitemid > ' ' and fdimId "
                        + "in(" + mayChangedDimIdSte + ") and fdimtype = ? ", new Object[]{uId, detailDimType});
                // Main rows are matched with fdimtype = the control type, which is what mParamList
                // writes into new rows.
                DB.execute(DBRoute.permission, "delete from t_perm_userperm"
                                + " where fuserid = ? and forgid in(" + mayChangedDimIdSte +")"
                                + " and fdimtype = ? ",
                        new Object[]{uId, curCtrlType});
            }

            // Main rows of changed dimensions with permissions are inserted. Rows that had none
            // were skipped in dealMainBusi, so they stay deleted.
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(mParamList)) {
                String mainTSql = "insert into t_perm_userperm (fid, fuserid, forgid,"
                        + " fisincludesuborg, fdimtype) values(?,?,?,?,?)";
                // SqlUtil.asyncInsertThrowE runs the batch on DBRoute.basedata and throws on
                // failure, which the catch below rewraps.
                SqlUtil.asyncInsertThrowE(mParamList, mainTSql, PermHelperConst.SQL_INSERT_BATCH_NUM_5000,  DBRoute.basedata);
            }

            // Detail rows carry their main row's fid as their first parameter, so the two inserts
            // together rebuild each dimension's assignment.
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(dParamList)) {
                String detailSql = "insert into t_perm_userpermdetail (fid, fentryid, fseq, "
                        + "fcontrolmode, fpermitemid, fentitytypeid, fbizappid "
                        + ", fsource, fuserid, fdimid, fisincludesub, fdimtype) values(?,?,?,?,?,?,?,?,?,?,?,?)";
                SqlUtil.asyncInsertThrowE(dParamList, detailSql, PermHelperConst.SQL_INSERT_BATCH_NUM_5000
                        , DBRoute.basedata);
            }
        } catch (Exception e) {
            // The original exception is logged here; only its message travels on in the
            // KDBizException.
            log.error("UserDirectAssignPermTask.saveFuncPerm2DB tx error",e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 将某个维度对象的功能权限内容，根据树控件的信息，重构明细分录里的内容参数
     *
     * @param paraMap 参数集
     * @return 明细分录内容参数
     */
    private Callable<Map<String, Object>> wrapDetailParamCallable(Map<String, Object> paraMap) {
        // Runs on the pool thread. It builds a UserFuncPermTreeUtil from the passed tree controls
        // for this one dimension object and turns its current permission list into detail table
        // parameter arrays. An empty list yields only busiCheckMsg. Exceptions are logged and
        // rethrown as KDBizException, which Future.get wraps in an ExecutionException for
        // dealMainBusi.
        Callable<Map<String, Object>> callable  = new Callable<Map<String, Object>>() {
            @Override
            public Map<String, Object> call() throws Exception {
                // Defaults guarantee that dealMainBusi's casts find a list, a message and a map
                // even when the method returns early with only a message.
                Map<String, Object> map = new HashMap<>(3);
                //返回值详细参数列表
                map.put("dParamList", new ArrayList<>(1));
                //提示消息
                map.put("busiCheckMsg", "");
                //应用中对应的实体编码
                map.put("appEntityMap", new HashMap<>(1));
                // All inputs come from paraMap, so nothing on the view is read on the pool thread
                // except the tree controls passed in.
                try {
                    Long userId = (Long) paraMap.get("uId");
                    String appNum = (String) paraMap.get("appNum");
                    Long curDimObjId = (Long) paraMap.get("curDimObjId");
                    boolean includeSubOrg = (boolean) paraMap.get("includeSubOrg");
                    String detailDimType = (String) paraMap.get("detailDimType");
                    TreeView funcPermTreeView = (TreeView) paraMap.get("funcPermTreeView");
                    TreeView fieldPermTreeView = (TreeView) paraMap.get("fieldPermTreeView");
                    TreeView dataPermTreeView = (TreeView) paraMap.get("dataPermTreeView");
                    Set<String> finalMayChangedDimId = (Set<String>) paraMap.get("finalMayChangedDimId");
                    String dimObjName = (String) paraMap.get("dimObjName");
                    int i = (int) paraMap.get("index");
                    String mainFId = (String) paraMap.get("mainFId");
                    TreeView allFuncPermTreeView = (TreeView) paraMap.get("allFuncPermTreeView");

                    String curCtrlType = (String) paraMap.get("curCtrlType");
                    String curDimObjIdStr = String.valueOf(curDimObjId);

                    /**
                     * 构建UserFuncPermTreeUtil，用于获取用户维度对象的完整的功能权限树分配数据
                     */
                    Map<String, Object> treeParaMap = new HashMap<>(16);
                    // The helper receives the full functional tree, the three user trees, this
                    // dimension alone in pIds, the app number and the control type as pDimension.
                    treeParaMap.put("allFuncPermTreeView", allFuncPermTreeView);
                    treeParaMap.put("userTreeViews", new TreeView[]{funcPermTreeView,
                            fieldPermTreeView, dataPermTreeView});
                    treeParaMap.put("pIds", Collections.singleton(curDimObjIdStr));
                    treeParaMap.put("pAppNum", appNum);
                    treeParaMap.put("pDimension", curCtrlType);
                    treeParaMap.put("curorgId", curDimObjId);
                    treeParaMap.put("pEnable", true);
                    treeParaMap.put("customParam", null);
                    // The helper is built from the map form, not the constructor used in
                    // initialUserFuncPermTreeUtil, and no listeners are registered.
                    UserFuncPermTreeUtil util = new UserFuncPermTreeUtil(treeParaMap);

                    // Each entry carries 'appId', 'entityNumber' and 'permItemId'; an empty list
                    // means the dimension has nothing assigned.
                    List<Map<String, String>> userPermInfoList = util.getCurPermData();
                    if (kd.bos.orm.util.CollectionUtils.isEmpty(userPermInfoList)) {
                        String info = String.format(ResManager.loadKDString("%1$s列表第%2$s行的“%3$s”未"
                                        + "分配功能权限。", "UserDirectAssignPermTask_10"
                                , systemTypeFormplugin, new Object[0])
                                , PermCommonUtil.getDimTypeName(curCtrlType), String.valueOf(i + 1)
                                , dimObjName);
                        map.put("busiCheckMsg", info);
                        return map;
                    }

                    int size = userPermInfoList.size();
                    // One global id per permission entry, so entry j uses detailFIds[j] as its
                    // fentryid.
                    long[] detailFIds = DB.genGlobalLongIds(size);
                    Map<String, Set<String>> appEntityMap = new HashMap<>(8);
                    List<Object[]> dParamList = new ArrayList<>(size);
                    Object[] dParamObj = null;
                    for (int j = 0; j < size; j++) {
                        Map<String, String> data = userPermInfoList.get(j);
                        // The test gives the same result for every j, because only changed
                        // dimensions are submitted.
                        if (finalMayChangedDimId.contains(curDimObjIdStr)) {
                            String appId = data.get("appId");
                            String entityNum = data.get("entityNumber");
                            String permItemId = data.get("permItemId");
                            //用户功能权限明细表参数
                            dParamObj = new Object[]{mainFId, detailFIds[j], 0, "10", permItemId, entityNum, appId, "1",
                                    userId, curDimObjId, includeSubOrg, detailDimType};

                            // dParamObj follows the detail insert columns: main fid, entry id,
                            // fseq 0, control mode '10', item, entity, app, source '1', user,
                            // dimension, include-sub and detail dimension type.
                            dParamList.add(dParamObj);
                            // Collects the entity numbers used per app, for example two items on
                            // billA in app1 give {app1: {billA}}.
                            appEntityMap.computeIfAbsent(appId, k -> new HashSet<>()).add(entityNum);
                        }
                    }
                    map.put("dParamList", dParamList);
                    map.put("appEntityMap", appEntityMap);
                    return map;
                } catch (Exception e) {
                    log.error("UserDirectAssignPermTask.wrapDetailParamCallable error.", e);
                    throw new KDBizException(new ErrorCode("0", e.getMessage()),new Object[0]);
                }
            }
        };
        return callable;
    }

    /**
     * 将某个维度对象对应DynamicObject的Id的字符串形式获取
     *
     * @param checkOrgDim 是否为组织维度
     * @param dimObj dimObj
     * @param curCtrlType 要获取维度的类型
     * @return 该维度对象DynamicObject的Id的字符串形式
     */
    private String getCurDimObjIdStr(boolean checkOrgDim, DynamicObject dimObj, String curCtrlType) {
        // Organization dimensions keep the id in 'org_id'; BCM model types ('DIM_BCM_MODEL',
        // 'bcm_model') use 'org_number_id'.
        if (checkOrgDim) {
            return dimObj.getString("org_id");
        } else {
            // Every other type, 'DIM_EPM_MODEL' included, reads 'dim_num_id'.
            if ("DIM_BCM_MODEL".equals(curCtrlType) || "bcm_model".equals(curCtrlType)) {
                return dimObj.getString("org_number_id");
            } else if ("DIM_EPM_MODEL".equals(curCtrlType)) {
                return dimObj.getString("dim_num_id");
            } else {
                return dimObj.getString("dim_num_id");
            }
        }
    }

    /**
     * 清空当前页面预估变换的维度对象标识
     *
     */
    private void clearUsrDireFunMayChangedDimId(Map<String, Object> params) {
        // Same as the String overload, with the pageId read from params.
        String pageId = (String) params.get("pageId");
        //利用当前页面CacheKey前缀，获取预估可能要变更的维度缓存CacheKey公共前缀
        String type = CacheMrg.getType4UserDirectFunPerm();
        String key = DIRECT_MAY_CHANGED_DIMID + '_' + pageId;
        CacheMrg.clearCache(type, key);
    }


    /** --------------------------------------------数据规则---------------------------------------------- */
    //region
    /**
     * 记录本界面的内容已有变更
     *
     * @param view               当前页面的view
     */
    protected void recordDataChangeFlag(IFormView view) {
        // Flips 'datachangeflag' instead of setting it to true, so each call changes the field's
        // value.
        IDataModel iDataModel = view.getModel();
        Boolean ifDataChanged = (Boolean) iDataModel.getValue("datachangeflag");
        //翻转变更标记
        iDataModel.setValue("datachangeflag", !ifDataChanged.booleanValue());
    }

    /**
     * 将新的数据权限描述放入缓存中，以便在分配结束时做存储到数据库的准备
     *
     * @param focusNodeId        当前切换的焦点数据权限树节点信息
     * @param dataPermJson       数据权限描述json串
     * @param dataStatus         待设置的数据权限状态
     * @param dimObjId           待处理的维度对象标识
     * @param view           当前页面的view
     */
    protected void recordDataPermToCache(String focusNodeId, String dataPermJson, String dataStatus,
                                     String dimObjId, IFormView view) {
        // Reads 'dataPermCache' and sets one node entry to [rule JSON, status] under the given
        // dimension id, or the focused row's id when dimObjId is empty, then writes the whole map
        // back. The node key loses its prefix up to the first '$' before it is stored.
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view.getPageCache());
        //数据权限描述信息集合的map,第一层key：维度对象标识，第二层key：树节点
        String jsonRuleMap = permPageCacheUtil.get("dataPermCache");
        Map<String, Map<String, String[]>> ruleMap
                = (Map) SerializationUtils.fromJsonString(jsonRuleMap, Map.class);
        //单个维度的数据权限描述信息集合的map，key：实体树中树节点Id，值为数组，形式为[数据权限规则dataPermJson串, 数据状态]
        String strDimObjId = String.valueOf(getCurSelDimObjId(view));

        //指定了维度对象标识时使用指定的，否则使用当前选中的
        Map<String, String[]> dimObjRuleMap = null;
        // An explicit dimension id wins over the focused row, so recordPreviousDataPerm can write
        // into the previously selected dimension after focus moved.
        if (StringUtils.isNotEmpty(dimObjId)) {
            dimObjRuleMap = ruleMap.get(dimObjId);
        } else {
            dimObjRuleMap = ruleMap.get(strDimObjId);
        }

        // A dimension with no entries yet starts with an empty node map.
        if (dimObjRuleMap == null) {
            dimObjRuleMap = new HashMap<>();
        }

        // For example a focus node id 'x$y' is stored under 'y', matching the keys saveDataPerm
        // looks up.
        String realFocusNodeId = this.getRealPreviousFoucusNodeId(focusNodeId);
        dimObjRuleMap.put(realFocusNodeId, new String[]{dataPermJson, dataStatus});
        if (StringUtils.isNotEmpty(dimObjId)) {
            ruleMap.put(dimObjId, dimObjRuleMap);
        } else {
            ruleMap.put(strDimObjId, dimObjRuleMap);
        }
        // The whole map is reserialized, so the other dimensions' entries are written back
        // unchanged.
        permPageCacheUtil.put("dataPermCache", SerializationUtils
                .toJsonString(ruleMap));
    }

    /**
     * 返回本页面已经分配过数据权限的实体列表的Page Cache Key
     *
     * @param orgId 维度对象标识
     * @return 本页面已经分配过数据权限的实体列表的Page Cache Key
     */
    public String getPageCacheSetDataPermKey(String orgId) {
        // '12' gives 'pageCache_hasSetDataPerm_12'; empty, '-1' and 'null' give the shared key
        // without suffix.
        if (StringUtils.isNotEmpty(orgId) && !"-1".equals(orgId) && !"null".equals(orgId)) {
            return "pageCache_hasSetDataPerm_" + orgId;
        } else {
            return "pageCache_hasSetDataPerm";
        }
    }

    /**
     * 功能map或实体map中，获取数据权限配置数组的方法
     *
     * @param orgRuleMap 功能map或实体map
     * @param nodeId     树节点信息
     * @return 数据权限配置数组
     */
    protected String[] getStrArrFromDataPermissionMap(Map<String, Object> orgRuleMap, String nodeId) {
        // Returns [rule, status] for a node, or null when the value is missing or of another type.
        // The value is accepted either as a String[] or as a List, the form an array takes after a
        // JSON round trip through the page cache.
        Object orgRuleMapValue = orgRuleMap.get(nodeId);
        String[] arrDataPerm = null;
        // A list shorter than two elements returns null instead of a partial array.
        if (orgRuleMapValue instanceof List) {
            List<String> valueList = (List<String>) orgRuleMapValue;
            if (valueList == null || valueList.size() < 2) {
                return null;
            }

            arrDataPerm = new String[]{valueList.get(0), valueList.get(1)};
        } else if (orgRuleMapValue instanceof String[]) {
            // A String[] value is returned as is, without checking its length; saveDataPerm checks
            // it.
            arrDataPerm = (String[]) (String[]) orgRuleMapValue;
        }

        return arrDataPerm;
    }

    /**
     * 去掉节点信息中第一个$及其之前的内容，获取数据权限树节点名称
     *
     * @param previousFocusNodeId 含前缀的节点信息
     * @return 数据权限业务树节点名称信息
     */
    protected String getRealPreviousFoucusNodeId(String previousFocusNodeId) {
        // 'a$b$c' gives 'b$c'; null and text without '$' come back unchanged.
        String realPreviousFocusNodeId = null;
        if (previousFocusNodeId != null && previousFocusNodeId.contains("$")) {
            realPreviousFocusNodeId = previousFocusNodeId
                    .substring(previousFocusNodeId.indexOf('$') + 1
                            , previousFocusNodeId.length());
        } else {
            realPreviousFocusNodeId = previousFocusNodeId;
        }
        return realPreviousFocusNodeId;
    }

    /**
     * True when the request's query string contains, among its '&'-separated parts, exactly
     * ac=release, ac=close, ac=loadData or ac=selectTab. 'x=1&ac=close' gives true, and
     * 'ac=closeAll' does not match. initialUserFuncPermTreeUtil then builds no tree helper.
     */
    private boolean reqReturn() {
        String queryString = RequestContext.get().getQueryString();
        log.info("\n reqReturn, queryString:{}", queryString);
        if (StringUtils.isNotEmpty(queryString)) {
            String[] split = queryString.split("&");
            log.info("\n reqReturn, queryString:{}, split:{}", queryString, JSON.toJSONString(split));
            // Each part must equal the whole text; a part with extra text such as 'ac=close2' does
            // not match.
            boolean present = Arrays.stream(split)
                    .filter(x -> "ac=release".equals(x)
                            || "ac=close".equals(x)
                            || "ac=loadData".equals(x)
                            || "ac=selectTab".equals(x)
                    )
                    .findFirst()
                    .isPresent();
            log.info("\n reqReturn, queryString:{}, split:{}, present:{}", queryString, JSON.toJSONString(split), present);
            if (present) {
                return true;
            }
        }

        log.info("\n reqReturn, queryString:{}, after", queryString);
        return false;
    }

    /**
     * Returns the ids of the grid's selected rows in selection order. No selection, or the single
     * marker -1, gives an empty list; indexes past the model's rows are skipped, and a row with an
     * empty id adds -1.
     */
    private List<Long> getCurSelDimObjIds(IFormView view){
        // 获取维度实体最新数据
        EntryGrid eg = (EntryGrid) view.getControl("orglist");
        int[] rows = eg.getSelectRows();

        // A null or empty selection array also gives an empty list.
        if (rows == null || rows.length == 0) {
            return new ArrayList<>();
        } else {
            //rows数组大小不等于0,但是第一个为-1,代表未选中
            if (1 == rows.length && -1 == rows[0]) {
                return new ArrayList<>();
            }

            List<Long> dimObjIds = new ArrayList<>(rows.length);
            IDataModel iDataModel = view.getModel();
            DynamicObjectCollection entryEntity = iDataModel.getEntryEntity("orglist");
            int entrySize = entryEntity.size();
            for(int i=0; i<rows.length; i++){
                // For example, with 3 rows a selected index 5 is ignored.
                if(rows[i] > entrySize-1){
                    continue;
                }
                //因为组织标识org_id对应的是基础数据id
                String strDimObjId = entryEntity.get(rows[i]).getString("org_id");
                Long dimObjId = null;
                if(StringUtils.isNotEmpty(strDimObjId)) {
                    dimObjId = Long.parseLong(strDimObjId);
                } else {
                    // -1 stands in for a row whose id is empty, matching getCurSelDimObjId.
                    dimObjId = -1L;
                }
                dimObjIds.add(dimObjId);
            }
            return dimObjIds;
        }
    }

    /**
     * 构建UserFuncPermTreeUtil，用于获取用户维度对象的完整的功能权限树分配数据
     *
     * @param appNum    应用编码
     * @param permDimType    选中维度
     * @param inParams  本页面的一些参数
     * @param view      当前页面的view
     * @return 返回构建的UserFuncPermTreeUtil
     */
    private UserFuncPermTreeUtil initialUserFuncPermTreeUtil(String appNum, String permDimType,
            Map<String, Object> inParams, IFormView view) {
        // Returns null for the request actions listed in reqReturn and when no row is selected.
        // Otherwise it builds the tree helper over all selected dimensions with the focused row's
        // id and registers its listeners.
        if(reqReturn()){
            return null;
        }

        UserFuncPermTreeUtil userFuncPermTreeUtil = null;
        //针对当前维度对象根据维度类型初始化userFuncPermTreeUtil
        List<Long> dimObjIds = getCurSelDimObjIds(view);

        //当前选中行的维度对象标识，未选中时为-1
        Long curDimObjId = getCurSelDimObjId(view);
        // Without selected rows no helper is built, and the caller then keeps an empty entity key
        // list.
        if(dimObjIds != null && dimObjIds.size() > 0) {
            TreeView allFuncPermTreeView = (TreeView) view
                    .getControl("tree_allfunctionperm");
            TreeView funcPermTreeView =
                    (TreeView) view.getControl("tree_funcperm");
            TreeView fieldPermTreeView =
                    (TreeView) view.getControl("tree_fieldperm");
            TreeView dataPermTreeView =
                    (TreeView) view.getControl("tree_dataperm");
            userFuncPermTreeUtil = new UserFuncPermTreeUtil(allFuncPermTreeView,
                    new TreeView[]{funcPermTreeView, fieldPermTreeView, dataPermTreeView},
                    dimObjIds, appNum, permDimType, curDimObjId);
            // Listeners are registered before the helper is returned for reading entity keys.
            userFuncPermTreeUtil.initListener();
        }
        return userFuncPermTreeUtil;
    }

    /**
     * 检查已有的数据规则与过滤控件中的新规则有无不同，并记录对应的变更状态
     *
     * @param previousFocusNodeId 为改变状态前内容的key-->nodeId
     * @param orgRuleMap          维度对象的数据规则map
     * @param inParams            param
     * @param view                当前页面的view
     */
    protected void checkAndUpdateDataPermStatus(String previousFocusNodeId,
                                                Map<String, Object> orgRuleMap, Map<String, Object> inParams,
                                                IFormView view) {
        //nodeId为改变状态前内容的key
        String realPreviousFocusNodeId = this.getRealPreviousFoucusNodeId(previousFocusNodeId);

        //从缓存中获取数据权限信息数组
        String[] arrDataPerm = this.getStrArrFromDataPermissionMap(orgRuleMap, realPreviousFocusNodeId);
        //获取过滤控件
        FilterGrid filterGrid = (FilterGrid) view.getControl("filtergrid_dataperm");
        // Compares the filter grid's condition with the cached rule of the previously focused node
        // and records the change. No old rule and a non-empty filter records status '1'; two
        // different rules records '3'; an old rule with an empty filter records '2'. Any other
        // case changes no status. A recorded change also flips the change flag, and the
        // dimension's list of entity keys with data permissions is updated and written back.
        FilterCondition fc = filterGrid.getFilterGridState().getFilterCondition();
        List<SimpleFilterRow> filterRowList = fc.getFilterRow();
        //布尔值信息，如果为true，则过滤条件有效，false则为无效
        boolean validFilterCondition = false;
        // Stays null when the filter grid has no rows, which makes an existing rule count as
        // deleted.
        String newDataPermJson = null;
        //判断过滤控件内容中，有无正常的过滤条件
        if (filterRowList == null || filterRowList.isEmpty()) {
            validFilterCondition = false;
        } else {
            validFilterCondition = true;
            newDataPermJson = SerializationUtils.toJsonString(fc);
        }

        // The dimension id is the one recordPreviousDataPerm stored under 'orgId' as a one-element
        // array.
        String orgId = ((String[]) orgRuleMap.get("orgId"))[0];
        List<String> hasSetEntityKeysList = new ArrayList<>();
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view.getPageCache());

        //应用编码
        String appNum = permPageCacheUtil.get("FormShowParam_appNum");

        String curCtrlType = (String) inParams.get("curCtrlType");

        //针对当前维度对象根据维度类型初始化userFuncPermTreeUtil
        UserFuncPermTreeUtil userFuncPermTreeUtil = initialUserFuncPermTreeUtil(appNum, curCtrlType, inParams, view);
        if(userFuncPermTreeUtil != null){
            // The keys already holding data permissions for this dimension are read from the page
            // cache key of getPageCacheSetDataPermKey.
            hasSetEntityKeysList = userFuncPermTreeUtil.getHasSetPermEntityKeys(getPageCacheSetDataPermKey(orgId));
        }

        Set<String> hasSetEntityKeysSet = new HashSet<>();
        if (null != hasSetEntityKeysList && hasSetEntityKeysList.size() > 0) {
            hasSetEntityKeysSet = new HashSet<>(hasSetEntityKeysList);
        }

        // Entity and app are parsed from the unstripped node id and joined as 'entity@app', the
        // form the key list uses.
        String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(previousFocusNodeId);
        String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(previousFocusNodeId);
        //本页面的实体编码
        String entityKey = entityNum + "@" + appId;
        hasSetEntityKeysList = new ArrayList<String>(hasSetEntityKeysSet);
        // An entry with an empty rule text counts as no previous rule.
        if (arrDataPerm == null || StringUtils.isEmpty(arrDataPerm[0])) {
            //原缓存不存在该节点的数据规则，看新的过滤规则是否存在
            if (validFilterCondition) {
                //新增的过滤规则，将该实体信息放在hasSetEntityKeysSet中
                hasSetEntityKeysSet.add(entityKey);
                // New rule: status '1', stored under the previous dimension id so the right
                // dimension gets it.
                this.recordDataPermToCache(previousFocusNodeId, newDataPermJson, "1", orgId, view);
                this.recordDataChangeFlag(view);
            }
        } else {
            //原缓存存在该节点的数据规则，看新的过滤规则是否存在
            if (StringUtils.isNotEmpty(newDataPermJson)) {
                //原来有规则，新的过滤规则也存在，不同时记为更新
                if (!arrDataPerm[0].equals(newDataPermJson)) {
                    // Equal JSON texts are left alone, so revisiting a node without editing
                    // records nothing.
                    this.recordDataPermToCache(previousFocusNodeId, newDataPermJson, "3", orgId, view);
                    this.recordDataChangeFlag(view);
                }
            } else {
                //原来有规则，新的过滤规则没有，则删除该规则，并从hasSetEntityKeysSet中删除该信息
                hasSetEntityKeysSet.remove(entityKey);
                // The rule JSON stored with status '2' is null, since the filter is empty.
                this.recordDataPermToCache(previousFocusNodeId, newDataPermJson, "2", orgId, view);
                this.recordDataChangeFlag(view);
            }
        }

        hasSetEntityKeysList = new ArrayList<String>(hasSetEntityKeysSet);
        // The key list is written back on every call, whether or not a change was recorded.
        permPageCacheUtil.put(getPageCacheSetDataPermKey(orgId)
                , SerializationUtils.toJsonString(hasSetEntityKeysList));
    }

    /**
     * 从缓存中获取，从上次保存到本次保存前，存在变更的维度对象标识信息(含权限/数据项规则)
     *
     * @param pageId      本页面的pageId
     * @return 可能变更的维度对象标识
     */
    public static Set<String> getMayChangedDimId(String pageId) {
        // Reads the set from CacheMrg, not from the page cache, under
        // 'directMayChangedDimId_<pageId>'. A missing value gives a new empty set.
        String mayChangedDimIdPageCacheKey = DIRECT_MAY_CHANGED_DIMID + "_" + pageId;
        String removeLeftDimIdStr = CacheMrg.getCache(CacheMrg.getType4UserDirectFunPerm(),
                mayChangedDimIdPageCacheKey);
        if (StringUtils.isNotEmpty(removeLeftDimIdStr)) {
            // JSON deserialization into Set gives the stored id strings as entries.
            return (Set) SerializationUtils.fromJsonString(removeLeftDimIdStr, Set.class);
        } else {
            return new HashSet<>(1);
        }
    }

    /**
     * 获取当前选中的维度标识信息
     *
     * @param view 当前页面的view
     * @return 当前页面选中维度标识信息
     */
    private Long getCurSelDimObjId(IFormView view) {
        // Returns -1 for no focused row or a row with an empty id, otherwise the row's org_id
        // parsed as a long.
        IDataModel dataModel = view.getModel();
        Long dimObjId = null;

        int focusRow = dataModel.getEntryCurrentRowIndex("orglist");
        // -1 is the model's value for no current row.
        if (focusRow == -1) {
            return -1L;
        }

        //因为field值为基础数据id
        String strDimObjId = (String) dataModel.getValue("org_id", focusRow);
        if(StringUtils.isNotEmpty(strDimObjId)) {
            dimObjId = Long.parseLong(strDimObjId);
        } else {
            return -1L;
        }


        return dimObjId;
    }

    /**
     * 缓存中查出来的上一个树节点，以此更新本次输出的过滤控件内容
     *
     * @param params 跟前端交互的参数集
     * @param view   当前页面的view
     */
    protected void recordPreviousDataPerm(Map<String, Object> params, IFormView view) {
        // Runs only in old data rule mode. When the last focused data permission node is an entity
        // node, the filter grid's current content for it is checked against the cache. An edit
        // made without moving focus afterwards is thus recorded before the changed ids are
        // collected. The previously selected dimension is used, falling back to the focused row.
        boolean hasEnableOldDataRule = (boolean) params.get("hasEnableOldDataRule");
        if (!hasEnableOldDataRule) {
            return;
        }

        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view.getPageCache());
        // Focus node and dimension of the last data permission edit, both kept in the page cache.
        String previousFocusNodeId = permPageCacheUtil.get("pagecache_dataperm_previous_focusNode");
        //记录上一次选中行的实体标识
        String previousSelDimObjId = permPageCacheUtil.get("pagecache_dataperm_previous_orgId");
        // Only entity nodes carry data permission rules; other nodes and a missing focus are
        // ignored.
        if (previousFocusNodeId != null && previousFocusNodeId.contains("#entity")) {
            String dataPermCache = permPageCacheUtil.get("dataPermCache");
            if (StringUtils.isEmpty(dataPermCache)) {
                return;
            }

            // An empty cache returns before this point, so the parsed map exists whenever a check
            // is made.
            Map<String, Map<String, Object>> ruleMap = (Map) SerializationUtils.fromJsonString(dataPermCache, Map.class);

            //获取当前选中的维度标识信息
            Long dimObjId = getCurSelDimObjId(view);
            String strDimObjId = String.valueOf(dimObjId);

            /**
             * 如果没有记录上一次选中的维度对象，使用当前选中的
             */
            if (StringUtils.isEmpty(previousSelDimObjId)) {
                previousSelDimObjId = strDimObjId;
            }

            // The node map of the previous dimension is passed with its id added under 'orgId',
            // which checkAndUpdateDataPermStatus reads.
            Map<String, Object> dimObjRuleMap = ruleMap.get(previousSelDimObjId);
            if (dimObjRuleMap == null) {
                dimObjRuleMap = new HashMap<>();
            }
            //记录维度对象标识
            dimObjRuleMap.put("orgId", new String[]{previousSelDimObjId});

            //形成本页面过滤控件的配置串
            this.checkAndUpdateDataPermStatus(previousFocusNodeId, dimObjRuleMap, params, view);
        }
    }

    /**
     * 合并并检查，上次保存到本次保存前，存在变更的维度对象标识信息(含功能权限/数据规则)
     *
     * @param params 跟前端交互的参数集
     * @param view   当前页面的view
     * @return 本次保存前可能变化的维度标识列表
     */
    private Set<String> getFinalMayChangedDimIds(Map<String, Object> params, IFormView view) {
        // Starts from the changed-id set cached for this page. In old data rule mode it first
        // records any pending filter edit, then adds every dimension id whose 'dataPermCache' node
        // map is non-empty. For example, cached {'1'} with cache entries {'2': {node}, '3': {}}
        // gives {'1', '2'}.
        String pageId = (String) params.get("pageId");
        //是否启用旧版数据规则
        boolean hasEnableOldDataRule = (boolean) params.get("hasEnableOldDataRule");
        //从缓存中获取，从上次保存到本次保存前，存在变更的维度对象标识信息(含权限/数据项规则)
        Set<String> mayChangedDimId = getMayChangedDimId(pageId);
        // In data rule mode only the cached set is used, since data rule changes are saved from
        // their own cache whenever any dimension changed.
        if (hasEnableOldDataRule) {
            //缓存中查出来的上一个树节点，以此更新本次输出的过滤控件内容
            this.recordPreviousDataPerm(params, view);

            PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view.getPageCache());
            // 记录数据权限有变更的维度id
            String dataPermCache = permPageCacheUtil.get("dataPermCache");
            if (StringUtils.isEmpty(dataPermCache)) {
                return mayChangedDimId;
            }

            Map<String, Map<String, Object>> ruleMap = (Map) SerializationUtils.fromJsonString(dataPermCache, Map.class);
            // A dimension with any cached node, even one already marked '0' by an earlier save, is
            // counted as changed.
            for (Map.Entry<String, Map<String, Object>> map : ruleMap.entrySet()) {
                String key = map.getKey();
                Map<String, Object> value = map.getValue();
                if (kd.bos.orm.util.CollectionUtils.isEmpty(value)) {
                    continue;
                }
                mayChangedDimId.add(key);
            }
        }

        return mayChangedDimId;
    }

    /**
     * 获取数据规则保存的检查状态
     * 判断条件
     * 1、数据规则是否填写方案名称
     * 2、数据规则是否填写权限项
     *
     * @param params params
     * @param view     当前页面的view
     * @return 返回数据规则状态
     */
    private boolean checkDataRuleCanSave(Map<String, Object> params, IFormView view) {
        // Checks only in data rule mode. Every row of the permission item rule grid needs both a
        // permission item and a scheme, and every base-data rule row needs a scheme. The first
        // failing row sends its notice and returns false. A grid whose data end index is 0 is not
        // checked.
        boolean hasEnableOldDataRule = (boolean) params.get("hasEnableOldDataRule");
        if (hasEnableOldDataRule) {
            return true;
        }

        EntryGrid dataRuleEntryGrid
                = (EntryGrid) view.getControl("entryentity_datarule");
        // Only rows in the grid's loaded data are checked.
        if (dataRuleEntryGrid.getEntryData().getEndIndex() !=0) {
            DynamicObject[] dynamicObjects = dataRuleEntryGrid.getEntryData().getDataEntitys();
            for (DynamicObject object : dynamicObjects) {
                Object permitem = object.get("permitem");
                Object datarule = object.get("datarule");

                if(permitem != null && datarule == null) {
                     wrapFeedBack(false, "errorNotice", ResManager.loadKDString("数据规则的"
                             + "“方案名称”不能为空。", "UserDirectAssignPermTask_20"
                             , systemTypeFormplugin ,new Object[0]), null);
                     return false;
                }

                if(permitem == null && datarule != null) {
                    wrapFeedBack(false, "errorNotice", ResManager.loadKDString("数据规则的"
                            + "“权限项”不能为空。", "UserDirectAssignPermTask_21"
                            , systemTypeFormplugin ,new Object[0]), null);
                    return false;
                }

                // Reached only with both fields empty, since the two cases with one field empty
                // return above.
                if(permitem == null) {
                    wrapFeedBack(false, "errorNotice", ResManager.loadKDString("数据规则的"
                            + "“权限项”和“方案名称”不能为空。", "UserDirectAssignPermTask_22"
                            , systemTypeFormplugin ,new Object[0]), null);
                    return false;
                }
            }
        }

        /**
         * 检查基础资料数据规则分录内容
         */
        EntryGrid bdEntryGrid
                = (EntryGrid) view.getControl("entryentity_bddatarule");

        // Base-data rule rows are checked only for the scheme.
        if (bdEntryGrid.getEntryData().getEndIndex() !=0) {
            DynamicObject[] dynamicObjects = bdEntryGrid.getEntryData().getDataEntitys();
            for (DynamicObject object : dynamicObjects) {
                Object bddatarule = object.get("bddatarule");
                if (null == bddatarule) {
                    wrapFeedBack(false, "errorNotice", ResManager.loadKDString("页签“基础资料"
                            + "数据范围”中的“方案名称”不能为空。", "UserDirectAssignPermTask_23"
                            , systemTypeFormplugin ,new Object[0]), null);
                    return false;
                }
            }
        }

        return true;
    }
    //endregion

    /** --------------------------------------------特殊处理---------------------------------------------- */
    //region
    private void busiAfterSave(Map<String, Object> params) throws Exception {
        // 保存成功
        wrapFeedBack(true, "successNotice"
                , ResManager.loadKDString("保存成功。", "UserDirectAssignPermTask_7"
                ,systemTypeFormplugin ,new Object[0]), 3000);
    }

    /**
     * Raises progress by one while it is below target, then reports it. (79, 80) reports and
     * returns 80; (80, 80) reports 80 again.
     */
    private int dataSavingProgress(int progress, int target) {
        String desc = ResManager.loadKDString("数据存储进行中，请稍后...", "UserDirectAssignPermTask_24"
                , systemTypeFormplugin ,new Object[0]);
        if(progress < target){
            progress++;
        }
        feedbackProgress(progress, desc, null);
        return progress;
    }

    /**
     * Sends a map with success, msgType and msg to the front end as custom data, plus showTime
     * only when given, for example 3000 for success notices.
     */
    private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("success", success);
        result.put("msgType", msgType);
        result.put("msg", msg);
        // A null showTime leaves the key out rather than sending null.
        if (null != showTime) {
            result.put("showTime", showTime);
        }
        //通知前端(无论成功与否)
        feedbackCustomdata(result);
    }
    //endregion
}
