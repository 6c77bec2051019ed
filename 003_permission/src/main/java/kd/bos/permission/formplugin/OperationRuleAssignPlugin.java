/*
 * Runs the page where special data-permission rules (operation rules) are assigned to entities: a
 * tree of cloud, app and entity nodes on the left, and a grid of rules for the clicked node on the
 * right. A tree click stores the node id in the page cache under "pageCache_FocusNodeId", switches
 * toolbar items and columns on or off, and rebuilds the grid through refreshList, which uses
 * queryOpRuleObjInfo plus counts of directors and excepted users and roles. Ticking the enable
 * column runs propertyChanged, then saveOperationRuleObj, then the permission cache clear and the
 * log. Deletion takes four steps in order: the framework "delete" operation, afterDoOperation's
 * confirm box, confirmCallBack, and then delOperationRule and delete. Per-row enable states
 * ("data_status_<row>") and operation names per entity are kept in the page cache between
 * requests.
 */
package kd.bos.permission.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.OperationHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.OpRuleLeftTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.helper.OprLogHelper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionQuery;
import kd.bos.util.StringUtils;

/**
 * 
 * @Description： 特殊数据权限规则设置
 */
public class OperationRuleAssignPlugin extends AbstractFormPlugin implements RowClickEventListener {

	private static final Log logger = LogFactory.getLog(OperationRuleAssignPlugin.class);

    // 从资源里获取“已添加”/“未添加”的描述
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    /**
     * Each of these six methods loads one of two resource keys, so the director, except-user and
     * except-role columns share the same "not added"/"added" texts. The text is loaded on every
     * call rather than held in a field.
     */
    private String DIRECTOR_UNABLE() {
        return ResManager.loadKDString("未添加","OperationRuleAssignPlugin_0",SYSTEM_TYPE,new Object[0]);
    }
    /**
     * refreshList and updateOtherInfo append the count to this text in full-width brackets, for
     * example the "added" text followed by "（2）".
     */
    private String DIRECTOR_ENABLE() {
        return ResManager.loadKDString("已添加","OperationRuleAssignPlugin_1",SYSTEM_TYPE,new Object[0]);
    }
    private String EXCUSER_UNABLE() {
        return ResManager.loadKDString("未添加","OperationRuleAssignPlugin_0",SYSTEM_TYPE,new Object[0]);
    }
    private String EXCUSER_ENABLE() {
        return ResManager.loadKDString("已添加","OperationRuleAssignPlugin_1",SYSTEM_TYPE,new Object[0]);
    }
    private String EXCROLE_UNABLE() {
        return ResManager.loadKDString("未添加","OperationRuleAssignPlugin_0",SYSTEM_TYPE,new Object[0]);
    }
    private String EXCROLE_ENABLE() {
        return ResManager.loadKDString("已添加","OperationRuleAssignPlugin_1",SYSTEM_TYPE,new Object[0]);
    }
	/**
	 * Grid column keys that are read and written through the model and the entry rows.
	 */
	private final String PROP_ISPRESET = "ispreset";
	private final String PROP_ISPUBLIC = "ispublic";
	private final String PROP_NAMNE = "name";
	private final String PROP_ENABLE = "enable";
	/**
	 * Column names in the permission database result set that delOperationRule reads.
	 */
	private final String PROP_OPERATIONRULEID = "foperationruleid";
	private final String PROP_ENTITYTYPEID = "fentitytypeid";
	/**
	 * Select expression passed to QueryServiceHelper. The single count it returns is read back
	 * with getInt(0).
	 */
	private final String SQL_COUNT ="count(*) count";
	/**
	 * Page-cache key prefix followed by a grid row index. It holds the row's last loaded or saved
	 * enable state as "true" or "false", for example "data_status_3" -> "false", and
	 * hasEnableChanged compares against it.
	 */
	private final static String DATA_STATUS_PRE = "data_status_";

	/**
	 * Built in addListener during initialize. refreshAllBillTree builds the tree with it and the
	 * search box filters with it, so both need initialize to have run first.
	 */
	private OpRuleLeftTreeUtil allBillTreeUtil = null;

	@Override
	public void initialize() {
		super.initialize();

		addListener();
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);

        FormShowParameter fsp = e.getFormShowParameter();
        String showFormSpecial = (String) fsp.getCustomParam("FormShowParam_ShowForSpecialUser");

        if("true".equals(showFormSpecial)) {
            return;
        }

		PermCommonUtil.showMesIfUserIsNotAdmin(e);
	}

	private void addListener() {
		// 初始化左侧全部对象列表树
		TreeView allBillTreeView = this.getView().getControl("operationrule_tree");
		this.allBillTreeUtil = new OpRuleLeftTreeUtil(allBillTreeView);
		this.allBillTreeUtil.initListener();

		TreeView operationTreeView = (TreeView) this.getControl("operationrule_tree");
		operationTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {
			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				// The node id is cached because the tree's own focus state can be empty later
				// (after a refresh inside this plugin). The new button, refresh, delete,
				// closedCallBack and the enable handler all read it back from the cache.
				String nodeId = (String) evt.getNodeId();

				// 将当前点击节点标记为点中节点，给后续点新增按钮时使用
				OperationRuleAssignPlugin.this.getPageCache().put("pageCache_FocusNodeId", nodeId);
				
				// 只有全部节点能点新增按钮
				if (nodeId.endsWith(AllFuncPermTreeUtil.NODESUFFIX_FIRST)) {
					// "All" node: new and delete are enabled, director and except-user are
					// disabled, and the per-entity columns and the apply-org item are hidden. Grid
					// rows under this node come from the public-only query, which has no enable
					// state.
					OperationRuleAssignPlugin.this.getView()
							.setEnable(Boolean.TRUE, new String[] { "baritem_new_operationrule" });
					
					OperationRuleAssignPlugin.this.getView()
							.setEnable(Boolean.FALSE, new String[] { "baritem_specifydirector" });
					OperationRuleAssignPlugin.this.getView()
							.setEnable(Boolean.FALSE, new String[] { "baritem_exceptuser" });
					OperationRuleAssignPlugin.this.getView().setEnable(Boolean.TRUE, new String[] { "baritem_del_operationrule" });
					OperationRuleAssignPlugin.this.getView().setVisible(Boolean.FALSE, new String[] { "enable" });
					OperationRuleAssignPlugin.this.getView().setVisible(Boolean.FALSE, new String[] { "director" });

					OperationRuleAssignPlugin.this.getView().setVisible(Boolean.FALSE, new String[] { "exceptuser" });
					OperationRuleAssignPlugin.this.getView().setVisible(Boolean.FALSE, new String[] { "exceptrole" });

					OperationRuleAssignPlugin.this.getView().setVisible(Boolean.FALSE, new String[] { "baritem_applyorg" });
				} else if (nodeId.endsWith("#cloud")
						|| nodeId.endsWith("#app")) {
					// Cloud and app nodes only group entities, so every rule button is disabled.
					// Node ids that match none of the three suffixes leave the buttons as they
					// were.
					OperationRuleAssignPlugin.this.getView()
							.setEnable(Boolean.FALSE, new String[] { "baritem_new_operationrule" });
					OperationRuleAssignPlugin.this.getView()
							.setEnable(Boolean.FALSE, new String[] { "baritem_specifydirector" });
					OperationRuleAssignPlugin.this.getView()
							.setEnable(Boolean.FALSE, new String[] { "baritem_del_operationrule" });
					OperationRuleAssignPlugin.this.getView()
							.setEnable(Boolean.FALSE, new String[] { "baritem_exceptuser" });
					OperationRuleAssignPlugin.this.getView().setVisible(Boolean.FALSE, new String[] { "enable" });
					OperationRuleAssignPlugin.this.getView().setVisible(Boolean.FALSE, new String[] { "director" });

					OperationRuleAssignPlugin.this.getView().setVisible(Boolean.FALSE, new String[] { "exceptuser" });
					OperationRuleAssignPlugin.this.getView().setVisible(Boolean.FALSE, new String[] { "exceptrole" });

					OperationRuleAssignPlugin.this.getView().setVisible(Boolean.FALSE, new String[] { "baritem_applyorg" });
				} else if (nodeId.endsWith("#entity")) {
					// 选中tree下面的叶子节点(实体操作节点)
					OperationRuleAssignPlugin.this.getView()
							.setEnable(Boolean.TRUE, new String[] { "baritem_new_operationrule" });
					OperationRuleAssignPlugin.this.getView()
							.setEnable(Boolean.TRUE, new String[] { "baritem_specifydirector" });
					OperationRuleAssignPlugin.this.getView()
							.setEnable(Boolean.TRUE, new String[] { "baritem_exceptuser" });
					OperationRuleAssignPlugin.this.getView().setEnable(Boolean.TRUE, new String[] { "baritem_del_operationrule" });
					// The enable, director and except columns are shown only under entity nodes.
					// Only there does refreshList fill the enable value and bind rule-object ids
					// to the rows.
					OperationRuleAssignPlugin.this.getView().setVisible(Boolean.TRUE, new String[] { "enable" });
					OperationRuleAssignPlugin.this.getView().setVisible(Boolean.TRUE, new String[] { "director" });

					OperationRuleAssignPlugin.this.getView().setVisible(Boolean.TRUE, new String[] { "exceptuser" });
					OperationRuleAssignPlugin.this.getView().setVisible(Boolean.TRUE, new String[] { "exceptrole" });

					OperationRuleAssignPlugin.this.getView().setVisible(Boolean.TRUE, new String[] { "baritem_applyorg" });
				}

				// 刷新操作规则列表
				refreshList(nodeId);
			}
		});

		Toolbar toolbar = (Toolbar) this.getControl("toolbarap");
		toolbar.addItemClickListener(new ItemClickListener() {
			@Override
			public void itemClick(ItemClickEvent evt) {
				// 选中的行列表信息
				EntryGrid eg = (EntryGrid) OperationRuleAssignPlugin.this.getView()
						.getControl("operationruleobj_list");

				// 当前焦点行
				int focusRowIndex = eg.getEntryState().getFocusRow();

				// focusRowIndex is -1 when no grid row is focused. Each show method handles -1
				// itself, some silently and some with a tip.
				String itemKey = evt.getItemKey();
				if ("baritem_new_operationrule".equals(itemKey)) {
					// "0" marks a rule for one entity. Only the "root#FIRST" node switches it to
					// "1" (public) below.
					String isPublic = "0";
					// 得到树控件的控件对象
					TreeView tv = (TreeView) OperationRuleAssignPlugin.this.getView().getControl("operationrule_tree");

					// 通过树控件的控件对象获取树的状态
					String focusNodeId = tv.getTreeState().getFocusNodeId();
					// The tree state is empty after the grid has been rebuilt in this plugin, so
					// the cached node keeps the new button working. A node id that is still null
					// would fail on the endsWith call below.
					if (StringUtils.isEmpty(focusNodeId)) {
						// 用缓存重新取下，这样该插件内刷新列表后也可以使用新增按钮
						focusNodeId = OperationRuleAssignPlugin.this.getPageCache().get("pageCache_FocusNodeId");
					}

					// Entity node ids look like "grp|billA@appX#entity". The form number is the
					// text between '|' and '@', here "billA". A form with no operations is
					// refused, because a rule needs an operation to bind to.
					if (focusNodeId.endsWith("#entity")) {
						// 获取当前节点的表单ID
						String entityNum = focusNodeId.substring(focusNodeId.indexOf('|') + 1,
								focusNodeId.indexOf('@'));
						List<Map<String, Object>> dataEntityOperate = EntityMetadataCache
								.getDataEntityOperate(entityNum);
						if (dataEntityOperate.isEmpty()) {
							OperationRuleAssignPlugin.this.getView()
									.showTipNotification(ResManager.loadKDString(
											"表单没有绑定任何操作，不能添加特殊数据权限规则，如存在历史数据，请手动禁用或删除。",
											"OperationRuleAssignPlugin_2", SYSTEM_TYPE, new Object[0]));

							return;
						}
					} else if (focusNodeId.equals("root#FIRST")) {
						isPublic = "1";
					}

					// 新建一个规则ID
					String ruleId = ORM.create().genStringId("perm_operationrule");
					// 根节点意味着公有，用于add的时候的初始判断
					OperationRuleAssignPlugin.this.showOperationRuleEditPage(ruleId, focusNodeId, isPublic, null, null, null, true);
				} else if ("baritem_specifydirector".equals(itemKey)) {
					OperationRuleAssignPlugin.this.showSpecifyDirector(focusRowIndex);
				} else if ("baritem_exceptuser".equals(itemKey)) {
					OperationRuleAssignPlugin.this.showExceptUser(focusRowIndex);
				} else if ("baritem_refresh".equals(itemKey)) {
					// Refresh reloads the grid for the cached node rather than the tree state, so
					// it also works after the tree focus has been lost.
					String focusNodeId = OperationRuleAssignPlugin.this.getPageCache().get("pageCache_FocusNodeId");
					OperationRuleAssignPlugin.this.refreshList(focusNodeId);
				} else if ("baritem_applyorg".equals(itemKey)) {
					OperationRuleAssignPlugin.this.showApplyOrg(focusRowIndex);
				}
			}
		});

		EntryGrid operationRuleList = (EntryGrid) this.getControl("operationruleobj_list");
		operationRuleList.addHyperClickListener(new HyperLinkClickListener() {
			@Override
			public void hyperLinkClick(HyperLinkClickEvent evt) {
				int rowIndex = evt.getRowIndex();
				String fieldName = evt.getFieldName();
				// Clicking the name opens the existing rule in edit mode. Header clicks arrive
				// with a negative row and are ignored.
				if (fieldName.equals(PROP_NAMNE)) {
					if (rowIndex < 0) {
						return;
					}

					String operationRuleId = (String) OperationRuleAssignPlugin.this.getModel().getValue("operationrule_id",
							rowIndex);
					String operationRuleObjId = (String) OperationRuleAssignPlugin.this.getModel()
							.getValue("operationruleobj_id", rowIndex);
					Boolean isEnable = (Boolean) OperationRuleAssignPlugin.this.getModel().getValue(PROP_ENABLE, rowIndex);
					Boolean ispublic=(Boolean) OperationRuleAssignPlugin.this.getModel().getValue(PROP_ISPUBLIC, rowIndex);
					Boolean ispreset=(Boolean) OperationRuleAssignPlugin.this.getModel().getValue(PROP_ISPRESET, rowIndex);
					String focusNodeId = OperationRuleAssignPlugin.this.getPageCache().get("pageCache_FocusNodeId");
					// The Boolean values arrive as "true"/"false" text. In
					// showOperationRuleEditPage, ispreset "true" forces read-only view, and only
					// the literal "1" for ispublic clears the business object parameter. All three
					// Boolean cells must be non-null here, or the unboxing and toString calls
					// fail.
					showOperationRuleEditPage(operationRuleId, focusNodeId, ispublic.toString(), ispreset.toString(), operationRuleObjId, isEnable, false);
				} else if (fieldName.equals("director")) {
					// The director, except-user and except-role cells are links that open the same
					// dialogs as the toolbar, for the clicked row.
					showSpecifyDirector(rowIndex);
				} else if (fieldName.equals("exceptuser")) {
					showExceptUser(rowIndex);
				} else if (fieldName.equals("exceptrole")) {
					showExceptRole(rowIndex);
				}
			}
		});

		Search search = (Search) this.getControl("searchap");
		search.addEnterListener(new SearchEnterListener() {
			@Override
			public void search(SearchEnterEvent see) {
				String searchText = see.getText();
				// Empty search text rebuilds the whole tree and pushes it to the client. Other
				// text filters the existing tree. Both honour the "shownum" checkbox.
				boolean isShowNum = (boolean) OperationRuleAssignPlugin.this.getModel().getValue("shownum");
				if (StringUtils.isEmpty(searchText)) {
					// 直接刷新树
					OperationRuleAssignPlugin.this.refreshAllBillTree(isShowNum);
					OperationRuleAssignPlugin.this.getView().updateView("operationrule_tree");
					return;
				}

				// 按搜索的文字过滤树
				OperationRuleAssignPlugin.this.allBillTreeUtil.searchBillTreeByText(searchText, isShowNum);
			}
		});
	}

	public void confirmCallBack(MessageBoxClosedEvent e) {
		// Reached from the confirm box raised in delOperationRulevalidate. Only the "del" callback
		// with a Yes result deletes anything, so cancelling leaves the data and the grid
		// untouched.
		String callBackId = e.getCallBackId();
		if (callBackId.equals("del")) {
			if (e.getResult() == MessageBoxResult.Yes) {
				delOperationRule();
			}
		}
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		// Stops the framework's delete operation before it runs when no grid row is selected, with
		// a tip shown for 2500 ms. The real deletion happens later, in delOperationRule.
		super.beforeDoOperation(e);

		AbstractOperate op = (AbstractOperate) e.getSource();
		String operateKey = op.getOperateKey();
		if ("delete".equals(operateKey)) {
			// 选中的行列表信息
			EntryGrid eg = (EntryGrid) this.getView().getControl("operationruleobj_list");

			// 选中行
			int[] selectRows = eg.getSelectRows();
			if (null == selectRows || 0 == selectRows.length) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
						"OperationRuleAssignPlugin_3", SYSTEM_TYPE, new Object[0]), 2500);
				e.setCancel(true);
				return;
			}
		}
	}

	@Override
	public void afterDoOperation (AfterDoOperationEventArgs afterDoOperationEventArgs){
		super.afterDoOperation(afterDoOperationEventArgs);

		// Only after the framework reports the "delete" operation as successful is the confirm box
		// raised. Rows are removed only after the user answers it.
		if (afterDoOperationEventArgs.getOperateKey().equals("delete") && afterDoOperationEventArgs.getOperationResult().isSuccess()){
				delOperationRulevalidate();
		}
	}

	private void delOperationRulevalidate() {
		// 选中的行列表信息
		EntryGrid eg = (EntryGrid) this.getView().getControl("operationruleobj_list");

		// 选中的行
		int[] selectRows = eg.getSelectRows();

		// 选中行数
		int count = selectRows.length;

		// The confirm text carries the number of selected rows. For example, three selected rows
		// put 3 into the %s placeholder. An empty selection shows no box at all.
		if (count > 0) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("del", this);

			String message = ResManager.loadKDString("删除选中的%s条记录后将无法恢复，确定要删除该记录吗？",
					"OperationRuleAssignPlugin_4", SYSTEM_TYPE, new Object[] { count });
			this.getView().showConfirm(message, MessageBoxOptions.OKCancel, confirmCallBacks);
		}
	}

	private void delOperationRule() {
		// 选中的行列表信息
		EntryGrid eg = (EntryGrid) this.getView().getControl("operationruleobj_list");

		// 选中的行
		int[] selectRows = eg.getSelectRows();
		// 规则对象列表
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("operationruleobj_list");
		// 已启用的规则对象：规则ID -> 实体ID列表
		StringBuilder sql = new StringBuilder().append("select foperationruleid , fentitytypeid from t_perm_operationruleobj where fobjenabled = '1' ");
		// Maps each rule id to the entity type ids of its enabled rule objects, for example rows
		// (r1,e1),(r1,e2) -> {r1:[e1,e2]}. Public rules look up their referencing forms here. A
		// rule with no enabled objects is absent from the map.
		Map<String, List<String>> ids = DB.query(DBRoute.permission, sql.toString(), new ResultSetHandler<Map<String, List<String>>>() {
			@Override
			public Map<String, List<String>> handle(ResultSet rs) throws Exception {
				//operationrule:entitytype
				Map<String, List<String>> resultMap = new HashMap<>();
				while (rs.next()) {
					String foperationruleid = rs.getString(PROP_OPERATIONRULEID);
					String fentitytypeid = rs.getString(PROP_ENTITYTYPEID);
					resultMap.computeIfAbsent(foperationruleid, k -> new ArrayList<>()).add(fentitytypeid);
				}
				return resultMap;
			}
		});
		// 要删除的行
		List<Integer> delList = new ArrayList<>();
		List<String> delIds = new ArrayList<>();
		List<OperateErrorInfo> errorInfolist = new ArrayList<>();
		// 单删的需检查是否存在
		if (selectRows.length == 1) {
			String opRuleId = ((DynamicObject) entryEntity.get(selectRows[0])).getString("operationrule_id");
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(opRuleId,
					"perm_operationrule", "id");
			if (dynamicObject == null) {
				this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新或关闭页面。", "OperationRuleAssignPlugin_5",
						SYSTEM_TYPE, new Object[0]));
				return;
			}
		}
		String clickNode = OperationRuleAssignPlugin.this.getPageCache().get("pageCache_FocusNodeId");
		// The loop walks the selection from last to first, so delList holds row indexes in
		// descending order. delIds is filled in the same order and must stay parallel to it,
		// because delete() pairs them by position.
		for (int i = selectRows.length - 1; i >= 0; i--) {
			DynamicObject dynamicObject = (DynamicObject) entryEntity.get(selectRows[i]);
			String id = dynamicObject.getString("operationrule_id");
			String isPreset = dynamicObject.getString(PROP_ISPRESET);
			String isPublic = dynamicObject.getString(PROP_ISPUBLIC);
			String name = dynamicObject.getString(PROP_NAMNE);
			String enable = dynamicObject.getString(PROP_ENABLE);
			// 1.删除项中含有预置选项提示：%s：删除失败，系统预置数据不允许删除。
			if (!StringUtils.isEmpty(isPreset) && (isPreset.equals("true") || isPreset.equals("1"))) {
				OperateErrorInfo operateErrorInfo = new OperateErrorInfo("errorcode_001", ErrorLevel.Error,
						selectRows[i]);
				operateErrorInfo.setMessage(ResManager.loadKDString("%s：删除失败，系统预置数据不允许删除。",
						"OperationRuleAssignPlugin_6", SYSTEM_TYPE, new Object[] { name }));
				errorInfolist.add(operateErrorInfo);
			}
			// 2.删除项中包含公有且未删除的特殊数据规则，需给出提示：%s：删除失败，“公有”的特殊数据规则必须在“全部”节点才可删除。
			else if (!StringUtils.isEmpty(isPublic) && (isPublic.equals("true") || isPublic.equals("1"))) {
				//首先校验是否在“全部”根节点
				if (!"root#FIRST".equals(clickNode)) {
					OperateErrorInfo operateErrorInfo = new OperateErrorInfo("errorcode_001", ErrorLevel.Error,
							selectRows[i]);
					operateErrorInfo.setMessage(
							ResManager.loadKDString("%s：删除失败，“公有”的特殊数据规则必须在“全部”节点才可删除。",
									"OperationRuleAssignPlugin_7", SYSTEM_TYPE, new Object[] { name }));
					errorInfolist.add(operateErrorInfo);
				} else {
					List<String> entityTypeIds = ids.get(id);
					//判断引用表单是否还存在
					List<String> entities = getExistEntities(entityTypeIds);
					if (null == entities || entities.isEmpty()) {
						delList.add(selectRows[i]);
						delIds.add(id);
					} else {
						int count = entities.size();
						// With more than three referencing forms, only the first three are named,
						// plus the total. For example, five forms give three "name（id）" entries
						// and the count 5.
						if (count > 3) {
							List<String> idArray = entities.subList(0, 3);
							String entityTypeAndName = getEntityTypeAndName(idArray);
							OperateErrorInfo operateErrorInfo = new OperateErrorInfo("errorcode_001", ErrorLevel.Error, selectRows[i]);
							operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%1$s：删除失败，该数据被“%2$s”等%3$s个表单引用。", "OperationRuleAssignPlugin_8", SYSTEM_TYPE, new Object[0]), name, entityTypeAndName, count));
							errorInfolist.add(operateErrorInfo);
						} else {
							String entityTypeAndName = getEntityTypeAndName(entities);
							OperateErrorInfo operateErrorInfo = new OperateErrorInfo("errorcode_001", ErrorLevel.Error, selectRows[i]);
							operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%1$s：删除失败，该数据被表单“%2$s”引用。", "OperationRuleAssignPlugin_9", SYSTEM_TYPE, new Object[0]), name, entityTypeAndName));
							errorInfolist.add(operateErrorInfo);
						}
					}
				}
			} else if (enable.equals("true")) {
				// 3.删除项中包含启用状态，需要给出提示：%s：删除失败，“启用”状态的数据不允许删除。
				OperateErrorInfo operateErrorInfo = new OperateErrorInfo("errorcode_001", ErrorLevel.Error, selectRows[i]);
				operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s：删除失败，“启用”状态的数据不允许删除。", "OperationRuleAssignPlugin_10", SYSTEM_TYPE, new Object[0]), name));
				errorInfolist.add(operateErrorInfo);
			} else {
				delList.add(selectRows[i]);
				delIds.add(id);
			}
		}
		// 删除选中的行
		delete(delList, delIds);
		//提示信息
		if (!CollectionUtils.isEmpty(errorInfolist)) {
			// The result dialog appears only when at least one row was refused. It lists the
			// refused rows with their messages and passes delIds as the succeeded ids. When every
			// row passes, only delete()'s own notification is shown.
			OperationResult operationResult = new OperationResult();
			ValidateResultCollection validateResultCollection = new ValidateResultCollection();
			ValidateResult validateResult = new ValidateResult();
			// 是否显示成功，失败的提示信息 红色失败叉号
			validateResult.setShowMessage(true);
			// 添加成功id
			validateResult.setSuccessPkIds(delIds);
			// 失败信息
			validateResult.setAllErrorInfo(errorInfolist);
			// 多语翻译错误类型
			String delete = ResManager.loadKDString("删除", "OperationRuleAssignPlugin_11", SYSTEM_TYPE, new Object[0]);
			// 添加错误类型
			validateResultCollection.addValidateError(delete, validateResult);
			// 添加校验集合
			operationResult.setValidateResult(validateResultCollection);
			// 设置是否显示信息框
			operationResult.setShowMessage(true);
			// 设置删除成功的数量
			operationResult.setBillCount(delIds.size());
			// 设置提交的数量
			operationResult.setBillCount(selectRows.length);
			operationResult.setSuccessPkIds(delIds);
			this.getView().showOperationResult(operationResult, delete);
		}
	}

	private String getEntityTypeAndName(List<String> entityTypeIds) {
		// Builds text such as "NameA（billA），NameB（billB）" with full-width punctuation. A form
		// whose metadata lookup throws is logged and left out. The separator is added only after
		// the first name actually written, so skipping the first entry leaves no leading comma.
		if (CollectionUtils.isEmpty(entityTypeIds)) {
			return "";
		}
		StringBuilder entityInfo = new StringBuilder();
		int size=entityTypeIds.size();
		boolean isFirstTime=true;
		for (int j=0;j<size;j++) {
			String entityTypeId =entityTypeIds.get(j);
			String localEntityName = "";
			try {
				localEntityName = (EntityMetadataCache.getDataEntityType(entityTypeId).getDisplayName()).getLocaleValue();
			} catch (Exception e) {
				logger.error(e.getLocalizedMessage(),e);
				continue;
			}
			if (!isFirstTime) {
				entityInfo.append('，');
			}else{
				isFirstTime=false;
			}

			entityInfo.append(localEntityName).append('（').append(entityTypeId).append('）');
		}
		return entityInfo.toString();
	}

	private String arrayToSql(List<String> array) {
		// Turns ["a","b"] into "( 'a','b' )" for an SQL IN clause. An empty or null list gives
		// null, so callers must check for emptiness before building a statement.
		if (CollectionUtils.isEmpty(array)) {
			return null;
		}
		StringBuilder sqlArray = new StringBuilder();
		boolean isFiest=true;
		for (String entityNum : array) {
			if (isFiest) {
				sqlArray.append("( ").append('\'').append(entityNum).append('\'');
				isFiest=false;
			}else {
				sqlArray.append(',').append('\'').append(entityNum).append('\'');
			}
		}
		sqlArray.append(" )");
		return sqlArray.toString();
	}

	// 返回仍存在的实体，并删除已不存在实体对应的规则对象数据
	private List<String> getExistEntities(List<String> entityNums) {
		// Returns the numbers found in the entity design table. When fewer are found than asked
		// for, the found ones are removed from the passed list itself, and the rule objects for
		// the remaining, missing numbers are deleted. For example, [e1,e2,e3] with only e1 in
		// metadata leaves the caller's list as [e2,e3], deletes their rule objects and returns
		// [e1]. Because the list passed in is the one held in delOperationRule's map, that map
		// changes too.
		if (CollectionUtils.isEmpty(entityNums)) {
			return null;
		}
		StringBuilder sql = new StringBuilder();
		sql.append("select fnumber from t_meta_entitydesign where fnumber in ").append(arrayToSql(entityNums));
		List<String> existEntities = DB.query(DBRoute.meta, sql.toString(), new ResultSetHandler<List<String>>() {
			@Override
			public List<String> handle(ResultSet rs) throws Exception {
				List<String> result = new ArrayList<>(8);
				while (rs.next()) {
					String entityNum = rs.getString("fnumber");
					result.add(entityNum);
				}
				return result;
			}
		});
		// When every number is found, no rows are deleted and the list is left unchanged.
		if (entityNums.size() > existEntities.size()) {
			if (!CollectionUtils.isEmpty(existEntities)) {
				entityNums.removeAll(existEntities);
			}
			//删除对应不存在的特殊操作数据
			if (!entityNums.isEmpty()) {
				StringBuilder operationDelSql = new StringBuilder();
				operationDelSql.append("DELETE FROM t_perm_operationruleobj WHERE fentitytypeid in ").append(arrayToSql(entityNums));
				DB.execute(DBRoute.permission, operationDelSql.toString());
			}
			return existEntities;
		}
		return existEntities;
	}

	private void delete(List<Integer> delArray, List<String> opRuleIds) {
		// Either list being empty means nothing passed validation, so the method returns without
		// touching the database, the log or the grid.
		if (CollectionUtils.isEmpty(delArray) || CollectionUtils.isEmpty(opRuleIds)) {
			return;
		}
		int count=delArray.size();
		int[] delRows = new int[count];
		for (int i=0;i<count;i++) {
			delRows[i] =delArray.get(i);
		}
		// 操作日志
		String langStr = RequestContext.get().getLang().name();
		// The selected tree node is preferred and the cached focus node is the fallback. A node
		// that is not an entity node leaves the entity number and app id empty, and the log images
		// carry those empty values.
		String treeNodeId = PermFormCommonUtil.getSelectedTreeNodeId(getView(), "operationrule_tree");
		if (StringUtils.isEmpty(treeNodeId)) {
			treeNodeId = this.getPageCache().get("pageCache_FocusNodeId");
		}

		String entityNum = "";
		String appId = "";
		if (treeNodeId.endsWith("#entity")) {
			entityNum = getEntityNumFromNodeId(treeNodeId);
			appId = getAppIdFromNodeId(treeNodeId);
		}
		int size = opRuleIds.size();
		List<String> preDataList = new ArrayList<>(size);
		PermLogBusiType oprDelBusiType = null;
		boolean enablePermLog = PermCommonUtil.isEnablePermLog();
		// The "before" images are taken while the rules still exist, so they must be built before
		// the transaction below deletes them.
		if (enablePermLog) {
			oprDelBusiType = PermLogService.getPermLogBusiType("opr_del");
		}
		for (String ruleId : opRuleIds) {
			if (enablePermLog) {
				preDataList.add(OprLogHelper.oprEventImage(ruleId, langStr, false, oprDelBusiType, appId, entityNum, null));
			}
		}
		// Rule objects are deleted before the rules that reference them, and both permission
		// caches are cleared inside the same transaction. On an exception the transaction is
		// marked for rollback, an error is shown and the grid rows are kept.
		try (TXHandle h = TX.required()) {
			try {
				DeleteServiceHelper.delete("perm_operationruleobj",
						new QFilter[] { new QFilter("operationrule", "in", opRuleIds) });
				DeleteServiceHelper.delete("perm_operationrule",
						new QFilter[] { new QFilter("id", "in", opRuleIds) });
				CacheMrg.clearCache(CacheMrg.getType4OperationRule());
				CacheMrg.clearCache(CacheMrg.getType4OperationRuleObj());
			} catch (Exception e) {
				h.markRollback();
				logger.error(e);
				this.getView().showErrorNotification(
						ResManager.loadKDString("删除失败。", "OperationRuleAssignPlugin_21", SYSTEM_TYPE, new Object[0]));
				return;
			}
		}
		List<String> afterDataList = new ArrayList<>(size);
		List<String> opRuleNameList = new ArrayList<>(size);
		// The "after" images pair with the "before" ones by index. Rule names are read from grid
		// rows at delArray.get(i), which still exist here because deleteEntryRows runs later.
		for (int i = 0; i < opRuleIds.size(); i++) {
			String ruleId = opRuleIds.get(i);
			if (enablePermLog) {
				String opRuleName = (String) this.getModel().getValue(PROP_NAMNE, delArray.get(i));
				opRuleNameList.add(opRuleName);
				afterDataList.add(OprLogHelper.oprEventImage(ruleId, langStr, true, oprDelBusiType, appId, entityNum,
						preDataList.get(i)));
			}
		}
		if (enablePermLog) {
			String opbtn = ConstantsHelper.getDel();
			oprEvent2PermLogList("baritem_del_operationrule", opbtn, appId, opRuleIds, opRuleNameList, preDataList,
					afterDataList, oprDelBusiType);
		}
		// 删除选中的行
		this.getModel().deleteEntryRows("operationruleobj_list", delRows);

		this.getView().updateView("operationruleobj_list");
		this.getView().showSuccessNotification(
				ResManager.loadKDString("删除成功。", "OperationRuleAssignPlugin_12", SYSTEM_TYPE, new Object[0]));
	}

	private void showExceptRole(int pRowIndex) {
		// 还没有选择任何一行
		if (pRowIndex == -1) {
			return;
		}

		// 判断当前行是否是启用状态，禁用状态的参数不允许修改
		Boolean isEnable = (Boolean) this.getModel().getValue(PROP_ENABLE, pRowIndex);
		// A null enable value, as on rows under non-entity nodes, would fail when unboxed here.
		if (!isEnable) {
			// 提示启用当前参数
			this.getView().showTipNotification(ResManager.loadKDString("请先启用当前参数。",
					"OperationRuleAssignPlugin_13", SYSTEM_TYPE, new Object[0]), 2000);
			return;
		}

		// 当前行的规则对象ID
		String operationRuleId = (String) this.getModel().getValue("operationruleobj_id", pRowIndex);

		// 弹出新页面，用于选择排除角色
		FormShowParameter fsp = new FormShowParameter();

		fsp.setFormId("perm_exceptrole_edit");
		fsp.getOpenStyle().setShowType(ShowType.Modal);

		// On close, the "perm_exceptrole_edit" key makes closedCallBack reload the grid so the
		// except-role count is refreshed.
		fsp.setCloseCallBack(new CloseCallBack(this, "perm_exceptrole_edit"));

		fsp.setCustomParam("CustParam_OperationRuleObjId", operationRuleId);

		this.getView().showForm(fsp);
	}

	private void refreshList(String focusNodeId) {
		// The grid is emptied first, so every early return below leaves an empty list and not
		// stale rows.
		IDataModel dataModel = this.getModel();
		dataModel.deleteEntryData("operationruleobj_list");

		if (StringUtils.isBlank(focusNodeId)) {
			focusNodeId = this.getPageCache().get("pageCache_FocusNodeId");
			if (StringUtils.isBlank(focusNodeId)) {
				return;
			}
		}
		// 根据不同节点的标记，去分别组装不同的数据以供展示
		List<Map<String, Object>> opRuleObjList = null;
		// An entity node lists that entity's rules together with all public rules. Any other node
		// lists public rules only, and those rows carry no rule-object id or enable state.
		if (focusNodeId.endsWith("#entity")) {

			String entityNum = getEntityNumFromNodeId(focusNodeId);

			String appId = getAppIdFromNodeId(focusNodeId);

			opRuleObjList = queryOpRuleObjInfo(entityNum, appId, false);
		} else {
			// 非实体节点，则查询公有Entity的权限规则
			opRuleObjList = queryOpRuleObjInfo(null, null, true);
		}

		int opRuleObjSize = opRuleObjList.size();
		if (0 == opRuleObjSize) {
			return;
		}

		// Under non-entity nodes this set is empty, and the count and "my department" queries then
		// add no id filter and cover every rule object in their tables.
		Set<String> ruleObjIdSet = opRuleObjList.stream().filter(x -> null != x.get("operationruleobj_id"))
				.map(x -> (String) x.get("operationruleobj_id")).collect(Collectors.toSet());
		// 我的部门的信息
		Map<String, Boolean> myDeptMap = this.getRuleObjIdInfoMap(ruleObjIdSet);
		// 指定主管信息
		Map<String, Integer> directorMap = this.getEveryObjIdNumMap("t_perm_director", "fdirectorid", ruleObjIdSet);

		// 排除用户信息
		Map<String, Integer> exceptUserMap = this.getEveryObjIdNumMap("t_perm_exceptuser", "*", ruleObjIdSet);
		// 排除用户组信息
		Map<String, Integer> oprexusrGrpMap = this.getEveryObjIdNumMap("t_perm_oprexusrgrp", "*", ruleObjIdSet);
		// 排除角色信息
		Map<String, Integer> oprexRoleMap = this.getEveryObjIdNumMap("t_perm_oprexrole", "*", ruleObjIdSet);
		
		// Collects "data_status_<row>" entries for the page cache. It is written after the view
		// update and only when it is non-empty, that is, for entity nodes with rows.
		Map<String, String> dataStatus = new HashMap<String, String>(16);
		
		dataModel.beginInit();

		if (opRuleObjSize > 0) {
			dataModel.batchCreateNewEntryRow("operationruleobj_list", opRuleObjSize);

			for (int i = 0; i < opRuleObjSize; i++) {
				Map<String, Object> oneOperationRuleObj = opRuleObjList.get(i);

				String ruleObjId = (String) oneOperationRuleObj.get("operationruleobj_id");
				
				dataModel.setValue("operationruleobj_id", ruleObjId, i);
				dataModel.setValue("operationrule_id", oneOperationRuleObj.get("id"), i);
				dataModel.setValue("operation", oneOperationRuleObj.get("operation"), i);
				dataModel.setValue("name", oneOperationRuleObj.get("name"), i);
				dataModel.setValue("operation_type", oneOperationRuleObj.get("operation_type"), i);
				dataModel.setValue("operation_key", oneOperationRuleObj.get("operation_key"), i);
				if (focusNodeId.endsWith("#entity")) {
					// The enable flag is stored as text so hasEnableChanged can later tell a real
					// toggle from a reload. queryOpRuleObjInfo turns a missing object into false,
					// so toString never sees null here.
					dataStatus.put(DATA_STATUS_PRE + i, oneOperationRuleObj.get("objenabled").toString());
					dataModel.setValue(PROP_ENABLE, oneOperationRuleObj.get("objenabled"), i);
				}
				dataModel.setValue(PROP_ISPUBLIC, oneOperationRuleObj.get("ispublic"), i);
				dataModel.setValue(PROP_ISPRESET, oneOperationRuleObj.get("ispreset"), i);

				// 是否配置了“我的部门”等相关条件，只有配置了才可以填充指定主管
				Boolean myDept = myDeptMap.get(ruleObjId);
				// A director text is written only for rule objects whose rule has a "my
				// department" condition. For example, two directors give the "added" text plus
				// "（2）". Rows without that condition keep an empty director cell.
				if (null != myDept && true == myDept) {
					Integer directorNum = directorMap.get(ruleObjId);
					if (null != directorNum && directorNum > 0) {
						dataModel.setValue("director", DIRECTOR_ENABLE() + "（" + directorNum + "）", i);
					} else {
						dataModel.setValue("director", DIRECTOR_UNABLE(), i);
					}
				}

				Integer exceptUserNum = null == exceptUserMap.get(ruleObjId) ? 0 : exceptUserMap.get(ruleObjId);
				Integer oprexusrGrpNum = null == oprexusrGrpMap.get(ruleObjId) ? 0 : oprexusrGrpMap.get(ruleObjId);
				// Excepted users and excepted user groups are added together. For example, 2 users
				// and 1 group give "（3）", and 0 of both gives the "not added" text.
				int expUserCount = exceptUserNum + oprexusrGrpNum;
				if (0 != expUserCount) {
					dataModel.setValue("exceptuser", EXCUSER_ENABLE() + "（" + expUserCount + "）", i);
				} else {
					dataModel.setValue("exceptuser", EXCUSER_UNABLE(), i);
				}

				Integer oprexRoleNum = null == oprexRoleMap.get(ruleObjId) ? 0 : oprexRoleMap.get(ruleObjId);
				if (0 != oprexRoleNum) {
					dataModel.setValue("exceptrole", EXCROLE_ENABLE() + "（" + oprexRoleNum + "）", i);
				} else {
					dataModel.setValue("exceptrole", EXCROLE_UNABLE(), i);
				}
			}
		}

		// With no rows there is nothing to attach directors or excepted users to, so both toolbar
		// items are disabled.
		int listRowCount = dataModel.getEntryRowCount("operationruleobj_list");
		IFormView view = this.getView();
		if (listRowCount == 0) {
			view.setEnable(Boolean.FALSE, new String[] { "baritem_specifydirector" });
			view.setEnable(Boolean.FALSE, new String[] { "baritem_exceptuser" });
		} else {
			view.setEnable(Boolean.TRUE, new String[] { "baritem_specifydirector" });
			view.setEnable(Boolean.TRUE, new String[] { "baritem_exceptuser" });
		}
		// Re-queries every row through the ORM and overwrites the director, except-user and
		// except-role texts just written. It runs before endInit so those writes are part of the
		// same load.
		updateOtherInfo();
		dataModel.endInit();

		view.updateView();

		if (!CollectionUtils.isEmpty(dataStatus)) {
			this.getPageCache().put(dataStatus);
		}
	}

	/**
	 * AllFuncPermTreeUtil extracts the number from the node id, and the form config then maps it
	 * to its entity type id. The returned id can therefore differ from the form number in the
	 * node.
	 */
	private String getEntityNumFromNodeId(String pNodeId) {
		String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(pNodeId);
		entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
		return entityNum;
	}

	private String getAppIdFromNodeId(String pNodeId) {
		// Takes the text between the first '@' and the first '#'. For example,
		// "grp|billA@appX#entity" gives "appX".
		String entityNum = pNodeId.substring(pNodeId.indexOf('@') + 1, pNodeId.indexOf('#'));
		return entityNum;
	}

	@Override
	public void entryRowClick(RowClickEvent rce) {

	}

	private void showOperationRuleEditPage(String operationRuleId, String focusNodeId, String isPublic, String isPreset,
			String operationRuleObjId, Boolean isEnable, boolean isAdd) {
		// Without a node there is no node type or business object to pass, so nothing opens.
		if (focusNodeId == null || focusNodeId.trim().length() == 0) {
			return;
		}
		
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("formId", "perm_operationrule_edit");
		FormShowParameter fsp = (FormShowParameter) FormShowParameter.createFormShowParameter(param);
		// The page id combines the rule id and this page's id. If that page is already open, the
		// user is taken to it, so one rule is never open twice from the same list.
		String newPageId = operationRuleId+"-op-"+ getView().getPageId();
		fsp.setPageId(newPageId);

		IFormView fv = getView().getView(newPageId);
		
		if (fv != null) {
			PermCommonUtil.redirectToExistedPage(newPageId, getView());
			return;
		}

		// The close key carries the focus node, for example
		// "perm_operationrule_edit|grp|billA@appX#entity". closedCallBack matches it by prefix
		// only and reloads the grid.
		fsp.setCloseCallBack(new CloseCallBack(this, "perm_operationrule_edit|" + focusNodeId));

		OpenStyle openStyle = fsp.getOpenStyle();
		openStyle.setShowType(ShowType.MainNewTabPage);
		openStyle.setTargetKey("tabap");

		fsp.setCustomParam("paramOperationRuleId", operationRuleId);

		if (isAdd) {
			fsp.setStatus(OperationStatus.ADDNEW);
		} else {
			StringBuilder sbErrorInfo = new StringBuilder();
			// Editing an existing rule needs the "modify" mutex. If another session holds it, the
			// reason is shown and the page opens read-only.
			boolean require = MutexHelper.require("perm_operationrule", operationRuleId, "modify", sbErrorInfo);
			if (!require) {
				this.getView().showMessage(sbErrorInfo.toString());
				fsp.setStatus(OperationStatus.VIEW);
			} else {
				fsp.setStatus(OperationStatus.EDIT);
			}
		}
		// Passes the suffix from the last '#', for example "#entity", "#app" or "#FIRST" for
		// "root#FIRST".
		String nodeType = focusNodeId.substring(focusNodeId.lastIndexOf('#'));
		fsp.setCustomParam("nodeType", nodeType);
		if (focusNodeId.endsWith("#entity")) {
			fsp.setCustomParam("paramBizObjectId", focusNodeId);
		}

		if (StringUtils.isNotEmpty(isPublic)) {
			fsp.setCustomParam("paramIspulic", isPublic);

			// A public new rule from the root is not tied to any entity, so the business object
			// parameter is cleared again.
			if ("1".equals(isPublic)) {
				fsp.setCustomParam("paramBizObjectId", null);
			}
		}

		if (StringUtils.isNotEmpty(isPreset)) {
			fsp.setCustomParam("paramIspreset", isPreset);
			// This runs after the mutex step, so a preset rule opens in view mode even when the
			// lock was granted.
			if ("true".equals(isPreset)) {
				fsp.setStatus(OperationStatus.VIEW);
			}
		}

		if (isEnable != null) {
			fsp.setCustomParam("paramIsEnable", isEnable);
		}

		if (StringUtils.isNotEmpty(operationRuleObjId)) {
			fsp.setCustomParam("paramOpRuleObjId", operationRuleObjId);
		}
		this.getView().showForm(fsp);
	}

	private void showSpecifyDirector(int pRowIndex) {
		// 还没有选择任何一行
		if (pRowIndex == -1) {
			return;
		}

		// 2. 当前规则参数是否是启用状态，未启用状态不可以设置指定主管。

		// 3. 对应的特殊数据规则中是否配置 “我的部门”等相关条件。只有配置了才能设置

		// 检查设置主管是否可用
		boolean isShowable = this.checkDirectorShowable(pRowIndex);
		if (!isShowable) {
			return;
		}

		// 规则对象ID
		String operationRuleId = (String) this.getModel().getValue("operationruleobj_id", pRowIndex);

		// 弹出新页面，用于选择主管的信息
		FormShowParameter fsp = new FormShowParameter();

		fsp.setFormId("perm_director_edit");
		fsp.getOpenStyle().setShowType(ShowType.Modal);

		fsp.setCloseCallBack(new CloseCallBack(this, "perm_director_edit"));

		fsp.setCustomParam("CustParam_OperationRuleObjId", operationRuleId);

		this.getView().showForm(fsp);
	}

	private void showExceptUser(int pRowIndex) {
		// 还没有选择任何一行
		if (pRowIndex == -1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择一条规则。", "OperationRuleAssignPlugin_14", SYSTEM_TYPE, new Object[0]),
					2000);
			return;
		}

		// 判断当前行是否是启用状态，禁用状态的参数不允许修改
		Boolean isEnable = (Boolean) this.getModel().getValue(PROP_ENABLE, pRowIndex);
		if (!isEnable) {
			// 提示启用当前参数
			this.getView().showTipNotification(ResManager.loadKDString("请先启用当前参数。",
					"OperationRuleAssignPlugin_13", SYSTEM_TYPE, new Object[0]), 2000);
			return;
		}

		// 当前规则对象ID
		String operationRuleObjId = (String) this.getModel().getValue("operationruleobj_id", pRowIndex);

		// 弹出新页面，用于选择排除用户
		FormShowParameter fsp = new FormShowParameter();

		fsp.setFormId("perm_exceptuser_edit");
		fsp.getOpenStyle().setShowType(ShowType.Modal);

		// The "perm_exceptuser_edit" close key reloads the grid so the except-user count is
		// refreshed.
		fsp.setCloseCallBack(new CloseCallBack(this, "perm_exceptuser_edit"));

		fsp.setCustomParam("CustParam_OperationRuleObjId", operationRuleObjId);

		this.getView().showForm(fsp);

	}

	private void showApplyOrg(int pRowIndex) {
		// 还没有选择任何一行
		if (pRowIndex == -1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择一条规则。", "OperationRuleAssignPlugin_14", SYSTEM_TYPE, new Object[0]),
					2000);
			return;
		}

		// 判断当前行是否是启用状态，禁用状态的参数不允许修改
		Boolean isEnable = (Boolean) this.getModel().getValue(PROP_ENABLE, pRowIndex);
		if (!isEnable) {
			// 提示启用当前参数
			this.getView().showTipNotification(ResManager.loadKDString("请先启用当前参数。",
					"OperationRuleAssignPlugin_13", SYSTEM_TYPE, new Object[0]), 2000);
			return;
		}

		// 当前规则对象ID
		String operationRuleObjId = (String) this.getModel().getValue("operationruleobj_id", pRowIndex);

		// 弹出新页面，用于选择适用组织
		FormShowParameter fsp = new FormShowParameter();

		fsp.setFormId("perm_opruleobjorg_edit");
		fsp.getOpenStyle().setShowType(ShowType.Modal);

		// "perm_opruleobjorg_edit" is not among the keys closedCallBack reacts to, so closing this
		// dialog does not reload the grid.
		fsp.setCloseCallBack(new CloseCallBack(this, "perm_opruleobjorg_edit"));
		String opType = (String) this.getModel().getValue("operation_type", pRowIndex);

		// The node comes only from the tree selection, without the page-cache fallback that delete
		// and propertyChanged use, and it is expected to be an entity node.
		String treeNodeId = PermFormCommonUtil.getSelectedTreeNodeId(getView(), "operationrule_tree");
		String entityNum = getEntityNumFromNodeId(treeNodeId);
		String appId = getAppIdFromNodeId(treeNodeId);
		
		fsp.setCustomParam("CustParam_OperationRuleObjId", operationRuleObjId);
		fsp.setCustomParam("CustParam_OperationType", opType);
		fsp.setCustomParam("CustParam_EntityNum", entityNum);
		fsp.setCustomParam("CustParam_APPID", appId);
		this.getView().showForm(fsp);
	}

	/**
	 * 检查设置指定主管是否可用
	 * 
	 * @param pFocusRow
	 */
	private boolean checkDirectorShowable(int pFocusRow) {
		// 2. 当前规则参数是否是启用状态，未启用状态不可以设置指定主管。
		Boolean isEnable = (Boolean) this.getModel().getValue(PROP_ENABLE, pFocusRow);
		if (!isEnable) {
			// 提示启用当前参数
			this.getView().showTipNotification(ResManager.loadKDString("请先启用当前参数。",
					"OperationRuleAssignPlugin_13", SYSTEM_TYPE, new Object[0]), 2000);
			return false;
		}

		// 3. 对应的特殊数据规则中是否配置 “我的部门”等相关条件。只有配置了才能设置
		String operationRuleId = (String) this.getModel().getValue("operationrule_id", pFocusRow);

		DynamicObjectCollection doc = QueryServiceHelper.query(this.getClass().getName(), "perm_operationrule",
				"id, rule", new QFilter[] { new QFilter("id", "=", operationRuleId) }, null);

		if (null != doc && doc.size() >= 1) {
			DynamicObject dObj = doc.get(0);

			String rule = dObj.getString("rule");

			// 把转义字符替换回来
			rule = PermCommonUtil.replaceBackSlach(rule);

			if (!ifMyDept(rule)) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("当前参数未配置“我的部门”等相关条件，不能配置指定主管",
								"OperationRuleAssignPlugin_15", SYSTEM_TYPE, new Object[0]));
				return false;
			}
		}

		return true;
	}

	private Map<Integer, Boolean> getAllDirectorSpecifiable() {
		// Maps grid row index to whether that row's rule has a "my department" condition, using
		// one IN query for all rows. When a rule id appears on several rows, the last row's index
		// wins and the earlier rows get no entry, which updateOtherInfo reads as false. An empty
		// grid gives an empty map.
		Map<Integer, Boolean> result = new HashMap<>();

		List<String> allOpRuleId = null;
		int entryRowCount = getModel().getEntryRowCount("operationruleobj_list");

		if (entryRowCount > 0) {
			allOpRuleId = new ArrayList<>(entryRowCount);
			// ruleId -> index
			Map<String, Integer> opRuleIdIndexMap = new HashMap<String, Integer>(entryRowCount);

			for (int i = 0; i < entryRowCount; i++) {
				String opRuleId = (String) getModel().getValue("operationrule_id", i);
				allOpRuleId.add(opRuleId);

				opRuleIdIndexMap.put(opRuleId, i);
			}

			// 3. 对应的特殊数据规则中是否配置 “我的部门”等相关条件。只有配置了才能设置
			DynamicObjectCollection doc = QueryServiceHelper.query(this.getClass().getName(), "perm_operationrule",
					"id, rule", new QFilter[] { new QFilter("id", "in", allOpRuleId) }, null);

			if (null != doc && doc.size() > 0) {

				for (int i = 0; i < doc.size(); i++) {
					DynamicObject dObj = doc.get(i);

					// operation rule id
					String opRuleId = dObj.getString("id");

					String rule = dObj.getString("rule");
					// 把转义字符替换回来
					rule = PermCommonUtil.replaceBackSlach(rule);

					// Every returned id came from the grid, so the lookup is non-null for ids the
					// query returns.
					int index = opRuleIdIndexMap.get(opRuleId);

					if (ifMyDept(rule)) {
						result.put(index, true);
					} else {
						result.put(index, false);
					}
				}
			}

			return result;
		} else {
			return result;
		}
	}

	// 检查rule中是否包含“我的部门”这一子项目中的任何一项
	private boolean ifMyDept(String rule) {
		// Matches compareType 106 or 109 in the rule JSON text, written either as a quoted string
		// or as a number. For example, text containing "compareType":"109" returns true. This is a
		// text match, not a parse, so spacing such as "compareType": 106 is not matched.
		if (rule.contains("\"compareType\":\"106\"") || rule.contains("\"compareType\":\"109\"")
				|| rule.contains("\"compareType\":106") || rule.contains("\"compareType\":109")) {
			return true;
		}

		return false;
	}

	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Only the rule edit page (matched by prefix, since its key carries the node) and the
		// director, except-user and except-role dialogs reload the grid, always for the cached
		// focus node.
		super.closedCallBack(closedCallBackEvent);

		String actionId = closedCallBackEvent.getActionId();

		// 当前选中节点
		if (actionId.startsWith("perm_operationrule_edit") || "perm_director_edit".equals(actionId)
				|| "perm_exceptuser_edit".equals(actionId) || "perm_exceptrole_edit".equals(actionId)) {

			String focusNodeId = this.getPageCache().get("pageCache_FocusNodeId");

			this.refreshList(focusNodeId);
		}
	}

	// 获取所有的规则对象的信息，在“我的部门”上才配指定主管
	private Map<String, Boolean> getRuleObjIdInfoMap(Set<String> ruleObjIdSet) {
		// Keyed by rule-object id, with true or false for a "my department" condition. Objects
		// whose rule is missing from the left join, or whose rule text is empty, get no entry, and
		// refreshList then leaves their director cell blank.
		Map<String, Boolean> myDeptMap = new HashMap<>(8);

		StringBuilder sb = new StringBuilder();
		sb.append("select b.fid ruleId, a.fid objId, b.frule ");
		sb.append(" from t_perm_operationruleobj a ");
		sb.append(" left join t_perm_operationrule b on b.fid = a.foperationruleid ");
		sb.append(" where 1=1 ");

		if (null != ruleObjIdSet && !ruleObjIdSet.isEmpty()) {
			// With ids {a,b}, the clause becomes " and a.fid in('a','b')". An empty or null set
			// adds no clause and reads every rule object.
			String ruleObjIdStrSet = String.join("','", ruleObjIdSet);
			sb.append(" and a.fid in('").append(ruleObjIdStrSet).append("')");
		}

		DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.basedata, sb.toString());
		while (ds.hasNext()) {
			Row row = ds.next();
			String ruleId = row.getString("ruleId");
			String objId = row.getString("objId");
			String frule = row.getString("frule");

			// 规则为空表示还没有具体配置，不记录
			if (StringUtils.isEmpty(ruleId) || StringUtils.isEmpty(frule)) {
				continue;
			}

			frule = PermCommonUtil.replaceBackSlach(frule);
			if (ifMyDept(frule)) {
				myDeptMap.put(objId, true);
			} else {
				myDeptMap.put(objId, false);
			}
		}
		return myDeptMap;
	}

	private Map<String, Integer> getEveryObjIdNumMap(String tableName, String countName, Set<String> ruleObjIdSet) {
		// Counts rows per rule-object id in the given table. "fdirectorid" counts only rows with a
		// non-null director id, while "*" counts every row. Ids with no rows are absent, and
		// refreshList reads absence as zero. Like the method above, an empty id set adds no
		// filter.
		StringBuilder sb = new StringBuilder();
		sb.append("select count(").append(countName).append(") num ").append(", foperationruleobjid ");
		sb.append(" from ").append(tableName);
		sb.append(" where 1=1 ");
		if (null != ruleObjIdSet && !ruleObjIdSet.isEmpty()) {
			String ruleObjIdStrSet = String.join("','", ruleObjIdSet);
			sb.append(" and foperationruleobjid in('").append(ruleObjIdStrSet).append("')");
		}
		sb.append(" group by foperationruleobjid ");

		Map<String, Integer> map = new HashMap<>(8);
		DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.basedata, sb.toString());
		while (ds.hasNext()) {
			Row row = ds.next();
			String foperationruleobjid = row.getString("foperationruleobjid");
			Integer num = row.getInteger("num");

			map.put(foperationruleobjid, num);
		}

		return map;
	}

	private void updateOtherInfo() {
		// Second pass over the grid after refreshList's bulk load. Each row runs up to four
		// separate count queries, and the texts written here replace the ones from the first pass.
		Map<Integer, Boolean> directorSpecifiable = this.getAllDirectorSpecifiable();

		DynamicObjectCollection doc = getModel().getEntryEntity("operationruleobj_list");
		int listSize = doc.size();
		for (int i = 0; i < listSize; i++) {
			DynamicObject dObj = doc.get(i);
			String operationRuleObjId = dObj.getString("operationruleobj_id");

			// Director counts use distinct director values and are written only for rows flagged
			// by getAllDirectorSpecifiable. Other rows keep whatever text refreshList put there.
			if (Boolean.TRUE.equals(directorSpecifiable.get(i))) {
				// 查看当前规则对象ID下，指定主管的个数
				DynamicObjectCollection queryDirectorResult = QueryServiceHelper.query(this.getClass().getName(),
						"perm_director", "count(distinct director) count",
						new QFilter[] { new QFilter("operationruleobj", "=", operationRuleObjId) }, "");

				if (null != queryDirectorResult && queryDirectorResult.size() > 0) {
					DynamicObject result = queryDirectorResult.get(0);
					int directorCount = result.getInt(0);
					if (directorCount != 0) {
						this.getModel().setValue("director", DIRECTOR_ENABLE() + "（" + directorCount + "）", i);
					} else {
						this.getModel().setValue("director", DIRECTOR_UNABLE(), i);
					}
				} else {
					this.getModel().setValue("director", DIRECTOR_UNABLE(), i);
				}
			}

			// 排除用户 的个数
			if (StringUtils.isEmpty(operationRuleObjId)) {
				this.getModel().setValue("exceptuser", EXCUSER_UNABLE(), i);
				this.getModel().setValue("exceptrole", EXCROLE_UNABLE(), i);
			} else {
				// 查看当前规则对象ID下，排除用户 的个数
				DynamicObjectCollection queryExcUserResult = QueryServiceHelper.query(this.getClass().getName(),
						"perm_exceptuser", SQL_COUNT,
						new QFilter[] { new QFilter("operationruleobj", "=", operationRuleObjId) }, "");

				DynamicObjectCollection queryExcUserGroupResult = QueryServiceHelper.query(this.getClass().getName(),
						"perm_exceptusrgrp", SQL_COUNT,
						new QFilter[] { new QFilter("operationruleobj", "=", operationRuleObjId) }, "");
				if (CollectionUtils.isEmpty(queryExcUserResult) && CollectionUtils.isEmpty(queryExcUserGroupResult)) {
					this.getModel().setValue("exceptuser", EXCUSER_UNABLE(), i);
				} else {
					DynamicObject result = queryExcUserResult.get(0);
					int excUserCount = result.getInt(0);
					DynamicObject result2 = queryExcUserGroupResult.get(0);
					int excUserGroupCount = result2.getInt(0);

					if (excUserCount == 0 && excUserGroupCount == 0) {
						this.getModel().setValue("exceptuser", EXCUSER_UNABLE(), i);
					} else {
						this.getModel().setValue("exceptuser", EXCUSER_ENABLE() + "（" + excUserCount + "）", i);
					}
				}

				// 查看当前规则对象ID下，排除角色的个数
				DynamicObjectCollection queryExcRoleResult = QueryServiceHelper.query(this.getClass().getName(),
						"perm_exceptrole", "count(*) count",
						new QFilter[] { new QFilter("operationruleobj", "=", operationRuleObjId) }, "");

				if (null != queryExcRoleResult && queryExcRoleResult.size() > 0) {
					DynamicObject result = queryExcRoleResult.get(0);
					int excRoleCount = result.getInt(0);
					if (excRoleCount != 0) {
						this.getModel().setValue("exceptrole", EXCROLE_ENABLE() + "（" + excRoleCount + "）", i);
					} else {
						this.getModel().setValue("exceptrole", EXCROLE_UNABLE(), i);
					}
				} else {
					this.getModel().setValue("exceptrole", EXCROLE_UNABLE(), i);
				}
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// The new button is hidden unless the current user holds this specific permission item on
		// the form "perm_operationruleassign". The app is the one the form was opened with, or
		// "unit" when that is empty.
		boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
				StringUtils.isEmpty(getView().getFormShowParameter().getAppId()) ? "unit" : getView().getFormShowParameter().getAppId(),
				"perm_operationruleassign", "47156aff000000ac");
		if (!hasPerm) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "baritem_new_operationrule" });
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Runs when the page's data is first created. It caches the apps the admin may manage,
		// disables the director and except-user items until rows exist, and builds the tree
		// without numbers.
		this.loadSomeInfoToPageCache();

		this.getView().setEnable(Boolean.FALSE, new String[] { "baritem_specifydirector" });
		this.getView().setEnable(Boolean.FALSE, new String[] { "baritem_exceptuser" });

		this.refreshAllBillTree(false);
	}

	private void loadSomeInfoToPageCache() {
		// 当前管理员可以管理的应用
		Long adminUserId = Long.valueOf(RequestContext.get().getUserId());
		// Nothing is cached when the admin manages no apps. Otherwise the list is widened by
		// PermCommonUtil.getExtAppByAppId and stored as JSON under "pageCache_adminChargeApp".
		List<String> adminChargeApps = PermissionServiceHelper.getAdminChargeApps(adminUserId);
		if (!CollectionUtils.isEmpty(adminChargeApps)) {
			adminChargeApps = PermCommonUtil.getExtAppByAppId(adminChargeApps);
			this.getPageCache().put("pageCache_adminChargeApp", SerializationUtils.toJsonString(adminChargeApps));
		}
	}

	private List<Map<String, Object>> queryOpRuleObjInfo(String entityNum, String appId, boolean isPublic) {
		// Returns one map per grid row, with keys matching the grid columns. Under an entity node,
		// rules come from a left join of rules with this entity's rule objects, so rules never
		// enabled here still appear, with a null object id and enable false. Under other nodes
		// only public rules are read, without a join.
		final String ruleId = "ruleId";
		final String ruleObjId = "ruleObjId";

		// 采用别名避免字段重复
		StringBuilder sbOpRuleSelField = new StringBuilder();
		sbOpRuleSelField.append("id").append(' ').append(ruleId).append(", ").append(PROP_NAMNE).append(", ")
				.append("operation_key, ").append("operation_type").append(", ").append(PROP_ISPUBLIC).append(", ")
				.append(PROP_ISPRESET).append(", ").append("rule");

		String opRuleSelField = sbOpRuleSelField.toString();
		// Both tables have an "id" column, so each gets an alias. Splitting "id ruleId, name, ..."
		// on commas gives ["id ruleId","name",...], and element 0 is then replaced by "ruleId" so
		// the join's select lists use the alias name.
		String[] operationRuleSelArray = opRuleSelField.split("\\s*[,]\\s*");
		operationRuleSelArray[0] =ruleId;

		StringBuilder sbOpRuleObjSelField = new StringBuilder();
		sbOpRuleObjSelField.append("id").append(' ').append(ruleObjId).append(", ").append("operationrule.id").append(", ")
				.append("entitytype.id").append(", ").append("objenabled");

		String opRuleObjSelField = sbOpRuleObjSelField.toString();
		String[] opRuleObjSelArray = opRuleObjSelField.split("\\s*[,]\\s*");
		opRuleObjSelArray[0] =ruleObjId;

		// 操作显示名称map: bos_billtpl 单据操作
		Map<String, String> templateOpInfoMap = OperationHelper.getOperationInfoMap("bos_billtpl");
		// 操作显示名称map: type -> name
		Map<String, String> curEntityOpInfoMap = OperationHelper.getOperationTypeInfoMap(entityNum);
		// key -> name
		Map<String, String> operationKeyMap = OperationHelper.getOperationInfoMap(entityNum);
		boolean existNoOperationRule = false;

		ORM orm = ORM.create();
		DataSet opRuleDataSet = null;
		DataSet opRuleObjDataSet = null;
		DataSet resultDataSet = null;
		try {
			QFilter[] filterArr = null;
			if (isPublic) {
				filterArr = new QFilter[] { new QFilter(PROP_ISPUBLIC, "=", "1") };
			} else {
				// Rules owned by this entity in this app, or any public rule. The rule objects are
				// filtered separately by the same entity and app before the join.
				filterArr = new QFilter[] {
						new QFilter("entitytype", "=", entityNum).and(new QFilter("bizapp", "=", appId))
								.or(new QFilter(PROP_ISPUBLIC, "=", "1")) };
			}
			opRuleDataSet = orm.queryDataSet(this.getClass().getName(), "perm_operationrule", opRuleSelField,
					filterArr);
			// Only the public-only call passes nulls here. Its rows have no rule-object fields, so
			// the loop below for that case reads only rule fields.
			if (entityNum == null&&appId==null&&isPublic) {
                resultDataSet = opRuleDataSet;
            } else {
                opRuleObjDataSet = orm.queryDataSet(this.getClass().getName(), "perm_operationruleobj", opRuleObjSelField,
                        new QFilter[] { new QFilter("entitytype.id", "=", entityNum), new QFilter("bizapp", "=", appId) });
                resultDataSet = opRuleDataSet.join(opRuleObjDataSet, JoinType.LEFT).on(ruleId, "operationrule.id")
                        .select(operationRuleSelArray, opRuleObjSelArray).finish();
            }

			List<Map<String, Object>> result = new ArrayList<>();

			Iterator<Row> resultIter = resultDataSet.iterator();

			String ispreset = null;
			String ispublic = null;
			Set<String> fieldKeys=null;
			// Public list: the operation name comes from the template form's names by operation
			// type, and is replaced by the name for the operation key when a key is set.
			if (entityNum == null) {

				while (resultIter.hasNext()) {
					Row row = resultIter.next();
					String opRuleId = row.getString(ruleId);
					String opRuleName = row.getString(PROP_NAMNE);
					// 操作类型
					String opType = row.getString("operation_type");
					String opKey = row.getString("operation_key");
					ispublic = row.getString(PROP_ISPUBLIC);
					ispreset = row.getString(PROP_ISPRESET);
					String opName = "";
					opName = templateOpInfoMap.get(opType);
					if (StringUtils.isNotEmpty(opKey) && operationKeyMap != null) {
						opName = operationKeyMap.get(opKey);
					}
					Map<String, Object> oneOfResult = new HashMap<>();
					oneOfResult.put("id", opRuleId);
					oneOfResult.put("operation", opName);
					oneOfResult.put(PROP_NAMNE, opRuleName);
					oneOfResult.put("operation_type", opType);
					oneOfResult.put(PROP_ISPUBLIC, ispublic);
					oneOfResult.put("operation_key", opKey);
					oneOfResult.put(PROP_ISPRESET, ispreset);
					result.add(oneOfResult);
				}
				return result;
			}

			MainEntityType entityTypeInfo = EntityMetadataCache.getDataEntityType(entityNum);
			// The entity's field keys decide below whether a disabled rule still fits this entity.
			fieldKeys = entityTypeInfo.getAllFields().keySet();
			while (resultIter.hasNext()) {
				Row row = resultIter.next();
				String opRuleId = row.getString(ruleId);
				// A rule with no object for this entity has null here, and it is treated as
				// disabled.
				Boolean opObjEnable = (Boolean) row.get("objenabled");
				if (opObjEnable == null) {
					opObjEnable = false;
				}
				if (entityNum != null) {
					String rule = row.getString("rule");
					rule = PermCommonUtil.replaceBackSlach(rule);
					JSONObject jsonObj = JSONObject.parseObject(rule);
					JSONArray jsonArray = jsonObj.getJSONArray("filterRow");
					boolean pass = true;
					// For disabled rows, each filter field is reduced to its part before the first
					// '.', for example "org.name" -> "org". The rule is left out when any such
					// part is not a field of the entity. Enabled rows are kept regardless, so a
					// rule already in use stays visible.
					for (int i = 0; i < jsonArray.size(); i++) {
						JSONObject filterRow = jsonArray.getObject(i, JSONObject.class);
						String fieldName = filterRow.getString("fieldName");
						if (fieldName.contains(".")) {
							fieldName = fieldName.substring(0, fieldName.indexOf('.'));
						}
						if (!opObjEnable && !fieldKeys.contains(fieldName)) {
							pass = false;
							break;
						}
					}
					if (!pass) {
						continue;
					}
				}
				String opRuleObjId = row.getString(ruleObjId);
				String opRuleName = row.getString(PROP_NAMNE);
				String opType = row.getString("operation_type");
				String opKey = row.getString("operation_key");

				ispublic = row.getString(PROP_ISPUBLIC);
				ispreset = row.getString(PROP_ISPRESET);

				// A public rule whose operation type this entity lacks is hidden unless it is
				// enabled here. Any other rule with an unknown type stays, and a single tip is
				// shown after the loop.
				if (curEntityOpInfoMap.get(opType) == null && "1".equals(ispublic) && !opObjEnable) {
					continue;
				}
				if (curEntityOpInfoMap.get(opType) == null) {
					existNoOperationRule = true;
				}

				String opName = "";
				// Public rules use the template form's operation names, and entity rules use this
				// entity's own names cached in the page. A non-empty operation key overrides both.
				if ("1".equals(ispublic)) {
					opName = templateOpInfoMap.get(opType);
				} else {
					opName = getOperationName(entityNum, opType);
				}
				if (StringUtils.isNotEmpty(opKey) && operationKeyMap != null) {
					opName = operationKeyMap.get(opKey);
				}
				Map<String, Object> oneOfResult = new HashMap<>();
				oneOfResult.put("operationruleobj_id", opRuleObjId);
				oneOfResult.put("id", opRuleId);
				oneOfResult.put("operation", opName);
				oneOfResult.put(PROP_NAMNE, opRuleName);
				oneOfResult.put("operation_type", opType);
				oneOfResult.put("objenabled", opObjEnable);
				oneOfResult.put(PROP_ISPUBLIC, ispublic);
				oneOfResult.put("operation_key", opKey);
				oneOfResult.put(PROP_ISPRESET, ispreset);

				// objenabled 为空时默认按禁用处理
				opObjEnable = (Boolean) oneOfResult.get("objenabled");
				if (opObjEnable == null) {
					opObjEnable = false;
					oneOfResult.put("objenabled", opObjEnable);
				}

				result.add(oneOfResult);
			}

			if (existNoOperationRule) {
				this.getView()
						.showTipNotification(ResManager
								.loadKDString(
										"已被删除的操作或非实体操作存在历史规则，注意操作字段为空的数据，请及时删除或禁用。",
										"OperationRuleAssignPlugin_16", SYSTEM_TYPE, new Object[0]));
			}

			return result;
		} finally {
			// Closes all the datasets on every exit path, including the early return for the
			// public list.
			PermCommonUtil.closeDataSet(new DataSet[] { opRuleDataSet, opRuleObjDataSet, resultDataSet });
		}
	}

	private String getOperationName(String entityNumber, String opType) {
		// Names are cached per entity as JSON under "cacheOperationNameType_<entity>". The first
		// call loads them, and a type missing from the cache causes one reload that is merged into
		// it. A type still unknown after the reload returns null.
		String opNameJson = getPageCache().get("cacheOperationNameType_" + entityNumber);

		if (StringUtils.isEmpty(opNameJson)) {
			// 说明是第一次加载，先加载一次
			initOpInfoCache(entityNumber);
			opNameJson = getPageCache().get("cacheOperationNameType_" + entityNumber);
		}

		JSONObject opNameMap = JSONObject.parseObject(opNameJson);

		String opName = opNameMap.getString(opType);

		if (StringUtils.isEmpty(opName)) {
			updateOpInfoCache(opNameMap, entityNumber);
			opName = opNameMap.getString(opType);
		}

		return opName;
	}

	private void initOpInfoCache(String entityNumber) {
		JSONObject opInfoJsonMap = new JSONObject();
		updateOpInfoCache(opInfoJsonMap, entityNumber);
	}

	private void updateOpInfoCache(JSONObject opInfoMap, String entityNumber) {
		// putAll keeps cached names and overwrites them with fresh ones, and the merged map is
		// written back to the page cache.
		Map<String, String> newOperationInfoMap = OperationHelper.getOperationTypeInfoMap(entityNumber);
		opInfoMap.putAll(newOperationInfoMap);

		this.getPageCache().put("cacheOperationNameType_" + entityNumber, opInfoMap.toJSONString());
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first entry of the change set is handled, so one change event toggles one row.
		ChangeData changeData = e.getChangeSet()[0];
		int rowIndex = e.getChangeSet()[0].getRowIndex();

		String propName = e.getProperty().getName();
		if (PROP_ENABLE.equals(propName)) {
			Boolean newEnable = (Boolean) changeData.getNewValue();

			// Compares against the cached "data_status_<row>" and skips values that match it. This
			// also stops the reverting setValue calls below from running the save. For example, a
			// failed enable sets false, the second event sees false equal to the cached "false",
			// and it returns.
			boolean hasEnableChanged = this.hasEnableChanged(rowIndex, newEnable);
			if (!hasEnableChanged) {
				return;
			}

			String treeNodeId = PermFormCommonUtil.getSelectedTreeNodeId(getView(), "operationrule_tree");
			if (StringUtils.isEmpty(treeNodeId)) {
				treeNodeId = this.getPageCache().get("pageCache_FocusNodeId");
			}
			// 选择对象的实体编号
			String entityNum = getEntityNumFromNodeId(treeNodeId);

			String appId = getAppIdFromNodeId(treeNodeId);

			// 操作对象id
			String opObjId = (String) this.getModel().getValue("operationruleobj_id", rowIndex);
			String opRuleId = (String) this.getModel().getValue("operationrule_id", rowIndex);
			String opType = (String) this.getModel().getValue("operation_type", rowIndex);
			String opKey = (String) this.getModel().getValue("operation_key", rowIndex);

			// 1. 首先要判断相同的操作规则在启用状态下是否已经存在对象上，如果已经存在，就不可以进行启用。
			if (newEnable && PermCommonUtil.existsDuplicateOpRulObjEnable(opObjId, null, opKey, entityNum, appId)) {
				this.getModel().setValue(PROP_ENABLE, false, rowIndex);
				this.getView().showMessage(ResManager.loadKDString("已经启用了同种“操作代码”的特殊数据权限",
						"OperationRuleAssignPlugin_17", SYSTEM_TYPE, new Object[0]));
				return;
			}

			// 2. 检查当前规则中所包含的字段，当前业实体中是否还存在，如果都存在则允许启用，如果不存在则不可以启用。
			if (newEnable) {
				// Enabling is also refused when any filter field of the rule no longer exists on
				// the entity, checked by the same first-segment test as in queryOpRuleObjInfo.
				boolean isP = this.ifExistNotProperFieldInRule(opRuleId, entityNum);
				if (isP) {
					this.getModel().setValue(PROP_ENABLE, false, rowIndex);
					this.getView()
							.showMessage(ResManager.loadKDString("当前规则配置中包含当前实体不存在的字段，不允许启用",
									"OperationRuleAssignPlugin_18", SYSTEM_TYPE, new Object[0]));
					return;
				}
			}

			// 3. 操作日志
			String langStr = RequestContext.get().getLang().name();
			String preData = "";
			PermLogBusiType permLogBusiType = null;
			boolean enablePermLog = PermCommonUtil.isEnablePermLog();
			if (enablePermLog) {
				permLogBusiType = newEnable ? PermLogService.getPermLogBusiType("opr_enable")
						: PermLogService.getPermLogBusiType("opr_disable");
			}
			if (enablePermLog) {
				// The "before" image is captured ahead of saveOperationRuleObj so the log shows
				// the state prior to the toggle.
				preData = OprLogHelper.oprEventImage(opRuleId, langStr, false, permLogBusiType, appId, entityNum, null);
			}
			// 保存或更新
			this.saveOperationRuleObj(opObjId, opRuleId, opType, entityNum, appId, newEnable, rowIndex);
			if (enablePermLog) {
				String opRuleName = (String) this.getModel().getValue(PROP_NAMNE, rowIndex);
				String afterData = OprLogHelper.oprEventImage(opRuleId, langStr, true, permLogBusiType, appId, entityNum,
						preData);
				String opbtn = !newEnable ? ConstantsHelper.getDisable()
						: newEnable ? ConstantsHelper.getEnable() : ConstantsHelper.getDel();
				this.oprEvent2PermLogList(PROP_ENABLE, opbtn, appId, Collections.singletonList(opRuleId),
						Collections.singletonList(opRuleName), Collections.singletonList(preData),
						Collections.singletonList(afterData), permLogBusiType);
			}
		} else if ("shownum".equals(propName)) {
			boolean isShowNum = (boolean) this.getModel().getValue("shownum");
			// Rebuilding the tree resets any filter, so the search text is cleared to match it.
			this.refreshAllBillTree(isShowNum);
			// 清除搜索框内容
			Search search = (Search) this.getControl("searchap");
			search.setSearchKey("");
		}
	}

	private void oprEvent2PermLogList(String op, String opbtn, String selectAppId, List<String> opItemIdList,
			List<String> opItemNameList, List<String> preDataList, List<String> afterDataList,
			PermLogBusiType permLogBusiType) {
		// Writes one log entry per item, pairing the four lists by index, so they must all be the
		// same length. Any exception is logged and swallowed, so a logging failure never undoes
		// the change it describes.
		try {
			String formNum = this.getModel().getDataEntityType().getName();
			String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
			// The cloud id comes from the app the form was opened with (or the form's own app when
			// none was given), while "app_id" always records the form's own app.
			String appId = StringUtils.isEmpty(getView().getFormShowParameter().getAppId()) ? appIdByFormNum
					: getView().getFormShowParameter().getAppId();
			String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
			int size = opItemIdList.size();
			List<Map<String, Object>> list = new ArrayList<>(size);
			for (int i = 0; i < size; i++) {
				String opItemId = opItemIdList.get(i);
				String opItemName = opItemNameList.get(i);
				String preData = preDataList.get(i);
				String afterData = afterDataList.get(i);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("number", PermLogUtil.getPermLogFnumber());
				map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
				map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
				map.put("cloud_id", cloudId);
				map.put("app_id", appIdByFormNum);
				map.put("form_identity", formNum);
				map.put("op", op);
				map.put("opbtn", opbtn);
				map.put("interface_method",
						"kd.bos.permission.formplugin.OperationRuleAssignPlugin.oprEvent2PermLogList");
				map.put("op_item_id", opItemId);
				map.put("op_item_name", opItemName);
				map.put("pre_data", preData);
				map.put("after_data", afterData);
				map.put("op_desc",
						kd.bos.permission.log.helper.ConstantsHelper.getOprAffectUserDesc(selectAppId, permLogBusiType));
				list.add(map);
			}
			BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);

			BDLogHelper.addBDLog(info);
		} catch (Exception e) {
			logger.error(
					"OperationRuleAssignPlugin.oprEvent2PermLogList error, opItemIdList:{}, opItemNameList:{}",
					opItemIdList, opItemNameList, e);
		}
	}

	private boolean hasEnableChanged(int rowIndex, Boolean newEnable) {
		// A missing cache entry parses as false. Enabling then counts as a change, and disabling
		// does not, so a first-time disable of an uncached row is ignored.
		String oldStatus = this.getPageCache().get(DATA_STATUS_PRE + rowIndex);
		if (newEnable.booleanValue() == Boolean.parseBoolean(oldStatus)) {
			return false;
		}
		return true;
	}

	// 检查当前规则中调用的字段在目标实体中是否存在，如果不存在就不可以启用
	private boolean ifExistNotProperFieldInRule(String opRuleId, String entityNum) {
		// Returns true as soon as one filter field of the rule, cut at its first '.', is not a
		// field of the entity. It returns false when all fields exist or the rule is not found.
		List<QFilter> filterList = new ArrayList<>();
		filterList.add(new QFilter("id", "=", opRuleId));

		// 目标实体的所有字段信息
		MainEntityType entityTypeInfo = EntityMetadataCache.getDataEntityType(entityNum);
		Set<String> fieldKeys = entityTypeInfo.getAllFields().keySet();

		try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(
				OperationRuleAssignPlugin.class.getName() + "_ifExistNotProperFieldInRule", "perm_operationrule",
				"rule", filterList.toArray(new QFilter[0]), null)) {
			while (queryDataSet.hasNext()) {
				Row row = queryDataSet.next();

				String rule = row.getString("rule");
				rule = PermCommonUtil.replaceBackSlach(rule);

				JSONObject jsonObj = JSONObject.parseObject(rule);
				JSONArray jsonArray = jsonObj.getJSONArray("filterRow");
				// 遍历当前字段，查看是否在实体中存在该字段
				for (int i = 0; i < jsonArray.size(); i++) {
					JSONObject filterRow = jsonArray.getObject(i, JSONObject.class);

					String fieldName = filterRow.getString("fieldName");
					// 如果有点号，取前面的部分
					if (fieldName.contains(".")) {
						fieldName = fieldName.substring(0, fieldName.indexOf('.'));
					}
					if (!fieldKeys.contains(fieldName)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	private void saveOperationRuleObj(String opObjId, String opRuleId, String opType, String entityTypeId, String appId, Boolean newEnable,
			int rowIndex) {
		// Without a rule id there is nothing to bind, so nothing is saved or shown.
		if (StringUtils.isEmpty(opRuleId)) {
			return;
		}

		ORM orm = ORM.create();
		DynamicObject opObj = null;
		// A row with no rule-object id is the first enable of this rule on this entity, so a new
		// object is built with a fresh id.
		if (StringUtils.isEmpty(opObjId)) {
			opObj = BusinessDataServiceHelper.newDynamicObject("perm_operationruleobj");
			// 如果不存在，则生成一个新的ID
			opObjId = orm.genStringId("perm_operationruleobj");
			opObj.set("id", opObjId);
			opObj.set("operationrule", opRuleId);

			opObj.set("entitytype", entityTypeId);

			opObj.set("objenabled", newEnable);
			opObj.set("bizapp", appId);

			// 只有在新增时，新生成的对象指定为禁用状态才不做保存
			if (false == newEnable) {
				return;
			}
		} else {
			opObj = BusinessDataServiceHelper.loadSingle(opObjId, "perm_operationruleobj");
			opObj.set("objenabled", newEnable);
		}

		SaveServiceHelper.save(opObj.getDataEntityType(), new Object[] { opObj });

		if (newEnable) {
			this.getView().showSuccessNotification(
					ResManager.loadKDString("启用成功。", "OperationRuleAssignPlugin_19", SYSTEM_TYPE, new Object[0]));
		} else {
			this.getView().showSuccessNotification(
					ResManager.loadKDString("禁用成功。", "OperationRuleAssignPlugin_20", SYSTEM_TYPE, new Object[0]));
		}        
		
		// 记录列表页当前状态
		this.getPageCache().put(DATA_STATUS_PRE + rowIndex, newEnable.toString());
		// 绑定改动的列表中行对应的规则对象id
		this.getModel().setValue("operationruleobj_id", opObjId, rowIndex);

		// Both permission caches are cleared after every save, so the change takes effect without
		// waiting for cache expiry.
		CacheMrg.clearCache(CacheMrg.getType4OperationRule());
		CacheMrg.clearCache(CacheMrg.getType4OperationRuleObj());

		// When change notices are on, the distinct user ids of all sessions in the current account
		// are collected and passed, with an app -> entity map such as {appX: billA}, to
		// FormConfigFactory.cancelShowFormDataRights. Failures are logged and do not undo the
		// save.
		if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
			try {
				List<Map<String,String>> entityIds = new ArrayList<>(1);
				Map<String,String> map = new HashMap<>(1);
				map.put(appId,entityTypeId);
				logger.info("[OperationRuleAssignPlugin.saveOperationRuleObj] 传入权限变更通知的参数为：appId=" + appId + " entityNum=" + entityTypeId);
				entityIds.add(map);
				List<SessionInfo> sessionIds = SessionQuery.getUserSessions(RequestContext.get().getAccountId());
				logger.info("[OperationRuleAssignPlugin.saveOperationRuleObj] userSessions.size()=" + sessionIds.size());
				Set<Long> userIdSet = new HashSet<>(128);
				for (SessionInfo sessionInfo : sessionIds) {
					Long userId = Long.parseLong(sessionInfo.getUserId());
					userIdSet.add(userId);
				}
				logger.info("[OperationRuleAssignPlugin.saveOperationRuleObj] 权限变更通知传入用户id数=" + userIdSet.size());
				logger.info("[OperationRuleAssignPlugin.saveOperationRuleObj] 权限变更通知传入用户id:" + userIdSet);
				FormConfigFactory.cancelShowFormDataRights(new ArrayList<>(userIdSet), entityIds);
			} catch (Exception e) {
				logger.error("[OperationRuleAssignPlugin.saveOperationRuleObj]清除领域缓存异常", e);
			}
		}

	}

	private void refreshAllBillTree(boolean isShowNum) {
		// All nodes are removed before the new tree is added, so a rebuild never leaves
		// duplicates. The serialized tree is kept under "pageCache_allBillTree".
		TreeView tree = (TreeView) this.getView().getControl("operationrule_tree");
		tree.deleteAllNodes();

		TreeNode allBillTree = this.allBillTreeUtil.initTree(true, isShowNum);
		this.getPageCache().put("pageCache_allBillTree", SerializationUtils.toJsonString(allBillTree));

		tree.addNode(allBillTree);
		tree.focusNode(allBillTree);
		// Focusing the root and issuing treeNodeClick for it sets the toolbar and the grid to the
		// root node's state after each rebuild.
		tree.treeNodeClick("", allBillTree.getId());
	}
}
