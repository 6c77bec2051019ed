package kd.bos.permission.formplugin.plugin;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.bean.UserDataRuleBean;
import kd.bos.permission.formplugin.bean.UserDataRuleDimBean;
import kd.bos.permission.formplugin.enumeration.DataStatus;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class UserDirectAssignPermPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {
	private static final Log logger = LogFactory.getLog(UserDirectAssignPermPlugin.class);

	// 当前正在设置的维度类型 ctrl type
	private String curCtrlType = null;

	// 当前正在设置的维度类型中文名
	private String curCtrlTypeName = null;

	private String curCtrlTypeEntNum = null;

	private String curCtrlTypeFieldKey = null;

	// 当前维度是否基础数据组织维度
	private boolean isOrgDimType = true;

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		Object newValue = e.getChangeSet()[0].getNewValue();
		Object oldValue = e.getChangeSet()[0].getOldValue();
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		if ("fieldshowsetup".equals(propName)) {
			Long curSelDimObjId = getCurSelDimObjId();
			if (null != this.fieldPermTreeView) {
				refreshPermTreeView(curSelDimObjId.toString(), this.fieldPermTreeView, (Boolean) newValue);
			}
		} else if ("datashowsetup".equals(propName)) {

			Long curDimObjId = getCurSelDimObjId();

			if (null != this.dataPermTreeView) {
				refreshPermTreeView(curDimObjId.toString(), this.dataPermTreeView, (Boolean) newValue);
			}

		} else if ("shownum".equals(propName)) {
			List<Long> curSelDimObjIds = getCurSelDimObjIds();
			// With no dimension selected, the cached flag and cached tree are dropped and nothing
			// is reloaded.
			if (CollectionUtils.isEmpty(curSelDimObjIds)) {
				permPageCacheUtil.remove("isShowNum");
				permPageCacheUtil.remove("PGCache_hasInitialAllFuncPermTree");
				return;
			}
			boolean isShowNum = (Boolean) getModel().getValue("shownum");
			permPageCacheUtil.put("isShowNum", String.valueOf(isShowNum));

			// 重新加载功能授权树
			this.allFuncPermTreeView.deleteAllNodes();
			this.funcPermTreeView.deleteAllNodes();
			this.dataRuleTreeUtil.initTree(true, AllFuncPermTreeUtil.getDataRuleRootNodeName());
			// Removing the cached tree JSON makes initialAllFuncPermTree build it again with the
			// new number setting.
			this.permPageCacheUtil.remove("PGCache_hasInitialAllFuncPermTree");

			initialAllFuncPermTree();
			Long userId = (Long) getModel().getValue("user_id");
			EntryGrid eg = (EntryGrid) getControl("orglist");
			int[] selectRows = eg.getSelectRows();
			// Only the first selected row is reloaded. Its org_id is stored as text and must parse
			// as a long.
			if (selectRows.length != 0) {
				String strDimObjId = (String) getModel().getValue("org_id", selectRows[0]);
				this.userFuncPermTreeUtil.loadUserPermFromDB(userId, Long.valueOf(Long.parseLong(strDimObjId)), false);
			}

		} else if ("user".equals(propName)) {// 用户变化
			// With no old value there is no user to go back to, so the change is ignored.
			if (oldValue == null)
				return;
			// Clearing the user is undone, and the dirty flag is reset so that undo does not count
			// as an edit.
			if (newValue == null || ((newValue instanceof String) && StringUtils.isEmpty((String) newValue))) {
				// 用户被清空之后，恢复至旧值
				getModel().setValue(propName, oldValue);
				getModel().setDataChanged(false);
			} else {
				boolean canSwitchToAnotherUser = false;
				Long newUserId = ((DynamicObject) newValue).getLong("id");
				// Switching to id 1 is accepted only when the old user is also id 1. Otherwise the
				// old value is put back and the page stays on the old user.
				if (newUserId.equals(1L)) {
					if (oldValue != null) {
						Long oldUserId = ((DynamicObject) oldValue).getLong("id");
						if (oldUserId.equals(1L)) {
							// 如果是管理员，直接返回。
							return;
						}
					}
					// 如果不是管理员，恢复至原值
					getModel().setValue(propName, oldValue);
				} else {
					canSwitchToAnotherUser = true;
				}

				if (canSwitchToAnotherUser) {
					FormShowParameter param = getView().getFormShowParameter();
					String pageId = getView().getPageId();
					// The page id is split on "|" and its third segment is read as the user id, so
					// the id needs at least three segments. For example, "a|b|100|c" for new user
					// 200 becomes "a|b|200|c", which is the id of that user's own page.
					String[] pageIdSplit = pageId.split("\\|");
					String oldUserId = pageIdSplit[2];
					pageIdSplit[2] = String.valueOf(newUserId);
					String newPageId = String.join("|", pageIdSplit);
					// If a page for the new user is already open, that tab is activated and this
					// one is closed, instead of loading the new user into this view.
					IFormView newFv = getView().getViewNoPlugin(newPageId);
					if (newFv != null) {
						Tab tab = (Tab) getView().getParentView().getParentView().getControl("_submaintab_");
						if (tab != null) {
							// 恢复成旧值
							getModel().setValue("user", oldUserId);
							getModel().setDataChanged(false);
							getView().close();
							tab.activeTab(newPageId);
							getView().sendFormAction(getView().getParentView().getParentView());
						}
					} else {
						// 在卡片中打开
						param.getOpenStyle().setShowType(ShowType.InCurrentForm);
						param.setPageId(newPageId);
						StringBuilder sbErrorInfo = new StringBuilder();
						// The old user's lock is released only in edit mode, the only status in
						// which this page took it.
						if (getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
							// 释放原来用户的锁
							MutexHelper.release("bos_usergroup_user", "directassign", oldUserId);
						}
						// If the new user's lock cannot be taken, the page opens read-only instead
						// of failing.
						if (MutexHelper.require("bos_usergroup_user", newUserId, "directassign", true, sbErrorInfo)) {
							getView().setStatus(OperationStatus.EDIT);
						} else {
							getView().setStatus(OperationStatus.VIEW);
						}
						param.setCustomParam("paramUserId", String.valueOf(newUserId));
						getView().showForm(param);

						// Cached state and lists still hold the previous user, so they are cleared
						// before the permissions are loaded again.
						this.clearAll();
						this.loadSomeInfoToPageCache();
						loadPermInfo();
						setDataChanged(false);
					}
				}
			}
		} else if ("show_datarulesetup".equals(propName)) {
			EntryGrid orgList = (EntryGrid) getControl("orglist");
			DynamicObject[] dataEntitys = orgList.getEntryData().getDataEntitys();
			// With no rows, switching this on is refused and set back to off. Switching it off
			// needs nothing more.
			if (dataEntitys.length == 0) {
				if ((Boolean) newValue) {
					getView().showTipNotification(ResManager.loadKDString("“%s”为空，无法开启。", "UserDirectAssignPermPlugin_9", "bos-permission-formplugin", new Object[] { this.curCtrlTypeName }));
					getModel().setValue("show_datarulesetup", Boolean.FALSE);
					return;
				}
				return;
			}

			if (this.dataRuleTreeView != null) {
				refreshDataRuleTreeView(null, (Boolean) newValue);
			}

			Search dataruleSearch = (Search) getControl("datarulesearchap");
			// The search key is cleared because the tree was just rebuilt.
			dataruleSearch.setSearchKey("");
		} else if ("permitem".equals(propName)) {
			// The rule cache is updated only once both cells of the row are filled.
			Object otherValue = getModel().getValue("datarule", rowIndex);
			if (otherValue == null) {
				return;
			}
			setDataRulePageCacheByView("entryentity_datarule");
		} else if ("datarule".equals(propName)) {
			Object otherValue = getModel().getValue("permitem", rowIndex);
			if (otherValue == null) {
				return;
			}
			setDataRulePageCacheByView("entryentity_datarule");
		} else if ("bdpropkey".equals(propName) || "bdpropname".equals(propName)) {
			Object otherValue = getModel().getValue("bddatarule", rowIndex);

			if (otherValue == null) {
				return;
			}
			setDataRulePageCacheByView("entryentity_bddatarule");
		} else if ("bddatarule".equals(propName)) {
			Object otherValue = getModel().getValue("bdentity", rowIndex);
			if (otherValue == null) {
				return;
			}
			setDataRulePageCacheByView("entryentity_bddatarule");
		} else if ("org_include_sub_org".equals(propName)) {
			/* 校验当前操作用户是否具有 所有被选组织的管辖权 */
			IPageCache pageCache = getView().getPageCache();
			// This flag is set when a rejected change is reverted below. The next pass only clears
			// the flag and the dirty state, so the revert is not checked or saved again.
			String pageCacheValue = (String) pageCache.get("setOldValue");
			if (StringUtils.isNotEmpty(pageCacheValue)) {
				pageCache.remove("setOldValue");
				getModel().setDataChanged(false);
				return;
			}

			long currUserId = RequestContext.get().getCurrUserId();
			boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
			if (isOrgDimType && adminUser) {
				EntryGrid eg = (EntryGrid) getControl("orglist");
				int[] selectRows = eg.getSelectRows();
				// 管理员用户
				String opName = ResManager.loadKDString("修改“包含下级”", "UserDirectAssignPermPlugin_10", "bos-permission-formplugin");
				int[][] rows = new PermissionServiceImpl().checkAdminChargeOrgsAndHint(this.getModel(),
						this.getView(), "org_id", "org_number", selectRows, currUserId, opName);

				// A non-null second result means the check rejected the change. Only the first
				// selected row is put back, inside init so the value is set without the usual
				// change handling.
				if (rows[1] != null) {
					pageCache.put("setOldValue", "true");
					getModel().beginInit();
					getModel().setValue(propName, oldValue, selectRows[0]);
					getModel().endInit();
				}
			}

			/* 未开关启用 过滤策略下级组织的情况下才保存 */
			if (!this.hasEnableOldDataRule) {
				Long curSelDimObjId = getCurSelDimObjId();
				UserDataRuleBean userDrBeanFromCache = getUserDataRuleBeanFromCache();

				UserDataRuleDimBean dimBean = userDrBeanFromCache.getDimBean(this.curCtrlTypeEntNum, curSelDimObjId);
				if (dimBean != null) {
					if (newValue == null) {
						newValue = Boolean.FALSE;
					}

					dimBean.setIsIncludeSub((Boolean) newValue);

					DataStatus dimDataStatus = dimBean.getDataStatus();
					// Only NONE becomes UPDATE, so a bean already marked with another status keeps
					// it.
					if (DataStatus.NONE == dimDataStatus) {
						dimBean.setDataStatus(DataStatus.UPDATE);
					}

					setUserDataRuleBeanToCache(userDrBeanFromCache);
				}
			}

			// The selected dimensions are flagged as possibly changed for this page.
			List<Object> leftSelDimIds = getLeftSelDimIds();
			signMayChangedDimId(leftSelDimIds, this.getPageCache().getPageId());

		} else if ("fieldperm_not_allow_query".equals(propName)
				|| "fieldperm_not_allow_edit".equals(propName)
				|| "fieldperm_rowcondition".equals(propName)) {
			List<Object> leftSelDimIds = getLeftSelDimIds();
			signMayChangedDimId(leftSelDimIds, this.getPageCache().getPageId());

		}
	}

	// 最终会显示到前端
	private String showAllFuncPermTreeView() {
		// The tree is built once per page and kept as JSON. The return value is the cache as read
		// before this call, so it is empty when the tree was built here.
		String allFuncTreeCache = permPageCacheUtil.get("PGCache_hasInitialAllFuncPermTree");
		TreeNode allFuncTree;
		if (StringUtils.isEmpty(allFuncTreeCache)) {
			allFuncTree = this.allFuncPermTreeUtil.initTree(false);
			String json = SerializationUtils.toJsonString(allFuncTree);
			permPageCacheUtil.put("PGCache_hasInitialAllFuncPermTree", json);
		} else {
			allFuncTree = (TreeNode) SerializationUtils.fromJsonString(allFuncTreeCache, TreeNode.class);
		}
		showTreeView("tree_allfunctionperm", allFuncTree);
		return allFuncTreeCache;
	}

	private void clearAll() {
		clearDimObjList();
		getModel().deleteEntryData("list_fieldperm");

		clearDataPermFilterGrid();

		allFuncPermTreeView.deleteAllNodes();
		funcPermTreeView.deleteAllNodes();
		fieldPermTreeView.deleteAllNodes();
		dataRuleTreeUtil.initTree(true, AllFuncPermTreeUtil.getDataRuleRootNodeName());

		clearDataPermFilterGrid();
		clearAllPageCache();
	}

	private void clearAllPageCache() {
		this.permPageCacheUtil.removeAllCustomCache();
	}

	@Override
	protected void initialVariable() {
		super.initialVariable();

		entityIdKey = "entitytype.id";
		permItemIdKey = "permitem.id";

		String appNum = permPageCacheUtil.get("FormShowParam_appNum");// 应用

		this.curCtrlType = getCtrlType();
		this.curCtrlTypeName = getCtrlTypeName();
		this.curCtrlTypeEntNum = getCtrlTypeEntityNum(this.curCtrlType);
		this.curCtrlTypeFieldKey = getCtrlTypeFieldKey(this.curCtrlType);

		// Both dimension keys count as organization dimensions, which turns on the org charge
		// check for include-sub.
		this.isOrgDimType = ("DIM_ORG".equals(this.curCtrlType) || "bos_org".equals(this.curCtrlType));

		String curDimNullShow = (String) getView().getFormShowParameter()
				.getCustomParam("FormShowParam_curDimNullShow");
		Map<String, Object> paraMap = new HashMap<String, Object>(8);
		paraMap.put("curDimNullShow", curDimNullShow);

		this.allFuncPermTreeUtil = new AllFuncPermTreeUtil(this.allFuncPermTreeView, appNum, this.curCtrlType, paraMap);

		this.userFuncPermTreeUtil = initialUserFuncPermTreeUtil(appNum, this.curCtrlType);
		this.dataRuleTreeUtil = new AllFuncPermTreeUtil(this.dataRuleTreeView, appNum, this.curCtrlType, false,
				paraMap);

		Set<String> strDimObjIds = null;

		String cacheStr = (String) this.permPageCacheUtil.get("pageCache_HasLoadOrgIds");
		// The loaded-id set is seeded as an empty JSON array only when missing, so ids already
		// recorded are kept.
		if (StringUtils.isEmpty(cacheStr)) {
			strDimObjIds = new HashSet<String>();
			this.permPageCacheUtil.put("pageCache_HasLoadOrgIds", SerializationUtils.toJsonString(strDimObjIds));
		}

		// The entity combo offers only the current dimension entity, and it is preselected.
		ItemClassTypeEdit icte = (ItemClassTypeEdit) getControl("dimentitynum");
		List<ComboItem> cboList = new ArrayList<ComboItem>();
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.curCtrlTypeEntNum);
		LocaleString displayName = mainEntityType.getDisplayName();
		ComboItem cbi = new ComboItem(displayName, this.curCtrlTypeEntNum);
		cboList.add(cbi);
		icte.setComboItems(cboList);
		icte.selectedStore(cbi);

		ItemClassTypeProp ictp = (ItemClassTypeProp) this.getModel().getProperty("dimentitynum");
		ictp.setItemType(mainEntityType);

		ItemClassEdit ice = (ItemClassEdit) this.getControl("dim_num");
		// Only basedata entities have a number property to show.
		if (mainEntityType instanceof BasedataEntityType) {
			ice.setDisplayProp(((BasedataEntityType) mainEntityType).getNumberProperty());
		}

		hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();

	}

	private boolean reqReturn() {
		String queryString = RequestContext.get().getQueryString();
		logger.info("\n reqReturn, queryString:{}", queryString);
		if (StringUtils.isNotEmpty(queryString)) {
			// This is true only when a whole "&" part equals one of the four actions. For example,
			// "ac=close&x=1" matches, but "ac=closeAll" does not.
			String[] split = queryString.split("&");
			logger.info("\n reqReturn, queryString:{}, split:{}", queryString, JSON.toJSONString(split));
			boolean present = Arrays.stream(split).filter(x -> "ac=release".equals(x) || "ac=close".equals(x) || "ac=loadData".equals(x) || "ac=selectTab".equals(x)).findFirst().isPresent();
			logger.info("\n reqReturn, queryString:{}, split:{}, present:{}", queryString, JSON.toJSONString(split), present);
			if (present) {
				return true;
			}
		}
		logger.info("\n reqReturn, queryString:{}, after", queryString);
		return false;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		String callBackId = e.getCallBackId();
		// The form is closed only when the user confirms with Yes.
		if (callBackId.equals("continue_close")) {
			if (e.getResult() == MessageBoxResult.Yes) {
                PermFormCommonUtil.closeClientForm(this.getView());
			}
		}
	}

}
