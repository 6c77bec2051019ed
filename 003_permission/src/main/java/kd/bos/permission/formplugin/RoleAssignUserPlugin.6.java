package kd.bos.permission.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 角色分配用户时的表单插件
 *
 */
public class RoleAssignUserPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(RoleAssignUserPlugin.class);

    /**
     * One fixed pool of 4 threads is shared by every instance of this plugin, so batches from
     * concurrent pages queue behind each other.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_RoleAssignUserPlugin_Pool", 4);

    protected String mainListName = null;
    protected String curFormName = null;
    protected String curCtrlType = null;
    protected String curCtrlTypeEntNum = null;
    protected String dimFieldKey = null;
    protected String dimVisibleFieldKey = null;
    // 是否为组织类型的数据权限
    protected boolean isOrgDimType = true;
    // 是否是维度待选数据在左边，默认为true
    protected boolean dimObjInLeft = true;

    /**
     * This adds the selected dimensions either to each selected user row (users on the left) or as
     * new orglist rows (dimensions on the left).
     */
    private void fillDimObjList(Map<Object, String> dimObjInfos) {
        EntryGrid eg = this.getControl("userlist");
        int[] rowIndexs = eg.getSelectRows();

        IDataModel dataModel = this.getModel();
        curFormName = dataModel.getDataEntityType().getName();

        if (!dimObjInLeft) {// 用户待选数据在左边
            int length = rowIndexs.length;
            // The limit applies to selected user rows times selected dimensions. It is checked
            // before any row is added, so a rejection leaves the model unchanged.
            checkSupport(dimObjInfos.size(), length);

            List<String> leftSelUserIds = getLeftSelUserIds();

            fillUserDimMutiTh(dimObjInfos.keySet(), leftSelUserIds);

            signMayChangedUserId(leftSelUserIds, this.getPageCache().getPageId());
        }

        else {// 维度待选数据在左边
            int length = rowIndexs.length;
            checkSupport(dimObjInfos.size(), length);

            List<String> dimIds = new ArrayList<>(length);
            DynamicObject role = (DynamicObject)this.getModel().getValue("role_number");
            String roleId = (String)role.getPkValue();
            // The key joins role id, side flag, entity number and page id, so each page keeps its
            // own record of which left rows were already added for this role and dimension type.
            String key = String.format("%s_%s_%s_%s_%s", "LEFT_FL_IDS", roleId, dimObjInLeft, curCtrlTypeEntNum,
                this.getPageCache().getPageId());
            // Entries already recorded under the key are filtered out below, so repeating a
            // selection adds no duplicate orglist rows.
            Set<String> leftFLIdSet = getLeftFLId(key);

            // 目前所选组织，去掉缓存中已有的，只处理剩余的
            Set<Map.Entry<Object, String>> collect = dimObjInfos.entrySet().stream()
                .filter(entry -> !leftFLIdSet.contains(String.valueOf(entry.getKey()))).collect(Collectors.toSet());

            // 第一部分：插入组织数据
            this.getModel().beginInit();
            TableValueSetter vs = new TableValueSetter();

            vs.addField("dimentitynum");
            vs.addField("org_id_temp");
            vs.addField(dimFieldKey);
            // The row arrays below must match the field count: 3 values for organisations, 4 when
            // dim_name is added.
            if (!isOrgDimType) {
                vs.addField("dim_name");
            }

            for (Map.Entry<Object, String> entry : collect) {
                Object selDimObjId = entry.getKey();

                if (isOrgDimType) {
                    // The same id fills both org_id_temp and the dimension field.
                    vs.addRow(new Object[] {curCtrlTypeEntNum, selDimObjId, selDimObjId});
                } else {
                    vs.addRow(new Object[] {curCtrlTypeEntNum, selDimObjId, selDimObjId, entry.getValue()});
                }

                dimIds.add(String.valueOf(selDimObjId));
            }

            ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("orglist", vs);

            this.getModel().endInit();
            this.getView().updateView("orglist");

            // 标记可能变化的维度
            signMayChangedDimId(dimIds, this.getPageCache().getPageId());

            leftFLIdSet.addAll(dimIds);
            signLeftFLId(new HashSet<>(leftFLIdSet), key);

            // 第二部分：最后一行选中
            EntryGrid mainList = this.getControl(this.mainListName);
            // This selects the last row, which is the newest one because rows are appended. If
            // nothing new was added, the previous last row is selected again.
            int orgCount = dataModel.getEntryRowCount("orglist");
            int curIndex = orgCount - 1;
            mainList.selectRows(curIndex);
            mainList.entryRowClick(curIndex);
        }
    }

    /**
     * This adds the selected dimensions under each selected user row in parallel batches. Only
     * users that are selected on the left are changed.
     */
    private void fillUserDimMutiTh(Set<Object> selDimIds, List<String> leftSelUserIds) {
        try {
            IDataModel dataModel = this.getModel();
            DynamicObjectCollection userRows = dataModel.getEntryEntity("userlist");

            boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
            // New rows get no start time and this far-future end time, so the assignment is valid
            // with no end.
            Date endTimeDefault = DateUtil.toDate("2999-12-31 23:59:59", "yyyy-MM-dd HH:mm:ss");

            // Keys of dimObjInfos must be Long values. Any other type fails this cast, and the
            // whole fill is then only logged.
            Set<Long> selDimIdSet = selDimIds.parallelStream().map(x -> (Long)x).collect(Collectors.toSet());
            Map<Object, DynamicObject> dimMap = IsoDimHelper.getDimDynMap(new LinkedList<>(selDimIdSet), curCtrlTypeEntNum, null);

            int size = userRows.size();
            int m = SqlUtil.getBatchCount(10, size);
            // The latch is sized to m and every submitted batch counts it down once in its finally
            // block, so await returns only after all batches have run, even ones that threw.
            // averageAssign must therefore give exactly m lists; with fewer, await would never
            // return.
            CountDownLatch countDownLatch = new CountDownLatch(m);
            List<DynamicObject> dimRowList =
                userRows.parallelStream().collect(Collectors.toList());
            List<List<DynamicObject>> listAvg = ListUtil.averageAssign(dimRowList, m);
            for (int i = 0; i < listAvg.size(); i++) {
                final List<DynamicObject> userRowSchemes = listAvg.get(i);
                pool.submit(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        try {
                            for (DynamicObject userRow : userRowSchemes) {
                                Long userId = userRow.getDynamicObject("user").getLong("id");
                                if (!leftSelUserIds.contains(String.valueOf(userId))) {// 只处理左边选中的用户
                                    continue;
                                }
                                DynamicObjectCollection dimRows = userRow.getDynamicObjectCollection("orglist");
                                // Dimensions the user row already holds are skipped, so selecting
                                // the same dimension again adds no duplicate row.
                                Set<Long> alreadyDimIdSet = dimRows.parallelStream().map(x -> (Long)x.getLong("org_id_temp")).collect(Collectors.toSet());

                                List<Long> realAddDimIdList =
                                    ListUtil.removeAll(new LinkedList<>(selDimIdSet), new LinkedList<>(alreadyDimIdSet));
                                if (CollectionUtils.isEmpty(realAddDimIdList)) {
                                    continue;
                                }

                                for (Long realAddDimId : realAddDimIdList) {
                                    DynamicObject dimRowNew = new DynamicObject(dimRows.getDynamicObjectType());
                                    DynamicObject dimObj = dimMap.get(realAddDimId);

                                    dimRowNew.set("org_id_temp", realAddDimId);
                                    if (isOrgDimType) {
                                        dimRowNew.set("org_number", dimObj);
                                        dimRowNew.set("org_includesuborg", "0");
                                    } else {
                                        dimRowNew.set("dimentitynum", curCtrlTypeEntNum);
                                        dimRowNew.set("dim_num", dimObj);
                                    }
                                    if (enableValidateTime) {
                                        dimRowNew.set("starttime", null);
                                        dimRowNew.set("endtime", endTimeDefault);
                                    }
                                    dimRows.add(dimRowNew);
                                }
                            }
                            return null;
                        } catch (Exception e) {
                            // 发生异常情况仍需要让主线程那边继续往下走，不会导致主线程阻塞，但是错误数据批次将被忽略，不保证数据完整性
                            logger.error("RoleAssignUserPlugin.fillUserDimMutiTh.call error.", e);
                            throw new KDBizException(
                                new ErrorCode("0", "RoleAssignUserPlugin.fillUserDimMutiTh.call error."));
                        } finally {
                            if (null != countDownLatch) {
                                countDownLatch.countDown();
                            }
                        }
                    }
                });
            }
            countDownLatch.await();

            // Rows were added straight into the child collections from worker threads, so the
            // model cache is refreshed only once all batches are done.
            dataModel.updateCache();
        } catch (Exception e) {
            logger.error("RoleAssignUserPlugin.fillUserDimMutiTh error", e);
        }
    }

    /**
     * This adds the selected users either to each selected dimension row or as new userlist rows.
     * An empty selection does nothing.
     */
    private void fillUserList(Set<Long> selUserIdSet, Map<Object, DynamicObject> userDynMap) {

        if (CollectionUtils.isEmpty(selUserIdSet)) {
            return;
        }

        EntryGrid eg = this.getControl("orglist");
        int[] rowIndexs = eg.getSelectRows();
        curFormName = this.getModel().getDataEntityType().getName();

        IDataModel dataModel = this.getModel();

        if (dimObjInLeft) {// 维度待选数据在左边
            // The limit applies to selected orglist rows times selected users. It is checked
            // before any row is added, so a rejection leaves the model unchanged.
            checkSupport(rowIndexs.length, selUserIdSet.size());

            List<String> leftSelDimIds = getLeftSelDimIds();

            fillDimUserMutiTh(selUserIdSet, userDynMap, leftSelDimIds);

            signMayChangedDimId(leftSelDimIds, this.getPageCache().getPageId());
        }

        else {// 用户待选数据在左边
            DynamicObject role = (DynamicObject)this.getModel().getValue("role_number");
            String roleId = (String)role.getPkValue();
            String key = String.format("%s_%s_%s_%s_%s", "LEFT_FL_IDS", roleId, dimObjInLeft, curCtrlTypeEntNum,
                this.getPageCache().getPageId());
            Set<String> leftFLIdSet = getLeftFLId(key);
            Set<Long> leftFLIdLongSet = leftFLIdSet.stream().map(Long::valueOf).collect(Collectors.toSet());

            // 目前所选用户，去掉缓存中已有的，只处理剩余的
            List<Long> need2add = ListUtil.removeAll(new LinkedList<>(selUserIdSet), new LinkedList<>(leftFLIdLongSet));

            // 只取需要新增的用户
            Map<Object, DynamicObject> userMap = UserHelper.getUserDynMap(new HashSet<>(need2add));

            // New user rows are appended after the rows already recorded, so this assumes userlist
            // has as many rows as the cached id set. For example, 5 cached and 3 new users fill
            // rows 5, 6 and 7.
            int curIndex = leftFLIdSet.size();

            // 判断是否按单组织赋角色
            boolean isSingleOrg = PermFormCommonUtil.isSingleOrg(curCtrlType);
            if (isSingleOrg) {
                Long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
                this.getModel().batchCreateNewEntryRow("userlist", need2add.size());
                for (Object selUserId : need2add) {
                    dataModel.setValue("user_id_temp", selUserId, curIndex);
                    dataModel.setValue("user", selUserId, curIndex);
                    DynamicObject user = userMap.get(selUserId);
                    dataModel.setValue("user_types", UserHelper.getUserTypesStr(user));

                    // 设置组织，批量
                    dataModel.setEntryCurrentRowIndex("userlist", curIndex);
                    // Clearing first leaves each new user with exactly one root organisation row,
                    // with sub-organisations not included.
                    dataModel.deleteEntryData("orglist_visiable");
                    this.getModel().beginInit();
                    // 第一部分：插入组织可视数据
                    TableValueSetter orgvisiblevs =
                        new TableValueSetter("org_id_temp_visiable", "includesuborg_visiable", dimVisibleFieldKey);
                    orgvisiblevs.addRow(new Object[] {rootOrgId, false, rootOrgId});
                    ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("orglist_visiable", orgvisiblevs);
                    this.getModel().endInit();

                    // 第二部分：插入真实组织数据
                    this.getModel().beginInit();
                    TableValueSetter orgvs = new TableValueSetter("org_id_temp", "org_includesuborg");
                    orgvs.addRow(new Object[] {rootOrgId, false});
                    ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("orglist", orgvs);

                    this.getModel().endInit();
                    curIndex++;// 用于控制新插入行的位置
                }
                this.getView().updateView("orglist_visiable");
                this.getView().updateView("orglist");
            }

            else {
                this.getModel().beginInit();
                TableValueSetter vs = new TableValueSetter("user_id_temp", "user", "user_types");
                for (Object selUserId : need2add) {
                    DynamicObject user = userMap.get(selUserId);
                    vs.addRow(new Object[] {selUserId, selUserId, UserHelper.getUserTypesStr(user)});
                    curIndex++;// 用于控制新插入行的位置
                }
                ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("userlist", vs);
                this.getModel().endInit();

                this.getView().updateView("userlist");
            }

            // 标记可能变化的用户
            signMayChangedUserId(selUserIdSet.stream().map(String::valueOf).collect(Collectors.toList()),
                this.getPageCache().getPageId());

            leftFLIdSet.addAll(need2add.stream().map(String::valueOf).collect(Collectors.toSet()));
            signLeftFLId(new HashSet<>(leftFLIdSet), key);

            // 最后一行选中
            EntryGrid mainList = this.getControl(this.mainListName);
            // In the example above, 5 + 3 - 1 = 7. With nothing new to add, this is the previous
            // last row.
            int lastIndex = curIndex - 1;
            mainList.selectRows(lastIndex);
            mainList.entryRowClick(lastIndex);
        }
    }

    /**
     * This adds the selected users under each selected dimension row in parallel batches. Only
     * dimensions that are selected on the left are changed.
     */
    private void fillDimUserMutiTh(Set<Long> selUserIdSet, Map<Object, DynamicObject> userDynMap,
        List<String> leftSelDimIds) {
        try {
            IDataModel dataModel = this.getModel();
            DynamicObjectCollection dimRows = dataModel.getEntryEntity("orglist");

            boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
            Date endTimeDefault = DateUtil.toDate("2999-12-31 23:59:59", "yyyy-MM-dd HH:mm:ss");

            int size = dimRows.size();
            // The latch is sized to m and every submitted batch counts it down once in its finally
            // block, so await returns only after all batches have run, even ones that threw.
            // averageAssign must therefore give exactly m lists; with fewer, await would never
            // return.
            int m = SqlUtil.getBatchCount(10, size);
            CountDownLatch countDownLatch = new CountDownLatch(m);
            List<DynamicObject> dimRowList =
                dimRows.parallelStream().collect(Collectors.toList());
            List<List<DynamicObject>> listAvg = ListUtil.averageAssign(dimRowList, m);
            for (int i = 0; i < listAvg.size(); i++) {
                final List<DynamicObject> dimRowSchemes = listAvg.get(i);
                pool.submit(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        try {
                            for (DynamicObject dimRow : dimRowSchemes) {
                                Long dimId = dimRow.getLong("org_id_temp");
                                if (!leftSelDimIds.contains(String.valueOf(dimId))) {// 只处理左边选中的维度
                                    continue;
                                }
                                DynamicObjectCollection userRows = dimRow.getDynamicObjectCollection("userlist");
                                // Users the dimension row already holds are skipped, so selecting
                                // the same user again adds no duplicate row.
                                Set<Long> alreadyUserIdSet = userRows.parallelStream().map(x -> (Long)x.getLong("user_id_temp")).collect(Collectors.toSet());

                                List<Long> realAddUserIdList =
                                    ListUtil.removeAll(new LinkedList<>(selUserIdSet), new LinkedList<>(alreadyUserIdSet));
                                if (CollectionUtils.isEmpty(realAddUserIdList)) {
                                    continue;
                                }

                                for (Long realAddUserId : realAddUserIdList) {
                                    DynamicObject userRowNew = new DynamicObject(userRows.getDynamicObjectType());
                                    // userDynMap must contain every id in selUserIdSet, because
                                    // the number and user types are read from it.
                                    DynamicObject userObj = userDynMap.get(realAddUserId);

                                    userRowNew.set("user_id_temp", realAddUserId);
                                    userRowNew.set("user", userObj);
                                    userRowNew.set("number", userObj.getString("number"));
                                    userRowNew.set("usertypes_hide", UserHelper.getUserTypesStr(userObj));
                                    if (enableValidateTime) {
                                        userRowNew.set("starttime", null);
                                        userRowNew.set("endtime", endTimeDefault);
                                    }
                                    userRows.add(userRowNew);
                                }
                            }
                            return null;
                        } catch (Exception e) {
                            // 发生异常情况仍需要让主线程那边继续往下走，不会导致主线程阻塞，但是错误数据批次将被忽略，不保证数据完整性
                            logger.error("RoleAssignUserPlugin.fillDimUserMutiTh.call error.", e);
                            throw new KDBizException(
                                new ErrorCode("0", "RoleAssignUserPlugin.fillDimUserMutiTh.call error."));
                        } finally {
                            if (null != countDownLatch) {
                                countDownLatch.countDown();
                            }
                        }
                    }
                });
            }
            countDownLatch.await();

            // Rows were added straight into the child collections from worker threads, so the
            // model cache is refreshed only once all batches are done.
            dataModel.updateCache();
        } catch (Exception e) {
            logger.error("RoleAssignUserPlugin.fillDimUserMutiTh error", e);
        }
    }

    /**
     * An empty side never triggers the limit. The product is computed in BigDecimal so large
     * counts cannot overflow an int. For example, 2000 × 600 = 1,200,000 is rejected, while
     * exactly 1,000,000 is still allowed.
     */
    private void checkSupport(int orgCount, int userCount) {
        if (0 == orgCount || 0 == userCount) {
            return;
        }

        // 组织数与用户数之积超过上限时不允许继续添加
        BigDecimal count = new BigDecimal(String.valueOf(orgCount)).multiply(new BigDecimal(String.valueOf(userCount)));
        {
            if (count.compareTo(new BigDecimal(String.valueOf(1000000))) > 0) {
                throw new KDBizException(String.format(
                    ResManager.loadKDString(
                        "当前角色分配的组织用户将产生的较大数据量(%1$s行数据，超过预设上限%2$s行)，考虑性能问题，不允许继续添加。建议只分配根组织并勾选包含下级以减少分配量。",
                        "RoleAssignUserPlugin_22", "bos-permission-formplugin", new Object[0]),
                    count, 1000000));
            }
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // 弹出表单，未授权处理
        String showFormSpecial = (String)e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        // Opening for a special user skips the unable-info check entirely.
        if ("true".equals(showFormSpecial)) {
            return;
        }

        // A non-empty message cancels opening the form and shows that message instead.
        String unableShowInfo = (String)e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
        if (kd.bos.util.StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
        }
    }
}
