package kd.bos.permission.formplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.OrgUserHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 角色指派用户插件
 */
public class RoleAssignUserPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(RoleAssignUserPlugin.class);
    /**
     * One fixed pool of 4 threads is shared by every instance of this plugin, so batches from
     * concurrent forms queue behind each other.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_RoleAssignUserPlugin_Pool", 4);
    protected String curFormName = null;
    protected String curCtrlType = null;
    protected String curCtrlTypeEntNum = null;
    protected String dimVisibleFieldKey = null;
    protected boolean isOrgDimType = true;
    protected boolean dimObjInLeft = true;

    /**
     * Rebuilds the visible grid from the hidden sub-entry of the row at curEntryRow. dimObjInLeft
     * decides whether that sub-entry holds users or dimensions.
     */
    public void showDataFromSubEntry(int curEntryRow) {
        curFormName = getModel().getDataEntityType().getName();
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        //dimObjInLeft为true时左边列表是维度，为false时左边列表是用户
        if (dimObjInLeft) {
            //加载左边所选维度下的用户数据
            loadRoleDimUser();
            getModel().setEntryCurrentRowIndex("orglist", curEntryRow);
            DynamicObjectCollection userList = getModel().getEntryEntity("userlist");
            // When the hidden user list is empty the method returns before clearing
            // userlist_visiable, so rows shown earlier stay on screen.
            if (CollectionUtils.isEmpty(userList)) {
                return;
            }
            getModel().deleteEntryData("userlist_visiable");
            // The grid is cleared before beginInit. The batch fill inside beginInit/endInit runs
            // without change events, so updateView must push the result to the client.
            getModel().beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField("starttime_visiable");
            vs.addField("endtime_visiable");
            vs.addField("user_id_temp_visiable");
            vs.addField("user_visiable");
            vs.addField("number_visible");
            vs.addField("usertypes");
            vs.addField("includesub_visible");
            for (DynamicObject user : userList) {
                // With validity time disabled, start and end are written as null rather than
                // copied.
                Date startTime = enableValidateTime ? user.getDate("starttime") : null;
                Date endTime = enableValidateTime ? user.getDate("endtime") : null;
                Long innerKey = user.getLong("user_id_temp");
                Object uu = user.get("user");
                if (null == uu) {
                    continue;
                }
                // The values must follow the order of the addField calls above.
                vs.addRow(new Object[]{startTime, endTime, innerKey, ((DynamicObject) uu).get("id")
                        , user.get("number"), user.get("usertypes_hide"), user.get("includesub")});
            }
            ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("userlist_visiable", vs);
            getModel().endInit();
            getView().updateView("userlist_visiable");
        } else {
            //加载左边所选用户下的维度数据
            loadRoleUserDim();
            getModel().setEntryCurrentRowIndex("userlist", curEntryRow);
            DynamicObjectCollection orgList = getModel().getEntryEntity("orglist");
            //角色没有维度
            if (null == orgList || orgList.size() <= 0) {
                //单组织控制方式时默认填入根组织
                if (PermFormCommonUtil.isSingleOrg(curCtrlType)) {
                    Long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
                    getModel().deleteEntryData("orglist_visiable");
                    int newRowIndexVis = getModel().createNewEntryRow("orglist_visiable");
                    // The root row goes into both the hidden and the visible list so the two stay
                    // in step. These setValue calls run outside beginInit, so their change events
                    // fire.
                    int newRowIndex = getModel().createNewEntryRow("orglist");
                    getModel().setValue("org_id_temp_visiable", rootOrgId, newRowIndexVis);
                    getModel().setValue("org_id_temp", rootOrgId, newRowIndex);
                    getModel().setValue("org_includesuborg", false, newRowIndex);
                    getModel().setValue("includesuborg_visiable", false, newRowIndexVis);
                    getModel().setValue(dimVisibleFieldKey, rootOrgId, newRowIndexVis);
                }
                // Outside single-organisation control the visible list is returned without being
                // cleared.
                return;
            }
            if (CollectionUtils.isEmpty(orgList)) {
                return;
            }
            getModel().deleteEntryData("orglist_visiable");
            Set<Long> collect = orgList.stream().map(x -> x.getLong("org_id_temp")).collect(Collectors.toSet());
            // Names are looked up before the admin filter below, so the map may hold ids that are
            // removed from display.
            Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(new ArrayList<>(collect), curCtrlTypeEntNum);
            if (isOrgDimType && PermCommonUtil.isEnableJustShowAdminCharged()) {
                // 配置参数有开启 且 当前用户是管理员 需在界面显示时将用户没管理权限组织去除
                long currUserId = RequestContext.get().getCurrUserId();
                // Admin users who lack all-org permission see only the organisations they manage.
                // The rows are removed from the collection returned by getEntryEntity.
                if (AdminUserCache.isAdminUser(currUserId + "")) {
                    HasPermOrgResult adminChargeOrgAndBizUnit = new PermissionServiceImpl().getAdminChargeOrgAndBizUnit(currUserId);
                    if (!adminChargeOrgAndBizUnit.hasAllOrgPerm()) {
                        List<Long> hasPermOrgs = adminChargeOrgAndBizUnit.getHasPermOrgs();
                        orgList.removeIf(k -> !hasPermOrgs.contains(k.getLong("org_id_temp")));
                    }
                }
            }
            getModel().beginInit();
            TableValueSetter vs = new TableValueSetter();

            for (int index = 0; index < orgList.size(); index++) {
                DynamicObject dynamicObject = orgList.get(index);
                Long innerKey = dynamicObject.getLong("org_id_temp");
                // Fields are added per row with their value, so each loop pass contributes one row
                // to the setter.
                vs.addField("org_id_temp_visiable", innerKey);
                if (isOrgDimType) {
                    boolean includeSubOrg = dynamicObject.getBoolean("org_includesuborg");
                    vs.addField("includesuborg_visiable", includeSubOrg);
                } else {
                    vs.addField("dimentitynum_visible", curCtrlTypeEntNum);
                }
                vs.addField(dimVisibleFieldKey, innerKey);
                //有效期
                if (enableValidateTime) {
                    Date startTime = dynamicObject.getDate("starttime");
                    Date endTime = dynamicObject.getDate("endtime");
                    vs.addField("starttime_visiable", startTime);
                    vs.addField("endtime_visiable", endTime);
                }
                Dim dim = dimMap.get(innerKey);
                if (null != dim) {
                    vs.addField("dim_name_visible", dim.getDimName());
                }
            }

            ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("orglist_visiable", vs);
            getModel().endInit();
            getView().updateView("orglist_visiable");
        }
    }

    //为左边新选中的维度加载其用户数据，多线程加速
    private void loadRoleDimUser() {

        List<String> leftSelDimIdList = getLeftSelDimIds();

        Set<String> loadedDimId = getLoadedDimId();
        // Only ids that are selected but not yet loaded are fetched, so reselecting a dimension
        // does not query it again.
        List<String> need2SignLoaded = ListUtil.removeAll(leftSelDimIdList, new LinkedList<>(loadedDimId));
        //全部都加载完了
        if (CollectionUtils.isEmpty(need2SignLoaded)) {
            return;
        }

        IDataModel dataModel = getModel();
        EntryGrid eg = (EntryGrid) getControl("orglist");
        // Only selected grid rows whose id still needs loading are collected. Other selected rows
        // already hold their users.
        int[] rowIndexs = eg.getSelectRows();
        int length = rowIndexs.length;
        DynamicObjectCollection dimRows = new DynamicObjectCollection();
        for (int index = 0; index < length; index++) {
            int rowIndex = rowIndexs[index];
            Long dimId = (Long) dataModel.getValue("org_id_temp", rowIndex);
            // A null id becomes "null" and never matches a pending id.
            if (!need2SignLoaded.contains(String.valueOf(dimId))) {
                continue;
            }
            DynamicObject entryRowEntity = dataModel.getEntryRowEntity("orglist", rowIndex);
            if (null != entryRowEntity) {
                dimRows.add(entryRowEntity);
            }
        }

        //构建需要加载的用户数据
        wrapDimRowsMutiTh(dimRows, need2SignLoaded);
        // The user rows were added directly to the sub-entry entities rather than through
        // setValue, so the model cache is refreshed before the ids are marked.
        dataModel.updateCache();
        // Ids are marked only after the rows are filled and cached. Because wrapDimRowsMutiTh logs
        // and swallows its errors, ids are marked even when loading failed, and later calls skip
        // them.
        signLoadedDimId(need2SignLoaded);
    }

    //多线程处理
    private void wrapDimRowsMutiTh(DynamicObjectCollection dimRows, List<String> need2SignLoaded) {
        try {
            boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
            //左边列表勾选的所有ID
            List<String> leftSelDimIds = getLeftSelDimIds();
            HashSet<String> leftSelDimIdSet = new HashSet<>(leftSelDimIds);
            Set<Long> collect = need2SignLoaded.parallelStream().map(Long::valueOf).collect(Collectors.toSet());
            //获取上述维度下分配了该角色的用户
            Map<Long, List<PermUserRole>> orgUserMap = getOrgUserMapMultiTh(collect);
            //用户id
            Set<Long> userIdSet = orgUserMap.values().parallelStream()
                    .flatMap(Collection::stream).map(PermUserRole::getFuserid).collect(Collectors.toSet());
            //用户id-用户
            Map<Object, DynamicObject> userDynMap = UserHelper.getUserDynMap(userIdSet);
            int size = dimRows.size();
            // The rows are split into m batches with SqlUtil.getBatchCount(10, size), one pool
            // task per batch.
            int m = SqlUtil.getBatchCount(10, size);
            // The latch is sized to the batch count m. Each task counts down in its finally block,
            // so await returns even when a batch throws.
            CountDownLatch countDownLatch = new CountDownLatch(m);
            List<DynamicObject> dimRowList = dimRows.parallelStream().collect(Collectors.toList());
            List<List<DynamicObject>> listAvg = ListUtil.averageAssign(dimRowList, m);
            for (int i = 0; i < listAvg.size(); i++) {
                List<DynamicObject> dimRowSchemes = listAvg.get(i);
                pool.submit(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        try {
                            // Each task writes only to the rows in its own sublist, so each row's
                            // userlist collection is appended to by one thread.
                            for (DynamicObject dimRow : dimRowSchemes) {
                                Long dimId = dimRow.getLong("org_id_temp");
                                // The rows are filtered again against the current left selection,
                                // re-read when this method starts.
                                if (!leftSelDimIdSet.contains(String.valueOf(dimId))) {
                                    continue;
                                }
                                // Dimensions with no assigned users keep an empty user list.
                                List<PermUserRole> userRoleList = orgUserMap.get(dimId);
                                if (CollectionUtils.isEmpty(userRoleList)) {
                                    continue;
                                }
                                DynamicObjectCollection userRows = dimRow.getDynamicObjectCollection("userlist");
                                for (PermUserRole permUserRole : userRoleList) {
                                    Long userId = permUserRole.getFuserid();
                                    DynamicObject userRow = new DynamicObject(userRows.getDynamicObjectType());
                                    DynamicObject userObj = userDynMap.get(userId);
                                    // Users missing from the user lookup are skipped, so their
                                    // assignments never show.
                                    if (null == userObj) {
                                        continue;
                                    }
                                    userRow.set("user_id_temp", userId);
                                    userRow.set("user", userObj);
                                    userRow.set("number", userObj.getString("number"));
                                    userRow.set("usertypes_hide", UserHelper.getUserTypesStr(userObj));
                                    // A null or empty include-sub flag is treated as "0". Any
                                    // other value, "1" included, becomes true.
                                    String includeSub = kd.bos.util.StringUtils.isEmpty(permUserRole.getFisincludesuborg()) ? "0" : permUserRole.getFisincludesuborg();
                                    boolean includeBool = !"0".equals(includeSub);
                                    userRow.set("includesub", includeBool);
                                    if (enableValidateTime) {
                                        userRow.set("starttime", permUserRole.getFstarttime());
                                        userRow.set("endtime", permUserRole.getFendtime());
                                    }
                                    userRows.add(userRow);
                                }

                            }
                            return null;
                        } catch (Exception e) {
                            logger.error("RoleAssignUserPlugin.wrapDimRowsMutiTh.call error.", e);
                            throw new KDBizException(new ErrorCode("0", "RoleAssignUserPlugin.wrapDimRowsMutiTh.call error."));
                        } finally {
                            if (null != countDownLatch) {
                                countDownLatch.countDown();
                            }
                        }
                    }
                });


            }

            countDownLatch.await();
        } catch (Exception e) {
            logger.error("RoleAssignUserPlugin.wrapDimRowsMutiTh error", e);
        }
    }

    //多线程批量获取维度-用户角色映射
    private Map<Long, List<PermUserRole>> getOrgUserMapMultiTh(Set<Long> dimIdSet) {
        try {
            // The role must already be chosen. A null role fails here, is caught below, and yields
            // an empty map, so nothing is loaded.
            DynamicObject role = (DynamicObject) getModel().getValue("role_number");
            String roleId = (String) role.getPkValue();

            int size = dimIdSet.size();
            // Ids are queried in batches sized by PermHelperConst.CONST_200, one pool task per
            // batch.
            int m = SqlUtil.getBatchCount(PermHelperConst.CONST_200, size);
            CountDownLatch countDownLatch = new CountDownLatch(m);
            List<Future<Map<Long, List<PermUserRole>>>> futureList = new LinkedList<>();
            List<Long> idList = new ArrayList<>(dimIdSet);
            List<List<Long>> listAvg = ListUtil.averageAssign(idList, m);
            for (int i = 0; i < listAvg.size(); i++) {
                List<Long> dimIds = listAvg.get(i);
                Future<Map<Long, List<PermUserRole>>> oneList = pool.submit(new Callable<Map<Long, List<PermUserRole>>>() {
                    @Override
                    public Map<Long, List<PermUserRole>> call() throws Exception {
                        try {
                            return OrgUserHelper.getOrgUserMapByRoleAndDim(roleId, dimIds, curCtrlTypeEntNum);
                        } catch (Exception e) {
                            logger.error("RoleAssignUserPlugin.getOrgUserMapMultiTh.call error.", e);
                            throw new KDBizException(new ErrorCode("0", "RoleAssignUserPlugin.getOrgUserMapMultiTh.call error."));
                        } finally {
                            if (null != countDownLatch) {
                                countDownLatch.countDown();
                            }
                        }
                    }
                });
                futureList.add(oneList);
            }

            // Waiting on the latch first means the get calls below do not block. A batch that
            // threw makes get throw, and the whole result falls back to an empty map.
            countDownLatch.await();
            // The batches are split from a set of ids, so merging with putAll does not overwrite
            // entries from another batch.
            Map<Long, List<PermUserRole>> map = new HashMap<>(size);
            for (Future<Map<Long, List<PermUserRole>>> listFuture : futureList) {
                Map<Long, List<PermUserRole>> orgUserMap = listFuture.get();
                map.putAll(orgUserMap);
            }
            return map;
        } catch (Exception e) {
            logger.error("RoleAssignUserPlugin.getOrgUserMapMultiTh error", e);
            return new HashMap<>(1);
        }
    }


    private void loadRoleUserDim() {

        List<String> leftSelUserIdList = getLeftSelUserIds();

        Set<String> loadedUserId = getLoadedUserId();
        // Same incremental loading as for dimensions, keyed by user id.
        List<String> need2SignLoaded = ListUtil.removeAll(leftSelUserIdList, new LinkedList<>(loadedUserId));
        //全部都加载完了
        if (CollectionUtils.isEmpty(need2SignLoaded)) {
            return;
        }

        IDataModel dataModel = getModel();
        EntryGrid eg = (EntryGrid) getControl("userlist");
        int[] rowIndexs = eg.getSelectRows();
        int length = rowIndexs.length;
        DynamicObjectCollection userRows = new DynamicObjectCollection();
        for (int index = 0; index < length; index++) {
            int rowIndex = rowIndexs[index];
            DynamicObject uu = (DynamicObject) dataModel.getValue("user", rowIndex);
            // Rows without a user are skipped, which is what later lets the worker read the user
            // id without a null check.
            if (null == uu) {
                continue;
            }
            String userId = uu.getString("id");
            if (!need2SignLoaded.contains(userId)) {
                continue;
            }
            DynamicObject entryRowEntity = dataModel.getEntryRowEntity("userlist", rowIndex);
            if (null != entryRowEntity) {
                userRows.add(entryRowEntity);
            }
        }

        //构建需要加载的维度数据
        wrapUserRowsMutiTh(userRows, need2SignLoaded);
        dataModel.updateCache();
        // The ids are marked even if wrapUserRowsMutiTh logged a failure, so those users are not
        // reloaded.
        signLoadedUserId(need2SignLoaded);
    }

    //多线程处理
    private void wrapUserRowsMutiTh(DynamicObjectCollection userRows, List<String> need2SignLoaded) {
        try {
            boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
            //左边列表勾选的所有ID
            List<String> leftSelUserIds = getLeftSelUserIds();
            HashSet<String> leftSelUserIdSet = new HashSet<>(leftSelUserIds);
            // Ids are parsed as Long. A non-numeric id throws here and is logged by the outer
            // catch.
            Set<Long> collect = need2SignLoaded.parallelStream().map(Long::valueOf).collect(Collectors.toSet());
            //获取上述用户在该角色下分配的维度
            Map<Long, List<PermUserRole>> userOrgMap = getUserOrgMapMultiTh(collect);
            //维度id
            Set<Long> dimIdSet = userOrgMap.values().parallelStream()
                    .flatMap(Collection::stream).map(PermUserRole::getForgid).collect(Collectors.toSet());
            //维度id-数据实体
            Map<Object, DynamicObject> dimMap = CollectionUtils.isEmpty(dimIdSet) ? new HashMap<>(1) : IsoDimHelper.getDimDynMap(new LinkedList<>(dimIdSet), curCtrlTypeEntNum, null);
            int size = userRows.size();
            int m = SqlUtil.getBatchCount(10, size);
            CountDownLatch countDownLatch = new CountDownLatch(m);
            List<DynamicObject> userRowList = userRows.parallelStream().collect(Collectors.toList());
            List<List<DynamicObject>> listAvg = ListUtil.averageAssign(userRowList, m);
            for (int i = 0; i < listAvg.size(); i++) {
                List<DynamicObject> userRowSchemes = listAvg.get(i);
                pool.submit(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        try {
                            for (DynamicObject userRow : userRowSchemes) {
                                // Only rows with a non-null user were collected in
                                // loadRoleUserDim, so this dereference relies on that filter.
                                Long userId = userRow.getDynamicObject("user").getLong("id");
                                if (!leftSelUserIdSet.contains(String.valueOf(userId))) {
                                    continue;
                                }
                                List<PermUserRole> userRoleList = userOrgMap.get(userId);
                                if (CollectionUtils.isEmpty(userRoleList)) {
                                    continue;
                                }
                                DynamicObjectCollection dimRows = userRow.getDynamicObjectCollection("orglist");
                                for (PermUserRole permUserRole : userRoleList) {
                                    Long orgId = permUserRole.getForgid();
                                    DynamicObject dimRow = new DynamicObject(dimRows.getDynamicObjectType());
                                    // Dimensions the lookup did not return are skipped.
                                    DynamicObject dimObj = dimMap.get(orgId);
                                    if (null == dimObj) {
                                        continue;
                                    }
                                    dimRow.set("org_id_temp", orgId);
                                    String includeSub = permUserRole.getFisincludesuborg();
                                    // Organisation dimensions fill org_number and the include-sub
                                    // flag. Other dimension types fill the entity number and
                                    // dim_num instead.
                                    if (isOrgDimType) {
                                        dimRow.set("org_number", dimObj);
                                        // In this path the raw include-sub string from
                                        // PermUserRole is stored as is, without the "0" to boolean
                                        // conversion used for users.
                                        dimRow.set("org_includesuborg", includeSub);
                                    } else {
                                        dimRow.set("dimentitynum", curCtrlTypeEntNum);
                                        dimRow.set("dim_num", dimObj);
                                    }
                                    if (enableValidateTime) {
                                        Date fstarttime = permUserRole.getFstarttime();
                                        Date fendtime = permUserRole.getFendtime();
                                        dimRow.set("starttime", fstarttime);
                                        dimRow.set("endtime", fendtime);
                                    }
                                    dimRows.add(dimRow);
                                }
                            }
                            return null;
                        } catch (Exception e) {
                            logger.error("RoleAssignUserPlugin.wrapUserRowsMutiTh.call error.", e);
                            throw new KDBizException(new ErrorCode("0", "RoleAssignUserPlugin.wrapUserRowsMutiTh.call error."));
                        } finally {
                            if (null != countDownLatch) {
                                countDownLatch.countDown();
                            }
                        }
                    }
                });
            }

            countDownLatch.await();
        } catch (Exception e) {
            logger.error("RoleAssignUserPlugin.wrapUserRowsMutiTh error", e);
        }
    }

    //多线程批量获取用户-维度角色映射
    private Map<Long, List<PermUserRole>> getUserOrgMapMultiTh(Set<Long> userIdSet) {
        try {
            DynamicObject role = (DynamicObject) getModel().getValue("role_number");
            String roleId = (String) role.getPkValue();

            int size = userIdSet.size();
            int m = SqlUtil.getBatchCount(PermHelperConst.CONST_200, size);
            CountDownLatch countDownLatch = new CountDownLatch(m);
            List<Future<Map<Long, List<PermUserRole>>>> futureList = new LinkedList<>();
            List<Long> idList = new ArrayList<>(userIdSet);
            List<List<Long>> listAvg = ListUtil.averageAssign(idList, m);
            for (int i = 0; i < listAvg.size(); i++) {
                List<Long> userIds = listAvg.get(i);
                Future<Map<Long, List<PermUserRole>>> oneList = pool.submit(new Callable<Map<Long, List<PermUserRole>>>() {
                    @Override
                    public Map<Long, List<PermUserRole>> call() throws Exception {
                        try {
                            return OrgUserHelper.getUserOrgMapByRoleAndDim(roleId, userIds, curCtrlTypeEntNum);
                        } catch (Exception e) {
                            logger.error("RoleAssignUserPlugin.getUserOrgMapMultiTh.call error.", e);
                            throw new KDBizException(new ErrorCode("0", "RoleAssignUserPlugin.getUserOrgMapMultiTh.call error."));
                        } finally {
                            if (null != countDownLatch) {
                                countDownLatch.countDown();
                            }
                        }
                    }
                });
                futureList.add(oneList);
            }

            // Same as the dimension path: the latch wait happens before get, and one failed batch
            // empties the whole result.
            countDownLatch.await();
            Map<Long, List<PermUserRole>> map = new HashMap<>(size);
            for (Future<Map<Long, List<PermUserRole>>> listFuture : futureList) {
                Map<Long, List<PermUserRole>> orgUserMap = listFuture.get();
                map.putAll(orgUserMap);
            }
            return map;
        } catch (Exception e) {
            logger.error("RoleAssignUserPlugin.getUserOrgMapMultiTh error", e);
            return new HashMap<>(1);
        }
    }
}
