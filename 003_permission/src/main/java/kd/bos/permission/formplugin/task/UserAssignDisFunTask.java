/*
 * Saves a user's directly disabled function permissions from an open authorisation page as a
 * background job, reporting progress and the outcome to the page through task feedback. The page's
 * grid rows, its cached set of changed dimension ids and two permission trees are read. Each
 * changed row is parsed on a shared two-thread pool into perm_disfunperm records. One more pooled
 * call then replaces the user's stored records for those ids in the database, wrapped in
 * before-and-after snapshots. The difference between the snapshots decides whether caches are
 * cleared, the user's open authorisation pages are closed and a permission log is written.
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
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.DirectDisFunHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.formplugin.plugin.UserAssignDisFunPlugin;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.formplugin.util.PermPageCacheUtil;
import kd.bos.permission.formplugin.util.UserFuncPermTreeUtil;
import kd.bos.permission.log.helper.PermDirectLogHelper;
import kd.bos.permission.log.model.LogDimDis;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * Scheduled-task entry point for this save; every user-facing outcome, success or error, goes back
 * through feedbackCustomdata rather than through a thrown exception.
 */
public class UserAssignDisFunTask extends AbstractTask{

    private static final Log logger = LogFactory.getLog(UserAssignDisFunTask.class);

    /**
     * Static, so every run of this task in the process shares these two threads, both for parsing
     * rows and for the database write.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("UserAssignDisFunTask",2);

    /**
     * Prefix of the cache key that holds a page's changed dimension ids;
     * clearDisFunMayChangedDimId appends the page id to it.
     */
    private static final String DISFUN_MAY_CHANGED_DIMID = "disfunMayChangedDimId";

    /**
     * Every exception from the save is caught here and turned into an errorNotice with its
     * message, so the scheduler never sees a failure from this method.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        String desc = ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "UserAssignDisFunTask_0", "bos-permission-formplugin");
        feedbackProgress(0, desc, null);
        try {
            String pageId = (String) params.get("pageId");
            // The page must still be open in the current session, because the model, page cache
            // and tree controls are all taken from this view.
            IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
            IDataModel dataModel = view.getModel();
            saveDisablePerm(params,dataModel,view);
            desc = ResManager.loadKDString("操作处理完毕，请等待页面加载...", "UserAssignDisFunTask_1", "bos-permission-formplugin");
            feedbackProgress(98, desc, null);
        } catch (Exception e) {
            logger.error("UserAssignDisFunTask.execute error", e);
            wrapFeedBack(false,"errorNotice",ResManager.loadKDString("保存失败或终止操作:","UserAssignDisFunTask_2","bos-permission-formplugin")+e.getMessage(),null);
        }
    }


    /**
     * 保存直接禁用用户
     * @param params
     * @param dataModel
     * @param view
     */
    private void saveDisablePerm(Map<String, Object> params,IDataModel dataModel,IFormView view){
        String systemTypeFormplugin = "bos-permission-formplugin";
        try {
            // The selected user comes from the page model; a null user throws, and the catch below
            // turns that into a KDBizException.
            DynamicObject u = (DynamicObject) dataModel.getValue("user");
            Long uId = (Long) u.getPkValue();
            // A null or zero primary key means no real user is selected, so the save stops before
            // anything is read from the database.
            if(null == uId || uId == 0L){
                wrapFeedBack(false,"errorNotice",ResManager.loadKDString("保存失败:当前用户不存在","UserAssignDisFunTask_3",systemTypeFormplugin),null);
                return;
            }
            Long adminId = RequestContext.get().getCurrUserId();
            // Saving for the signed-in user is refused; the comparison uses Long.equals, not ==,
            // so boxed ids compare by value.
            if(adminId.equals(uId)){
                wrapFeedBack(false,"errorNotice",ResManager.loadKDString("不允许给自己授权。","UserAssignDisFunTask_4",systemTypeFormplugin),null);
                return;
            }
            //校验是否为机器人用户
            List<Long> robotIds = PermCommonUtil.getRobotIds();
            DynamicObjectCollection dimObjs = dataModel.getEntryEntity("list_org");
            int dimObjsSize = dimObjs.size();
            // Robot users are refused only when the grid has rows, so an empty grid still
            // continues.
            if (robotIds.contains(uId) && dimObjsSize > 0) {
                wrapFeedBack(false,"errorNotice",ResManager.loadKDString("“机器人用户”不可直接禁权。","UserAssignDisFunTask_5",systemTypeFormplugin),null);
                return;
            }

            String curCtrlTypeEntityNum = (String) params.get("curCtrlTypeEntityNum");
            String curCtrlTypeName = (String) params.get("curCtrlTypeName");

            Long urCount = DirectDisFunHelper.getCountByUserId(uId,curCtrlTypeEntityNum);
            // An empty grid is accepted only if the user already has stored records for this
            // dimension type, which lets those records be cleared; with neither, the user is asked
            // to pick a dimension.
            if (0 == dimObjsSize && 0L == urCount) {
                wrapFeedBack(false,"errorNotice",ResManager.loadKDString("请先选择“%s”。","UserAssignDisFunTask_6","bos-permission-formplugin",curCtrlTypeName),null);
                return;
            }
            String desc = ResManager.loadKDString("直接禁权界面数据获取完毕，准备进行解析...", "UserAssignDisFunTask_7","bos-permission-formplugin");
            int progress = 10;
            feedbackProgress(progress, desc, null);
            //获取可能影响的dimObjId
            String pageId = (String) params.get("pageId");
            // Ids the page marked as edited; only these rows are parsed, deleted and rewritten.
            Set<String> disfunMayChangedDimIdSet_ = UserAssignDisFunPlugin.getMayChangedDimId(pageId);
            // With nothing edited, no database work happens; busiAfterSave gets null snapshots,
            // clears the page's cached ids and reports success.
            if(CollectionUtils.isEmpty(disfunMayChangedDimIdSet_)){
                busiAfterSave(null,null,params,u);
                return;
            }
            // The literal "null" entry is dropped first because Long.valueOf would throw
            // NumberFormatException on it.
            disfunMayChangedDimIdSet_.remove("null");
            Set<Long> disfunMayChangedDimIdSet = disfunMayChangedDimIdSet_.stream().map(Long::valueOf).collect(Collectors.toSet());
            PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view.getPageCache());
            String appNum = permPageCacheUtil.get("FormShowParam_appNum");
            // Futures are kept in grid order, so when results are collected the first failing row,
            // in that order, is the one reported.
            List<Future> busiFutureList = new ArrayList<>(dimObjsSize);
            // The same map instance is handed to every worker.
            Map<String, String> nodeIdAndNameMap = getNodeIdAndNameMap(permPageCacheUtil);
            TreeView allFuncPermTreeView = view.getControl("tree_allperm");
            TreeView disablePermTreeView = view.getControl("tree_disfunperm");
            // Single-org dimension types let rows with no disabled items be skipped instead of
            // failing the save.
            boolean isSingleOrg = PermFormCommonUtil.isSingleOrg(curCtrlTypeEntityNum);
            DynamicObject dimObj = null;
            String dimObjName = "";
            String dimObjFieldKey = "";
            // This is an unboxing cast, so a missing isOrgDimType parameter throws
            // NullPointerException.
            boolean isOrgDimType = (boolean) params.get("isOrgDimType");
            if(isOrgDimType){
                dimObjFieldKey = "org_number";
            }else{
                dimObjFieldKey = "dim_num";
            }
            for (int i = 0; i < dimObjsSize; i++) {
                dimObj = (DynamicObject) dimObjs.get(i);
                // Rows whose dim_identity is not in the edited set get no worker, and their stored
                // records stay as they are, since the delete covers only edited ids.
                Long curDimObjId = Long.parseLong(dimObj.getString("dim_identity"));
                if(!disfunMayChangedDimIdSet.contains(curDimObjId)){
                    continue;
                }
                // The name is used only in the per-row error message; an empty field becomes the
                // text "null".
                DynamicObject dimFieldObj = dimObj.getDynamicObject(dimObjFieldKey);
                if(dimFieldObj == null){
                    dimObjName = "null";
                }else{
                    dimObjName = dimFieldObj.getString("name");
                }
                Object includeSubOrg = dimObj.get("org_include_sub");
                // Each worker gets its row index i for messages; the tree views and page cache are
                // shared by all workers.
                busiFutureList.add(pool.submit(wrapParamCallable(uId, appNum, nodeIdAndNameMap, curDimObjId, includeSubOrg,
                        curCtrlTypeEntityNum, allFuncPermTreeView, disablePermTreeView, permPageCacheUtil,disfunMayChangedDimIdSet,dimObjName, i,isSingleOrg)));
                desc = ResManager.loadKDString("禁用权限界面信息解析中...",  "UserAssignDisFunTask_8","bos-permission-formplugin");
                // Integer arithmetic: with 4 rows, 10 / 4 is 2, so row i adds 2 * i; with more
                // than 10 rows the quotient is 0 and progress stays put until it is set to 20.
                progress +=  10 / dimObjsSize * i;
                feedbackProgress(progress, desc, null);
            }
            desc = ResManager.loadKDString("禁用权限界面信息解析完毕，进行数据存储...",  "UserAssignDisFunTask_9","bos-permission-formplugin");
            progress =  20;
            feedbackProgress(progress, desc, null);
            //汇总解析结果
            List<DynamicObject> forSaveObjs = new ArrayList<>(dimObjsSize);
            // get blocks until each worker finishes; a worker's exception comes out as an
            // ExecutionException and goes to the outer catch.
            for (Future busiFuture : busiFutureList) {
                Map<String, Object> futureMap = (Map<String, Object>) busiFuture.get();
                List<DynamicObject> forSaveObjs_future = (List<DynamicObject>) futureMap.get("forSaveObjs");
                String busiCheckMsg = (String) futureMap.get("busiCheckMsg");
                // The first row message aborts the save before anything is written to the
                // database.
                if(StringUtils.isNotEmpty(busiCheckMsg)){
                    wrapFeedBack(false,"errorNotice",busiCheckMsg,null);
                    return;
                }
                forSaveObjs.addAll(forSaveObjs_future);
            }
            // A stop request is honoured here, after parsing and before the database write begins.
            if (isStop()) {
                stop();
            }
            // The write runs on the pool, so this thread is free to poll and feed back progress.
            Future<Object> future = pool.submit(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    String langStr = RequestContext.get().getLang().name();
                    // Both snapshots use the same user, ids, dimension type and language, so their
                    // difference reflects only this write.
                    List<LogDimDis> preDimDisList = PermDirectLogHelper.getDimDisList(uId,disfunMayChangedDimIdSet,curCtrlTypeEntityNum,langStr);
                    //写入数据库前，获取数据库数据，比较填入日志
                    saveDisFun2DB(disfunMayChangedDimIdSet,uId,curCtrlTypeEntityNum, forSaveObjs);
                    List<LogDimDis> afterDimDisList = PermDirectLogHelper.getDimDisList(uId,disfunMayChangedDimIdSet,curCtrlTypeEntityNum,langStr);
                    //日志 + 清缓存
                    busiAfterSave(preDimDisList,afterDimDisList,params,u);
                    return 1;
                }
            });
            // Polls every 500 ms; for a write that takes about 3 seconds, roughly six timeouts
            // move progress from 20 to 26, then the returned 1 sets it to 98 and the loop ends.
            Object o = null;
            int target = 98;
            while(progress < target){
                try {
                    o = future.get(500, TimeUnit.MILLISECONDS);
                    if(1 == (Integer)o){
                        progress = target;
                    }
                } catch (InterruptedException e) {
                    // An interrupt is treated like a timeout, and polling continues.
                    progress = dataSavingProgress(progress, target);
                } catch (TimeoutException e) {
                    progress = dataSavingProgress(progress, target);
                }
            }
        } catch (Exception e) {
            logger.error("UserAssignDisFunTask.saveDisablePerm error", e);
            // Any failure is rethrown with error code "0" and its message; execute catches it and
            // shows it as an errorNotice.
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }

    }

    /**
     * Runs after a save, or when nothing changed; it always clears the page's cached edited ids
     * first, then sends exactly one success notice on every path.
     */
    private void busiAfterSave(List<LogDimDis> preList,List<LogDimDis> afterList,Map<String,Object> params,DynamicObject u){
        // 清除缓存
        String pageId = (String) params.get("pageId");
        clearDisFunMayChangedDimId(pageId);
        String save_ok = ResManager.loadKDString("保存成功。","UserAssignDisFunTask_10","bos-permission-formplugin");
        // Both snapshots empty, including the null pair from the nothing-edited path, means there
        // is nothing to compare, cache or log.
        if(CollectionUtils.isEmpty(preList) && CollectionUtils.isEmpty(afterList)){
            wrapFeedBack(true,"successNotice",save_ok,3000);
            return;
        }
        // The result is read below by its "add" and "del" lists; a diff with neither list filled
        // counts as no change.
        Map<String, Object> diffDimDisMap = LogDimDis.logCompareMutiThread(preList, afterList);
        boolean enablePermLog = PermCommonUtil.isEnablePermLog();
        // The cache reload and closing of the target user's open authorisation pages happen only
        // when the diff has adds or deletes; the log is written only when permission logging is enabled.
        if (!CollectionUtils.isEmpty(diffDimDisMap )) {
            List<LogDimDis> add = (List<LogDimDis>) diffDimDisMap.get("add");
            List<LogDimDis> del = (List<LogDimDis>) diffDimDisMap.get("del");
            if (CollectionUtils.isEmpty(add) && CollectionUtils.isEmpty(del)) {
                wrapFeedBack(true,"successNotice",save_ok,3000);
                return;
            }
            Long uId = (Long) u.getPkValue();
            // 清除缓存
            reloadCache(uId);
            // 关闭目标用户权限已经打开的授权页。
            PermCommonUtil.cancelShowForm(Collections.singletonList(uId), null, false);
            //记录日志
            Map<String, Object> logMap = new HashMap<>(2);
            logMap.put("langStr", RequestContext.get().getLang().name());
            // Here diffDimDisMap is already known to be non-empty, so the stored value is the diff
            // itself.
            logMap.put("diffDimDisMap", CollectionUtils.isEmpty(diffDimDisMap) ? new HashMap<>(1) : diffDimDisMap);
            String userName = u.getString("name");
            String userNumber = u.getString("number");
            String opbtn = ConstantsHelper.getSave();
            if (enablePermLog) {
                save2PermLog("baritem_save", opbtn, String.valueOf(uId), userNumber, userName, logMap, params);
            }
            wrapFeedBack(true,"successNotice",save_ok,3000);
            return;
        }
        wrapFeedBack(true,"successNotice",save_ok,3000);
    }

    /**
     * 保存日志
     * @param op
     * @param opbtn
     * @param opItemId
     * @param opItemNumber
     * @param opItemName
     * @param diffLogMap
     * @param params
     */
    private void save2PermLog(String op, String opbtn, String opItemId, String opItemNumber, String opItemName, Map<String, Object> diffLogMap,Map<String, Object> params){
        // Every exception is logged and swallowed, so a logging failure cannot undo permissions
        // that were already saved.
        try {
            String appId = (String) params.get("appId");
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
            String formNum = (String) params.get("formNum");
            Map<String, Object> map = new HashMap<>(20);
            // Builds one log row; the busi_from and busi_type fields fall back to empty strings
            // when the busi type "userdirect_disfun_save" is not found.
            map.put("number", PermLogUtil.getPermLogFnumber());
            PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("userdirect_disfun_save");
            map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
            map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", BizAppServiceHelp.getAppIdByFormNum(formNum));
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.task.UserAssignDisFunTask.save2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);
            // The diff map, with its language, is serialised to JSON with Jackson and then
            // compressed before being stored.
            map.put("diff_content", StrUtil.compress(new ObjectMapper().writeValueAsString(diffLogMap)));
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            // The single row is wrapped as a PERM-type log entry and handed to BDLogHelper.
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            logger.error("UserAssignDisFunTask.save2PermLog error, opItemNumber:{}", opItemNumber, e);
        }
    }

    /**
     * Builds the worker for one grid row: it reads that row's disabled items from the trees and
     * turns them into unsaved perm_disfunperm records.
     */
    private Callable<Map<String, Object>> wrapParamCallable(final Long userId, final String appNum, final Map<String, String> nodeIdAndNameMap, final Long curDimObjId, final Object includeSubOrg, final String curCtrlTypeEntityNum, final TreeView allFuncPermTreeView, final TreeView disablePermTreeView, final PermPageCacheUtil permPageCacheUtil, Set<Long> disfunMayChangedDimIdSet,String dimObjName, final int i, boolean isSingleOrg){
        return new Callable<Map<String, Object>>() {
            @Override
            public Map<String, Object> call() throws Exception {
                // Defaults are an empty list and an empty message, so the collector adds nothing
                // and raises no error unless they are replaced below.
                Map<String, Object> map = new HashMap<>(3);
                map.put("forSaveObjs",new ArrayList<DynamicObject>(1));
                map.put("busiCheckMsg","");
                try {
                    Set<String> tempDimObjIds = new HashSet<>();
                    // The tree util is filtered to this one dimension id, so it returns only this
                    // row's items.
                    tempDimObjIds.add(curDimObjId.toString());
                    //参数： [界面所有菜单树、禁权菜单树、过滤Id、应用Id、实体、主键Id、设置树的显示方式、类型参数]
                    UserFuncPermTreeUtil util = new UserFuncPermTreeUtil(allFuncPermTreeView, new TreeView[]{disablePermTreeView},
                            tempDimObjIds, appNum, curCtrlTypeEntityNum, -1L, true, new Object[]{permPageCacheUtil, nodeIdAndNameMap});

                    List<Map<String, String>> disPermInfoList = util.getCurPermData();

                    // No disabled items: single-org types drop the row silently; otherwise a
                    // message uses the 1-based row number, so i = 0 reads "row 1".
                    if(CollectionUtils.isEmpty(disPermInfoList)){
                        //单组织组丢弃
                        if(isSingleOrg){
                            return map;
                        }
                        String info = String.format(ResManager.loadKDString("第%1$s行的 %2$s 未设置禁用权限。","UserAssignDisFunTask_11","bos-permission-formplugin"),
                                String.valueOf(i + 1),
                                dimObjName);
                        map.put("busiCheckMsg",info);
                        return map;
                    }
                    int disSize = disPermInfoList.size();
                    List<DynamicObject> forSaveObjs = new ArrayList<>(disSize);
                    for (Map<String, String> data : disPermInfoList) {
                        //只记录发生改变的
                        if(!disfunMayChangedDimIdSet.contains(curDimObjId)){
                            continue;
                        }
                        // One record per disabled permission item, keyed by user, dimension id,
                        // app, entity and permission item, with source "2".
                        DynamicObject disPermObj = BusinessDataServiceHelper.newDynamicObject("perm_disfunperm");
                        disPermObj.set("user", userId);
                        disPermObj.set("org", curDimObjId);
                        disPermObj.set("bizapp", data.get("appId"));
                        disPermObj.set("entitytype", data.get("entityNumber"));
                        disPermObj.set("permitem", data.get("permItemId"));
                        disPermObj.set("dimtype", curCtrlTypeEntityNum);
                        disPermObj.set("source","2");
                        disPermObj.set("includesuborg",includeSubOrg);
                        forSaveObjs.add(disPermObj);
                    }
                    map.put("forSaveObjs",forSaveObjs);
                    return map;
                }catch (Exception e){
                    logger.error("UserAssignDisFunTask.wrapParamCallable error.",e);
                    // Rethrown so the collector's get fails and the whole save stops.
                    throw new KDBizException(new ErrorCode("0",e.getMessage()));
                }

            }
        };
    }

    private void saveDisFun2DB(Set<Long> disfunMayChangedDimIdSet,Long userId, String curCtrlTypeEntityNum, List<DynamicObject> forSaveObjs){
        // TX.required joins or opens a transaction; on failure it is marked for rollback and the
        // error is rethrown to the pooled write.
        try (TXHandle h = TX.required()) {
            try {
                // Every stored record of this user and dimension type for an edited id is deleted,
                // and the edited rows are rebuilt only from forSaveObjs, so an edited row with no
                // records ends up empty.
                if (!CollectionUtils.isEmpty(disfunMayChangedDimIdSet)) {
                    List<String> disfunMayChangedDimIdList = disfunMayChangedDimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
                    DB.execute(DBRoute.permission, "delete from t_perm_disfunperm where fuserid = ? and forgid in(" + String.join(",", disfunMayChangedDimIdList) + ") and fdimtype = ? ", new Object[]{userId, curCtrlTypeEntityNum });
                }
                if(!CollectionUtils.isEmpty(forSaveObjs)) {
                    int size = forSaveObjs.size();
                    List<Object[]> paramList = new ArrayList<>(size);
                    // One generated id per record; index walks the id array in step with the list.
                    String[] ids = DB.genStringIds("t_perm_disfunperm",size);
                    int index = 0;
                    for(DynamicObject objs : forSaveObjs){
                        // The order matches the nine placeholders: app, permission item, entity,
                        // dimension id, user, include-sub flag, dimension type, source, then id;
                        // role, ffrom and fentryid are fixed in the SQL.
                        paramList.add(new Object[]{objs.get("bizapp"),objs.get("permitem"),
                                objs.get("entitytype"),objs.get("org"),
                                objs.get("user"),objs.get("includesuborg"),
                                objs.get("dimtype"),objs.get("source"),
                                ids[index++]});
                    }
                    String sql = "insert into t_perm_disfunperm(fbizroleid,fbizappid,fpermitemid,fentitytypeid,forgid,fuserid,fisincludesuborg,fdimtype,fsource,ffrom,fentryid,fid) values (0,?,?,?,?,?,?,?,?,0,' ',?)";
                    SqlUtil.syncInsert(paramList, sql, null, DBRoute.basedata, true);
                }
            } catch (Exception e) {
                logger.error("UserAssignDisFunTask.saveDisFun2DB tx error", e);
                h.markRollback();
                throw new KDBizException(new ErrorCode("0", e.getMessage()));
            }
        }
    }

    protected void reloadCache(Long userId) {
        // Clears all caches through CacheMrg, whatever userId is passed.
        CacheMrg.clearAllCache();
    }

    /**
     * 获取存在影子页面中的nodeIdAndNameMap
     */
    private final Map<String, String> getNodeIdAndNameMap(PermPageCacheUtil permPageCacheUtil) {
        // Reads the tree node map cached on the page.
        Map<String, String> map = null;
        String nodeIdAndNameMap = permPageCacheUtil.get("nodeIdAndNameMap");
        // When absent, an empty map is stored as JSON so later reads find a value; otherwise the
        // JSON is parsed back into a map.
        if(StringUtils.isEmpty(nodeIdAndNameMap)){
            map = new HashMap<>();
            permPageCacheUtil.put("nodeIdAndNameMap", SerializationUtils.toJsonString(map));
        }else{
            map = SerializationUtils.fromJsonString(nodeIdAndNameMap, Map.class);
        }
        return map;
    }

    private void clearDisFunMayChangedDimId(String pageId) {
        String type = CacheMrg.getType4UserDirectDisFunPerm();
        // For page id "p1" the key is "disfunMayChangedDimId_p1", under the cache type for user
        // direct disabled permissions.
        String key = DISFUN_MAY_CHANGED_DIMID + "_" + pageId;
        CacheMrg.clearCache(type, key);
    }

    /**
     * 数据存储进度
     */
    private int dataSavingProgress(int progress, int target) {
        String desc = ResManager.loadKDString("数据存储进行中，请稍后...", "UserAssignDisFunTask_12", "bos-permission-formplugin");
        // Progress stays below target, so the polling loop ends only through the future's
        // result.
        progress = (progress < target - 1) ? (progress + 1) : progress;
        // The bumped value is returned so the polling loop keeps track of it.
        feedbackProgress(progress, desc, null);
        return progress;
    }

    /**
     * 封装异步任务反馈java对象
     * @param success
     * @param msgType
     * @param msg
     * @param showTime
     */
    private void wrapFeedBack(boolean success,String msgType,String msg,Integer showTime){
        HashMap<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("msgType",msgType);
        result.put("msg",msg);
        // Only success notices pass a showTime (3000); error notices pass null, so the key is left
        // out.
        if(null != showTime){
            result.put("showTime",showTime);
        }
        feedbackCustomdata(result);
    }
}
