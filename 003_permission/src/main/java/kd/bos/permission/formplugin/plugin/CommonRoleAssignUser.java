/*
 * Assigns one common role to a chosen set of users over a chosen set of dimension objects, where
 * the dimension is organisations (bos_org) unless the opener passes another entity. initialize
 * fixes the dimension into three shared fields. afterCreateNewData builds the dimension combo,
 * hides the columns that do not apply and copies the role id into the model. The add buttons open
 * an F7 selector or a list form. Their results come back through propertyChanged or closedCallBack
 * and rewrite the user and dimension entries. Save turns both entries into maps and passes them to
 * PermissionServiceHelper.roleAssignOrgUser.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class CommonRoleAssignUser extends AbstractFormPlugin implements BeforeF7SelectListener{
	
	private static final String BTN_ADDUSER = "button_adduser";
	private static final String BTN_ADD = "button_add";
	private static final String BTN_DEL = "button_del";
	private static final String BTN_SAVE = "button_save";
	
	private static final String COMMONROLEID = "commonroleid";
	private static final String USERF7 = "userf7";
	private static final String ORGF7 = "orgf7";
	private static final String USERENTRY = "userentry";
	private static final String ORGENTRY = "orgentry";
	
	private static final String USER = "user"; //用户id
	private static final String DIM_OBJ_TYPE = "dim_obj_type";
	private static final String DIM_OBJ_NUMBER = "dim_obj_number";
	private static final String DIM_OBJ_NAME = "dim_obj_name";
	private static final String ORG = "org"; 
	private static final String ORGNAME = "orgname";
	private static final String INCLUDESUBORG = "includesuborg";
	private static final String DIM_TYPE = "dim_type";
	private static final String DIM_ORG = "bos_org";
	
	private static final String CALLBACK_SWITCHDIMENSION = "switchDimension";
	private static final String BOS_ORG = "bos_org";
	
    private static final Log logger = LogFactory.getLog(CommonRoleAssignUser.class);
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    
    /**
     * These three fields are set only by initialPermDimType. Later handlers dereference dimType
     * and curCtrlTypeEntityNum with no null check.
     */
    private String dimType = null;  //隔离维度
    private String curCtrlTypeEntityNum = null; 
    private String curCtrlTypeName = null;
    
    private void setDimType(String dimType){
		this.dimType = dimType;
	}
	
	private void setCurCtrlTypeEntityNum(String entityNum){
		curCtrlTypeEntityNum = entityNum;
	}
	
	private void setCurCtrlTypeName(String ctrlTypeName){
		this.curCtrlTypeName = ctrlTypeName;
	}
    
	@Override
	public void initialize() {
		super.initialize();
		
		initialPermDimType();
	}
	
	/**
	 * 隔离维度初始化
	 */
	private void initialPermDimType(){
		// When a dimension is passed, the name lookup in getCtrlTypeName queries by
		// curCtrlTypeEntityNum, so the entity number must be set before the name.
		String permDimType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
		if(permDimType != null){
			setDimType(permDimType);
			this.setCurCtrlTypeEntityNum(permDimType);
			this.setCurCtrlTypeName(getCtrlTypeName());
		}else{ //未传入隔离维度参数，默认为组织
			// With no parameter, all three fields fall back to the organisation dimension and a
			// fixed localized label, with no database lookup.
			setDimType(BOS_ORG);
			this.setCurCtrlTypeEntityNum(BOS_ORG);
			this.setCurCtrlTypeName(ResManager.loadKDString("组织",
				"CommonRoleAssignUser_0",
				SYSTEM_TYPE)); 
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e); 
		
		// 给隔离维度setComboItem
		this.setDimTypeEdit();
		
		this.setVisible();
		
		// 仅隔离维度为组织时，启用包含下级字段
		this.getView().setEnable(Boolean.valueOf(dimType.equals(DIM_ORG)), new String[]{INCLUDESUBORG});
		
		// The role id is copied from the show parameter into the model; save reads it back from
		// the model, not from the parameter.
		String commonRoleId = (String) this.getView().getFormShowParameter().getCustomParam(COMMONROLEID);
		this.getModel().setValue(COMMONROLEID, commonRoleId);
	}
	
	/**
	 * 控制分录集显示
	 */
	private void setVisible() {
		// For bos_org, the dimension-object number and name columns are hidden, leaving org and
		// orgname. For any other dimension the org columns are hidden instead.
		if (dimType.equals(BOS_ORG)) {
			getView().setVisible(Boolean.FALSE, new String[] { DIM_OBJ_NUMBER, DIM_OBJ_NAME});
		} else {
			getView().setVisible(Boolean.FALSE, new String[] { ORG, ORGNAME});
		}
	}
	
	/**
	* 隔离维度下拉显示控制
	*/
	private void setDimTypeEdit(){
		if(dimType == null){
			this.initialPermDimType();
		}
		ComboEdit dimTypeComboEdit = (ComboEdit) this.getControl(DIM_TYPE);  
		String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
		// The result has four elements (control type, entity number, id, name); only index 1 is read.
		// The combo then gets two items: that dimension and "DIM_NULL".
		if(suitableDimType != null && suitableDimType.length == 4){
			List<ComboItem> comboItems = new ArrayList<ComboItem>(2);
			// For bos_org the item label is a resource string; otherwise it is the display name
			// from the entity metadata. For example, a non-org dimension X yields the items [X's
			// display name → X, 空 → DIM_NULL].
			if( suitableDimType[1].equals(BOS_ORG) ){
				comboItems.add( new ComboItem( new LocaleString(
						ResManager.loadKDString("组织",
							"CommonRoleAssignUser_0",
							SYSTEM_TYPE)), DIM_ORG));
			}else { 
				MainEntityType entityType = EntityMetadataCache.getDataEntityType(suitableDimType[1]);
				ComboItem comboItem = new ComboItem(entityType.getDisplayName(), suitableDimType[1]);
				comboItems.add(comboItem);
			}	
			comboItems.add( new ComboItem( new LocaleString(
					ResManager.loadKDString("空",
						"CommonRoleAssignUser_2",
						SYSTEM_TYPE)), "DIM_NULL"));
			dimTypeComboEdit.setComboItems(comboItems);
			
		}else{ //隔离维度查询错误
			this.getView().showTipNotification( ResManager.loadKDString("隔离维度查询有误，请联系管理员！",
				"CommonRoleAssignUser_1",
				SYSTEM_TYPE));
			logger.error(dimType + "隔离维度查询有误");
		}
	}
	
	/**
	 * 获取隔离维度控制类型名字（如组织，职务等）
	 * @return
	 */
	private String getCtrlTypeName(){
		// Lookup order: page cache first, then the show parameter, then the perm_ctrltype record
		// whose bizobjectid equals curCtrlTypeEntityNum. A value found in the second or third step
		// is stored in the page cache under the same key, so later calls on this page skip the
		// query.
		String ctrlTypeName = null;
		IPageCache pageCache = this.getPageCache();
		
		//在pagecache中取上次记录值
		ctrlTypeName = pageCache.get("FormShowParam_CtrlType_Name");
		if(StringUtils.isNotEmpty(ctrlTypeName)){
			return ctrlTypeName;
		}
		
		//在传入的页面参数中取值
		ctrlTypeName = (String)this.getView().getFormShowParameter().getCustomParam("FormShowParam_CtrlType_Name");
		if(StringUtils.isNotEmpty(ctrlTypeName)){
			pageCache.put("FormShowParam_CtrlType_Name", ctrlTypeName);
			return ctrlTypeName;
		}
		DynamicObject curCtryTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "name", new QFilter[]{new QFilter("bizobjectid", "=", curCtrlTypeEntityNum)});
		ctrlTypeName = curCtryTypeObj.getLocaleString("name").getLocaleValue();
		pageCache.put("FormShowParam_CtrlType_Name", ctrlTypeName);
		
		return ctrlTypeName;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The two F7 fields get this plugin as their before-select listener, so beforeF7Select can
		// add custom parameters to the selector form.
		this.addClickListeners(BTN_ADDUSER, BTN_ADD, BTN_SAVE);
		
		// 基础资料字段设置F7选择用户或者组织
		BasedataEdit orgF7 = (BasedataEdit) this.getControl(ORGF7);
		if (orgF7 != null){
			orgF7.addBeforeF7SelectListener(this);
		}            
		BasedataEdit userF7 = (BasedataEdit) this.getControl(USERF7);
		if (userF7 != null){
			userF7.addBeforeF7SelectListener(this);
		}
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		
		Button button = (Button) evt.getSource();
		String clickKey = button.getKey();
		switch(clickKey){
		case BTN_ADDUSER:
			
			Set<Long> userIdSet = PermFormCommonUtil.getAllLongIdSet(getModel(), USERENTRY, USER);
			// The current entry ids are preset inside beginInit/endInit so that earlier picks show
			// as selected. The preset is not handled as a user edit that propertyChanged would
			// turn into a rebuilt entry.
			this.getModel().beginInit();
			this.getModel().setValue(USERF7, userIdSet.toArray()); // 关键：控制界面控件填充现有的userid，以便曾经选择的用户再次出现
            this.getModel().endInit();

			BasedataEdit userF7 = (BasedataEdit) this.getControl(USERF7);
			if(userF7 != null){
				// Opening the selector from code returns its choice through propertyChanged under
				// USERF7, which rebuilds the user entry with fillEntry.
				userF7.click(); 
			}
			break;
			
		case BTN_ADD:
			
			if( dimType.equals(BOS_ORG) ) {  //组织，基础资料字段
				Set<Long> orgIdSet = PermFormCommonUtil.getAllLongIdSet(getModel(), ORGENTRY, ORG);
				this.getModel().beginInit();
				this.getModel().setValue(ORGF7, orgIdSet.toArray()); // 控制界面控件填充现有的orgId
	            this.getModel().endInit();
	            
	            BasedataEdit orgF7 = (BasedataEdit) this.getControl(ORGF7);
	            if(orgF7 != null){
	            	orgF7.click();  
	            }
			}else{  //非组织，打开列表界面
			
				// For a non-org dimension, the ids already in the DIM_OBJ_NUMBER column are passed
				// as the list's selected rows. The list closes back to closedCallBack under the
				// action id curCtrlTypeEntityNum.
				Set<Long> idSet = PermFormCommonUtil.getAllLongIdSet(getModel(), ORGENTRY, DIM_OBJ_NUMBER);
				ListShowParameter lsp = ShowFormHelper.createShowListForm(curCtrlTypeEntityNum, true);
						
				lsp.setSelectedRows(idSet.toArray());
				lsp.setCloseCallBack(new CloseCallBack(this, curCtrlTypeEntityNum));
				lsp.setCaption(curCtrlTypeName);
				lsp.setHasRight(true);  
				this.getView().showForm(lsp);
				
			}
			break;
			
		case BTN_SAVE:
			this.save();
			break;
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		// The action id must equal the CloseCallBack id given when the list form was opened, and
		// only a row collection is processed.
		if(curCtrlTypeEntityNum.equals(actionId) && e.getReturnData() instanceof ListSelectedRowCollection){
			ListSelectedRowCollection col = (ListSelectedRowCollection)e.getReturnData();
			if (col == null || col.isEmpty()) return;
			Map<Long, String> dimObjIds = new HashMap<Long, String>(col.size());  
			for(ListSelectedRow row : col){
				Long dimObjId = null;
				Object primaryKeyValue = row.getPrimaryKeyValue();
				// A non-Long key is parsed from its text form; for example "1001" becomes 1001L,
				// and non-numeric text throws NumberFormatException.
				if(primaryKeyValue instanceof Long){
					dimObjId = (Long)row.getPrimaryKeyValue();
				}else{
					dimObjId = Long.parseLong(primaryKeyValue.toString());
				}
				
				String name = row.getName();
				// The map is keyed by id, so a repeated id keeps the last name. fillDimObjEntry
				// runs once per row, so three rows rebuild the entry three times, with 1, 2 and
				// then 3 rows.
				dimObjIds.put(dimObjId, name);
				
				// 填充分录集
				this.fillDimObjEntry(dimObjIds);
			}
		}
	}
	
	/**
	 * 填充分录
	 * @param dimObjIds
	 */
	private void fillDimObjEntry(Map< Long, String> dimObjIds){

		// The entry is replaced, not merged. Row order follows the HashMap iteration order, not
		// the order of selection.
		this.getModel().deleteEntryData(ORGENTRY);// 清空原有的数据
		this.getModel().batchCreateNewEntryRow(ORGENTRY, dimObjIds.size());
		int index = 0;
		for(Map.Entry<Long, String> entry : dimObjIds.entrySet()){

			this.getModel().setValue(DIM_OBJ_TYPE, this.curCtrlTypeEntityNum, index);
			this.getModel().setValue(DIM_OBJ_NUMBER, entry.getKey(), index); 
			this.getModel().setValue(DIM_OBJ_NAME, entry.getValue(), index);
			index++;
		}
	}
	
	/**
	 * 角色分配用户
	 */
	private void save(){
		// Save runs in a fixed order: entries validated, role id checked, maps built, then the
		// service call.
		if(!this.validate()){
			return;
		}
		String roleId = (String) this.getModel().getValue(COMMONROLEID);
		if (StringUtils.isEmpty(roleId)){
			this.getView().showErrorNotification(ResManager.loadKDString("角色找不到，请重试！",
				"CommonRoleAssignUser_3",
				SYSTEM_TYPE));  
			logger.error("roleId为"+roleId); 
			return;
		}
		Set<Long> userIdSet = PermFormCommonUtil.getAllLongIdSet(getModel(), USERENTRY, USER); 
		int orgEntryCount = this.getModel().getEntryRowCount(ORGENTRY); 
		Map<Long, Boolean> dimObjInfo = new HashMap<Long, Boolean>( orgEntryCount ); // 存放维度信息和是否包含下级信息
		Map<Long, List<Long>> assignInfo = new HashMap<Long, List<Long>>( orgEntryCount ); // 存放维度信息和维度对应的用户信息
		// Each dimension object id maps to its own copy of the full user id list. For example, 2
		// users and 3 organisations give 3 keys, each holding the same 2 users. A repeated object
		// id overwrites the earlier row, so its last row's sub-org flag wins.
		if(dimType.equals(BOS_ORG)){
			for (int i = 0;i < orgEntryCount; i++){
				Long orgId = (Long) ((DynamicObject)this.getModel().getValue(ORG, i)).getPkValue();
				assignInfo.put(orgId, new ArrayList<Long>(userIdSet)); // 组织id和用户信息
				
				Boolean inCludeSubOrg = (Boolean) this.getModel().getValue(INCLUDESUBORG, i) ;
				dimObjInfo.put(orgId, inCludeSubOrg);  // 组织id是否包含下级
			}
		}else{
			for (int i = 0;i < orgEntryCount; i++){
				Long orgId = (Long) ((DynamicObject)this.getModel().getValue(DIM_OBJ_NUMBER, i)).getPkValue();
				assignInfo.put(orgId, new ArrayList<Long>(userIdSet)); // 组织id和用户信息
				
				// Outside the organisation dimension, the include-sub flag is always FALSE,
				// whatever the row shows.
				dimObjInfo.put(orgId, Boolean.FALSE);  // 组织id是否包含下级
			}
		}
		try {
			boolean result =  PermissionServiceHelper.roleAssignOrgUser(
					roleId, dimType, assignInfo, dimObjInfo, true,"2", null);
			// True closes the form and false shows an error notice. An exception is only logged,
			// which leaves the form open with no notice.
			if (result) {
				this.getView().close();
			} else {	
				this.getView().showErrorNotification(ResManager.loadKDString("保存失败！",
					"CommonRoleAssignUser_4",
					SYSTEM_TYPE));
			}
		} catch (Exception e) {
			logger.error("保存异常",e);
		}
		
	}
	
	private boolean validate(){
		// 校验用户分录是否有值
		if(this.getModel().getEntryRowCount(USERENTRY) <= 0){
			this.getView().showErrorNotification(ResManager.loadKDString("请选择用户",
				"CommonRoleAssignUser_5",
				SYSTEM_TYPE));
			return false;
		}
		// 校验维度信息是否有值
		if(this.getModel().getEntryRowCount(ORGENTRY) <= 0){
		 	this.getView().showErrorNotification(ResManager.loadKDString("请添加维度信息",
		 		"CommonRoleAssignUser_6",
				SYSTEM_TYPE));
			return false;               
		}           
		return true;
	}  
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String callBackId = evt.getCallBackId();
		MessageBoxResult result = evt.getResult();
		// This handles the confirm raised in propertyChanged. Yes clears the dimension entry and
		// enables the add, delete and entry controls only for bos_org. Any other result puts back
		// the old type that was cached under "oldValue", inside beginInit/endInit, and refreshes
		// the combo.
		if (CALLBACK_SWITCHDIMENSION.equals(callBackId)){
			if (result.equals(MessageBoxResult.Yes)){ // 执行切换
				this.getModel().deleteEntryData(ORGENTRY);// 清空原有的数据
				String dimtype = (String) getModel().getValue(DIM_TYPE);
				Boolean isEnable = dimtype.equals(BOS_ORG);
				this.getView().setEnable(isEnable, new String[]{BTN_ADD,BTN_DEL,ORGENTRY});
			}else{
				String oldValue = this.getPageCache().get("oldValue");
				this.getModel().beginInit();
				this.getModel().setValue(DIM_TYPE, oldValue);//取消切换
				this.getModel().endInit(); 
				
				this.getView().updateView(DIM_TYPE);
			}
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		// Only the first item of the change set is read.
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch(propertyName){
		case ORGF7:
			if(newValue instanceof DynamicObjectCollection){
				
				this.fillEntry((DynamicObjectCollection)newValue, ORGENTRY, ORG);
			}
			break;
		case USERF7:
			if(newValue instanceof DynamicObjectCollection){
				this.fillEntry((DynamicObjectCollection)newValue, USERENTRY, USER);
			}
			break;
		case DIM_TYPE:
			int rowCount = this.getModel().getEntryRowCount(ORGENTRY);
			// With rows present the switch waits for confirmation; with none, the controls are
			// re-enabled at once for the new value.
			if(rowCount > 0){
				String oldValue = (String) e.getChangeSet()[0].getOldValue();
				this.getPageCache().put("oldValue", oldValue);
				this.getView().showConfirm(ResManager.loadKDString("切换隔离维度将清空已添加的数据",
					"CommonRoleAssignUser_7",
					SYSTEM_TYPE),
				MessageBoxOptions.OKCancel,
				new ConfirmCallBackListener(CALLBACK_SWITCHDIMENSION));
			}
			else{
				Boolean isEnable = newValue.equals(BOS_ORG);
				this.getView().setEnable(isEnable, new String[]{BTN_ADD,BTN_DEL,ORGENTRY});
			}
			break;
		}
		
	}
	
	/**
	 * 填充分录，清空原有数据
	 * @param newValue  新值们
	 * @param entryKey 分录key
	 * @param fieldKey 字段key 
	 */
	private void fillEntry(DynamicObjectCollection newValue, String entryKey, String fieldKey){
		// An empty or null selection returns before deleting, so clearing the selector leaves the
		// existing rows in place.
		if(newValue == null || newValue.isEmpty()) {
			return;
		}
		this.getModel().deleteEntryData(entryKey);// 清空原有的数据

		this.getModel().batchCreateNewEntryRow(entryKey, newValue.size());
		int index = 0;
		for(DynamicObject obj : newValue ){
			// Each item of the multi-select value carries the selected id under fbasedataid_id,
			// which is written into the entry row with the same position.
			Long baseDataId = obj.getLong("fbasedataid_id");
			this.getModel().setValue(fieldKey, baseDataId, index++);
		}
	}
	

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// Both selectors get isOrgBaseAdmin, and the org selector also gets isAddChargeOrgFilter
		// and showAdminOrgViewType. These flags are read by the opened form, not by this plugin.
		String propertyName = beforeF7SelectEvent.getProperty().getName();
		FormShowParameter fsp = beforeF7SelectEvent.getFormShowParameter();
		
		switch(propertyName){
		case USERF7:
			fsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
			break;
		case ORGF7:    // 过滤组织
			
			fsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
			fsp.setCustomParam("isAddChargeOrgFilter", Boolean.TRUE);
			fsp.setCustomParam("showAdminOrgViewType", Boolean.TRUE);
			break;
		}
		
	}

}
