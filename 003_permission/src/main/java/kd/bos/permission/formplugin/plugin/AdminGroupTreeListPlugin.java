/*
 * Runs a page for managing administrator groups, with a tree of groups on one side and a list of
 * user-to-group assignments on the other. A tree click stores the focused group's node id, parent
 * id, number, name and long number in the page cache. The other handlers read these back, together
 * with entries such as "superiorGroupIds", "adminScheme" and "adminType" that the tree-building
 * service writes, to add, edit or delete groups, add or remove administrators, and open a group's
 * detail page. Deletions wait for a confirm dialog whose callback does the work, then clears
 * permission caches and reloads the tree or list. Editing or deleting a group first takes a
 * "modify" mutex on that group.
 */
package kd.bos.permission.formplugin.plugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.base.utils.user.UserUtils;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.AdminGroupHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.log.helper.PermAdminLogHelper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Tree node ids have the form "groupId_level", for example "123_2", except for the root node,
 * whose id is a fixed constant. So most handlers split on the underscore to get the group id and
 * the level.
 */
public class AdminGroupTreeListPlugin extends AbstractTreeListPlugin {
	
	private static final Log logger = LogFactory.getLog(AdminGroupTreeListPlugin.class);

	public static final String BOS_USERTREELISTF7 = "bos_usertreelistf7";

	private static final String TREE_ADMIN_GROUP = "treeview";
	private static final String BAR_ADD = "bar_add";
	private static final String BAR_DEL = "bar_del";
	private static final String BAR_CLEANCACHE = "bar_cleancache";
	private static final String BAR_ASSGINPERM = "bar_assginperm";
	private static final String BAR_REFRESH = "bar_refresh";
	private static final String BTN_NEW = "btnnew";
	private static final String BTN_EDIT = "btnedit";
	private static final String BTN_DEL = "btndel";
	private static final String BTN_SETTING = "btnsetting";
	private static final String BTN_SEARCH = "searchap";
	
	private static final String CONFIRM_CALLBACK_DELETE_ADMIN_GROUP = "confirm_callBack_delete_admin_group";
	
	private static final String CONFIRM_CALLBACK_DELETE_ADMIN_GROUP_USER = "confirm_callBack_delete_admin_group_user";
	
	/**
	 * Overwritten in initialize with the configured limit. The "new group" button refuses to add a
	 * group under a focused node whose level is at or above this value.
	 */
	private int adminLevelLimit = 5;

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// 校验当前用户是否是管理员，不是则取消打开
		long userId = RequestContext.get().getCurrUserId();
		boolean isAdmin = new PermissionServiceImpl().isAdminUser(userId);
		if (!isAdmin) {
			e.setCancel(true);
			e.setCancelMessage(
					ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能。", "AdminGroupTreeListPlugin_0", "bos-permission-formplugin", new Object[0]));
		}
	}

	@Override
	public void initialize() {
		// 管理员分级数上限
		adminLevelLimit = PermCommonUtil.getAdminLevelLimit();
	}

	@Override
	public void registerListener(EventObject e) {
		// 注册事件操作按钮点击事件
		super.registerListener(e);
		// 添加按钮点击事件监听
		addClickListeners(new String[] { BTN_NEW, BTN_EDIT, BTN_DEL, BTN_SETTING });
		// 注册查询回车事件
		Search search = (Search) this.getControl(BTN_SEARCH);
		// Search works from cached data, not from the database. "treeNodeInfos" holds [text, id,
		// parentId] arrays. Pressing Enter with new text filters them and focuses the first match.
		// Pressing Enter again with the same text steps through the stored matches.
		search.addEnterListener(new SearchEnterListener() {

			@Override
			public void search(SearchEnterEvent see) {
				IPageCache pageCache = getView().getPageCache();
				TreeView tv = (TreeView) getView().getControl(TREE_ADMIN_GROUP);
				String searchText = see.getText();
				if (StringUtils.isNotEmpty(searchText)) {
					String lastSearchText = (String) pageCache.get("lastSearchText");
					// Same text as the previous search, so advance to the next cached match
					// instead of searching again.
					if (searchText.equals(lastSearchText)) {
						String searchResultStr = pageCache.get("searchResult");
						if (StringUtils.isNotEmpty(searchResultStr)) {
							List<String[]> searchResult = SerializationUtils.fromJsonStringToList(searchResultStr,
									String[].class);
							// "searchIndex" holds the index of the next match to show. With 3
							// matches, the stored values run 1, 2, 3. When 3 is read, it equals
							// the size, so it wraps to 0, the first match is shown and 1 is
							// stored.
							int searchIndex = Integer.parseInt(pageCache.get("searchIndex"));
							if (searchIndex == searchResult.size()) {
								searchIndex = 0;
							}
							String[] searchInfo = searchResult.get(searchIndex);
							TreeNode treeNode = new TreeNode();
							treeNode.setId(searchInfo[1]);
							treeNode.setParentid(searchInfo[2]);
							pageCache.put("searchIndex", searchIndex + 1 + "");
							// Focusing alone only moves the selection. The explicit node click
							// also runs treeNodeClick, so the cached focus and the list follow the
							// match.
							tv.focusNode(treeNode);
							tv.treeNodeClick(treeNode.getParentid(), treeNode.getId());
						} else {
							getView().showTipNotification(ResManager.loadKDString("找不到对应查询结果。",
									"AdminGroupTreeListPlugin_1", "bos-permission-formplugin", new Object[0]));
						}
					} else {
						// Matching uses String.contains on the node text, so it is case-sensitive
						// and finds substrings anywhere in the text.
						List<String[]> treeNodeInfos = SerializationUtils
								.fromJsonStringToList((String) pageCache.get("treeNodeInfos"), String[].class);
						List<String[]> searchResult = new ArrayList(treeNodeInfos.size());
						for (String[] treeNodeInfo : treeNodeInfos) {
							if (treeNodeInfo[0].contains(searchText)) {
								searchResult.add(treeNodeInfo);
							}
						}
						// When nothing matches, the previous "searchResult" and "lastSearchText"
						// stay in the cache unchanged.
						if (CollectionUtils.isEmpty(searchResult)) {
							getView().showTipNotification(ResManager.loadKDString("找不到对应查询结果。",
									"AdminGroupTreeListPlugin_1", "bos-permission-formplugin", new Object[0]));
						} else {
							pageCache.put("searchResult", SerializationUtils.toJsonString(searchResult));
							pageCache.put("lastSearchText", searchText);
							String[] searchInfo = (String[]) searchResult.get(0);
							TreeNode treeNode = new TreeNode();
							treeNode.setId(searchInfo[1]);
							treeNode.setParentid(searchInfo[2]);
							pageCache.put("searchIndex", "1");
							tv.focusNode(treeNode);
							tv.treeNodeClick(treeNode.getParentid(), treeNode.getId());
						}
					}
				}
			}

		});
	}

	/**
	 * Builds the tree through AdminGroupService, which also fills the page-cache entries the other
	 * handlers read. If building throws, only the message is shown and no root is set.
	 */
	public void initializeTree(EventObject e) {

		/** 构造弹框上左侧树 **/

		TreeNode root = null;
		try {
			root = AdminGroupService.initAdminGroupTree((TreeView) getControl(TREE_ADMIN_GROUP), getView().getPageCache());
		}
		catch (Exception ex) {
			getView().showErrorNotification(ex.getMessage());
			return;
		}

		// 设置根节点
		this.getTreeModel().setRoot(root);
		// The tree starts focused on the root, and the "cardview" control is hidden.
		this.getTreeModel().setCurrentNodeId(root.getId());
		this.getView().setVisible(Boolean.FALSE, new String[] { "cardview" });
	}

	/**
	 * 显示树工具栏按钮
	 */
	@Override
	public void initTreeToolbar(EventObject e) {
		// Only the new, edit and delete buttons are made visible here. The setting button is
		// handled in click but is not shown by this method.
		this.getView().setVisible(Boolean.TRUE, new String[] { BTN_NEW, BTN_EDIT, BTN_DEL });
	}
	
	
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		if (e.getSource() instanceof FormOperate) {
			String opKey = ((FormOperate) e.getSource()).getOperateKey();
			if ("donothing_delete".equals(opKey)) {
				IPageCache pageCache = getPageCache();
				TreeView tv = (TreeView) getControl(TREE_ADMIN_GROUP);
				String focusNodeId = tv.getTreeState().getFocusNodeId();
				// The group id is the part of the node id before the underscore.
				String adminGroupId = focusNodeId.split("_")[0];
				if (!"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equalsIgnoreCase(adminGroupId)) {
					List<Long> superiorGroupId = SerializationUtils.fromJsonString(pageCache.get("superiorGroupIds"), List.class);
					if (superiorGroupId.contains(Long.valueOf(adminGroupId))) {
						getView().showTipNotification(getOnlyModifySubGroupText(), 2000);
						e.setCancel(true);
					}
				}
			}
		}
	}
	

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		if (e.getSource() instanceof FormOperate) {
			String opKey = ((FormOperate) e.getSource()).getOperateKey();
			if ("donothing_delete".equals(opKey) && e.getOperationResult().isSuccess()) {
				List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
				getPageCache().put("deleteUserIds", SerializationUtils.toJsonString(successPkIds));
				getView().showConfirm(
						ResManager.loadKDString("删除选中记录后将无法恢复，确定要删除选中记录吗？",
								"AdminGroupTreeListPlugin_2", "bos-permission-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener(CONFIRM_CALLBACK_DELETE_ADMIN_GROUP_USER));
			}
		}
	}

	/**
	 * Removes the user-to-group rows whose ids were stored by afterDoOperation. When a group node
	 * is focused, it deletes every stored row, because beforeDoOperation has already checked that
	 * group. When the root is focused, the rows can belong to many groups, so each row is checked
	 * against "superiorGroupIds". Afterwards it writes the permission log, clears the
	 * authority-change cache, clears permission caches and refreshes the page.
	 */
	private void deleteAdmin() {
		String deleteUserIds = getPageCache().get("deleteUserIds");
		if (StringUtils.isEmpty(deleteUserIds)) {
			getView().showTipNotification(ResManager.loadKDString("请选择要删除的管理员。",
					"AdminGroupTreeListPlugin_3", "bos-permission-formplugin", new Object[0]));
			return;
		}
		List<Object> delUserIds = SerializationUtils.fromJsonString(deleteUserIds, List.class);
		TreeView tv = (TreeView) getControl(TREE_ADMIN_GROUP);
		String focusNodeId = tv.getTreeState().getFocusNodeId();
		// Collects the user ids of the deleted rows. They feed the log's after-image and the
		// authority-change cache clearing.
		List<Long> userIds = new ArrayList(10);
		// This compares the whole focus id with the root constant, ignoring case.
		if (!"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equalsIgnoreCase(focusNodeId)) {
			// 非根节点直接删除
			DynamicObject[] userAdminGroups = BusinessDataServiceHelper.load("perm_useradmingroup", "id, user.id",
					new QFilter[] { new QFilter("id", "in", delUserIds) });
			// User ids are read before the delete, because the rows are gone once
			// DeleteServiceHelper runs.
			for (DynamicObject userAdminGroup : userAdminGroups) {
				userIds.add(userAdminGroup.getLong("user.id"));
			}
			DeleteServiceHelper.delete("perm_useradmingroup", new QFilter[] { new QFilter("id", "in", delUserIds) });
			getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
					"AdminGroupTreeListPlugin_4", "bos-permission-formplugin", new Object[0]));
		} else {
			// 根节点，先判断用户管理分组是否在上级控制范围内
			List<Long> deleteList = new ArrayList<>(delUserIds.size());
			boolean delAll = true;
			StringBuilder notDelData = new StringBuilder();
			List<Long> superiorGroupId = SerializationUtils.fromJsonString(getPageCache().get("superiorGroupIds"),
					List.class);
			DynamicObject[] userAdminGroups = BusinessDataServiceHelper.load("perm_useradmingroup",
					"id, user.id, user.name, usergroup.id, usergroup.name", new QFilter[] { new QFilter("id", "in", delUserIds) });
			for (DynamicObject userAdminGroup : userAdminGroups) {
				Long id = userAdminGroup.getLong("id");
				Long adminGroupId = userAdminGroup.getLong("usergroup.id");
				String adminGroupName = userAdminGroup.getString("usergroup.name");
				Long userId = userAdminGroup.getLong("user.id");
				String name = userAdminGroup.getString("user.name");
				// Example: selected rows are in groups 10 and 20, and "superiorGroupIds" is [20].
				// The row in group 10 is deleted. The row in group 20 is added to the report as
				// "[groupName - userName]", delAll becomes false, and the message reports 1 row
				// deleted.
				if (!superiorGroupId.contains(adminGroupId)) {
					deleteList.add(id);
					userIds.add(userId);
				} else {
					delAll = false;
					notDelData.append('[').append(adminGroupName).append(" - ").append(name).append("]\r\n");
				}
			}
			// No delete call is made when every selected row was out of range.
			if (deleteList.size() > 0) {
				DeleteServiceHelper.delete("perm_useradmingroup",
						new QFilter[] { new QFilter("id", "in", deleteList) });
			}
			if (delAll) {
				getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
						"AdminGroupTreeListPlugin_4", "bos-permission-formplugin", new Object[0]));
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append(ResManager.loadKDString("成功删除%s条数据，控制范围外数据无法删除：",
						"AdminGroupTreeListPlugin_5", "bos-permission-formplugin", new Object[]{deleteList.size()}));
				sb.append("\r\n").append(notDelData);
				getView().showMessage(sb.toString());
			}
		}
		
		
		// When the root is focused, this is the root constant rather than a numeric group id, and
		// that value is what the log records.
		String adminGroupId = focusNodeId.split("_")[0];
		if (PermCommonUtil.isEnablePermLog()) {
			// The after-image is built from the focused group and the set of affected users, using
			// the request's language.
			String afterData = PermAdminLogHelper.adminEventImage(adminGroupId, RequestContext.get().getLang().name(),
					new HashSet<>(userIds));
			String focusAdgNumber = (String) getView().getPageCache().get("focusAdgNumber");
			String focusAdgName = (String) getView().getPageCache().get("focusAdgName");
			String opbtn = ConstantsHelper.getDel();
			PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("admin_del");
			adminEvent2PermLog("donothing_delete", opbtn, adminGroupId, focusAdgNumber, focusAdgName, "", afterData, permLogBusiType);
		}
		
		// 权限变更通知缓存清理
		if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
			try {
				// A failure here is only logged, because the rows are already deleted by this
				// point.
				FormConfigFactory.cancelShowFormRights(userIds);
			} catch (Exception ex) {
				logger.error("[clearDynamicCache]清除领域缓存异常", ex);
			}
		}
		
		// Removing the pending ids means a later delete must go through afterDoOperation again.
		getPageCache().remove("deleteUserIds");
		clearCache();
		refresh();
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case BAR_ADD: {
			showUserF7TreeList();
			break;
		}
		case BAR_ASSGINPERM: {
			showAdminGroupDetail();
			break;
		}
		case BAR_CLEANCACHE: {
			clearCache();
			getView().showSuccessNotification(ResManager.loadKDString("权限缓存已清理。",
					"AdminGroupTreeListPlugin_6", "bos-permission-formplugin", new Object[0]));
			break;
		}
		case BAR_REFRESH: {
			refresh();
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Clears the list selection, reloads the list and rebuilds the tree. Only when a non-root node
	 * was focused and its group still exists is that node focused and clicked again, so the cache
	 * and the list stay on it. After a root focus, or after the group was deleted, the new tree
	 * has no restored focus.
	 */
	private void refresh() {
		BillList billList = (BillList) this.getView().getControl("billlistap");
		billList.clearSelection();
		billList.refresh();
		/** 构造弹框上左侧树 **/
		TreeView tv = (TreeView) getControl(TREE_ADMIN_GROUP);
		if (tv != null) {
			if (tv.getTreeState().getFocusNode() != null) {
				Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
				String id = focusNode.get("id").toString();
				// idInfo[0] is the group id part of a "groupId_level" node id.
				String[] idInfo = id.split("_");
				TreeNode root = null;
				try {
					root = AdminGroupService.initAdminGroupTree((TreeView) getControl(TREE_ADMIN_GROUP), getView().getPageCache());
				} catch (Exception ex) {
					getView().showErrorNotification(ex.getMessage());
					return;
				}
				// 设置根节点
				this.getTreeModel().setRoot(root);
				// Unlike most checks in this class, this root comparison is case-sensitive.
				if (!"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(id)) {
					DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(idInfo[0]),
							"perm_admingroup", "id");
					if (adminGroup != null) {
						tv.focusNode(new TreeNode(String.valueOf(focusNode.get("parentid")),
								String.valueOf(focusNode.get("id")), String.valueOf(focusNode.get("text"))));
						tv.treeNodeClick(focusNode.get("parentid").toString(),
								id);
					}
				}
			}
		}
	}

	/**
	 * Clears several permission caches in order. Any exception is logged and not rethrown, so
	 * callers always go on to refresh.
	 */
	private void clearCache() {
		// 清理权限相关缓存
		try {
			CacheMrg.clearAllCache();
			CacheMrg.clearHasEnableOldAdmin();
			CacheMrg.clearAllLocalCache();
			CacheMrg.clearType4EditingPermUserId();
		} catch (Exception e) {
			logger.error("AdminGroupTreeListPlugin.clearCache error", e);
		}
	}

	

	/**
	 * 显示用户管理分组分配布局
	 */
	private void showAdminGroupDetail() {
		// Opens the group detail form in a new main tab with page id "groupId|thisPageId", so
		// reopening the same group from this page uses the same id. The form opens in edit status
		// only when the group is not a superior group and the "modify" mutex can be taken.
		// Otherwise it opens read-only.
		TreeView tv = (TreeView) getControl(TREE_ADMIN_GROUP);
		IPageCache pageCache = getPageCache();
		String focusNodeId = tv.getTreeState().getFocusNodeId();
		if (StringUtils.isEmpty(focusNodeId)) {
			// Falls back to the focus id cached by treeNodeClick when the tree state has no
			// focused node.
			focusNodeId = pageCache.get("focusNodeId");
		}
		String parentNodeId = pageCache.get("focusNodeParentId");
		String focusNodeLongNumber = pageCache.get("focusNodeLongNumber");
		// 如果是根节点，则不允许进入授权详情页面
		if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equalsIgnoreCase(focusNodeId)) {
			getView().showTipNotification(getNotRootNodeText(), 2000);
			return;
		}
		// The parent node id is reduced to its group id unless the parent is the root.
		if (!"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equalsIgnoreCase(parentNodeId)) {
			parentNodeId = parentNodeId.split("_")[0];
		}
		FormShowParameter lsp = new FormShowParameter();
		String[] nodeInfo = focusNodeId.split("_");
		String adminGroupId = nodeInfo[0];
		// 管理员分组已被删除，刷新页面
		DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(adminGroupId),
				"perm_admingroup", "id");
		if (adminGroup == null) {
			getView()
					.showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。",
							"AdminGroupTreeListPlugin_7", "bos-permission-formplugin", new Object[0]));
			return;
		}
		// The same "groupId|pageId" form is used by the edit button and checked by the delete
		// button, so all three see the same page.
		String newPageId = adminGroupId + "|" + getView().getPageId();
		lsp.setPageId(newPageId);
		lsp.setFormId("perm_admin_group_detail");
		lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		lsp.getCustomParams().put("adminScheme", pageCache.get("adminScheme"));
		lsp.getCustomParams().put("adminType", pageCache.get("adminType"));
		lsp.getCustomParams().put("oriPageId", getView().getPageId());
		// 判断是否为选中组的上级组，或显示风格VIEW 查看
		List<Long> superiorGroupId = SerializationUtils.fromJsonString(pageCache.get("superiorGroupIds"), List.class);
		if (!superiorGroupId.contains(Long.valueOf(adminGroupId)) && !OperationStatus.VIEW.equals(lsp.getStatus())) {
			lsp.setStatus(OperationStatus.EDIT);
		} else {
			lsp.setStatus(OperationStatus.VIEW);
		}

		IFormView fv = getView().getView(newPageId);
		// The lock is only requested when no page with this id is open yet. An already open page
		// keeps whatever lock it holds. If the lock cannot be taken, the error is shown and the
		// page opens read-only.
		if (fv == null && OperationStatus.EDIT.equals(lsp.getStatus())) {
			// 新开页面需加锁
			StringBuilder sbErrorInfo = new StringBuilder();
			boolean require = MutexHelper.require("perm_admingroup", adminGroupId, "modify", sbErrorInfo);
			if (!require) {
				getView().showMessage(sbErrorInfo.toString());
				lsp.setStatus(OperationStatus.VIEW);
			} else {
				lsp.setStatus(OperationStatus.EDIT);
			}
		}

		lsp.getCustomParams().put("adminGroupId", adminGroupId);
		lsp.getCustomParams().put("adminGroupParentId", parentNodeId);
		// nodeInfo[1] is the level part of the node id.
		lsp.getCustomParams().put("level", nodeInfo[1]);
		lsp.getCustomParams().put("adminGroupLongNumber", focusNodeLongNumber);
		getView().showForm(lsp);
	}

	/**
	 * 添加管理员
	 */
	private void showUserF7TreeList() {
		// Opens a multi-select list of users for adding administrators to the focused group. The
		// close callback with BOS_USERTREELISTF7 saves the chosen users.
		IPageCache pageCache = getPageCache();
		// "adminScheme" and "adminType" must be cached as numeric strings, otherwise parseLong
		// throws before anything is shown.
		Long adminScheme = Long.parseLong(pageCache.get("adminScheme"));
		Long adminType = Long.parseLong(pageCache.get("adminType"));

		TreeView tv = (TreeView) getControl(TREE_ADMIN_GROUP);
		String focusNodeId = tv.getTreeState().getFocusNodeId();
		if (StringUtils.isEmpty(focusNodeId)) {
			focusNodeId = pageCache.get("focusNodeId");
		}
		String adminGroupId = focusNodeId.split("_")[0];
		if (!verifyAdmin(pageCache, adminGroupId)) {
			return;
		}

		// Users already assigned to the focused group are excluded from the picker.
		String groupFilterSql = "SELECT FUSERID FROM T_PERM_USERADMINGROUP WHERE FADMINGROUPID = ?";
		Set<Long> filterUserIds = DB.query(DBRoute.base, groupFilterSql, new Object[] { Long.valueOf(adminGroupId) },
				new ResultSetHandler<Set<Long>>() {
			@Override
			public Set<Long> handle(ResultSet rs) throws Exception {
				Set<Long> userIds = new HashSet<Long>(16);
				while (rs.next()) {
					Long userId = rs.getLong("FUSERID");
					userIds.add(userId);
				}
				return userIds;
			}
		});

		// Also excludes users in any group of the same scheme whose type differs, and users in a
		// level-1 group of the same type. A user in a level-2 group of the same type and scheme
		// stays selectable.
		String schemeFilterSql = " SELECT DISTINCT uap.fuserid FROM t_perm_useradmingroup uap  "
				+ "INNER JOIN t_perm_admingroup ug ON uap.fadmingroupid = ug.fid "
				+ " WHERE ug.fadminscheme = ? AND (ug.fadmintype != ? or (ug.fadmintype = ? and ug.flevel = 1)) ";

		Set<Long> schemeFilterUserIds = DB.query(DBRoute.base, schemeFilterSql,
				new Object[] { adminScheme, adminType, adminType }, new ResultSetHandler<Set<Long>>() {
					@Override
					public Set<Long> handle(ResultSet rs) throws Exception {
						Set<Long> userIds = new HashSet<Long>(16);
						while (rs.next()) {
							Long userId = rs.getLong("fuserid");
							userIds.add(userId);
						}
						return userIds;
					}
				});

		filterUserIds.addAll(schemeFilterUserIds);
		long currUserId = RequestContext.get().getCurrUserId();
		// The current user is always excluded, so the exclusion set is never empty when it reaches
		// the filter below.
		filterUserIds.add(currUserId);

		ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_user", true);

		List<QFilter> rangeFilterList = new ArrayList<QFilter>(10);
		if (!CollectionUtils.isEmpty(filterUserIds)) {
			rangeFilterList.add(new QFilter("id", "not in", filterUserIds));
		}

		rangeFilterList.add(new QFilter("enable", "=", "1"));
		List<Long> userTypes = new ArrayList<>(10);
		// Only user type 1 is offered, matched through the like-filter that UserUtils builds.
		// Disabled and forbidden users are filtered out as well.
		userTypes.add(1L);
		QFilter userTypesLikeFilter = UserUtils.getUserTypesLikeFilter(userTypes);
		rangeFilterList.add(userTypesLikeFilter);
		// 未禁用用户
		rangeFilterList.add(new QFilter("isforbidden", "=", "0"));

		lsp.setListFilterParameter(new ListFilterParameter(rangeFilterList, null));
		lsp.setCloseCallBack(new CloseCallBack(this, BOS_USERTREELISTF7));

		lsp.setCustomParam("isOrgBaseAdmin", true);

		getView().showForm(lsp);
	}
	
	/**
	 * 验证管理员分组
	 */
	@SuppressWarnings("unchecked")
	private boolean verifyAdminGroup(IPageCache pageCache, String adminGroupId) {
		if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equalsIgnoreCase(adminGroupId)) {
			getView().showTipNotification(getNotRootNodeText(), 2000);
			return false;
		}

		Set<String> currentUserInGroup = SerializationUtils.fromJsonString(pageCache.get("currentUserInGroup"),
				Set.class);
		// The membership check uses the cached focus long number, not a value derived from the
		// adminGroupId argument.
		String focusNodeLongNumber = pageCache.get("focusNodeLongNumber");
		// 组内的不用再判断是否上下级
		if (currentUserInGroup.contains(focusNodeLongNumber)) {
			return true;
		}

		// 是否下级的分组
		List<Long> superiorGroupId = SerializationUtils.fromJsonString(pageCache.get("superiorGroupIds"), List.class);
		if (superiorGroupId.contains(Long.valueOf(adminGroupId))) {
			getView().showTipNotification(getOnlyModifySubGroupText(), 2000);
			return false;
		}
		return true;
	}
	
	/**
	 * 验证管理员分组
	 */
	@SuppressWarnings("unchecked")
	private boolean verifyAdmin(IPageCache pageCache, String adminGroupId) {
		if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equalsIgnoreCase(adminGroupId)) {
			getView().showTipNotification(getNotRootNodeText(), 2000);
			return false;
		}

		// 是否下级的分组
		List<Long> superiorGroupId = SerializationUtils.fromJsonString(pageCache.get("superiorGroupIds"), List.class);
		if (superiorGroupId.contains(Long.valueOf(adminGroupId))) {
			getView().showTipNotification(getOnlyModifySubGroupText(), 2000);
			return false;
		}
		return true;
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control ctrl = (Control) evt.getSource();
		String ctrlKey = ctrl.getKey();
		TreeView tv = (TreeView) getControl(TREE_ADMIN_GROUP);
		if (BTN_NEW.equals(ctrlKey)) {
			// A new group is opened in a modal add form with the focused group passed as its
			// parent, after the control-range check, an existence check and the level limit.
			BaseShowParameter bsp = new BaseShowParameter();
			bsp.setFormId("perm_admingroup");
			bsp.setStatus(OperationStatus.ADDNEW);
			bsp.getOpenStyle().setShowType(ShowType.Modal);
			String focusNodeId = tv.getTreeState().getFocusNodeId();
			IPageCache pageCache = getPageCache();
			if (StringUtils.isEmpty(focusNodeId)) {
				focusNodeId = pageCache.get("focusNodeId");
			}
			String[] arr = focusNodeId.split("_");
			String adminGroupId = arr[0];
			if (!verifyAdminGroup(pageCache, adminGroupId)) {
				return;
			}
			// 管理员分组已被删除，刷新页面
			DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(adminGroupId),
					"perm_admingroup", "id");
			if (adminGroup == null) {
				getView()
						.showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。",
								"AdminGroupTreeListPlugin_7", "bos-permission-formplugin", new Object[0]));
				return;
			}
			// Example with a limit of 5: focus "123_5" gives level 5, which is at least 5, so it
			// is refused. "123_4" passes.
			int level = Integer.parseInt(arr[1]);
			if (level >= adminLevelLimit) {
				getView().showTipNotification(getLevelLimitText());
				return;
			}
			bsp.setCustomParam("focusNodeToBeParent", adminGroupId);
			bsp.setCustomParam("adminScheme", pageCache.get("adminScheme"));
			bsp.setCustomParam("adminType", pageCache.get("adminType"));
			getView().showForm(bsp);
		} else if (BTN_EDIT.equals(ctrlKey)) {
			IPageCache pageCache = getPageCache();
			String focusNodeId = tv.getTreeState().getFocusNodeId();
			if (StringUtils.isEmpty(focusNodeId)) {
				focusNodeId = pageCache.get("focusNodeId");
			}
			// This root check is case-sensitive, and it also covers a missing focus id.
			if (focusNodeId == null || "8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(focusNodeId)) {
				getView().showTipNotification(getNotRootNodeText());
				return;
			}
			String adminGroupIdStr = focusNodeId.split("_")[0];
			Long adminGroupId = Long.parseLong(adminGroupIdStr);
			// 管理员分组已被删除，刷新页面
			DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup",
					"id");
			if (adminGroup == null) {
				getView()
						.showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。",
								"AdminGroupTreeListPlugin_7", "bos-permission-formplugin", new Object[0]));
				return;
			}
			BaseShowParameter bsp = new BaseShowParameter();
			bsp.setFormId("perm_admingroup");
			bsp.setPkId(adminGroupId);
			// Reusing "groupId|pageId" lets the delete button detect this edit page as an open
			// page for the group.
			String newPageId = adminGroupId + "|" + getView().getPageId();
			bsp.setPageId(newPageId);
			if (!verifyAdminGroup(pageCache, adminGroupIdStr)) {
				// Groups outside the user's range open read-only without taking a lock. Otherwise
				// edit status needs the mutex, and reentry by the same user is enabled.
				bsp.setStatus(OperationStatus.VIEW);
			} else {
				StringBuilder sbErrorInfo = new StringBuilder();
				boolean require = MutexHelper.require("perm_admingroup", adminGroupId, "modify", sbErrorInfo);
				if (!require) {
					getView().showTipNotification(sbErrorInfo.toString());
					bsp.setStatus(OperationStatus.VIEW);
				} else {
					bsp.setStatus(OperationStatus.EDIT);
					bsp.setEnableUserReentrant(true);
				}
			}

			bsp.getOpenStyle().setShowType(ShowType.Modal);
			getView().showForm(bsp);
		} else if (BTN_DEL.equals(ctrlKey)) {
			// Deleting a group passes through checks in order: not the root, within range, the
			// access check, the group still exists, no child groups, no users, no roles
			// referencing it, the lock can be taken, and no open page for it. Only then is the
			// confirm shown. The lock stays held while the confirm is open.
			Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
			String focusNodeId = (String) focusNode.get("id");
			// 如果是根节点，删除功能屏蔽
			if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(focusNodeId)) {
				getView().showTipNotification(getNotRootNodeText());
				return;
			}
			String adminGroupIdStr = ((String) focusNode.get("id")).split("_")[0];
			Long adminGroupId = Long.parseLong(adminGroupIdStr);
			if (!verifyAdminGroup(getPageCache(), adminGroupIdStr)) {
				return;
			}
			// Runs AdminGroupHelper's access check for this page and group in view status before
			// the remaining checks.
			AdminGroupHelper.checkUserAdminGroupPerm(getView().getPageId(), adminGroupId, ResManager.loadKDString("您无权访问该管理员组分组授权信息。",
					"AdminGroupTreeListPlugin_8", "bos-permission-formplugin", new Object[0]), OperationStatus.VIEW);
			// 管理员分组已被删除，刷新页面
			DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup",
					"id");
			if (adminGroup == null) {
				getView()
						.showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。",
								"AdminGroupTreeListPlugin_7", "bos-permission-formplugin", new Object[0]));
				return;
			}
			String name = (String) focusNode.get("text");
			DynamicObject subAdminGroup = BusinessDataServiceHelper.loadSingle("perm_admingroup", "id",
					new QFilter[] { new QFilter("parent", "=", adminGroupId) });
			if (subAdminGroup != null) {
				getView().showTipNotification(ResManager.loadKDString("管理员分组“%s”删除不成功，因为该组下还存在下级分组。",
						"AdminGroupTreeListPlugin_9", "bos-permission-formplugin", new Object[]{name}));
				return;
			}
			DynamicObject user = BusinessDataServiceHelper.loadSingle("perm_useradmingroup", "id",
					new QFilter[] { new QFilter("usergroup", "=", adminGroupId) });
			if (user != null) {
				getView().showTipNotification(ResManager.loadKDString("管理员分组“%s”删除不成功，因为该组下还存在用户。",
						"AdminGroupTreeListPlugin_10", "bos-permission-formplugin", new Object[]{name}));
				return;
			}

			StringBuilder sb = new StringBuilder();
			// The union collects roles created by this group and roles bound to it through
			// t_perm_admingrouprole. It runs on the permission route, and the same group id is
			// bound to both parameters.
			sb.append("SELECT a.fnumber, a.fname FROM t_perm_role a ")
					.append("WHERE a.fcreateadmingrp = ? UNION ")
					.append("SELECT r.fnumber, r.fname FROM t_perm_admingrouprole agr ")
					.append("LEFT JOIN t_perm_role r ON agr.froleid = r.fid ")
					.append("WHERE agr.fadmingroupid = ?");

			Map<String, String> relateRoleMap = DB.query(DBRoute.permission, sb.toString(),
					new Object[]{adminGroupId, adminGroupId}, rs -> {
						// The result is keyed by role number, so a role found by both halves of
						// the union appears once.
						Map<String, String> result = new HashMap<>(16);
						while (rs.next()) {
							String roleNum = rs.getString("fnumber");
							String roleName = rs.getString("fname");
							result.put(roleNum, roleName);
						}
						return result;
					});
			if (!relateRoleMap.isEmpty()) {
				Set<String> roleNumSet = relateRoleMap.keySet();
				// Role numbers are joined with a full-width comma to match the message text.
				String roleStr = String.join("，", roleNumSet);
				getView().showTipNotification(ResManager.loadKDString(
						"通用角色编码：%s，其所属管理员组或公开范围引用了此数据，不可删除。", "AdminGroupTreeListPlugin_11", "bos-permission-formplugin", new Object[]{roleStr}));
				return;
			}

			StringBuilder sbErrorInfo = new StringBuilder();
			boolean require = MutexHelper.require("perm_admingroup", adminGroupId, "modify", sbErrorInfo);
			if (!require) {
				getView().showTipNotification(sbErrorInfo.toString());
				return;
			}
			String settingPageId = adminGroupId + "|" + getView().getPageId();
			// Looks for a detail or edit page already open for this group under the shared
			// "groupId|pageId" id.
			IFormView settingView = getView().getViewNoPlugin(settingPageId);
			if (settingView != null) {
				getView().showTipNotification(ResManager.loadKDString(
						"管理员分组：“%s”已在其他页签中打开。如需继续操作，请关闭页签后重试。", "AdminGroupTreeListPlugin_12", "bos-permission-formplugin", new Object[]{name}));
				return;
			}

			getView().showConfirm(
					ResManager.loadKDString("您确认删除管理员分组“%s”？","AdminGroupTreeListPlugin_13",
							"bos-permission-formplugin", new Object[]{name}),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_CALLBACK_DELETE_ADMIN_GROUP));
		} else if (BTN_SETTING.equals(ctrlKey)) {
			showAdminGroupDetail();
		}
	}

	/**
	 * Handles the two confirm dialogs: deleting a group, which needs the lock taken in click, and
	 * deleting administrators, which uses the ids saved in afterDoOperation.
	 */
	public void confirmCallBack(MessageBoxClosedEvent event) {
		
		String callBackId = event.getCallBackId();
		TreeView tv = (TreeView) getControl(TREE_ADMIN_GROUP);
		switch (callBackId) {

		case CONFIRM_CALLBACK_DELETE_ADMIN_GROUP:
			// This handler prefers the cached focus id and only falls back to the tree state, the
			// reverse of the other handlers.
			String focusNodeId = getView().getPageCache().get("focusNodeId");
			if (StringUtils.isEmpty(focusNodeId)) {
				focusNodeId = tv.getTreeState().getFocusNodeId();
			}
			String[] arr = focusNodeId.split("_");
			Long adminGroupId = Long.parseLong(arr[0]);
			if (event.getResult() == MessageBoxResult.Yes) {
				// The group's dependent rows are deleted first: function permissions, business
				// units, orgs, apps and add-user entries. The group row itself goes last.
				// Everything runs in a new transaction, and any exception marks it for rollback.
				try (TXHandle h = TX.requiresNew()) {
					// 在新事务中删除管理员组及其关联数据，异常时手动回滚
					try {
						DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(adminGroupId, "perm_admingroup",
								"id, level");
						if (dynamicObject == null) {
							getView()
									.showSuccessNotification(ResManager.loadKDString("数据已不存在，请刷新页面。",
											"AdminGroupTreeListPlugin_7", "bos-permission-formplugin", new Object[0]));
						} else {
							// Level-1 groups are refused. The return inside the try still runs the
							// finally that releases the lock, but it skips the tree reload below.
							long level = dynamicObject.getLong("level");
							if (level != 1) {
								DeleteServiceHelper.delete("perm_admingroupfunperm",
										new QFilter[] { new QFilter("usergroup", "=", adminGroupId) });
								DeleteServiceHelper.delete("perm_admingroupbizunit", new QFilter[] { new QFilter("usergroup", "=", adminGroupId)});
								DeleteServiceHelper.delete("perm_admingrouporg", new QFilter[] { new QFilter("usergroup", "=", adminGroupId)});
								DeleteServiceHelper.delete("perm_admingroupapp", new QFilter[] { new QFilter("usergroup", "=", adminGroupId)});
								DeleteServiceHelper.delete("perm_admingroupadduser", new QFilter[] { new QFilter("usergroup", "=", adminGroupId)});
								DeleteServiceHelper.delete("perm_admingroup",
										new QFilter[] { new QFilter("id", "=", adminGroupId) });
								getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
										"AdminGroupTreeListPlugin_4", "bos-permission-formplugin", new Object[0]));
							} else {
								getView()
										.showErrorNotification(ResManager.loadKDString("顶级管理员组不允许删除。",
												"AdminGroupTreeListPlugin_14", "bos-permission-formplugin", new Object[0]));
								return;
							}
						}
					} catch (Exception e) {
						h.markRollback();
						logger.error("删除管理员组失败", e);
						MutexHelper.release("perm_admingroup", "modify", arr[0]);
						getView().showErrorNotification(ResManager.loadKDString("删除失败。",
								"AdminGroupTreeListPlugin_15", "bos-permission-formplugin", new Object[0]));
					} finally {
						MutexHelper.release("perm_admingroup", "modify", arr[0]);
					}
				}
				// The tree is reloaded after the transaction closes. A failure to reload is shown
				// and logged.
				try {
					AdminGroupService.initAdminGroupTree(tv, getView().getPageCache());
				} catch (Exception e) {
					getView().showErrorNotification(e.getMessage());
					logger.error("[AdminGroupTreeListPlugin]重新加载管理员组树异常：", e);
				}
			} else if (event.getResult() == MessageBoxResult.Cancel) {
				// Cancel releases the lock that click took before showing the confirm.
				MutexHelper.release("perm_admingroup", "modify", arr[0]);
			}
			break;

		case CONFIRM_CALLBACK_DELETE_ADMIN_GROUP_USER:
			// Yes runs deleteAdmin. Any other result drops the pending ids so they cannot be
			// reused.
			if (event.getResult() == MessageBoxResult.Yes) {
				deleteAdmin();
			} else {
				getPageCache().remove("deleteUserIds");
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		@SuppressWarnings("unchecked")
		ListSelectedRowCollection userIds = (ListSelectedRowCollection) e.getReturnData();
		if (BOS_USERTREELISTF7.equals(actionId)) {
			if (!CollectionUtils.isEmpty(userIds)) {
				if (!CollectionUtils.isEmpty(userIds)) {
					Set<Long> userIdSet = (Set<Long>) userIds.stream().map(userId -> (Long) userId.getPrimaryKeyValue())
							.collect(Collectors.toSet());
					// The target group comes from the focus id cached by treeNodeClick, not from
					// the tree state.
					String focusNodeId = getView().getPageCache().get("focusNodeId");
					String adminGroupId = focusNodeId.split("_")[0];
					AdminGroupService.saveUserAdminGroup(Long.valueOf(adminGroupId), userIdSet);
					getView().showSuccessNotification(ResManager.loadKDString("添加成功。",
							"AdminGroupTreeListPlugin_16", "bos-permission-formplugin", new Object[0]));
					if (PermCommonUtil.isEnablePermLog()) {
						String afterData = PermAdminLogHelper.adminEventImage(adminGroupId,
								RequestContext.get().getLang().name(), userIdSet);
						String focusAdgNumber = (String) getView().getPageCache().get("focusAdgNumber");
						String focusAdgName = (String) getView().getPageCache().get("focusAdgName");
						String opbtn = ConstantsHelper.getAdd();
						PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("admin_add");
						adminEvent2PermLog(BAR_ADD, opbtn, adminGroupId, focusAdgNumber, focusAdgName, "", afterData,
								permLogBusiType);
					}
				}
				TreeView tv = (TreeView) getControl(TREE_ADMIN_GROUP);
				Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
				// Clicking the focused node again reloads the list with the newly added
				// administrators.
				tv.treeNodeClick((String) focusNode.get("parentid"), (String) focusNode.get("id"));
			}
		}
	}

	/**
	 * 管理员事件埋点方法
	 * @param op 操作
	 * @param opbtn 操作按钮
	 * @param opItemId    组ID
	 * @param opItemNumber 组number
	 * @param opItemName 组name
	 * @param preData 事件前的数据
	 * @param afterData 事件后的数据
	 * @param permLogBusiType 日志业务类型
	 */
	@SuppressWarnings("unchecked")
	private void adminEvent2PermLog(String op, String opbtn, String opItemId, String opItemNumber, String opItemName,
			String preData, String afterData, PermLogBusiType permLogBusiType) {
		try {
			String formNum = "perm_useradmingroup";
			String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
			String appId = StringUtils.isEmpty(getView().getFormShowParameter().getAppId()) ? appIdByFormNum
					: getView().getFormShowParameter().getAppId();
			String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
			Map<String, Object> map = new HashMap<>();
			map.put("number", PermLogUtil.getPermLogFnumber());
			// When no business type is given, "busi_from" and "busi_type" are logged as empty
			// strings.
			map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
			map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
			map.put("cloud_id", cloudId);
			map.put("app_id", appIdByFormNum);
			map.put("form_identity", formNum);
			map.put("op", op);
			map.put("opbtn", opbtn);
			map.put("interface_method", "kd.bos.permission.formplugin.plugin.AdminGroupTreeListPlugin.adminEvent2PermLog");
			map.put("op_item_id", opItemId);
			map.put("op_item_number", opItemNumber);
			map.put("op_item_name", opItemName);
			map.put("pre_data", preData);
			map.put("after_data", afterData);
			List<Map<String, Object>> list = new ArrayList();
			list.add(map);
			BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
			BDLogHelper.addBDLog(info);
		} catch (Exception e) {
			logger.error("AdminGroupTreeListPlugin.adminEvent2PermLog error, opItemNumber:{}", opItemNumber, e);
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		super.treeNodeClick(e);
		String nodeId = (String) e.getNodeId();
		String parentNodeId = (String) e.getParentNodeId();
		String longNumber = "";
		String adgNumber = "";
		String adgName = "";
		if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(nodeId)) {
			adgNumber = "";
			adgName = "";
			longNumber = "";
		} else {
			Long adminGroupId = Long.parseLong(nodeId.split("_")[0]);
			// 管理员分组已被删除，刷新页面
			DynamicObject adg = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup",
					"number, name, longnumber");
			if (adg == null) {
				getView()
						.showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。",
								"AdminGroupTreeListPlugin_7", "bos-permission-formplugin", new Object[0]));
				return;
			}
			adgNumber = adg.getString("number");
			adgName = adg.getString("name");
			longNumber = adg.getString("longnumber");
		}
		// These five entries are the focus state read by the other handlers and by
		// nodeClickFilter.
		getPageCache().put("focusNodeId", nodeId);
		getPageCache().put("focusNodeParentId", parentNodeId);
		getPageCache().put("focusAdgNumber", adgNumber);
		getPageCache().put("focusAdgName", adgName);
		getPageCache().put("focusNodeLongNumber", longNumber);
	}

	/**
	 * Filters the list to rows of the focused group. With the root focused or no focus at all, it
	 * returns a filter on id 0 instead of a group filter.
	 */
	protected QFilter nodeClickFilter() {
		String focusNodeId = getView().getPageCache().get("focusNodeId");
		if (StringUtils.isEmpty(focusNodeId)) {
			TreeView tv = (TreeView) getControl(TREE_ADMIN_GROUP);
			focusNodeId = tv.getTreeState().getFocusNodeId();
		}
		QFilter filter = null;
		if (StringUtils.isNotEmpty(focusNodeId) && !"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(focusNodeId)) {
			String adminGroupId = focusNodeId.split("_")[0];
			filter = new QFilter("usergroup", "=", Long.parseLong(adminGroupId));
		} else {
			filter = new QFilter("id", "=", 0L);
		}
		return filter;
	}

	/**
	 * Moves the tree to the group of the clicked list row instead of following the link. Example:
	 * group 77 at level 3 with parent 55 gives node "77_3" and parent "55_2". A level-1 group uses
	 * the root as its parent. The default link action is always cancelled.
	 */
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		Object primaryKeyValue = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow()
				.getPrimaryKeyValue();
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(primaryKeyValue,
				"perm_useradmingroup", "usergroup");
		if (dynamicObject == null) {
			getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。",
					"AdminGroupTreeListPlugin_7", "bos-permission-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}

		// Level, id and parent id are read from the referenced group object loaded with the row.
		DynamicObject adminGroup = (DynamicObject) dynamicObject.getDynamicObject("usergroup");
		long level = adminGroup.getLong("level");
		long adminGroupId = adminGroup.getLong("id");
		long parentAdminGroupId = adminGroup.getLong("parent.id");

		TreeView tv = (TreeView) getControl(TREE_ADMIN_GROUP);
		String focusNodeId = tv.getTreeState().getFocusNodeId();
		String nodeId = adminGroupId + "_" + level;
		if (nodeId.equals(focusNodeId)) {
			getView().showTipNotification(ResManager.loadKDString("已经定位在当前分组，无需跳转。",
					"AdminGroupTreeListPlugin_17", "bos-permission-formplugin", new Object[0]));
		} else {
			TreeNode treeNode = new TreeNode();
			treeNode.setId(nodeId);
			if(level > 1) {
				treeNode.setParentid(parentAdminGroupId + "_" + (level - 1));
			} else {
				treeNode.setParentid("8609760E-EF83-4775-A9FF-CCDEC7C0B689");
			}
			tv.focusNode(treeNode);
			tv.treeNodeClick(treeNode.getParentid(), treeNode.getId());
		}
		args.setCancel(true);
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		// 设置可见范围
		String adminGroupCanSee = getPageCache().get("adminGroupCanSee");
		if (StringUtils.isNotEmpty(adminGroupCanSee)) {
			List<Long> adminGroupIdCanSee = SerializationUtils.fromJsonString(adminGroupCanSee, List.class);
			if (!CollectionUtils.isEmpty(adminGroupIdCanSee)) {
				QFilter adminGroupCanSeeFilter = new QFilter("usergroup.id", "in", adminGroupIdCanSee);
				e.getCustomQFilters().add(adminGroupCanSeeFilter);
			}
		}
	}

	private String getNotRootNodeText() {
		return ResManager.loadKDString("请选择非根节点。", "AdminGroupTreeListPlugin_18", "bos-permission-formplugin",
				new Object[0]);
	}
	
	private String getOnlyModifySubGroupText() {
		return ResManager.loadKDString("当前分组不在您的控制范围内，您无权进行新增删除等操作。",
				"AdminGroupTreeListPlugin_19", "bos-permission-formplugin", new Object[0]);
	}
	
	private String getLevelLimitText() {
		// The message is formatted with adminLevelLimit as it stands after initialize.
		return ResManager.loadKDString("只允许创建%s级管理员。", "AdminGroupTreeListPlugin_20",
				"bos-permission-formplugin", new Object[]{adminLevelLimit});
	}

	/**
	 * Hides the chat feature on this list by always cancelling its event.
	 */
	public void chat(ChatEvent e) {
		// 隐藏趣聊
		e.setCancel(true);
	}
	
}
