/*
 * Assigns one role to user groups, scoped by dimension records such as organisations, and saves
 * the result through a background job. The page cache flag "pgcache_isleftdim" picks the layout:
 * when it is true, the left grid lists the records of the current dimension tab and the right grid
 * lists the user groups assigned to the selected record; when it is false, the left grid lists
 * user groups and the right grid lists their dimension records, with one tab per dimension type.
 * Loading the right grid merges three sources for the selected left row: cached edits, database
 * rows and pending batch additions. The merged list is written back to the page cache, so later
 * visits to that row reuse it instead of querying again. Saving starts a realtime job; its close
 * callback logs the operation, clears cached state and refreshes the selected row.
 */
package kd.bos.permission.formplugin.plugin.role;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.model.UgRoleDim;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.plugin.MultiDimAssignPermPlugin;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.perm.DimUserEdit;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;

/**
 * Extends the shared multi-dimension assignment plugin and registers itself for tab selection,
 * grid row clicks and toolbar clicks. Nearly all working state lives in the page cache rather than
 * in fields, so it survives between requests.
 */
public class RoleAssignUsrGrpMultiPlugin extends MultiDimAssignPermPlugin implements TabSelectListener, RowClickEventListener, ItemClickListener {

    private static final Log logger = LogFactory.getLog(RoleAssignUsrGrpMultiPlugin.class);

    /**
     * Action id set on the user group picker; closedCallBack matches it to send the picked ids to
     * addPropsToView rather than addDimsToView.
     */
    protected static final String CLOSECALLBACK_ADDUSRGRP = "closeCallBack_addUsrGrp";

    @Override
    public void initialize() {
        // Hands the "usrgrp" key to the base class before the listeners are registered; the same
        // key appears below in left-id queries and in cache keys such as "usrgrp$<id>".
        this.initVariable("usrgrp");
        addListener();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The form preselects a role and loads at once only when the caller passes "roleId";
        // otherwise loading waits until the user sets the role, which reaches init through
        // propertyChanged.
        String roleId = (String) formShowParameter.getCustomParam("roleId");
        if (!StringUtils.isEmpty(roleId)) {
            this.getModel().setValue("role", roleId);
            this.getView().updateView("role");
            this.getView().updateView("rolename");
            this.init();
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // loadLeftEntryData sets this flag just before it rebuilds the tabs for an empty left
        // grid, so exactly one tab event is consumed and the rebuild does not trigger a second
        // load.
        if ("true".equals(getPageCache().get("pgcache_skip"))) {
            getPageCache().remove("pgcache_skip");
            return;
        }
        Tab tab = (Tab) this.getCurControl("dimtab");
        String curCtrlType = tab.getCurrentTab();
        String curDimType = (String) this.getModel().getValue("dimtype");
        //左右两边进行切换时会触发两次 需要判断这种情况
        if (curCtrlType.equals(curDimType)) {
            return;
        }
        super.tabSelected(tabSelectEvent);
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
        // In the dimension-on-left layout a new tab means a new set of left records, so the whole
        // left side is reloaded. In the group-on-left layout only the right grid changes, and it
        // is refilled only when exactly one group is selected; with none or several selected it
        // stays empty.
        if (isLeftDim) {
            loadLeftEntryData();
        } else {
            this.getModel().deleteEntryData("right_dim_entry");
            EntryGrid eg = (EntryGrid) getControl(LEFT_PROP_ENTRY);
            int[] selectRows = eg.getSelectRows();
            if (selectRows.length == 1) {
                int row = selectRows[0];
                DynamicObject usrGrpObj = (DynamicObject) this.getModel().getValue(LEFT_PROP, row);
                long usrGrpId = usrGrpObj.getLong("id");
                loadRightEntryData(usrGrpId);

                // The include-sub-org and all-include or all-exclude controls make sense only for
                // organisations, so they are shown only on the "bos_org" tab.
                this.getView().setVisible("bos_org".equals(curCtrlType),
                        PROP_INCLUDESUBORG, "dim_includesuborg", PROP_ALL_INCLUDE, "dim_all_include", PROP_ALL_NOTINCLUDE, "dim_all_notinclude");
            }
        }
    }

    /**
     * 加载左侧列表数据
     */
    private void loadLeftEntryData() {
        Tab tab = (Tab) this.getCurControl("dimtab");
        String curCtrlType = tab.getCurrentTab();
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
        IDataModel dataModel = this.getModel();
        if (isLeftDim) {
            dataModel.deleteEntryData("left_dim_entry");
            dataModel.deleteEntryData(RIGHT_PROP_ENTRY);
            // Returns, as strings, the ids of the dimension records of the current type that
            // already carry user group assignments for this role.
            List<String> roleAssignDims = getLeftEntryDataIds("usrgrp", curCtrlType);
            //如果当前是单组织，原先没有组织残留数据，此时需要自动添加组织
            boolean singleOrg = PermFormCommonUtil.isSingleOrg(curCtrlType);
            // With a single organisation and no stored assignment, handleIfIsSingleOrg fills the
            // grid itself, and the early return skips the filtering and grid fill below.
            if (singleOrg && CollectionUtils.isEmpty(roleAssignDims)) {
                this.handleIfIsSingleOrg(dataModel, curCtrlType);
                return;
            }
            List<Long> dimIdList = roleAssignDims.stream().map(Long::valueOf).collect(Collectors.toList());
            // 启用（下拉分配范围仅显示当前登录用户已兼管组织和职能组织参数）且当前用户是管理员时，只保留其兼管的组织
            if ("bos_org".equals(curCtrlType) && PermCommonUtil.isEnableJustShowAdminCharged()) {
                long currUserId = RequestContext.get().getCurrUserId();
                if (AdminUserCache.isAdminUser(currUserId + ""))  {
                    HasPermOrgResult adminChargeOrgAndBizUnit = new PermissionServiceImpl().getAdminChargeOrgAndBizUnit(currUserId);
                    if (!adminChargeOrgAndBizUnit.hasAllOrgPerm()) {
                        List<Long> hasPermOrgs = adminChargeOrgAndBizUnit.getHasPermOrgs();
                        // Keeps only the organisations the administrator manages; for example, ids
                        // [1, 2, 3] with managed organisations [2] leave [2].
                        dimIdList.removeIf(k -> !hasPermOrgs.contains(k));
                    }
                }
            }

            // Resolves every remaining id in one lookup instead of one query per row.
            Map<Object, DynamicObject> dimMap = IsoDimHelper.getDimDynMap(dimIdList, curCtrlType, null);

            // The rows are batch-created between beginInit and endInit, so the load is treated as
            // initialisation rather than as user edits.
            dataModel.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField("left_dimtype", new Object[0]);
            vs.addField("left_dimnum", new Object[0]);
            vs.addField("left_dimname", new Object[0]);
            // The set removes duplicate ids so each record appears once; the row order therefore
            // follows set iteration, not the order of the query.
            Set<Long> dimIdSet = new HashSet<>(dimIdList);
            //记录
            for (Long dimId : dimIdSet) {
                DynamicObject dimObj = dimMap.get(dimId);
                // Ids that no longer resolve to a record, for example deleted ones, produce no
                // row.
                if (null == dimObj) {
                    continue;
                }
                // The row order matches the fields added above: type, numeric id, then the
                // record's name.
                vs.addRow(new Object[] { curCtrlType, dimId, dimObj.getString("name") });
            }

            //设值
            ((AbstractFormDataModel)dataModel).batchCreateNewEntryRow("left_dim_entry", vs);

            dataModel.endInit();

            this.getView().updateView("left_dim_entry");

            // Selecting the first row lets the right grid follow the left selection.
            this.selFirstRowInLeftEg();
        } else {
            dataModel.deleteEntryData(LEFT_PROP_ENTRY);
            dataModel.deleteEntryData("right_dim_entry");
            // Passing null as the type returns every group assigned to the role, whatever the
            // dimension type.
            List<String> roleAssignUsrGrps = getLeftEntryDataIds("usrgrp", null);
            Set<Long> roleAssignUsrGrpsSet = roleAssignUsrGrps.stream().map(Long::valueOf).collect(Collectors.toSet());
            // Querying bos_usrgrp keeps only ids whose group still exists.
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bos_usrgrp", "id",
                    new QFilter[] {new QFilter("id", "in", roleAssignUsrGrpsSet)});

            dataModel.beginInit();
            TableValueSetter vs = new TableValueSetter();
            // Only the group reference is set; its number and name columns come from the
            // referenced record.
            vs.addField(LEFT_PROP, new Object[0]);
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                long usrGrpId = dynamicObject.getLong("id");
                //记录
                vs.addRow(new Object[] {usrGrpId });
            }
            ((AbstractFormDataModel)dataModel).batchCreateNewEntryRow(LEFT_PROP_ENTRY, vs);
            dataModel.endInit();

            this.getView().updateView(LEFT_PROP_ENTRY);

            EntryGrid leftEg = (EntryGrid) this.getCurControl("left_entrygrid");
            int entryCount = this.getModel().getEntryRowCount((String) this.getCurControl("left_entrygridkey"));
            if (entryCount > 0) {
                // entryRowClick(0) is called explicitly so that this plugin's entryRowClick runs
                // and builds the tabs for the first group.
                leftEg.selectRows(0);
                leftEg.entryRowClick(0);
            } else {
                DynamicObject role = (DynamicObject) this.getModel().getValue("role");
                if (role == null) {
                    return;
                }
                String roleId = role.getString("id");
                //左侧没有数据时跳过下一次页签选中事件，避免不必要的加载
                this.getPageCache().put("pgcache_skip", "true");
                // With no group selected, the tabs are built from every assignment of the role.
                this.initDimTab(roleId, null);
            }
        }
    }


    @Override
    protected void init() {
        // After the base initialisation, the dimension-on-left layout starts from the tabs, whose
        // selection then loads the left grid. The group-on-left layout starts from the group list.
        // Nothing loads while no role is set.
        super.init();

        DynamicObject role = (DynamicObject) this.getModel().getValue("role");
        if (role == null) {
            return;
        }
        String roleId = role.getString("id");
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
        if (isLeftDim) {
            this.initDimTab(roleId, null);
        } else {
            loadLeftEntryData();
        }

    }

    /**
     * Rebuilds the dimension tab pages for the role, limited to one group when usrGrpId is not
     * null. It resolves the dimension types, adds the types of pending batch additions, caches the
     * list per group, creates one tab page per type and selects the first.
     */
    private void initDimTab(String roleId, Long usrGrpId) {
        Tab tab = (Tab) this.getCurControl("dimtab");

        // dimtype is cleared so that any tabSelected that follows the selection of the first tab
        // below is not taken for a repeat by the equality check in tabSelected.
        this.getModel().setValue("dimtype", null);
        this.delAllDimTabKeys();
        //判断当前是左侧维度列表还是右侧
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
        // With a null group id the key ends in "_null", so the role-wide list is cached separately
        // from each group's own list.
        String usrGrpHasDimTabKeys = getPageCache().get(PGCACHE_PROPHASDIMTABKEYS + "_" + usrGrpId);
        List<String> dimTypes;
        // The database is read in the dimension-on-left layout or when this group has no cached
        // list; otherwise the cached list is reused, so tabs added earlier by batch additions
        // remain.
        if (isLeftDim || StringUtils.isEmpty(usrGrpHasDimTabKeys)) {
            // The join limits the result to control types whose fsystreefilter is '1'.
            StringBuilder sql = new StringBuilder("select distinct ugr.fdimtype from t_perm_usrgrprole ugr join t_perm_ctrltype ct on (ugr.fdimtype = ct.fbizobjectid and ct.fsystreefilter = '1') ");
            sql.append(" where ugr.froleid = ? ");
            Object[] params = {roleId};
            if (usrGrpId != null) {
                sql.append(" and ugr.fusrgrpid = ? ");
                params = new Object[] {roleId, usrGrpId};
            }

            dimTypes = DB.query(DBRoute.permission, sql.toString(), params, rs -> {
                List<String> result = new ArrayList<>(10);
                while (rs.next()) {
                    String dimType = rs.getString("fdimtype");
                    result.add(dimType);
                }
                return result;
            });
            // 没有分配记录时取角色的维度类型，都没有则默认组织
            if (dimTypes.isEmpty()) {
                Set<String> roleIdSet = new HashSet<>(1);
                roleIdSet.add(roleId);
                Map<String, Set<String>> roleDimTypeSetMap = PermRoleHelper.getRoleDimTypeSetMap(roleIdSet, false, true);
                Set<String> dimTypeSet = roleDimTypeSetMap.get(roleId);
                if (dimTypeSet == null || dimTypeSet.isEmpty()) {
                    dimTypes.add("bos_org");
                } else {
                    dimTypeSet.remove("bos_objecttype");
                    dimTypes.addAll(dimTypeSet);
                }
            }
        } else {
            dimTypes = SerializationUtils.fromJsonString(usrGrpHasDimTabKeys, List.class);
        }

        if (!isLeftDim) {
            String jsonMap = getPageCache().get("pgcache_batchAddDataMap");
            if (!StringUtils.isEmpty(jsonMap)) {
                // The keys of this map name the kind and the left id, and each value is a list of
                // "type$id" strings describing rows added but not yet loaded.
                Map<String, List<String>> batchAddDataMap = SerializationUtils.fromJsonString(jsonMap, Map.class);
                for (Map.Entry<String, List<String>> entry : batchAddDataMap.entrySet()) {
                    String key = entry.getKey();
                    List<String> usrGrpBatchAddData = entry.getValue();
                    if (key.contains("usrgrp") && key.contains(usrGrpId + "") && usrGrpBatchAddData != null) {
                        for (String batchAddData : usrGrpBatchAddData) {
                            // The text before the "$" is the dimension type; for example,
                            // "bos_org$100" gives the tab "bos_org".
                            String batchAddDimType = batchAddData.split("\\$")[0];
                            if (!dimTypes.contains(batchAddDimType)) {
                                dimTypes.add(batchAddDimType);
                            }
                        }
                    }
                }
            }

            String pgCacheKey = PGCACHE_PROPHASDIMTABKEYS + "_" + usrGrpId;
            // The key is registered with the inherited cleanup so it can be dropped later together
            // with the other per-page keys.
            this.getPageCache().put(pgCacheKey, SerializationUtils.toJsonString(dimTypes));
            recordKeysWillBeDeleted(pgCacheKey);
        }

        List<String> allTabKeys = new ArrayList<>(10);

        List<Map<String, Object>> items = new ArrayList<>(10);

        // The list can still be empty here if the cached list was empty or the role's only type
        // was bos_objecttype; a single organisation tab is then built.
        if (dimTypes.isEmpty()) {
            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setKey("bos_org");
            tabPageAp.setName(new LocaleString(ResManager.loadKDString("组织", "RoleAssignUsrGrpMultiPlugin_0",
                    "bos-permission-formplugin", new Object[0])));
            items.add(tabPageAp.createControl());
            allTabKeys.add("bos_org");
        } else {
            // The tab order follows this query, not the order of dimTypes, and a type with no
            // perm_ctrltype row gets no tab.
            DynamicObjectCollection dimObjCol = QueryServiceHelper.query("perm_ctrltype", "bizobjectid,name",
                new QFilter[] { new QFilter("bizobjectid", "in", dimTypes) });

            for (DynamicObject dimObj : dimObjCol) {
                String number = dimObj.getString("bizobjectid");
                String name = dimObj.getString("name");
                TabPageAp tabPageAp = new TabPageAp();
                tabPageAp.setKey(number);
                tabPageAp.setName(new LocaleString(name));
                items.add(tabPageAp.createControl());
                allTabKeys.add(number);
            }
        }

        tab.addControls(items);

        // All tab keys are cached so that other handlers can read the current tab set.
        this.getPageCache().put("pgcache_dimtabkeys", JSON.toJSONString(allTabKeys));

        int size = allTabKeys.size();
        if (size > 0) {
            String firstTabKey = allTabKeys.get(0);
            // Both selectTab and activeTab are called so that the first tab is chosen and shown.
            tab.selectTab(firstTabKey);
            tab.activeTab(firstTabKey);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        // Any change of role reloads the whole form for the new role.
        if ("role".equals(name)) {
            this.init();
        }

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof EntryGrid) {
            EntryGrid eg = (EntryGrid) source;
            String key = eg.getKey();
            // Clicks on the right grids change no state, so only left grid clicks are handled.
            if (key.contains("right")) {
                return;
            }
            //删除之前的，避免影响之后的判断
            this.getModel().deleteEntryData((String) this.getCurControl("right_entrygridkey"));
            int[] rows = eg.getSelectRows();
            int length = rows.length;

            // The validity time columns are shown only when validity checking is enabled; a
            // multi-row selection hides them again below.
            if (PermCommonUtil.isEnableValidateTime()) {
                this.getView().setVisible(true, new String[] { PROP_STARTTIME, "dim_starttime", PROP_ENDTIME, "dim_endtime" });
            }

            this.getView().setVisible(true, new String[] { "baritem_right_dim_delete", BARITEM_RIGHT_PROP_DELETE });

            Tab tab = (Tab) this.getCurControl("dimtab");
            boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
            if (0 == length) {//未选中任何一条dimid
                this.getView().setVisible(false, PROP_ALL_INCLUDE, "dim_all_include", PROP_ALL_NOTINCLUDE, "dim_all_notinclude");
            } else if (1 == length) {
                int row = rows[0];
                DynamicObject selLeftObj = (DynamicObject) this.getModel().getValue((String) this.getCurControl("left_entrydatakey"), row);
                if (selLeftObj == null) {
                    return;
                }
                if (!isLeftDim) {

                    DynamicObject role = (DynamicObject) this.getModel().getValue("role");
                    if (role == null) {
                        return;
                    }
                    String roleId = role.getString("id");
                    this.initDimTab(roleId, selLeftObj.getLong("id"));
                } else {
                    loadRightEntryData(selLeftObj.getLong("id"));

                    String curCtrlType = tab.getCurrentTab();
                    boolean isOrgDim = "bos_org".equals(curCtrlType);

                    this.getView().setVisible(isOrgDim, PROP_INCLUDESUBORG, "dim_includesuborg", PROP_ALL_INCLUDE, "dim_all_include", PROP_ALL_NOTINCLUDE, "dim_all_notinclude");
                }
            } else if (length > 1) {
                if (!isLeftDim) {
                    DynamicObject role = (DynamicObject) this.getModel().getValue("role");
                    if (role == null) {
                        return;
                    }
                    String roleId = role.getString("id");
                    this.initDimTab(roleId, null);
                }
                this.getView().setVisible(false, PROP_INCLUDESUBORG, "dim_includesuborg", PROP_ALL_INCLUDE, "dim_all_include", PROP_ALL_NOTINCLUDE, "dim_all_notinclude", "baritem_right_dim_delete", BARITEM_RIGHT_PROP_DELETE, PROP_STARTTIME, "dim_starttime", PROP_ENDTIME, "dim_endtime");
            }
            // The check always uses "bos_org" rather than the current tab, so a
            // single-organisation setup hides the sub-organisation and all-include controls on
            // every tab.
            boolean isSingleOrg = PermFormCommonUtil.isSingleOrg("bos_org");
            if (isSingleOrg) {
                this.getView().setVisible(false, PROP_INCLUDESUBORG, PROP_ALL_INCLUDE, PROP_ALL_NOTINCLUDE);
            }

        }
    }

    /**
     * 加载右侧的数据
     */
    private void loadRightEntryData(Long leftEntryDataId) {
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
        String curDimType = (String) this.getModel().getValue("dimtype");
        DynamicObject role = (DynamicObject) this.getModel().getValue("role");
        if (role == null) {
            return;
        }
        String roleId = role.getString("id");
        //这样的设值依赖right_dim_entry的参数顺序[维度类型、维度ID、维度名称、是否包含子结构(可能没有)、开始时间(可能没有)、结束时间(可能没有)]
        Date defalueEndTime = DateUtil.toDate("2999-12-31 23:59:59", "yyyy-MM-dd HH:mm:ss");
        // 首先处理新增mock的右侧数据部分

        Set<String> batchAddDataSet = getAndRemoveBatchAddDataByLeftEntryId(Collections.singletonList(leftEntryDataId), true);
        // 处理已经load过的数据部分
        List<DimUserEdit> dimUserEdits = getLoadedAndModifiedDataByLeftId(leftEntryDataId);
        // 用户组关联的角色维度
        List<UgRoleDim> permUsrGrpRoleList;
        boolean needToSearchDb = true;
        // An empty edit list means this row has not been loaded and edited before in this page.
        if (dimUserEdits.isEmpty()) {
            String delDimIds = getPageCache().get("pgcache_notLoadedButDel_LeftIds");
            if (StringUtils.isNotEmpty(delDimIds)) {
                List<String> delLeftIdsList = SerializationUtils.fromJsonString(delDimIds, List.class);
                // The key has the form "type$id" in the dimension-on-left layout and "usrgrp$id"
                // otherwise; for example, "bos_org$100" or "usrgrp$5".
                String key = isLeftDim ? curDimType + "$" + leftEntryDataId: "usrgrp$" +leftEntryDataId;
                if (delLeftIdsList.contains(key)) {
                    // The row's assignments were deleted before ever being loaded, so the database
                    // is skipped and an empty list is cached to keep the deleted rows from coming
                    // back.
                    needToSearchDb = false;
                    this.recordLoadedAndModifiedDataToCache(leftEntryDataId, dimUserEdits);
                }
            }

            permUsrGrpRoleList = null;
            if (needToSearchDb) {
                // The dimension-on-left query is limited to the current type. The group-on-left
                // query reads every type for the role and group at once, and the grid fill below
                // keeps only the current tab's type.
                if (isLeftDim) {
                    permUsrGrpRoleList =
                        UserGroupHelper.getUsrGrpRoleList(Collections.singleton(roleId), null, null, Collections.singleton(leftEntryDataId), curDimType);
                } else {
                    StringBuilder sql = new StringBuilder("select fdimtype, fincludesub, fdimid, fstarttime, fendtime ");
                    sql.append(" from t_perm_usrgrprole ");
                    sql.append(" where froleid = ? and fusrgrpid = ? ");
                    Object[] params = new Object[] {roleId, leftEntryDataId};

                    permUsrGrpRoleList = DB.query(DBRoute.basedata, sql.toString(), params, rs -> {
                        List<UgRoleDim> result = new ArrayList<>(10);
                        while (rs.next()) {
                            UgRoleDim ugRoleDim = new UgRoleDim();
                            ugRoleDim.setRoleId(roleId);
                            ugRoleDim.setDimType(rs.getString("fdimtype"));
                            ugRoleDim.setIncludeSub(rs.getString("fincludesub"));
                            // 分配数据-用户组id直接为分录传进来的数据
                            ugRoleDim.setUsrGrpId(leftEntryDataId);
                            ugRoleDim.setDimId(rs.getLong("fdimid"));
                            ugRoleDim.setStarttime(rs.getTimestamp("fstarttime"));
                            ugRoleDim.setEndtime(rs.getTimestamp("fendtime"));
                            result.add(ugRoleDim);
                        }
                        return result;
                    });
                }
            }

            // When there is nothing in the database and nothing pending, an empty list is cached
            // and the right grid stays cleared.
            if ((permUsrGrpRoleList == null || permUsrGrpRoleList.isEmpty()) && batchAddDataSet.isEmpty()) {
                this.recordLoadedAndModifiedDataToCache(leftEntryDataId, dimUserEdits);
                return;
            }
            if (permUsrGrpRoleList != null) {
                for (UgRoleDim ugRoleDim : permUsrGrpRoleList) {
                    DimUserEdit dimUserEdit = new DimUserEdit();
                    Long dimId = ugRoleDim.getDimId();
                    dimUserEdit.setDimId(dimId);
                    Long usrGrpId = ugRoleDim.getUsrGrpId();
                    dimUserEdit.setUsrGrpId(usrGrpId);
                    dimUserEdit.setIncludeSub("1".equals(ugRoleDim.getIncludeSub()));
                    dimUserEdit.setStartTime(ugRoleDim.getStarttime());
                    dimUserEdit.setEndTime(ugRoleDim.getEndtime());
                    dimUserEdit.setDataStatus(DimUserEdit.DataStatus.NONE); // 已存在
                    dimUserEdit.setDimType(ugRoleDim.getDimType());
                    dimUserEdits.add(dimUserEdit);
                    // Matching batch additions are removed so that a row already stored is not
                    // also added as an INSERT; for example, a pending "usrgrp$5" is dropped when
                    // the database already holds group 5.
                    if (isLeftDim) {
                        batchAddDataSet.remove("usrgrp$" + usrGrpId);
                    } else {
                        batchAddDataSet.remove(curDimType+"$"+dimId);
                    }
                }
            }
        } else {
            // This is a revisit of the row: a pending addition that matches an existing edit is
            // consumed instead of being added again.
            if (!batchAddDataSet.isEmpty()) {
                // 已经load过并且有修改的数据，则需要对新增的mock数据进行处理
                for (DimUserEdit dimUserEdit : dimUserEdits) {
                    DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
                    String loadedData;
                    if (isLeftDim) {
                        Long usrGrpId = dimUserEdit.getUsrGrpId();
                        loadedData = "usrgrp$" + usrGrpId;
                    } else {
                        String dimType = dimUserEdit.getDimType();
                        Long dimId = dimUserEdit.getDimId();
                        loadedData = dimType+"$"+dimId;
                    }
                    if (batchAddDataSet.remove(loadedData)) {
                        if (DimUserEdit.DataStatus.DELETE.equals(dataStatus)) {
                            // A row that was deleted and then added again is revived as an UPDATE
                            // with defaults (no sub-organisations, no start time, the default end
                            // time) instead of becoming a duplicate INSERT.
                            dimUserEdit.setDataStatus(DimUserEdit.DataStatus.UPDATE);
                            dimUserEdit.setIncludeSub(false);
                            dimUserEdit.setStartTime(null);
                            dimUserEdit.setEndTime(defalueEndTime);
                        }
                    }
                }
            }
        }

        for (String addData : batchAddDataSet) {
            DimUserEdit dimUserEdit = new DimUserEdit();
            String[] split = addData.split("\\$");
            // Example: in the dimension-on-left layout "usrgrp$7" becomes group 7 on the selected
            // record with the current tab's type; in the group-on-left layout "bos_org$100"
            // becomes record 100 of type bos_org for the selected group.
            if (isLeftDim) {
                dimUserEdit.setDimId(leftEntryDataId);
                dimUserEdit.setUsrGrpId(Long.valueOf(split[1]));
                dimUserEdit.setDimType(curDimType);
            } else {
                dimUserEdit.setDimId(Long.valueOf(split[1]));
                dimUserEdit.setUsrGrpId(leftEntryDataId);
                dimUserEdit.setDimType(split[0]);
            }

            dimUserEdit.setDataStatus(DimUserEdit.DataStatus.INSERT);
            dimUserEdit.setEndTime(defalueEndTime);
            dimUserEdits.add(dimUserEdit);
        }
        // The merged list is cached before the grid is filled, so the next visit to this row takes
        // the cached-edit branch and does not query again.
        this.recordLoadedAndModifiedDataToCache(leftEntryDataId, dimUserEdits);
        if (dimUserEdits.isEmpty()) {
            return;
        }
        this.getModel().beginInit();


        // 判断是否需要分配有效期
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();

        TableValueSetter vs = new TableValueSetter();

        // tempSet keeps an id from being written twice, because the batch row creation does no
        // duplicate check of its own.
        Set<Long> tempSet = new HashSet<>(dimUserEdits.size());
        if (isLeftDim) {
            vs.addField(RIGHT_PROP, new Object[0]);
            vs.addField(PROP_INCLUDESUBORG, new Object[0]);
            if (enableValidateTime) {
                vs.addField(PROP_STARTTIME, new Object[0]);
                vs.addField(PROP_ENDTIME, new Object[0]);
            }

            for (DimUserEdit dimUserEdit : dimUserEdits) {
                DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
                String dimType = dimUserEdit.getDimType();
                // Deleted edits stay in the cache for saving but are not shown, and edits of other
                // dimension types are left for their own tabs.
                if (!dataStatus.equals(DimUserEdit.DataStatus.DELETE)) {// 去除删除了的数据
                    if (dimType.equals(curDimType)) {
                        Long usrGrpId = dimUserEdit.getUsrGrpId();
                        // tempSet保证用户组不会重复 ,批量设值不会判断是否重复 由入方保证不会重复
                        if (tempSet.add(usrGrpId)) {
                            Boolean includeSub = dimUserEdit.getIncludeSub();
                            if (enableValidateTime) {
                                Date startTime = dimUserEdit.getStartTime();
                                Date endTime = dimUserEdit.getEndTime();
                                vs.addRow(new Object[] { usrGrpId, includeSub, startTime, endTime });
                            } else {
                                vs.addRow(new Object[] { usrGrpId, includeSub });
                            }
                        }
                    }

                }
            }

            ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow(RIGHT_PROP_ENTRY, vs);
            this.getModel().endInit();

            this.getView().updateView(RIGHT_PROP_ENTRY);
        } else {
            vs.addField("right_dimtype", new Object[0]);
            vs.addField("right_dimnum", new Object[0]);
            vs.addField("right_dimname", new Object[0]);
            vs.addField("dim_includesuborg", new Object[0]);
            if (enableValidateTime) {
                vs.addField("dim_starttime", new Object[0]);
                vs.addField("dim_endtime", new Object[0]);
            }

            // 启用（下拉分配范围仅显示当前登录用户已兼管组织和职能组织参数）且当前用户是管理员时，只显示其兼管的组织
            List<Long> hasPermOrgs = null;
            boolean hasAllOrgPerm = false;
            if ("bos_org".equals(curDimType) && PermCommonUtil.isEnableJustShowAdminCharged()) {
                long currUserId = RequestContext.get().getCurrUserId();
                if (AdminUserCache.isAdminUser(currUserId + ""))  {
                    HasPermOrgResult adminChargeOrgAndBizUnit = new PermissionServiceImpl().getAdminChargeOrgAndBizUnit(currUserId);
                    hasAllOrgPerm = adminChargeOrgAndBizUnit.hasAllOrgPerm();
                    if (!hasAllOrgPerm) {
                        hasPermOrgs = adminChargeOrgAndBizUnit.getHasPermOrgs();
                    }
                }
            }
            for (DimUserEdit dimUserEdit : dimUserEdits) {
                DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
                String dimType = dimUserEdit.getDimType();
                if (!dataStatus.equals(DimUserEdit.DataStatus.DELETE)) {// 去除删除了的数据
                    if (dimType.equals(curDimType)) {
                        Long dimId = dimUserEdit.getDimId();
                        if (tempSet.add(dimId)) {
                            if (hasAllOrgPerm || hasPermOrgs == null || hasPermOrgs.contains(dimId)) {
                                List<Long> dimIdList = new ArrayList<>(1);
                                dimIdList.add(dimId);
                                // Each record is looked up on its own; if it no longer exists the
                                // row is skipped, although its id is already in tempSet.
                                Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(dimIdList, curDimType);
                                Dim dim = dimMap.get(dimId);
                                if (dim == null) {
                                    continue;
                                }

                                Boolean includeSub = dimUserEdit.getIncludeSub();
                                if (enableValidateTime) {
                                    Date startTime = dimUserEdit.getStartTime();
                                    Date endTime = dimUserEdit.getEndTime();
                                    vs.addRow(new Object[] { curDimType, dimId, dim.getDimName(), includeSub, startTime, endTime });
                                } else {
                                    vs.addRow(new Object[] { curDimType, dimId, dim.getDimName(), includeSub });
                                }
                            }
                        }
                    }

                }
            }
            //设值
            ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("right_dim_entry", vs);

            this.getModel().endInit();
            this.getView().updateView("right_dim_entry");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        if (BARITEM_LEFT_PROP_ADD.equals(itemKey) || BARITEM_RIGHT_PROP_ADD.equals(itemKey)) {
            // A null result from the inherited check stops the action. Otherwise the ids already
            // listed are parsed as longs; a non-numeric id would throw NumberFormatException.
            Set<String> curData = validateOrGetCurData();
            if (curData != null) {
                Set<Long> rowLongIdSet = new HashSet<>(curData.size());
                for (String rowId : curData) {
                    rowLongIdSet.add(Long.parseLong(rowId));
                }

                // Opens a multi-select list of user groups through the tree list form; the
                // selection comes back to closedCallBack under CLOSECALLBACK_ADDUSRGRP.
                ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_usrgrp", true, 0);
                lsp.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_ADDUSRGRP));
                lsp.setFormId("bos_usrgrptreelistf7");
                lsp.setCaption(ResManager.loadKDString("用户组","RoleAssignUsrGrpMultiPlugin_1",
                    "bos-permission-formplugin", new Object[0]));

                List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
                // Groups already listed are filtered out, so the same group cannot be picked
                // twice.
                qFilters.add(new QFilter("id", "not in", rowLongIdSet));

                lsp.setListFilterParameter(new ListFilterParameter(qFilters, null));

                this.getView().showForm(lsp);
            }

        } else if ("baritem_save".equals(itemKey)) {
            // Saving runs only when validateBeforeSave passes.
            boolean b = this.validateBeforeSave();
            if (b) {
                this.save();
            }
        }
    }

    /**
     * 保存数据
     */
    private void save() {
        dispatch();
    }

    private void dispatch() {
        try {
            // A realtime job runs RoleAssignUsrGrpMultiTask. Its parameters carry the role, the
            // form and app ids, the operator and client details, and this page's id. A random UUID
            // names the job and is logged so the run can be traced.
            JobInfo jobInfo = new JobInfo();
            jobInfo.setRunByLang(Lang.get());
            jobInfo.setAppId("bos");
            jobInfo.setJobType(JobType.REALTIME);
            long currUserId = RequestContext.get().getCurrUserId();
            jobInfo.setRunByUserId(currUserId);
            long currOrgId = RequestContext.get().getOrgId();
            jobInfo.setRunByOrgId(currOrgId);
            jobInfo.setName("perm-roleassignusrgrpmultitask job");
            String jobId = UUID.randomUUID().toString();
            jobInfo.setId(jobId);
            logger.info("RoleAssignUsrGrpMultiPlugin.dispatch JobId:{}", jobId);

            jobInfo.setTaskClassname("kd.bos.permission.formplugin.task.RoleAssignUsrGrpMultiTask");

            Map<String, Object> params = new HashMap<>();
            DynamicObject role = (DynamicObject) this.getModel().getValue("role");
            if (role == null) {
                // Without a role nothing is dispatched and no error is shown.
                return;
            }
            String roleId = (String) role.getPkValue();
            String roleNumber = role.getString("number");
            String roleName = role.getString("name");
            params.put("roleId", roleId);
            params.put("roleNumber", roleNumber);
            params.put("roleName", roleName);

            String formNum = this.getModel().getDataEntityType().getName();
            String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
            // The app id from the show parameter is used when present; otherwise the app id
            // resolved from the form number is used.
            String appId =
                    StringUtils.isEmpty((this.getView().getFormShowParameter().getAppId())) ? appIdByFormNum : this.getView().getFormShowParameter().getAppId();

            params.put("appId", appId);
            params.put("formNum", formNum);
            params.put("oper_id", currUserId);// from RequestContext
            params.put("oper_org_id", currOrgId);
            // client_type and client_name both take the value of getClient.
            params.put("client_type", RequestContext.get().getClient());
            params.put("client_ip", RequestContext.get().getLoginIP());
            params.put("client_name", RequestContext.get().getClient());

            params.put("pageId", this.getPageCache().getPageId());

            jobInfo.setParams(params);

            // "taskcloseback" sends the job's completion to taskCallBack through closedCallBack.
            CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            jobFormInfo.setCaption(String.format(ResManager.loadKDString("通用角色分配%s用户组异步任务的执行","RoleAssignUsrGrpMultiPlugin_2",
                "bos-permission-formplugin", new Object[0]), ""));
            jobFormInfo.setCloseCallBack(closeCallBack);
            // The user can send the job to the background or stop it.
            jobFormInfo.setCanBackground(true);
            jobFormInfo.setCanStop(true);
            jobFormInfo.setClickClassName("kd.bos.permission.formplugin.task.PermTaskClick");
            JobForm.dispatch(jobFormInfo, this.getView());
        } catch (Exception e) {
            logger.error("RoleAssignUsrGrpMultiPlugin.dispatch error", e);
            // Any failure while building or dispatching the job is logged and rethrown as a
            // business exception with code "0" and the original message.
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        Object returnData;
        returnData = closedCallBackEvent.getReturnData();
        if (CLOSECALLBACK_ADDUSRGRP.equals(actionId) || "closeCallBack_addDim".equals(actionId)) {
            // Any other return value, such as null, leaves the form unchanged.
            if (!(returnData instanceof ListSelectedRowCollection)) {
                return;
            }
            ListSelectedRowCollection lsrc = (ListSelectedRowCollection) returnData;
            int size = lsrc.size();
            // A LinkedHashSet keeps the picking order while dropping duplicate ids.
            Set<String> selIdSet = new LinkedHashSet<>(size);
            for (ListSelectedRow listSelectedRow : lsrc) {
                Object pkValue = listSelectedRow.getPrimaryKeyValue();
                selIdSet.add(pkValue + "");
            }
            //有数据被改变了
            this.getPageCache().put("pgcache_dataChanged", "true");

            if (CLOSECALLBACK_ADDUSRGRP.equals(actionId)) {
                this.addPropsToView(selIdSet);
            } else {
                this.addDimsToView(selIdSet);
            }
        } else if (Objects.equals(actionId, "taskcloseback")) {
            this.taskCallBack(closedCallBackEvent.getReturnData());
        }
    }

    private void taskCallBack(Object returnData) {
        // Reacts only when the result map carries a "taskinfo" JSON string for a task that has
        // ended and whose data is neither empty nor "{}". The data supplies "msg", "msgType" and
        // "showTime".
        if (returnData == null) {
            return;
        }
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map) returnData;
            // 获取任务执行完成后返回数据
            if (result.containsKey("taskinfo")) {
                String taskInfoStr = (String) result.get("taskinfo");
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        if (StringUtils.isEmpty(data) || "{}".equals(data)) {
                            return;
                        }
                        Map dataMap = SerializationUtils.fromJsonString(data, Map.class);
                        IFormView view = this.getView();
                        String msg = String.valueOf(dataMap.get("msg"));
                        String msgType = String.valueOf(dataMap.get("msgType"));

                        // A missing msgType becomes the string "null" through String.valueOf and
                        // falls to the default branch, which does nothing.
                        switch (msgType) {
                            case "errorNotice":
                                //通知失败信息
                                view.showErrorNotification(msg);
                                break;
                            case "successNotice":
                                //记录日志，清理缓存，刷新视图并通知成功信息
                                String opName = String.format(ResManager.loadKDString("通用角色分配%s用户组","RoleAssignUsrGrpMultiPlugin_3",
                                                "bos-permission-formplugin", new Object[0]),
                                        "");
                                IDataModel dataModel = this.getModel();
                                DynamicObject role = (DynamicObject) dataModel.getValue("role");
                                // A role is expected to be set here, since the save that started
                                // the job required one.
                                String roleId = (String) role.getPkValue();
                                String roleName = role.getString("name");
                                String formNum = dataModel.getDataEntityType().getName();
                                String mes = new StringBuilder(ResManager.loadKDString("对通用角色：","RoleAssignUsrGrpMultiPlugin_4",
                                        "bos-permission-formplugin", new Object[0])).append(roleName).append("(id = ").append(roleId).append(") ")
                                    .append(
                                        opName).append("，")
                                    .append(ResManager.loadKDString("操作成功。", "RoleAssignUsrGrpMultiPlugin_5",
                                        "bos-permission-formplugin", new Object[0])).toString();
                                PermFormCommonUtil.addLog(opName, mes, formNum);
                                // Drops the cached page state so that the following row click
                                // reloads the row from the database and reflects the saved
                                // assignments.
                                removeSomePgCacheKeys();
                                EntryGrid leftEg = (EntryGrid) this.getCurControl("left_entrygrid");
                                int[] selectRows = leftEg.getSelectRows();
                                // With several rows selected the first row is reselected; with one
                                // row that row is clicked again; with none there is no refresh.
                                if (selectRows.length > 1) {
                                    leftEg.selectRows(0);
                                    leftEg.entryRowClick(0);
                                } else if (selectRows.length == 1) {
                                    leftEg.selectRows(selectRows[0]);
                                    leftEg.entryRowClick(selectRows[0]);
                                }

                                // showTime is cast to Integer and is null if the task did not
                                // supply it.
                                Integer showTime = (Integer) dataMap.get("showTime");
                                view.showSuccessNotification(msg,showTime);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

}
