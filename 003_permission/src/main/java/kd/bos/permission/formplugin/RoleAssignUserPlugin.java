package kd.bos.permission.formplugin;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 通用角色分配用户/纬度对象表单插件
 *
 */

public class RoleAssignUserPlugin extends AbstractFormPlugin {
	private static final Log logger = LogFactory.getLog(RoleAssignUserPlugin.class);
	/**
	 * Static, so all form instances share these four threads; at most four submitted tasks run at
	 * the same time.
	 */
	private static ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_RoleAssignUserPlugin_Pool", 4);

	public static final String PGCACHE_CURPKVALUE = "currPkValue";//当前角色的主键值

	// 区分是否有可能修改了数据的来源。
	public static final String CALLBCKID_PREVIOUS = "callBackId_doPrevious";
	public static final String CALLBCKID_NEXT = "callBackId_doNext";
	public static final String CALLBCKID_CLOSE = "callBackId_close";
	public static final String CALLBCKID_ROLENUM = "callbckid_rolenum";// 切换角色

	// 表单控件名称
	public static final String ORGLIST = "orglist";
	public static final String USERLIST = "userlist";
	public static final String USERLISTVISIABLE = "userlist_visiable";
	public static final String ORGLISTVISIABLE = "orglist_visiable";
	public static final String ACTION_DIMOBJ_HELP = "closeCallBack_dimObj_Help";
	public static final String ACTION_USEROBJ_HELP = "closeCallBack_userObj_Help";

	// 角色字段标识
	public static final String ROLENUMBER = "role_number";

	// 分配的方向
	public static final String FSP_ASSIGN_DIRECTION = "formShowParm_Assign_Direction";
	// 按照纬度对象分配
	public static final String ASSIGN_DIRECTION_DIMOBJ_LEFT = "assign_direction_dimObj_left";
	// 按照用户对象分配
	public static final String ASSIGN_DIRECTION_DIMOBJ_RIGHT = "assign_direction_dimObj_right";

	public static final String FORMSHOWPARM_ROLEASSIGNFORMNAME = "formShowParm_RoleAssignFormName";
	// 按照纬度对象分配
	public static final String FSP_ROLEASSIGNFORMNAME_LEFT = "formShowParm_RoleAssignFormName_left";
	// 按照用户对象分配
	public static final String FSP_ROLEASSIGNFORMNAME_RIGHT = "formShowParm_RoleAssignFormName_right";

	// 业务单据标识，用于加入日志管理。
	public static final String BIZOBJID = "perm_userrole";
	
	/**
	 * 执行操作标识
	 */
	private static final String OPER_KEY_DONOTHING_ROLEASSIGNORGUSER = "donothing_roleassignorguser";
	
	/**
	 * 多语言资源所属项目标识
	 */
	private static final String SYSTEM_TYPE = "bos-permission-formplugin";
	
	public static final String HASCONFIRMKEY_CHANGEROLE = "HasConfirmKey_ChangeRole";

	/**
	 * 左侧面板的listview
	 */
	protected String mainListName = null;

	/**
	 * 右侧面板的listview
	 */
	protected String subListName = null;

	/**
	 * 主面板的主键
	 */
	protected String mainSelPropName = null;

	/**
	 * 右侧面板的主键
	 */
	protected String subSelPropName = null;

	/**
	 * 主面板的属性标识
	 */
	protected String mainPropName = null;

	/**
	 * 右侧面板的属性标识
	 */
	protected String subPropName = null;

	/**
	 * 当前表单标识
	 */
	protected String curFormName = null;

	/**
	 * 当前控制策略纬度类型
	 */
	protected String curCtrlType = null;

	protected String curCtrlTypeEntNum = null;

	protected String ctrlTypeName = null;

	/**
	 * 当前控制策略控制纬度字段
	 */
	protected String dimFieldKey = null;

	/**
	 * 用于显示的纬度字段
	 */
	protected String dimVisibleFieldKey = null;

	/**
	 * 标识当前是否是组织纬度
	 */
	protected boolean isOrgDimType = true;

	/**
	 * true表示左侧是纬度对象
	 */
	protected boolean dimObjInLeft = true;

	private static final String MAY_CHANGED_USERID = "mayChangedUserId";

	private static final String MAY_CHANGED_DIMID = "mayChangedDimId";

	private static final String LEFT_FL_IDS = "LEFT_FL_IDS";

	private static final String LOADED_USERID = "loadedUserid";

	private static final String LOADED_DIMID = "loadedDimid";

	private static final String ALL_INCLUDE = "all_include";

	private static final String ALL_NOTINCLUDE = "all_notinclude";

	private static final String INCLUDESUB_VISIBLE = "includesub_visible";
	
	private static final String ENDTIMECONST = "2999-12-31 23:59:59";
	
	/**
	 * Five placeholders joined by underscores; for example, the values a, b, c, d, e give
	 * "a_b_c_d_e".
	 */
	private static final String CACHEKEY_LEFTFL_FORMAT = "%s_%s_%s_%s_%s";

	@Override
	public void initialize() {
		// initVariable must run first: setDimTypeEdit reads curCtrlTypeEntNum, and the later steps
		// rely on the list and property names it sets.
		initVariable();
		setDimTypeEdit();
		addListener();
		this.setOrgEditFilter();

		// The start and end time fields are shown only when time validation is enabled.
		if (!PermCommonUtil.isEnableValidateTime()) {
			getView().setVisible(Boolean.FALSE, new String[] { "starttime_visiable", "endtime_visiable" });
		}
	}

	@Override
    public void closedCallBack(final ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (ACTION_DIMOBJ_HELP.equals(actionId)) {
            Object returnData = e.getReturnData();
            if (!(returnData instanceof ListSelectedRowCollection)) {
            	return;
            }
            
            // If the same primary key appears twice, the later row's name wins.
            Map<Object, String> dimObjInfos = new HashMap<Object, String>();
            ListSelectedRowCollection lsrc = (ListSelectedRowCollection) returnData;
            for(ListSelectedRow listSelectedRow : lsrc){
            	Object pkValue = listSelectedRow.getPrimaryKeyValue();
            	String dimObjName = listSelectedRow.getName();
            	dimObjInfos.put(pkValue, dimObjName);
            }
            showDimObjList(dimObjInfos);
        }else if(ACTION_USEROBJ_HELP.equals(actionId)){
        	Object returnData = e.getReturnData();
            if (!(returnData instanceof ListSelectedRowCollection)) {
            	return;
            }
        	
        	ListSelectedRowCollection lsrc = (ListSelectedRowCollection) returnData;
        	int size = lsrc.size();
        	// Only the keys are used; the user names come from userDynMap, so the values stay
        	// empty.
        	Map<Object, String> userInfos = new HashMap<Object,String>(size);
        	for(ListSelectedRow listSelectedRow : lsrc){
        		Object pkValue = listSelectedRow.getPrimaryKeyValue();
        		userInfos.put(pkValue, "");
        	}
        	
        	//取出所有的id
        	Set<Object> selUserIds = userInfos.keySet();
        	// Every selected primary key must be a Long, or this cast throws ClassCastException.
        	Set<Long> selUserIdSet = selUserIds.parallelStream().map(x -> (Long)x).collect(Collectors.toSet());
        	Map<Object, DynamicObject> userDynMap = UserHelper.getUserDynMap(selUserIdSet);

        	fillUserList(selUserIdSet,userDynMap);
    		if(dimObjInLeft){//左侧为纬度对象
    			EntryGrid orgList = (EntryGrid)(Object)this.getControl(ORGLIST);
    			int focusRow = orgList.getEntryState().getFocusRow();
    			int[] selectedRows = orgList.getEntryState().getSelectedRows();
    			// With several dimension rows selected, the new users are applied to all of them.
    			// Otherwise, clicking the focus row again reloads the user list for that one row.
    			if(selectedRows.length > 1){
    				showNewData(userInfos,this.curFormName,userDynMap);
    			}else{
    				orgList.entryRowClick(focusRow);
    			}

    		}

        }else if( StringUtils.equals( actionId,"taskcloseback" ) ){
            
            Object returnData = e.getReturnData();
            taskCallBack( returnData );
        }
        
        
    }

    private void taskCallBack( Object returnData ) {

        if( returnData == null ){
            return;
        }
        if( returnData instanceof Map ){

            Map<String,Object> result = (Map<String,Object>) returnData;
            if( result.containsKey( "taskinfo" )){
                
                String taskInfoStr = (String)result.get( "taskinfo" );
                if( StringUtils.isNotBlank( taskInfoStr )){
                    
                    TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString( taskInfoStr, TaskInfo.class );
                    // Only a finished task is handled; a task still running is ignored here.
                    if( taskInfo.isTaskEnd() ){
                        
                        String data = taskInfo.getData();
                        Map dataMap = (Map) SerializationUtils.fromJsonString( data, Map.class );
                        IFormView view = this.getView();
                        // String.valueOf turns a missing key into the text "null", so the switch
                        // below never receives a null string, which would throw. An unknown
                        // msgType falls through to default and shows nothing.
                        String msg = String.valueOf( dataMap.get( "msg" )); 
                        String msgType = String.valueOf( dataMap.get( "msgType" )); 
                        switch ( msgType ) {
                            case "confirmRobotUser":
                                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("robotUser", this);
                                view.showConfirm(ResManager.loadKDString("“机器人用户”不可通过“通用角色”进行授权，是否删除？", "RoleAssignUserPlugin_4", SYSTEM_TYPE),
                                    MessageBoxOptions.OKCancel, confirmCallBacks);
                                break;
                            case "errorNotice":
                                view.showErrorNotification( msg );
                                break;
                            case "successNotice":
                                //重置前台的数据改变标识
                                this.getModel().setDataChanged( false );
                                this.getPageCache().remove("pgCache_custom_dataChanged");
                                String opName = dimObjInLeft ? String.format(ResManager.loadKDString(
                                        "通用角色分配%s用户", "RoleAssignUserPlugin_0", SYSTEM_TYPE),
                                        ctrlTypeName)
                                        : String.format(
                                                ResManager.loadKDString("通用角色分配用户%s",
                                                        "RoleAssignUserPlugin_1", SYSTEM_TYPE),
                                                ctrlTypeName);
                                IDataModel dataModel = this.getModel();
                                DynamicObject role = (DynamicObject)getModel().getValue( ROLENUMBER );
                				// Assumes a role is set and its primary key is a String; an empty
                				// role field would throw here.
                				String roleId = (String)role.getPkValue();
                				String roleName = role.getString("name");
                				String formNum = dataModel.getDataEntityType().getName();
                				PermFormCommonUtil
                						.addLog(
                								opName,
                								ResManager.loadKDString("对通用角色：", "RoleAssignUserPlugin_2",
                										SYSTEM_TYPE)
                										+ roleName
                										+ "(id = "
                										+ roleId
                										+ ") "
                										+ opName
                										+ "，"
                										+ ResManager.loadKDString("操作成功。",
                                                                "RoleAssignUserPlugin_3", SYSTEM_TYPE),
                								formNum);//表单标识
                                
                                // showTime must be an Integer in the task data, or this cast
                                // fails.
                                Integer showTime =  (Integer)dataMap.get( "showTime" ); 
                                view.showSuccessNotification( msg,showTime );
                                break;
                            default :
                                break;
                        }
                        
                    }
                }
            }
            
        }
        
    }

	private void hideFlexByGalaxyMode(String... flexs) {
		// Panels are hidden only in single-organization mode; otherwise they keep their
		// visibility.
		if (PermCommonUtil.isSingleOrg()) {
			getView().setVisible(Boolean.FALSE, flexs);
		}
	}

	/**
	 * 初始化各个变量，主要在自定义成基础资料、单据表单后进行区分出来。
	 */
	protected void initVariable() {
		this.curFormName = this.getModel().getDataEntityType().getName();
		this.curCtrlType = getCtrlType();
		this.curCtrlTypeEntNum = getCtrlTypeEntityNum();
		this.ctrlTypeName = getCtrlTypeName();
		// True only for the exact control type "DIM_ORG"; any other value means a non-organization
		// dimension.
		this.isOrgDimType = "DIM_ORG".equals(curCtrlType);
		this.dimFieldKey = getDimFieldKey();
		this.dimVisibleFieldKey = getDimVisibleFieldKey();

		// 获取分配的模式
		String leftFormName = getView().getFormShowParameter().getCustomParam(FSP_ROLEASSIGNFORMNAME_LEFT);
		String rightFormName = getView().getFormShowParameter().getCustomParam(FSP_ROLEASSIGNFORMNAME_RIGHT);
		// The two fixed form names take priority over the custom show parameters; any other form
		// with no match defaults to dimension objects on the left.
		if ("perm_roleorguser".equals(this.curFormName)) {
			dimObjInLeft = true;// 按照纬度对象分配
			hideFlexByGalaxyMode("orguser_org");
		} else if ("perm_roleuserorg".equals(this.curFormName)) {
			dimObjInLeft = false;// 按照用户对象分配
			hideFlexByGalaxyMode("flexpanelap3", "orguser_org", "userorg_org");
		} else if (this.curFormName.equals(leftFormName)) {
			dimObjInLeft = true;// 按照纬度对象分配
		} else if (this.curFormName.equals(rightFormName)) {
			dimObjInLeft = false;// 按照用户对象分配
		} else {
			// 如果没有设置，则默认是左侧为纬度对象
			dimObjInLeft = true;
		}
		// Only the list names and mainPropName/subPropName swap with the direction;
		// mainSelPropName and subSelPropName are the same in both branches.
		if (dimObjInLeft) {
			mainListName = ORGLIST;
			subListName = USERLIST;
			mainSelPropName = "org.id";
			subSelPropName = "user.id";
			mainPropName = "org_id";
			subPropName = "user.id";
		} else {
			mainListName = USERLIST;
			subListName = ORGLIST;
			mainSelPropName = "org.id";
			subSelPropName = "user.id";
			mainPropName = "user.id";
			subPropName = "org_id";
		}

	}

	private void setDimTypeEdit() {
		// ********* 显示使用 ********
		ItemClassTypeEdit icte_vis = (ItemClassTypeEdit) (Object) this.getControl("dimentitynum_visible");
		// The visible copy of the type field is optional on the form, but the "dimentitynum"
		// control below is used without a null check and must exist.
		if (icte_vis != null) {
			List<ComboItem> cboList = new ArrayList<ComboItem>();
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.curCtrlTypeEntNum);
			LocaleString displayName = mainEntityType.getDisplayName();
			ComboItem cbi = new ComboItem(displayName, this.curCtrlTypeEntNum);
			cboList.add(cbi);
			icte_vis.setComboItems(cboList);
			icte_vis.selectedStore(cbi);

			// 处理下拉
			ItemClassTypeProp ictp_vis = (ItemClassTypeProp) getModel().getProperty("dimentitynum_visible");
			ictp_vis.setItemType(mainEntityType);
			ItemClassEdit ice_vis = (ItemClassEdit) (Object) this.getControl("dim_num_visible");
			// A number display property is set only for basedata entity types; other types keep
			// the control's default display.
			if (mainEntityType instanceof BasedataEntityType) {
				ice_vis.setDisplayProp(((BasedataEntityType) (Object) mainEntityType).getNumberProperty());
			}
		}

		// ********* 后台数据需要 ********
		ItemClassTypeEdit icte = (ItemClassTypeEdit) (Object) this.getControl("dimentitynum");
		List<ComboItem> cboList = new ArrayList<ComboItem>();
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.curCtrlTypeEntNum);
		LocaleString displayName = mainEntityType.getDisplayName();
		ComboItem cbi = new ComboItem(displayName, this.curCtrlTypeEntNum);
		cboList.add(cbi);
		icte.setComboItems(cboList);
		icte.selectedStore(cbi);

		// 处理下拉
		ItemClassTypeProp ictp = (ItemClassTypeProp) getModel().getProperty("dimentitynum");
		ictp.setItemType(mainEntityType);
		ItemClassEdit ice = (ItemClassEdit) (Object) this.getControl("dim_num");
		if (mainEntityType instanceof BasedataEntityType) {
			ice.setDisplayProp(((BasedataEntityType) (Object) mainEntityType).getNumberProperty());
		}

	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// While unsaved changes exist, the close is cancelled and the confirm dialog decides. The
		// lock is then released in confirmCallBack, not here.
		if (ifDataChanged(CALLBCKID_CLOSE)) {
			e.setCancel(true);
		} else {
			release();
		}
	}

	private void release() {
		// The role id is the text before the first "-" in the page id, e.g. "1001-abc" gives
		// "1001". The lock is released only when the form was opened in EDIT status.
		String roleId = getView().getPageId().split("-")[0];
		if (getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
			MutexHelper.release("perm_role", OPER_KEY_DONOTHING_ROLEASSIGNORGUSER, roleId);
		}
	}

	/**
	 * 检查数据是否已经改变了，如果改变了，就询问是否继续。
	 *
	 * @return true数据已经改变，false数据没有改变。
	 */
	public boolean ifDataChanged(String callBackId) {
		// An unknown callBackId leaves the dialog text empty.
		String info = "";
		if (callBackId.equals(CALLBCKID_PREVIOUS)) {
			info = ResManager.loadKDString("数据已经改变，是否继续查看上一个角色？",
              "RoleAssignUserPlugin_5", SYSTEM_TYPE);
		} else if (callBackId.equals(CALLBCKID_NEXT)) {
			info = ResManager.loadKDString("数据已经改变，是否继续查看下一个角色？",
                  "RoleAssignUserPlugin_6", SYSTEM_TYPE);
		} else if (callBackId.equals(CALLBCKID_CLOSE)) {
			info = ResManager.loadKDString("数据已经改变，是否继续退出？",
                  "RoleAssignUserPlugin_7", SYSTEM_TYPE);
		} else if (callBackId.equals(CALLBCKID_ROLENUM)) {
			info = ResManager.loadKDString("数据已经改变，是否继续切换角色？",
                  "RoleAssignUserPlugin_8", SYSTEM_TYPE);
		}
		Set<String> mayChangedDimOrUserId = null;
		String pageId = this.getPageCache().getPageId();
		if (this.dimObjInLeft) {
			mayChangedDimOrUserId = getMayChangedDimId(pageId);
		} else {
			mayChangedDimOrUserId = getMayChangedUserId(pageId);
		}
		// Changes count if the tracked id set for the left side is non-empty, or if the custom
		// changed flag is still in the page cache.
		boolean dataChanged = !CollectionUtils.isEmpty(mayChangedDimOrUserId);

		// 数据有改变时询问是否继续
		boolean ifDataChanged = dataChanged || getPageCache().get("pgCache_custom_dataChanged") != null;
		if (ifDataChanged) {
			// Once a role switch has been confirmed, this returns true without showing the dialog
			// again.
			boolean hasConfirmChangeRole = !(getPageCache().get(HASCONFIRMKEY_CHANGEROLE) == null);
			if (hasConfirmChangeRole) {
				return true;
			}
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(callBackId, this);
			getView().showConfirm(info, MessageBoxOptions.YesNo, confirmCallBacks);
			return true;
		} else {
			// 没有改变数据，直接切换角色
			if (callBackId.equals(CALLBCKID_PREVIOUS)) {
				doPrevious();
			} else if (callBackId.equals(CALLBCKID_NEXT)) {
				doNext();
			}
		}
		return false;
	}

	@Override
	public void confirmCallBack(final MessageBoxClosedEvent evt) {
		String callBackId = evt.getCallBackId();
		if (callBackId.equals(CALLBCKID_CLOSE)) {
			// Any answer other than Yes leaves the form open with its changes and caches
			// untouched.
			if (evt.getResult() == MessageBoxResult.Yes) {
				release();
				PermFormCommonUtil.closeClientForm(this.getView());
				String pageId = this.getView().getPageId();
				// Page caches are cleared after closing so a page reused under the same id starts
				// without stale change or load state.
				clearMayChangedDimOrUserIdSetPageCache(pageId, dimObjInLeft);
				clearLeftFLIdPageCache();
				clearLoadedDimIdPageCache();//清理已加载纬度的缓存
			}
		} else if (callBackId.equals(CALLBCKID_PREVIOUS)) {
			if (evt.getResult() == MessageBoxResult.Yes) {
				doPrevious();
			}
		} else if (callBackId.equals(CALLBCKID_NEXT)) {
			if (evt.getResult() == MessageBoxResult.Yes) {
				doNext();
			}
		} else if (callBackId.equals(CALLBCKID_ROLENUM)) {
			if (evt.getResult() == MessageBoxResult.Yes) {
				// 记录已确认切换角色，再打开角色选择
				BasedataEdit roleF7 = (BasedataEdit) (Object) this.getControl("role_number");
				// The flag is stored before the click so the change check started by reopening the
				// role selector returns at once instead of asking again.
				getPageCache().put(HASCONFIRMKEY_CHANGEROLE, "true");
				roleF7.click();
			}
		}else if(callBackId.equals("robotUser")&&evt.getResult() == MessageBoxResult.Yes){
		     delRobotUser();
		}
	}
	

}
