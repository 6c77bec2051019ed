/*
 * Drives a form where an operator assigns roles to one user across permission dimensions, such as
 * organizations. It has two layouts, chosen by the page-cache flag "pgcache_isleftdim": the left
 * grid lists dimensions and the right grid lists roles, or the left lists roles and the right
 * lists dimensions. Control starts in afterBindData or a user change, goes to init, then to
 * loadLeftEntryData or initDimTab, then through tab selection or a left row click to
 * loadRightEntryData. That last method merges database rows, pending batch additions and cached
 * edits, and records them in the page cache. Saving dispatches a realtime background job, and
 * taskCallBack reports the result and reloads the selected row.
 */
package kd.bos.permission.formplugin.plugin.user;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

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

import kd.bos.bill.OperationStatus;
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
 * 用户分配角色多维插件
 */
public class UserAssignRoleMultiPlugin extends MultiDimAssignPermPlugin implements TabSelectListener,
		RowClickEventListener, ItemClickListener {

	private static final Log logger = LogFactory.getLog(UserAssignRoleMultiPlugin.class);

	/**
	 * Action id given to the role list's close callback; closedCallBack tests for the same
	 * literal.
	 */
	public static final String CLOSECALLBACK_ADDROLE = "closeCallBack_addRole";

	/**
	 * Passes "role" to the inherited initVariable before the listeners are registered, so the base
	 * class works with roles as the property side.
	 */
	@Override
	public void initialize() {
		initVariable("role");
		addListener();
	}

	/**
	 * Hooks the user F7. If the callback id reports unsaved changes, the selection is cancelled.
	 * Either way, the filter and custom parameters built by PermFormCommonUtil for user pickers
	 * are copied onto the list about to open, so this picker filters users the same way as the
	 * shared user F7.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit userF7 = this.getControl("user");
		userF7.addBeforeF7SelectListener(evt -> {
			if (ifDataChanged("callbckid_user")) {
				evt.setCancel(true);
			}
			// 使用用户F7的过滤条件和自定义参数
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			ListShowParameter lsp = PermFormCommonUtil.getUserF7ListShowParameter(this.getPageCache(), null);
			ListFilterParameter listFilterParameter = lsp.getListFilterParameter();
			listShowParameter.setListFilterParameter(listFilterParameter);
			Map<String, Object> customParams = lsp.getCustomParams();
			listShowParameter.setCustomParams(customParams);
		});
	}

	/**
	 * Runs only when the form was opened with a "paramUserId" custom parameter. In EDIT status the
	 * user is first registered with UserHelper as being edited. The user field is then filled, the
	 * user, number and usertypes fields are refreshed, and init loads the grids for that user.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String strUserId = (String) formShowParameter.getCustomParam("paramUserId");
		if (!StringUtils.isEmpty(strUserId)) {
			OperationStatus status = formShowParameter.getStatus();
			if (OperationStatus.EDIT.equals(status)) {
				UserHelper.addEditingPermUserId(Lists.newArrayList(strUserId));
			}
			this.getModel().setValue("user", Long.valueOf(strUserId));
			this.getView().updateView("user");
			this.getView().updateView("number");
			this.getView().updateView("usertypes");
			init();
		}
	}

	/**
	 * "pgcache_skip" is a one-shot flag. loadLeftEntryData sets it just before initDimTab rebuilds
	 * and selects tabs for a user with no roles. The first tab event after that is swallowed and
	 * the flag is removed, so that event does not trigger a reload.
	 */
	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		// 有跳过标记时只处理一次标记并直接返回
		if ("true".equals(this.getPageCache().get("pgcache_skip"))) {
			this.getPageCache().remove("pgcache_skip");
			return;
		}
		Tab tab = (Tab) this.getCurControl("dimtab");
		// 当前页签的维度类型(tab标签的key)
		String curCtrlType = tab.getCurrentTab();
		// 当前维度类型
		String curDimType = (String) this.getModel().getValue("dimtype");
		// 如果切换到了与当前相同的类型,我们不进行任何操作。
		if (curCtrlType.equals(curDimType)) {
			return;
		}
		super.tabSelected(tabSelectEvent);
		// 当前是否处于选中左边维度，还是正在查看已选角色
		boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
		if (isLeftDim) {
			loadLeftEntryData();
		} else {
			// 切换维度类型重新加载右边数据
			this.getModel().deleteEntryData("right_dim_entry");
			EntryGrid eg = this.getControl(LEFT_PROP_ENTRY);
			int[] selectRows = eg.getSelectRows();
			if (selectRows.length != 1) {
				return;
			}
			int row = selectRows[0];
			DynamicObject roleObj = (DynamicObject) this.getModel().getValue(LEFT_PROP, row);
			String roleId = roleObj.getString("id");
			loadRightEntryData(roleId);
			// The include-sub-org and all-include/all-not-include columns apply only to the
			// organization type, so they are shown for bos_org and hidden for every other tab.
			this.getView().setVisible("bos_org".equals(curCtrlType),
					new String[] { PROP_INCLUDESUBORG, "dim_includesuborg", PROP_ALL_INCLUDE, "dim_all_include",
							PROP_ALL_NOTINCLUDE, "dim_all_notinclude" });
		}
	}

	/**
	 * 加载左边已选维度或者已添加角色的分录数据
	 *
	 */
	private void loadLeftEntryData() {
		// Rebuilds the left grid for the current mode. In dimension mode it lists the dimensions
		// of the current tab type that are assigned to roles. In role mode it lists the user's
		// assigned roles. In both modes it then selects the first row so that the right side is
		// filled.
		Tab tab = (Tab) this.getCurControl("dimtab");
		// 当前页签的维度类型(tab标签的key)
		String curCtrlType = tab.getCurrentTab();
		// 当前是否处于选中左边维度，还是已选角色
		boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
		IDataModel dataModel = getModel();
		if (isLeftDim) {
			// 删除两边的分录原有数据
			dataModel.deleteEntryData("left_dim_entry");
			dataModel.deleteEntryData(RIGHT_PROP_ENTRY);

			// Single-org types with nothing assigned are handed to handleIfIsSingleOrg, and the
			// method returns before any rows are built.
			List<String> userAssignDims = getLeftEntryDataIds("role", curCtrlType);
			boolean singleOrg = PermFormCommonUtil.isSingleOrg(curCtrlType);
			if (singleOrg && CollectionUtils.isEmpty(userAssignDims)) {
				handleIfIsSingleOrg(dataModel, curCtrlType);
				return;
			}
			List<Long> dimList = userAssignDims.stream().map(Long::valueOf).collect(Collectors.toList());
			// When "show only admin-charged orgs" is on and the operator is an administrator
			// without all-org permission, org ids outside the operator's charged orgs are dropped.
			// For example, ids [1,2,3] with charged orgs [2] leave [2].
			if ("bos_org".equals(curCtrlType) && PermCommonUtil.isEnableJustShowAdminCharged()) {
				// 如果开启仅展示负责单据业务组织,则现在查询出来的组织,需要取交集.目前仅支持管理员用户授权角色的情况
				long currUserId = RequestContext.get().getCurrUserId();
				if (AdminUserCache.isAdminUser(currUserId + "")) {
					HasPermOrgResult adminChargeOrgAndBizUnit = new PermissionServiceImpl().getAdminChargeOrgAndBizUnit(currUserId);
					if (!adminChargeOrgAndBizUnit.hasAllOrgPerm()) {
						List<Long> hasPermOrgs = adminChargeOrgAndBizUnit.getHasPermOrgs();
						dimList.removeIf(k -> !hasPermOrgs.contains(k));
					}
				}
			}
			Map<Object, DynamicObject> dimMap = IsoDimHelper.getDimDynMap(dimList, curCtrlType, null);

			// 加载左边已选维度数据
			dataModel.beginInit();

			TableValueSetter vs = new TableValueSetter();
			vs.addField("left_dimtype");
			vs.addField("left_dimnum");
			vs.addField("left_dimname");
			// Duplicate ids are collapsed through a HashSet, so row order follows set iteration
			// rather than query order. Ids with no dimension object in dimMap produce no row. The
			// left_dimnum column receives the dimension id.
			Set<Long> dimSet = new HashSet<>(dimList);
			for (Long dimId : dimSet) {
				DynamicObject dimObj = dimMap.get(dimId);
				if (null == dimObj) {
					continue;
				}
				vs.addRow(curCtrlType, dimId, dimObj.getString("name"));
			}
			((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("left_dim_entry", vs);
			dataModel.endInit();
			this.getView().updateView("left_dim_entry");
			// 选中第一条数据,加载右边分录
			selFirstRowInLeftEg();
		} else {
			// 删除两边的分录原有数据
			dataModel.deleteEntryData(LEFT_PROP_ENTRY);
			dataModel.deleteEntryData("right_dim_entry");

			List<String> userAssignRoles = getLeftEntryDataIds("role", null);
			// 加载左边已选角色数据
			dataModel.beginInit();

			TableValueSetter vs = new TableValueSetter();
			vs.addField(LEFT_PROP);

			// Duplicate role ids are removed, and each row carries only the role reference field.
			Set<String> userAssignRolesSet = new HashSet<>(userAssignRoles);
			for (String roleId : userAssignRolesSet) {
				vs.addRow(roleId);
			}
			((AbstractFormDataModel) dataModel).batchCreateNewEntryRow(LEFT_PROP_ENTRY, vs);
			dataModel.endInit();
			this.getView().updateView(LEFT_PROP_ENTRY);
			// 选定第一行的时候需要更新右边的维度信息
			EntryGrid leftEg = (EntryGrid) this.getCurControl("left_entrygrid");
			// The entry key is read from the control cache under "left_entrygridkey". Clicking row
			// 0 makes entryRowClick rebuild the dimension tabs for that role.
			int entryCount = this.getModel().getEntryRowCount((String) getCurControl("left_entrygridkey"));
			if (entryCount > 0) {
				leftEg.selectRows(0);
				leftEg.entryRowClick(0);
			} else {
				DynamicObject user = (DynamicObject) this.getModel().getValue("user");
				if (user == null) {
					return;
				}
				Long userId = user.getLong("id");
				// With no roles, the tabs are built from all of the user's dimension types. The
				// skip flag keeps the tab selection made by initDimTab from re-entering
				// tabSelected.
				this.getPageCache().put("pgcache_skip", "true");
				// 更新dimtab
				initDimTab(userId, null);
			}
		}
	}


	/**
	 * Needs a selected user and returns after super.init if none is set. In dimension mode only
	 * the tabs are rebuilt, and the later tab selection fills the left grid. In role mode the left
	 * roles are loaded directly.
	 */
	@Override
	protected void init() {
		super.init();
		DynamicObject user = (DynamicObject) this.getModel().getValue("user");
		if (user == null) {
			return;
		}
		Long userId = user.getLong("id");
		// 当前是否处于选中左边维度，还是已选角色
		boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
		if (isLeftDim) {
			// 左边分录列表已经有数据,只需要更新dimtab
			initDimTab(userId, null);
		} else {
			// 加载左边的已选角色数据，并选择第一行,加载对应的右边数据
			loadLeftEntryData();
		}
	}

	/**
	 * 加载tab标签,并选择第一个tab
	 *
	 * @param userId 用户id
	 * @param roleId 用户可能拥有的角色id,允许为空,为空的话取用户所有的角色,如果不为空则取用户指定角色的数据
	 */
	private void initDimTab(Long userId, String roleId) {
		// Rebuilds the dimension tabs for a user, optionally limited to one role, and selects the
		// first tab. "dimtype" is cleared and the old dynamic tabs are deleted first, so the next
		// tabSelected always reloads.
		Tab tab = (Tab) this.getCurControl("dimtab");
		this.getModel().setValue("dimtype", null);
		delAllDimTabKeys();
		// 当前是否处于选中左边维度，还是已选角色
		boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
		// The cache key ends in the role id, so a call with a null roleId reads and writes the key
		// ending in "_null".
		String roleHasDimTabKeys = this.getPageCache().get(PGCACHE_PROPHASDIMTABKEYS + "_" + roleId);
		List<String> dimTypes;
		// In role mode, a list already cached for this role wins. Otherwise the distinct dimension
		// types come from t_perm_userrole, limited to control types whose fsystreefilter is '1',
		// and filtered by role when roleId is given.
		if (!isLeftDim && StringUtils.isNotEmpty(roleHasDimTabKeys)) {
			// 使用缓存中角色的维度类型
			dimTypes = SerializationUtils.fromJsonString(roleHasDimTabKeys, List.class);
		} else {
			// 用户的维度类型列表
			String sql = "select distinct ur.fdimtype from t_perm_userrole ur join t_perm_ctrltype ct on (ur.fdimtype = ct.fbizobjectid and ct.fsystreefilter = '1') where ur.fuserid = ?";
			Object[] params = new Object[] { userId };
			if (roleId != null) {
				sql += " and ur.froleid = ?";
				params = new Object[] { userId, roleId };
			}

			dimTypes = DB.query(DBRoute.permission, sql, params, resultSet -> {
				List<String> result = new ArrayList<>(10);
				while (resultSet.next()) {
					String fdimtype = resultSet.getString("fdimtype");
					result.add(fdimtype);
				}
				return result;
			});
			// 维度类型为空时,取角色的维度类型
			if (dimTypes.isEmpty() && roleId != null) {
				Set<String> roleIdSet = new HashSet<>(1);
				roleIdSet.add(roleId);
				Map<String, Set<String>> roleDimTypeSetMap = PermRoleHelper.getRoleDimTypeSetMap(roleIdSet, false, true);
				Set<String> dimTypeSet = roleDimTypeSetMap.get(roleId);
				// 如果角色还有维度需要继续分配的话,添加对应的维度,否则添加默认的组织维度
				if (dimTypeSet != null && !dimTypeSet.isEmpty()) {
					dimTypeSet.remove("bos_objecttype");
					dimTypes.addAll(dimTypeSet);
				} else {
					dimTypes.add("bos_org");
				}
			}
		}
		if (!isLeftDim) {
			// 我们给角色添加了新的维度类型,但是我们现在还是停留在这个角色，需要马上显示出来
			String jsonMap = this.getPageCache().get("pgcache_batchAddDataMap");
			if (!StringUtils.isEmpty(jsonMap)) {
				Map<String, List<String>> batchAddDataMap = SerializationUtils.fromJsonString(jsonMap, Map.class);
				assert roleId != null;
				// 找出当前角色的批量添加数据,取其中的维度类型
				for (Map.Entry<String, List<String>> entry : batchAddDataMap.entrySet()) {
					String key = entry.getKey();
					List<String> roleBatchAddData = entry.getValue();
					if (key.contains("role") && key.contains(roleId) && roleBatchAddData != null) {
						for (String batchAddData : roleBatchAddData) {
							String batchAddDimType = batchAddData.split("\\$")[0];
							if (!dimTypes.contains(batchAddDimType)) {
								dimTypes.add(batchAddDimType);
							}
						}
					}
				}
			}
			// 将最新的维度类型更新到缓存
			this.getPageCache().put(PGCACHE_PROPHASDIMTABKEYS + "_" + roleId, SerializationUtils.toJsonString(dimTypes));
			recordKeysWillBeDeleted(PGCACHE_PROPHASDIMTABKEYS + "_" + roleId);
		}
		List<String> allTabKeys = new ArrayList<>(10);
		List<Map<String, Object>> items = new ArrayList<>(10);
		// 添加tab标签,保存所有的tab标签key 到缓存,动态添加dimtab标签
		if (dimTypes.isEmpty()) {
			TabPageAp tabPageAp = new TabPageAp();
			tabPageAp.setKey("bos_org");
			tabPageAp.setName(
					new LocaleString(ResManager.loadKDString("组织", "UserAssignRoleMultiPlugin_0", "bos-permission-formplugin", new Object[0])));
			items.add(tabPageAp.createControl());
			allTabKeys.add("bos_org");
		} else {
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
		// The tab keys are cached as JSON so they can be removed on the next rebuild.
		this.getPageCache().put("pgcache_dimtabkeys", JSON.toJSONString(allTabKeys));
		// 默认选中第一个标签
		int size = allTabKeys.size();
		// Selects and activates the first tab built. allTabKeys is empty only when perm_ctrltype
		// returned no rows.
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
		// A different user invalidates every grid and tab, so init rebuilds the whole form.
		if ("user".equals(name)) {
			// 重新加载用户数据
			init();
		}
	}

	/**
	 * Handles clicks on the left grid only; any grid whose key contains "right" is ignored. The
	 * right entry is cleared first, then its content depends on how many left rows are selected.
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		Object source = evt.getSource();
		if (!(source instanceof EntryGrid)) {
			return;
		}
		EntryGrid eg = (EntryGrid) source;
		String key = eg.getKey();
		if (key.contains("right")) {
			return;
		}
		// 删除右边实体的已有数据
		this.getModel().deleteEntryData((String) this.getCurControl("right_entrygridkey"));
		int[] rows = eg.getSelectRows();
		int length = rows.length;

		// Time columns appear only when time validation is enabled. Delete buttons are shown here
		// and hidden again below when several rows are selected.
		if (PermCommonUtil.isEnableValidateTime()) {
			this.getView().setVisible(true, new String[] { PROP_STARTTIME, "dim_starttime", PROP_ENDTIME, "dim_endtime" });
		}
		this.getView().setVisible(true, new String[] { "baritem_right_dim_delete", BARITEM_RIGHT_PROP_DELETE });
		Tab tab = (Tab) this.getCurControl("dimtab");
		// 当前是否处于选中左边维度，还是已选角色
		boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
		if (0 == length) {
			this.getView().setVisible(false,
					new String[] { PROP_ALL_INCLUDE, "dim_all_include", PROP_ALL_NOTINCLUDE, "dim_all_notinclude" });
		} else if (1 == length) {
			int row = rows[0];
			DynamicObject selLeftObj = (DynamicObject) this.getModel().getValue((String) this.getCurControl("left_entrydatakey"), row);
			if (selLeftObj == null) {
				return;
			}
			// In role mode one selected role rebuilds the tabs for that role, and the dimension
			// grid is filled through the resulting tab selection. In dimension mode the roles for
			// that dimension are loaded straight away.
			if (!isLeftDim) {
				DynamicObject user = (DynamicObject) this.getModel().getValue("user");
				if (user == null) {
					return;
				}
				Long userId = user.getLong("id");
				initDimTab(userId, selLeftObj.getString("id"));
			} else {
				loadRightEntryData(selLeftObj.getLong("id") + "");
				// 当前页签的维度类型(tab标签的key)
				String curCtrlType = tab.getCurrentTab();
				boolean isOrgDim = "bos_org".equals(curCtrlType);
				this.getView().setVisible(isOrgDim,
						new String[] { PROP_INCLUDESUBORG, "dim_includesuborg", PROP_ALL_INCLUDE, "dim_all_include",
								PROP_ALL_NOTINCLUDE, "dim_all_notinclude" });
			}
		} else if (length > 1) {
			// With several rows selected in role mode, the tabs collapse to a single organization
			// tab and the stored tab keys are replaced by ["bos_org"].
			if (!isLeftDim) {
				this.getModel().setValue("dimtype", null);
				delAllDimTabKeys();
				List<Map<String, Object>> items = new ArrayList<>(10);
				TabPageAp tabPageAp = new TabPageAp();
				tabPageAp.setKey("bos_org");
				tabPageAp.setName(
						new LocaleString(ResManager.loadKDString("组织", "UserAssignRoleMultiPlugin_0", "bos-permission-formplugin", new Object[0])));
				items.add(tabPageAp.createControl());
				List<String> allTabKeys = new ArrayList<>(1);
				allTabKeys.add("bos_org");
				this.getPageCache().put("pgcache_dimtabkeys", JSON.toJSONString(allTabKeys));
				tab.addControls(items);
				tab.selectTab("bos_org");
				tab.activeTab("bos_org");
			}
			// With several rows selected, per-row editing columns, time columns and delete buttons
			// are hidden, since no single row's data is shown on the right.
			this.getView().setVisible(false,
					new String[] { PROP_INCLUDESUBORG, "dim_includesuborg", PROP_ALL_INCLUDE, "dim_all_include",
							PROP_ALL_NOTINCLUDE, "dim_all_notinclude", "baritem_right_dim_delete",
							BARITEM_RIGHT_PROP_DELETE, PROP_STARTTIME, "dim_starttime", PROP_ENDTIME,
							"dim_endtime" });
		}
		// 判断是否是单据业务组织
		boolean isSingleOrg = PermFormCommonUtil.isSingleOrg("bos_org");
		if (isSingleOrg) {
			this.getView().setVisible(false,
					new String[] { PROP_INCLUDESUBORG, PROP_ALL_INCLUDE, PROP_ALL_NOTINCLUDE });
		}
	}

	/**
	 * 加载右边分录数据
	 *
	 * @param leftEntryDataId 左边分录选择的数据的主键值
	 */
	private void loadRightEntryData(String leftEntryDataId) {
		// 查询左树类型,根据树类型判断是左边是角色还是维度
		// 左树是维度,右边加载角色
		// 左树是角色,右边加载维度类型
		boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
		// 当前维度类型
		String curDimType = (String) this.getModel().getValue("dimtype");
		// Builds the right grid for one left row as a list of DimUserEdit. Previously cached edits
		// are used if present. Otherwise rows come from the database, unless the row was deleted
		// before it was ever loaded. Pending batch additions become INSERT rows, and everything is
		// recorded in the cache before any rows are drawn.
		DynamicObject user = (DynamicObject) this.getModel().getValue("user");
		if (user == null) {
			return;
		}
		Long userId = user.getLong("id");
		// 新增数据的默认结束时间
		Date defalueEndTime = DateUtil.toDate("2999-12-31 23:59:59", "yyyy-MM-dd HH:mm:ss");

		// 查询批量添加的数据,同时去掉此次会展示的数据
		Set<String> batchAddDataSet = getAndRemoveBatchAddDataByLeftEntryId(Collections.singletonList(leftEntryDataId), true);
		// 查询被修改的数据
		List<DimUserEdit> dimUserEdits = getLoadedAndModifiedDataByLeftId(leftEntryDataId);

		List<PermUserRole> permUserRoleList;
		boolean needToSearchDb = true;
		if (dimUserEdits.isEmpty()) {
			// 左边数据未加载就被删除的话,不再查询数据库
			String delDimIds = this.getPageCache().get("pgcache_notLoadedButDel_LeftIds");
			if (StringUtils.isNotEmpty(delDimIds)) {
				List<String> delLeftIdsList = SerializationUtils.fromJsonString(delDimIds, List.class);
				String key = isLeftDim ? curDimType + "$" + leftEntryDataId : "role$" + leftEntryDataId;
				if (delLeftIdsList.contains(key)) {
					needToSearchDb = false;
					// 记录空的加载数据到缓存
					recordLoadedAndModifiedDataToCache(leftEntryDataId, dimUserEdits);
				}
			}
			permUserRoleList = null;
			if (needToSearchDb) {
				// Dimension mode asks OrgUserHelper for the user's rows on this one dimension.
				// Role mode reads the user's rows for this role with a direct query.
				if (isLeftDim) {
					List<Long> dimIdList = new ArrayList<>(1);
					dimIdList.add(Long.valueOf(leftEntryDataId));
					permUserRoleList = OrgUserHelper.getByUserAndDim(userId, dimIdList, curDimType);
				} else {
					StringBuilder sql = new StringBuilder("select a.fdimtype, a.fisincludesuborg, a.forgid, ")
							.append("a.fstarttime, a.fendtime ")
							.append(" from t_perm_userrole a").append(" inner join t_perm_role b on a.froleid = b.fid ")
							.append(" where a.fuserid = ? and a.froleid = ? ");
					Object[] params = new Object[] { userId, leftEntryDataId };
					permUserRoleList = DB.query(DBRoute.basedata, sql.toString(), params, rs -> {
						List<PermUserRole> result = new ArrayList<>(10);
						while (rs.next()) {
							PermUserRole permUserRole = new PermUserRole();
							permUserRole.setFroleid(leftEntryDataId);
							permUserRole.setFdimtype(rs.getString("fdimtype"));
							permUserRole.setFisincludesuborg(rs.getString("fisincludesuborg"));
							permUserRole.setFuserid(userId);
							permUserRole.setForgid(rs.getLong("forgid"));
							permUserRole.setFstarttime(rs.getTimestamp("fstarttime"));
							permUserRole.setFendtime(rs.getTimestamp("fendtime"));
							result.add(permUserRole);
						}
						return result;
					});
				}
			}
			// Nothing in the database and nothing pending: an empty list is cached so the next
			// visit takes the cached path, and nothing is drawn.
			if ((permUserRoleList == null || permUserRoleList.isEmpty()) && batchAddDataSet.isEmpty()) {
				// 说明关联的左边数据确实没有获取到任何可加载的数据,加载一个空的
				recordLoadedAndModifiedDataToCache(leftEntryDataId, dimUserEdits);
				return;
			}
			if (permUserRoleList != null) {
				for (PermUserRole permUserRole : permUserRoleList) {
					DimUserEdit dimUserEdit = new DimUserEdit();
					Long dimId = permUserRole.getForgid();
					dimUserEdit.setDimId(dimId);
					String roleId = permUserRole.getFroleid();
					dimUserEdit.setRoleId(roleId);
					// Database rows enter as NONE, and an include-sub flag of "1" becomes true.
					// Each row also removes its matching pending entry so an existing assignment
					// is not inserted twice. In role mode the key uses the current tab type, for
					// example "bos_org$100".
					dimUserEdit.setIncludeSub("1".equals(permUserRole.getFisincludesuborg()));
					dimUserEdit.setStartTime(permUserRole.getFstarttime());
					dimUserEdit.setEndTime(permUserRole.getFendtime());
					dimUserEdit.setDataStatus(DimUserEdit.DataStatus.NONE);
					dimUserEdit.setDimType(permUserRole.getFdimtype());
					dimUserEdits.add(dimUserEdit);
					if (isLeftDim) {
						// 如果以及维持和数据库一致则需要从待添加的数据Set中删除
						batchAddDataSet.remove("role$" + roleId);
					} else {
						// 如果以及维持和数据库一致则需要从待添加的数据Set中删除
						batchAddDataSet.remove(curDimType + "$" + dimId);
					}
				}
			}
		} else if (!batchAddDataSet.isEmpty()) {
			// 先遍历一遍已加载的,标签批量添加数据中包含的已删除的，将状态变更
			for (DimUserEdit dimUserEdit : dimUserEdits) {
				DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
				// 如果以及维持和数据库一致则需要从待添加的数据Set中删除
				String loadedData;
				if (isLeftDim) {
					String roleId = dimUserEdit.getRoleId();
					loadedData = "role$" + roleId;
				} else {
					String dimType = dimUserEdit.getDimType();
					Long dimId = dimUserEdit.getDimId();
					loadedData = dimType + "$" + dimId;
				}
				// 如果移除成功,根据之前的状态复原或者标记为更新,
				if (batchAddDataSet.remove(loadedData)) {
					// 如果Batch中存在,且对应的是我们之前删除的,我们不把它删除掉,到最后入库的时候它状态为更新状态,就还是已经存在的
					if (DimUserEdit.DataStatus.DELETE.equals(dataStatus)) {
						dimUserEdit.setDataStatus(DimUserEdit.DataStatus.UPDATE);
						dimUserEdit.setIncludeSub(false);
						dimUserEdit.setStartTime(null);
						dimUserEdit.setEndTime(defalueEndTime);
					}
				}
			}
		}
		// Each remaining pending entry becomes an INSERT. In "bos_org$100", split[0] is the type
		// and split[1] the id. In dimension mode split[1] is a role id; in role mode it is the
		// dimension id.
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
		// 记录加载的数据到缓存,在离开左边分录项的时候会用到
		recordLoadedAndModifiedDataToCache(leftEntryDataId, dimUserEdits);
		if (dimUserEdits.isEmpty()) {
			return;
		}
		this.getModel().beginInit();
		boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
		TableValueSetter vs = new TableValueSetter();
		Set<Object> tempSet = new HashSet<>(dimUserEdits.size());
		if (isLeftDim) {
			vs.addField(RIGHT_PROP);
			vs.addField(PROP_INCLUDESUBORG);
			if (enableValidateTime) {
				vs.addField(PROP_STARTTIME);
				vs.addField(PROP_ENDTIME);
			}
			// 遍历所有需要展示的数据
			for (DimUserEdit dimUserEdit : dimUserEdits) {
				DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
				String dimType = dimUserEdit.getDimType();
				// 如果是要删除的，或者是与选择的维度不是一个类型的,跳过
				if (dataStatus.equals(DimUserEdit.DataStatus.DELETE) || !dimType.equals(curDimType)) {
					continue;
				}
				String roleId = dimUserEdit.getRoleId();
				// 如果Set添加数据不成功说明重复了,跳过
				if (!tempSet.add(roleId)) {
					continue;
				}
				Boolean includeSub = dimUserEdit.getIncludeSub();
				if (enableValidateTime) {
					Date startTime = dimUserEdit.getStartTime(), endTime = dimUserEdit.getEndTime();
					vs.addRow(roleId, includeSub, startTime, endTime);
				} else {
					vs.addRow(roleId, includeSub);
				}
			}
			((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(RIGHT_PROP_ENTRY, vs);
			this.getModel().endInit();
			this.getView().updateView(RIGHT_PROP_ENTRY);
		} else {
			vs.addField("right_dimtype");
			vs.addField("right_dimnum");
			vs.addField("right_dimname");
			vs.addField("dim_includesuborg");
			if (enableValidateTime) {
				vs.addField("dim_starttime");
				vs.addField("dim_endtime");
			}
			// 如果是组织且 开启仅展示负责单据业务组织 时,需要额外查询
			List<Long> hasPermOrgs = null;
			boolean hasAllOrgPerm = false;
			// Same admin-charged org rule as the left grid. hasPermOrgs stays null when the option
			// is off or the operator is not an administrator, and a null value lets every id
			// through.
			if ("bos_org".equals(curDimType) && PermCommonUtil.isEnableJustShowAdminCharged()) {
				// 如果开启仅展示负责单据业务组织,则现在查询出来的组织,需要取交集.目前仅支持管理员用户授权角色的情况
				long currUserId = RequestContext.get().getCurrUserId();
				if (AdminUserCache.isAdminUser(currUserId + "")) {
					HasPermOrgResult adminChargeOrgAndBizUnit = new PermissionServiceImpl().getAdminChargeOrgAndBizUnit(currUserId);
					hasAllOrgPerm = adminChargeOrgAndBizUnit.hasAllOrgPerm();
					if (!hasAllOrgPerm) {
						hasPermOrgs = adminChargeOrgAndBizUnit.getHasPermOrgs();
					}
				}
			}
			// 遍历所有的需要展示的数据
			for (DimUserEdit dimUserEdit : dimUserEdits) {
				DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
				String dimType = dimUserEdit.getDimType();
				// 如果是要删除的，或者是与选择的维度不是一个类型的,跳过
				if (dataStatus.equals(DimUserEdit.DataStatus.DELETE) || !dimType.equals(curDimType)) {
					continue;
				}
				Long dimId = dimUserEdit.getDimId();
				// 如果Set添加数据不成功说明重复了,或者不在能展示的组织范围内,跳过
				if (!(tempSet.add(dimId) && (hasAllOrgPerm || hasPermOrgs == null || hasPermOrgs.contains(dimId)))) {
					continue;
				}
				List<Long> dimIdList = new ArrayList<>(1);
				dimIdList.add(dimId);
				Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(dimIdList, curDimType);
				Dim dim = dimMap.get(dimId);
				if (dim == null) {
					continue;
				}
				Boolean includeSub = dimUserEdit.getIncludeSub();
				if (enableValidateTime) {
					Date startTime = dimUserEdit.getStartTime(), endTime = dimUserEdit.getEndTime();
					vs.addRow(curDimType, dimId, dim.getDimName(), includeSub, startTime, endTime);
				} else {
					vs.addRow(curDimType, dimId, dim.getDimName(), includeSub);
				}
			}
			((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("right_dim_entry", vs);
			this.getModel().endInit();
			this.getView().updateView("right_dim_entry");
		}
	}

	/**
	 * The add-role buttons open the perm_role list in multi-select. Roles already present and
	 * disabled roles are excluded. A null result from validateOrGetCurData aborts instead. Save
	 * runs only when validateBeforeSave passes.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if (BARITEM_LEFT_PROP_ADD.equals(itemKey) || BARITEM_RIGHT_PROP_ADD.equals(itemKey)) {
			Set<String> curData = validateOrGetCurData();
			if (curData == null) {
				return;
			}
			ListShowParameter lsp = ShowFormHelper.createShowListForm("perm_role", true, 0);
			lsp.setCloseCallBack(new CloseCallBack(this, "closeCallBack_addRole"));
			List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
			QFilter qFilter = new QFilter("id", "not in", curData).and("enable", "=", Boolean.TRUE);
			qFilters.add(qFilter);
			// 添加自定义过滤条件
			String roleQFilterCache = this.getPageCache().get("CustomQFilter_RoleIds");
			if (StringUtils.isNotEmpty(roleQFilterCache)) {
				QFilter roleQFilter = QFilter.fromSerializedString(roleQFilterCache);
				qFilters.add(roleQFilter);
			} else {
				String customRoleIds = this.getPageCache().get("CustomFilter_RoleIds");
				if (StringUtils.isNotEmpty(customRoleIds)) {
					List<String> strRoleIdList = SerializationUtils.fromJsonString(customRoleIds, List.class);
					if (!CollectionUtils.isEmpty(strRoleIdList)) {
						qFilters.add(new QFilter("id", "in", strRoleIdList));
					}
				}
			}
			this.getView().showForm(lsp);
		} else if ("baritem_save".equals(itemKey) && validateBeforeSave()) {
			save();
		}
	}

	private void save() {
		dispatch();
	}

	private void dispatch() {

		// Runs the save as a realtime background job of UserAssignRoleMultiTask, carrying the
		// user, app, operator, client and page id as parameters. The job form reports back through
		// "taskcloseback". With no user selected it returns without dispatching. Any exception is
		// logged and rethrown as KDBizException with code "0".
		try {
			JobInfo jobInfo = new JobInfo();
			jobInfo.setRunByLang(Lang.get());
			jobInfo.setAppId("bos");
			jobInfo.setJobType(JobType.REALTIME);
			long currUserId = RequestContext.get().getCurrUserId();
			jobInfo.setRunByUserId(currUserId);
			long currOrgId = RequestContext.get().getOrgId();
			jobInfo.setRunByOrgId(currOrgId);
			jobInfo.setName("perm-userassignrolemultitask job");
			String jobId = UUID.randomUUID().toString();
			jobInfo.setId(jobId);
			logger.info("UserAssignRoleMultiPlugin.dispatch JobId:{}", jobId);
			jobInfo.setTaskClassname("kd.bos.permission.formplugin.task.UserAssignRoleMultiTask");
			Map<String, Object> params = new HashMap<>();

			DynamicObject user = (DynamicObject) this.getModel().getValue("user");
			if (user == null) {
				return;
			}
			String userId = user.getPkValue() + "";
			String userNumber = user.getString("number");
			String userName = user.getString("name");
			params.put("userId", userId);
			params.put("userNumber", userNumber);
			params.put("userName", userName);
			String formNum = getModel().getDataEntityType().getName();// 当前的标识
			String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
			// The app id from the show parameter is used when present; otherwise it is looked up
			// from the form number.
			String appId = StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId()) ? appIdByFormNum
					: this.getView().getFormShowParameter().getAppId();

			params.put("appId", appId);
			params.put("formNum", formNum);
			params.put("oper_id", currUserId);
			params.put("oper_org_id", currOrgId);
			params.put("client_type", RequestContext.get().getClient());
			params.put("client_ip", RequestContext.get().getLoginIP());
			params.put("client_name", RequestContext.get().getClient());
			params.put("pageId", this.getPageCache().getPageId());
			jobInfo.setParams(params);
			CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
			// 任务表单的显示 创建任务表单实例
			JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
			// The caption template's %s placeholder is filled with an empty string.
			jobFormInfo.setCaption(String.format(ResManager.loadKDString("用户分配%s角色异步任务的执行", "UserAssignRoleMultiPlugin_1",
					"bos-permission-formplugin", new Object[0]), ""));
			jobFormInfo.setCloseCallBack(closeCallBack);

			jobFormInfo.setCanBackground(true);
			jobFormInfo.setCanStop(true);
			jobFormInfo.setClickClassName("kd.bos.permission.formplugin.task.PermTaskClick");

			JobForm.dispatch(jobFormInfo, this.getView());
		} catch (Exception e) {
			logger.error("UserAssignRoleMultiPlugin.dispatch error", e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}
	}

	/**
	 * Role and dimension pickers return a row collection; anything else, such as a cancelled
	 * picker, is ignored. Ids are kept as strings in selection order without duplicates, and the
	 * data-changed flag is set before they are added. "taskcloseback" goes to taskCallBack.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		if ("closeCallBack_addRole".equals(actionId) || "closeCallBack_addDim".equals(actionId)) {
			if (!(returnData instanceof ListSelectedRowCollection)) {
				return;
			}
			ListSelectedRowCollection lsrc = (ListSelectedRowCollection) returnData;
			int size = lsrc.size();
			Set<String> selIdSet = new LinkedHashSet<>(size);
			for (ListSelectedRow listSelectedRow : lsrc) {
				Object pkValue = listSelectedRow.getPrimaryKeyValue();
				selIdSet.add(pkValue + "");
			}
			this.getPageCache().put("pgcache_dataChanged", "true");
			if ("closeCallBack_addRole".equals(actionId)) {
				// 添加选中的角色
				addPropsToView(selIdSet);
			} else {
				// 添加选中的维度
				addDimsToView(selIdSet);
			}
		} else if (Objects.equals(actionId, "taskcloseback")) {
			taskCallBack(closedCallBackEvent.getReturnData());
		}
	}

	/**
	 * Acts only on a finished task whose data JSON is non-empty and not "{}". That data supplies
	 * "msg", "msgType" and "showTime". A missing msgType becomes the string "null" and falls
	 * through to default.
	 */
	private void taskCallBack(Object returnData) {
		if (returnData == null) {
			return;
		}
		if (returnData instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>) returnData;
			if (result.containsKey("taskinfo")) {
				String taskInfoStr = (String) result.get("taskinfo");
				if (kd.bos.dataentity.utils.StringUtils.isNotBlank(taskInfoStr)) {
					TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
					if (taskInfo.isTaskEnd()) {
						String data = taskInfo.getData();
						if (StringUtils.isEmpty(data) || "{}".equals(data)) {
							return;
						}
						@SuppressWarnings("unchecked")
						Map dataMap = SerializationUtils.fromJsonString(data, Map.class);
						IFormView view = this.getView();
						// 最终信息弹框
						String msg = String.valueOf(dataMap.get("msg"));
						String msgType = String.valueOf(dataMap.get("msgType"));
						switch (msgType) {
							case "errorNotice":
								view.showErrorNotification(msg);
								break;
							case "successNotice":
								// On success the form writes an operation log entry, for example
								// "对用户：Alice(id = 10) 用户分配通用角色，操作成功。". It then clears the edit
								// caches and re-clicks the left selection, so the grids are read
								// again from the database.
								String opName = ResManager.loadKDString("用户分配通用角色", "UserAssignRoleMultiPlugin_2", "bos-permission-formplugin", new Object[0]);
								// 写操作日志
								IDataModel dataModel = this.getModel();
								DynamicObject user = (DynamicObject) dataModel.getValue("user");
								String userId = user.getPkValue() + "";
								String userName = user.getString("name");
								String formNum = dataModel.getDataEntityType().getName();// 当前的标识
								String mes = new StringBuilder(ResManager.loadKDString("对用户：", "UserAssignRoleMultiPlugin_3", "bos-permission-formplugin", new Object[0])).append(userName)
										.append("(id = ").append(userId).append(") ").append(opName).append("，")
										.append(ResManager.loadKDString("操作成功。", "UserAssignRoleMultiPlugin_4", "bos-permission-formplugin", new Object[0]))
										.toString();
								PermFormCommonUtil.addLog(opName, mes, formNum);
								// 保存成功后清除缓存并重新加载选中行
								removeSomePgCacheKeys();
								EntryGrid leftEg = (EntryGrid) this.getCurControl("left_entrygrid");
								int[] selectRows = leftEg.getSelectRows();
								// Several selected rows fall back to the first row, one selected
								// row is reloaded in place, and no selection triggers no reload.
								if (selectRows.length > 1){
									leftEg.selectRows(0);
									leftEg.entryRowClick(0);
								} else if (selectRows.length == 1){
									leftEg.selectRows(selectRows[0]);
									leftEg.entryRowClick(selectRows[0]);
								}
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
}
