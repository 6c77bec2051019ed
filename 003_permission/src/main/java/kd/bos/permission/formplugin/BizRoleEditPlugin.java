/*
 * Edits a business role record: its common roles, its organisations or other dimension objects,
 * and its granted and forbidden function-permission trees, all saved to the perm_bizrole entity.
 * On load or on new data, the page cache and full permission trees are prepared first, then the
 * stored role is read by id into the entry grids and trees. After a successful "save" operation,
 * saveBizRole rebuilds the entity from the grids and trees inside a transaction, replaces the old
 * record under the same id, and refreshes licence groups and caches for assigned users before the
 * data is reloaded. F7 listeners hide roles and orgs already listed, and preOpenForm turns away
 * users who are neither super users nor admin users.
 */
package kd.bos.permission.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

@Deprecated
public class BizRoleEditPlugin extends BusiRoleEditPlugin implements preOpenPermFormCheck{

	protected static final boolean isNewBizRoleForm = false;
	/**
	 * Model field that receives the business role id after loading or saving.
	 */
	public static final String BIZROLEID = "bizroleid";
	private static Log logger = LogFactory.getLog(BizRoleEditPlugin.class);
	/**
	 * Entity number used to load, delete and save the role, and as the object key for every log
	 * entry written here.
	 */
	public static final String BIZOBJID = "perm_bizrole";

	/**
	 * Adds exclusion filters to the role and org F7 pickers so rows already in the grids are not
	 * offered again.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		MulBasedataEdit roleHelp = (MulBasedataEdit) this.getView().getControl("rolef7");
		// The ids are collected once, when listeners are registered, and the same lists are read
		// by every later opening of the pickers.
		List<Object> roleIdList = new ArrayList<>(10);
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("role_entry");
		EntryData entryData = entryGrid.getEntryData();
		DynamicObject[] roles = entryData.getDataEntitys();
		for (DynamicObject role : roles) {
			roleIdList.add(role.get("role_visible_id"));
		}
		MulBasedataEdit orgHelp = (MulBasedataEdit) this.getView().getControl("orgf7");
		List<Object> orgIdList = new ArrayList<>(10);
		EntryGrid eg = (EntryGrid) this.getView().getControl("org_entry");
		EntryData ed = eg.getEntryData();
		DynamicObject[] orgs = ed.getDataEntitys();
		for (DynamicObject org : orgs) {
			orgIdList.add(org.get("org_visible_id"));
		}
		roleHelp.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent evt) {		
				// Passes this form's custom parameters on to the picker so the selection list
				// opens in the same context.
				evt.getFormShowParameter().setCustomParams(BizRoleEditPlugin.this.getView().getFormShowParameter().getCustomParams());
				evt.getCustomQFilters().add(
						new QFilter("id", "not in", roleIdList));
				List<QFilter> filterList=new ArrayList<>();
				// A cached serialized QFilter takes precedence: when present it becomes the list
				// filter and the cached id list is not read.
				String roleQFilterCache = BizRoleEditPlugin.this.getPageCache().get("CustomQFilter_RoleIds");
				if (StringUtils.isNotEmpty(roleQFilterCache)) {
					QFilter roleQFilter=QFilter.fromSerializedString(roleQFilterCache);
					filterList.add(roleQFilter);
					((ListShowParameter)evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(filterList,null));
					return;
				}

				else {
					// Fallback: a JSON list of role ids restricts the list to those ids; for
					// example ["101","102"] gives the filter id in (101, 102). If neither cache
					// entry is set, only the "not in" filter added above applies.
					String customRoleIds = BizRoleEditPlugin.this.getPageCache().get("CustomFilter_RoleIds");
					if (StringUtils.isNotEmpty(customRoleIds)) {
						List<String> strRoleIdList = (List<String>) SerializationUtils.fromJsonString(customRoleIds, List.class);
						if (!CollectionUtils.isEmpty(strRoleIdList)) {
							QFilter roleFilter = new QFilter("id", "in", strRoleIdList);
							filterList.add(roleFilter);
							((ListShowParameter)evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(filterList,null));
							return;
						}
					}
				}
			}
		});
		// Org picker gets only the exclusion of orgs already in org_entry, with no page-cache
		// overrides.
		orgHelp.addBeforeF7SelectListener(beforeF7SelectEvent -> beforeF7SelectEvent.getCustomQFilters().add(
				new QFilter("id", "not in", orgIdList)));
	}

	/**
	 * Initialises the four permission-tree utilities and attaches the toolbar, tab, button, grid
	 * and org-picker handlers defined below.
	 */
	private void addListener(){
		this.allFuncPermTreeUtil.initListener();
		this.funcPermTreeUtil.initListener();
		this.disAllFuncPermTreeUtil.initListener();
		this.disFuncPermTreeUtil.initListener();
		Toolbar mainToolBar = (Toolbar) getControl("tbmain");
		mainToolBar.addItemClickListener(new ItemClickListener() {
			public void itemClick(ItemClickEvent evt) {
				String itemKey = evt.getItemKey();
				if ("baritem_assignuser".equals(itemKey)) {
					showAssignUserForm("baritem_assignuser");
				}
			}
		});
		Tab tab = (Tab) getControl("tabcontrol");
		tab.addItemClickListener(new ItemClickListener() {
			public void itemClick(ItemClickEvent evt) {
				String itemKey = evt.getItemKey();
				String operationKey = evt.getOperationKey();
				// The add-role action clears rolef7 in init mode before opening the picker, so the
				// reset is not processed as a selection and only the new picks reach
				// propertyChanged.
				if ("tabpage_commonrole".equals(itemKey) && "add_role".equals(operationKey)) {
					BizRoleEditPlugin.this.getModel().beginInit();
					BizRoleEditPlugin.this.getModel().setValue("rolef7", null);
					BizRoleEditPlugin.this.getModel().endInit();
					MulBasedataEdit roleF7 = (MulBasedataEdit) BizRoleEditPlugin.this.getView().getControl("rolef7");
					roleF7.click();
				}
			}
		});
		Toolbar orgToolbar = (Toolbar) getControl("toolbar_org");
		orgToolbar.addItemClickListener(new ItemClickListener() {
			public void itemClick(ItemClickEvent evt) {
				String itemKey = evt.getItemKey();
				if ("add_org".equals(itemKey)) {
					// Org control types use the org picker as base administrator; any other
					// dimension type opens a list of the current control-type entity whose result
					// returns through the "closeCallBack_dimObj_Help" callback.
					if (BizRoleEditPlugin.this.isOrgCtrlType) {
						MulBasedataEdit orgF7 = (MulBasedataEdit) BizRoleEditPlugin.this.getView().getControl("orgf7");
						orgF7.setIsOrgBaseAdmin(true);
						BizRoleEditPlugin.this.getModel().beginInit();
						BizRoleEditPlugin.this.getModel().setValue("orgf7", null);
						BizRoleEditPlugin.this.getModel().endInit();
						orgF7.click();
					} else {
						ListShowParameter lsp = ShowFormHelper.createShowListForm(BizRoleEditPlugin.this.curCtrlTypeEntNum, true,
								0);
						lsp.setCloseCallBack(new CloseCallBack(BizRoleEditPlugin.this, "closeCallBack_dimObj_Help"));
						// Range filters for the control type are applied only when the list is
						// non-empty.
						List<QFilter> rangeFilterList = BizRoleEditPlugin.this.getCtrlTypeFilter();
						if ((rangeFilterList != null) && (rangeFilterList.size() > 0)) {
							lsp.setListFilterParameter(new ListFilterParameter(rangeFilterList, null));
						}

						// Ids of the dimension rows already in org_entry are collected so they can
						// be excluded from the list.
						EntryGrid eg = (EntryGrid) BizRoleEditPlugin.this.getView().getControl("org_entry");
						EntryData ed = eg.getEntryData();
						DynamicObject[] dims = ed.getDataEntitys();
						List<Object> dimIdList = new ArrayList<Object>(8);
						for (DynamicObject dim : dims) {
							dimIdList.add(dim.get("dim_num_id"));
						}
						// The exclusion is appended to the filters the list already carries, so
						// the range filters set above stay in effect.
						List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
						qFilters.add(new QFilter("id", "not in", dimIdList));
						lsp.setListFilterParameter(new ListFilterParameter(qFilters, null));

						lsp.setCaption(BizRoleEditPlugin.this.ctrlTypeName);

						BizRoleEditPlugin.this.getView().showForm(lsp);
					}
				}
			}
		});
		Button addFuncPerm = (Button) getControl("addfuncperm");
		addFuncPerm.addClickListener(new ClickListener() {
			public void click(EventObject evt) {
				// Adding a granted permission needs at least one selected node in the full tree;
				// the change flag is recorded before the role tree is modified.
				List<Map<String, Object>> selectedNodes = BizRoleEditPlugin.this.allFuncPermTree.getTreeState().getSelectedNodes();
				if (selectedNodes.isEmpty()) {
					BizRoleEditPlugin.this.getView().showTipNotification(
							ResManager.loadKDString("请先选中节点。", "BizRoleEditPlugin_0", "bos-permission-formplugin", new Object[0]));
					return;
				}
				BizRoleEditPlugin.this.recordDataChangeFlag();
				BizRoleEditPlugin.this.funcPermTreeUtil.addFuncPermNode(null);
			}
		});
		Button delFuncPerm = (Button) getControl("delfuncperm");
		delFuncPerm.addClickListener(new ClickListener() {
			public void click(EventObject evt) {
				// Removal works on checked nodes of the role's own tree, not on selected ones.
				List<Map<String, Object>> checkedNodes = BizRoleEditPlugin.this.roleFuncPermTree.getTreeState().getCheckedNodes();
				if (checkedNodes.isEmpty()) {
					BizRoleEditPlugin.this.getView().showTipNotification(
							ResManager.loadKDString("请先选中节点。", "BizRoleEditPlugin_0", "bos-permission-formplugin", new Object[0]));
					return;
				}
				BizRoleEditPlugin.this.recordDataChangeFlag();
				BizRoleEditPlugin.this.funcPermTreeUtil.removeFuncPermNode(checkedNodes);
			}
		});
		// Same add and remove pair as above, but on the separate forbidden-permission trees
		// handled by disFuncPermTreeUtil.
		Button addFuncPermForbid = (Button) getControl("addfuncpermforbid");
		addFuncPermForbid.addClickListener(new ClickListener() {
			public void click(EventObject evt) {
				List<Map<String, Object>> selectedNodes = BizRoleEditPlugin.this.allFuncPermTreeForbid.getTreeState().getSelectedNodes();
				if (selectedNodes.isEmpty()) {
					BizRoleEditPlugin.this.getView().showTipNotification(
							ResManager.loadKDString("请先选中节点。", "BizRoleEditPlugin_0", "bos-permission-formplugin", new Object[0]));
					return;
				}
				BizRoleEditPlugin.this.recordDataChangeFlag();
				BizRoleEditPlugin.this.disFuncPermTreeUtil.addFuncPermNode(null);
			}
		});
		Button delFuncPermForbid = (Button) getControl("delfuncpermforbid");
		delFuncPermForbid.addClickListener(new ClickListener() {
			public void click(EventObject evt) {
				List<Map<String, Object>> checkedNodes = BizRoleEditPlugin.this.roldFuncPermTreeForbid.getTreeState().getCheckedNodes();
				if (checkedNodes.isEmpty()) {
					BizRoleEditPlugin.this.getView().showTipNotification(
							ResManager.loadKDString("请先选中节点。", "BizRoleEditPlugin_0", "bos-permission-formplugin", new Object[0]));
					return;
				}
				BizRoleEditPlugin.this.recordDataChangeFlag();
				BizRoleEditPlugin.this.disFuncPermTreeUtil.removeFuncPermNode(checkedNodes);
			}
		});
		// Clicking or double-clicking the isenable cell of a common role row only shows a notice
		// when the referenced role is disabled; the value itself is not changed here.
		EntryGrid commonRole = (EntryGrid)this.getControl("role_entry");
		commonRole.addCellClickListener(new CellClickListener() {           
	           public void cellDoubleClick(CellClickEvent e)
	           {
	        	   String fieldKey = e.getFieldKey();
	        	   if("isenable".equals(fieldKey)){
	        		   int row = e.getRow();
	                   DynamicObject role = (DynamicObject) getModel().getValue("role", row);
	        		   boolean isEnable = role.getBoolean("enable");
	        		   if(!isEnable){
	        			   getView().showTipNotification(ResManager.loadKDString("该通用角色已禁用。", "BizRoleEditPlugin_1", "bos-permission-formplugin", new Object[0]));
	        		   }
	        	   }
	           }
	           
	           public void cellClick(CellClickEvent e){
	        	   String fieldKey = e.getFieldKey();
	        	   if("isenable".equals(fieldKey)){
	        		   int row = e.getRow();
	                   DynamicObject role = (DynamicObject) getModel().getValue("role", row);
	        		   boolean isEnable = role.getBoolean("enable");
	        		   if(!isEnable){
	        			   getView().showTipNotification(ResManager.loadKDString("该通用角色已禁用。", "BizRoleEditPlugin_1", "bos-permission-formplugin", new Object[0]));
	        		   }
	        	   }
	           }
	     });
		
		// Org picker shows the control-type name as its caption and is limited by the control-type
		// range filters when there are any.
		MulBasedataEdit orgF7 = (MulBasedataEdit) this.getView().getControl("orgf7");
		orgF7.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent evt) {
				evt.getFormShowParameter().setCaption(BizRoleEditPlugin.this.ctrlTypeName);

				List<QFilter> rangeFilterList = BizRoleEditPlugin.this.getCtrlTypeFilter();
				if (!CollectionUtils.isEmpty(rangeFilterList)) {
					((ListShowParameter)evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(rangeFilterList, null));
				}
			}
		});
	}

	/**
	 * After a successful save, the first returned primary key is used to write the full role with
	 * its grids and trees, and the data is then read back from the database.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);

		String operateKey = evt.getOperateKey();
		switch (operateKey) {
		case "save":
			if (evt.getOperationResult().isSuccess()) {
				String bizRoleId = evt.getOperationResult().getSuccessPkIds().get(0).toString();
				saveBizRole(bizRoleId);
				loadBizRoleFromDB(bizRoleId);
				//info : 数据已经保存,还原之前的状态
				getModel().setDataChanged(false);
			}
			break;
		}
	}
	
	/**
	 * Page cache and the full trees are prepared before the role's own data, which depends on
	 * them.
	 */
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		loadSomeInfoToPageCache();
		initAllFuncPermTree();
		// A single-org control type locks the org grid and hides its add and delete actions.
		if (PermFormCommonUtil.isSingleOrg(this.curCtrlType)) {
			this.getView().setEnable(Boolean.FALSE, new String[] { "org_entry", "add_org", "del_org" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "advconap4", "add_org", "del_org" });
		}
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		//info : 新建业务角色
		if(OperationStatus.ADDNEW.equals(status)){
			this.getModel().setValue("usertype", "1");
			this.getView().updateView("usertype");
		  //info : 编辑业务角色
		} else if (OperationStatus.EDIT.equals(status) | OperationStatus.VIEW.equals(status)){
			String bizRoleId = ((Long)this.getModel().getDataEntity().getPkValue()).toString();	
			loadBizRoleFromDB(bizRoleId);
		}
		// Role trees and their visibility are set after the stored permissions are loaded.
		iniBizRoleFuncPermTree();
		setFuncPermTreeVisiable();
		setParentViewIdToCache();
		//info :  数据已经还原,当前还原之前的状态
		getModel().setDataChanged(false);
	}

	@Override
	public void afterCreateNewData(EventObject e) {  
		// Data created by import skips all form setup.
		if (((IBillModel) this.getView().getModel()).isFromImport()) {
            return;
        }

        loadSomeInfoToPageCache();
        initAllFuncPermTree();

        boolean isSingleOrg = PermFormCommonUtil.isSingleOrg(this.curCtrlType);

        if (isSingleOrg) {
            this.getView().setEnable(Boolean.FALSE, new String[]{
            "org_entry", "add_org", "del_org"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"advconap4", "add_org", "del_org"});
        }

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // For a new role under a single-org control type, one org row is created pointing to the
        // root org with subordinate orgs excluded, since the grid is locked for user edits.
        if (OperationStatus.ADDNEW.equals(status)) {
            this.getModel().setValue("usertype", "1");
            this.getView().updateView("usertype");
            if (isSingleOrg) {
                int rowIndex = this.getModel().createNewEntryRow("org_entry");
                Long orgId = OrgUnitServiceHelper.getRootOrgId();
                this.getModel().setValue("dimentitynum", this.curCtrlTypeEntNum, rowIndex);
                this.getModel().setValue(this.dimFieldKey, orgId, rowIndex);
                
                this.getModel().setValue("isincludesuborg_visible", false, rowIndex);
            }
        } else if (OperationStatus.EDIT.equals(status) | OperationStatus.VIEW.equals(status)) {
            String bizRoleId = ((Long) this.getModel().getDataEntity().getPkValue()).toString();
            loadBizRoleFromDB(bizRoleId);
        }
        iniBizRoleFuncPermTree();
        setFuncPermTreeVisiable();
        setParentViewIdToCache();
	}

	/**
	 * Builds both full trees, the granted one and the forbidden one, that nodes are picked from.
	 */
	private void initAllFuncPermTree() {
		this.allFuncPermTreeUtil.initTree(true);
		this.disAllFuncPermTreeUtil.initTree(true);
	}
	
	/**
	 * Fills the bizroleid field, both grids, and the granted and forbidden role trees; each tree
	 * is read from its own table keyed by the role id.
	 */
	private void loadBizRoleFromDB(String bizRoleId) {
		DynamicObject bizRole = BusinessDataServiceHelper.loadSingle(Long.parseLong(bizRoleId), BIZOBJID);
		this.getModel().setValue(BIZROLEID, bizRoleId);
		loadBizRoleCommonRole(bizRole);
		loadBizRoleOrg(bizRole);
		funcPermTreeUtil.loadBizRolePermFromDB(bizRoleId,"T_PERM_BizRolePerm");
		disFuncPermTreeUtil.loadBizRolePermFromDB(bizRoleId,"T_PERM_BizRoleDisPerm");
	}

	/**
	 * The grid is cleared first so a reload after saving does not duplicate rows; a null or empty
	 * org collection leaves it empty.
	 */
	private void loadBizRoleOrg(DynamicObject bizRole) {
		this.getModel().deleteEntryData("org_entry");
		DynamicObjectCollection dimObjs = bizRole.getDynamicObjectCollection("bizroleorg");
		if((dimObjs == null) || (dimObjs.isEmpty())){
			return;
		}
		// Rows are created in one batch, so row index i matches element i of the stored
		// collection.
		this.getModel().batchCreateNewEntryRow("org_entry", dimObjs.size());
		for (int index = 0; index < dimObjs.size(); index++) {
			DynamicObject entry = (DynamicObject) dimObjs.get(index);
			this.getModel().setValue("dimentitynum", curCtrlTypeEntNum, index);
			this.getModel().setValue(this.dimFieldKey, entry.get("org_id"), index);
			// Org types carry the include-subordinates flag; other dimension types also fill
			// dim_name from the same stored id.
			if (isOrgCtrlType)
				this.getModel().setValue("isincludesuborg_visible", entry.get("isincludesuborg"), index);
			else {
				this.getModel().setValue("dim_name", entry.get("org_id"), index);
			}
		}
		this.getView().updateView("org_entry");
	}

	/**
	 * Rebuilds the common-role grid from the stored entries, skipping entries whose role reference
	 * is null.
	 */
	private void loadBizRoleCommonRole(DynamicObject bizRole) {
		this.getModel().deleteEntryData("role_entry");
		DynamicObjectCollection roleCol = bizRole.getDynamicObjectCollection("bizrolecomrole");
		if((roleCol == null) || (roleCol.size() <= 0))
			return;
		for (int index = 0; index < roleCol.size(); index++) {
			DynamicObject entry = (DynamicObject) roleCol.get(index);
			DynamicObject role = (DynamicObject) entry.get("role");
			if (role != null) {
				int row = this.getModel().createNewEntryRow("role_entry");
				this.getModel().setValue("role_visible", role.getPkValue(), row);
				this.getModel().setValue("isenable_visible", entry.get("isenable"), row);
				// A disabled role keeps its row, but that row's isenable cell is locked.
				boolean isEnable = role.getBoolean("enable");
				if(!isEnable)
					getView().setEnable(Boolean.FALSE, row, new String[] { "isenable" });
			}
		}
		this.getView().updateView("role_entry");
	}
	
	/**
	 * Runs inside a required transaction; any exception marks it for rollback, shows an error,
	 * logs the failure and returns false, so the delete and the save either both take effect or
	 * neither does.
	 */
	@Override
	protected boolean saveBizRole(String bizRoleId){
		try (TXHandle txHandle = TX.required()) {
			try {
				DynamicObject bizRole = BusinessDataServiceHelper.newDynamicObject(BIZOBJID);
				List<Object[]> assignedUserList = new ArrayList<>();
	            //info : 新建业务角色
				if (StringUtils.isEmpty(bizRoleId)) {
					bizRole.set("status", "C");
					bizRole.set("enable", "1");
					bizRole.set("creator", RequestContext.get().getUserId());
					bizRole.set("createtime", TimeServiceHelper.now());
					//info : 编辑业务角色
				} else {
					// An existing role keeps its status, enable flag and creation audit data from
					// the stored record, and gets the current user and time as modifier.
					DynamicObject oldBizRole = BusinessDataServiceHelper.loadSingle(bizRoleId, BIZOBJID);
					// Users assigned to the role are read before the old record is deleted.
					assignedUserList = getAssignedUserList(Long.parseLong(bizRoleId));
					bizRole.set("id", Long.parseLong(bizRoleId));
					bizRole.set("status", oldBizRole.get("status"));
					bizRole.set("enable", oldBizRole.get("enable"));
					bizRole.set("creator", oldBizRole.get("creator"));
					bizRole.set("createtime", oldBizRole.get("createtime"));
					bizRole.set("modifier", RequestContext.get().getUserId());
					bizRole.set("modifytime", TimeServiceHelper.now());
				}
				bizRole.set("number", this.getModel().getValue("number"));
				bizRole.set("name", this.getModel().getValue("name"));
				bizRole.set("usertype", this.getModel().getValue("usertype"));
				bizRole.set("description", this.getModel().getValue("description"));
				// Common roles are filled first, because setCommonRole also writes the permission
				// entries only when it added role rows.
				setCommonRole(bizRole);
				setOrg(bizRole);
				//先删除旧的业务角色,再保存新的
				if (StringUtils.isNotEmpty(bizRoleId)){
	                DeleteServiceHelper.delete(bizRole.getDataEntityType(), new Object[]{Long.valueOf(Long.parseLong(bizRoleId))});
				}
				List<Long> assignedUserIdList = new ArrayList<>(10);
				SaveServiceHelper.save(bizRole.getDataEntityType(), new Object[] { bizRole });
				// Each assigned user is given the licence groups for the apps and entities the
				// saved role now covers; nothing is done when the role covers none.
				if (assignedUserList != null && !assignedUserList.isEmpty()) {
					for (Object[] user : assignedUserList) {
						assignedUserIdList.add((Long) user[0]);
					}
					Map<String, List<String>> appEntityMap = PermCommonUtil.getAppEntityByBizRole((Long)bizRole.getPkValue());
					if(appEntityMap != null && appEntityMap.size() > 0){
						for(Long userId : assignedUserIdList){
							LicenseServiceHelper.addUserLicGroupByBizAppAndBizObj(userId, appEntityMap);
						}
					}
				}
				//设置 bizroleid 后保留原来的数据变更状态
				boolean isDataChange = this.getModel().getDataChanged();
				this.getModel().setValue("bizroleid", bizRole.getPkValue());
				this.getModel().setDataChanged(isDataChange);
				
				// Cached login orgs of the assigned users are cleared; form-right cache clearing
				// runs only when change notice is enabled, and its failure is only logged without
				// rolling back the save.
				if(!CollectionUtils.isEmpty(assignedUserIdList)){
					UserHasPermOrgCache.clearUserLoginOrgs(assignedUserIdList);
					if(PermCommonUtil.isEnableAuthorityChangeNotice()){
						try {
							FormConfigFactory.cancelShowFormRights(assignedUserIdList);
						} catch (Exception ex) {
							logger.error("[clearDynamicCache]清除领域缓存异常", ex);
						}
					}
				}
				
				clearRelatedCache();

				// Audit message gives the role name, id and number, for example "…name(id = 123,
				// number = R01)…".
				StringBuilder mes = new StringBuilder(ResManager.loadKDString("业务角色：", "BizRoleEditPlugin_2", "bos-permission-formplugin", new Object[0])).append(bizRole.getString("name"))
						.append("(id = ").append(bizRole.getString("id")).append(", number = ").append(bizRole.getString("number")).append(")").append(ResManager.loadKDString("相关权限配置保存成功", "BizRoleEditPlugin_3", "bos-permission-formplugin", new Object[0]));				
				PermFormCommonUtil.addLog(ResManager.loadKDString("业务角色保存", "BizRoleEditPlugin_4", "bos-permission-formplugin", new Object[0]), mes.toString(), BIZOBJID);
			} 
			catch (Exception e) {
				txHandle.markRollback();
				logger.error(e.getMessage(), e);
				this.getView().showErrorNotification(ResManager.loadKDString("保存失败。", "BizRoleEditPlugin_5", "bos-permission-formplugin", new Object[0]));
				String mes = ResManager.loadKDString("业务角色保存失败", "BizRoleEditPlugin_6", "bos-permission-formplugin", new Object[0]);
				PermFormCommonUtil.addLog(ResManager.loadKDString("保存", "BizRoleEditPlugin_7", "bos-permission-formplugin", new Object[0]), mes, BIZOBJID);
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds one org entry per org_entry row, tagged with the current control-type entity; the
	 * include-subordinates flag is written only for org control types.
	 */
	private void setOrg(DynamicObject bizRole) {
		DynamicObjectCollection dimObjs = bizRole.getDynamicObjectCollection("bizroleorg");
		DynamicObjectType entryType = dimObjs.getDynamicObjectType();
		int size = this.getModel().getEntryRowCount("org_entry");
		for (int i = 0; i < size; i++) {
			DynamicObject org = new DynamicObject(entryType);
			org.set("org", this.getModel().getValue(this.dimFieldKey, i));
			org.set("dimtype", this.curCtrlTypeEntNum);
			if (isOrgCtrlType) {
				org.set("isincludesuborg", this.getModel().getValue("isincludesuborg_visible", i));
			}
			dimObjs.add(org);
		}
	}
	
	/**
	 * Adds one common-role entry per role_entry row; when the grid is empty, neither the granted
	 * nor the forbidden permission setter runs.
	 */
	private void setCommonRole(DynamicObject bizRole) {
		DynamicObjectCollection roleCol = bizRole.getDynamicObjectCollection("bizrolecomrole");
		DynamicObjectType entryType = roleCol.getDynamicObjectType();
		int size = this.getModel().getEntryRowCount("role_entry");
		for (int i = 0; i < size; i++) {
			DynamicObject role = new DynamicObject(entryType);
			role.set("role", this.getModel().getValue("role_visible", i));
			roleCol.add(role);
		}
		
		if(size > 0) {
			setBizRolePerm(bizRole);
			setBizRoleDisPerm(bizRole);
		}
		
	}
	
	/**
	 * Reacts only when orgf7 changes to a collection; the ids of the picked orgs, as strings, are
	 * appended as new org rows.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {		
		super.propertyChanged(e);
		Object newValue = e.getChangeSet()[0].getNewValue();
		String propName = e.getProperty().getName();
		if (("orgf7".equals(propName))&&(newValue instanceof DynamicObjectCollection)) {
			DynamicObjectCollection doc = (DynamicObjectCollection) newValue;
			// An empty pick, such as the init-mode reset before the picker opens, adds nothing.
			if((doc == null) || (doc.size() == 0))
				return;
			int docSize = doc.size();
			List<Object> orgIds = new ArrayList<>(docSize);
			for (int index = 0; index < docSize; index++) {
				DynamicObject curObj = (DynamicObject) doc.get(index);
				orgIds.add(curObj.get("fbasedataid_id").toString());
			}
			fillDimObjList2(orgIds);
		}
	}
	
	/**
	 * Accepts either a List of ids or a Map whose keys are ids; any other type, or no ids, adds
	 * nothing.
	 */
	@Override
	protected void fillDimObjList2(Object dimObjInfos){
		List<Object> selDimObjIds = null;
		if(dimObjInfos instanceof List){
			selDimObjIds = (List<Object>)dimObjInfos;
		}else if (dimObjInfos instanceof Map){
			selDimObjIds = new ArrayList<Object>(((Map<Object, Object>)dimObjInfos).keySet());
		}else
			return;
		if ((selDimObjIds == null) || (selDimObjIds.size() <= 0))
			return;
		// Each id appends a new row without checking for rows already in the grid; Map input also
		// fills dim_name with the id.
		for (Object selDimObjId : selDimObjIds) {
			int curIndex = this.getModel().createNewEntryRow("org_entry");
			this.getModel().setValue("dimentitynum", curCtrlTypeEntNum, curIndex);
			this.getModel().setValue(this.dimFieldKey, selDimObjId, curIndex);
			if(dimObjInfos instanceof Map)
				this.getModel().setValue("dim_name", selDimObjId, curIndex);
		}
	}
	
	/**
	 * Org control types show the org columns and hide the generic dimension columns; other types
	 * show the reverse.
	 */
	@Override
	protected void setDimVisible(){
		this.getView().setVisible(isOrgCtrlType, new String[]{"org_visible","org_name","isincludesuborg_visible"});
		this.getView().setVisible(!isOrgCtrlType, new String[]{"dim_num","dim_name"});
	}
	
	/**
	 * Returns the dimension entity from the custom form parameter, defaulting to "bos_org" when it
	 * is absent or empty.
	 */
	private String getDimType() {
		String dimType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
		if(StringUtils.isEmpty(dimType)){
			return "bos_org";
		}
		else {
			return dimType;
		}
	}
	
	/**
	 * Applies only to the perm_bizrole_edit form: the shared permission check runs first, then
	 * opening is cancelled with a message unless the current user is a super user or an admin
	 * user.
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		FormShowParameter formShowParameter = e.getFormShowParameter();
		String formId = formShowParameter.getFormId();
		if (!"perm_bizrole_edit".equals(formId))
			return;
		this.preOpenPermForm(e);
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		if (!PermissionServiceHelper.isSuperUser(userId)) {
			if (!PermissionServiceHelper.isAdminUser(userId.longValue())) {
				e.setCancel(true);
				e.setCancelMessage(ResManager.loadKDString("当前用户不是全功能用户，也不是管理员，不能使用此功能",
						"BizRoleEditPlugin_8",
						"bos-permission-formplugin",new Object[0]));

				return;
			}
		}
	}
}
