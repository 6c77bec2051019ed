package kd.bos.permission.formplugin;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Form plugin for assigning users to a role per dimension object. dimObjInLeft picks the layout:
 * dimension objects in orglist with users on the right, or users in userlist with dimension
 * objects on the right. Delete and select-all buttons act only on the right-hand grid.
 */
public class RoleAssignUserPlugin extends AbstractFormPlugin {
	private static final Log logger = LogFactory.getLog(RoleAssignUserPlugin.class);
	protected String curCtrlType = null;
	protected String curCtrlTypeEntNum = null;
	protected String ctrlTypeName = null;
	protected boolean isOrgDimType = true;
	protected boolean dimObjInLeft = true;
	
	 /**
	  * Wires all listeners; the dimObjInLeft branch decides which grid drives the other.
	  */
	 private void addListener(){
	        this.addItemClickListeners("toolbar_user","toolbar_org");
	        BasedataEdit roleF7 = this.getControl("role_number");
	        roleF7.addBeforeF7SelectListener(evt ->{
	        	evt.getFormShowParameter().setCustomParams(getView().getFormShowParameter().getCustomParams());
            	
            	// When there are unsaved changes, the role picker opens only if the cached
            	// confirmation key is present. The key is removed here, so one confirmation covers
            	// a single opening and the next switch must be confirmed again.
            	boolean isChanged = this.ifDataChanged("callbckid_rolenum");
            	boolean hasConfirmChangeRole = (this.getPageCache().get("HasConfirmKey_ChangeRole") != null ? true : false);
            	if(isChanged){
            		if (hasConfirmChangeRole){
            			//且已经确认过可以切换角色
            			this.getPageCache().remove("HasConfirmKey_ChangeRole");
            		}else{
            			evt.setCancel(true);
					}
            	}
            	
                 //角色自定义过滤条件;
                 List<QFilter> filterList = new ArrayList<>();
                 // A serialized QFilter in the page cache takes precedence: when present, it alone
                 // filters the picker and the id list in CustomFilter_RoleIds is ignored.
                 String roleQFilterCache = this.getPageCache().get("CustomQFilter_RoleIds");
                 if (kd.bos.util.StringUtils.isNotEmpty(roleQFilterCache)) {
                     QFilter roleQFilter = QFilter.fromSerializedString(roleQFilterCache);
                     filterList.add(roleQFilter);
                     ((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(filterList, null));
                     return;
                 }
                 
                String customRoleIds = this.getPageCache().get("CustomFilter_RoleIds");
                if (kd.bos.util.StringUtils.isNotEmpty(customRoleIds)) {
                     List<String> strRoleIdList = SerializationUtils.fromJsonString(customRoleIds, List.class);
                     // An empty or missing id list leaves the role picker unfiltered rather than
                     // showing nothing.
                     if (!CollectionUtils.isEmpty(strRoleIdList)) {
                         //将角色id都过滤出来
                         filterList.add(new QFilter("id", "in", strRoleIdList));
                        ((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(filterList, null));
                         return;
                     }
                 }
	        });
	        
	        Toolbar toolbarMain = this.getControl("toolbarap");
	        toolbarMain.addItemClickListener(new ItemClickListener() {
				@Override
				public void itemClick(ItemClickEvent evt) {
					String itemKey = evt.getItemKey();
					if(itemKey.equals("bar_save")){
						save();
						return;
					}
					// Navigation is not done here; the step is handed to ifDataChanged as a
					// callback id.
					if(itemKey.equals("bar_previous")){//前一条
						ifDataChanged("callBackId_doPrevious");
						return;
					}
					if(itemKey.equals("bar_next")){//下一条
						ifDataChanged("callBackId_doNext");
						return;
					}
					
				}
	        });
	        
	        if(dimObjInLeft) {
	        	EntryGrid orgList = this.getControl("orglist");
	        	orgList.addDataBindListener(new EntryGridBindDataListener() {
	        		@Override
	        		public void entryGridBindData(EntryGridBindDataEvent e) {
	        			EntryGridBindDataListener.super.entryGridBindData(e);
	        			// pgcache_skip is a one-shot flag. When set, one rebind keeps the
	        			// right-hand visible entries and the flag is removed, so later rebinds
	        			// clear them again.
	        			String pgcache_skip = getPageCache().get("pgcache_skip");
	        			if (pgcache_skip != null) {
	        				getPageCache().remove("pgcache_skip");
	        				return;
	        			}
	        			// After a rebind no left row is selected yet, so the visible user entries
	        			// and the include toggles must not stay on screen.
	        			getModel().deleteEntryData("userlist_visiable");
	        			getView().setVisible(false, new String[]{"includesub_visible"});
		            	 //隐藏全选/全不选
		            	getView().setVisible(false, new String[]{"all_include"});
		            	getView().setVisible(false, new String[]{"all_notinclude"});
	        		}
	        	});
	        	
	        	 orgList.addRowClickListener(new RowClickEventListener() {
	                 @Override
	                 public void entryRowClick(RowClickEvent evt) {
	                	 // Every return path below calls hideLoading; an early exit added without
	                	 // it would leave the loading mask on screen.
	                	 RoleAssignUserPlugin.this.getView().showLoading(new LocaleString(ResManager.loadKDString("\u6b63\u5728\u52a0\u8f7d...", "RoleAssignUserPlugin_12", "bos-permission-formplugin", new Object[0])));
	                	 //加载“分录”中的“用户/组织”
	                	 EntryGrid eg = null; 
	                	 Object source = evt.getSource();
	                	 if (!(source instanceof EntryGrid)){
	                		 
	                		 RoleAssignUserPlugin.this.getView().hideLoading();
	                		 return;
	                	 }
	                	 eg = (EntryGrid)source;
	                	 
	                	 if (null == getModel().getValue("role_number")){
	                		 //未选择角色时不加载
	                		 RoleAssignUserPlugin.this.getView().hideLoading();
	                		 return;
	                	 }
	                	 
	                	 // Cleared before branching on the selection, so zero or several selected
	                	 // rows never show entries left from an earlier click.
	                	 getModel().deleteEntryData("userlist_visiable");
	                	 
	                	 //点了哪行取哪行
	                     int[] rows = eg.getSelectRows();
	                     int length = rows.length;
	                	 if(0 == length){
	                		 logger.info("\u6ca1\u9009\u4e2d\u7ec4\u7ec7\uff0c\u628a\u5c55\u793a\u7528\u7684\u7528\u6237\u5217\u8868\u6e05\u7a7a");
	                		 getView().setVisible(false, new String[]{"includesub_visible"});
			            	 //隐藏全选/全不选
			            	 getView().setVisible(false, new String[]{"all_include"});
			            	 getView().setVisible(false, new String[]{"all_notinclude"});
	                	 }else if(1 == length){
	                		 // includesub_visible depends only on curCtrlType being DIM_ORG, while
	                		 // the toggles below use IsoDimHelper.checkOrgDim; the two tests are
	                		 // separate.
	                		 boolean showOrg = "DIM_ORG".equals(curCtrlType)?true:false;
	                		 getView().setVisible(showOrg, new String[]{"includesub_visible"});
	                		 showDataFromSubEntry(rows[0]);
	                		 
	                		//选中的组织有用户的时候，加载全选/全不选
			            	boolean checkOrgDim = IsoDimHelper.checkOrgDim(curCtrlType);
			            	DynamicObjectCollection userList = getModel().getEntryEntity("userlist");
			            	if(!CollectionUtils.isEmpty(userList) && checkOrgDim){
			            		getView().setVisible(true, new String[]{"all_include"});
			            		getView().setVisible(true, new String[]{"all_notinclude"});
			            	}else {
			            		getView().setVisible(false, new String[]{"all_include"});
			            		getView().setVisible(false, new String[]{"all_notinclude"});
							}
	                	 }else if(length > 1) {
	                		 // With several rows selected, the data comes from loadRoleDimUser
	                		 // instead, and the per-row controls stay hidden.
	                		 loadRoleDimUser();
	                		 getView().setVisible(false, new String[]{"includesub_visible"});
	                		 //隐藏全选/全不选
	                		 getView().setVisible(false, new String[]{"all_include"});
	                		 getView().setVisible(false, new String[]{"all_notinclude"});
	                	 }
	                	 RoleAssignUserPlugin.this.getView().hideLoading();
	                 }
	             });
	        	 
	        }else{
	        	// Mirror of the branch above with the grids swapped: users on the left, dimension
	        	// objects in orglist_visiable on the right.
	        	EntryGrid userList = this.getControl("userlist");
	        	userList.addDataBindListener(new EntryGridBindDataListener() {
	        		@Override
	        		public void entryGridBindData(EntryGridBindDataEvent e) {
	        			EntryGridBindDataListener.super.entryGridBindData(e);
	        			String pgcache_skip = getPageCache().get("pgcache_skip");
	        			if (pgcache_skip != null) {
	        				getPageCache().remove("pgcache_skip");
	        				return;
	        			}
	        			getModel().deleteEntryData("orglist_visiable");
	        			 getView().setVisible(false, new String[]{"includesuborg_visiable"});
			            	 //隐藏全选/全不选
			            	 getView().setVisible(false, new String[]{"all_include"});
			            	 getView().setVisible(false, new String[]{"all_notinclude"});
	        		}
		        });
	        	 userList.addRowClickListener(new RowClickEventListener() {
	                 @Override
	                 public void entryRowClick(RowClickEvent evt) {
	                	 RoleAssignUserPlugin.this.getView().showLoading(new LocaleString(ResManager.loadKDString("\u6b63\u5728\u52a0\u8f7d...", "RoleAssignUserPlugin_12", "bos-permission-formplugin", new Object[0])));

	                	 Object source = evt.getSource();
	                	 EntryGrid eg = null;
	                	 if (!(source instanceof EntryGrid)){
	                		 RoleAssignUserPlugin.this.getView().hideLoading();
	                		 return;
	                	 }
	                	 eg = (EntryGrid)source;
	                	 
	                	 if (null == getModel().getValue("role_number")){
	                		 //未选择角色时不加载
	                		 RoleAssignUserPlugin.this.getView().hideLoading();
	                		 return;
	                	 }
	                	 getModel().deleteEntryData("orglist_visiable");
	                	 
	                     int[] rows = eg.getSelectRows();
	                     int length = rows.length;
	                	 if(0 == length){
			            	 //隐藏includesuborg_visiable
			            	 getView().setVisible(false, new String[]{"includesuborg_visiable"});
			            	 //隐藏全选/全不选
			            	 getView().setVisible(false, new String[]{"all_include"});
			            	 getView().setVisible(false, new String[]{"all_notinclude"});
	                	 }else if(1 == length){
	                		 boolean showOrg = "DIM_ORG".equals(curCtrlType)?true:false;
	                		 getView().setVisible(showOrg, new String[]{"includesuborg_visiable"});
	                		 showDataFromSubEntry(rows[0]);
	                		 
	                		//选中的用户有组织的时候，加载全选/全不选
			            	boolean checkOrgDim = IsoDimHelper.checkOrgDim(curCtrlType);
			            	DynamicObjectCollection orgList = getModel().getEntryEntity("orglist");
			            	if(!CollectionUtils.isEmpty(orgList) && checkOrgDim){
			            		getView().setVisible(true, new String[]{"all_include"});
			            		getView().setVisible(true, new String[]{"all_notinclude"});
			            	}else {
			            		getView().setVisible(false, new String[]{"all_include"});
			            		getView().setVisible(false, new String[]{"all_notinclude"});
							}
	                	 }else if(length > 1) {
	                		 loadRoleUserDim();
	                		 //隐藏includesuborg_visiable
	                		 getView().setVisible(false, new String[]{"includesuborg_visiable"});
	                		 //隐藏全选/全不选
	                		 getView().setVisible(false, new String[]{"all_include"});
	                		 getView().setVisible(false, new String[]{"all_notinclude"});
	                	 }
	                	 RoleAssignUserPlugin.this.getView().hideLoading();
	                 }
	             });
	        }
	        
	        Toolbar orgToolBar = this.getControl("toolbar_org");
	        orgToolBar.addItemClickListener(new ItemClickListener() {
				@Override
				public void itemClick(ItemClickEvent evt) {
					String itemKey = evt.getItemKey();
					//选择组织控制类型中的数据，新增、删除
					if(itemKey.equals("org_new")){
						// Long.valueOf throws NumberFormatException if a stored row id is not
						// numeric.
						Set<String> rowIdSetStr = PermFormCommonUtil.getAllListIdSet(getModel(), "orglist", "org_id_temp");
                	 	Set<Long> rowIdSet = rowIdSetStr.stream().map(Long::valueOf).collect(Collectors.toSet());
                	 	
                	 	// When users are on the left, a user row must be selected before dimension
                	 	// objects can be added.
                	 	if(!dimObjInLeft){
                	 		EntryGrid eg = (EntryGrid)getControl("userlist");
                	 		int[] selIndexs = eg.getEntryState().getSelectedRows();
                	 		if (selIndexs == null || (selIndexs != null && selIndexs.length == 0)) {
                	 			RoleAssignUserPlugin.this.getView().showErrorNotification(ResManager.loadKDString
                	 					("\u5f53\u524d\u672a\u9009\u62e9\u201c\u7528\u6237\u201d\u3002", "RoleAssignUserPlugin_13", "bos-permission-formplugin", new Object[0]));
                	 			return;
                	 		}
                	 		
                	 		// With several users selected, exclusion uses only the ids in
                	 		// orglist_visiable, replacing the orglist ids collected above.
                	 		if (selIndexs.length > 1){
                	 			Set<String> rowIdSetTemp = PermFormCommonUtil.getAllListIdSet(getModel(), "orglist_visiable", "org_id_temp_visiable");
                	 			rowIdSet = rowIdSetTemp.stream().map(Long::valueOf).collect(Collectors.toSet());
							}
                	 	}
						
                	 	ListShowParameter lsp = ShowFormHelper.createShowListForm(curCtrlTypeEntNum, true, 0);
                	 	lsp.setCaption(ctrlTypeName);
    					lsp.setCloseCallBack(new CloseCallBack(RoleAssignUserPlugin.this, "closeCallBack_dimObj_Help"));
    					
    					//维度对象自定义过滤条件;
    					String dimObjQFilterCache = RoleAssignUserPlugin.this.getPageCache().get("CustomQFilter_DimObjIds");
    					List<QFilter> qList = new ArrayList<>();
    					if (kd.bos.util.StringUtils.isNotEmpty(dimObjQFilterCache)) {
    						QFilter dimObjQFilter = QFilter.fromSerializedString(dimObjQFilterCache);
    						qList.add(dimObjQFilter);
    						lsp.setListFilterParameter(new ListFilterParameter(qList, null));
    					}else {
    						String customDimObjIds = getPageCache().get("CustomFilter_DimObjIds");
    						if(kd.bos.util.StringUtils.isNotEmpty(customDimObjIds)){
    							List<String> strDimObjIdList = SerializationUtils.fromJsonString(customDimObjIds, List.class);
    							List<Long> dimObjIdList = new ArrayList<>(strDimObjIdList.size());
    							// Elements are read as Object and parsed from toString, so ids
    							// stored as JSON numbers or strings both become Long. A
    							// non-numeric id throws NumberFormatException.
    							for(Object strDimObjId : strDimObjIdList) {
    								dimObjIdList.add(Long.parseLong(strDimObjId.toString()));
    							}
    							qList.add(new QFilter("id", "in", dimObjIdList)); 
    							lsp.setListFilterParameter(new ListFilterParameter(qList, null));
    						}
    					}
    					// Any custom filter set above is extended here, not replaced, so the
    					// exclusion below is combined with it.
    					List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
    					
    					if(isOrgDimType){
    						//组织列表特殊处理
    						lsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
    						lsp.setCustomParam("isAddChargeOrgFilter", Boolean.TRUE);
    						lsp.setCustomParam("showAdminOrgViewType", Boolean.TRUE);
    					}
    					
    					// Ids already in the list are excluded so the same object cannot be added
    					// twice.
    					qFilters.add(new QFilter("id", "not in", rowIdSet));
    					lsp.setListFilterParameter(new ListFilterParameter(qFilters, null));
    					lsp.setF7ClickByFilter(true);
    					RoleAssignUserPlugin.this.getView().showForm(lsp);
					}else if (!dimObjInLeft && "org_del".equals(itemKey)){
						EntryGrid eg = (EntryGrid)getControl("orglist_visiable");
	                	int[] selectRows = eg.getSelectRows();
	                	if (selectRows == null || selectRows.length == 0){
	                		RoleAssignUserPlugin.this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u4e2d\u4e00\u884c\u518d\u8fdb\u884c\u64cd\u4f5c\u3002", "RoleAssignUserPlugin_14", "bos-permission-formplugin", new Object[0]));
	                		return;
	                	}
	                	
	                	// Keep this order: the same indexes are passed to deleteSubEntry before
	                	// the visible rows go, because once orglist_visiable rows are deleted the
	                	// indexes no longer refer to them.
	                	deleteSubEntry("orglist", selectRows);
						getModel().deleteEntryRows("orglist_visiable", selectRows);
						
						DynamicObjectCollection userVisibleList = getModel().getEntryEntity("orglist_visiable");
    					if (CollectionUtils.isEmpty(userVisibleList)){
    						getView().setVisible(false, new String[]{"all_include"});
    						getView().setVisible(false, new String[]{"all_notinclude"});
    					}
    				
			            //开启设置角色的用户/部门的可修改的属性
			            List<String> leftSelUserIds = RoleAssignUserPlugin.this.getLeftSelUserIds();
			            RoleAssignUserPlugin.this.signMayChangedUserId(leftSelUserIds, getPageCache().getPageId());
					}else if (!dimObjInLeft && "all_include".equals(itemKey)){
						RoleAssignUserPlugin.this.setAllInclude(true);
					}else if (!dimObjInLeft && "all_notinclude".equals(itemKey)){
						RoleAssignUserPlugin.this.setAllInclude(false);
					}
				}
	        });
	        
	        Toolbar userToolBar = this.getControl("toolbar_user");
	        userToolBar.addItemClickListener(new ItemClickListener() {
				@Override
				public void itemClick(ItemClickEvent evt) {
					String itemKey = evt.getItemKey();
					//选择表格数据，新增
					if(itemKey.equals("user_new")){
						// Ids already in userlist, converted to Long for the not-in filter below.
						Set<String> rowIdSet = PermFormCommonUtil.getAllListIdSet(getModel(), "userlist", "user_id_temp");
                	 	Set<Long> rowLongIdSet = new HashSet<>(rowIdSet.size());
                	 	for (String rowId : rowIdSet) {
                	 		rowLongIdSet.add(Long.parseLong(rowId));
                	 	}
                	 	
                	 	//银河模式下--新增用户时给设置默认组织
                	 	setDefualtOrgByGalaxyMode();
                	 	// The current user is always excluded from the user picker.
                	 	rowLongIdSet.add(Long.valueOf(RequestContext.get().getUserId()));
                	 	if(dimObjInLeft){
                	 		EntryGrid eg = (EntryGrid)getControl("orglist");
                	 		int[] selIndexs = eg.getEntryState().getSelectedRows();
                	 		if (selIndexs == null || (selIndexs != null && selIndexs.length == 0)) {
                	 			RoleAssignUserPlugin.this.getView().showErrorNotification(ResManager.loadKDString
                	 					("\u5f53\u524d\u672a\u9009\u62e9\u201c%s\u201d\u3002", "RoleAssignUserPlugin_15", "bos-permission-formplugin", new Object[] {ctrlTypeName}));
	                	 		return;
	                	 	}
                	 		
                	 		// With several dimension objects selected, exclusion is rebuilt from
                	 		// userlist_visiable only. The current user is added again because the
                	 		// set is replaced.
                	 		if (selIndexs.length > 1){
                	 			rowIdSet = PermFormCommonUtil.getAllListIdSet(getModel(), "userlist_visiable", "user_id_temp_visiable");
                	 			rowLongIdSet = new HashSet<>(rowIdSet.size());
                         	 	rowLongIdSet.add(Long.valueOf(RequestContext.get().getUserId()));
                         	 	for (String rowId : rowIdSet) {
                         	 		rowLongIdSet.add(Long.parseLong(rowId));
                         	 	}
							}
                	 	}
                	 	
                	 	ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_user", true, 0);
    					lsp.setCloseCallBack(new CloseCallBack(RoleAssignUserPlugin.this, "closeCallBack_userObj_Help"));//用户单据追加
    					
    					//用户自定义过滤条件;
    					String userObjQFilterCache = RoleAssignUserPlugin.this.getPageCache().get("CustomQFilter_UserIds");
    					List<QFilter> qList = new ArrayList<>();
    					if (kd.bos.util.StringUtils.isNotEmpty(userObjQFilterCache)) {
    						QFilter userObjQFilter = QFilter.fromSerializedString(userObjQFilterCache);
    						qList.add(userObjQFilter);
    						lsp.setListFilterParameter(new ListFilterParameter(qList, null));
    					}else {
    						String customUserObjIds = getPageCache().get("CustomFilter_UserIds");
    						if(kd.bos.util.StringUtils.isNotEmpty(customUserObjIds)){
    							List<String> strDimUserIdList = SerializationUtils.fromJsonString(customUserObjIds, List.class);
    							List<Long> userObjIdList = new ArrayList<>(strDimUserIdList.size());
    							for(Object strUserObjId : strDimUserIdList) {
    								userObjIdList.add(Long.parseLong(strUserObjId.toString()));
    							}
    							qList.add(new QFilter("id", "in", userObjIdList)); 
    							lsp.setListFilterParameter(new ListFilterParameter(qList, null));
    						}
    					}
    					List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
    					// Besides the listed ids, the picker leaves out usertype 6 and users that
    					// are disabled or forbidden.
    					qFilters.add(new QFilter("id", "not in", rowLongIdSet));
    					qFilters.add(new QFilter("usertype", "!=", "6"));
    					qFilters.add(new QFilter("enable", "=", "1"));
    					qFilters.add(new QFilter("isforbidden", "=", "0"));
    					lsp.setListFilterParameter(new ListFilterParameter(qFilters, null));
    					
                    	// isOrgBaseAdmin is passed only when the current user is an admin user;
                    	// externalUserType is always all.
                    	if (PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
                    		lsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
                    	}
    					lsp.setCustomParam("externalUserType", "all");
    					RoleAssignUserPlugin.this.getView().showForm(lsp);
					}else if (dimObjInLeft && itemKey.equals("user_del")){
						EntryGrid eg = (EntryGrid)getControl("userlist_visiable");
    					int[] selectRows = eg.getSelectRows();
    					// A delete needs at least one selected row in the visible user grid.
    					if (selectRows == null || selectRows.length == 0){
    						RoleAssignUserPlugin.this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u4e2d\u4e00\u884c\u518d\u8fdb\u884c\u64cd\u4f5c\u3002", "RoleAssignUserPlugin_14", "bos-permission-formplugin", new Object[0]));
    						return;
    					}
    					
    					// Same ordering as org_del: sub-entries first, then the visible rows at
    					// the same indexes.
    					deleteSubEntry("userlist" ,selectRows);
    					getModel().deleteEntryRows("userlist_visiable", selectRows);
    					
    					DynamicObjectCollection userVisibleList = getModel().getEntryEntity("userlist_visiable");
    					if (CollectionUtils.isEmpty(userVisibleList)){
    						getView().setVisible(false, new String[]{"all_include"});
    						getView().setVisible(false, new String[]{"all_notinclude"});
    					}
    					
    					//开启设置角色的用户/部门的可修改的属性
    					List<String> leftSelDimIds = RoleAssignUserPlugin.this.getLeftSelDimIds();
    					RoleAssignUserPlugin.signMayChangedDimId(leftSelDimIds, getPageCache().getPageId());
					}else if(dimObjInLeft && "all_include".equals(itemKey)){
						RoleAssignUserPlugin.this.setAllInclude(true);
					}else if(dimObjInLeft && "all_notinclude".equals(itemKey)){
						RoleAssignUserPlugin.this.setAllInclude(false);
					}
				}
	        });
	}
}
