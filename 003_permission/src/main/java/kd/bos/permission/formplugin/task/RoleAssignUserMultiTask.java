/*
 * Runs a background save of one role's user assignments as they were edited on a form page.
 * execute reports progress and calls dealMainBusi. dealMainBusi reads the role and the page cache
 * of the form named by params "pageId", then builds SQL text and parameter batches for rows
 * deleted outside the loaded pages and for rows inserted, updated or deleted among the loaded
 * ones. It submits the save to a single-thread pool and polls it while feeding back progress.
 * Inside the pooled job, save2DB writes every batch plus the batch-add data under one TX handle;
 * when permission logging is on, before and after snapshots of the role's rows produce a diff that
 * busiAfterSave uses for cache clearing, license assignment and a log entry. The page cache is the
 * shared state, and results reach the caller only through feedbackProgress and the map built by
 * wrapFeedBack.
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
import kd.bos.permission.cache.helper.OrgUserHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.model.perm.DimUserEdit;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * Instances keep no fields of their own; every field below is static and shared by all runs of the
 * task in the JVM.
 */
public class RoleAssignUserMultiTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(RoleAssignUserMultiTask.class);
    /**
     * A fixed pool of one thread shared by all instances, so saves submitted by concurrent runs
     * queue one behind another instead of running in parallel.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("RoleAssignUserMultiTask", 1);
    /**
     * Resource project name passed to ResManager.loadKDString when looking up localized messages;
     * some calls pass the same literal directly instead.
     */
    private static String systemTypeFormplugin = "bos-permission-formplugin";

    /**
     * Property key of the role field read from the form's data model, both here and again inside
     * save2DB.
     */
    private static final String ROLE = "role";
    // 单据中需要记录的属性
    private static final String PGCACHE_NOTLOADEDBUTDEL_LEFTIDS = "pgcache_notLoadedButDel_LeftIds";// 界面上本次被删除且原始指定用户下未分页加载的数据
    /**
     * The cached value is a JSON map whose values are each a JSON array of DimUserEdit records,
     * read through getLoadedAndModifiedDataMap.
     */
    private static final String PGCACHE_LOADEDANDMODIFIEDDATAMAP = "pgcache_loadedAndModifiedDataMap";// 界面上做过增删改的原始加载数据
    /**
     * The cached value is a JSON map from "$"-joined id keys to lists of strings; it is read
     * twice, once for the size check in dealMainBusi and once by saveBatchAddData.
     */
    private static final String PGCACHE_BATCHADDDATAMAP = "pgcache_batchAddDataMap";// 批量增加的数据
    /**
     * Stored as text and read with Boolean.parseBoolean, so a missing value counts as false when
     * the log business type is chosen.
     */
    private static final String PGCACHE_ISLEFTDIM = "pgcache_isleftdim";// 是否按照用户分配
    private static final String PGCACHE_DIMTABKEYS = "pgcache_dimtabkeys";// 界面分录标识

    /**
     * End time written into every batch-added row; handleInsertParamListAndSave parses it with the
     * pattern yyyy-MM-dd HH:mm:ss.
     */
    private static final String ENDTIMECONST = "2999-12-31 23:59:59";

    /**
     * Reports progress 0, runs the whole save, and on success reports 98. Any exception from
     * dealMainBusi is logged and turned into an error feedback instead of being rethrown, so the
     * task returns normally either way.
     */
    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        String desc = ResManager.loadKDString("\u5df2\u7ecf\u8fdb\u5165\u4efb\u52a1\u6267\u884c\u73af\u8282\uff0c\u5f00\u59cb\u6267\u884c\u4efb\u52a1", "RoleAssignUserMultiTask_0", systemTypeFormplugin);
        feedbackProgress(0, desc, null);
        try {
            dealMainBusi(params);
            desc = ResManager.loadKDString("\u64cd\u4f5c\u5904\u7406\u5b8c\u6bd5\uff0c\u8bf7\u7b49\u5f85\u9875\u9762\u52a0\u8f7d...", "RoleAssignUserMultiTask_1", systemTypeFormplugin);
            // 98 is also the target that cycle2GetDataSaveProgress polls up to, so the bar does
            // not move backwards here.
            feedbackProgress(98, desc, null);
        } catch (Exception e) {
            log.error("RoleAssignUserMultiTask.execute error", e);
            // The message is the localized prefix followed by the exception message; no showTime
            // is passed, so wrapFeedBack leaves that key out.
            wrapFeedBack(false, "errorNotice", ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\u6216\u7ec8\u6b62\u64cd\u4f5c:", "RoleAssignUserMultiTask_2", systemTypeFormplugin) + e.getMessage(), null);
        }
    }

    /**
     * 处理分配用户的主流程逻辑
     * 
     * @param params
     */
    private void dealMainBusi(Map<String, Object> params) {
        // The whole body, including the wait on the pooled save, sits in this try, so any failure
        // leaves as a KDBizException with code "0" that carries the original message.
        try {
            String pageId = (String)params.get("pageId");
            // The view is fetched without plugins from the current session by the page id the
            // caller put into params; save2DB looks the same page up again by this id.
            IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
            IDataModel dataModel = view.getModel();
            DynamicObject role = (DynamicObject)dataModel.getValue(ROLE);
            // A missing role ends the run with an error notice and no exception, so execute still
            // goes on to report progress 98 afterwards.
            if (null == role) {
                wrapFeedBack(false, "errorNotice", ResManager.loadKDString("\u8bf7\u9009\u62e9\u89d2\u8272", "RoleAssignUserMultiTask_3", systemTypeFormplugin), null);
                return;
            }
            String roleId = role.getString("id");
            // 5, 15 and 25 are fixed milestones rather than measured progress; the last value is
            // the starting point handed to the polling loop.
            int progress = 5;
            feedbackProgress(progress, ResManager.loadKDString("\u754c\u9762\u6570\u636e\u83b7\u53d6\u5b8c\u6bd5\uff0c\u51c6\u5907\u8fdb\u884c\u89e3\u6790...", "RoleAssignUserMultiTask_4", systemTypeFormplugin), null);
            // 待删除数据，分页加载后，被未加载分页的所有分页数据删除的处理逻辑
            Map<String, Object> notLoadedButDelDataParamMap = getNotLoadedButDelDataParam(roleId, view, pageId);
            progress = 15;
            feedbackProgress(progress, ResManager.loadKDString("\u754c\u9762\u4fe1\u606f\u89e3\u6790\u4e2d...", "RoleAssignUserMultiTask_5", systemTypeFormplugin), null);
            // 初次加载的数据，编辑、新增（未批量增加的）、删除这三种操作的处理逻辑
            Map<String, Object> loadedAndModifiedDataParamMap = getLoadedAndModifiedDataParam(roleId, view, pageId);// 对保存有逻辑影响的数据已经映射
            progress = 25;
            feedbackProgress(progress, ResManager.loadKDString("\u754c\u9762\u4fe1\u606f\u89e3\u6790\u4e2d...", "RoleAssignUserMultiTask_5", systemTypeFormplugin), null);
            // These sets collect ids that appear only in the batch-add map, so the before and
            // after log snapshots also cover rows that batch add writes; they stay empty when
            // permission logging is off.
            Set<String> dimType4log = new HashSet<>(8);
            Set<Long> dimId4log = new HashSet<>(8);
            Set<Long> userId4log = new HashSet<>(8);
            // rightData：key=dimType$dimId1$dimId2$......$dimIdN，value=userIdList
            // leftData：key=user$user1Id$user2Id$......$userNId，value=dimType$dimId列表，方便后面知道是哪个权限类型的分页签内增加的数据
            if (PermCommonUtil.isEnablePermLog()) {
                String jsonMap = view.getPageCache().get(PGCACHE_BATCHADDDATAMAP);
                if (null != jsonMap && !StringUtils.isEmpty(jsonMap)) {
                    Map<String, List<String>> batchAddDataMap = SerializationUtils.fromJsonString(jsonMap, Map.class);
                    if (null != batchAddDataMap && !batchAddDataMap.isEmpty()) {
                        // count estimates how many rows batch add will write: for each entry, the
                        // number of ids in the key times the size of its value list, summed over
                        // entries. Example: key "user$11$12$13" with a 4-element list adds 3 × 4 =
                        // 12.
                        int count = 0;
                        int maxCount = 1000000;// 批量增加的数据过大时将导致分配失败，提示用户减少
                        for (Map.Entry<String, List<String>> entry : batchAddDataMap.entrySet()) {
                            String key = entry.getKey();
                            List<String> value = entry.getValue();
                            int valueCount = null != value ? value.size() : 0;
                            // Keys containing "user$" are user-side entries whose values are
                            // dimType$dimId strings; every other key starts with a dimension type
                            // followed by dimension ids.
                            if (key.contains("user$")) {// 用户分配
                                String[] userSplit = key.split("\\$");
                                // split drops trailing empty strings, so a key made only of
                                // separators yields an empty array and is skipped.
                                if (userSplit.length == 0) {
                                    continue;
                                }
                                // Index 0 holds the "user" marker, so the number of user ids is
                                // the array length minus one.
                                int userCount = userSplit.length - 1;
                                count += userCount * valueCount;
                                // 构造查询条件（userId组）
                                for (int i = 1; i < userSplit.length; i++) {
                                    userCount++;
                                    String userId = userSplit[i];
                                    // A non-numeric id makes Long.valueOf throw
                                    // NumberFormatException, which the outer catch turns into a
                                    // KDBizException.
                                    userId4log.add(Long.valueOf(userId));
                                }
                            } else {// 权限分配
                                String[] dimSplit = key.split("\\$");
                                if (dimSplit.length == 0) {
                                    continue;
                                }
                                // Index 0 holds the dimension type, so the number of dimension ids
                                // is the array length minus one.
                                int dimCount = dimSplit.length - 1;
                                count += dimCount * valueCount;
                                // 构造查询条件
                                // 数据过滤条件：dimType，根据key获取，对应key第一个子串
                                String dimType = dimSplit[0];
                                dimType4log.add(dimType);
                                for (int i = 1; i < dimSplit.length; i++) {
                                    Long dimId = Long.valueOf(dimSplit[i]);
                                    dimId4log.add(dimId);
                                }
                            }
                            // The limit is checked after each entry, so the run stops as soon as
                            // the running total passes one million, before later entries are read
                            // and before anything is written.
                            if (count > maxCount) {
                                throw new KDBizException(
                                    ResManager.loadKDString("\u5f53\u524d\u5206\u914d\u6570\u636e\u91cf\u8f83\u5927\uff0c\u5efa\u8bae\u51cf\u5c11\u5206\u914d\u91cf\u6216\u8bbe\u7f6e\u201c\u5206\u914d\u7ec4\u7ec7\u53ca\u4e0b\u7ea7\u201d\u3002", "RoleAssignUserMultiTask_6", "bos-permission-formplugin"));
                            }
                        }
                    }
                }
            }

            // A stop request is checked only once, after parsing and before the save is submitted;
            // nothing checks it again while the save runs.
            if (isStop()) {
                stop();
            }

            // The save runs on the shared pool thread while this thread polls it; the job reads
            // the two parameter maps and the three log sets built above, which this thread does
            // not touch after submitting.
            Future<Object> saveDataFuture = pool.submit(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // The log sets are merged into the sets held by notLoadedButDelDataParamMap in
                    // place, so those sets end up holding the union of all three sources.
                    Set<String> dimTypeForlogSet = (Set<String>)notLoadedButDelDataParamMap.get("dimTypeForlogSet");// 日志比对用的权限类型
                    dimTypeForlogSet.addAll((Set<String>)loadedAndModifiedDataParamMap.get("dimTypeForlogSet"));
                    dimTypeForlogSet.addAll(dimType4log);
                    Set<Long> dimIdForlogSet = (Set<Long>)notLoadedButDelDataParamMap.get("dimIdForlogSet");// 日志比对用的权限id
                    dimIdForlogSet.addAll((Set<Long>)loadedAndModifiedDataParamMap.get("dimIdForlogSet"));
                    dimIdForlogSet.addAll(dimId4log);
                    Set<Long> userIdForlogSet = (Set<Long>)notLoadedButDelDataParamMap.get("userIdForlogSet");// 日志比对用的用户id
                    userIdForlogSet.addAll((Set<Long>)loadedAndModifiedDataParamMap.get("userIdForlogSet"));
                    userIdForlogSet.addAll(userId4log);

                    List<PermUserRole> preList = new ArrayList<PermUserRole>(10);
                    List<PermUserRole> afterList = new ArrayList<PermUserRole>(10);
                    Map<String, Object> diffMap = new HashMap<String, Object>(8);
                    // With logging on, the role's rows that match the merged types, ids and users
                    // are read before and after the save, and logCompareMutiThread turns the two
                    // lists into the diff that busiAfterSave reads under "del" and "add". With
                    // logging off, diffMap stays empty, and busiAfterSave then treats no user as
                    // changed.
                    if (PermCommonUtil.isEnablePermLog()) {
                        // 此时分配数据尚未入库
                        preList = OrgUserHelper.getPURList(Sets.newHashSet(roleId), null, userIdForlogSet, dimIdForlogSet, dimTypeForlogSet, true);
                        save2DB(notLoadedButDelDataParamMap, loadedAndModifiedDataParamMap, pageId);
                        // 以下这些逻辑的目的就是要获取到界面上分配完成的具体内容
                        // 此时分配数据已入库
                        afterList = OrgUserHelper.getPURList(Sets.newHashSet(roleId), null, userIdForlogSet, dimIdForlogSet, dimTypeForlogSet, true);
                        diffMap = PermUserRole.logCompareMutiThread(preList, afterList);
                    } else {
                        save2DB(notLoadedButDelDataParamMap, loadedAndModifiedDataParamMap, pageId);
                    }
                    busiAfterSave(roleId, diffMap, params);
                    // 1 is the completion marker that cycle2GetDataSaveProgress checks for.
                    return 1;
                }
            });
            // Returns once progress reaches 98 and the save has ended; an exception thrown by the
            // save surfaces here as ExecutionException and is caught below.
            cycle2GetDataSaveProgress(progress, saveDataFuture, 98);// 等待结果
        } catch (Exception e) {
            log.error("RoleAssignUserMultiTask.dealMainBusi error", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }

    }

    /**
     * 数据入库后续业务操作
     * 
     * @param roleId 角色id
     * @param diffMap 缓存差异化分析结果
     * @param params 常规参数
     * @throws Exception
     */
    private void busiAfterSave(String roleId, Map<String, Object> diffMap, Map<String, Object> params) throws Exception {

        // 执行cancelshowform
        Set<Long> changedUserIdSet = new HashSet<>(1);
        Set<Long> lisenceUserIdSet = new HashSet<>(1);// 存入的添加的用户有可能是别的角色没有的用户，同时可能有用户权限变更的
        // Both lists start empty so the log condition further down holds up when diffMap is empty.
        List<PermUserRole> delList = new LinkedList<>();
        List<PermUserRole> addList = new LinkedList<>();
        // Changed users are the union of user ids in the "del" and "add" lists, while only users
        // in "add" are passed on for license assignment.
        if (!CollectionUtils.isEmpty(diffMap)) {
            delList = (List<PermUserRole>)diffMap.get("del");
            addList = (List<PermUserRole>)diffMap.get("add");
            Set<Long> addUserIdSet = addList.stream().map(PermUserRole::getFuserid).collect(Collectors.toSet());
            changedUserIdSet.addAll(delList.stream().map(PermUserRole::getFuserid).collect(Collectors.toSet()));
            changedUserIdSet.addAll(addUserIdSet);
            lisenceUserIdSet.addAll(addUserIdSet);
        }
        // 调整过权限的人才需要做清缓存、执行cancelshowform
        if (!CollectionUtils.isEmpty(changedUserIdSet)) {
            // 1、clear cache
            UserHasPermOrgCache.clearUserLoginOrgs(changedUserIdSet);
            // 2、执行cancelshowform
            // 2.1 获取新数据规则的appid and number值
            LogNewDataRuleWrapper newDataRule =
                PermRoleLogHelper.getNewDataRule(roleId, RequestContext.get().getLang().toString());
            // The entity list of the role's new data rules, built for the current language, is
            // passed to cancelShowForm together with the changed users.
            List<Map<String, String>> newDRAppEntityList = newDataRule.getNewDRAppEntityList();
            // 2.2 执行cancelshowform
            PermCommonUtil.cancelShowForm(new ArrayList<Long>(changedUserIdSet), newDRAppEntityList, false);
        }
        // 3、addUser2license
        Map<String, List<String>> appEntity = PermissionServiceHelper.getAppEntityByRoleSet(Sets.newHashSet(roleId));
        // This runs on every save, even when lisenceUserIdSet is empty, using the apps and
        // entities mapped to this role.
        LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<>(lisenceUserIdSet), appEntity);

        // 4、commRoleAssignUserMulti2PermLog
        // 无缓存变更的情况不记录日志
        if (PermCommonUtil.isEnablePermLog() && !CollectionUtils.isEmpty(diffMap)
            && (!CollectionUtils.isEmpty(delList) || !CollectionUtils.isEmpty(addList))) {
            // diffMap的主要作用是记录变更，在权限日志中使用，需要塞入langStr变量，在完成权限日志后不能执行clear
            String opbtn = ConstantsHelper.getSave();
            // The language name is put into diffMap before it is serialized with Jackson and
            // compressed, so the log content carries it under "langStr".
            diffMap.put("langStr", RequestContext.get().getLang().name());
            commRoleAssignUserMulti2PermLog("baritem_save", opbtn,
                StrUtil.compress(new ObjectMapper().writeValueAsString(diffMap)), params);
        }
        // 清除全部权限缓存
        PermissionServiceHelper.clearAllCache();

        // The unassigned-type warning is worked out only when isSingleOrg("bos_org") returns
        // false; otherwise the plain success notice is sent.
        if (!PermFormCommonUtil.isSingleOrg("bos_org")) {
            // 检查分配了方案结构的类型，是否与角色本身的权限类型相符合，不符合提示“存在未授权的权限类型”
            Set<String> roleIdSet = new HashSet<>(1);
            roleIdSet.add(roleId);
            // Dimension types configured on the role, keyed by role id; the entry can be null,
            // which the next check handles.
            Map<String, Set<String>> roleDimTypeSetMap = PermRoleHelper.getRoleDimTypeSetMap(roleIdSet, false, true);
            Set<String> roleHasDimTypes = roleDimTypeSetMap.get(roleId);
            // 跳过roleHasDimTypes为空的情况
            if (roleHasDimTypes != null && !roleHasDimTypes.isEmpty()) {
                // 获取用户在数据库中拥有的方案结构类型的授权，为界面上刚分配完的数据授权
                // 其中ct.fsystreefilter = '1'表示为使用树过滤器了，其他类型值表示没用树过滤器
                String sql =
                    "select distinct ur.fdimtype from t_perm_userrole ur join t_perm_ctrltype ct on (ur.fdimtype = ct.fbizobjectid and ct.fsystreefilter = '1') where ur.froleid = ?";
                // Types actually assigned to this role in t_perm_userrole, limited to control
                // types whose fsystreefilter is '1'; removing them from the role's types leaves
                // the ones still unassigned.
                List<String> roleAssignDimTypes =
                    DB.query(DBRoute.permission, sql, new Object[] {roleId}, resultSet -> {
                        List<String> result = new ArrayList<>(10);
                        while (resultSet.next()) {
                            result.add(resultSet.getString("fdimtype"));
                        }
                        return result;
                    });
                // 移除已分配的权限类型
                roleAssignDimTypes.forEach(roleHasDimTypes::remove);
                // roleHasDimTypes里应该已经没有用户类型了，无须判断，加了也无影响
                roleHasDimTypes.remove("bos_objecttype");
                // 现在roleHasDimTypes里面就是未授权的权限类型
                if (!roleHasDimTypes.isEmpty()) {
                    // Each name is wrapped in quote characters and followed by a separator
                    // character; deleteCharAt then drops the final separator.
                    StringBuilder dontAssignDimType = new StringBuilder();
                    DynamicObjectCollection dimTypeObjCol = QueryServiceHelper.query("perm_ctrltype",
                        "name", new QFilter[] {new QFilter("bizobjectid", "in", roleHasDimTypes)});
                    for (DynamicObject dimTypeObj : dimTypeObjCol) {
                        dontAssignDimType.append("\u201c").append(dimTypeObj.getString("name")).append("\u201d\uff0c");
                    }
                    // If perm_ctrltype returns no names, the builder stays empty and the code
                    // falls through to the plain success notice.
                    if (dontAssignDimType.length() != 0) {
                        dontAssignDimType.deleteCharAt(dontAssignDimType.length() - 1);// 去除最后的逗号
                        // Success with a warning, using showTime 8000; the return that follows
                        // makes sure only one notice is sent.
                        wrapFeedBack(true, "successNotice",
                            ResManager
                                .loadKDString("\u4fdd\u5b58\u6210\u529f\u3002\u5b58\u5728\u672a\u6388\u6743\u7684\u6743\u9650\u7c7b\u578b\uff1a%s\u3002\u5982\u4e0d\u6388\u6743\u5219\u4f1a\u5f71\u54cd\u6743\u9650\u7c7b\u578b\u5bf9\u5e94\u5185\u5bb9\u4e0d\u53ef\u4f7f\u7528\uff0c\u8bf7\u5173\u6ce8\u3002",
                                    "RoleAssignUserMultiTask_7", "bos-permission-formplugin", dontAssignDimType.toString()),
                            8000);
                        return;// 方案结构未分配时不需要展示保存成功
                    }
                }
            }
        }
        // Default success notice with showTime 3000, reached when no unassigned types remain or
        // the check was skipped.
        wrapFeedBack(true, "successNotice", ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "RoleAssignUserMultiTask_8", "bos-permission-formplugin"),
            3000);
    }

    /**
     * 权限日志埋点
     * {"langStr":"zh_CN","res":[{"userId":xx,"cancel":[],"add":[]}]}
     *
     * @param op 按钮标识
     * @param opbtn 按钮名称
     * @param diffContent 差异变化内容
     * @param params 常规参数
     */
    private void commRoleAssignUserMulti2PermLog(String op, String opbtn, String diffContent,
        Map<String, Object> params) {
        // Read outside the try so the catch block can include it in the error log.
        String opItemNumber = (String)params.get("roleNumber");

        try {
            // Role and request fields come from params supplied by the caller; oper_id and
            // oper_org_id must be present because toString is called on them. Any exception inside
            // this try is logged and swallowed, so a logging failure does not fail the save.
            String opItemId = (String)params.get("roleId");
            String opItemName = (String)params.get("roleName");
            String appId = (String)params.get("appId");
            String formNum = (String)params.get("formNum");
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
            String pageId = (String)params.get("pageId");
            IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
            // true selects the "common_role_assignorguser" business type; any other value selects
            // "common_role_assignuserorg".
            boolean isLeftDim = Boolean.parseBoolean(view.getPageCache().get(PGCACHE_ISLEFTDIM));
            // 组装必须的日志字段
            Map<String, Object> map = new HashMap<>(20);
            map.put("number", PermLogUtil.getPermLogFnumber());
            map.put("busi_from", kd.bos.permission.log.helper.ConstantsHelper.getCommonRoleAssignorguserBusifrom(formNum));
            PermLogBusiType permLogBusiType = null;
            if (isLeftDim) {
                permLogBusiType = PermLogService.getPermLogBusiType("common_role_assignorguser");
            } else {
                permLogBusiType = PermLogService.getPermLogBusiType("common_role_assignuserorg");
            }
            // An empty string is stored when no business type is found.
            map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", BizAppServiceHelp.getAppIdByFormNum(formNum));
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method",
                "kd.bos.permission.formplugin.task.RoleAssignUserMultiTask.commRoleAssignUserMulti2PermLog");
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

            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            // All fields go into a one-record list that is wrapped as a PERM-type log and handed
            // to BDLogHelper.
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            log.error("RoleAssignUserMultiTask.commRoleAssignUserMulti2PermLog error, opItemNumber:{}", opItemNumber, e);
        }
    }

    /**
     * 因需要异步处理，所以写成静态
     * 
     * @param notLoadedButDelDataParamMap 待删除数据，分页加载后，被未加载分页的所有分页数据删除的处理逻辑
     * @param loadedAndModifiedDataParamMap 初次加载的数据，编辑、新增（未批量增加的）、删除这三种操作的处理逻辑
     * @param pageId 界面标识
     */
    private static void save2DB(Map<String, Object> notLoadedButDelDataParamMap,
        Map<String, Object> loadedAndModifiedDataParamMap, String pageId) {
        // Every write below runs inside the TX.required handle; on any exception the handle is
        // marked for rollback before the error is rethrown as a KDBizException.
        try (TXHandle txHandle = TX.required();) {
            try {
                // Rows deleted outside the loaded pages are removed first. The list form, which
                // deletes by user ids, takes precedence; the SqlBuilder form, which deletes by
                // fid, runs only when that list is empty.
                List<Object[]> notLoadedButDelDataParamList =
                    (List<Object[]>)notLoadedButDelDataParamMap.get("deleteParamList");
                if (!notLoadedButDelDataParamList.isEmpty()) {
                    String notLoadedButDelDataSql = (String)notLoadedButDelDataParamMap.get("deleteSql");
                    DB.executeBatch(DBRoute.permission, notLoadedButDelDataSql, notLoadedButDelDataParamList);
                } else if (notLoadedButDelDataParamMap.get("deleteSqlBuilder") != null) {
                    DB.execute(DBRoute.permission, (SqlBuilder)notLoadedButDelDataParamMap.get("deleteSqlBuilder"));
                }

                // getLoadedAndModifiedDataParam always puts all three lists into its map, so the
                // isEmpty checks simply skip statements that have no rows.
                List<Object[]> insertParamList = (List<Object[]>)loadedAndModifiedDataParamMap.get("insertParamList");
                if (!insertParamList.isEmpty()) {
                    String insertSql = (String)loadedAndModifiedDataParamMap.get("insertSql");
                    DB.executeBatch(DBRoute.permission, insertSql, insertParamList);
                }

                List<Object[]> updateParamList = (List<Object[]>)loadedAndModifiedDataParamMap.get("updateParamList");
                if (!updateParamList.isEmpty()) {
                    String updateSql = (String)loadedAndModifiedDataParamMap.get("updateSql");
                    DB.executeBatch(DBRoute.permission, updateSql, updateParamList);
                }

                List<Object[]> deleteParamList = (List<Object[]>)loadedAndModifiedDataParamMap.get("deleteParamList");
                if (!deleteParamList.isEmpty()) {
                    String deleteSql = (String)loadedAndModifiedDataParamMap.get("deleteSql");
                    DB.executeBatch(DBRoute.permission, deleteSql, deleteParamList);
                }

                // The role is looked up again from the page so this static method needs nothing
                // but the page id.
                IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
                IDataModel dataModel = view.getModel();
                DynamicObject role = (DynamicObject)dataModel.getValue(ROLE);
                String roleId = role.getString("id");
                // Batch-added data is written last and inside the same try, so a failure there
                // also marks the rollback.
                saveBatchAddData(roleId, view);
            } catch (Exception e) {
                txHandle.markRollback();
                log.error("RoleAssignUserMultiTask.save2DB error", e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()));
            }
        }
    }

    /**
     * 将批量增加的数据入库
     * 
     * @param roleId
     * @param view
     */
    private static void saveBatchAddData(String roleId, IFormView view) {
        // rightData：key=dimType$dimId1$dimId2$......$dimIdN，value=userIdList
        // leftData：key=user$user1Id$user2Id$......$userNId，value=dimType$dimId列表，方便后面知道是哪个权限类型的分页签内增加的数据
        String jsonMap = view.getPageCache().get(PGCACHE_BATCHADDDATAMAP);
        // A missing or empty cache entry means nothing was batch-added.
        if (null != jsonMap && !StringUtils.isEmpty(jsonMap)) {
            Map<String, List<String>> batchAddDataMap = SerializationUtils.fromJsonString(jsonMap, Map.class);
            if (null != batchAddDataMap && !batchAddDataMap.isEmpty()) {
                for (Map.Entry<String, List<String>> entry : batchAddDataMap.entrySet()) {
                    String key = entry.getKey();
                    List<String> value = entry.getValue();
                    // Entries with a null or empty value list are skipped; keys containing "user$"
                    // go to saveUserLeft and all others to saveUserRight.
                    if (null != value && !value.isEmpty()) {
                        if (key.contains("user$")) {// 用户分配
                            saveUserLeft(roleId, key, value);
                        } else {// 权限数据分配
                            saveUserRight(roleId, key, value);
                        }
                    }
                }
            }
        }
    }

    /**
     * 按照权限分配用户的批量增加
     * 
     * @param roleId 角色id
     * @param key 权限类型和权限id
     * @param value 用户id集合
     */
    private static void saveUserRight(String roleId, String key, List<String> value) {
        // Bound on pending combinations: once the set holds more than one million, it is compared
        // with the database and flushed before more are added. After a flush the id and user sets
        // are cleared, while the type set keeps the key's single type.
        final int DELIMITER = 1000000;
        String[] dimSplit = key.split("\\$");
        if (dimSplit.length == 0) {
            return;
        }
        Set<String> queryDBDimTypeSet = new HashSet<>(8);// 查询作用于角色和用户间的所有权限类型下的数据
        Set<Long> queryDBDimIdSet = new HashSet<>(8);// 查询作用于角色和用户间的所有权限id下的数据
        Set<Long> queryDBUserIdSet = new HashSet<>(8);// 查询作用于角色和用户间的所有用户id下的数据
        Set<String> dimUserStrSet = new HashSet<>(8);
        // 数据过滤条件：dimType，根据key获取，对应key第一个子串
        String dimType = dimSplit[0];
        // The key carries a single dimension type, so this set holds exactly one entry.
        queryDBDimTypeSet.add(dimType);
        // 数据过滤条件：权限id，根据key获取，对应key从第二个开始到后面所有的值
        for (int i = 1; i < dimSplit.length; i++) {
            if (dimUserStrSet.size() > DELIMITER) {
                Set<String> dbDimUserStrSet =
                    OrgUserHelper.getDimUserStrSet(Sets.newHashSet(roleId), queryDBDimTypeSet, queryDBDimIdSet,
                        queryDBUserIdSet, false);
                Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimUserStrSet, dbDimUserStrSet);
                handleInsertParamListAndSave(roleId, dbNotExistsDimUserSet);
                dimUserStrSet.clear();
                queryDBDimIdSet.clear();
                queryDBUserIdSet.clear();
            }
            Long dimId = Long.valueOf(dimSplit[i]);
            queryDBDimIdSet.add(dimId);
            for (String v : value) {
                // Index 1 of each "$"-split value is taken as the user id; a value with no "$"
                // throws ArrayIndexOutOfBoundsException.
                String userId = v.split("\\$")[1];
                queryDBUserIdSet.add(Long.valueOf(userId));
                // Combinations are built as dimType$dimId$userId, so type T, dimension 7 and user
                // 42 give "T$7$42". Sets.difference against the database set keeps only those not
                // found there, and handleInsertParamListAndSave splits them back on "$".
                dimUserStrSet.add(dimType + "$" + dimId + "$" + userId);
            }
        }
        // 提取出需要新增至db的数据重组，dimType，dimId，userId组合，方便比对
        Set<String> dbDimUserStrSet =
            OrgUserHelper.getDimUserStrSet(Sets.newHashSet(roleId), queryDBDimTypeSet, queryDBDimIdSet, queryDBUserIdSet,
                false);
        // Final flush of whatever is left after the loop; when nothing new remains, the insert
        // helper returns at size zero.
        Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimUserStrSet, dbDimUserStrSet);
        handleInsertParamListAndSave(roleId, dbNotExistsDimUserSet);
    }

    /**
     * 按照用户分配权限的批量增加
     * 
     * @param roleId 角色id
     * @param key 用户id组合
     * @param value 权限类型和权限id集合
     */
    private static void saveUserLeft(String roleId, String key, List<String> value) {
        // Same one-million bound as saveUserRight; after a flush the id and user sets are cleared,
        // but the type set is not.
        final int DELIMITER = 1000000;
        String[] userSplit = key.split("\\$");
        if (userSplit.length == 0) {
            return;
        }
        Set<String> queryDBDimTypeSet = new HashSet<>(8);// 查询作用于角色和用户间的所有权限类型下的数据
        Set<Long> queryDBDimIdSet = new HashSet<>(8);// 查询作用于角色和用户间的所有权限id下的数据
        Set<Long> queryDBUserIdSet = new HashSet<>(8);// 查询作用于角色和用户间的所有用户id下的数据
        Set<String> dimUserStrSet = new HashSet<>(8);
        // 数据过滤条件：用户id，根据key获取，对应key从第二个开始到后面所有的值
        for (int i = 1; i < userSplit.length; i++) {
            if (dimUserStrSet.size() > DELIMITER) {
                Set<String> dbDimUserStrSet =
                    OrgUserHelper.getDimUserStrSet(Sets.newHashSet(roleId), queryDBDimTypeSet, queryDBDimIdSet,
                        queryDBUserIdSet, false);
                Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimUserStrSet, dbDimUserStrSet);
                handleInsertParamListAndSave(roleId, dbNotExistsDimUserSet);
                dimUserStrSet.clear();
                queryDBDimIdSet.clear();
                queryDBUserIdSet.clear();
            }
            String userId = userSplit[i];
            queryDBUserIdSet.add(Long.valueOf(userId));
            for (String v : value) {
                // Each value is a dimType$dimId pair, and appending the user id gives the same
                // three-part layout, so "T$7" with user 42 becomes "T$7$42".
                dimUserStrSet.add(v + "$" + userId);
                String[] split = v.split("\\$");
                queryDBDimTypeSet.add(split[0]);
                queryDBDimIdSet.add(Long.valueOf(split[1]));
            }
        }
        // 提取出需要新增至db的数据重组，dimType，dimId，userId组合，方便比对
        Set<String> dbDimUserStrSet =
            OrgUserHelper.getDimUserStrSet(Sets.newHashSet(roleId), queryDBDimTypeSet, queryDBDimIdSet, queryDBUserIdSet,
                false);
        Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimUserStrSet, dbDimUserStrSet);
        handleInsertParamListAndSave(roleId, dbNotExistsDimUserSet);
    }

    /**
     * 该数据中是传入的dimType，dimId，userId组合，区别于入库信息，方便比对获取到差异（需要新增至db的数据）
     * 
     * @param roleId
     * @param dbNotExistsDimUserSet
     */
    private static void handleInsertParamListAndSave(String roleId, Sets.SetView<String> dbNotExistsDimUserSet) {
        // The size of the difference view is computed from both sets behind it, and it also sizes
        // the id block and the parameter list.
        int size = dbNotExistsDimUserSet.size();
        if (size == 0) {
            return;
        }
        // 需要新增至db的数据重组，主键id组合集合，dimType，dimId，userId，插入方便
        // 准备定制endtime
        String[] ids = DB.genStringIds("t_perm_userrole", size);
        Date defalueEndTime = DateUtil.toDate(ENDTIMECONST, "yyyy-MM-dd HH:mm:ss");
        int index = 0;
        List<Object[]> insertParamList = new ArrayList<>(size);
        for (String dimUser : dbNotExistsDimUserSet) {
            String[] split = dimUser.split("\\$");
            // 封装信息入库
            long dimId = Long.parseLong(split[1]);
            long userId = Long.parseLong(split[2]);
            // 此处的endtime以2999-12-31替代
            // ids[index++], dimId, userId, roleId, '2', dimType, endtime
            insertParamList.add(new Object[] {ids[index++], dimId, userId, roleId, '2', split[0], defalueEndTime});
        }
        String batchAddInsertSql =
            "insert into t_perm_userrole(fid, forgid, fuserid, froleid,fsource, fdimtype,fendtime) values (?,?,?,?,?,?,?)";
        // This method has no transaction handling of its own; in the code shown it is reached only
        // through save2DB.
        DB.executeBatch(DBRoute.permission, batchAddInsertSql, insertParamList);
    }

    /**
     * 初次加载的数据，编辑、新增（未批量增加的）、删除这三种操作的处理逻辑
     * 
     * @param roleId 角色id
     * @param view 界面实例
     * @param pageId 界面标识
     * @return sql和参数
     */
    private Map<String, Object> getLoadedAndModifiedDataParam(String roleId, IFormView view, String pageId) {
        // The returned map always holds three SQL strings and three parameter lists, empty by
        // default, plus the three log sets; save2DB and the pooled job read them by these keys.
        Set<String> dimTypeForlogSet = new HashSet<>(8);// 日志比对用的权限类型
        Set<Long> dimIdForlogSet = new HashSet<>(8);// 日志比对用的权限id
        Set<Long> userIdForlogSet = new HashSet<>(8);// 日志比对用的用户id
        Map<String, Object> map = new HashMap<>(8);
        map.put("dimTypeForlogSet", dimTypeForlogSet);
        map.put("dimIdForlogSet", dimIdForlogSet);
        map.put("userIdForlogSet", userIdForlogSet);
        StringBuilder insertSql =
            new StringBuilder(
                "insert into t_perm_userrole(fid, forgid, fuserid, froleid, fisincludesuborg, fsource, fdimtype, fstarttime, fendtime) ");
        insertSql.append("values (?,?,?,?,?,?,?,?,?)");
        map.put("insertSql", insertSql.toString());
        map.put("insertParamList", new ArrayList<Object[]>(1));
        StringBuilder updateSql =
            new StringBuilder("update t_perm_userrole set fisincludesuborg = ? , fstarttime = ? , fendtime = ? ");
        updateSql.append(" where froleid = ? and forgid = ? and fdimtype = ? and fuserid = ? ");
        map.put("updateSql", updateSql.toString());
        map.put("updateParamList", new ArrayList<Object[]>(1));
        StringBuilder deleteSql = new StringBuilder("delete from t_perm_userrole where froleid = ? and forgid = ? ");
        deleteSql.append("and fdimtype = ? and fuserid = ? ");
        map.put("deleteSql", deleteSql.toString());
        map.put("deleteParamList", new ArrayList<Object[]>(1));

        // Each value in the cached map is a JSON array of DimUserEdit records; empty values are
        // skipped.
        Map<String, String> loadedAndModifiedDataMap = getLoadedAndModifiedDataMap(view);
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
            // Ids are generated for every edit, and only INSERT edits take one, in order through
            // index.
            String[] ids = DB.genStringIds("t_perm_userrole", size);
            int index = 0;
            List<Object[]> insertParamList = new ArrayList<>(size);
            List<Object[]> updateParamList = new ArrayList<>(size);
            List<Object[]> deleteParamList = new ArrayList<>(size);
            for (DimUserEdit dimUserEdit : dimUserEdits) {
                DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
                Long dimId = dimUserEdit.getDimId();
                Long userId = dimUserEdit.getUserId();
                Boolean includeSub = dimUserEdit.getIncludeSub();
                String dimType = dimUserEdit.getDimType();
                Date startTime = dimUserEdit.getStartTime();
                Date endTime = dimUserEdit.getEndTime();
                if (DimUserEdit.DataStatus.INSERT.equals(dataStatus)) {
                    // Parameter order follows the insert column list: fid, forgid as dimId,
                    // fuserid, froleid, fisincludesuborg, fsource, fdimtype, fstarttime, fendtime.
                    insertParamList.add(new Object[] {ids[index++], dimId, userId, roleId, includeSub, '2', dimType,
                        startTime, endTime});
                } else if (DimUserEdit.DataStatus.UPDATE.equals(dataStatus)) {
                    // Order follows updateSql: the three SET values first, then the WHERE values
                    // froleid, forgid, fdimtype, fuserid.
                    updateParamList.add(new Object[] {includeSub, startTime, endTime, roleId, dimId, dimType, userId});
                } else if (DimUserEdit.DataStatus.DELETE.equals(dataStatus)) {
                    // Order follows deleteSql: froleid, forgid, fdimtype, fuserid.
                    deleteParamList.add(new Object[] {roleId, dimId, dimType, userId});
                }
                // Every edit feeds the log sets, whatever its status, so the before and after
                // snapshots cover all edited combinations.
                dimTypeForlogSet.add(dimType);
                dimIdForlogSet.add(dimId);
                userIdForlogSet.add(userId);
            }
            map.put("insertParamList", insertParamList);
            map.put("updateParamList", updateParamList);
            map.put("deleteParamList", deleteParamList);
        }
        return map;
    }

    /**
     * Reads the edit map from the page cache; when there is no entry, it writes an empty JSON map
     * back and returns an empty map, so the caller never gets null.
     */
    private Map<String, String> getLoadedAndModifiedDataMap(IFormView view) {
        // 记录原始数据下增删改操作的数据，缓存为空时初始化一个空映射
        IPageCache pageCache = view.getPageCache();
        String json = pageCache.get(PGCACHE_LOADEDANDMODIFIEDDATAMAP);
        if (StringUtils.isEmpty(json)) {
            Map<String, String> map = new HashMap<>(8);
            pageCache.put(PGCACHE_LOADEDANDMODIFIEDDATAMAP, SerializationUtils.toJsonString(map));
            return map;
        } else {
            return SerializationUtils.fromJsonString(json, Map.class);
        }
    }

    /**
     * 待删除数据，分页加载后，被未加载分页的所有分页数据删除的处理逻辑
     *
     * 以界面丢失数据组装id，和数据库中数据比对后，使匹配的数据物理删除。
     * 
     * @param roleId 角色id
     * @param view 界面实例
     * @param pageId 界面标识
     * @return sql和参数
     */
    private Map<String, Object> getNotLoadedButDelDataParam(String roleId, IFormView view, String pageId) {
        Set<String> dimTypeForlogSet = new HashSet<>(8);// 日志比对用的权限类型
        Set<Long> dimIdForlogSet = new HashSet<>(8);// 日志比对用的权限id
        Set<Long> userIdForlogSet = new HashSet<>(8);// 日志比对用的用户id
        Map<String, Object> map = new HashMap<>(8);
        // By default deleteSql is empty and its list is empty, so save2DB skips the list path
        // unless users were deleted.
        map.put("deleteSql", "");
        map.put("deleteParamList", new ArrayList<Object[]>(1));
        map.put("dimTypeForlogSet", dimTypeForlogSet);
        map.put("dimIdForlogSet", dimIdForlogSet);
        map.put("userIdForlogSet", userIdForlogSet);

        // 获取界面因删除而丢失的信息
        String delDimIds = view.getPageCache().get(PGCACHE_NOTLOADEDBUTDEL_LEFTIDS);
        // A missing cache value or the literal "[]" means no unloaded rows were deleted, and the
        // default map is returned.
        if (!StringUtils.isEmpty(delDimIds) && !Objects.equals("[]", delDimIds)) {
            List<String> delLeftIdsList = SerializationUtils.fromJsonString(delDimIds, List.class);
            List<Object[]> deleteParamList = new ArrayList<>(delLeftIdsList.size());
            // 获取被删除数据定位的数据库中dimtype&id组合
            Set<String> delDimInfoStrSet = new HashSet<>(delLeftIdsList.size());
            for (String delLeftIds : delLeftIdsList) {
                // Entries shaped "user$<id>" mark a deleted user; all others are
                // "<dimType>$<dimId>".
                String[] split = delLeftIds.split("\\$");
                if ("user".equals(split[0])) {
                    userIdForlogSet.add(Long.valueOf(split[1]));
                } else {
                    String dimType = split[0];
                    Long dimId = Long.valueOf(split[1]);
                    dimTypeForlogSet.add(dimType);
                    dimIdForlogSet.add(dimId);
                    // The match key joins type and id without a separator, the same way
                    // CONCAT(fdimtype, forgid) does in the query, so "T" and 7 give "T7".
                    delDimInfoStrSet.add(dimType + dimId);
                }
            }
            // 查询db将完整的映射关系取出，比对
            if (!CollectionUtils.isEmpty(delDimInfoStrSet)) {
                SqlBuilder sb = new SqlBuilder();
                sb.append("select CONCAT(fdimtype,forgid) as res, fid ");
                sb.append("from t_perm_userrole ");
                sb.append(" where froleid = ?", roleId);
                // Both sets get an entry for every element of delDimInfoStrSet, so both IN clauses
                // are always present at this point.
                if (!CollectionUtils.isEmpty(dimTypeForlogSet)) {
                    sb.appendIn(" and fdimtype ", dimTypeForlogSet.toArray());
                }
                if (!CollectionUtils.isEmpty(dimIdForlogSet)) {
                    sb.appendIn(" and forgid ", dimIdForlogSet.toArray());
                }
                // 查询结果可能包含类型和id分别命中但组合不匹配的数据，此处按组合再过滤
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
                // Rows are deleted by the fids collected above; the SqlBuilder is only stored
                // here, and save2DB runs it only when there are no user deletions.
                if (!delUserRoleIds.isEmpty()) {
                    // 按查出的fid删除
                    SqlBuilder sqlBuilder = new SqlBuilder();
                    sqlBuilder.append("delete from t_perm_userrole ");
                    sqlBuilder.appendIn(" where fid ", delUserRoleIds.toArray());
                    map.put("deleteSqlBuilder", sqlBuilder);
                }
            }

            // Deleting users removes every row of this role for the listed users. The ids are Long
            // values joined into the SQL text, so users 11 and 12 give "fuserid in (11,12)", and
            // the only bound parameter is the role id.
            if (null != userIdForlogSet && !userIdForlogSet.isEmpty()) {
                List<String> userIdList =
                    userIdForlogSet.stream().map(String::valueOf).collect(Collectors.toList());
                String userIdStr = String.join(",", userIdList);
                map.put("deleteSql", "delete from t_perm_userrole where froleid = ? and fuserid in (" + userIdStr + ")");
                deleteParamList.add(new Object[] {roleId});
                map.put("deleteParamList", deleteParamList);
                return map;
            }
        }
        return map;
    }

    /**
     * 循环获取分配进度
     * 
     * @param progress
     * @param saveDataFuture
     * @param target
     * @throws ExecutionException
     */
    private void cycle2GetDataSaveProgress(int progress, Future<Object> saveDataFuture, int target)
        throws ExecutionException {
        Object o = null;
        // Each 500 ms wait that times out or is interrupted moves the shown progress up by one, so
        // starting from 25 it reaches 98 after 73 timeouts, about 36.5 seconds, even if the save
        // is still running.
        while (progress < target) {// 每次等待超时进度加一，并非真实进度
            try {
                o = saveDataFuture.get(500, TimeUnit.MILLISECONDS);
                // A result of 1 sets progress to target and ends the loop at once.
                if (1 == (int)o) {
                    progress = target;
                }
            } catch (InterruptedException e) {
                progress = dataSavingProgress(progress, target);
            } catch (TimeoutException e) {
                progress = dataSavingProgress(progress, target);
            }
        }
        // If the loop ended without a result of 1, this waits with no timeout until the save
        // finishes. ExecutionException from a failed save propagates to dealMainBusi, while an
        // interrupt only sends an error notice.
        if (o == null || 1 != (int)o) {
            try {
                saveDataFuture.get();
            } catch (InterruptedException e) {
                log.info("RoleAssignUserMultiTask_cycle2GetDataSaveProgress saveDataFuture.get error:" + e.getMessage());
                wrapFeedBack(false, "errorNotice", ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\u6216\u7ec8\u6b62\u64cd\u4f5c:", "RoleAssignUserMultiTask_2", systemTypeFormplugin) + e.getMessage(), null);
            }
        }
    }

    /**
     * Adds one to progress but never goes past target, then reports the value with the localized
     * saving message.
     */
    private int dataSavingProgress(int progress, int target) {
        String desc = ResManager.loadKDString("\u6570\u636e\u5b58\u50a8\u8fdb\u884c\u4e2d\uff0c\u8bf7\u7a0d\u540e...", "RoleAssignUserMultiTask_9", systemTypeFormplugin);
        if (progress < target) {
            progress++;
        }
        feedbackProgress(progress, desc, null);
        return progress;
    }

    /**
     * 封装在任务平台中反馈的数据
     * 
     * @param success
     * @param msgType
     * @param msg
     * @param showTime
     */
    private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime) {
        // Keys success, msgType, msg and an optional showTime form the custom data sent through
        // feedbackCustomdata; showTime is left out when null, as it is for error notices.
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
