package kd.bos.permission.formplugin;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.OrgUserHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * @description 角色的授权人员授权页面
 */
public class RoleAssignUserPlugin extends AbstractFormPlugin {

    // 主从分录公用列表key
    protected String mainListName = null;
    /**
     * refreshThisForm also clears the entry named subListName + "_visiable". Both list names must
     * be set before afterCreateNewData loads a role.
     */
    protected String subListName = null;
    // 控制维度对象标识
    protected String curCtrlType = null;
    // 动态属性值
    protected String curCtrlTypeEntNum = null;
    /**
     * 维度是否是使用组织模型，默认true
     */
    protected boolean isOrgDimType = true;

    /**
     * 维度人员关系中，维度对象是否在左侧，默认true
     */
    protected boolean dimObjInLeft = true;

    /**
     * @param allInclude 是否全分配(包下级) true false 全不分配(包下级)
     */
    private void setAllInclude(boolean allInclude) {
        IDataModel dataModel = this.getModel();
        String all_include_tips = ResManager.loadKDString("当前已设置为“全分配”。",
                "RoleAssignUserPlugin_16", "bos-permission-formplugin", new Object[0]);
        String all_notinclude_tips = ResManager.loadKDString("当前已设置为“全不分配”。",
                "RoleAssignUserPlugin_17", "bos-permission-formplugin", new Object[0]);
        int focusRow;
        IFormView view = this.getView();
        // dimObjInLeft decides which list is the left one: orglist when true, userlist when false.
        // The other list is the one whose flags are rewritten.
        if (this.dimObjInLeft) {// 维度对象在左侧
            EntryGrid eg = this.getControl("orglist");
            int[] rowIndexs = eg.getSelectRows();
            if (1 == rowIndexs.length) {// 仅左侧单选时生效
                AtomicLong allIncludeSubCount = new AtomicLong(0);
                AtomicLong notIncludeSubCount = new AtomicLong(0);
                DynamicObjectCollection userRows = dataModel.getEntryEntity("userlist");
                if (!CollectionUtils.isEmpty(userRows)) {
                    int userRowSize = userRows.size();
                    for (DynamicObject userRow : userRows) {
                        boolean includesub = userRow.getBoolean("includesub");
                        if (includesub) {
                            allIncludeSubCount.getAndIncrement();
                        } else {
                            notIncludeSubCount.getAndIncrement();
                        }
                        userRow.set("includesub", allInclude);
                    }
                    // Counts are taken before each row is overwritten. If every row already held
                    // the requested value, only a tip is shown and the cache is not updated.
                    // Example: with three rows all true and allInclude true, the count is 3 == 3,
                    // so the method returns.
                    if (allInclude && allIncludeSubCount.longValue() == userRowSize) {
                        view.showTipNotification(all_include_tips, 2000);
                        return;
                    } else if (!allInclude && notIncludeSubCount.longValue() == userRowSize) {
                        view.showTipNotification(all_notinclude_tips, 2000);
                        return;
                    }
                }

                // An empty right-hand list skips the counts and still reaches this refresh.
                // Changed ids are then flagged for the single left-selected row.
                dataModel.updateCache();
                focusRow = eg.getEntryState().getFocusRow();
                this.showDataFromSubEntry(focusRow);
                List<String> leftSelDimIds = this.getLeftSelDimIds();
                signMayChangedDimId(leftSelDimIds, this.getPageCache().getPageId());
            }

        } else {
            EntryGrid eg = this.getControl("userlist");
            int[] rowIndexs = eg.getSelectRows();
            if (1 == rowIndexs.length) {// 仅左侧单选时生效
                AtomicLong allIncludeSubCount = new AtomicLong(0);
                AtomicLong notIncludeSubCount = new AtomicLong(0);
                DynamicObjectCollection dimRows = dataModel.getEntryEntity("orglist");
                if (!CollectionUtils.isEmpty(dimRows)) {
                    int dimRowSize = dimRows.size();
                    for (DynamicObject dimRow : dimRows) {
                        boolean includesub = dimRow.getBoolean("org_includesuborg");
                        if (includesub) {
                            allIncludeSubCount.getAndIncrement();
                        } else {
                            notIncludeSubCount.getAndIncrement();
                        }
                        dimRow.set("org_includesuborg", allInclude);
                    }
                    // Same check as the user-row branch, made on the org_includesuborg flags of
                    // the dimension rows.
                    if (allInclude && allIncludeSubCount.longValue() == dimRowSize) {
                        view.showTipNotification(all_include_tips, 2000);
                        return;
                    } else if (!allInclude && notIncludeSubCount.longValue() == dimRowSize) {
                        view.showTipNotification(all_notinclude_tips, 2000);
                        return;
                    }
                }

                dataModel.updateCache();
                focusRow = eg.getEntryState().getFocusRow();
                this.showDataFromSubEntry(focusRow);
                List<String> leftSelUserIds = this.getLeftSelUserIds();
                signMayChangedUserId(leftSelUserIds, this.getPageCache().getPageId());
            }
        }

    }

    private void save() {
        this.dispatch();
    }

    /**
     * 前一条记录
     *
     */
    private void doPrevious() {
        IFormView fv = this.getView();
        BillList billList = (BillList) fv.getParentView().getControl("BillListAp");
        AbstractGrid.GridState state = billList.getEntryState();
        int currentPageIndex = state.getCurrentPageIndex();
        IPageCache pageCache = fv.getService(IPageCache.class);
        ListSelectedRowCollection listAllRow = billList.getCurrentListAllRowCollection();
        Object[] pkValues = listAllRow.toArray();
        ArrayList<String> pkList = new ArrayList<>();
        if (pkValues != null && pkValues.length > 0) {
            for (int i = 0; i < pkValues.length; i++) {
                pkList.add(pkValues[i].toString());
            }
        }

        // The current key comes from the page cache once navigation has run, otherwise from the
        // show parameter. After each successful showForm the new key is written back, so later
        // steps move on from it.
        Object currPkValue = pageCache.get("currPkValue") == null ? ((BillShowParameter) fv.getFormShowParameter()).getPkId() : pageCache.get("currPkValue");
        if (kd.bos.util.StringUtils.isNotEmpty((String) currPkValue)) {
            int index;
            if (pkList != null && pkList.size() > 0) {
                index = pkList.indexOf(currPkValue);
                // The first row of the page gets a message naming the current page index. Stepping
                // never crosses into the previous page.
                if (index == 0) {
                    String previousPk1 = String.format(ResManager.loadKDString("当前表单已是第%s页首张", "RoleAssignUserPlugin_18", "bos-permission-formplugin",
                            new Object[0]), currentPageIndex);
                    fv.showMessage(previousPk1);
                    return;
                }

                // If the current key is not in this page's key list, index is forced to 1 so the
                // step below opens the first row, pkList.get(0).
                if (index < 0) {
                    index = 1;
                }

                Object previousPk = pkList.get(index - 1);
                String strPreviousPk = previousPk.toString();
                if (kd.bos.util.StringUtils.isNotEmpty(strPreviousPk) && this.showForm(strPreviousPk)) {
                    pageCache.put("currPkValue", strPreviousPk);
                }
            }
        }
    }

    /**
     * 显示后一条记录详情
     *
     */
    private void doNext() {
        IFormView fv = this.getView();
        BillList billList = (BillList) fv.getParentView().getControl("BillListAp");
        if (billList == null) {
            return;
        }
        AbstractGrid.GridState state = billList.getEntryState();
        int currentPageIndex = state.getCurrentPageIndex();
        IPageCache pageCache = fv.getService(IPageCache.class);
        ListSelectedRowCollection listAllRow = billList.getCurrentListAllRowCollection();
        Object[] pkValues = listAllRow.toArray();
        ArrayList<String> pkList = new ArrayList<>();
        if (pkValues != null && pkValues.length > 0) {
            for (int i = 0; i < pkValues.length; i++) {
                pkList.add(pkValues[i].toString());
            }
        }

        Object currPkValue = pageCache.get("currPkValue") == null ? ((BillShowParameter) fv.getFormShowParameter()).getPkId() : pageCache.get("currPkValue");
        if (kd.bos.util.StringUtils.isNotEmpty((String) currPkValue)) {
            int index;
            if (pkList != null && pkList.size() > 0) {
                index = pkList.indexOf(currPkValue);
                if (index == pkList.size() - 1) {
                    String nextPk1 = String.format(ResManager.loadKDString("当前表单已是第%s页末张", "RoleAssignUserPlugin_19", "bos-permission-formplugin",
                            new Object[0]), currentPageIndex);
                    fv.showMessage(nextPk1);
                    return;
                }

                // If the current key is not in the list, indexOf gives -1 and this opens the first
                // row, index 0. The last-row check above has already returned, so index + 1 stays
                // within the list.
                Object nextPk = pkList.get(index + 1);
                String strNextPk = nextPk.toString();
                if (kd.bos.util.StringUtils.isNotEmpty(strNextPk) && this.showForm(strNextPk)) {
                    pageCache.put("currPkValue", strNextPk);
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Set first in the new-data event, before the page cache is used for the role below.
        this.getPageCache().put("pgcache_skip", "true");
        // With a single org, the main list and its add and delete buttons are disabled, since rows
        // there are not edited by the user.
        if (PermFormCommonUtil.isSingleOrg(curCtrlType)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{this.mainListName, "org_new", "org_del"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"imageap", "orguser_org"});
        }

        String customParam = (String) this.getView().getFormShowParameter().getCustomParam("FromList");
        // Previous and next buttons only make sense when the form was opened from a list, so they
        // are hidden without the FromList parameter.
        if (kd.bos.util.StringUtils.isEmpty(customParam)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_previous", "bar_next"});
        }
        this.setDimFieldVisible();
        String roleId = (String) this.getView().getFormShowParameter().getCustomParam("roleId");
        if (kd.bos.util.StringUtils.isNotEmpty(roleId)) {
            this.getPageCache().put("currPkValue", roleId);
            this.getModel().setValue("role_number", roleId);
            String status = (String) this.getView().getFormShowParameter().getCustomParam("status");
            if (kd.bos.util.StringUtils.isNotEmpty(status)) {
                StringBuilder sbErrorInfo = new StringBuilder();
                // The role is requested under the perm_role mutex before the status is set. Any
                // status other than "edit" opens the form in view mode.
                MutexHelper.require(this.getView(), "perm_role", roleId, "donothing_roleassignorguser", true, sbErrorInfo);
                this.getView().setStatus("edit".equalsIgnoreCase(status) ? OperationStatus.EDIT : OperationStatus.VIEW);
            }
            this.refreshThisForm(roleId);
        }

        this.setUserEditFilter();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        int mainListSize = this.getModel().getEntryRowCount(this.mainListName);
        if (mainListSize > 0) {
            EntryGrid mainList = this.getControl(this.mainListName);
            // Selecting and clicking the first row fills the right-hand list. The data-changed
            // flag is reset afterwards so this automatic load does not mark the form as modified.
            mainList.selectRows(0);
            mainList.entryRowClick(0);
            this.getModel().setDataChanged(false);
        }
    }

    private void setUserEditFilter() {
        BasedataEdit userEdit = (BasedataEdit) this.getControl("user");
        userEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent evt) {
                // Set on every F7 open, so each user selection list receives the isOrgBaseAdmin
                // parameter.
                evt.getFormShowParameter().setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
            }
        });
    }

    private void setOrgEditFilter() {
        OrgEdit orgEdit = (OrgEdit) this.getControl("org_number");
        orgEdit.setIsOrgBaseAdmin(true);
    }

    /**
     * 创建实体数据
     */
    private void refreshThisForm(String pRoleId) {
        IDataModel dataModel = this.getModel();
        if (kd.bos.util.StringUtils.isEmpty(pRoleId)) {
            return;
        }

        int listRowCount = dataModel.getEntryRowCount(this.mainListName);
        int listSubRowCount = dataModel.getEntryRowCount(this.subListName);
        // Sub-list rows and their _visiable copy are cleared before the main list, so no stale
        // right-hand data survives a reload.
        if (listSubRowCount != 0) {
            dataModel.deleteEntryData(this.subListName);
            dataModel.deleteEntryData(this.subListName + "_visiable");
        }

        if (listRowCount != 0) {
            dataModel.deleteEntryData(this.mainListName);
        }

        Set userIdSet;
        if (this.dimObjInLeft) {
            userIdSet = OrgUserHelper.getDimIdSet(pRoleId, null, this.curCtrlTypeEntNum);
            // No assigned dimension ids means no left rows at all. The single-org default row may
            // be added instead.
            if (CollectionUtils.isEmpty(userIdSet)) {
                this.handleSingleOrg();
                return;
            }
            //开启仅显示管理员负责的组织后，需进行过滤
            if (isOrgDimType && PermCommonUtil.isEnableJustShowAdminCharged()) {
                long currUserId = RequestContext.get().getCurrUserId();
                if (AdminUserCache.isAdminUser(currUserId + "")) {
                    HasPermOrgResult adminChargeOrgAndBizUnit = new PermissionServiceImpl().getAdminChargeOrgAndBizUnit(currUserId);
                    if (!adminChargeOrgAndBizUnit.hasAllOrgPerm()) {
                        List<Long> hasPermOrgs = adminChargeOrgAndBizUnit.getHasPermOrgs();
                        userIdSet.removeIf(k -> !hasPermOrgs.contains(k));
                    }
                }
            }
            this.handleOrgUser(userIdSet, pRoleId);
        } else {
            userIdSet = OrgUserHelper.getUserIdSet(pRoleId, null, this.curCtrlTypeEntNum);
            if (CollectionUtils.isEmpty(userIdSet)) {
                this.handleSingleOrg();
                return;
            }
            this.handleUserOrg(userIdSet, pRoleId);
        }

    }

    // 处理 人员-组织
    private void handleUserOrg(Set<Long> userIdSet, String pRoleId) {
        IDataModel dataModel = this.getModel();
        DynamicObject dataEntity = dataModel.getDataEntity();
        DynamicObjectCollection userRows = dataEntity.getDynamicObjectCollection("userlist");
        Map<Object, DynamicObject> userMap = UserHelper.getUserDynMap(userIdSet);
        Set<Object> leftFLIds = new HashSet(userIdSet.size());
        for (Long userId : userIdSet) {
            DynamicObject userRow = new DynamicObject(userRows.getDynamicObjectType());
            userRow.set("user_id_temp", userId);
            DynamicObject user = userMap.get(userId);
            // Ids with no loaded user object add no row and are left out of leftFLIds, so the
            // stored left-side ids match the rows shown.
            if (null == user) {
                continue;
            }
            userRow.set("user", user);
            userRow.set("user_types", UserHelper.getUserTypesStr(user));
            userRows.add(userRow);
            leftFLIds.add(userId);
        }

        // Key layout is LEFT_FL_IDS_<roleId>_<dimObjInLeft>_<entity number>_<pageId>.
        // afterDoOperation rebuilds exactly this string to read and rewrite the same record, so
        // both places must change together.
        String key = String.format("%s_%s_%s_%s_%s", "LEFT_FL_IDS", pRoleId, this.dimObjInLeft,
                this.curCtrlTypeEntNum, this.getPageCache().getPageId());
        this.signLeftFLId(leftFLIds, key);

        dataModel.updateCache();
    }

    // 处理 维度-人员
    private void handleOrgUser(Set<Long> dimIdSet, String pRoleId) {
        Map<Object, DynamicObject> dimMap = IsoDimHelper.getDimDynMap(
                new LinkedList(dimIdSet), this.curCtrlTypeEntNum, null);

        IDataModel dataModel = this.getModel();
        DynamicObject dataEntity = dataModel.getDataEntity();
        DynamicObjectCollection dimRows = dataEntity.getDynamicObjectCollection("orglist");
        Set<Object> leftFLIds = new HashSet(dimIdSet.size());
        for (Long orgId : dimIdSet) {
            DynamicObject dimRow = new DynamicObject(dimRows.getDynamicObjectType());
            dimRow.set("org_id_temp", orgId);
            DynamicObject dimObj = dimMap.get(orgId);
            // Ids with no loaded dimension object are skipped in the same way and are not recorded
            // in leftFLIds.
            if (null == dimObj) {
                continue;
            }

            // Organisation dimensions fill the org_number field. Other dimension types store the
            // entity number, the object and its localized name instead.
            if (this.isOrgDimType) {
                dimRow.set("org_number", dimObj);
            } else {
                dimRow.set("dimentitynum", curCtrlTypeEntNum);
                dimRow.set("dim_num", dimObj);
                dimRow.set("dim_name", dimObj.getLocaleString("name").getLocaleValue());
            }

            dimRows.add(dimRow);
            leftFLIds.add(orgId);
        }

        String key = String.format("%s_%s_%s_%s_%s", "LEFT_FL_IDS", pRoleId, this.dimObjInLeft,
                this.curCtrlTypeEntNum, this.getPageCache().getPageId());
        this.signLeftFLId(leftFLIds, key);

        dataModel.updateCache();
    }

    /**
     * 当前角色无分配数据时，单组织下默认加一条根组织数据
     */
    private void handleSingleOrg() {
        IDataModel dataModel = this.getModel();
        // 单组织且维度对象在左侧，默认加一条数据
        if (PermFormCommonUtil.isSingleOrg(this.curCtrlType) && this.dimObjInLeft) {
            int newRowIndex = dataModel.createNewEntryRow(mainListName);
            Long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            dataModel.setValue("org_id_temp", rootOrgId, newRowIndex);
            dataModel.setValue("org_number", rootOrgId, newRowIndex);
            dataModel.setValue("org_includesuborg", Boolean.FALSE, newRowIndex); // 默认不分配
            dataModel.setEntryCurrentRowIndex(mainListName, newRowIndex);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // 删除前缓存行数及左侧选中的ID
        String opKey = null;
        // Row count and left-selected ids are captured before the delete runs, while the selection
        // still exists. The ids travel to afterDoOperation as JSON in the operation option.
        if (e.getSource() instanceof FormOperate) {
            opKey = ((FormOperate) e.getSource()).getOperateKey();
            if (opKey.equals("org_deleteentry")) {
                // 删除前已有行数
                this.cacheRowCountBeforeDel("orglist", "pgCache_orgRowCount_beforeDel");
                List<String> leftSelDimIds = this.getLeftSelDimIds();
                ((FormOperate) e.getSource()).getOption().setVariableValue("leftSelDimIds", SerializationUtils.toJsonString(leftSelDimIds));
            } else if (opKey.equals("user_deleteentry")) {
                this.cacheRowCountBeforeDel("userlist", "pgCache_userRowCount_beforeDel");
                List<String> leftSelUserIds = this.getLeftSelUserIds();
                ((FormOperate) e.getSource()).getOption().setVariableValue("leftSelUserIds", SerializationUtils.toJsonString(leftSelUserIds));
            }
        }

    }

    // 删除前已有行数缓存操作
    private void cacheRowCountBeforeDel(String listName, String cacheName) {
        int rowCount = this.getModel().getEntryRowCount(listName);
        // An empty list writes nothing, so any count stored by an earlier delete stays in the
        // cache.
        if (rowCount > 0) {
            this.getPageCache().put(cacheName, String.valueOf(rowCount));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        // 删除左侧数据后清空右侧分录数据
        if (opKey.equals("user_deleteentry")) {
            // The right-hand visible list is cleared and the first left row re-clicked only when
            // users are the left list. The row-count comparison below runs in either layout.
            if (!this.dimObjInLeft) {
                this.getModel().deleteEntryData("orglist_visiable"); //清空分录数据
                EntryGrid eg = this.getControl(this.mainListName);
                eg.entryRowClick(0); //重刷一下右侧列表
                // 标记可能变更的人员
                Object source = e.getSource();
                if (source instanceof FormOperate) {

                    String leftSelUserIds = ((FormOperate) source).getOption().getVariableValue("leftSelUserIds");
                    if (kd.bos.util.StringUtils.isNotEmpty(leftSelUserIds)) {
                        this.signMayChangedUserId(SerializationUtils.fromJsonString(leftSelUserIds, List.class), this.getPageCache().getPageId());

                        // 签记左侧已存在的人员IDs
                        DynamicObject role = (DynamicObject) this.getModel().getValue("role_number");
                        String roleId = (String) role.getPkValue();
                        String key = String.format("%s_%s_%s_%s_%s", "LEFT_FL_IDS", roleId, this.dimObjInLeft,
                                this.curCtrlTypeEntNum, this.getPageCache().getPageId());
                        // The deleted left ids are removed from the stored left-side id record,
                        // which is then written back under the same key.
                        Set<String> leftFLIdSet = this.getLeftFLId(key);
                        List<Object> newLeftFLId = ListUtil.removeAll(new ArrayList<>(leftFLIdSet),
                                new ArrayList<>((Collection<?>) SerializationUtils.fromJsonString(leftSelUserIds, List.class)));
                        this.signLeftFLId(new HashSet<>(newLeftFLId), key);
                    }
                }
            }
            compareRowCountForDel("pgCache_userRowCount_beforeDel", "userlist");
        } else if (opKey.equals("org_deleteentry")) {
            if (this.dimObjInLeft) {
                this.getModel().deleteEntryData("userlist_visiable"); //清空分录数据
                EntryGrid eg = this.getControl(this.mainListName);
                eg.entryRowClick(0); //重刷一下右侧列表
                // 标记可能变更的维度
                Object source = e.getSource();
                if (source instanceof FormOperate) {
                    String leftSelDimIds = ((FormOperate) source).getOption().getVariableValue("leftSelDimIds");
                    if (kd.bos.util.StringUtils.isNotEmpty(leftSelDimIds)) {

                        signMayChangedDimId(SerializationUtils.fromJsonString(leftSelDimIds, List.class), this.getPageCache().getPageId());

                        // 签记左侧已存在的维度IDs
                        DynamicObject role = (DynamicObject) this.getModel().getValue("role_number");
                        String roleId = (String) role.getPkValue();
                        String key = String.format("%s_%s_%s_%s_%s", "LEFT_FL_IDS", roleId, this.dimObjInLeft,
                                this.curCtrlTypeEntNum, this.getPageCache().getPageId());
                        // Same bookkeeping for dimension ids when dimensions are the left list.
                        Set<String> leftFLIdSet = this.getLeftFLId(key);
                        List<Object> newLeftFLId = ListUtil.removeAll(new ArrayList<>(leftFLIdSet),
                                new ArrayList<>((Collection<?>) SerializationUtils.fromJsonString(leftSelDimIds, List.class)));
                        this.signLeftFLId(new HashSet<>(newLeftFLId), key);
                    }
                }
            }
            compareRowCountForDel("pgCache_orgRowCount_beforeDel", "orglist");
        }
    }

}
