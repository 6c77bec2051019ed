/*
 * Drives a form that assigns roles to one user group, each role scoped by dimension records such
 * as organizations, in one of two layouts chosen by the page-cache flag "pgcache_isleftdim". In
 * role mode the left grid lists the group's roles, and the right grid shows the dimensions of the
 * selected role under the current dimension tab. In dimension mode the left grid lists the
 * dimensions of the current tab, and the right grid shows their roles. Choosing a user group runs
 * init, which rebuilds the tabs or the left grid. Row clicks then fill the right grid from the
 * database or from DimUserEdit lists and pending batch-add keys kept in the page cache. Saving
 * dispatches a realtime scheduled job, and its close callback reports the result, clears cached
 * state and clicks the left row again so the grid reloads.
 */
package kd.bos.permission.formplugin.plugin.usergroup;

import com.alibaba.fastjson.JSON;

import java.sql.ResultSet;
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
import kd.bos.form.field.BasedataEdit;
import kd.bos.lang.Lang;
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
 * Extends the shared multi-dimension assignment plugin, which supplies the grid keys, the cache
 * helpers and the base event handling; this class adds the user-group lookup, the tab building and
 * the asynchronous save.
 */
public class UsrGrpAssignRoleMultiPlugin extends MultiDimAssignPermPlugin implements TabSelectListener, RowClickEventListener, ItemClickListener {

    private static final Log logger = LogFactory.getLog(UsrGrpAssignRoleMultiPlugin.class);

    /**
     * Action id given to the role list's close callback; closedCallBack matches it to decide that
     * the returned rows are roles rather than dimensions.
     */
    public static final String CLOSECALLBACK_ADDROLE = "closeCallBack_addRole";

    /**
     * Custom form parameter carrying a preselected user group id; afterBindData ignores it when it
     * is absent or zero.
     */
    private static final String PARAM_USRGRP_ID = "usrgrpid";

    @Override
    public void initialize() {
        // Hands the "role" property key to the base class setup before the listeners are
        // registered.
        initVariable("role");
        addListener();
        // Stores a page-cache marker telling shared code that this form runs in user-group mode;
        // it is written on every initialize.
        this.getPageCache().put("curFormIsUsrGrp", "true");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit usrGrpF7 = (BasedataEdit) this.getControl("usrgrp");
        // Guards the user group selector: the selector is cancelled when ifDataChanged returns
        // true for "callbckid_usrgrp", so another group cannot be picked over pending edits.
        usrGrpF7.addBeforeF7SelectListener(evt -> {
            if (ifDataChanged("callbckid_usrgrp")) {
                evt.setCancel(true);
            }
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // The parameter is cast straight to Long, so it must be passed as a Long value.
        Long usrGrpId = (Long) fsp.getCustomParam(PARAM_USRGRP_ID);
        if (usrGrpId != null && !usrGrpId.equals(0L)) {
            // Writes the group into the model, refreshes the group field and its number and
            // standard fields on screen, then runs init to build the tabs or the left grid for
            // that group.
            this.getModel().setValue("usrgrp", usrGrpId);
            this.getView().updateView("usrgrp");// 界面初始化时更新字段
            this.getView().updateView("usrgrpnum");
            this.getView().updateView("usrgrpstd");
            this.init();
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // The skip flag is set by loadLeftEntryData just before initDimTab selects a tab; it is
        // consumed here once, so only that tab selection is ignored and later user clicks are
        // handled normally.
        if ("true".equals(this.getPageCache().get("pgcache_skip"))) {
            this.getPageCache().remove("pgcache_skip");
            return;
        }
        Tab tab = (Tab) this.getCurControl("dimtab");
        String curCtrlType = tab.getCurrentTab();
        // The model's dimtype holds the type shown last; initDimTab resets it to null, so a tab
        // that was just rebuilt always counts as a change.
        String curDimType = (String) this.getModel().getValue("dimtype");
        if (curCtrlType.equals(curDimType))// 未发生变化，不用切换
            return;
        super.tabSelected(tabSelectEvent);
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));

        // Dimension mode: the left grid lists dimension records, so a new tab means a new left
        // list.
        if (isLeftDim)
            loadLeftEntryData();
        else {
            // Role mode: the right dimension grid is emptied, and it is refilled only when exactly
            // one role is selected; with zero or several selected rows it stays empty.
            this.getModel().deleteEntryData("right_dim_entry");
            EntryGrid eg = (EntryGrid) this.getControl(LEFT_PROP_ENTRY);

            int[] selectRows = eg.getSelectRows();
            if (selectRows.length == 1) {

                int row = selectRows[0];
                DynamicObject roleObj = (DynamicObject) this.getModel().getValue(LEFT_PROP, row);
                String roleId = roleObj.getString("id");
                this.loadRightEntryData(roleId);
                // Include-subordinates and the all-include and all-exclude columns apply only to
                // organizations, so they are shown only while the bos_org tab is current.
                this.getView().setVisible("bos_org".equals(curCtrlType),
                        new String[]{PROP_INCLUDESUBORG, "dim_includesuborg", PROP_ALL_INCLUDE, "dim_all_include",
                        PROP_ALL_NOTINCLUDE, "dim_all_notinclude"
                        });
            }
        }

    }

    /**
     * @description: 供tabSelected方法切换Tab和init方法初始化时使用
     * 效果：左启动角色，加载左Entry；左启动维度，加载左Entry，清空右Entry
     */
    private void loadLeftEntryData() {
        // Reads the current tab and mode again instead of taking them as arguments, so both
        // callers (init and tabSelected) get the same behavior.
        Tab tab = (Tab) this.getCurControl("dimtab");
        String curCtrlType = tab.getCurrentTab();
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));

        IDataModel dataModel = this.getModel();

        if (isLeftDim) {
            dataModel.deleteEntryData("left_dim_entry");
            dataModel.deleteEntryData(RIGHT_PROP_ENTRY);
            // Dimension ids come back as strings for the "role" property and the current tab's
            // type; they are parsed to Long below, so a non-numeric id would throw.
            List<String> usrGrpAssignDims = getLeftEntryDataIds("role", curCtrlType);
            boolean isSingleOrg = PermFormCommonUtil.isSingleOrg(curCtrlType);
            // For a single-organization type with nothing assigned, handleIfIsSingleOrg fills the
            // grid instead, and the normal build is skipped.
            if (isSingleOrg && CollectionUtils.isEmpty(usrGrpAssignDims)) {
                handleIfIsSingleOrg(dataModel, curCtrlType);
                return;
            }
            List<Long> dimList = usrGrpAssignDims.stream().map(Long::valueOf).collect(Collectors.toList());

            // 若启用了”默认只加载所在机构及其下级和管理员管理授权范围的数据“，则对组织类型数据过滤
            if ("bos_org".equals(curCtrlType) && PermCommonUtil.isEnableJustShowAdminCharged()) {
                final long currUserId = RequestContext.get().getCurrUserId();
                if (AdminUserCache.isAdminUser(currUserId + "")) {
                    final PermissionServiceImpl permissionService = new PermissionServiceImpl();
                    final HasPermOrgResult adminChargeOrgAndBizUnit = permissionService.getAdminChargeOrgAndBizUnit(currUserId);
                    if (!adminChargeOrgAndBizUnit.hasAllOrgPerm()) {
                        List<Long> hasPermOrgs = adminChargeOrgAndBizUnit.getHasPermOrgs();
                        // 只保留具有权限的组织
                        dimList.removeIf(k -> !hasPermOrgs.contains(k));
                    }
                }
            }
            // Ids with no matching object in this map are skipped in the loop, so deleted or
            // missing dimensions never reach the grid.
            Map<Object, DynamicObject> dimMap = IsoDimHelper.getDimDynMap(dimList, curCtrlType, null);
            dataModel.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField("left_dimtype");
            vs.addField("left_dimnum");
            vs.addField("left_dimname");
            // The HashSet drops duplicate ids, so each dimension gets one row; row order follows
            // the set and not the query.
            Set<Long> dimSet = new HashSet<>(dimList);
            for (Long dimId : dimSet) {
                DynamicObject dimObj = dimMap.get(dimId);
                if (null == dimObj) {
                    continue;
                }
                // Values follow the field order declared above; the left_dimnum field receives the
                // dimension id.
                vs.addRow(new Object[]{curCtrlType, dimId, dimObj.getString("name")});
            }

            ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("left_dim_entry", vs);

            dataModel.endInit();
            this.getView().updateView("left_dim_entry");
            // Selecting the first row lets the right grid load the roles of that dimension.
            selFirstRowInLeftEg();
        } else {
            dataModel.deleteEntryData(LEFT_PROP_ENTRY);
            dataModel.deleteEntryData("right_dim_entry");
            // Passes a null dimension type, so the group's role ids are fetched without
            // restricting them to a tab.
            List<String> usrGrpAssignRoles = getLeftEntryDataIds("role", null);
            dataModel.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField(LEFT_PROP);
            // Deduplicated as in the dimension branch; one left row per role id.
            Set<String> usrGrpAssignRolesSet = new HashSet<>(usrGrpAssignRoles);
            for (String roleId : usrGrpAssignRolesSet) {
                vs.addRow(new Object[]{roleId});
            }
            ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow(LEFT_PROP_ENTRY, vs);
            dataModel.endInit();
            this.getView().updateView(LEFT_PROP_ENTRY);
            EntryGrid leftEg = (EntryGrid) this.getCurControl("left_entrygrid");
            int entryCount = this.getModel().getEntryRowCount((String) getCurControl("left_entrygridkey"));
            // When roles exist, row 0 is selected and clicked, which makes entryRowClick build the
            // tabs for that role.
            if (entryCount > 0) {
                leftEg.selectRows(0);
                leftEg.entryRowClick(0);
            } else {
                DynamicObject usrGrp = (DynamicObject) this.getModel().getValue("usrgrp");
                if (usrGrp == null) {
                    return;
                }
                Long usrGrpId = usrGrp.getLong("id");
                // No roles: the tabs are built for the group with a null role; the skip flag makes
                // tabSelected ignore the selection that initDimTab triggers.
                this.getPageCache().put("pgcache_skip", "true");
                initDimTab(usrGrpId, null);
            }
        }
    }

    @Override
    protected void init() {
        // Base init runs first; everything after it needs a chosen user group and returns early
        // without one.
        super.init();
        DynamicObject usrGrp = (DynamicObject) this.getModel().getValue("usrgrp");
        if (usrGrp == null) {
            return;
        }
        Long usrGrpId = usrGrp.getLong("id");
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));

        // Dimension mode builds the tabs for all of the group's dimension types (role null); role
        // mode fills the role list, and its first-row click builds the tabs.
        if (isLeftDim)
            initDimTab(usrGrpId, null);
        else
            loadLeftEntryData();
    }

    /**
     * @Description 给Tab初始化：用户组已分配的维度类型
     */
    private void initDimTab(Long usrGrpId, String roleId) {
        // Rebuilds the dimension tabs: the old tab pages are removed and new pages are added for
        // the types the group, or the given role, has been assigned.
        Tab tab = (Tab) this.getCurControl("dimtab");
        // Clearing dimtype makes the next tabSelected treat the selected tab as a change, so the
        // right grid reloads.
        this.getModel().setValue("dimtype", null);
        delAllDimTabKeys();
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));

        // Per-role cache of tab types; with a null role the key ends in "_null".
        String roleHasDimTabKeys = getPageCache().get(PGCACHE_PROPHASDIMTABKEYS + "_" + roleId);// 当前角色已分配的维度

        List<String> dimTypes;
        // Role mode reuses the cached type list and skips the database; dimension mode always
        // queries.
        if (!isLeftDim && StringUtils.isNotEmpty(roleHasDimTabKeys)) {
            dimTypes = SerializationUtils.fromJsonString(roleHasDimTabKeys, List.class);
        } else {
            // Selects the distinct dimension types assigned to the group, limited to control types
            // whose fsystreefilter is '1'; values are bound as parameters.
            String sql = "select distinct ugr.fdimtype from t_perm_usrgrprole ugr"
                    + " join t_perm_ctrltype ct"
                    + " on (ugr.fdimtype = ct.fbizobjectid and ct.fsystreefilter = '1') "
                    + " where ugr.fusrgrpid = ?";
            Object[] params = {usrGrpId};
            // With a role, a second condition is appended and the parameter array is replaced, so
            // the values stay in the same order as the placeholders.
            if (roleId != null) {
                sql += " and ugr.froleid = ?";
                params = new Object[]{usrGrpId, roleId};
            }

            dimTypes = DB.query(DBRoute.permission, sql, params, (ResultSet resultSet) -> {
                List<String> result = new ArrayList<>(10);
                while (resultSet.next()) {
                    result.add(resultSet.getString("fdimtype"));
                }
                return result;
            });

            // Nothing is assigned yet for this role, so the role's own dimension types are
            // offered, minus bos_objecttype; a role with no types falls back to bos_org. For
            // example {bos_org, bos_objecttype, X} gives tabs for bos_org and X.
            if (dimTypes.isEmpty() && roleId != null) {// 未查到已分配的数据则取角色的维度类型，没有则添加组织
                Set<String> roleIdSet = new HashSet<>(1);
                roleIdSet.add(roleId);
                Map<String, Set<String>> roleDimTypeSetMap = PermRoleHelper.getRoleDimTypeSetMap(roleIdSet, false, true);
                Set<String> dimTypeSet = roleDimTypeSetMap.get(roleId);
                // A role whose only type is bos_objecttype leaves dimTypes empty, and the
                // empty-list branch below then builds the org tab.
                if (dimTypeSet != null && !dimTypeSet.isEmpty()) {
                    dimTypeSet.remove("bos_objecttype");
                    dimTypes.addAll(dimTypeSet);
                } else {
                    dimTypes.add("bos_org");
                }
            }
        }


        // ============== 单据加载的值和右侧增加的还没点击确定的值，确定之前的左侧分配的维度类型加入至Tab中  ===========
        if (!isLeftDim) {
            String jsonMap = this.getPageCache().get("pgcache_batchAddDataMap");
            if (!StringUtils.isEmpty(jsonMap)) {
                Map<String, List<String>> batchAddDataMap = SerializationUtils.fromJsonString(jsonMap, Map.class);
                assert roleId != null;
                for (Map.Entry<String, List<String>> entry : batchAddDataMap.entrySet()) {
                    String key = entry.getKey();
                    List<String> roleBatchAddData = entry.getValue();
                    if (key.contains("role") && key.contains(roleId) && roleBatchAddData != null) {
                        for (String batchAddData : roleBatchAddData) {
                            // Batch-add entries have the form type$id; for example "bos_org$100"
                            // contributes "bos_org".
                            String batchAddDimType = batchAddData.split("\\$")[0];
                            if (!dimTypes.contains(batchAddDimType))
                                dimTypes.add(batchAddDimType);
                        }
                    }
                }
            }
            // The merged list is cached per role so the next click on that role skips the query,
            // and the key is registered to be removed when the page is refreshed.
            getPageCache().put(PGCACHE_PROPHASDIMTABKEYS + "_" + roleId, SerializationUtils.toJsonString(dimTypes));// 记录下当前角色已分配的维度，下次点击查看不用重新查库
            // 做个记录下次页面刷新时清掉
            recordKeysWillBeDeleted(PGCACHE_PROPHASDIMTABKEYS + "_" + roleId);
        }


        // ================================= 重新加载Tab ===================================

        List<String> allTabKeys = new ArrayList<>(10);
        List<Map<String, Object>> items = new ArrayList<>(10);
        // 没有分配维度则加载组织
        if (dimTypes.isEmpty()) {
            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setKey("bos_org");
            tabPageAp.setName(new LocaleString(ResManager.loadKDString("组织", "UsrGrpAssignRoleMultiPlugin_0",
                    "bos-permission-formplugin", new Object[0])));
            items.add(tabPageAp.createControl());
            allTabKeys.add("bos_org");
        } else {
            // Tab names come from perm_ctrltype. Tab order follows this result, and a type with no
            // row there gets no tab, so allTabKeys can hold fewer types than dimTypes.
            DynamicObjectCollection dimObjCol = QueryServiceHelper.query("perm_ctrltype", "bizobjectid,name",
                    new QFilter[]{new QFilter("bizobjectid", "in", dimTypes)});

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
        // 记录当前所有Tab的维度类型
        this.getPageCache().put("pgcache_dimtabkeys", JSON.toJSONString(allTabKeys));
        int size = allTabKeys.size();
        // The first tab is both selected and activated; if no keys were produced, no tab is
        // selected.
        if (size > 0) {
            String firstTabKey = allTabKeys.get(0);
            tab.selectTab(firstTabKey);
            tab.activeTab(firstTabKey);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Picking another user group rebuilds the whole page for it.
        if ("usrgrp".equals(name)) {
            init();
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof EntryGrid) {
            EntryGrid eg = (EntryGrid) source;
            String key = eg.getKey();
            // Clicks on right-side grids are ignored; only left clicks drive loading.
            if (key.contains("right"))
                return;
            // The right grid is emptied first, so a click that loads nothing leaves it blank.
            this.getModel().deleteEntryData((String) this.getCurControl("right_entrygridkey"));
            int[] rows = eg.getSelectRows();
            int length = rows.length;
            // The start and end time columns are shown only when time validation is enabled.
            if (PermCommonUtil.isEnableValidateTime()) {
                this.getView().setVisible(true, new String[]{PROP_STARTTIME, "dim_starttime", PROP_ENDTIME, "dim_endtime"});
            }
            this.getView().setVisible(true, new String[]{"baritem_right_dim_delete", BARITEM_RIGHT_PROP_DELETE});
            Tab tab = (Tab) this.getCurControl("dimtab");
            boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));

            // With no rows selected, the all-include and all-exclude columns are hidden.
            if (0 == length) {
                this.getView().setVisible(false, new String[]{PROP_ALL_INCLUDE, "dim_all_include", PROP_ALL_NOTINCLUDE, "dim_all_notinclude"});
            } else if (1 == length) {

                // ===================== 单选触发，根据左侧勾选记录ID加载右侧 ==========================
                int row = rows[0];
                // The left entry key is read from the page's current controls, so the same code
                // serves both the role grid and the dimension grid.
                DynamicObject selLeftObj = (DynamicObject) this.getModel()
                        .getValue((String) this.getCurControl("left_entrydatakey"), row);

                if (selLeftObj == null) {
                    return;
                }
                // Role mode: clicking a role rebuilds the tabs for that role, and the right grid
                // loads when a tab is selected.
                if (!isLeftDim) {
                    DynamicObject usrGrp = (DynamicObject) this.getModel().getValue("usrgrp");
                    if (usrGrp == null) {
                        return;
                    }
                    Long usrGrpId = usrGrp.getLong("id");
                    this.initDimTab(usrGrpId, selLeftObj.getString("id"));
                } else {
                    // Dimension mode: the right grid is the roles of the clicked dimension under
                    // the current tab, loaded directly.
                    this.loadRightEntryData(selLeftObj.getLong("id") + "");
                    String curCtrlType = tab.getCurrentTab();
                    boolean isOrgDim = "bos_org".equals(curCtrlType);
                    this.getView().setVisible(isOrgDim,
                            new String[]{PROP_INCLUDESUBORG, "dim_includesuborg", PROP_ALL_INCLUDE, "dim_all_include",
                            PROP_ALL_NOTINCLUDE, "dim_all_notinclude"
                            });
                }

            } else if (length > 1) {

                // Several roles selected in role mode: the tabs are reduced to a single
                // organization tab, with dimtype cleared and the key list reset.
                if (!isLeftDim) {
                    this.getModel().setValue("dimtype", null);
                    delAllDimTabKeys();
                    List<Map<String, Object>> items = new ArrayList<>(10);
                    TabPageAp tabPageAp = new TabPageAp();
                    tabPageAp.setKey("bos_org");
                    tabPageAp.setName(new LocaleString(ResManager.loadKDString("组织", "UsrGrpAssignRoleMultiPlugin_0",
                            "bos-permission-formplugin", new Object[0])));
                    items.add(tabPageAp.createControl());
                    List<String> allTabKeys = new ArrayList<>(1);
                    allTabKeys.add("bos_org");
                    getPageCache().put("pgcache_dimtabkeys", JSON.toJSONString(allTabKeys));
                    tab.addControls(items);
                    tab.selectTab("bos_org");
                    tab.activeTab("bos_org");
                }

                // With several rows selected, the per-row editing columns, the time columns and
                // the right delete buttons are all hidden.
                this.getView()
                        .setVisible(false,
                                new String[]{PROP_INCLUDESUBORG, "dim_includesuborg", PROP_ALL_INCLUDE, "dim_all_include",
                                PROP_ALL_NOTINCLUDE, "dim_all_notinclude", "baritem_right_dim_delete", BARITEM_RIGHT_PROP_DELETE, PROP_STARTTIME, "dim_starttime", PROP_ENDTIME, "dim_endtime"
                                });
            }
            // Evaluated after every left click; when bos_org is single-organization, the
            // subordinate and all-include/exclude columns are hidden whatever the selection.
            boolean isSingleOrg = PermFormCommonUtil.isSingleOrg("bos_org");
            if (isSingleOrg) {
                this.getView().setVisible(false, new String[]{PROP_INCLUDESUBORG, PROP_ALL_INCLUDE, PROP_ALL_NOTINCLUDE});
            }
        }
    }


    /**
     * @Description 单选左侧data时加载右侧Entry：
     * 左启动角色：加载该角色已分配的维度
     * 左启动维度：加载该维度已分配的角色
     * @Param 左侧被点击行的ID
     */
    private void loadRightEntryData(String leftEntryDataId) {

        // Builds the right grid for one left row. It merges three sources: DimUserEdit records
        // cached for this row, saved rows from the database, and pending batch-add keys. The
        // merged list is written back to the cache before the rows are drawn.
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
        String curDimType = (String) this.getModel().getValue("dimtype");
        DynamicObject usrGrp = (DynamicObject) this.getModel().getValue("usrgrp");
        if (usrGrp == null) {
            return;
        }
        Long usrGrpId = usrGrp.getLong("id");

        // Default end time given to inserted or revived assignments.
        Date defalueEndTime = DateUtil.toDate("2999-12-31 23:59:59", "yyyy-MM-dd HH:mm:ss");
        // Pending batch-add keys for this left id, as type$id strings; matched against loaded
        // records below so no assignment is added twice.
        Set<String> batchAddDataSet = getAndRemoveBatchAddDataByLeftEntryId(Collections.singletonList(leftEntryDataId), true);
        List<DimUserEdit> dimUserEdits = getLoadedAndModifiedDataByLeftId(leftEntryDataId);
        // 针对异步方式分配用户组角色，加载数据到界面表格的优化：判断当前行数据是已加载到缓存，且在删除页面提交时，执行了删除
        boolean needToSearchDb = true;
        // An empty cached list means this row has no cached edits, so saved data must be found; a
        // non-empty list is used as is, without the database.
        if (dimUserEdits.isEmpty()) {    // 缓存里没有修改过的数据
            String delDimIds = this.getPageCache().get("pgcache_notLoadedButDel_LeftIds");
            // 先判断：当前行是否已经加载过数据到缓存dimUserEditStr，且在删除页面提交时，执行了删除
            if (StringUtils.isNotEmpty(delDimIds)) {
                List<String> delLeftIdsList = SerializationUtils.fromJsonString(delDimIds, List.class);
                // A key listed in the not-loaded-but-deleted cache means the row's assignments
                // were deleted without being loaded; the database is skipped so deleted rows do
                // not come back, and an empty list is cached.
                String key = isLeftDim ? (curDimType + "$" + leftEntryDataId) : ("role$" + leftEntryDataId);
                if (delLeftIdsList.contains(key)) {
                    needToSearchDb = false;
                    recordLoadedAndModifiedDataToCache(leftEntryDataId, dimUserEdits);
                }
            }
            List<UgRoleDim> permUsrGrpRoleList = null;
            if (needToSearchDb) {
                if (isLeftDim) {    // 左启动维度，左Entry的值是维度ID
                    Set<Long> dimIdList = new HashSet<>(1);
                    dimIdList.add(Long.valueOf(leftEntryDataId));
                    // Dimension mode asks the helper for this group's assignments on the one
                    // dimension id under the current type.
                    permUsrGrpRoleList = UserGroupHelper.getUsrGrpRoleList(null, null, Collections.singleton(usrGrpId), dimIdList, curDimType);
                } else {
                    // 左启动角色，左Entry的值是角色ID
                    StringBuilder sql = new StringBuilder(
                            "select a.fdimtype, a.fincludesub, a.fdimid, a.fstarttime, a.fendtime,a.froleid,a.fusrgrpid ");
                    sql.append(" from t_perm_usrgrprole a");
                    // The inner join drops assignments whose role no longer exists in t_perm_role.
                    sql.append(" inner join t_perm_role b on a.froleid = b.fid ");

                    sql.append(" where a.fusrgrpid = ?  and a.froleid = ? ");

                    Object[] params = {usrGrpId, leftEntryDataId };

                    permUsrGrpRoleList = DB.query(DBRoute.permission, sql.toString(), params, (rs) -> {
                        List<UgRoleDim> result = new ArrayList<>(10);
                        while (rs.next()) {
                            UgRoleDim ugRoleDim = new UgRoleDim();
                            ugRoleDim.setRoleId(rs.getString("froleid"));
                            ugRoleDim.setDimType(rs.getString("fdimtype"));
                            ugRoleDim.setIncludeSub(rs.getString("fincludesub"));
                            ugRoleDim.setUsrGrpId(rs.getLong("fusrgrpid"));
                            ugRoleDim.setDimId(rs.getLong("fdimid"));
                            ugRoleDim.setStarttime(rs.getTimestamp("fstarttime"));
                            ugRoleDim.setEndtime(rs.getTimestamp("fendtime"));
                            result.add(ugRoleDim);
                        }
                        return result;
                    });
                }
            }

            // Nothing saved and nothing pending: an empty list is cached and the right grid stays
            // empty.
            if ((permUsrGrpRoleList == null || permUsrGrpRoleList.isEmpty()) && batchAddDataSet.isEmpty()) {
                recordLoadedAndModifiedDataToCache(leftEntryDataId, dimUserEdits);
                return;
            } else {
                if (permUsrGrpRoleList != null) {
                    // Saved rows become DimUserEdit records with status NONE; each one's key is
                    // removed from the batch set so it is not added again as an insert.
                    for (UgRoleDim ugRoleDim : permUsrGrpRoleList) {
                        DimUserEdit dimUserEdit = new DimUserEdit();
                        Long dimId = ugRoleDim.getDimId();
                        dimUserEdit.setDimId(dimId);
                        String roleId = ugRoleDim.getRoleId();
                        dimUserEdit.setRoleId(roleId);
                        dimUserEdit.setIncludeSub("1".equals(ugRoleDim.getIncludeSub()));
                        dimUserEdit.setStartTime(ugRoleDim.getStarttime());
                        dimUserEdit.setEndTime(ugRoleDim.getEndtime());
                        // NONE marks the record as saved data that has not been changed.
                        dimUserEdit.setDataStatus(DimUserEdit.DataStatus.NONE);
                        dimUserEdit.setDimType(ugRoleDim.getDimType());
                        dimUserEdit.setUsrGrpId(usrGrpId);
                        dimUserEdits.add(dimUserEdit);
                        if (isLeftDim)
                            batchAddDataSet.remove("role" + "$" + roleId);
                        else
                            batchAddDataSet.remove(curDimType + "$" + dimId);
                    }
                }
            }
        } else {
            // Cached records exist: a pending key that matches a record marked DELETE revives it
            // as UPDATE, with no subordinates, no start time and the default end time. A pending
            // key that matches any other record is only removed from the set.
            if (!batchAddDataSet.isEmpty()) {
                for (DimUserEdit dimUserEdit : dimUserEdits) {
                    DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
                    String loadedData;
                    if (isLeftDim) {
                        String roleId = dimUserEdit.getRoleId();
                        loadedData = "role" + "$" + roleId;
                    } else {
                        String dimType = dimUserEdit.getDimType();
                        Long dimId = dimUserEdit.getDimId();
                        loadedData = dimType + "$" + dimId;
                    }
                    // remove returns true only when the key was pending, so records without a
                    // pending key keep their status.
                    if (batchAddDataSet.remove(loadedData) && DimUserEdit.DataStatus.DELETE.equals(dataStatus)) { // batchAddDataSet中存在并移除，且loadedData的dataStatus为DELETE，则置为UPDATE
                        dimUserEdit.setDataStatus(DimUserEdit.DataStatus.UPDATE);
                        dimUserEdit.setIncludeSub(false);
                        dimUserEdit.setStartTime(null);
                        dimUserEdit.setEndTime(defalueEndTime);
                    }
                }
            }
        }
        // 将批量新增的数据作为新增记录加入
        for (String addData : batchAddDataSet) {
            DimUserEdit dimUserEdit = new DimUserEdit();
            String[] split = addData.split("\\$");
            if (isLeftDim) {
                dimUserEdit.setDimId(Long.valueOf(leftEntryDataId));
                dimUserEdit.setRoleId(split[1]);
                dimUserEdit.setDimType(curDimType);
            } else {
                dimUserEdit.setDimId(Long.valueOf(split[1]));
                dimUserEdit.setRoleId(leftEntryDataId);
                dimUserEdit.setDimType(split[0]);
            }
            dimUserEdit.setDataStatus(DimUserEdit.DataStatus.INSERT);
            dimUserEdit.setEndTime(defalueEndTime);
            dimUserEdits.add(dimUserEdit);
        }
        // Written back even when empty, so the next click on this row takes the cached path.
        recordLoadedAndModifiedDataToCache(leftEntryDataId, dimUserEdits);

        if (dimUserEdits.isEmpty())
            return;

        this.getModel().beginInit();
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        TableValueSetter vs = new TableValueSetter();
        // Holds the role ids or dimension ids already drawn, so each appears once in the grid.
        Set<Object> tempSet = new HashSet<>(dimUserEdits.size());

        if (isLeftDim) {    // 左启动维度，右侧为角色
            vs.addField(RIGHT_PROP);
            vs.addField(PROP_INCLUDESUBORG);
            if (enableValidateTime) {
                vs.addField(PROP_STARTTIME);
                vs.addField(PROP_ENDTIME);
            }
            for (DimUserEdit dimUserEdit : dimUserEdits) {
                DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
                String dimType = dimUserEdit.getDimType();
                // Records marked DELETE and records of other tabs' dimension types are not drawn
                // but stay in the cache.
                if (dataStatus.equals(DimUserEdit.DataStatus.DELETE) || !dimType.equals(curDimType))
                    continue;
                String roleId = dimUserEdit.getRoleId();
                if (!tempSet.add(roleId))
                    continue;
                Boolean includeSub = dimUserEdit.getIncludeSub();
                if (enableValidateTime) {
                    Date startTime = dimUserEdit.getStartTime();
                    Date endTime = dimUserEdit.getEndTime();
                    // Row values follow the field order above; with time validation off, only the
                    // role and include flag are written.
                    vs.addRow(new Object[]{roleId, includeSub, startTime, endTime});
                } else {
                    vs.addRow(new Object[]{roleId, includeSub});
                }
            }

            ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(RIGHT_PROP_ENTRY, vs);
            this.getModel().endInit();
            this.getView().updateView(RIGHT_PROP_ENTRY);
        } else {    // 左启动角色，右侧为维度
            vs.addField("right_dimtype");
            vs.addField("right_dimnum");
            vs.addField("right_dimname");
            vs.addField("dim_includesuborg");
            if (enableValidateTime) {
                vs.addField("dim_starttime");
                vs.addField("dim_endtime");
            }

            // 默认只加载所在机构及其下级和管理员管理授权范围的数据
            List<Long> hasPermOrgs = null;
            boolean hasAllOrgPerm = false;
            // 若启用了”默认只加载所在机构及其下级和管理员管理授权范围的数据“，则对组织类型数据过滤
            if ("bos_org".equals(curDimType) && PermCommonUtil.isEnableJustShowAdminCharged()) {
                final long currUserId = RequestContext.get().getCurrUserId();
                if (AdminUserCache.isAdminUser(currUserId + "")) {
                    final PermissionServiceImpl permissionService = new PermissionServiceImpl();
                    final HasPermOrgResult adminChargeOrgAndBizUnit = permissionService.getAdminChargeOrgAndBizUnit(currUserId);
                    hasAllOrgPerm = adminChargeOrgAndBizUnit.hasAllOrgPerm();
                    if (!hasAllOrgPerm) {
                        hasPermOrgs = adminChargeOrgAndBizUnit.getHasPermOrgs();
                    }
                }
            }

            for (DimUserEdit dimUserEdit : dimUserEdits) {
                DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
                String dimType = dimUserEdit.getDimType();
                if (dataStatus.equals(DimUserEdit.DataStatus.DELETE) || !dimType.equals(curDimType))
                    continue;
                Long dimId = dimUserEdit.getDimId();

                if (!tempSet.add(dimId))
                    continue;
                // 只加载有权限的组织
                if (!hasAllOrgPerm && hasPermOrgs != null && !hasPermOrgs.contains(dimId)) {
                    continue;
                }
                List<Long> dimIdList = new ArrayList<>(1);
                dimIdList.add(dimId);
                // Looks up each dimension's name one id at a time; ids with no match are left out
                // of the grid.
                Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(dimIdList, curDimType);
                Dim dim = dimMap.get(dimId);
                if (dim == null) {
                    continue;
                }
                Boolean includeSub = dimUserEdit.getIncludeSub();
                if (enableValidateTime) {
                    Date startTime = dimUserEdit.getStartTime();
                    Date endTime = dimUserEdit.getEndTime();
                    vs.addRow(new Object[]{curDimType, dimId, dim.getDimName(), includeSub, startTime, endTime});
                } else {
                    vs.addRow(new Object[]{curDimType, dimId, dim.getDimName(), includeSub});
                }
            }

            ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("right_dim_entry", vs);
            this.getModel().endInit();
            this.getView().updateView("right_dim_entry");
        }

    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Both add buttons open the role list. A null result from validateOrGetCurData stops the
        // action; otherwise its ids are excluded from the list.
        if (BARITEM_LEFT_PROP_ADD.equals(itemKey) || BARITEM_RIGHT_PROP_ADD.equals(itemKey)) {
            Set<String> curData = validateOrGetCurData();
            if (curData == null)
                return;
            ListShowParameter lsp = ShowFormHelper.createShowListForm("perm_role", true, 0);
            lsp.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_ADDROLE));
            List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();

            // Only enabled roles not already present can be picked.
            QFilter qFilter = new QFilter("id", "not in", curData).and("enable", "=", true);
            qFilters.add(qFilter);
            // A serialized role filter in the cache takes precedence; the plain role-id list is
            // used only when that filter is absent.
            String roleQFilterCache = this.getPageCache().get("CustomQFilter_RoleIds");
            if (StringUtils.isNotEmpty(roleQFilterCache)) {
                QFilter roleQFilter = QFilter.fromSerializedString(roleQFilterCache);
                qFilters.add(roleQFilter);
            } else {
                String customRoleIds = this.getPageCache().get("CustomFilter_RoleIds");
                if (StringUtils.isNotEmpty(customRoleIds)) {
                    List<String> strRoleIdList = SerializationUtils.fromJsonString(customRoleIds, List.class);
                    if (!CollectionUtils.isEmpty(strRoleIdList))
                        qFilters.add(new QFilter("id", "in", strRoleIdList));
                }
            }
            this.getView().showForm(lsp);
        } else if ("baritem_save".equals(itemKey)) {
            // Saving runs only after validateBeforeSave passes and is carried out by an
            // asynchronous job.
            if (validateBeforeSave()) {
                save();
            }
        }
    }

    /**
     * 调度保存作业任务
     */
    private void save() {
        dispatch();
    }

    /**
     * 调度保存作业任务
     */
    private void dispatch() {
        //调度实时作业
        JobInfo jobInfo;
        // Builds a realtime job that runs the group role assignment task as the current user, org
        // and language. It passes the group and the client details, and shows the job form with a
        // close callback.
        try {
            jobInfo = new JobInfo();
            jobInfo.setRunByLang(Lang.get());
            jobInfo.setAppId("bos");
            jobInfo.setJobType(JobType.REALTIME);

            long currUserId = RequestContext.get().getCurrUserId();
            jobInfo.setRunByUserId(currUserId);
            long currOrgId = RequestContext.get().getOrgId();
            jobInfo.setRunByOrgId(currOrgId);

            jobInfo.setName("perm-usrgrpassignrolemultitask job");
            // A random id is generated for each dispatch and logged, so job runs can be traced.
            String jobId = UUID.randomUUID().toString();
            jobInfo.setId(jobId);
            logger.info("UsrGrpAssignRoleMultiPlugin.dispatch JobId:{}", jobId);
            jobInfo.setTaskClassname("kd.bos.permission.formplugin.task.UsrGrpAssignRoleMultiTask");

            Map<String, Object> params = new HashMap<>();
            // 用户组ID
            DynamicObject usrGrp = (DynamicObject) this.getModel().getValue("usrgrp");
            // With no user group chosen, it returns quietly without dispatching a job.
            if (usrGrp == null) {
                return;
            }
            String usrGrpId = usrGrp.getPkValue() + "";
            String usrGrpNumber = usrGrp.getString("number");
            String usrGrpName = usrGrp.getString("name");
            params.put("usrGrpId", usrGrpId);
            params.put("usrGrpNumber", usrGrpNumber);
            params.put("usrGrpName", usrGrpName);
            // 所属应用ID(保存当前单据表单标识）
            String formNum = getModel().getDataEntityType().getName();
            // 动态获取应用ID
            String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
            // 优先使用请求的appId，没有则使用动态获取的appId
            String appId = StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId()) ? appIdByFormNum:this.getView().getFormShowParameter().getAppId();
            params.put("appId", appId);
            params.put("formNum", formNum);
            params.put("oper_id", currUserId);
            params.put("oper_org_id", currOrgId);
            params.put("client_type", RequestContext.get().getClient());
            params.put("client_ip", RequestContext.get().getLoginIP());
            params.put("client_name", RequestContext.get().getClient());
            // The page id lets the task relate its work to this page's cached state.
            params.put("pageId", this.getPageCache().getPageId());

            jobInfo.setParams(params);

            CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            // The localized caption's placeholder is filled with an empty string.
            jobFormInfo.setCaption(String.format(
                    ResManager.loadKDString("用户组分配%s角色异步任务的执行", "UsrGrpAssignRoleMultiPlugin_1",
                            "bos-permission-formplugin", new Object[0]), ""));
            jobFormInfo.setCloseCallBack(closeCallBack);
            jobFormInfo.setCanBackground(true);
            jobFormInfo.setCanStop(true);
            //这里添加点击回调
            jobFormInfo.setClickClassName("kd.bos.permission.formplugin.task.PermTaskClick");
            // The "taskcloseback" callback brings the task result back to taskCallBack.
            JobForm.dispatch(jobFormInfo, this.getView());
        } catch (Exception e) {
            logger.error("UsrGrpAssignRoleMultiPlugin.dispatch error", e);
            // Any failure while building or dispatching is logged and rethrown as a business
            // exception carrying the original message.
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (CLOSECALLBACK_ADDROLE.equals(actionId) || "closeCallBack_addDim".equals(actionId)) {
            // Anything other than a list selection, such as a list closed without a choice, is
            // ignored.
            if (!(returnData instanceof ListSelectedRowCollection))
                return;
            ListSelectedRowCollection lsrc = (ListSelectedRowCollection) returnData;
            int size = lsrc.size();

            // LinkedHashSet keeps the selection order and drops repeated keys.
            Set<String> selIdSet = new LinkedHashSet<>(size);
            for (ListSelectedRow listSelectedRow : lsrc) {
                Object pkValue = listSelectedRow.getPrimaryKeyValue();
                selIdSet.add(pkValue + "");
            }
            // 数据发生了变化，记录到pgcache_dataChanged
            getPageCache().put("pgcache_dataChanged", "true");

            // 将选中的数据添加到界面
            if (CLOSECALLBACK_ADDROLE.equals(actionId)) {
                // Role picks go to the role grid and dimension picks go to the dimension grid.
                addPropsToView(selIdSet);
            } else {
                addDimsToView(selIdSet);
            }

        } else if (Objects.equals(actionId, "taskcloseback")) {
            this.taskCallBack(closedCallBackEvent.getReturnData());
        }
    }

    /**
     * Handles the job form's close result: only a Map whose "taskinfo" entry is non-blank JSON of
     * a finished task, with data other than empty or "{}", is acted on.
     */
    private void taskCallBack(Object returnData) {
        if (returnData == null) {
            return;
        }
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>) returnData;
            if (result.containsKey("taskinfo")) {
                String taskInfoStr = (String) result.get("taskinfo");
                if (!kd.bos.dataentity.utils.StringUtils.isNotBlank(taskInfoStr)) {
                    return;
                }
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                if (taskInfo.isTaskEnd()) {
                    String data = taskInfo.getData();
                    if (StringUtils.isEmpty(data) || "{}".equals(data)) {
                        return;
                    }

                    Map dataMap = SerializationUtils.fromJsonString(data, Map.class);
                    IFormView view = this.getView();
                    String msg = String.valueOf(dataMap.get("msg"));
                    String msgType = String.valueOf(dataMap.get("msgType"));
                    // The notice type comes from the task data; an error shows the message, a
                    // success also logs and reloads, and any other type does nothing.
                    switch (msgType) {
                        case "errorNotice":
                            view.showErrorNotification(msg);
                            break;
                        case "successNotice":
                            String opName = ResManager.loadKDString("用户组分配通用角色", "UsrGrpAssignRoleMultiPlugin_2",
                                    "bos-permission-formplugin", new Object[0]);
                            IDataModel dataModel = this.getModel();
                            DynamicObject usrGrp = (DynamicObject) dataModel.getValue("usrgrp");
                            String usrGrpId = usrGrp.getPkValue() + "";
                            String usrGrpName = usrGrp.getString("name");
                            String formNum = dataModel.getDataEntityType().getName();
                            // Writes an operation log line naming the group's name and id, using
                            // localized text.
                            PermFormCommonUtil.addLog(opName,
                                    ResManager.loadKDString("对用户组：",
                                            "UsrGrpAssignRoleMultiPlugin_3", "bos-permission-formplugin", new Object[0])
                                            + usrGrpName + "(id = " + usrGrpId + ") "
                                            + opName + "，"
                                            + ResManager.loadKDString("操作成功。",
                                            "UsrGrpAssignRoleMultiPlugin_4", "bos-permission-formplugin", new Object[0]),
                                    formNum);
                            // 清理pageCache的一些数据
                            removeSomePgCacheKeys();

                            EntryGrid leftEg = (EntryGrid) this.getCurControl("left_entrygrid");
                            int[] selectRows = leftEg.getSelectRows();
                            // Several selected rows collapse to row 0; a single selection is
                            // clicked again so its right grid reloads.
                            if (selectRows.length > 1) {
                                leftEg.selectRows(0);
                                leftEg.entryRowClick(0);
                            } else if (selectRows.length == 1) {
                                leftEg.selectRows(selectRows[0]);
                                leftEg.entryRowClick(selectRows[0]);
                            }
                            // Cast to Integer; the value is passed through unchanged, null
                            // included, as the notice display time.
                            Integer showTime = (Integer) dataMap.get("showTime");
                            view.showSuccessNotification(msg, showTime);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
