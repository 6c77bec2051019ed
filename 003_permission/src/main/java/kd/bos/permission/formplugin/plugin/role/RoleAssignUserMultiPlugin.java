/*
 * Assigns one role to users across permission dimensions such as organizations, in one of two
 * layouts chosen by the page-cache flag "pgcache_isleftdim". In one layout, dimensions are on the
 * left and their assigned users on the right; in the other, users are on the left and their
 * assigned dimensions on the right. Choosing a role, either as a custom parameter on open or
 * through a property change, runs init. Init either builds the dimension tabs or fills the left
 * user entry. Tab switches and single left-row clicks then rebuild the right entry through
 * loadRightEntryData. That method merges database rows, edits cached earlier on this page and
 * batch-added keys, so the page cache is the state shared between steps. Saving dispatches a
 * realtime background job whose close callback shows the result, writes a log entry and reloads
 * the selected left row.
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
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.OrgUserHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.model.PermUserRole;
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
 * 通用角色分配用户插件类
 */
public class RoleAssignUserMultiPlugin extends MultiDimAssignPermPlugin implements TabSelectListener, RowClickEventListener, ItemClickListener {
    /**
     * Used only by dispatch, to trace the generated job id and to record a dispatch failure before
     * it is rethrown.
     */
    private static final Log logger = LogFactory.getLog(RoleAssignUserMultiPlugin.class);

    /**
     * 新增用户回调标识
     */
    protected static final String CLOSECALLBACK_ADDUSER = "closeCallBack_addUser";

    /**
     * 初始化
     */
    @Override
    public void initialize() {
        // The "user" kind passed to the base class matches the "user" literal used below when
        // asking for left ids and when building user$id batch-add keys.
        initVariable("user");
        addListener();
    }

    /**
     * 打开页面后回显角色
     *
     * @param e EventObject
     */
    @Override
    public void afterBindData(EventObject e) {
        // The base binding runs first. The roleId custom parameter is optional; without it the
        // page waits until a role is picked, and that pick reaches init through propertyChanged.
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String roleId = (String) formShowParameter.getCustomParam("roleId");
        if (!StringUtils.isEmpty(roleId)) {
            // The role is set in the model and both the role and role-name controls are refreshed,
            // so the preset role is visible before init loads data for it.
            this.getModel().setValue("role", roleId);
            this.getView().updateView("role");
            this.getView().updateView("rolename");
            init();
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // "pgcache_skip" is a one-shot flag set by loadLeftEntryData just before it rebuilds the
        // tabs. The tab selection fired by that rebuild is swallowed once and the flag is removed,
        // so later real tab clicks proceed normally.
        Object cache = this.getPageCache().get("pgcache_skip");
        if ("true".equals(cache)) {
            this.getPageCache().remove("pgcache_skip");
            return;
        }
        Tab tab = (Tab) this.getCurControl("dimtab");
        String curCtrlType = tab.getCurrentTab();
        String curDimType = (String) this.getModel().getValue("dimtype");
        // The "dimtype" model value holds the dimension type already shown. Selecting the same tab
        // again is a no-op. initDimTab clears this value to null, so the first selection after a
        // rebuild never matches and always continues.
        if (curCtrlType.equals(curDimType)) {
            // 跳过主页签没有变化时的逻辑
            return;
        }
        // Base handling runs only after both early exits have been passed.
        super.tabSelected(tabSelectEvent);

        // In dimension layout, a new tab means a different dimension type on the left, so the
        // whole left list is reloaded. In user layout, the left users stay and only the right
        // dimension entry is cleared and refilled for the selected user.
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
        if (isLeftDim) {
            loadLeftEntryData();
        } else {
            this.getModel().deleteEntryData("right_dim_entry");
            EntryGrid eg = (EntryGrid) this.getControl(LEFT_PROP_ENTRY);
            int[] selectRows = eg.getSelectRows();
            // The right side is refilled only when exactly one user is selected; with none or
            // several, the right dimension entry stays empty after the clear above.
            if (selectRows.length == 1) {
                int row = selectRows[0];
                DynamicObject userObj = (DynamicObject) getModel().getValue(LEFT_PROP, row);
                long userId = userObj.getLong("id");
                loadRightEntryData(userId);

                // Include-sub-organization and the all-include and all-not-include columns apply
                // only to the "bos_org" tab, so they are hidden on every other dimension tab.
                getView().setVisible("bos_org".equals(curCtrlType),
                        PROP_INCLUDESUBORG, "dim_includesuborg",
                        PROP_ALL_INCLUDE, "dim_all_include",
                        PROP_ALL_NOTINCLUDE, "dim_all_notinclude");
            }
        }
    }

    /**
     * 加载左侧分录数据
     */
    private void loadLeftEntryData() {
        // Takes no parameters; it reads the current tab and the layout flag each time, so callers
        // must have selected the tab and set the flag before calling it.
        Tab tab = (Tab) this.getCurControl("dimtab");
        String curCtrlType = tab.getCurrentTab();
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));

        IDataModel dataModel = this.getModel();
        if (isLeftDim) {
            // 维度分配用户，角色分配用户(用户为主视角)，左边展示【管理员可分配的】维度数据

            // 清除模型数据
            dataModel.deleteEntryData("left_dim_entry");
            // The right entry is cleared together with the left one because its rows belong to the
            // previous left selection.
            dataModel.deleteEntryData(RIGHT_PROP_ENTRY);

            // Dimension ids of the current tab type that can be assigned, fetched by the base
            // class as numeric strings.
            List<String> roleAssignDims = getLeftEntryDataIds("user", curCtrlType);
            boolean singleOrg = PermFormCommonUtil.isSingleOrg(curCtrlType);
            // In a single-organization setup with nothing assignable, a base helper fills the page
            // instead, and no left rows are built here.
            if (singleOrg && CollectionUtils.isEmpty(roleAssignDims)) {
                handleIfIsSingleOrg(dataModel, curCtrlType);
                return;
            }

            // Ids are parsed to Long; a non-numeric id would throw NumberFormatException here.
            List<Long> dimIdList = roleAssignDims.stream().map(Long::valueOf).collect(Collectors.toList());
            // Charge filtering applies only to the organization tab, only when the
            // show-admin-charged-only switch is on, and only for an admin user without
            // all-organization permission. Example: assignable [1, 2, 3] with charged
            // organizations [2, 3] leaves rows 2 and 3.
            if ("bos_org".equals(curCtrlType) && PermCommonUtil.isEnableJustShowAdminCharged()) {
                long currUserId = RequestContext.get().getCurrUserId();
                if (AdminUserCache.isAdminUser(currUserId + "")) {
                    HasPermOrgResult adminChargeOrgAndBizUnit = new PermissionServiceImpl().getAdminChargeOrgAndBizUnit(currUserId);
                    if (!adminChargeOrgAndBizUnit.hasAllOrgPerm()) {
                        List<Long> hasPermOrgs = adminChargeOrgAndBizUnit.getHasPermOrgs();
                        dimIdList.removeIf(k -> !hasPermOrgs.contains(k));
                    }
                }
            }

            // Names for all remaining ids are fetched in one lookup rather than one per row.
            Map<Object, DynamicObject> dimMap = IsoDimHelper.getDimDynMap(dimIdList, curCtrlType, null);

            // The order is beginInit, batch row creation, endInit, and then an explicit updateView
            // so the grid shows the new rows.
            dataModel.beginInit();
            TableValueSetter vs = new TableValueSetter();
            // The field order here (type, id, name) must match the order of values in each addRow
            // call below.
            vs.addField("left_dimtype", new Object[0]);
            vs.addField("left_dimnum", new Object[0]);
            vs.addField("left_dimname", new Object[0]);

            // Copying into a HashSet drops duplicate ids, so each dimension gets at most one row.
            // Row order follows hash iteration, not the order of the source list.
            Set<Long> dimIdSet = new HashSet<>(dimIdList);
            for (Long dimId : dimIdSet) {
                DynamicObject dimObj = dimMap.get(dimId);
                // Ids without a record in the lookup map get no row.
                if (null == dimObj) {
                    continue;
                }
                vs.addRow(new Object[]{curCtrlType, dimId, dimObj.getString("name")});
            }

            ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("left_dim_entry", vs);
            dataModel.endInit();

            this.getView().updateView("left_dim_entry");

            // Selecting the first row triggers the row-click handling that loads the right entry
            // for that dimension.
            selFirstRowInLeftEg();
        } else {
            // 用户分配维度，角色分配用户(维度为主视角)，左边展示【角色已分配的】用户数据

            // 清模型数据
            dataModel.deleteEntryData(LEFT_PROP_ENTRY);
            dataModel.deleteEntryData("right_dim_entry");

            // A null dimension type asks the base class for the users already assigned to the
            // role.
            List<String> roleAssignUsers = getLeftEntryDataIds("user", null);

            // Converting to a Set drops duplicate user ids before the charge filter and the name
            // lookup.
            Set<Long> roleAssignUsersSet = roleAssignUsers.stream().map(Long::valueOf).collect(Collectors.toSet());
            // When the switch is on and the current user is an admin who does not manage all
            // users, only users that admin manages remain on the left.
            if (PermCommonUtil.isEnableJustShowAdminCharged()) {
                long currUserId = RequestContext.get().getCurrUserId();
                if (AdminUserCache.isAdminUser(currUserId + "")) {
                    UserScopeResult adminChargeUser = new PermissionServiceImpl().getAdminChargeUser(currUserId, false);
                    if (!adminChargeUser.isAllUser()) {
                        List<Long> chargeUserList = adminChargeUser.getUserIDs();
                        roleAssignUsersSet.removeIf(k -> !chargeUserList.contains(k));
                    }
                }
            }
            // Users missing from this map, for example ids with no user record, are skipped when
            // rows are built.
            Map<Object, DynamicObject> userMap = UserHelper.getUserDynMap(roleAssignUsersSet);

            dataModel.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField(LEFT_PROP, new Object[0]);
            for (Long userId : roleAssignUsersSet) {
                DynamicObject user = userMap.get(userId);
                if (null == user) {
                    continue;
                }

                vs.addRow(new Object[]{userId});
            }

            ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow(LEFT_PROP_ENTRY, vs);
            dataModel.endInit();

            this.getView().updateView(LEFT_PROP_ENTRY);

            EntryGrid leftEg = (EntryGrid) this.getCurControl("left_entrygrid");
            // Control keys are looked up through getCurControl, which gives the grid and entry
            // names for the current layout.
            int entryCount = this.getModel().getEntryRowCount((String) getCurControl("left_entrygridkey"));
            // Clicking row 0 runs entryRowClick, which for a single user rebuilds the tabs for
            // that user and so loads that user's dimensions on the right.
            if (entryCount > 0) {
                leftEg.selectRows(0);
                leftEg.entryRowClick(0);
            } else {
                // 左侧没有用户时，按角色加载维度页签
                DynamicObject role = (DynamicObject) this.getModel().getValue("role");
                if (role == null) {
                    return;
                }
                String roleId = role.getString("id");
                getPageCache().put("pgcache_skip", "true");
                initDimTab(roleId, null);
            }
        }
    }

    /**
     * 初始化页面
     */
    @Override
    protected void init() {
        // The base reset runs first; without a role there is nothing to load, and the page stays
        // in its reset state.
        super.init();

        DynamicObject role = (DynamicObject) this.getModel().getValue("role");
        if (role == null) {
            return;
        }
        String roleId = role.getString("id");

        // In dimension layout, the tabs are built first, and the tab selection then loads the left
        // list. In user layout, the left users load first, and the tabs follow from the first-row
        // click.
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
        if (isLeftDim) {
            // 左侧展示的是维度数据，初始化后直接加载维度页签(例如组织维度)
            // 根据角色加载维度页签，只展示设置过角色的维度页签
            initDimTab(roleId, null);
        } else {
            // 左侧展示的是用户数据，加载角色已分配的用户到左侧分录
            loadLeftEntryData();
        }
    }

    /**
     * 加载维度页签
     *
     * @param roleId 角色id
     * @param userId 用户id
     */
    private void initDimTab(String roleId, Long userId) {
        // Tab keys come from the first source that yields data. In user layout, a list cached for
        // this user is tried first. Otherwise, distinct dimension types assigned to the role (and
        // user, if given) that join a control type flagged fsystreefilter '1' are used. If none,
        // the role's configured types minus "bos_objecttype" are used. If still none, "bos_org" is
        // used.
        Tab tab = (Tab) this.getCurControl("dimtab");
        // 清掉主维度类型和维度页签的缓存内容
        this.getModel().setValue("dimtype", null);
        delAllDimTabKeys();

        List<String> dimTypes = new ArrayList<>(10);
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));

        // The cache key ends with the user id, or with "null" when no user is given.
        String userHasDimTabKeys = this.getPageCache().get(PGCACHE_PROPHASDIMTABKEYS + "_" + userId);
        // Dimension layout always queries; user layout reuses the cached list for this user when
        // present.
        if (isLeftDim || StringUtils.isEmpty(userHasDimTabKeys)) {
            Set<String> roleIdSet = new HashSet<>(1);
            roleIdSet.add(roleId);
            Set<Long> userIdSet = new HashSet<>(1);
            if (userId != null) { //角色分配用户
                userIdSet.add(userId);
            }
            // Both values are bound as parameters; the user clause is appended only when a user id
            // is given, so without it every user of the role counts.
            String sql = "select distinct ur.fdimtype " +
                    "from t_perm_userrole ur join t_perm_ctrltype ct on (ur.fdimtype = ct.fbizobjectid and ct.fsystreefilter = '1') " +
                    "where ur.froleid = ?";
            Object[] params = new Object[]{roleId};
            if (userId != null) {
                sql += " and ur.fuserid = ?";
                params = new Object[]{roleId, userId};
            }

            Set<String> dimtypeSetByAssined = DB.query(DBRoute.permission, sql, params, resultSet -> {
                Set<String> result = new HashSet<>(10);
                while (resultSet.next()) {
                    result.add(resultSet.getString("fdimtype"));
                }
                return result;
            });
            if (dimtypeSetByAssined != null && !dimtypeSetByAssined.isEmpty()) {
                dimTypes.addAll(dimtypeSetByAssined);
            } else {
                // Fallback used when no assignment rows exist: dimension types configured on the
                // role itself.
                Map<String, Set<String>> roleDimTypeSetMap = PermRoleHelper.getRoleDimTypeSetMap(roleIdSet, false, true);
                Set<String> dimTypeSet = roleDimTypeSetMap.get(roleId);
                if (dimTypeSet != null && !dimTypeSet.isEmpty()) {
                    // bos_objecttype是不能当做分配维度类型，页面上移除掉
                    dimTypeSet.remove("bos_objecttype");
                    dimTypes.addAll(dimTypeSet);
                } else {
                    // 没有设置过维度时默认展示组织页签
                    dimTypes.add("bos_org");
                }
            }
        } else {
            // Reuses the list stored by an earlier call for the same user, which already includes
            // that user's batch-added types.
            dimTypes = SerializationUtils.fromJsonString(userHasDimTabKeys, List.class);
        }
        // In user layout, types that exist only in unsaved batch additions also need tabs.
        // Example: for user 1001, a value list ["typeA$5", "bos_org$200"] adds typeA and bos_org
        // if they are missing. Keys without "user" or without this user id are skipped.
        if (!isLeftDim) {
            // 可能存在此用户下只有批量新增的维度，需要加上维度页签
            String jsonMap = this.getPageCache().get("pgcache_batchAddDataMap");
            if (!StringUtils.isEmpty(jsonMap)) {
                Map<String, List<String>> batchAddDataMap = SerializationUtils.fromJsonString(jsonMap, Map.class);
                for (Map.Entry<String, List<String>> entry : batchAddDataMap.entrySet()) {
                    String key = entry.getKey();
                    List<String> userBatchAddData = entry.getValue();
                    if (!key.contains("user") || !key.contains(userId + "") || userBatchAddData == null) {
                        //不是用户的数据 || 不是此用户的数据 || 存用户维度数据的集合是空的，直接看下一个
                        continue;
                    }
                    for (String batchAddData : userBatchAddData) {
                        String batchAddDimType = batchAddData.split("\\$")[0];
                        if (!dimTypes.contains(batchAddDimType)) {
                            dimTypes.add(batchAddDimType);
                        }
                    }
                }
            }
            // The merged list is cached per user and registered with the base class for later
            // removal, so that removing the cached key after a save makes the next build query
            // again.
            String pgCacheKey = PGCACHE_PROPHASDIMTABKEYS + "_" + userId;
            this.getPageCache().put(pgCacheKey, SerializationUtils.toJsonString(dimTypes));
            recordKeysWillBeDeleted(pgCacheKey);
        }

        // 更新dimtab页签
        List<String> allTabKeys = new ArrayList<>(10);
        List<Map<String, Object>> items = new ArrayList<>(10);
        // An empty list still produces a single organization tab with a localized caption, so the
        // tab control is never left without a tab.
        if (dimTypes.isEmpty()) {
            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setKey("bos_org");
            tabPageAp.setName(new LocaleString(ResManager.loadKDString("组织", "RoleAssignUserMultiPlugin_0", "bos-permission-formplugin")));
            items.add(tabPageAp.createControl());
            allTabKeys.add("bos_org");
        } else {
            // Names come from perm_ctrltype. Tabs follow the query's result order, and a type with
            // no perm_ctrltype record gets no tab.
            DynamicObjectCollection dimObjCol = QueryServiceHelper.query("perm_ctrltype",
                    "bizobjectid,name",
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
        // The built keys are cached as JSON under "pgcache_dimtabkeys" for the base class to read.
        this.getPageCache().put("pgcache_dimtabkeys", JSON.toJSONString(allTabKeys));
        int size = allTabKeys.size();
        // Selecting and activating the first tab fires tabSelected, which loads data for it unless
        // the skip flag is set.
        if (size > 0) {
            String firstTabKey = allTabKeys.get(0);
            tab.selectTab(firstTabKey);
            tab.activeTab(firstTabKey);
        }
    }

    /**
     * 选择角色以后，重新初始化页面
     *
     * @param e 属性变化事件对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Any change of the role property restarts the page through init; other properties only
        // get the base handling.
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("role".equals(name)) {
            init();
        }
    }

    /**
     * 分录行点击事件
     *
     * @param evt 行点击事件对象
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Clicks on right-side grids are ignored. A left click first clears the right entry, then
        // acts on how many left rows are selected.
        Object source = evt.getSource();
        if (source instanceof EntryGrid) {
            EntryGrid eg = (EntryGrid) source;
            String key = eg.getKey();
            if (key.contains("right")) {
                return;
            }

            this.getModel().deleteEntryData((String) getCurControl("right_entrygridkey"));

            int[] rows = eg.getSelectRows();
            int length = rows.length;

            // The validity-time columns are shown only when the validity-time switch is on; the
            // delete buttons are shown here and hidden again below when several rows are selected.
            if (PermCommonUtil.isEnableValidateTime()) {
                this.getView().setVisible(true, PROP_STARTTIME, "dim_starttime", PROP_ENDTIME, "dim_endtime");
            }
            this.getView().setVisible(true, "baritem_right_dim_delete", BARITEM_RIGHT_PROP_DELETE);

            Tab tab = (Tab) this.getCurControl("dimtab");
            boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
            // With nothing selected, only the all-include and all-not-include columns are hidden.
            if (0 == length) {
                // 所有辅助属性不可见
                this.getView().setVisible(false, PROP_ALL_INCLUDE, "dim_all_include", PROP_ALL_NOTINCLUDE, "dim_all_notinclude");
            } else if (1 == length) {
                // 处理分录选择一条的情况
                int row = rows[0];
                DynamicObject selLeftObj = (DynamicObject) getModel().getValue((String) getCurControl("left_entrydatakey"), row);
                if (selLeftObj == null) {
                    return;
                }

                // In user layout, the tabs are rebuilt for this user; the resulting tab selection
                // then loads the right entry through tabSelected.
                if (!isLeftDim) {
                    // 左侧为用户，按选中的用户加载维度页签
                    DynamicObject role = (DynamicObject) this.getModel().getValue("role");
                    if (role == null) {
                        return;
                    }
                    String roleId = role.getString("id");
                    initDimTab(roleId, selLeftObj.getLong("id"));
                } else {
                    // 左侧为维度，加载右侧用户分录
                    loadRightEntryData(selLeftObj.getLong("id"));
                    // In dimension layout, the right users load directly, and the
                    // organization-only columns follow the current tab.
                    String curCtrlType = tab.getCurrentTab();
                    boolean isOrgDim = "bos_org".equals(curCtrlType);
                    this.getView().setVisible(isOrgDim,
                            PROP_INCLUDESUBORG, "dim_includesuborg",
                            PROP_ALL_INCLUDE, "dim_all_include",
                            PROP_ALL_NOTINCLUDE, "dim_all_notinclude"
                    );
                }
            } else if (length > 1) {
                // With several users selected, the tabs fall back to the role's types, and every
                // column and delete button tied to a single row is hidden.
                if (!isLeftDim) {
                    DynamicObject role = (DynamicObject) this.getModel().getValue("role");
                    if (role == null) {
                        return;
                    }
                    String roleId = role.getString("id");
                    initDimTab(roleId, null);
                }
                // 所有辅助属性不可见
                this.getView().setVisible(false,
                        PROP_INCLUDESUBORG, "dim_includesuborg",
                        PROP_ALL_INCLUDE, "dim_all_include",
                        PROP_ALL_NOTINCLUDE, "dim_all_notinclude",
                        "baritem_right_dim_delete",
                        BARITEM_RIGHT_PROP_DELETE,
                        PROP_STARTTIME, "dim_starttime",
                        PROP_ENDTIME, "dim_endtime"
                );
            }
            // Organization columns are hidden in a single-organization setup, which is checked for
            // "bos_org" whatever tab is current.
            boolean isSingleOrg = PermFormCommonUtil.isSingleOrg("bos_org");
            if (isSingleOrg) {
                this.getView().setVisible(false, PROP_INCLUDESUBORG, PROP_ALL_INCLUDE, PROP_ALL_NOTINCLUDE);
            }
        }
    }

    /**
     * 左侧分录选中一个数据，加载右侧分录(右侧用户维度分录或右侧维度分录)
     *
     * @param leftEntryDataId 左侧分录选中的dataId，可能为用户id或维度id
     */
    private void loadRightEntryData(Long leftEntryDataId) {
        // Builds the list of user-dimension edits for one left id, caches it, and then renders the
        // rows whose type equals the current dimtype.
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
        String curDimType = (String) this.getModel().getValue("dimtype");
        DynamicObject role = (DynamicObject) this.getModel().getValue("role");
        if (role == null) {
            return;
        }
        String roleId = role.getString("id");
        // Default end time given to newly inserted rows and to re-added deleted rows.
        Date defalueEndTime = DateUtil.toDate("2999-12-31 23:59:59", "yyyy-MM-dd HH:mm:ss");
        // 批量新增的数据
        Set<String> batchAddDataSet = getAndRemoveBatchAddDataByLeftEntryId(Collections.singletonList(leftEntryDataId), true);
        // 在本页面操作过此维度或用户，数据会放进缓存
        List<DimUserEdit> dimUserEdits = getLoadedAndModifiedDataByLeftId(leftEntryDataId);
        boolean needToSearchDb = true;

        // An empty list means either never loaded or loaded and then fully deleted; the
        // not-loaded-but-deleted list in the page cache tells the two apart.
        if (dimUserEdits.isEmpty()) {
            // 该左侧数据下无加载过的数据，可能是没加载过，也可能是加载后全部删除了，需要进一步判断
            String delDimIds = this.getPageCache().get("pgcache_notLoadedButDel_LeftIds");
            if (StringUtils.isNotEmpty(delDimIds)) {
                List<String> delLeftIdsList = SerializationUtils.fromJsonString(delDimIds, List.class);
                // 左侧为维度时key = 维度类型$维度id；左侧为用户时key = user$用户id
                String key = isLeftDim ? (curDimType + "$" + leftEntryDataId) : "user$" + leftEntryDataId;
                if (delLeftIdsList.contains(key)) {
                    // 已加载并删除过，无需查数据库
                    needToSearchDb = false;
                    // The empty list is recorded so the cleared state persists, and the database
                    // query is skipped.
                    recordLoadedAndModifiedDataToCache(leftEntryDataId, dimUserEdits);
                }
            }

            List<PermUserRole> permUserRoleList = null;
            if (needToSearchDb) {
                if (isLeftDim) {
                    // 左侧为维度，根据角色id和维度id查出分配的用户
                    List<Long> entryDataIdList = new ArrayList<>(1);
                    entryDataIdList.add(leftEntryDataId);

                    // key为左侧的数据id
                    Map<Long, List<PermUserRole>> dimUserMapByRoleAndDim = OrgUserHelper.getOrgUserMapByRoleAndDim(roleId, entryDataIdList, curDimType);
                    permUserRoleList = dimUserMapByRoleAndDim.get(leftEntryDataId);
                } else {
                    // In user layout, every dimension type assigned to this user under the role is
                    // read; rows not of the current tab are dropped later, during rendering.
                    StringBuilder sql = new StringBuilder("select a.fdimtype, a.fisincludesuborg, a.forgid, a.fstarttime, a.fendtime ");
                    sql.append(" from t_perm_userrole a");
                    // 左侧为用户，根据用户id和角色id查出用户分配的维度
                    sql.append(" where a.froleid = ? and a.fuserid = ? ");
                    Object[] params = {roleId, leftEntryDataId};
                    permUserRoleList = DB.query(DBRoute.basedata, sql.toString(), params, rs -> {
                        List<PermUserRole> result = new ArrayList<>(10);
                        while (rs.next()) {
                            PermUserRole permUserRole = new PermUserRole();
                            permUserRole.setFroleid(roleId);
                            permUserRole.setFdimtype(rs.getString("fdimtype"));
                            permUserRole.setFisincludesuborg(rs.getString("fisincludesuborg"));
                            permUserRole.setFuserid(leftEntryDataId);
                            permUserRole.setForgid(rs.getLong("forgid"));
                            permUserRole.setFstarttime(rs.getTimestamp("fstarttime"));
                            permUserRole.setFendtime(rs.getTimestamp("fendtime"));

                            result.add(permUserRole);
                        }
                        return result;
                    });
                }
            }

            // Nothing in the database and nothing batch-added: an empty list is cached and no rows
            // are drawn.
            if ((permUserRoleList == null || permUserRoleList.isEmpty()) && batchAddDataSet.isEmpty()) {
                // 既无曾经加载的，又无曾经新增的未保存的，就是新维度或新用户
                recordLoadedAndModifiedDataToCache(leftEntryDataId, dimUserEdits);
                return;
            }
            if (permUserRoleList != null) {
                for (PermUserRole permUserRole : permUserRoleList) {
                    // 数据库里有这条数据
                    DimUserEdit dimUserEdit = new DimUserEdit();

                    Long dimId = permUserRole.getForgid();
                    dimUserEdit.setDimId(dimId);

                    Long userId = permUserRole.getFuserid();
                    dimUserEdit.setUserId(userId);

                    // Only the string "1" counts as include-sub.
                    dimUserEdit.setIncludeSub("1".equals(permUserRole.getFisincludesuborg()));
                    dimUserEdit.setStartTime(permUserRole.getFstarttime());
                    dimUserEdit.setEndTime(permUserRole.getFendtime());
                    // NONE marks rows loaded unchanged from the database.
                    dimUserEdit.setDataStatus(DimUserEdit.DataStatus.NONE);
                    dimUserEdit.setDimType(permUserRole.getFdimtype());

                    dimUserEdits.add(dimUserEdit);

                    // Batch keys already present in the database are removed so they do not become
                    // duplicate INSERT rows. Example: batch set {user$7, user$8} with user 7 in
                    // the database leaves only user$8 to insert.
                    if (isLeftDim) {
                        batchAddDataSet.remove("user" + "$" + userId);
                    } else {
                        batchAddDataSet.remove(curDimType + "$" + dimId);
                    }
                }
            }
        } else {
            // 如果该左侧数据下有加载过的数据，需要处理其中删除后又批量新增的数据
            if (!batchAddDataSet.isEmpty()) {
                for (DimUserEdit dimUserEdit : dimUserEdits) {
                    DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
                    String loadedData;
                    if (isLeftDim) {
                        // 拼接规则为：user$用户id
                        Long userId = dimUserEdit.getUserId();
                        loadedData = "user" + "$" + userId;
                    } else {
                        // 拼接规则为：维度类型$维度id
                        String dimType = dimUserEdit.getDimType();
                        Long dimId = dimUserEdit.getDimId();
                        loadedData = dimType + "$" + dimId;
                    }

                    if (batchAddDataSet.remove(loadedData)) {
                        // 已删除的数据被重新新增时，改为更新并恢复默认值
                        if (DimUserEdit.DataStatus.DELETE.equals(dataStatus)) {
                            dimUserEdit.setDataStatus(DimUserEdit.DataStatus.UPDATE);
                            dimUserEdit.setIncludeSub(false);
                            dimUserEdit.setStartTime(null);
                            dimUserEdit.setEndTime(defalueEndTime);
                        }
                    }
                }
            }
        }

        // 剩下的是新增的
        for (String addData : batchAddDataSet) {
            DimUserEdit dimUserEdit = new DimUserEdit();
            String[] split = addData.split("\\$");
            if (isLeftDim) {
                // leftEntryDataId为维度id，split[1]为用户id
                dimUserEdit.setDimId(leftEntryDataId);
                dimUserEdit.setUserId(Long.valueOf(split[1]));
                dimUserEdit.setDimType(curDimType);
            } else {
                // leftEntryDataId为用户id，split[1]为维度id
                dimUserEdit.setDimId(Long.valueOf(split[1]));
                dimUserEdit.setUserId(leftEntryDataId);
                dimUserEdit.setDimType(split[0]);
            }
            dimUserEdit.setDataStatus(DimUserEdit.DataStatus.INSERT);
            dimUserEdit.setEndTime(defalueEndTime);
            dimUserEdits.add(dimUserEdit);
        }

        // 处理完新维度和新用户的数据并放入缓存
        recordLoadedAndModifiedDataToCache(leftEntryDataId, dimUserEdits);
        if (dimUserEdits.isEmpty()) {
            return;
        }

        getModel().beginInit();

        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();

        // 展示处理完新维度和新用户之后的数据
        TableValueSetter vs = new TableValueSetter();
        // set是用来判重的
        Set<Long> tempSet = new HashSet<>(dimUserEdits.size());
        if (isLeftDim) {
            // 右边加载当前左侧选中的这个维度下已分配的用户数据
            vs.addField(RIGHT_PROP, new Object[0]);
            vs.addField(PROP_INCLUDESUBORG, new Object[0]);
            if (enableValidateTime) {
                vs.addField(PROP_STARTTIME, new Object[0]);
                vs.addField(PROP_ENDTIME, new Object[0]);
            }

            // 仅展示管理员管辖的用户
            List<Long> chargeUserList = new ArrayList<>(1);
            boolean isAllUser = false;
            if (PermCommonUtil.isEnableJustShowAdminCharged()) {
                long currUserId = RequestContext.get().getCurrUserId();
                if (AdminUserCache.isAdminUser(currUserId + "")) {
                    UserScopeResult adminChargeUser = new PermissionServiceImpl().getAdminChargeUser(currUserId, false);
                    isAllUser = adminChargeUser.isAllUser();
                    if (!isAllUser) {
                        // 不是所有用户，ids才生效
                        chargeUserList = adminChargeUser.getUserIDs();
                    }
                }
            }

            for (DimUserEdit dimUserEdit : dimUserEdits) {
                DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
                String dimType = dimUserEdit.getDimType();
                // Rows marked DELETE are hidden, and so are rows of a type other than the current
                // tab.
                if (dataStatus.equals(DimUserEdit.DataStatus.DELETE) ||
                        !dimType.equals(curDimType)) {
                    // 删除数据无需加载到界面上；或则与当前所在维度不同也无需加载
                    continue;
                }
                Long userId = dimUserEdit.getUserId();
                // The id is claimed in tempSet before the charge check, so a later duplicate of a
                // filtered-out user is also skipped.
                if (tempSet.add(userId)) {
                    if (isAllUser || chargeUserList.isEmpty() || chargeUserList.contains(userId)) {
                        Boolean includeSub = dimUserEdit.getIncludeSub();
                        if (enableValidateTime) {
                            Date startTime = dimUserEdit.getStartTime();
                            Date endTime = dimUserEdit.getEndTime();
                            // Values follow the field order declared above, including the two time
                            // fields only when they were added.
                            vs.addRow(new Object[]{userId, includeSub, startTime, endTime});
                        } else {
                            vs.addRow(new Object[]{userId, includeSub});
                        }
                    }
                }
            }
            ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow(RIGHT_PROP_ENTRY, vs);

            getModel().endInit();

            this.getView().updateView(RIGHT_PROP_ENTRY);
        } else {
            // 右边加载当前左侧选中的这个用户已分配的维度数据
            vs.addField("right_dimtype", new Object[0]);
            vs.addField("right_dimnum", new Object[0]);
            vs.addField("right_dimname", new Object[0]);
            vs.addField("dim_includesuborg", new Object[0]);
            if (enableValidateTime) {
                vs.addField("dim_starttime", new Object[0]);
                vs.addField("dim_endtime", new Object[0]);
            }

            // 仅展示管理员管辖的组织
            List<Long> hasPermOrgs = null;
            boolean hasAllOrgPerm = false;
            // Organization filtering applies only on the "bos_org" tab and only for an admin
            // without all-organization permission; a null list means no filter.
            if ("bos_org".equals(curDimType) && PermCommonUtil.isEnableJustShowAdminCharged()) {
                long currUserId = RequestContext.get().getCurrUserId();
                if (AdminUserCache.isAdminUser(currUserId + "")) {
                    HasPermOrgResult adminChargeOrgAndBizUnit = new PermissionServiceImpl().getAdminChargeOrgAndBizUnit(currUserId);
                    hasAllOrgPerm = adminChargeOrgAndBizUnit.hasAllOrgPerm();
                    if (!hasAllOrgPerm) {
                        // 没有全组织权限时才过滤
                        hasPermOrgs = adminChargeOrgAndBizUnit.getHasPermOrgs();
                    }
                }
            }

            for (DimUserEdit dimUserEdit : dimUserEdits) {
                DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
                String dimType = dimUserEdit.getDimType();

                if (dataStatus.equals(DimUserEdit.DataStatus.DELETE) ||
                        !dimType.equals(curDimType)) {
                    // 删除数据无需加载到界面上；或则与当前所在维度不同也无需加载
                    continue;
                }
                Long dimId = dimUserEdit.getDimId();
                if (tempSet.add(dimId)) {
                    if (hasAllOrgPerm || hasPermOrgs == null || hasPermOrgs.contains(dimId)) {
                        List<Long> dimIdList = new ArrayList<>(1);
                        dimIdList.add(dimId);
                        // Each dimension is looked up on its own; a dimension with no record gets
                        // no row.
                        Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(dimIdList, curDimType);

                        Dim dim = dimMap.get(dimId);
                        if (dim == null) {
                            continue;
                        }

                        Boolean includeSub = dimUserEdit.getIncludeSub();
                        if (enableValidateTime) {
                            Date startTime = dimUserEdit.getStartTime();
                            Date endTime = dimUserEdit.getEndTime();
                            // Values match the declared fields: type, id, name, include-sub, then
                            // the optional start and end times.
                            vs.addRow(new Object[]{curDimType, dimId, dim.getDimName(), includeSub, startTime, endTime});
                        } else {
                            vs.addRow(new Object[]{curDimType, dimId, dim.getDimName(), includeSub});
                        }
                    }
                }
            }
            ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("right_dim_entry", vs);

            getModel().endInit();

            this.getView().updateView("right_dim_entry");
        }
    }

    /**
     * 页面按钮点击后事件方法
     *
     * @param evt 点击事件对象
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Base handling runs first. Either add button opens a user picker for the current left
        // ids, and its close callback id routes the result to closedCallBack.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (BARITEM_LEFT_PROP_ADD.equals(itemKey) || BARITEM_RIGHT_PROP_ADD.equals(itemKey)) {
            // 执行添加动作，判断左侧分录是否有选中数据
            Set<String> curData = validateOrGetCurData();
            // A null result from the base validation stops the add without opening the picker.
            if (curData == null) {
                return;
            }

            Set<Long> rowLongIdSet = new HashSet<>(curData.size());
            for (String rowId : curData) {
                // Ids must be numeric strings; parseLong throws on anything else.
                rowLongIdSet.add(Long.parseLong(rowId));
            }
            ListShowParameter lsp = PermFormCommonUtil.getUserF7ListShowParameter(this.getPageCache(), rowLongIdSet);
            lsp.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_ADDUSER));
            this.getView().showForm(lsp);
        } else if ("baritem_save".equals(itemKey)) {
            // Save dispatches the job only when validation passes.
            boolean b = validateBeforeSave();
            if (b) {
                save();
            }
        }
    }

    /**
     * 页面按钮点击前事件方法
     *
     * @param evt 点击事件对象
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // For deletes, right-side adds and the all-include or all-not-include items, the base
        // checks run first, and a cancel there ends handling.
        String itemKey = evt.getItemKey();
        if ("baritem_left_dim_delete".equals(itemKey) || BARITEM_RIGHT_PROP_ADD.equals(itemKey) ||
                "baritem_right_dim_delete".equals(itemKey) || BARITEM_RIGHT_PROP_DELETE.equals(itemKey) ||
                itemKey.contains("all_include") || itemKey.contains("all_notinclude")) {
            // 基类 删除左侧分录维度 右侧分录添加 右侧分录删除 某某属性的全分配和全不分配
            super.beforeItemClick(evt);
            if (evt.isCancel()) {
                return;
            }
        }

        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));

        String opName = null;
        // Each matched item gets a localized operation name for the admin-charge hint; items with
        // no name are allowed without that check.
        if (BARITEM_RIGHT_PROP_DELETE.equals(itemKey)
                || "baritem_left_user_delete".equals(itemKey)) {
            opName = ResManager.loadKDString("删除", "RoleAssignUserMultiPlugin_1", "bos-permission-formplugin");
        } else if ("baritem_right_dim_add".equals(itemKey)
                || "baritem_right_dim_delete".equals(itemKey)) {
            String curDimType = (String) this.getModel().getValue("dimtype");
            String ctrlTypeName = IsoDimHelper.getCtrlTypeName(curDimType);
            if ("baritem_right_dim_add".equals(itemKey)) {
                opName = ResManager.loadKDString("添加%s", "RoleAssignUserMultiPlugin_2", "bos-permission-formplugin", ctrlTypeName);
            } else {
                opName = ResManager.loadKDString("删除%s", "RoleAssignUserMultiPlugin_3", "bos-permission-formplugin", ctrlTypeName);
            }
        } else if (!isLeftDim) {
            if (itemKey.contains("all_include")) {
                // 全分配
                opName = ResManager.loadKDString("设置全分配", "RoleAssignUserMultiPlugin_4", "bos-permission-formplugin", propName);
            } else if (itemKey.contains("all_notinclude")) {
                // 全不分配
                opName = ResManager.loadKDString("设置全不分配", "RoleAssignUserMultiPlugin_5", "bos-permission-formplugin", propName);
            }
        }
        if (opName == null) {
            return;
        }
        // A true result from the charge check cancels the click.
        boolean allDataPermInvalid = checkAdminChargeAndHint(opName, false);
        evt.setCancel(allDataPermInvalid);
    }

    /**
     * 执行保存操作
     */
    private void save() {
        dispatch();
    }

    /**
     * 通用角色分配用户走异步逻辑
     */
    private void dispatch() {
        // Builds a realtime job that runs the assignment task as the current user, language and
        // organization. A random UUID is used as the job id and logged. Any failure is logged and
        // rethrown as a business exception with code "0".
        try {
            JobInfo jobInfo = new JobInfo();
            jobInfo.setRunByLang(Lang.get());
            jobInfo.setAppId("bos");
            jobInfo.setJobType(JobType.REALTIME);

            long currUserId = RequestContext.get().getCurrUserId();
            jobInfo.setRunByUserId(currUserId);

            long currOrgId = RequestContext.get().getOrgId();
            jobInfo.setRunByOrgId(currOrgId);

            jobInfo.setName("perm-roleassignusermultitask job");
            String jobId = UUID.randomUUID().toString();
            jobInfo.setId(jobId);
            logger.info("RoleAssignUserMultiPlugin.dispatch JobId:{}", jobId);

            jobInfo.setTaskClassname("kd.bos.permission.formplugin.task.RoleAssignUserMultiTask");
            Map<String, Object> params = new HashMap<>();

            DynamicObject role = (DynamicObject) this.getModel().getValue("role");
            // Without a role, the method returns and no job is dispatched.
            if (role == null) {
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
            // The app id from the show parameter is preferred; the app that owns this form number
            // is the fallback.
            String appId = StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId()) ? appIdByFormNum : this.getView().getFormShowParameter().getAppId();

            params.put("appId", appId);
            params.put("formNum", formNum);
            params.put("oper_id", currUserId);
            params.put("oper_org_id", currOrgId);
            params.put("client_type", RequestContext.get().getClient());
            params.put("client_ip", RequestContext.get().getLoginIP());
            params.put("client_name", RequestContext.get().getClient());
            // Parameters carry the role identity, operator and client details and the page id, but
            // none of the edited rows.
            params.put("pageId", this.getPageCache().getPageId());
            jobInfo.setParams(params);

            CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            // The caption's placeholder is filled with an empty string.
            jobFormInfo.setCaption(String.format(ResManager.loadKDString("通用角色分配%s用户异步任务的执行", "RoleAssignUserMultiPlugin_6", "bos-permission-formplugin"), ""));
            jobFormInfo.setCloseCallBack(closeCallBack);
            // The progress form can be sent to the background or stopped. Its close callback id
            // "taskcloseback" routes the outcome to taskCallBack.
            jobFormInfo.setCanBackground(true);
            jobFormInfo.setCanStop(true);
            jobFormInfo.setClickClassName("kd.bos.permission.formplugin.task.PermTaskClick");
            JobForm.dispatch(jobFormInfo, this.getView());
        } catch (Exception e) {
            logger.error("RoleAssignUserMultiPlugin.dispatch error", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * 表单关闭回调事件
     *
     * @param closedCallBackEvent 事件对象
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A picker result must be a list selection; anything else, such as closing without
        // choosing, is ignored.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        if (CLOSECALLBACK_ADDUSER.equals(actionId)
                || "closeCallBack_addDim".equals(actionId)) {
            if (!(returnData instanceof ListSelectedRowCollection)) {
                return;
            }

            ListSelectedRowCollection lsrc = (ListSelectedRowCollection) returnData;
            int size = lsrc.size();
            // A LinkedHashSet keeps the picker's order and drops repeated keys.
            Set<String> selIdSet = new LinkedHashSet<>(size);
            for (ListSelectedRow listSelectedRow : lsrc) {
                Object pkValue = listSelectedRow.getPrimaryKeyValue();
                selIdSet.add(pkValue + "");
            }

            // The data-changed flag is set before the picked users or dimensions are added to the
            // view.
            this.getPageCache().put("pgcache_dataChanged", "true");
            if (CLOSECALLBACK_ADDUSER.equals(actionId)) {
                addPropsToView(selIdSet);
            } else {
                addDimsToView(selIdSet);
            }
        } else if (Objects.equals(actionId, "taskcloseback")) {
            taskCallBack(closedCallBackEvent.getReturnData());
        }
    }

    /**
     * 异步任务回调方法
     *
     * @param returnData 回调参数
     */
    private void taskCallBack(Object returnData) {
        // Reads the "taskinfo" JSON from the job form. Only a finished task with non-empty data is
        // acted on; "errorNotice" shows an error and "successNotice" finishes the save, and any
        // other type is ignored.
        if (returnData == null) {
            return;
        }
        if (!(returnData instanceof Map)) {
            return;
        }
        Map<String, Object> result = (Map<String, Object>) returnData;
        if (!result.containsKey("taskinfo")) {
            return;
        }

        String taskInfoStr = (String) result.get("taskinfo");
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(taskInfoStr)) {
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
                switch (msgType) {
                    case "errorNotice":
                        //错误提示
                        view.showErrorNotification(msg);
                        break;
                    case "successNotice":
                        //保存成功，记录日志并提示
                        String opName = String.format(ResManager.loadKDString("通用角色分配%s用户", "RoleAssignUserMultiPlugin_7", "bos-permission-formplugin"), "");
                        IDataModel dataModel = this.getModel();
                        DynamicObject role = (DynamicObject) dataModel.getValue("role");
                        // The role is read here without a null check and is expected to still be
                        // set from the dispatch.
                        String roleId = (String) role.getPkValue();
                        String roleName = role.getString("name");
                        String formNum = dataModel.getDataEntityType().getName();
                        String mes = new StringBuilder(ResManager.loadKDString("对通用角色：", "RoleAssignUserMultiPlugin_8", "bos-permission-formplugin"))
                                .append(roleName).append("(id = ").append(roleId).append(") ")
                                .append(opName).append("，")
                                .append(ResManager.loadKDString("操作成功。", "RoleAssignUserMultiPlugin_9", "bos-permission-formplugin")).toString();
                        PermFormCommonUtil.addLog(opName, mes, formNum);

                        // The cached edits are cleared before the left row is clicked again, so
                        // the right side reloads from the database.
                        removeSomePgCacheKeys();

                        EntryGrid leftEg = (EntryGrid) this.getCurControl("left_entrygrid");
                        int[] selectRows = leftEg.getSelectRows();
                        // With several rows selected, only row 0 is reselected; with one, the same
                        // row is clicked again. Example: selection [2, 4] reloads row 0, and
                        // selection [3] reloads row 3.
                        if (selectRows.length > 1) {
                            leftEg.selectRows(0);
                            leftEg.entryRowClick(0);
                        } else if (selectRows.length == 1) {
                            leftEg.selectRows(selectRows[0]);
                            leftEg.entryRowClick(selectRows[0]);
                        }

                        // The display time comes from the task data as an Integer.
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
