/*
 * Edits which users hold a role for which dimension objects (organizations or another control
 * dimension), in one of two directions chosen by initVariable. With dimObjInLeft, orglist rows are
 * the master list and each holds a nested userlist; otherwise userlist rows hold a nested orglist.
 * The "_visiable" grids show an editable flat copy of the focused master row's nested rows. Row
 * clicks load nested rows lazily on a shared thread pool, picker callbacks add rows, and property
 * changes copy visible edits back into nested rows. Page-keyed cache entries track changes for the
 * dirty prompt; saving dispatches a background job, and the perm_role mutex is released on leave.
 */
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
import java.util.UUID;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import java.util.HashSet;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import java.util.Collection;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.helper.OrgUserHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.SqlUtil;
import java.math.BigDecimal;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.model.PermUserRole;
import java.sql.ResultSet;
import java.util.Iterator;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 通用角色分配用户/纬度对象表单插件
 *
 */

public class RoleAssignUserPlugin extends AbstractFormPlugin {
	private static final Log logger = LogFactory.getLog(RoleAssignUserPlugin.class);

    /**
     * One fixed pool of four threads, static and so shared by every instance of this plugin in the
     * process; the batch loaders and fillers below submit to it and block on a latch until their
     * batches finish, so one large form can delay the loading of another.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_RoleAssignUserPlugin_Pool", 4);

	/**
	 * Page-cache key for the primary key of the role on screen; doPrevious, doNext and
	 * afterCreateNewData use the same text as a literal rather than this constant.
	 */
	public static final String PGCACHE_CURPKVALUE = "currPkValue";//当前角色的主键值

	// 区分是否有可能修改了数据的来源。
	public static final String CALLBCKID_PREVIOUS = "callBackId_doPrevious";
	/**
	 * Callback ids passed to ifDataChanged and matched again in confirmCallBack, so a Yes answer
	 * resumes exactly the action the unsaved-data prompt interrupted.
	 */
	public static final String CALLBCKID_NEXT = "callBackId_doNext";
	public static final String CALLBCKID_CLOSE = "callBackId_close";
	/**
	 * Role-switch callback id; the role F7 listener in addListener passes the same value as a
	 * literal.
	 */
	public static final String CALLBCKID_ROLENUM = "callbckid_rolenum";// 切换角色

	// 表单控件名称
	public static final String ORGLIST = "orglist";
	/**
	 * Master or nested grid depending on direction: with dimension objects on the left, userlist
	 * is the child entry of the current orglist row, and the reverse when users are on the left.
	 */
	public static final String USERLIST = "userlist";
	/**
	 * The "_visiable" grids are flat display copies filled by showDataFromSubEntry or showNewData;
	 * edits made in them are written back to the hidden nested rows by propertyChanged.
	 */
	public static final String USERLISTVISIABLE = "userlist_visiable";
	public static final String ORGLISTVISIABLE = "orglist_visiable";
	/**
	 * Close-callback ids for the dimension picker and the user picker; the toolbar listeners pass
	 * the same strings literally, and closedCallBack matches on these constants.
	 */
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
	
	/**
	 * Set in confirmCallBack when the user agrees to switch roles; the role F7 listener sees it,
	 * removes it and lets the reopened selector proceed instead of prompting a second time.
	 */
	public static final String HASCONFIRMKEY_CHANGEROLE = "HasConfirmKey_ChangeRole";

	/**
	 * 左侧面板的listview
	 */
	protected String mainListName = null;
    /**
     * Name of the grid opposite the master one; refreshThisForm clears it and its "_visiable" copy
     * before loading a role.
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
    /**
     * 控制策略的实体编码
     */
    protected String curCtrlTypeEntNum = null;

	/**
	 * Display name of the control type, used in picker captions, notices, the job caption and the
	 * operation log text.
	 */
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
     * 维度是否是使用组织模型，默认true
     */
    protected boolean isOrgDimType = true;
    /**
     * True when dimension objects form the master list. Set by initVariable and read by nearly
     * every branch below, so it must be fixed before addListener registers its direction-specific
     * grid listeners.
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
	 * Layout of the five-part cache keys that the class builds with the same literal pattern for
	 * LEFT_FL_IDS and loadedDimid: prefix, role id, direction flag, dimension entity number and
	 * page id. Example: role 100, dimensions on the left, entity E and page P give
	 * "LEFT_FL_IDS_100_true_E_P", so different pages or roles get separate entries.
	 */
	private static final String CACHEKEY_LEFTFL_FORMAT = "%s_%s_%s_%s_%s";

	/**
	 * Order matters: initVariable resolves the control type, entity number and direction that
	 * setDimTypeEdit and addListener depend on, and addListener registers different grid listeners
	 * per direction.
	 */
	@Override
	public void initialize() {
		initVariable();
		setDimTypeEdit();
		addListener();
		this.setOrgEditFilter();

		// With validity-period checking switched off, the visible start and end time columns are
		// hidden; the loaders and fillers also skip copying dates in that case.
		if (!PermCommonUtil.isEnableValidateTime()) {
			getView().setVisible(Boolean.FALSE, new String[] { "starttime_visiable", "endtime_visiable" });
		}
	}

	/**
	 * Handles three returns: the dimension picker, the user picker and the background job form.
	 * Any other action id is ignored after the base call.
	 */
	@Override
    public void closedCallBack(final ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (ACTION_DIMOBJ_HELP.equals(actionId)) {
            Object returnData = e.getReturnData();
            // A picker closed without confirming returns something other than a selected-row
            // collection, so nothing is added.
            if (!(returnData instanceof ListSelectedRowCollection)) {
            	return;
            }
            
            // Keyed by primary key, so a row picked twice collapses to one entry; names are kept
            // because non-organization dimension rows store them in dim_name.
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
            // Same guard as above: a cancelled user picker leaves the form unchanged.
            if (!(returnData instanceof ListSelectedRowCollection)) {
            	return;
            }
        	
        	ListSelectedRowCollection lsrc = (ListSelectedRowCollection) returnData;
        	// Only the keys matter here; user objects are loaded in one call below, and
        	// showNewData reads them from userDynMap rather than from these empty values.
        	int size = lsrc.size();
        	Map<Object, String> userInfos = new HashMap<Object,String>(size);
        	for(ListSelectedRow listSelectedRow : lsrc){
        		Object pkValue = listSelectedRow.getPrimaryKeyValue();
        		userInfos.put(pkValue, "");
        	}
        	
        	//取出所有的id
        	Set<Object> selUserIds = userInfos.keySet();
        	// Picked keys are cast to Long, so the user list must return Long primary keys.
        	Set<Long> selUserIdSet = selUserIds.parallelStream().map(x -> (Long)x).collect(Collectors.toSet());
        	// All picked users are loaded in one call and the map is shared by fillUserList and
        	// showNewData.
        	Map<Object, DynamicObject> userDynMap = UserHelper.getUserDynMap(selUserIdSet);

        	// fillUserList writes the new users into the hidden nested rows or into new master
        	// rows; the code below only refreshes what the visible grid shows.
        	fillUserList(selUserIdSet,userDynMap);
    		// With several dimension rows selected the visible grid cannot show one merged list,
    		// so showNewData lists just the users picked now; with one row, re-clicking the focus
    		// row rebuilds the visible grid from that row's nested users.
    		if(dimObjInLeft){//左侧为纬度对象
    			EntryGrid orgList = (EntryGrid)(Object)this.getControl(ORGLIST);
    			int focusRow = orgList.getEntryState().getFocusRow();
    			int[] selectedRows = orgList.getEntryState().getSelectedRows();
    			if(selectedRows.length > 1){
    				showNewData(userInfos,this.curFormName,userDynMap);
    			}else{
    				orgList.entryRowClick(focusRow);
    			}

    		}

        }else if( StringUtils.equals( actionId,"taskcloseback" ) ){
            
            Object returnData = e.getReturnData();
            // Matches the CloseCallBack id set in dispatch.
            taskCallBack( returnData );
        }
        
        
    }

    /**
     * Unpacks the job form's return: a map whose "taskinfo" entry is a TaskInfo JSON string, whose
     * data is in turn a JSON map carrying msg, msgType and, for success, showTime. Null, non-map
     * or blank input does nothing.
     */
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
                    // Tasks that have not ended, for example ones moved to the background, produce
                    // no message here.
                    if( taskInfo.isTaskEnd() ){
                        
                        String data = taskInfo.getData();
                        Map dataMap = (Map) SerializationUtils.fromJsonString( data, Map.class );
                        IFormView view = this.getView();
                        String msg = String.valueOf( dataMap.get( "msg" )); 
                        String msgType = String.valueOf( dataMap.get( "msgType" )); 
                        // An unknown msgType is ignored.
                        switch ( msgType ) {
                            // The task reported robot users; a Yes answer arrives in
                            // confirmCallBack under the "robotUser" id and runs delRobotUser,
                            // which removes them from the grids without saving.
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
                                // After a successful save both dirty markers are reset so closing
                                // or navigating no longer prompts; the distributed mayChanged sets
                                // are not cleared here.
                                this.getPageCache().remove("pgCache_custom_dataChanged");
                                // The operation name for the log depends on direction, with
                                // ctrlTypeName filled into the message template.
                                String opName = dimObjInLeft ? String.format(ResManager.loadKDString(
                                        "通用角色分配%s用户", "RoleAssignUserPlugin_0", SYSTEM_TYPE),
                                        ctrlTypeName)
                                        : String.format(
                                                ResManager.loadKDString("通用角色分配用户%s",
                                                        "RoleAssignUserPlugin_1", SYSTEM_TYPE),
                                                ctrlTypeName);
                                IDataModel dataModel = this.getModel();
                                // Assumes a role is still selected, as it was when dispatch read
                                // it.
                                DynamicObject role = (DynamicObject)getModel().getValue( ROLENUMBER );
                				String roleId = (String)role.getPkValue();
                				String roleName = role.getString("name");
                				String formNum = dataModel.getDataEntityType().getName();
                				// Writes one operation log entry naming the role, its id and the
                				// operation, under this form's number.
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
                                
                                // showTime must arrive as an Integer in the deserialized map.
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

	/**
	 * Hides the given panels only in single-organization mode; otherwise does nothing.
	 */
	private void hideFlexByGalaxyMode(String... flexs) {
		if (PermCommonUtil.isSingleOrg()) {
			getView().setVisible(Boolean.FALSE, flexs);
		}
	}

	/**
	 * 初始化各个变量，主要在自定义成基础资料、单据表单后进行区分出来。
	 */
	protected void initVariable() {
		// Fields are resolved in dependency order: the control type first, then its entity number
		// (looked up by type number), then its display name (looked up by entity number);
		// isOrgDimType and both field keys derive from the type.
		this.curFormName = this.getModel().getDataEntityType().getName();
		this.curCtrlType = getCtrlType();
		this.curCtrlTypeEntNum = getCtrlTypeEntityNum();
		this.ctrlTypeName = getCtrlTypeName();
		// Only the exact type "DIM_ORG" counts as the organization model.
		this.isOrgDimType = "DIM_ORG".equals(curCtrlType);
		this.dimFieldKey = getDimFieldKey();
		this.dimVisibleFieldKey = getDimVisibleFieldKey();

		// 获取分配的模式
		String leftFormName = getView().getFormShowParameter().getCustomParam(FSP_ROLEASSIGNFORMNAME_LEFT);
		String rightFormName = getView().getFormShowParameter().getCustomParam(FSP_ROLEASSIGNFORMNAME_RIGHT);
		// The two built-in form names fix the direction regardless of parameters and hide
		// organization panels in single-organization mode.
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
		// Only the list names and mainPropName/subPropName swap between directions; the two
		// SelPropName fields keep the same values either way. Example: users on the left give
		// mainListName "userlist", subListName "orglist" and mainPropName "user.id".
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

	/**
	 * Restricts the item-class fields so the only offered type is the current control-type entity:
	 * a single combo item is stored as selected, the property's item type is set to that entity,
	 * and for base-data entities the display property becomes its number property.
	 */
	private void setDimTypeEdit() {
		// ********* 显示使用 ********
		ItemClassTypeEdit icte_vis = (ItemClassTypeEdit) (Object) this.getControl("dimentitynum_visible");
		// The visible pair is optional on the layout; the hidden pair below is assumed present.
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

	/**
	 * When unsaved changes exist the close is cancelled and a confirm is shown; the actual close
	 * then happens in confirmCallBack on Yes, which also releases the lock.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		if (ifDataChanged(CALLBCKID_CLOSE)) {
			e.setCancel(true);
		} else {
			release();
		}
	}

	/**
	 * The role id is the first "-" segment of the page id, because showForm builds page ids by
	 * replacing that segment; example "100-xyz" releases role 100. The lock is released only in
	 * edit status, the only status in which it was requested.
	 */
	private void release() {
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
		// Shows a confirm and returns true when changes are pending; otherwise performs previous
		// or next navigation at once and returns false, so beforeClosed and the role F7 listener
		// proceed. The message text is chosen by callback id.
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
		// Pending changes are the mayChanged id set for the current direction, read from CacheMrg,
		// or the page-cache flag set by compareRowCountForDel.
		Set<String> mayChangedDimOrUserId = null;
		String pageId = this.getPageCache().getPageId();
		if (this.dimObjInLeft) {
			mayChangedDimOrUserId = getMayChangedDimId(pageId);
		} else {
			mayChangedDimOrUserId = getMayChangedUserId(pageId);
		}
		boolean dataChanged = !CollectionUtils.isEmpty(mayChangedDimOrUserId);

		// 数据有改变时询问是否继续
		boolean ifDataChanged = dataChanged || getPageCache().get("pgCache_custom_dataChanged") != null;
		if (ifDataChanged) {
			// Once a role switch has been confirmed the method returns true without a second
			// prompt; the F7 listener then consumes the flag and lets selection continue.
			boolean hasConfirmChangeRole = !(getPageCache().get(HASCONFIRMKEY_CHANGEROLE) == null);
			if (hasConfirmChangeRole) {
				return true;
			}
			// The prompt is asynchronous, so true is returned at once and the chosen action runs
			// later in confirmCallBack.
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(callBackId, this);
			getView().showConfirm(info, MessageBoxOptions.YesNo, confirmCallBacks);
			return true;
		} else {
			// 没有改变数据，直接切换角色
			if (callBackId.equals(CALLBCKID_PREVIOUS)) {
				// Navigation without changes happens here, so toolbar callers need no further
				// action.
				doPrevious();
			} else if (callBackId.equals(CALLBCKID_NEXT)) {
				doNext();
			}
		}
		return false;
	}

	/**
	 * Resumes the interrupted action when the answer is Yes; No leaves the form as it is.
	 */
	@Override
	public void confirmCallBack(final MessageBoxClosedEvent evt) {
		String callBackId = evt.getCallBackId();
		if (callBackId.equals(CALLBCKID_CLOSE)) {
			if (evt.getResult() == MessageBoxResult.Yes) {
				// The lock is released and the form closed before the caches are cleared; the
				// clears read the role and page id still present in this view.
				release();
				PermFormCommonUtil.closeClientForm(this.getView());
				String pageId = this.getView().getPageId();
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
			// The flag must be stored before click() reopens the selector, because the F7 listener
			// checks it to skip the second prompt.
			if (evt.getResult() == MessageBoxResult.Yes) {
				// 记录已确认切换角色，再打开角色选择
				BasedataEdit roleF7 = (BasedataEdit) (Object) this.getControl("role_number");
				getPageCache().put(HASCONFIRMKEY_CHANGEROLE, "true");
				roleF7.click();
			}
		}else if(callBackId.equals("robotUser")&&evt.getResult() == MessageBoxResult.Yes){
		     delRobotUser();
		}
	}
	


    // Removes robot users from the entries and asks the user to confirm before saving.
    private void delRobotUser() {
        // In dimension-left mode, robot user rows are deleted from every dimension row's nested
        // users, and a dimension row whose users were all robots is deleted too. In user-left mode
        // robot master rows are deleted after their nested dimensions are emptied. Robot ids come
        // from PermCommonUtil; nothing is saved.
        List<Long> robotIds = PermCommonUtil.getRobotIds();
        if (dimObjInLeft) {
            DynamicObjectCollection dimObjs = getModel().getEntryEntity("orglist");
            int dimObjSize = dimObjs.size();
            HashMap<Integer, ArrayList<Integer>> delMap = new HashMap<>();
            ArrayList<Integer> delOrg = new ArrayList<>();
            // Walking backwards collects indexes in descending order for both the nested user rows
            // and the dimension rows.
            for (int i = dimObjSize - 1; i >= 0; i--) {
                DynamicObject dimObj = (DynamicObject) dimObjs.get(i);
                DynamicObjectCollection userCollection = dimObj.getDynamicObjectCollection("userlist");
                int count = 0;
                for (int j = userCollection.size() - 1; j >= 0; j--) {
                    DynamicObject user = (DynamicObject) userCollection.get(j);
                    Long userId = user.getLong("user.id");
                    if (robotIds.contains(userId)) {
                        count++;
                        // Keyed by dimension row index so each row's nested deletions can be made
                        // after making that row current.
                        delMap.computeIfAbsent(i, k -> new ArrayList<>()).add(Integer.valueOf(j));
                    }
                }
                // An org row whose users were all robots is dropped entirely. An org row with no
                // users is kept.
                if (count > 0 && count == userCollection.size()) {
                    delOrg.add(Integer.valueOf(i));
                }
            }
            // One deleteEntryRows call per affected dimension row.
            for (Map.Entry<Integer, ArrayList<Integer>> entry : delMap.entrySet()) {
                int key = entry.getKey().intValue();
                ArrayList<Integer> delRobotList = entry.getValue();
                int delCount = delRobotList.size();
                int[] delInt = new int[delCount];
                for (int j = delCount - 1; j >= 0; j--) {
                    delInt[j] = delRobotList.get(j).intValue();
                }
                // Making the dimension row current points the nested userlist at that row's
                // children before deleteEntryRows runs.
                getModel().setEntryCurrentRowIndex("orglist", key);
                getModel().deleteEntryRows("userlist", delInt);
            }
            int delOrgCount = delOrg.size();
            int[] delOrgInt = new int[delOrgCount];
            for (int j = delOrgCount - 1; j >= 0; j--) {
                delOrgInt[j] = delOrg.get(j).intValue();
            }
            // Dimension rows are removed only after their nested deletions, since deleting nested
            // rows leaves the recorded dimension row indexes valid while deleting dimension rows
            // first would shift them.
            getModel().deleteEntryRows("orglist", delOrgInt);
            getView().updateView();
            getView()
                    .showTipNotification(ResManager.loadKDString("已替您删除了机器人用户，请确认后保存。",
                    "RoleAssignUserPlugin_9", "bos-permission-formplugin", new Object[0]));
        } else {
            // In this direction the master list is userlist and each user row owns a nested
            // orglist.
            DynamicObjectCollection dimObjs = getModel().getEntryEntity("userlist");
            int dimObjSize = dimObjs.size();
            ArrayList<Integer> delList = new ArrayList<>();
            for (int i = dimObjSize - 1; i >= 0; i--) {
                DynamicObject user = (DynamicObject) dimObjs.get(i);
                Long userId = user.getLong("user.id");
                if (robotIds.contains(userId)) {
                    delList.add(Integer.valueOf(i));
                }
            }
            int delCount = delList.size();
            int[] delInt = new int[delCount];
            for (int i = delCount - 1; i >= 0; i--) {
                delInt[i] = delList.get(i).intValue();
                // Each robot user row is made current and its nested dimension rows are emptied
                // before the user rows themselves go in one call.
                getModel().setEntryCurrentRowIndex("userlist", delInt[i]);
                getModel().deleteEntryData("orglist");
            }
            getModel().deleteEntryRows("userlist", delInt);
            getView().updateView();
            getView()
                    .showTipNotification(ResManager.loadKDString("已替您删除了机器人用户，请确认后保存。",
                    "RoleAssignUserPlugin_9", "bos-permission-formplugin", new Object[0]));
        }
    }

    /**
     * Builds a realtime job run by RoleAssignUserTask under the current user, organization and
     * language, passes the role, direction and dimension settings plus client details as
     * parameters, and shows the job form. Its close callback "taskcloseback" feeds taskCallBack.
     * Any failure is logged and rethrown as a KDBizException carrying the original message.
     */
    private void dispatch() {
        try {
            JobInfo jobInfo = new JobInfo();
            jobInfo.setRunByLang(Lang.get());
            jobInfo.setAppId("bos");
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
            jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
            jobInfo.setName("perm-roleassignusertask job");
            // A fresh random id per dispatch, logged so a run can be matched to its log lines.
            String jobId = UUID.randomUUID().toString();
            jobInfo.setId(jobId);
            logger.info("RoleAssignUserTask.dispatch JobId:{}", jobId);
            jobInfo.setTaskClassname("kd.bos.permission.formplugin.task.RoleAssignUserTask");
            Map<String, Object> params = new HashMap<>();
            // Requires a selected role.
            DynamicObject role = (DynamicObject) getModel().getValue("role_number");
            String roleId = (String) role.getPkValue();
            String roleNumber = role.getString("number");
            String roleName = role.getString("name");
            params.put("roleId", roleId);
            params.put("roleNumber", roleNumber);
            params.put("roleName", roleName);
            params.put("dimObjInLeft", Boolean.valueOf(this.dimObjInLeft));
            params.put("curCtrlTypeEntNum", this.curCtrlTypeEntNum);
            params.put("ctrlTypeName", this.ctrlTypeName);
            params.put("curCtrlType", this.curCtrlType);
            params.put("dimFieldKey", this.dimFieldKey);
            String formNum = getModel().getDataEntityType().getName();
            String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
            // The application id comes from the show parameter when present, otherwise from the
            // form number.
            String appId = kd.bos.util.StringUtils.isEmpty(getView().getFormShowParameter().getAppId()) ? appIdByFormNum
                    : getView().getFormShowParameter().getAppId();
            params.put("appId", appId);
            params.put("formNum", formNum);
            params.put("oper_id", RequestContext.get().getCurrUserId());
            params.put("oper_org_id", RequestContext.get().getOrgId());
            // client_type and client_name both carry the same client value.
            params.put("client_type", RequestContext.get().getClient());
            params.put("client_ip", RequestContext.get().getLoginIP());
            params.put("client_name", RequestContext.get().getClient());
            // The page id is passed along; the change-tracking cache keys in this class end with
            // this same page id.
            params.put("pageId", getPageCache().getPageId());
            jobInfo.setParams(params);
            CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            jobFormInfo.setCaption(this.dimObjInLeft
                    ? String.format(ResManager.loadKDString("通用角色分配%s用户异步任务的执行",
                    "RoleAssignUserPlugin_10", "bos-permission-formplugin", new Object[0]), new Object[] {this.ctrlTypeName})
                    : String.format(ResManager.loadKDString("通用角色分配用户%s异步任务的执行",
                    "RoleAssignUserPlugin_11", "bos-permission-formplugin", new Object[0]), new Object[] {this.ctrlTypeName}));
            jobFormInfo.setCloseCallBack(closeCallBack);
            // The user may move the job to the background or stop it; taskCallBack then acts only
            // when the returned task has ended.
            jobFormInfo.setCanBackground(true);
            jobFormInfo.setCanStop(true);
            jobFormInfo.setClickClassName("kd.bos.permission.formplugin.task.PermTaskClick");
            JobForm.dispatch(jobFormInfo, getView());
            return;
        } catch (Exception e) {
            logger.error("RoleAssignUserPlugin.dispatch error", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
        }
    }
	
	 /**
	  * Registers all form listeners; which grid gets the bind and row-click listeners depends on
	  * dimObjInLeft, so initVariable must run first.
	  */
	 private void addListener(){
	        this.addItemClickListeners("toolbar_user","toolbar_org");
	        BasedataEdit roleF7 = this.getControl("role_number");
	        roleF7.addBeforeF7SelectListener(evt ->{
	        	// The selector receives this form's custom parameters, then the unsaved-data check
	        	// runs; the selection is cancelled unless the user already confirmed a switch, in
	        	// which case the one-shot flag is removed so the next switch prompts again.
	        	evt.getFormShowParameter().setCustomParams(getView().getFormShowParameter().getCustomParams());
            	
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
                 // Role filter priority: a serialized QFilter in the page cache wins, else a JSON
                 // list of role ids becomes an "in" filter; with neither, the selector is
                 // unfiltered.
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
                     if (!CollectionUtils.isEmpty(strRoleIdList)) {
                         //将角色id都过滤出来
                         filterList.add(new QFilter("id", "in", strRoleIdList));
                        ((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(filterList, null));
                         return;
                     }
                 }
	        });
	        
	        Toolbar toolbarMain = this.getControl("toolbarap");
	        // Save hands the whole edit to the background job; previous and next first go through
	        // the unsaved-data check, which navigates directly when nothing changed.
	        toolbarMain.addItemClickListener(new ItemClickListener() {
				@Override
				public void itemClick(ItemClickEvent evt) {
					String itemKey = evt.getItemKey();
					if(itemKey.equals("bar_save")){
						save();
						return;
					}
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
	        			// afterCreateNewData sets this one-shot flag so the first data binding
	        			// keeps the visible grid; every later binding clears the visible users and
	        			// hides the include-subordinate and select-all controls.
	        			String pgcache_skip = getPageCache().get("pgcache_skip");
	        			if (pgcache_skip != null) {
	        				getPageCache().remove("pgcache_skip");
	        				return;
	        			}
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
	                	 // The loading mask is hidden on every exit path below.
	                	 RoleAssignUserPlugin.this.getView().showLoading(new LocaleString(ResManager.loadKDString("\u6b63\u5728\u52a0\u8f7d...", "RoleAssignUserPlugin_12", "bos-permission-formplugin", new Object[0])));
	                	 //加载“分录”中的“用户/组织”
	                	 EntryGrid eg = null; 
	                	 Object source = evt.getSource();
	                	 if (!(source instanceof EntryGrid)){
	                		 
	                		 RoleAssignUserPlugin.this.getView().hideLoading();
	                		 return;
	                	 }
	                	 eg = (EntryGrid)source;
	                	 
	                	 // Without a role nothing can be loaded.
	                	 if (null == getModel().getValue("role_number")){
	                		 //未选择角色时不加载
	                		 RoleAssignUserPlugin.this.getView().hideLoading();
	                		 return;
	                	 }
	                	 
	                	 // The visible grid is cleared before deciding what to show, so zero
	                	 // selections leave it empty.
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
	                		 // The include-subordinate column only applies to the organization
	                		 // dimension.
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
	                		 // With several rows selected, nested users are loaded for all of them
	                		 // but the visible grid stays empty until new users are picked.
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
	        	// Mirror of the listeners above for the user-left direction, with the roles of
	        	// orglist and userlist swapped.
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
	                	 // Cleared first, as in the dimension-left listener.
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
	                		 // The include-subordinate column of the visible dimensions only
	                		 // applies to the organization type.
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
	                		 // Loads nested dimensions for every selected user; the visible grid
	                		 // stays empty.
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
	        // Handles adding dimension objects in either direction and, in user-left mode,
	        // deleting visible dimension rows and the bulk include buttons.
	        orgToolBar.addItemClickListener(new ItemClickListener() {
				@Override
				public void itemClick(ItemClickEvent evt) {
					String itemKey = evt.getItemKey();
					//选择组织控制类型中的数据，新增、删除
					if(itemKey.equals("org_new")){
						// In dimension-left mode these are master row ids; in user-left mode
						// orglist is nested, so these are the current user's dimensions. Both are
						// excluded from the picker.
						Set<String> rowIdSetStr = PermFormCommonUtil.getAllListIdSet(getModel(), "orglist", "org_id_temp");
                	 	Set<Long> rowIdSet = rowIdSetStr.stream().map(Long::valueOf).collect(Collectors.toSet());
                	 	
                	 	// In user-left mode a user must be selected; with several selected, the
                	 	// exclusion set comes from the visible grid, which then lists only objects
                	 	// just picked.
                	 	if(!dimObjInLeft){
                	 		EntryGrid eg = (EntryGrid)getControl("userlist");
                	 		int[] selIndexs = eg.getEntryState().getSelectedRows();
                	 		if (selIndexs == null || (selIndexs != null && selIndexs.length == 0)) {
                	 			RoleAssignUserPlugin.this.getView().showErrorNotification(ResManager.loadKDString
                	 					("\u5f53\u524d\u672a\u9009\u62e9\u201c\u7528\u6237\u201d\u3002", "RoleAssignUserPlugin_13", "bos-permission-formplugin", new Object[0]));
                	 			return;
                	 		}
                	 		
                	 		if (selIndexs.length > 1){
                	 			Set<String> rowIdSetTemp = PermFormCommonUtil.getAllListIdSet(getModel(), "orglist_visiable", "org_id_temp_visiable");
                	 			rowIdSet = rowIdSetTemp.stream().map(Long::valueOf).collect(Collectors.toSet());
							}
                	 	}
						
                	 	// Multi-select list of the control-type entity; its return arrives in
                	 	// closedCallBack under the dimension-picker id.
                	 	ListShowParameter lsp = ShowFormHelper.createShowListForm(curCtrlTypeEntNum, true, 0);
                	 	lsp.setCaption(ctrlTypeName);
    					lsp.setCloseCallBack(new CloseCallBack(RoleAssignUserPlugin.this, "closeCallBack_dimObj_Help"));
    					
    					//维度对象自定义过滤条件;
    					String dimObjQFilterCache = RoleAssignUserPlugin.this.getPageCache().get("CustomQFilter_DimObjIds");
    					List<QFilter> qList = new ArrayList<>();
    					// Custom restriction priority matches the role selector: a serialized
    					// QFilter first, otherwise a JSON id list converted to Long.
    					if (kd.bos.util.StringUtils.isNotEmpty(dimObjQFilterCache)) {
    						QFilter dimObjQFilter = QFilter.fromSerializedString(dimObjQFilterCache);
    						qList.add(dimObjQFilter);
    						lsp.setListFilterParameter(new ListFilterParameter(qList, null));
    					}else {
    						String customDimObjIds = getPageCache().get("CustomFilter_DimObjIds");
    						if(kd.bos.util.StringUtils.isNotEmpty(customDimObjIds)){
    							List<String> strDimObjIdList = SerializationUtils.fromJsonString(customDimObjIds, List.class);
    							List<Long> dimObjIdList = new ArrayList<>(strDimObjIdList.size());
    							for(Object strDimObjId : strDimObjIdList) {
    								dimObjIdList.add(Long.parseLong(strDimObjId.toString()));
    							}
    							qList.add(new QFilter("id", "in", dimObjIdList)); 
    							lsp.setListFilterParameter(new ListFilterParameter(qList, null));
    						}
    					}
    					List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
    					
    					// Extra list parameters are passed only when the dimension is the
    					// organization model.
    					if(isOrgDimType){
    						//组织列表特殊处理
    						lsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
    						lsp.setCustomParam("isAddChargeOrgFilter", Boolean.TRUE);
    						lsp.setCustomParam("showAdminOrgViewType", Boolean.TRUE);
    					}
    					
    					// The exclusion is added last so it combines with any custom filter.
    					qFilters.add(new QFilter("id", "not in", rowIdSet));
    					lsp.setListFilterParameter(new ListFilterParameter(qFilters, null));
    					lsp.setF7ClickByFilter(true);
    					RoleAssignUserPlugin.this.getView().showForm(lsp);
					}else if (!dimObjInLeft && "org_del".equals(itemKey)){
						// Deletes the selected visible dimension rows from the nested lists of
						// every selected user.
						EntryGrid eg = (EntryGrid)getControl("orglist_visiable");
	                	int[] selectRows = eg.getSelectRows();
	                	if (selectRows == null || selectRows.length == 0){
	                		RoleAssignUserPlugin.this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u4e2d\u4e00\u884c\u518d\u8fdb\u884c\u64cd\u4f5c\u3002", "RoleAssignUserPlugin_14", "bos-permission-formplugin", new Object[0]));
	                		return;
	                	}
	                	
	                	// deleteSubEntry reads ids from the visible rows at these indexes, so it
	                	// must run before those rows are deleted.
	                	deleteSubEntry("orglist", selectRows);
						getModel().deleteEntryRows("orglist_visiable", selectRows);
						
						// When nothing remains visible the bulk include buttons are hidden.
						DynamicObjectCollection userVisibleList = getModel().getEntryEntity("orglist_visiable");
    					if (CollectionUtils.isEmpty(userVisibleList)){
    						getView().setVisible(false, new String[]{"all_include"});
    						getView().setVisible(false, new String[]{"all_notinclude"});
    					}
    				
			            //开启设置角色的用户/部门的可修改的属性
			            List<String> leftSelUserIds = RoleAssignUserPlugin.this.getLeftSelUserIds();
			            // Every selected user is marked as possibly changed so the dirty check
			            // sees the deletion.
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
						// Ids already listed are excluded from the user picker.
						Set<String> rowIdSet = PermFormCommonUtil.getAllListIdSet(getModel(), "userlist", "user_id_temp");
                	 	Set<Long> rowLongIdSet = new HashSet<>(rowIdSet.size());
                	 	for (String rowId : rowIdSet) {
                	 		rowLongIdSet.add(Long.parseLong(rowId));
                	 	}
                	 	
                	 	//银河模式下--新增用户时给设置默认组织
                	 	setDefualtOrgByGalaxyMode();
                	 	// The logged-in user is always excluded from the picker, in both branches
                	 	// below.
                	 	rowLongIdSet.add(Long.valueOf(RequestContext.get().getUserId()));
                	 	// In dimension-left mode a dimension row must be selected; with several
                	 	// selected the exclusion set is rebuilt from the visible grid plus the
                	 	// logged-in user.
                	 	if(dimObjInLeft){
                	 		EntryGrid eg = (EntryGrid)getControl("orglist");
                	 		int[] selIndexs = eg.getEntryState().getSelectedRows();
                	 		if (selIndexs == null || (selIndexs != null && selIndexs.length == 0)) {
                	 			RoleAssignUserPlugin.this.getView().showErrorNotification(ResManager.loadKDString
                	 					("\u5f53\u524d\u672a\u9009\u62e9\u201c%s\u201d\u3002", "RoleAssignUserPlugin_15", "bos-permission-formplugin", new Object[] {ctrlTypeName}));
	                	 		return;
	                	 	}
                	 		
                	 		if (selIndexs.length > 1){
                	 			rowIdSet = PermFormCommonUtil.getAllListIdSet(getModel(), "userlist_visiable", "user_id_temp_visiable");
                	 			rowLongIdSet = new HashSet<>(rowIdSet.size());
                         	 	rowLongIdSet.add(Long.valueOf(RequestContext.get().getUserId()));
                         	 	for (String rowId : rowIdSet) {
                         	 		rowLongIdSet.add(Long.parseLong(rowId));
                         	 	}
							}
                	 	}
                	 	
                	 	// Multi-select user list; its return arrives in closedCallBack under the
                	 	// user-picker id.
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
    					// Besides excluding listed users, the picker keeps only enabled,
    					// non-forbidden users and drops user type "6".
    					qFilters.add(new QFilter("id", "not in", rowLongIdSet));
    					qFilters.add(new QFilter("usertype", "!=", "6"));
    					qFilters.add(new QFilter("enable", "=", "1"));
    					qFilters.add(new QFilter("isforbidden", "=", "0"));
    					lsp.setListFilterParameter(new ListFilterParameter(qFilters, null));
    					
                    	// Administrators get the isOrgBaseAdmin parameter on the user list; every
                    	// caller gets externalUserType "all".
                    	if (PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
                    		lsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
                    	}
    					lsp.setCustomParam("externalUserType", "all");
    					RoleAssignUserPlugin.this.getView().showForm(lsp);
					}else if (dimObjInLeft && itemKey.equals("user_del")){
						// Mirror of org_del for dimension-left mode: selected visible users are
						// removed from every selected dimension row, then from the visible grid.
						EntryGrid eg = (EntryGrid)getControl("userlist_visiable");
    					int[] selectRows = eg.getSelectRows();
    					if (selectRows == null || selectRows.length == 0){
    						RoleAssignUserPlugin.this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u4e2d\u4e00\u884c\u518d\u8fdb\u884c\u64cd\u4f5c\u3002", "RoleAssignUserPlugin_14", "bos-permission-formplugin", new Object[0]));
    						return;
    					}
    					
    					deleteSubEntry("userlist" ,selectRows);
    					getModel().deleteEntryRows("userlist_visiable", selectRows);
    					
    					DynamicObjectCollection userVisibleList = getModel().getEntryEntity("userlist_visiable");
    					if (CollectionUtils.isEmpty(userVisibleList)){
    						getView().setVisible(false, new String[]{"all_include"});
    						getView().setVisible(false, new String[]{"all_notinclude"});
    					}
    					
    					//开启设置角色的用户/部门的可修改的属性
    					List<String> leftSelDimIds = RoleAssignUserPlugin.this.getLeftSelDimIds();
    					// Selected dimension rows are marked as possibly changed.
    					RoleAssignUserPlugin.signMayChangedDimId(leftSelDimIds, getPageCache().getPageId());
					}else if(dimObjInLeft && "all_include".equals(itemKey)){
						RoleAssignUserPlugin.this.setAllInclude(true);
					}else if(dimObjInLeft && "all_notinclude".equals(itemKey)){
						RoleAssignUserPlugin.this.setAllInclude(false);
					}
				}
	        });
	}

    /**
     * @param allInclude 是否全分配(包下级) true false 全不分配(包下级)
     */
    private void setAllInclude(boolean allInclude) {
        // Sets the include-subordinate flag on every nested row of the single selected master row;
        // with zero or several master rows selected nothing happens. Example: three nested users
        // with two included and allInclude true gives 2 ≠ 3, so all three become true, the visible
        // grid is rebuilt and the dimension marked. If all were already at the target, a tip is
        // shown and nothing is marked; an empty nested list skips the tips.
        IDataModel dataModel = this.getModel();
        String all_include_tips = ResManager.loadKDString("当前已设置为“全分配”。",
                "RoleAssignUserPlugin_16", "bos-permission-formplugin", new Object[0]);
        String all_notinclude_tips = ResManager.loadKDString("当前已设置为“全不分配”。",
                "RoleAssignUserPlugin_17", "bos-permission-formplugin", new Object[0]);
        int focusRow;
        IFormView view = this.getView();
        if (this.dimObjInLeft) {// 维度对象在左侧
            EntryGrid eg = this.getControl("orglist");
            int[] rowIndexs = eg.getSelectRows();
            if (1 == rowIndexs.length) {// 仅左侧单选时生效
                AtomicLong allIncludeSubCount = new AtomicLong(0);
                AtomicLong notIncludeSubCount = new AtomicLong(0);
                DynamicObjectCollection userRows = dataModel.getEntryEntity("userlist");
                if (!CollectionUtils.isEmpty(userRows)) {
                    int userRowSize = userRows.size();
                    for (DynamicObject userRow : userRows) {
                        boolean includesub = userRow.getBoolean("includesub");
                        if (includesub) {
                            allIncludeSubCount.getAndIncrement();
                        } else {
                            notIncludeSubCount.getAndIncrement();
                        }
                        // Values are written directly on the row objects; updateCache below pushes
                        // them into the model before the visible grid is rebuilt.
                        userRow.set("includesub", allInclude);
                    }
                    if (allInclude && allIncludeSubCount.longValue() == userRowSize) {
                        view.showTipNotification(all_include_tips, 2000);
                        return;
                    } else if (!allInclude && notIncludeSubCount.longValue() == userRowSize) {
                        view.showTipNotification(all_notinclude_tips, 2000);
                        return;
                    }
                }

                dataModel.updateCache();
                // The visible grid is rebuilt from the focus row so it reflects the flags just
                // written.
                focusRow = eg.getEntryState().getFocusRow();
                this.showDataFromSubEntry(focusRow);
                List<String> leftSelDimIds = this.getLeftSelDimIds();
                signMayChangedDimId(leftSelDimIds, this.getPageCache().getPageId());
            }

        } else {
            // User-left counterpart acting on the nested dimensions' org_includesuborg flag.
            EntryGrid eg = this.getControl("userlist");
            int[] rowIndexs = eg.getSelectRows();
            if (1 == rowIndexs.length) {// 仅左侧单选时生效
                AtomicLong allIncludeSubCount = new AtomicLong(0);
                AtomicLong notIncludeSubCount = new AtomicLong(0);
                DynamicObjectCollection dimRows = dataModel.getEntryEntity("orglist");
                if (!CollectionUtils.isEmpty(dimRows)) {
                    int dimRowSize = dimRows.size();
                    for (DynamicObject dimRow : dimRows) {
                        boolean includesub = dimRow.getBoolean("org_includesuborg");
                        if (includesub) {
                            allIncludeSubCount.getAndIncrement();
                        } else {
                            notIncludeSubCount.getAndIncrement();
                        }
                        dimRow.set("org_includesuborg", allInclude);
                    }
                    if (allInclude && allIncludeSubCount.longValue() == dimRowSize) {
                        view.showTipNotification(all_include_tips, 2000);
                        return;
                    } else if (!allInclude && notIncludeSubCount.longValue() == dimRowSize) {
                        view.showTipNotification(all_notinclude_tips, 2000);
                        return;
                    }
                }

                dataModel.updateCache();
                focusRow = eg.getEntryState().getFocusRow();
                this.showDataFromSubEntry(focusRow);
                List<String> leftSelUserIds = this.getLeftSelUserIds();
                signMayChangedUserId(leftSelUserIds, this.getPageCache().getPageId());
            }
        }

    }

    /**
     * Saving does not write here; the background job persists the changes.
     */
    private void save() {
        this.dispatch();
    }

    /**
     * 前一条记录
     *
     */
    private void doPrevious() {
        // Moves to the previous role within the current page of the parent list control
        // "BillListAp". The current role comes from the page cache or, on first use, the show
        // parameter pkId. At the first row a message with the page index is shown instead.
        IFormView fv = this.getView();
        BillList billList = (BillList) fv.getParentView().getControl("BillListAp");
        AbstractGrid.GridState state = billList.getEntryState();
        int currentPageIndex = state.getCurrentPageIndex();
        IPageCache pageCache = fv.getService(IPageCache.class);
        ListSelectedRowCollection listAllRow = billList.getCurrentListAllRowCollection();
        Object[] pkValues = listAllRow.toArray();
        ArrayList<String> pkList = new ArrayList<>();
        if (pkValues != null && pkValues.length > 0) {
            for (int i = 0; i < pkValues.length; i++) {
                pkList.add(pkValues[i].toString());
            }
        }

        // The page cache wins over the show parameter, since it holds the role shown after earlier
        // navigation.
        Object currPkValue = pageCache.get("currPkValue") == null ? ((BillShowParameter) fv.getFormShowParameter()).getPkId() : pageCache.get("currPkValue");
        if (kd.bos.util.StringUtils.isNotEmpty((String) currPkValue)) {
            int index;
            if (pkList != null && pkList.size() > 0) {
                index = pkList.indexOf(currPkValue);
                if (index == 0) {
                    String previousPk1 = String.format(ResManager.loadKDString("当前表单已是第%s页首张", "RoleAssignUserPlugin_18", "bos-permission-formplugin",
                            new Object[0]), currentPageIndex);
                    fv.showMessage(previousPk1);
                    return;
                }

                // A role not found on the page makes index 1, so the first row is opened; example:
                // pks [7, 8, 9] and current 5 opens 7.
                if (index < 0) {
                    index = 1;
                }

                Object previousPk = pkList.get(index - 1);
                String strPreviousPk = previousPk.toString();
                // The cached role is updated only when showForm opened a new page; when it
                // redirected to an already open page it returns false.
                if (kd.bos.util.StringUtils.isNotEmpty(strPreviousPk) && this.showForm(strPreviousPk)) {
                    pageCache.put("currPkValue", strPreviousPk);
                }
            }
        }
    }

    /**
     * 显示后一条记录详情
     *
     */
    private void doNext() {
        // Mirror of doPrevious towards the next row; returns quietly when the parent view has no
        // list control.
        IFormView fv = this.getView();
        BillList billList = (BillList) fv.getParentView().getControl("BillListAp");
        if (billList == null) {
            return;
        }
        AbstractGrid.GridState state = billList.getEntryState();
        int currentPageIndex = state.getCurrentPageIndex();
        IPageCache pageCache = fv.getService(IPageCache.class);
        ListSelectedRowCollection listAllRow = billList.getCurrentListAllRowCollection();
        Object[] pkValues = listAllRow.toArray();
        ArrayList<String> pkList = new ArrayList<>();
        if (pkValues != null && pkValues.length > 0) {
            for (int i = 0; i < pkValues.length; i++) {
                pkList.add(pkValues[i].toString());
            }
        }

        Object currPkValue = pageCache.get("currPkValue") == null ? ((BillShowParameter) fv.getFormShowParameter()).getPkId() : pageCache.get("currPkValue");
        if (kd.bos.util.StringUtils.isNotEmpty((String) currPkValue)) {
            int index;
            if (pkList != null && pkList.size() > 0) {
                index = pkList.indexOf(currPkValue);
                // At the last row a message is shown; a role not on the page has index -1, so
                // index + 1 opens the first row.
                if (index == pkList.size() - 1) {
                    String nextPk1 = String.format(ResManager.loadKDString("当前表单已是第%s页末张", "RoleAssignUserPlugin_19", "bos-permission-formplugin",
                            new Object[0]), currentPageIndex);
                    fv.showMessage(nextPk1);
                    return;
                }

                Object nextPk = pkList.get(index + 1);
                String strNextPk = nextPk.toString();
                if (kd.bos.util.StringUtils.isNotEmpty(strNextPk) && this.showForm(strNextPk)) {
                    pageCache.put("currPkValue", strNextPk);
                }
            }
        }
    }

    /**
     * Prepares a freshly opened form: suppresses the first grid-binding reset, locks master edits
     * in single-organization mode, hides navigation unless opened from a list, and when a roleId
     * parameter is present stores it, sets the role field, applies the requested status and loads
     * that role's rows.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getPageCache().put("pgcache_skip", "true");
        // In single-organization mode the master list and the dimension add and delete buttons are
        // disabled.
        if (PermFormCommonUtil.isSingleOrg(curCtrlType)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{this.mainListName, "org_new", "org_del"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"imageap", "orguser_org"});
        }

        // Previous and next stay visible only when the form was opened with the FromList
        // parameter.
        String customParam = (String) this.getView().getFormShowParameter().getCustomParam("FromList");
        if (kd.bos.util.StringUtils.isEmpty(customParam)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_previous", "bar_next"});
        }
        this.setDimFieldVisible();
        String roleId = (String) this.getView().getFormShowParameter().getCustomParam("roleId");
        if (kd.bos.util.StringUtils.isNotEmpty(roleId)) {
            this.getPageCache().put("currPkValue", roleId);
            // This setValue fires propertyChanged with an empty old value, which that handler
            // ignores, so no page switch happens.
            this.getModel().setValue("role_number", roleId);
            String status = (String) this.getView().getFormShowParameter().getCustomParam("status");
            if (kd.bos.util.StringUtils.isNotEmpty(status)) {
                StringBuilder sbErrorInfo = new StringBuilder();
                // In edit status the role is requested under the perm_role mutex before the status
                // is set. Any status other than "edit" opens the form in view mode.
                if ("edit".equalsIgnoreCase(status)) {
                    MutexHelper.require(this.getView(), "perm_role", roleId, "donothing_roleassignorguser", true, sbErrorInfo);
                }
                // A status of "edit" opens in edit mode and any other non-empty status in view
                // mode; without a status the form keeps its default.
                this.getView().setStatus("edit".equalsIgnoreCase(status) ? OperationStatus.EDIT : OperationStatus.VIEW);
            }
            this.refreshThisForm(roleId);
        }

        this.setUserEditFilter();
    }

    /**
     * Selecting and clicking the first master row fills the visible grid; the data-changed flag is
     * reset because filling the grid counts as a change.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        int mainListSize = this.getModel().getEntryRowCount(this.mainListName);
        if (mainListSize > 0) {
            EntryGrid mainList = this.getControl(this.mainListName);
            mainList.selectRows(0);
            mainList.entryRowClick(0);
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * The user field's selector is always opened with isOrgBaseAdmin set.
     */
    private void setUserEditFilter() {
        BasedataEdit userEdit = (BasedataEdit) this.getControl("user");
        userEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent evt) {
                evt.getFormShowParameter().setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
            }
        });
    }

    private void setOrgEditFilter() {
        OrgEdit orgEdit = (OrgEdit) this.getControl("org_number");
        orgEdit.setIsOrgBaseAdmin(true);
    }

    /**
     * 创建实体数据
     */
    private void refreshThisForm(String pRoleId) {
        // Reloads master rows for a role: clears both grids and the nested visible copy, then
        // queries dimension ids (dimension-left) or user ids (user-left) assigned for the current
        // entity. An empty result falls back to handleSingleOrg. Nested rows are not loaded here;
        // row clicks load them lazily.
        IDataModel dataModel = this.getModel();
        if (kd.bos.util.StringUtils.isEmpty(pRoleId)) {
            return;
        }

        int listRowCount = dataModel.getEntryRowCount(this.mainListName);
        int listSubRowCount = dataModel.getEntryRowCount(this.subListName);
        // The nested and visible grids are cleared before the master list.
        if (listSubRowCount != 0) {
            dataModel.deleteEntryData(this.subListName);
            dataModel.deleteEntryData(this.subListName + "_visiable");
        }

        if (listRowCount != 0) {
            dataModel.deleteEntryData(this.mainListName);
        }

        // In the dimension-left branch this set holds dimension ids despite its name.
        Set userIdSet;
        if (this.dimObjInLeft) {
            userIdSet = OrgUserHelper.getDimIdSet(pRoleId, null, this.curCtrlTypeEntNum);
            if (CollectionUtils.isEmpty(userIdSet)) {
                this.handleSingleOrg();
                return;
            }
            //开启仅显示管理员负责的组织后，需进行过滤
            if (isOrgDimType && PermCommonUtil.isEnableJustShowAdminCharged()) {
                // With the admin-charged option on, an administrator without all-organization
                // permission only sees dimensions among the organizations he is in charge of; the
                // others are removed before rows are built.
                long currUserId = RequestContext.get().getCurrUserId();
                if (AdminUserCache.isAdminUser(currUserId + "")) {
                    HasPermOrgResult adminChargeOrgAndBizUnit = new PermissionServiceImpl().getAdminChargeOrgAndBizUnit(currUserId);
                    if (!adminChargeOrgAndBizUnit.hasAllOrgPerm()) {
                        List<Long> hasPermOrgs = adminChargeOrgAndBizUnit.getHasPermOrgs();
                        userIdSet.removeIf(k -> !hasPermOrgs.contains(k));
                    }
                }
            }
            this.handleOrgUser(userIdSet, pRoleId);
        } else {
            userIdSet = OrgUserHelper.getUserIdSet(pRoleId, null, this.curCtrlTypeEntNum);
            if (CollectionUtils.isEmpty(userIdSet)) {
                this.handleSingleOrg();
                return;
            }
            this.handleUserOrg(userIdSet, pRoleId);
        }

    }

    // 处理 人员-组织
    private void handleUserOrg(Set<Long> userIdSet, String pRoleId) {
        // Builds master user rows directly on the data entity and then calls updateCache; ids
        // whose user object cannot be loaded get no row and are not recorded. The recorded ids
        // become the LEFT_FL_IDS set that later picks compare against to avoid duplicates.
        IDataModel dataModel = this.getModel();
        DynamicObject dataEntity = dataModel.getDataEntity();
        DynamicObjectCollection userRows = dataEntity.getDynamicObjectCollection("userlist");
        Map<Object, DynamicObject> userMap = UserHelper.getUserDynMap(userIdSet);
        Set<Object> leftFLIds = new HashSet(userIdSet.size());
        for (Long userId : userIdSet) {
            // The row is created before the null check, so a missing user only discards the new
            // object.
            DynamicObject userRow = new DynamicObject(userRows.getDynamicObjectType());
            userRow.set("user_id_temp", userId);
            DynamicObject user = userMap.get(userId);
            if (null == user) {
                continue;
            }
            userRow.set("user", user);
            userRow.set("user_types", UserHelper.getUserTypesStr(user));
            userRows.add(userRow);
            leftFLIds.add(userId);
        }

        // Key layout: prefix, role, direction, entity number, page id.
        String key = String.format("%s_%s_%s_%s_%s", "LEFT_FL_IDS", pRoleId, this.dimObjInLeft,
                this.curCtrlTypeEntNum, this.getPageCache().getPageId());
        this.signLeftFLId(leftFLIds, key);

        dataModel.updateCache();
    }

    // 处理 维度-人员
    private void handleOrgUser(Set<Long> dimIdSet, String pRoleId) {
        // Dimension counterpart of handleUserOrg: organization dimensions store the object in
        // org_number, others store entity number, object and localized name. Ids whose object is
        // not found are skipped and not recorded.
        Map<Object, DynamicObject> dimMap = IsoDimHelper.getDimDynMap(
                new LinkedList(dimIdSet), this.curCtrlTypeEntNum, null);

        IDataModel dataModel = this.getModel();
        DynamicObject dataEntity = dataModel.getDataEntity();
        DynamicObjectCollection dimRows = dataEntity.getDynamicObjectCollection("orglist");
        Set<Object> leftFLIds = new HashSet(dimIdSet.size());
        for (Long orgId : dimIdSet) {
            DynamicObject dimRow = new DynamicObject(dimRows.getDynamicObjectType());
            dimRow.set("org_id_temp", orgId);
            DynamicObject dimObj = dimMap.get(orgId);
            if (null == dimObj) {
                continue;
            }

            if (this.isOrgDimType) {
                dimRow.set("org_number", dimObj);
            } else {
                dimRow.set("dimentitynum", curCtrlTypeEntNum);
                dimRow.set("dim_num", dimObj);
                dimRow.set("dim_name", dimObj.getLocaleString("name").getLocaleValue());
            }

            dimRows.add(dimRow);
            leftFLIds.add(orgId);
        }

        String key = String.format("%s_%s_%s_%s_%s", "LEFT_FL_IDS", pRoleId, this.dimObjInLeft,
                this.curCtrlTypeEntNum, this.getPageCache().getPageId());
        this.signLeftFLId(leftFLIds, key);

        dataModel.updateCache();
    }

    /**
     * 当前角色无分配数据时，单组织下默认加一条根组织数据
     */
    private void handleSingleOrg() {
        // Adds one root-organization master row, not including subordinates, only in
        // single-organization mode with dimensions on the left; otherwise the form stays empty.
        IDataModel dataModel = this.getModel();
        // 单组织且维度对象在左侧，默认加一条数据
        if (PermFormCommonUtil.isSingleOrg(this.curCtrlType) && this.dimObjInLeft) {
            int newRowIndex = dataModel.createNewEntryRow(mainListName);
            Long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            // The root id goes into both the inner id column and the visible organization field.
            dataModel.setValue("org_id_temp", rootOrgId, newRowIndex);
            dataModel.setValue("org_number", rootOrgId, newRowIndex);
            dataModel.setValue("org_includesuborg", Boolean.FALSE, newRowIndex); // 默认不分配
            dataModel.setEntryCurrentRowIndex(mainListName, newRowIndex);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // 删除前缓存行数及左侧选中的ID
        String opKey = null;
        if (e.getSource() instanceof FormOperate) {
            opKey = ((FormOperate) e.getSource()).getOperateKey();
            if (opKey.equals("org_deleteentry")) {
                // 删除前已有行数
                this.cacheRowCountBeforeDel("orglist", "pgCache_orgRowCount_beforeDel");
                // The selected dimension ids travel with the operation as a JSON string.
                List<String> leftSelDimIds = this.getLeftSelDimIds();
                ((FormOperate) e.getSource()).getOption().setVariableValue("leftSelDimIds", SerializationUtils.toJsonString(leftSelDimIds));
            } else if (opKey.equals("user_deleteentry")) {
                this.cacheRowCountBeforeDel("userlist", "pgCache_userRowCount_beforeDel");
                List<String> leftSelUserIds = this.getLeftSelUserIds();
                ((FormOperate) e.getSource()).getOption().setVariableValue("leftSelUserIds", SerializationUtils.toJsonString(leftSelUserIds));
            }
        }

    }

    // 删除前已有行数缓存操作
    private void cacheRowCountBeforeDel(String listName, String cacheName) {
        // A count is stored only when the grid has rows, so deleting from an empty grid leaves
        // nothing for compareRowCountForDel to compare.
        int rowCount = this.getModel().getEntryRowCount(listName);
        if (rowCount > 0) {
            this.getPageCache().put(cacheName, String.valueOf(rowCount));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        // 删除左侧数据后清空右侧分录数据
        if (opKey.equals("user_deleteentry")) {
            if (!this.dimObjInLeft) {
                this.getModel().deleteEntryData("orglist_visiable"); //清空分录数据
                EntryGrid eg = this.getControl(this.mainListName);
                eg.entryRowClick(0); //重刷一下右侧列表
                // 标记可能变更的人员
                Object source = e.getSource();
                if (source instanceof FormOperate) {

                    String leftSelUserIds = ((FormOperate) source).getOption().getVariableValue("leftSelUserIds");
                    if (kd.bos.util.StringUtils.isNotEmpty(leftSelUserIds)) {
                        this.signMayChangedUserId(SerializationUtils.fromJsonString(leftSelUserIds, List.class), this.getPageCache().getPageId());

                        // 签记左侧已存在的人员IDs
                        DynamicObject role = (DynamicObject) this.getModel().getValue("role_number");
                        String roleId = (String) role.getPkValue();
                        String key = String.format("%s_%s_%s_%s_%s", "LEFT_FL_IDS", roleId, this.dimObjInLeft,
                                this.curCtrlTypeEntNum, this.getPageCache().getPageId());
                        Set<String> leftFLIdSet = this.getLeftFLId(key);
                        // Example: LEFT_FL_IDS {"1","2","3"} with deleted ["2"] becomes {"1","3"}.
                        List<Object> newLeftFLId = ListUtil.removeAll(new ArrayList<>(leftFLIdSet),
                                new ArrayList<>((Collection<?>) SerializationUtils.fromJsonString(leftSelUserIds, List.class)));
                        this.signLeftFLId(new HashSet<>(newLeftFLId), key);
                    }
                }
            }
            // The row-count comparison runs in both directions.
            compareRowCountForDel("pgCache_userRowCount_beforeDel", "userlist");
        } else if (opKey.equals("org_deleteentry")) {
            if (this.dimObjInLeft) {
                this.getModel().deleteEntryData("userlist_visiable"); //清空分录数据
                EntryGrid eg = this.getControl(this.mainListName);
                eg.entryRowClick(0); //重刷一下右侧列表
                // 标记可能变更的维度
                Object source = e.getSource();
                if (source instanceof FormOperate) {
                    String leftSelDimIds = ((FormOperate) source).getOption().getVariableValue("leftSelDimIds");
                    if (kd.bos.util.StringUtils.isNotEmpty(leftSelDimIds)) {

                        signMayChangedDimId(SerializationUtils.fromJsonString(leftSelDimIds, List.class), this.getPageCache().getPageId());

                        // 签记左侧已存在的维度IDs
                        DynamicObject role = (DynamicObject) this.getModel().getValue("role_number");
                        String roleId = (String) role.getPkValue();
                        String key = String.format("%s_%s_%s_%s_%s", "LEFT_FL_IDS", roleId, this.dimObjInLeft,
                                this.curCtrlTypeEntNum, this.getPageCache().getPageId());
                        Set<String> leftFLIdSet = this.getLeftFLId(key);
                        List<Object> newLeftFLId = ListUtil.removeAll(new ArrayList<>(leftFLIdSet),
                                new ArrayList<>((Collection<?>) SerializationUtils.fromJsonString(leftSelDimIds, List.class)));
                        this.signLeftFLId(new HashSet<>(newLeftFLId), key);
                    }
                }
            }
            compareRowCountForDel("pgCache_orgRowCount_beforeDel", "orglist");
        }
    }





    /**
     * 在缓存中标记要删除的或左侧不再加载的用户主键，key = mayChangedUserId_+pageId
     *
     */
    private void signMayChangedUserId(List<String> userIds, String pageId) {
        // Adds ids to the page's set in CacheMrg as a union with what is stored; an empty or null
        // list writes nothing. Example: stored {"1"} plus ["2","1"] stores {"1","2"}.
        if (CollectionUtils.isEmpty(userIds)) {
            return;
        }

        Set<String> collect = new HashSet<>(userIds);
        Set<String> mayChangedUserId = getMayChangedUserId(pageId);
        collect.addAll(mayChangedUserId);
        String type = CacheMrg.getType4UserRoleDim();
        String key = "mayChangedUserId_" + pageId;
        CacheMrg.putCache(type, key, SerializationUtils.toJsonString(collect));
    }

    /**
     * 获取缓存中要删除的或左侧不再加载的用户主键
     */
    public static Set<String> getMayChangedUserId(String pageId) {
        // Reads back the JSON set; a missing or empty entry gives a new empty set, so callers
        // never get null.
        String type = CacheMrg.getType4UserRoleDim();
        String key = "mayChangedUserId_" + pageId;
        String removeLeftUserIdStr = CacheMrg.getCache(type, key);
        if (kd.bos.util.StringUtils.isNotEmpty(removeLeftUserIdStr)) {
            return SerializationUtils.fromJsonString(removeLeftUserIdStr, Set.class);
        }

        return new HashSet<>(1);
    }

    /**
     * 在缓存中标记可能变更的维度主键，key = mayChangedDimId_+pageId
     *
     * @param dimIds
     * @param pageId
     */
    private static void signMayChangedDimId(List<String> dimIds, String pageId) {
        // Dimension counterpart of signMayChangedUserId, with the same union and empty-input rules
        // under its own key.
        if (CollectionUtils.isEmpty(dimIds)) {
            return;
        }

        Set<String> collect = new HashSet<>(dimIds);
        Set<String> mayChangedDimId = getMayChangedDimId(pageId);
        collect.addAll(mayChangedDimId);
        String type = CacheMrg.getType4UserRoleDim();
        String key = "mayChangedDimId_" + pageId;
        CacheMrg.putCache(type, key, SerializationUtils.toJsonString(collect));
    }

    /**
     * 获取缓存中可能变更的维度主键
     */
    public static Set<String> getMayChangedDimId(String pageId) {
        String type = CacheMrg.getType4UserRoleDim();
        String key = "mayChangedDimId_" + pageId;
        String removeLeftDimIdStr = CacheMrg.getCache(type, key);
        if (kd.bos.util.StringUtils.isNotEmpty(removeLeftDimIdStr)) {
            return SerializationUtils.fromJsonString(removeLeftDimIdStr, Set.class);
        }

        return new HashSet<>(1);
    }

    /**
     * Only the set matching the direction is cleared.
     */
    public static void clearMayChangedDimOrUserIdSetPageCache(String pageId, boolean dimObjInLeft) {
        if (dimObjInLeft) {
            String type = CacheMrg.getType4UserRoleDim();
            String key = "mayChangedDimId_" + pageId;
            CacheMrg.clearCache(type, key);
        } else {
            String type = CacheMrg.getType4UserRoleDim();
            String key = "mayChangedUserId_" + pageId;
            CacheMrg.clearCache(type, key);
        }
    }

    /**
     * Signs the left FL ids in cache.
     *
     * @param leftFLIds the left FL ids
     * @param key       the cache key
     */
    private void signLeftFLId(Set<Object> leftFLIds, String key) {
        // Overwrites rather than merges: callers read the old set, update it and write it whole.
        // Ids are stored as strings, so lookups compare String.valueOf of each id.
        Set<String> collect = CollectionUtils.isEmpty(leftFLIds) ? new HashSet<>(1) : leftFLIds.stream().map(x -> String.valueOf(x)).collect(Collectors.toSet());
        String type = CacheMrg.getType4UserRoleDim();
        CacheMrg.putCache(type, key, SerializationUtils.toJsonString(collect));
    }

    /**
     * Gets the left FL ids from cache.
     *
     * @param key the cache key
     * @return the left FL ids
     */
    private Set<String> getLeftFLId(String key) {
        String type = CacheMrg.getType4UserRoleDim();
        String leftFLIdStr = CacheMrg.getCache(type, key);
        if (kd.bos.util.StringUtils.isNotEmpty(leftFLIdStr)) {
            return SerializationUtils.fromJsonString(leftFLIdStr, Set.class);
        }

        return new HashSet<>(1);
    }

    /**
     * Clears the left FL ids cache of the current role and page.
     */
    private void clearLeftFLIdPageCache() {
        // The key includes the role currently in the model, so it must be called while the role
        // field is set.
        String type = CacheMrg.getType4UserRoleDim();
        DynamicObject role = (DynamicObject) getModel().getValue("role_number");
        String roleId = (String) role.getPkValue();
        String key = String.format("%s_%s_%s_%s_%s", "LEFT_FL_IDS", roleId, dimObjInLeft, curCtrlTypeEntNum, getPageCache().getPageId());
        CacheMrg.clearCache(type, key);
    }

    /**
     * 页面缓存中记录了修改之前的分录行数，在添加或者移除之后通过此方法比较，行数不一致时标记数据已变更
     *
     * @param cacheName
     * @param listName
     */
    private void compareRowCountForDel(String cacheName, String listName) {

        // Example: 5 rows cached before a delete and 3 after sets the custom dirty flag; equal
        // counts leave it unset. The snapshot is removed either way so a later operation starts
        // clean.
        String rowCountBeforeDel = getPageCache().get(cacheName);
        if (kd.bos.util.StringUtils.isNotEmpty(rowCountBeforeDel)) {
            int listCount = getModel().getEntryRowCount(listName);
            if (listCount != Integer.parseInt(rowCountBeforeDel)) {
                getPageCache().put("pgCache_custom_dataChanged", "true");
            }
            //主动删除缓存中的数据，让它回归原点保持干净
            getPageCache().remove(cacheName);
        }

    }

    /**
     * 选中右侧列表中的某一行，并点亮
     *
     * @param subListName
     * @param subListRowIndex
     */
    private void selectSubList(String subListName, int subListRowIndex) {
        // Sets both the model's current row and the grid highlight.
        getModel().setEntryCurrentRowIndex(subListName, subListRowIndex);
        EntryGrid eg = (EntryGrid) getControl(subListName);
        eg.selectRows(subListRowIndex);
    }

    /**
     * Opens role roleId in this frame by replacing the first "-" segment of the page id; example
     * "100-xyz" becomes "200-xyz". If that page already exists, the client is redirected to it and
     * false is returned. Otherwise the old role's lock is released when editing, a lock on the new
     * role decides edit or view status, the form is shown, and the tracking caches are cleared
     * before true is returned.
     */
    public boolean showForm(String roleId) {
        FormShowParameter param = getView().getFormShowParameter();

        String pageId = getView().getPageId();
        String[] pageIdSplit = pageId.split("-");
        String oldRoleId = pageIdSplit[0];

        pageIdSplit[0] = roleId;
        String newPageId = String.join("-", pageIdSplit);
        IFormView newFv = getView().getView(newPageId);

        if (newFv != null) {
            PermCommonUtil.redirectToExistedPage(newPageId, getView());
            return false;
        } else {
            // This view's show parameter is reused, so all other custom parameters carry over to
            // the new page.
            param.getOpenStyle().setShowType(ShowType.InCurrentForm);
            param.setCustomParam("roleId", roleId);
            param.setPageId(newPageId);

            StringBuilder sbErrorInfo = new StringBuilder();
            //释放正常编辑的锁
            if (getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                MutexHelper.release("perm_role", "donothing_roleassignorguser", oldRoleId);
            }

            // Acquiring the new role's lock decides the status: success means edit, failure means
            // view.
            boolean require = MutexHelper.require(this.getView(), "perm_role", roleId,
                    "donothing_roleassignorguser", true, sbErrorInfo);

            if (require) {
                getView().setStatus(OperationStatus.EDIT);
                param.setCustomParam("status", "edit");
            } else {
                getView().setStatus(OperationStatus.VIEW);
                param.setCustomParam("status", "view");
            }

            getView().showForm(param);
            // 清除原页面的mayChangedDimId、左侧FL ID与loadedDimId缓存
            clearMayChangedDimOrUserIdSetPageCache(pageId, dimObjInLeft);
            // The mayChanged set is cleared for the old page id captured above; the other two
            // clears build their keys from the role now in the model and this page.
            clearLeftFLIdPageCache();
            clearLoadedDimIdPageCache();
            return true;
        }
    }

    /**
     * Dispatches on the changed field: role switches reopen the form, and edits to the visible
     * grid's date and include fields are copied back into the hidden nested rows, after which the
     * selected master ids are marked as possibly changed.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        curFormName = this.getModel().getDataEntityType().getName();
        String propName = e.getProperty().getName();
        // 切换角色时重新打开界面
        if (propName.equals("role_number")) {
            // An empty old value means the role is being set for the first time, as in
            // afterCreateNewData, so no page switch happens.
            Object newValue = e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();

            //如果旧值是空，那么不做处理
            if (oldValue == null) {
                return;
            }
            // 如果新值为空，则赋回旧值
            if (newValue == null || newValue instanceof String && kd.bos.util.StringUtils.isEmpty((String) newValue)) {
                // Clearing the role is undone and the flag reset so it does not count as a change.
                this.getModel().setValue(propName, oldValue);
                this.getModel().setDataChanged(false);

                return;
            }

            String roleId = ((DynamicObject) newValue).getString("id");

            // A false result means the client was redirected to a page already open for that role,
            // so this one is closed.
            if (!showForm(roleId)) {
                this.getModel().setDataChanged(false);
                this.getView().close();
            }
        } else if (dimObjInLeft && propName.equals("starttime_visiable")) {
            // With one master row selected, the visible rows mirror that row's nested users in the
            // same order, so the focus index is used directly on the nested list.
            EntryGrid eg = (EntryGrid) getControl("orglist");
            int[] rowIndexs = eg.getSelectRows();
            if (rowIndexs.length == 1) {// 就一行选中  在选中了组织，只触发右侧人员表的选中行更改
                eg = (EntryGrid) getControl("userlist_visiable");
                int focusRow = eg.getEntryState().getFocusRow();
                Date startTime = (Date) this.getModel().getValue("starttime_visiable", focusRow);
                this.getModel().setValue("starttime", startTime, focusRow);
            } else {  //批量选择的
                // With several master rows selected, the edited user is located by id in each
                // selected row's nested users. Example: user 42 at nested index 3 under one row
                // and 0 under another gets the new date at 3 and at 0.
                EntryGrid userEg = (EntryGrid)getControl("userlist_visiable");
                int focusRow = userEg.getEntryState().getFocusRow();
                Date startTime = (Date) this.getModel().getValue("starttime_visiable", focusRow);
                Object userId = this.getModel().getValue("user_id_temp_visiable", focusRow);
                for (int curRow : rowIndexs){
                    // Making each selected row current exposes its nested users to getEntryEntity
                    // and setValue.
                    getModel().setEntryCurrentRowIndex("orglist", curRow);
                    DynamicObjectCollection userCol = getModel().getEntryEntity("userlist");
                    int focusUserRow = 0;
                    for (DynamicObject user :
                            userCol) {
                        if (user.get("user_id_temp").equals(userId)){
                            this.getModel().setValue("starttime", startTime, focusUserRow);
                            break;
                        }
                        focusUserRow++;
                    }
                }
            }
            List<String> leftSelDimIds = getLeftSelDimIds();
            signMayChangedDimId(leftSelDimIds, getPageCache().getPageId());
        } else if (dimObjInLeft && propName.equals("endtime_visiable")) {
            // Same as the start-time branch, for the end time.
            EntryGrid eg = (EntryGrid) getControl("orglist");
            int[] rowIndexs = eg.getSelectRows();
            if (rowIndexs.length == 1) {
                eg = (EntryGrid) getControl("userlist_visiable");
                int focusRow = eg.getEntryState().getFocusRow();
                Date endTime = (Date) this.getModel().getValue("endtime_visiable", focusRow);
                this.getModel().setValue("endtime", endTime, focusRow);
            } else {  //批量选择的
                EntryGrid userEg = (EntryGrid)getControl("userlist_visiable");
                int focusRow = userEg.getEntryState().getFocusRow();
                Date endTime = (Date) this.getModel().getValue("endtime_visiable", focusRow);
                Object userId = this.getModel().getValue("user_id_temp_visiable", focusRow);
                for (int curRow : rowIndexs){
                    getModel().setEntryCurrentRowIndex("orglist", curRow);
                    DynamicObjectCollection userCol = getModel().getEntryEntity("userlist");
                    int focusUserRow = 0;
                    for (DynamicObject user :
                            userCol) {
                        if (user.get("user_id_temp").equals(userId)){
                            this.getModel().setValue("endtime", endTime, focusUserRow);
                            break;
                        }
                        focusUserRow++;
                    }
                }
            }
            List<String> leftSelDimIds = getLeftSelDimIds();
            signMayChangedDimId(leftSelDimIds, getPageCache().getPageId());
        } else if (!dimObjInLeft && propName.equals("starttime_visiable")) {
            // User-left counterpart: the dimension is matched by its id in each selected user's
            // nested dimensions.
            EntryGrid eg = (EntryGrid) getControl("userlist");
            int[] rowIndexs = eg.getSelectRows();
            if (rowIndexs.length == 1) {// 就一行选中  在选中了用户，只触发右侧组织表的选中行更改
                eg = (EntryGrid) getControl("orglist_visiable");
                int focusRow = eg.getEntryState().getFocusRow();
                Date startTime = (Date) this.getModel().getValue("starttime_visiable", focusRow);
                this.getModel().setValue("starttime", startTime, focusRow);
            } else {  //批量选择的
                EntryGrid userEg = (EntryGrid)getControl("orglist_visiable");
                int focusRow = userEg.getEntryState().getFocusRow();
                Date startTime = (Date) this.getModel().getValue("starttime_visiable", focusRow);
                Object orgId = this.getModel().getValue("org_id_temp_visiable", focusRow);
                for (int curRow : rowIndexs){
                    getModel().setEntryCurrentRowIndex("userlist", curRow);
                    DynamicObjectCollection orgCol = getModel().getEntryEntity("orglist");
                    int focusUserRow = 0;
                    for (DynamicObject org :
                            orgCol) {
                        if (org.get("org_id_temp").equals(orgId)){
                            this.getModel().setValue("starttime", startTime, focusUserRow);
                            break;
                        }
                        focusUserRow++;
                    }
                }
            }
            List<String> leftSelUserIds = getLeftSelUserIds();
            signMayChangedUserId(leftSelUserIds, getPageCache().getPageId());
        } else if (!dimObjInLeft && propName.equals("endtime_visiable")) {
            EntryGrid eg = (EntryGrid) getControl("userlist");
            int[] rowIndexs = eg.getSelectRows();
            if (rowIndexs.length == 1) {
                eg = (EntryGrid) getControl("orglist_visiable");
                int focusRow = eg.getEntryState().getFocusRow();
                Date endTime = (Date) this.getModel().getValue("endtime_visiable", focusRow);
                this.getModel().setValue("endtime", endTime, focusRow);
            } else {  //批量选择的
                EntryGrid userEg = (EntryGrid)getControl("orglist_visiable");
                int focusRow = userEg.getEntryState().getFocusRow();
                Date endTime = (Date) this.getModel().getValue("endtime_visiable", focusRow);
                Object orgId = this.getModel().getValue("org_id_temp_visiable", focusRow);
                for (int curRow : rowIndexs){
                    getModel().setEntryCurrentRowIndex("userlist", curRow);
                    DynamicObjectCollection orgCol = getModel().getEntryEntity("orglist");
                    int focusUserRow = 0;
                    for (DynamicObject org :
                            orgCol) {
                        if (org.get("org_id_temp").equals(orgId)){
                            this.getModel().setValue("endtime", endTime, focusUserRow);
                            break;
                        }
                        focusUserRow++;
                    }
                }
            }
            List<String> leftSelUserIds = getLeftSelUserIds();
            signMayChangedUserId(leftSelUserIds, getPageCache().getPageId());
        } else if ("org_includesuborg".equals(propName)) {// 组织列表中是否包含下级字段触发
            // Handles the include-subordinate flag of a dimension row directly; for administrators
            // on the organization dimension the selected rows are checked against the
            // organizations they are in charge of.
            Object oldValue = e.getChangeSet()[0].getOldValue();
            IPageCache pageCache = this.getView().getPageCache();
            String pageCacheValue = pageCache.get("setOldValue");
            // A flag left by the revert below makes this event return early instead of checking
            // again.
            if(kd.bos.util.StringUtils.isNotEmpty(pageCacheValue)){// 当是校验失败后赋回旧值导致的属性触发，避免不断循环。
                pageCache.remove("setOldValue");
                this.getModel().setDataChanged(false);
                return;
            }
            long currUserId = RequestContext.get().getCurrUserId();
            boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
            if (isOrgDimType && adminUser) {// 只对管理员且为组织时，才进行管理员用户的管理范围判定
                EntryGrid eg = (EntryGrid) getControl("orglist");
                int[] selectRows = eg.getSelectRows();// 获得当前选择行

                String opName = ResManager.loadKDString("\u4fee\u6539\u201c\u5305\u542b\u4e0b\u7ea7\u201d", "RoleAssignUserPlugin_20", "bos-permission-formplugin", new Object[0]);
                int[][] rows = new PermissionServiceImpl().checkAdminChargeOrgsAndHint(this.getModel(), this.getView(),
                        null, "org_number", selectRows, currUserId, opName);
                // A failed check restores the old value on the first selected row between
                // beginInit and endInit with the guard flag set; a passed check marks the selected
                // dimensions as possibly changed.
                if (rows[1] != null) {// 校验失败
                    pageCache.put("setOldValue", "true");
                    getModel().beginInit();
                    getModel().setValue(propName, oldValue, selectRows[0]);
                    getModel().endInit();
                    pageCache.remove("setOldValue");
                } else {
                    List<String> leftSelDimIds = getLeftSelDimIds();
                    signMayChangedDimId(leftSelDimIds, getPageCache().getPageId());
                }
            } else {
                // Non-administrators and other dimensions skip the check and only mark the change.
                List<String> leftSelDimIds = getLeftSelDimIds();
                signMayChangedDimId(leftSelDimIds, getPageCache().getPageId());
            }
        } else if (dimObjInLeft && "includesub_visible".equals(propName)) {
            // Include-subordinate counterpart of the time branches for dimension-left mode,
            // writing includesub on the nested user rows.
            EntryGrid eg = (EntryGrid) getControl("orglist");
            int[] rowIndexs = eg.getSelectRows();
            if (rowIndexs.length == 1) {// 就一行选中  在选中了组织，只触发右侧人员表的选中行更改
                eg = (EntryGrid) getControl("userlist_visiable");
                int focusRow = eg.getEntryState().getFocusRow();
                Boolean includesub = (Boolean) this.getModel().getValue("includesub_visible", focusRow);
                this.getModel().setValue("includesub", includesub, focusRow);
            } else {  //批量选择的
                EntryGrid userEg = (EntryGrid)getControl("userlist_visiable");
                int focusRow = userEg.getEntryState().getFocusRow();
                Boolean includesub = (Boolean) this.getModel().getValue("includesub_visible", focusRow);
                Object userId = this.getModel().getValue("user_id_temp_visiable", focusRow);
                for (int curRow : rowIndexs){
                    getModel().setEntryCurrentRowIndex("orglist", curRow);
                    DynamicObjectCollection userCol = getModel().getEntryEntity("userlist");
                    int focusUserRow = 0;
                    for (DynamicObject user :
                            userCol) {
                        if (user.get("user_id_temp").equals(userId)){
                            this.getModel().setValue("includesub", includesub, focusUserRow);
                            break;
                        }
                        focusUserRow++;
                    }
                }
            }
            List<String> leftSelDimIds = getLeftSelDimIds();
            signMayChangedDimId(leftSelDimIds, getPageCache().getPageId());
        } else if (!dimObjInLeft && "includesuborg_visiable".equals(propName)) {
            // User-left counterpart writing org_includesuborg on the nested dimension rows.
            EntryGrid eg = (EntryGrid) getControl("userlist");
            int[] rowIndexs = eg.getSelectRows();
            if (rowIndexs.length == 1) {// 就一行选中  在选中了用户，只触发右侧组织表的选中行更改
                eg = (EntryGrid) getControl("orglist_visiable");
                int focusRow = eg.getEntryState().getFocusRow();
                Boolean includesub = (Boolean) this.getModel().getValue("includesuborg_visiable", focusRow);
                this.getModel().setValue("org_includesuborg", includesub, focusRow);
            } else {  //批量选择的
                EntryGrid userEg = (EntryGrid)getControl("orglist_visiable");
                int focusRow = userEg.getEntryState().getFocusRow();
                Boolean includesub = (Boolean) this.getModel().getValue("includesuborg_visiable", focusRow);
                Object orgId = this.getModel().getValue("org_id_temp_visiable", focusRow);
                for (int curRow : rowIndexs){
                    getModel().setEntryCurrentRowIndex("userlist", curRow);
                    DynamicObjectCollection orgCol = getModel().getEntryEntity("orglist");
                    int focusUserRow = 0;
                    for (DynamicObject org :
                            orgCol) {
                        if (org.get("org_id_temp").equals(orgId)){
                            this.getModel().setValue("org_includesuborg", includesub, focusUserRow);
                            break;
                        }
                        focusUserRow++;
                    }
                }
            }
            List<String> leftSelUserIds = getLeftSelUserIds();
            signMayChangedUserId(leftSelUserIds, getPageCache().getPageId());
        }
    }



    /**
     * 获得左侧选中用户的ID，分批提交到线程池读取。
     *
     * @return List<String>
     */
    private List<String> getLeftSelUserIds() {
        // Reads the user id of each selected userlist row, splitting the row indexes into batches
        // run on the shared pool and joining the results in submission order. Rows without a user
        // are skipped. No selection returns an empty list; any failure is logged and surfaces as a
        // KDBizException.
        EntryGrid eg = (EntryGrid) getControl("userlist");
        IDataModel dataModel = getModel();
        final int[] rowIndexs = eg.getSelectRows();
        int length = rowIndexs.length;
        if (null == rowIndexs || 0 == length) {
            return new ArrayList<>(1);
        }
        try {
            List<Integer> lineNumList = new ArrayList<>(length);
            for (int index = 0; index < length; index++) {
                lineNumList.add(rowIndexs[index]);
            }
            //计算批次并提交到线程池执行
            int m = SqlUtil.getBatchCount(32, length);
            // SqlUtil.getBatchCount derives the batch count from the size and the value 32, and
            // ListUtil.averageAssign splits the indexes into that many lists.
            List<List<Integer>> listAvg = ListUtil.averageAssign(lineNumList, m);
            int size = listAvg.size();
            List<Future<List<String>>> futureList = new ArrayList<>(size);
            // One latch slot per batch.
            final CountDownLatch countDownLatch = new CountDownLatch(size);
            for (int i = 0; i < size; i++) {
                final List<Integer> scheme = listAvg.get(i);
                futureList.add(pool.submit(new Callable<List<String>>() {

                    @Override
                    public List<String> call() throws Exception {
                        try {
                            List<String> uIds = new ArrayList<>(scheme.size());
                            for (Integer lineNum : scheme) {
                                DynamicObject u = (DynamicObject) dataModel.getValue("user", lineNum.intValue());
                                if (null != u) {
                                    uIds.add(u.getString("id"));
                                }
                            }
                            return uIds;
                        } catch (Exception e) {
                            logger.error("RoleAssignUserPlugin.getLeftSelUserIds.call error.", e);
                            throw new Exception(e);
                        } finally {// 线程计数器处理
                            // Counting down in finally lets await return even when a batch throws;
                            // future.get below then rethrows that failure.
                            if (null != countDownLatch) {
                                countDownLatch.countDown();
                            }
                        }
                    }
                }));
            }
            countDownLatch.await();
            List<String> userIds = new LinkedList<String>();
            // Futures are read in submission order, so ids keep the order of the selected rows.
            for (Future<List<String>> future : futureList) {
                userIds.addAll(future.get());
            }
            return userIds;
        } catch (Exception e) {
            logger.error("RoleAssignUserPlugin.getLeftSelUserIds error", e);
            throw new KDBizException(ResManager.loadKDString("\u83b7\u53d6\u5de6\u4fa7\u52fe\u9009\u7684\u7528\u6237\u53d1\u751f\u5f02\u5e38\u3002", "RoleAssignUserPlugin_21", "bos-permission-formplugin", new Object[0]));
        }
    }

    /**
     * 获得左侧选中维度的ID
     *
     * @return List<String>
     */
    private List<String> getLeftSelDimIds() {
        // Reads org_id_temp of each selected orglist row as a string; a row without an id yields
        // the text "null". Runs on the calling thread.
        EntryGrid eg = (EntryGrid) getControl("orglist");
        int[] rowIndexs = eg.getSelectRows();
        int length = rowIndexs.length;
        List<String> dimIds = new ArrayList<>(length);
        for (int index = 0; index < length; index++) {
            Long dimId = (Long) getModel().getValue("org_id_temp", rowIndexs[index]);
            dimIds.add(String.valueOf(dimId));
        }
        return dimIds;
    }

    /**
     * Adds picked dimension objects. In user-left mode they go into the nested dimensions of every
     * selected user, and those users are marked. In dimension-left mode those not already recorded
     * in LEFT_FL_IDS become new master rows, are marked and recorded, and the last master row is
     * selected and clicked.
     */
    private void fillDimObjList(Map<Object, String> dimObjInfos) {
        EntryGrid eg = this.getControl("userlist");
        int[] rowIndexs = eg.getSelectRows();

        IDataModel dataModel = this.getModel();
        curFormName = dataModel.getDataEntityType().getName();

        if (!dimObjInLeft) {// 用户待选数据在左边
            int length = rowIndexs.length;
            // Rejects the addition when picked count times selected-row count exceeds the limit in
            // checkSupport.
            checkSupport(dimObjInfos.size(), length);

            List<String> leftSelUserIds = getLeftSelUserIds();

            fillUserDimMutiTh(dimObjInfos.keySet(), leftSelUserIds);

            signMayChangedUserId(leftSelUserIds, this.getPageCache().getPageId());
        }

        else {// 维度待选数据在左边
            int length = rowIndexs.length;
            checkSupport(dimObjInfos.size(), length);

            List<String> dimIds = new ArrayList<>(length);
            DynamicObject role = (DynamicObject)this.getModel().getValue("role_number");
            String roleId = (String)role.getPkValue();
            String key = String.format("%s_%s_%s_%s_%s", "LEFT_FL_IDS", roleId, dimObjInLeft, curCtrlTypeEntNum,
                this.getPageCache().getPageId());
            // The recorded set stands for the master rows already present, so a dimension picked
            // again in a later picker call is not added twice.
            Set<String> leftFLIdSet = getLeftFLId(key);

            // 目前所选组织，去掉缓存中已有的，只处理剩余的
            Set<Map.Entry<Object, String>> collect = dimObjInfos.entrySet().stream()
                .filter(entry -> !leftFLIdSet.contains(String.valueOf(entry.getKey()))).collect(Collectors.toSet());

            // 第一部分：插入组织数据
            this.getModel().beginInit();
            // Rows are created in one batch inside beginInit and endInit, then the grid is
            // refreshed once.
            TableValueSetter vs = new TableValueSetter();

            vs.addField("dimentitynum");
            vs.addField("org_id_temp");
            vs.addField(dimFieldKey);
            if (!isOrgDimType) {
                vs.addField("dim_name");
            }

            for (Map.Entry<Object, String> entry : collect) {
                Object selDimObjId = entry.getKey();

                if (isOrgDimType) {
                    // Organization rows store the id in both the inner id column and the
                    // organization field; other dimensions also carry the picked name.
                    vs.addRow(new Object[] {curCtrlTypeEntNum, selDimObjId, selDimObjId});
                } else {
                    vs.addRow(new Object[] {curCtrlTypeEntNum, selDimObjId, selDimObjId, entry.getValue()});
                }

                dimIds.add(String.valueOf(selDimObjId));
            }

            ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("orglist", vs);

            this.getModel().endInit();
            this.getView().updateView("orglist");

            // 标记可能变化的维度
            signMayChangedDimId(dimIds, this.getPageCache().getPageId());

            // The recorded set is rewritten with the new ids so later picks skip them.
            leftFLIdSet.addAll(dimIds);
            signLeftFLId(new HashSet<>(leftFLIdSet), key);

            // 第二部分：最后一行选中
            EntryGrid mainList = this.getControl(this.mainListName);
            // Example: 4 existing rows plus 2 added gives 6 rows, so row 5 is selected and
            // clicked.
            int orgCount = dataModel.getEntryRowCount("orglist");
            int curIndex = orgCount - 1;
            mainList.selectRows(curIndex);
            mainList.entryRowClick(curIndex);
        }
    }

    /**
     * For each selected user row, appends the picked dimensions that row does not already hold.
     * Rows are split into batches run on the shared pool and the method waits on a latch; failures
     * are logged and not rethrown, so the form continues with whatever batches completed.
     */
    private void fillUserDimMutiTh(Set<Object> selDimIds, List<String> leftSelUserIds) {
        try {
            IDataModel dataModel = this.getModel();
            DynamicObjectCollection userRows = dataModel.getEntryEntity("userlist");

            boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
            Date endTimeDefault = DateUtil.toDate("2999-12-31 23:59:59", "yyyy-MM-dd HH:mm:ss");

            // Picked ids are cast to Long, and objects for all of them are loaded once before the
            // batches start.
            Set<Long> selDimIdSet = selDimIds.parallelStream().map(x -> (Long)x).collect(Collectors.toSet());
            Map<Object, DynamicObject> dimMap = IsoDimHelper.getDimDynMap(new LinkedList<>(selDimIdSet), curCtrlTypeEntNum, null);

            int size = userRows.size();
            int m = SqlUtil.getBatchCount(10, size);
            CountDownLatch countDownLatch = new CountDownLatch(m);
            List<DynamicObject> dimRowList =
                userRows.parallelStream().collect(Collectors.toList());
            List<List<DynamicObject>> listAvg = ListUtil.averageAssign(dimRowList, m);
            for (int i = 0; i < listAvg.size(); i++) {
                final List<DynamicObject> userRowSchemes = listAvg.get(i);
                pool.submit(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        try {
                            for (DynamicObject userRow : userRowSchemes) {
                                Long userId = userRow.getDynamicObject("user").getLong("id");
                                // Only users selected on the left receive the new dimensions.
                                if (!leftSelUserIds.contains(String.valueOf(userId))) {// 只处理左边选中的用户
                                    continue;
                                }
                                DynamicObjectCollection dimRows = userRow.getDynamicObjectCollection("orglist");
                                Set<Long> alreadyDimIdSet = dimRows.parallelStream().map(x -> (Long)x.getLong("org_id_temp")).collect(Collectors.toSet());

                                // Example: picked {1,2,3} and held {2} leaves [1,3] to add.
                                List<Long> realAddDimIdList =
                                    ListUtil.removeAll(new LinkedList<>(selDimIdSet), new LinkedList<>(alreadyDimIdSet));
                                if (CollectionUtils.isEmpty(realAddDimIdList)) {
                                    continue;
                                }

                                for (Long realAddDimId : realAddDimIdList) {
                                    DynamicObject dimRowNew = new DynamicObject(dimRows.getDynamicObjectType());
                                    DynamicObject dimObj = dimMap.get(realAddDimId);

                                    dimRowNew.set("org_id_temp", realAddDimId);
                                    if (isOrgDimType) {
                                        dimRowNew.set("org_number", dimObj);
                                        // New organization rows start without subordinates.
                                        dimRowNew.set("org_includesuborg", "0");
                                    } else {
                                        dimRowNew.set("dimentitynum", curCtrlTypeEntNum);
                                        dimRowNew.set("dim_num", dimObj);
                                    }
                                    // When validity periods are on, new rows get no start time and
                                    // the class's fixed far end time.
                                    if (enableValidateTime) {
                                        dimRowNew.set("starttime", null);
                                        dimRowNew.set("endtime", endTimeDefault);
                                    }
                                    dimRows.add(dimRowNew);
                                }
                            }
                            return null;
                        } catch (Exception e) {
                            // 发生异常情况仍需要让主线程那边继续往下走，不会导致主线程阻塞，但是错误数据批次将被忽略，不保证数据完整性
                            logger.error("RoleAssignUserPlugin.fillUserDimMutiTh.call error.", e);
                            throw new KDBizException(
                                new ErrorCode("0", "RoleAssignUserPlugin.fillUserDimMutiTh.call error."));
                        } finally {
                            if (null != countDownLatch) {
                                countDownLatch.countDown();
                            }
                        }
                    }
                });
            }
            countDownLatch.await();

            // updateCache makes the model pick up rows appended directly on the row objects.
            dataModel.updateCache();
        } catch (Exception e) {
            logger.error("RoleAssignUserPlugin.fillUserDimMutiTh error", e);
        }
    }

    /**
     * Adds picked users. In dimension-left mode they go into the nested users of every selected
     * dimension row. In user-left mode those not in LEFT_FL_IDS become new master rows, each given
     * the root organization in single-organization mode, and the last one is selected and clicked.
     * An empty selection does nothing.
     */
    private void fillUserList(Set<Long> selUserIdSet, Map<Object, DynamicObject> userDynMap) {

        if (CollectionUtils.isEmpty(selUserIdSet)) {
            return;
        }

        EntryGrid eg = this.getControl("orglist");
        int[] rowIndexs = eg.getSelectRows();
        curFormName = this.getModel().getDataEntityType().getName();

        IDataModel dataModel = this.getModel();

        if (dimObjInLeft) {// 维度待选数据在左边
            // Argument order differs from fillDimObjList, but checkSupport only uses the product.
            checkSupport(rowIndexs.length, selUserIdSet.size());

            List<String> leftSelDimIds = getLeftSelDimIds();

            fillDimUserMutiTh(selUserIdSet, userDynMap, leftSelDimIds);

            // Selected dimension rows are marked after the users are appended.
            signMayChangedDimId(leftSelDimIds, this.getPageCache().getPageId());
        }

        else {// 用户待选数据在左边
            DynamicObject role = (DynamicObject)this.getModel().getValue("role_number");
            String roleId = (String)role.getPkValue();
            String key = String.format("%s_%s_%s_%s_%s", "LEFT_FL_IDS", roleId, dimObjInLeft, curCtrlTypeEntNum,
                this.getPageCache().getPageId());
            Set<String> leftFLIdSet = getLeftFLId(key);
            // The recorded ids are strings and are turned back into Long to compare with the
            // picked ids.
            Set<Long> leftFLIdLongSet = leftFLIdSet.stream().map(Long::valueOf).collect(Collectors.toSet());

            // 目前所选用户，去掉缓存中已有的，只处理剩余的
            List<Long> need2add = ListUtil.removeAll(new LinkedList<>(selUserIdSet), new LinkedList<>(leftFLIdLongSet));

            // 只取需要新增的用户
            Map<Object, DynamicObject> userMap = UserHelper.getUserDynMap(new HashSet<>(need2add));

            // New rows are assumed to start right after the recorded master rows; example: 4
            // recorded ids put the first new user at index 4.
            int curIndex = leftFLIdSet.size();

            // 判断是否按单组织赋角色
            boolean isSingleOrg = PermFormCommonUtil.isSingleOrg(curCtrlType);
            if (isSingleOrg) {
                Long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
                // Empty rows are created first and filled by index, because each user also needs
                // its own nested root-organization row, visible and hidden.
                this.getModel().batchCreateNewEntryRow("userlist", need2add.size());
                for (Object selUserId : need2add) {
                    dataModel.setValue("user_id_temp", selUserId, curIndex);
                    dataModel.setValue("user", selUserId, curIndex);
                    DynamicObject user = userMap.get(selUserId);
                    dataModel.setValue("user_types", UserHelper.getUserTypesStr(user));

                    // 设置组织，批量
                    dataModel.setEntryCurrentRowIndex("userlist", curIndex);
                    // Making the new user row current points the nested grids at it before they
                    // are filled.
                    dataModel.deleteEntryData("orglist_visiable");
                    this.getModel().beginInit();
                    // 第一部分：插入组织可视数据
                    TableValueSetter orgvisiblevs =
                        new TableValueSetter("org_id_temp_visiable", "includesuborg_visiable", dimVisibleFieldKey);
                    orgvisiblevs.addRow(new Object[] {rootOrgId, false, rootOrgId});
                    ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("orglist_visiable", orgvisiblevs);
                    this.getModel().endInit();

                    // 第二部分：插入真实组织数据
                    this.getModel().beginInit();
                    TableValueSetter orgvs = new TableValueSetter("org_id_temp", "org_includesuborg");
                    orgvs.addRow(new Object[] {rootOrgId, false});
                    ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("orglist", orgvs);

                    this.getModel().endInit();
                    curIndex++;// 用于控制新插入行的位置
                }
                this.getView().updateView("orglist_visiable");
                this.getView().updateView("orglist");
            }

            else {
                this.getModel().beginInit();
                // Without single-organization mode the rows are created in one batch with their
                // values.
                TableValueSetter vs = new TableValueSetter("user_id_temp", "user", "user_types");
                for (Object selUserId : need2add) {
                    DynamicObject user = userMap.get(selUserId);
                    vs.addRow(new Object[] {selUserId, selUserId, UserHelper.getUserTypesStr(user)});
                    curIndex++;// 用于控制新插入行的位置
                }
                ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("userlist", vs);
                this.getModel().endInit();

                this.getView().updateView("userlist");
            }

            // 标记可能变化的用户
            signMayChangedUserId(selUserIdSet.stream().map(String::valueOf).collect(Collectors.toList()),
                this.getPageCache().getPageId());

            // Only the ids actually added are recorded, although all picked users were marked
            // above.
            leftFLIdSet.addAll(need2add.stream().map(String::valueOf).collect(Collectors.toSet()));
            signLeftFLId(new HashSet<>(leftFLIdSet), key);

            // 最后一行选中
            EntryGrid mainList = this.getControl(this.mainListName);
            // curIndex now points past the last new row.
            int lastIndex = curIndex - 1;
            mainList.selectRows(lastIndex);
            mainList.entryRowClick(lastIndex);
        }
    }

    /**
     * For each selected dimension row, appends the picked users it does not already hold, in
     * batches on the shared pool; failures are logged per batch and swallowed as in
     * fillUserDimMutiTh.
     */
    private void fillDimUserMutiTh(Set<Long> selUserIdSet, Map<Object, DynamicObject> userDynMap,
        List<String> leftSelDimIds) {
        try {
            IDataModel dataModel = this.getModel();
            DynamicObjectCollection dimRows = dataModel.getEntryEntity("orglist");

            boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
            Date endTimeDefault = DateUtil.toDate("2999-12-31 23:59:59", "yyyy-MM-dd HH:mm:ss");

            int size = dimRows.size();
            int m = SqlUtil.getBatchCount(10, size);
            CountDownLatch countDownLatch = new CountDownLatch(m);
            List<DynamicObject> dimRowList =
                dimRows.parallelStream().collect(Collectors.toList());
            List<List<DynamicObject>> listAvg = ListUtil.averageAssign(dimRowList, m);
            for (int i = 0; i < listAvg.size(); i++) {
                final List<DynamicObject> dimRowSchemes = listAvg.get(i);
                pool.submit(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        try {
                            for (DynamicObject dimRow : dimRowSchemes) {
                                Long dimId = dimRow.getLong("org_id_temp");
                                // Only dimension rows selected on the left receive the new users.
                                if (!leftSelDimIds.contains(String.valueOf(dimId))) {// 只处理左边选中的维度
                                    continue;
                                }
                                DynamicObjectCollection userRows = dimRow.getDynamicObjectCollection("userlist");
                                // Users already nested under the row are left out of the
                                // additions.
                                Set<Long> alreadyUserIdSet = userRows.parallelStream().map(x -> (Long)x.getLong("user_id_temp")).collect(Collectors.toSet());

                                List<Long> realAddUserIdList =
                                    ListUtil.removeAll(new LinkedList<>(selUserIdSet), new LinkedList<>(alreadyUserIdSet));
                                if (CollectionUtils.isEmpty(realAddUserIdList)) {
                                    continue;
                                }

                                for (Long realAddUserId : realAddUserIdList) {
                                    DynamicObject userRowNew = new DynamicObject(userRows.getDynamicObjectType());
                                    DynamicObject userObj = userDynMap.get(realAddUserId);

                                    userRowNew.set("user_id_temp", realAddUserId);
                                    userRowNew.set("user", userObj);
                                    // Each added id must be present in userDynMap, which
                                    // closedCallBack loads for the same ids.
                                    userRowNew.set("number", userObj.getString("number"));
                                    userRowNew.set("usertypes_hide", UserHelper.getUserTypesStr(userObj));
                                    if (enableValidateTime) {
                                        userRowNew.set("starttime", null);
                                        userRowNew.set("endtime", endTimeDefault);
                                    }
                                    userRows.add(userRowNew);
                                }
                            }
                            return null;
                        } catch (Exception e) {
                            // 发生异常情况仍需要让主线程那边继续往下走，不会导致主线程阻塞，但是错误数据批次将被忽略，不保证数据完整性
                            logger.error("RoleAssignUserPlugin.fillDimUserMutiTh.call error.", e);
                            throw new KDBizException(
                                new ErrorCode("0", "RoleAssignUserPlugin.fillDimUserMutiTh.call error."));
                        } finally {
                            if (null != countDownLatch) {
                                countDownLatch.countDown();
                            }
                        }
                    }
                });
            }
            countDownLatch.await();

            dataModel.updateCache();
        } catch (Exception e) {
            logger.error("RoleAssignUserPlugin.fillDimUserMutiTh error", e);
        }
    }

    /**
     * Guards against an oversized assignment: the product of the two counts may not exceed
     * 1,000,000. Example: 2,000 dimension rows times 600 users gives 1,200,000 and throws; exactly
     * 1,000,000 passes. A zero count skips the check.
     */
    private void checkSupport(int orgCount, int userCount) {
        if (0 == orgCount || 0 == userCount) {
            return;
        }

        // 组织数与用户数之积超过上限时不允许继续添加
        BigDecimal count = new BigDecimal(String.valueOf(orgCount)).multiply(new BigDecimal(String.valueOf(userCount)));
        {
            // BigDecimal keeps the product exact where an int product such as 100,000 × 100,000
            // would overflow.
            if (count.compareTo(new BigDecimal(String.valueOf(1000000))) > 0) {
                throw new KDBizException(String.format(
                    ResManager.loadKDString(
                        "当前角色分配的组织用户将产生的较大数据量(%1$s行数据，超过预设上限%2$s行)，考虑性能问题，不允许继续添加。建议只分配根组织并勾选包含下级以减少分配量。",
                        "RoleAssignUserPlugin_22", "bos-permission-formplugin", new Object[0]),
                    count, 1000000));
            }
        }
    }

    /**
     * Opening is refused with a caller-supplied message unless the special-user flag is "true".
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // 弹出表单，未授权处理
        String showFormSpecial = (String)e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        if ("true".equals(showFormSpecial)) {
            return;
        }

        String unableShowInfo = (String)e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
        if (kd.bos.util.StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
        }
    }

    /**
     * Rebuilds the visible grid from the nested rows of master row curEntryRow, first loading
     * nested data for selected master rows not yet loaded.
     */
    public void showDataFromSubEntry(int curEntryRow) {
        curFormName = getModel().getDataEntityType().getName();
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        //dimObjInLeft为true时左边列表是维度，为false时左边列表是用户
        if (dimObjInLeft) {
            //加载左边所选维度下的用户数据
            loadRoleDimUser();
            // Making the row current exposes its nested list to getEntryEntity.
            getModel().setEntryCurrentRowIndex("orglist", curEntryRow);
            DynamicObjectCollection userList = getModel().getEntryEntity("userlist");
            // With no nested users the visible grid is left untouched.
            if (CollectionUtils.isEmpty(userList)) {
                return;
            }
            // The visible grid is cleared before the batch refill so rows are not duplicated.
            getModel().deleteEntryData("userlist_visiable");
            getModel().beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField("starttime_visiable");
            vs.addField("endtime_visiable");
            vs.addField("user_id_temp_visiable");
            vs.addField("user_visiable");
            vs.addField("number_visible");
            vs.addField("usertypes");
            vs.addField("includesub_visible");
            for (DynamicObject user : userList) {
                // Dates are copied only when validity periods are on.
                Date startTime = enableValidateTime ? user.getDate("starttime") : null;
                Date endTime = enableValidateTime ? user.getDate("endtime") : null;
                Long innerKey = user.getLong("user_id_temp");
                Object uu = user.get("user");
                // Nested rows without a user object are not shown.
                if (null == uu) {
                    continue;
                }
                vs.addRow(new Object[]{startTime, endTime, innerKey, ((DynamicObject) uu).get("id")
                        , user.get("number"), user.get("usertypes_hide"), user.get("includesub")});
            }
            ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("userlist_visiable", vs);
            getModel().endInit();
            getView().updateView("userlist_visiable");
        } else {
            //加载左边所选用户下的维度数据
            loadRoleUserDim();
            // User-left branch: the nested dimensions of the focused user are copied to the
            // visible grid.
            getModel().setEntryCurrentRowIndex("userlist", curEntryRow);
            DynamicObjectCollection orgList = getModel().getEntryEntity("orglist");
            //角色没有维度
            if (null == orgList || orgList.size() <= 0) {
                //单组织控制方式时默认填入根组织
                if (PermFormCommonUtil.isSingleOrg(curCtrlType)) {
                    // A user with no dimensions in single-organization mode gets a
                    // root-organization row in both the nested and the visible grid, not including
                    // subordinates.
                    Long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
                    getModel().deleteEntryData("orglist_visiable");
                    int newRowIndexVis = getModel().createNewEntryRow("orglist_visiable");
                    int newRowIndex = getModel().createNewEntryRow("orglist");
                    getModel().setValue("org_id_temp_visiable", rootOrgId, newRowIndexVis);
                    getModel().setValue("org_id_temp", rootOrgId, newRowIndex);
                    getModel().setValue("org_includesuborg", false, newRowIndex);
                    getModel().setValue("includesuborg_visiable", false, newRowIndexVis);
                    getModel().setValue(dimVisibleFieldKey, rootOrgId, newRowIndexVis);
                }
                return;
            }
            if (CollectionUtils.isEmpty(orgList)) {
                return;
            }
            getModel().deleteEntryData("orglist_visiable");
            Set<Long> collect = orgList.stream().map(x -> x.getLong("org_id_temp")).collect(Collectors.toSet());
            // Names come from IsoDimHelper in one lookup for all nested ids.
            Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(new ArrayList<>(collect), curCtrlTypeEntNum);
            if (isOrgDimType && PermCommonUtil.isEnableJustShowAdminCharged()) {
                // 配置参数有开启 且 当前用户是管理员 需在界面显示时将用户没管理权限组织去除
                long currUserId = RequestContext.get().getCurrUserId();
                // removeIf acts on the collection returned by the model, so dimensions outside the
                // administrator's charge are dropped from the focused user's nested data as well
                // as from the display.
                if (AdminUserCache.isAdminUser(currUserId + "")) {
                    HasPermOrgResult adminChargeOrgAndBizUnit = new PermissionServiceImpl().getAdminChargeOrgAndBizUnit(currUserId);
                    if (!adminChargeOrgAndBizUnit.hasAllOrgPerm()) {
                        List<Long> hasPermOrgs = adminChargeOrgAndBizUnit.getHasPermOrgs();
                        orgList.removeIf(k -> !hasPermOrgs.contains(k.getLong("org_id_temp")));
                    }
                }
            }
            getModel().beginInit();
            // Values are appended field by field with addField(key, value) inside the loop;
            // organization rows carry the include flag, other dimensions the entity number.
            TableValueSetter vs = new TableValueSetter();

            for (int index = 0; index < orgList.size(); index++) {
                DynamicObject dynamicObject = orgList.get(index);
                Long innerKey = dynamicObject.getLong("org_id_temp");
                vs.addField("org_id_temp_visiable", innerKey);
                if (isOrgDimType) {
                    boolean includeSubOrg = dynamicObject.getBoolean("org_includesuborg");
                    vs.addField("includesuborg_visiable", includeSubOrg);
                } else {
                    vs.addField("dimentitynum_visible", curCtrlTypeEntNum);
                }
                vs.addField(dimVisibleFieldKey, innerKey);
                //有效期
                if (enableValidateTime) {
                    Date startTime = dynamicObject.getDate("starttime");
                    Date endTime = dynamicObject.getDate("endtime");
                    vs.addField("starttime_visiable", startTime);
                    vs.addField("endtime_visiable", endTime);
                }
                // The name is added only when IsoDimHelper returned a Dim for the id.
                Dim dim = dimMap.get(innerKey);
                if (null != dim) {
                    vs.addField("dim_name_visible", dim.getDimName());
                }
            }

            ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("orglist_visiable", vs);
            getModel().endInit();
            getView().updateView("orglist_visiable");
        }
    }

    //为左边新选中的维度加载其用户数据，多线程加速
    private void loadRoleDimUser() {

        // Loads nested users only for selected dimension rows not yet loaded on this page.
        // Example: selected ["1","2","3"] with loaded {"1"} loads 2 and 3 and then records all
        // three as loaded, so a repeat click reads no data.
        List<String> leftSelDimIdList = getLeftSelDimIds();

        Set<String> loadedDimId = getLoadedDimId();
        List<String> need2SignLoaded = ListUtil.removeAll(leftSelDimIdList, new LinkedList<>(loadedDimId));
        //全部都加载完了
        if (CollectionUtils.isEmpty(need2SignLoaded)) {
            return;
        }

        IDataModel dataModel = getModel();
        EntryGrid eg = (EntryGrid) getControl("orglist");
        int[] rowIndexs = eg.getSelectRows();
        int length = rowIndexs.length;
        // The collection holds references to the model's own rows, so users appended by the worker
        // threads land in the model.
        DynamicObjectCollection dimRows = new DynamicObjectCollection();
        for (int index = 0; index < length; index++) {
            int rowIndex = rowIndexs[index];
            Long dimId = (Long) dataModel.getValue("org_id_temp", rowIndex);
            if (!need2SignLoaded.contains(String.valueOf(dimId))) {
                continue;
            }
            DynamicObject entryRowEntity = dataModel.getEntryRowEntity("orglist", rowIndex);
            if (null != entryRowEntity) {
                dimRows.add(entryRowEntity);
            }
        }

        //构建需要加载的用户数据
        wrapDimRowsMutiTh(dimRows, need2SignLoaded);
        // updateCache makes the model pick up the nested rows appended directly on the row
        // objects.
        dataModel.updateCache();
        // Ids are recorded as loaded after filling, whatever the loaders returned.
        signLoadedDimId(need2SignLoaded);
    }

    //多线程处理
    private void wrapDimRowsMutiTh(DynamicObjectCollection dimRows, List<String> need2SignLoaded) {
        // Fetches role assignments for the given dimension ids, loads the referenced users in one
        // call and appends a nested user row per assignment to each passed dimension row, in
        // batches on the shared pool. Failures are logged and swallowed.
        try {
            boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
            //左边列表勾选的所有ID
            List<String> leftSelDimIds = getLeftSelDimIds();
            HashSet<String> leftSelDimIdSet = new HashSet<>(leftSelDimIds);
            Set<Long> collect = need2SignLoaded.parallelStream().map(Long::valueOf).collect(Collectors.toSet());
            //获取上述维度下分配了该角色的用户
            Map<Long, List<PermUserRole>> orgUserMap = getOrgUserMapMultiTh(collect);
            //用户id
            Set<Long> userIdSet = orgUserMap.values().parallelStream()
                    .flatMap(Collection::stream).map(PermUserRole::getFuserid).collect(Collectors.toSet());
            //用户id-用户
            Map<Object, DynamicObject> userDynMap = UserHelper.getUserDynMap(userIdSet);
            // The batch count for the rows comes from SqlUtil with the value 10.
            int size = dimRows.size();
            int m = SqlUtil.getBatchCount(10, size);
            CountDownLatch countDownLatch = new CountDownLatch(m);
            List<DynamicObject> dimRowList = dimRows.parallelStream().collect(Collectors.toList());
            List<List<DynamicObject>> listAvg = ListUtil.averageAssign(dimRowList, m);
            for (int i = 0; i < listAvg.size(); i++) {
                List<DynamicObject> dimRowSchemes = listAvg.get(i);
                pool.submit(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        try {
                            for (DynamicObject dimRow : dimRowSchemes) {
                                Long dimId = dimRow.getLong("org_id_temp");
                                // Rows passed in are re-checked against the current selection.
                                if (!leftSelDimIdSet.contains(String.valueOf(dimId))) {
                                    continue;
                                }
                                List<PermUserRole> userRoleList = orgUserMap.get(dimId);
                                if (CollectionUtils.isEmpty(userRoleList)) {
                                    continue;
                                }
                                DynamicObjectCollection userRows = dimRow.getDynamicObjectCollection("userlist");
                                for (PermUserRole permUserRole : userRoleList) {
                                    Long userId = permUserRole.getFuserid();
                                    DynamicObject userRow = new DynamicObject(userRows.getDynamicObjectType());
                                    DynamicObject userObj = userDynMap.get(userId);
                                    if (null == userObj) {
                                        continue;
                                    }
                                    userRow.set("user_id_temp", userId);
                                    userRow.set("user", userObj);
                                    userRow.set("number", userObj.getString("number"));
                                    userRow.set("usertypes_hide", UserHelper.getUserTypesStr(userObj));
                                    // Example: an empty or null flag becomes "0" and false; any
                                    // other value, such as "1", becomes true.
                                    String includeSub = kd.bos.util.StringUtils.isEmpty(permUserRole.getFisincludesuborg()) ? "0" : permUserRole.getFisincludesuborg();
                                    boolean includeBool = !"0".equals(includeSub);
                                    userRow.set("includesub", includeBool);
                                    if (enableValidateTime) {
                                        userRow.set("starttime", permUserRole.getFstarttime());
                                        userRow.set("endtime", permUserRole.getFendtime());
                                    }
                                    userRows.add(userRow);
                                }

                            }
                            return null;
                        } catch (Exception e) {
                            logger.error("RoleAssignUserPlugin.wrapDimRowsMutiTh.call error.", e);
                            throw new KDBizException(new ErrorCode("0", "RoleAssignUserPlugin.wrapDimRowsMutiTh.call error."));
                        } finally {
                            if (null != countDownLatch) {
                                countDownLatch.countDown();
                            }
                        }
                    }
                });


            }

            countDownLatch.await();
        } catch (Exception e) {
            logger.error("RoleAssignUserPlugin.wrapDimRowsMutiTh error", e);
        }
    }

    //多线程批量获取维度-用户角色映射
    private Map<Long, List<PermUserRole>> getOrgUserMapMultiTh(Set<Long> dimIdSet) {
        // Splits the dimension ids into batches sized from PermHelperConst.CONST_200, queries each
        // batch's assignments for the current role and entity on the shared pool, and merges the
        // per-batch maps. Any failure is logged and an empty map is returned, in which case the
        // caller appends no users.
        try {
            DynamicObject role = (DynamicObject) getModel().getValue("role_number");
            String roleId = (String) role.getPkValue();

            int size = dimIdSet.size();
            int m = SqlUtil.getBatchCount(PermHelperConst.CONST_200, size);
            CountDownLatch countDownLatch = new CountDownLatch(m);
            List<Future<Map<Long, List<PermUserRole>>>> futureList = new LinkedList<>();
            List<Long> idList = new ArrayList<>(dimIdSet);
            List<List<Long>> listAvg = ListUtil.averageAssign(idList, m);
            for (int i = 0; i < listAvg.size(); i++) {
                List<Long> dimIds = listAvg.get(i);
                Future<Map<Long, List<PermUserRole>>> oneList = pool.submit(new Callable<Map<Long, List<PermUserRole>>>() {
                    @Override
                    public Map<Long, List<PermUserRole>> call() throws Exception {
                        try {
                            return OrgUserHelper.getOrgUserMapByRoleAndDim(roleId, dimIds, curCtrlTypeEntNum);
                        } catch (Exception e) {
                            logger.error("RoleAssignUserPlugin.getOrgUserMapMultiTh.call error.", e);
                            throw new KDBizException(new ErrorCode("0", "RoleAssignUserPlugin.getOrgUserMapMultiTh.call error."));
                        } finally {
                            if (null != countDownLatch) {
                                countDownLatch.countDown();
                            }
                        }
                    }
                });
                futureList.add(oneList);
            }

            countDownLatch.await();
            // Batches hold distinct ids, so putAll does not overwrite one batch's entry with
            // another's.
            Map<Long, List<PermUserRole>> map = new HashMap<>(size);
            for (Future<Map<Long, List<PermUserRole>>> listFuture : futureList) {
                Map<Long, List<PermUserRole>> orgUserMap = listFuture.get();
                map.putAll(orgUserMap);
            }
            return map;
        } catch (Exception e) {
            logger.error("RoleAssignUserPlugin.getOrgUserMapMultiTh error", e);
            return new HashMap<>(1);
        }
    }


    /**
     * User-left counterpart of loadRoleDimUser: loads nested dimensions only for selected users
     * not yet in the loaded set, then records them.
     */
    private void loadRoleUserDim() {

        List<String> leftSelUserIdList = getLeftSelUserIds();

        Set<String> loadedUserId = getLoadedUserId();
        List<String> need2SignLoaded = ListUtil.removeAll(leftSelUserIdList, new LinkedList<>(loadedUserId));
        //全部都加载完了
        if (CollectionUtils.isEmpty(need2SignLoaded)) {
            return;
        }

        IDataModel dataModel = getModel();
        EntryGrid eg = (EntryGrid) getControl("userlist");
        int[] rowIndexs = eg.getSelectRows();
        int length = rowIndexs.length;
        DynamicObjectCollection userRows = new DynamicObjectCollection();
        for (int index = 0; index < length; index++) {
            int rowIndex = rowIndexs[index];
            DynamicObject uu = (DynamicObject) dataModel.getValue("user", rowIndex);
            if (null == uu) {
                continue;
            }
            // Users are matched by id string, the form getLeftSelUserIds returns.
            String userId = uu.getString("id");
            if (!need2SignLoaded.contains(userId)) {
                continue;
            }
            DynamicObject entryRowEntity = dataModel.getEntryRowEntity("userlist", rowIndex);
            if (null != entryRowEntity) {
                userRows.add(entryRowEntity);
            }
        }

        //构建需要加载的维度数据
        wrapUserRowsMutiTh(userRows, need2SignLoaded);
        dataModel.updateCache();
        signLoadedUserId(need2SignLoaded);
    }

    //多线程处理
    private void wrapUserRowsMutiTh(DynamicObjectCollection userRows, List<String> need2SignLoaded) {
        // Fetches role assignments for the given users, loads the referenced dimension objects and
        // appends a nested dimension row per assignment, in batches on the shared pool.
        // Assignments whose object is not found are skipped; failures are logged and swallowed.
        try {
            boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
            //左边列表勾选的所有ID
            List<String> leftSelUserIds = getLeftSelUserIds();
            HashSet<String> leftSelUserIdSet = new HashSet<>(leftSelUserIds);
            Set<Long> collect = need2SignLoaded.parallelStream().map(Long::valueOf).collect(Collectors.toSet());
            //获取上述用户在该角色下分配的维度
            Map<Long, List<PermUserRole>> userOrgMap = getUserOrgMapMultiTh(collect);
            //维度id
            Set<Long> dimIdSet = userOrgMap.values().parallelStream()
                    .flatMap(Collection::stream).map(PermUserRole::getForgid).collect(Collectors.toSet());
            //维度id-数据实体
            Map<Object, DynamicObject> dimMap = CollectionUtils.isEmpty(dimIdSet) ? new HashMap<>(1) : IsoDimHelper.getDimDynMap(new LinkedList<>(dimIdSet), curCtrlTypeEntNum, null);
            // With no assignments the object lookup above is skipped and an empty map is used.
            int size = userRows.size();
            int m = SqlUtil.getBatchCount(10, size);
            CountDownLatch countDownLatch = new CountDownLatch(m);
            List<DynamicObject> userRowList = userRows.parallelStream().collect(Collectors.toList());
            List<List<DynamicObject>> listAvg = ListUtil.averageAssign(userRowList, m);
            for (int i = 0; i < listAvg.size(); i++) {
                List<DynamicObject> userRowSchemes = listAvg.get(i);
                pool.submit(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        try {
                            for (DynamicObject userRow : userRowSchemes) {
                                Long userId = userRow.getDynamicObject("user").getLong("id");
                                if (!leftSelUserIdSet.contains(String.valueOf(userId))) {
                                    continue;
                                }
                                List<PermUserRole> userRoleList = userOrgMap.get(userId);
                                if (CollectionUtils.isEmpty(userRoleList)) {
                                    continue;
                                }
                                DynamicObjectCollection dimRows = userRow.getDynamicObjectCollection("orglist");
                                for (PermUserRole permUserRole : userRoleList) {
                                    Long orgId = permUserRole.getForgid();
                                    DynamicObject dimRow = new DynamicObject(dimRows.getDynamicObjectType());
                                    DynamicObject dimObj = dimMap.get(orgId);
                                    if (null == dimObj) {
                                        continue;
                                    }
                                    dimRow.set("org_id_temp", orgId);
                                    // The include flag is stored as the raw string from the
                                    // assignment here, unlike the user loader, which turns it into
                                    // a boolean.
                                    String includeSub = permUserRole.getFisincludesuborg();
                                    if (isOrgDimType) {
                                        dimRow.set("org_number", dimObj);
                                        dimRow.set("org_includesuborg", includeSub);
                                    } else {
                                        dimRow.set("dimentitynum", curCtrlTypeEntNum);
                                        dimRow.set("dim_num", dimObj);
                                    }
                                    if (enableValidateTime) {
                                        Date fstarttime = permUserRole.getFstarttime();
                                        Date fendtime = permUserRole.getFendtime();
                                        dimRow.set("starttime", fstarttime);
                                        dimRow.set("endtime", fendtime);
                                    }
                                    dimRows.add(dimRow);
                                }
                            }
                            return null;
                        } catch (Exception e) {
                            logger.error("RoleAssignUserPlugin.wrapUserRowsMutiTh.call error.", e);
                            throw new KDBizException(new ErrorCode("0", "RoleAssignUserPlugin.wrapUserRowsMutiTh.call error."));
                        } finally {
                            if (null != countDownLatch) {
                                countDownLatch.countDown();
                            }
                        }
                    }
                });
            }

            countDownLatch.await();
        } catch (Exception e) {
            logger.error("RoleAssignUserPlugin.wrapUserRowsMutiTh error", e);
        }
    }

    //多线程批量获取用户-维度角色映射
    private Map<Long, List<PermUserRole>> getUserOrgMapMultiTh(Set<Long> userIdSet) {
        // User counterpart of getOrgUserMapMultiTh, with the same batching, merge and
        // empty-map-on-failure behavior.
        try {
            DynamicObject role = (DynamicObject) getModel().getValue("role_number");
            String roleId = (String) role.getPkValue();

            int size = userIdSet.size();
            int m = SqlUtil.getBatchCount(PermHelperConst.CONST_200, size);
            CountDownLatch countDownLatch = new CountDownLatch(m);
            List<Future<Map<Long, List<PermUserRole>>>> futureList = new LinkedList<>();
            List<Long> idList = new ArrayList<>(userIdSet);
            List<List<Long>> listAvg = ListUtil.averageAssign(idList, m);
            for (int i = 0; i < listAvg.size(); i++) {
                List<Long> userIds = listAvg.get(i);
                Future<Map<Long, List<PermUserRole>>> oneList = pool.submit(new Callable<Map<Long, List<PermUserRole>>>() {
                    @Override
                    public Map<Long, List<PermUserRole>> call() throws Exception {
                        try {
                            return OrgUserHelper.getUserOrgMapByRoleAndDim(roleId, userIds, curCtrlTypeEntNum);
                        } catch (Exception e) {
                            logger.error("RoleAssignUserPlugin.getUserOrgMapMultiTh.call error.", e);
                            throw new KDBizException(new ErrorCode("0", "RoleAssignUserPlugin.getUserOrgMapMultiTh.call error."));
                        } finally {
                            if (null != countDownLatch) {
                                countDownLatch.countDown();
                            }
                        }
                    }
                });
                futureList.add(oneList);
            }

            countDownLatch.await();
            Map<Long, List<PermUserRole>> map = new HashMap<>(size);
            for (Future<Map<Long, List<PermUserRole>>> listFuture : futureList) {
                Map<Long, List<PermUserRole>> orgUserMap = listFuture.get();
                map.putAll(orgUserMap);
            }
            return map;
        } catch (Exception e) {
            logger.error("RoleAssignUserPlugin.getUserOrgMapMultiTh error", e);
            return new HashMap<>(1);
        }
    }

	// 记录分录转移过已加载过的用户ID，后续不必重复加载
	private void signLoadedUserId(List<String> userIds) {
		// Merges ids into the page-cache set of users whose nested data is loaded; an empty list
		// writes nothing. This key, unlike the dimension one, has no role or page parts.
		if (CollectionUtils.isEmpty(userIds)) {
			return;
		}

		Set<String> collect = new HashSet<>(userIds);
		Set<String> loadedUserId = this.getLoadedUserId();
		collect.addAll(loadedUserId);
		getPageCache().put("loadedUserid", SerializationUtils.toJsonString(collect));
	}

	// 返回已加载的用户ID
	@SuppressWarnings("unchecked")
	public Set<String> getLoadedUserId() {
		// Returns the stored set or a new empty set, never null.
		String loadedStr = getPageCache().get("loadedUserid");
		if (StringUtils.isNotEmpty(loadedStr)) {
			return (Set<String>) SerializationUtils.fromJsonString(loadedStr, Set.class);
		}
		return new HashSet<>(1);
	}

    // 记录分录转移过已加载过的维度ID，后续不必重复加载
    private void signLoadedDimId(List<String> dimIds) {
			// Merges ids into the loaded-dimension set in the page cache, keyed by role,
			// direction, entity number and page id.
			if (CollectionUtils.isEmpty(dimIds)) {
				return;
			}

			Set<String> collect = new HashSet<>(dimIds);
			Set<String> loadedDimId = this.getLoadedDimId();
			collect.addAll(loadedDimId);
			DynamicObject role = (DynamicObject) getModel().getValue("role_number");
			String roleId = (String) role.getPkValue();
			String key = String.format("%s_%s_%s_%s_%s", "loadedDimid", roleId, dimObjInLeft, curCtrlTypeEntNum,
					getPageCache().getPageId());
			getPageCache().put(key, SerializationUtils.toJsonString(collect));
    }

    // 返回已加载的维度ID
    @SuppressWarnings("unchecked")
    private Set<String> getLoadedDimId() {
			// Needs a selected role because the key contains its id.
			DynamicObject role = (DynamicObject) getModel().getValue("role_number");
			String roleId = (String) role.getPkValue();
			String key = String.format("%s_%s_%s_%s_%s", "loadedDimid", roleId, dimObjInLeft, curCtrlTypeEntNum,
					getPageCache().getPageId());
			String loadedStr = getPageCache().get(key);
			if (StringUtils.isNotEmpty(loadedStr)) {
				return (Set<String>) SerializationUtils.fromJsonString(loadedStr, Set.class);

			}
			return new HashSet<>(1);
    }

    /**
     * Builds the same key as signLoadedDimId and clears it through CacheMrg under the
     * user-role-dimension type.
     */
    private void clearLoadedDimIdPageCache() {
			String type = CacheMrg.getType4UserRoleDim();
			DynamicObject role = (DynamicObject) getModel().getValue("role_number");
			String roleId = (String) role.getPkValue();
			String key = String.format("%s_%s_%s_%s_%s", "loadedDimid", roleId, dimObjInLeft, curCtrlTypeEntNum,
					getPageCache().getPageId());
			CacheMrg.clearCache(type, key);
     }

    /**
     * Fills the visible grid with only the objects just picked, used when several master rows are
     * selected. In dimension-left mode the keys are user ids whose objects come from userDynMap;
     * in user-left mode they are dimension ids with names as values. An empty map does nothing.
     */
    @SuppressWarnings("unchecked")
    private void showNewData(Map<Object, String> dimObjInfos, String curFormName,
                             Map<Object, DynamicObject> userDynMap) {
			// 如果没有数据要显示，则不进行操作
			if (CollectionUtils.isEmpty(dimObjInfos)) {
				return;
			}

			IDataModel dataModel = getModel();
			if (dimObjInLeft) {
				// 用户分录!注意此处控件名称！
				dataModel.beginInit();

				dataModel.deleteEntryData("userlist_visiable");
				TableValueSetter vs = new TableValueSetter();
				vs.addField("user_id_temp_visiable");
				vs.addField("user_visiable");
				vs.addField("usertypes");
				vs.addField("number_visible");
				for (Object selUserId : dimObjInfos.keySet()) {
					DynamicObject userObj = userDynMap.get(selUserId);
					// Every key must have an object in userDynMap.
					vs.addRow(new Object[] { selUserId, selUserId, UserHelper.getUserTypesStr(userObj),
							userObj.getString("number") });
				}
				((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("userlist_visiable", vs);

				dataModel.endInit();
				this.getView().updateView("userlist_visiable");
			} else {
				dataModel.beginInit();

				dataModel.deleteEntryData("orglist_visiable");
				TableValueSetter vs = new TableValueSetter();
				vs.addField("org_id_temp_visiable");

				// 如果维度是机构,则直接显示机构和包含下级
				if (isOrgDimType) {
					vs.addField("includesuborg_visiable");
				} else {
					vs.addField("dimentitynum_visible");
					vs.addField("dim_name_visible");
				}
				vs.addField(dimVisibleFieldKey);

				for (Map.Entry<Object, String> entry : dimObjInfos.entrySet()) {
					if (isOrgDimType) {
						// Organization rows start without subordinates; other dimensions show the
						// entity number and the name from the picker.
						vs.addRow(new Object[] { entry.getKey(), false, entry.getKey() });
					} else {
						vs.addRow(new Object[] { entry.getKey(), curCtrlTypeEntNum, entry.getValue(), entry.getKey() });
					}
				}

				((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("orglist_visiable", vs);
				dataModel.endInit();
				this.getView().updateView("orglist_visiable");
			}
    }

    /**
     * 删除多选的用户或者机构
     */
    public void deleteSubEntry(String subEntryName, int[] forDelArray) {
			// Removes nested rows whose id matches any of the given visible rows, under every
			// selected master row. Example: visible rows 0 and 2 hold users 7 and 9 with two
			// dimension rows selected; each loses its nested rows for 7 and 9. Names other than
			// "userlist" and "orglist" do nothing.
			EntryGrid eg = this.getControl(this.mainListName);
			int[] selectRows = eg.getSelectRows();
			List<Long> forDelId = new ArrayList<Long>();
			if (subEntryName.equals("userlist")) {
				for (int index = 0; index < forDelArray.length; index++) {
					// Ids are read from the visible grid before any deletion, since these indexes
					// refer to it.
					Long userId = (Long) this.getModel().getValue("user_id_temp_visiable", forDelArray[index]);
					forDelId.add(userId);
				}
				for (int curIndex = 0; curIndex < selectRows.length; curIndex++) {

					// Each selected master row is made current so the nested list is its own.
					this.getModel().setEntryCurrentRowIndex(this.mainListName, selectRows[curIndex]);
					DynamicObjectCollection userCol = this.getModel().getEntryEntity("userlist");

					List<Integer> delIndexList = new ArrayList<Integer>();
					if (!CollectionUtils.isEmpty(userCol)) {
                        for (DynamicObject row : userCol) {
	    						Long curUserId = row.getLong("user_id_temp");
	    						if (forDelId.contains(curUserId)) {
	    							// indexOf gives the row's position for the batch delete that
	    							// follows.
	    							delIndexList.add(userCol.indexOf(row));
	    						}
	    					}
					}

					int[] delIndexArr = null;
					if (delIndexList != null && delIndexList.size() > 0) {
						delIndexArr = new int[delIndexList.size()];
						for (int i = 0; i < delIndexList.size(); i++) {
							delIndexArr[i] = delIndexList.get(i).intValue();
						}
						this.getModel().deleteEntryRows("userlist", delIndexArr);
					}
				}
			} else if (subEntryName.equals("orglist")) {
				for (int index = 0; index < forDelArray.length; index++) {
					Long dimObjId = (Long) this.getModel().getValue("org_id_temp_visiable", forDelArray[index]);
					forDelId.add(dimObjId);
				}

				for (int curIndex = 0; curIndex < selectRows.length; curIndex++) {
					this.getModel().setEntryCurrentRowIndex(this.mainListName, selectRows[curIndex]);
					DynamicObjectCollection orgCol = this.getModel().getEntryEntity("orglist");

					List<Integer> delIndexList = new ArrayList<Integer>();
					if (!CollectionUtils.isEmpty(orgCol)) {
                        for (DynamicObject row : orgCol) {
	    						Long curOrgId = row.getLong("org_id_temp");
	    						if (forDelId.contains(curOrgId)) {
	    							delIndexList.add(orgCol.indexOf(row));
	    						}
	    					}
					}

					int[] delIndexArr = null;
					if (delIndexList != null && delIndexList.size() > 0) {
						delIndexArr = new int[delIndexList.size()];
						for (int i = 0; i < delIndexList.size(); i++) {
							delIndexArr[i] = delIndexList.get(i).intValue();
						}
						this.getModel().deleteEntryRows("orglist", delIndexArr);
					}
				}
			}
    }

    /**
     * 获取维度类型如：ORG;
     */
    private String getCtrlType() {
			// Resolves the dimension type once per page: a cached value wins, then the edit-status
			// parameter, then the plain parameter, with "DIM_ORG" as the default. A comma list
			// keeps only its first entry, which is mapped through getSuitableDimType before
			// caching.
			String ctrlType = ((String) this.getPageCache().get("FormShowParam_dimension"));
			if (StringUtils.isNotEmpty(ctrlType)) {
				return ctrlType;
			}

			// 优先取编辑状态参数
			ctrlType = ((String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension_edit"));
			if (StringUtils.isEmpty(ctrlType)) {
				ctrlType = ((String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension"));
			}
			if (StringUtils.isEmpty(ctrlType)) {
				// 如果仍然为空，默认设置为机构信息
				ctrlType = "DIM_ORG";
			} else {
				String[] ctrlTyps = ctrlType.split(",");
				// A list of several types is logged as an error but still handled by taking the
				// first.
				if (ctrlTyps != null && ctrlTyps.length > 1) {
					logger.error("其他体系传参不合约定，没有编辑状态，且隔离维度为多个");
				}
				ctrlType = ctrlTyps[0];

				String[] suitableDimType = PermCommonUtil.getSuitableDimType(ctrlType);
				ctrlType = suitableDimType[0];
			}
			this.getPageCache().put("FormShowParam_dimension", ctrlType);
			return ctrlType;
    }

    /**
     * 获取维度类型的实体编号，如：bos_org;
     */
    private String getCtrlTypeEntityNum() {
			// Resolves the entity number: page cache, then the show parameter, then the
			// perm_ctrltype record whose number equals curCtrlType, so curCtrlType must be set
			// first. The result is cached.
			String ctrlTypeEntNum = ((String) this.getPageCache().get("FormShowParam_CtrlType_EntityNum"));
			if (StringUtils.isNotEmpty(ctrlTypeEntNum)) {
				return ctrlTypeEntNum;
			}

			ctrlTypeEntNum = ((String) this.getView().getFormShowParameter()
					.getCustomParam("FormShowParam_CtrlType_EntityNum"));
			if (StringUtils.isNotEmpty(ctrlTypeEntNum)) {
				this.getPageCache().put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);
				return ctrlTypeEntNum;
			}

			DynamicObject curCtrlTypeObj = BusinessDataServiceHelper.loadSingleFromCache(
							"perm_ctrltype", "bizobjectid.id",
							new QFilter[] { new QFilter("number", "=", curCtrlType) });
			ctrlTypeEntNum = curCtrlTypeObj.getString("bizobjectid.id");
			this.getPageCache().put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);
			return ctrlTypeEntNum;
    }

    /**
     * 获取维度类型名称，如：组织维度;
     */
    private String getCtrlTypeName() {
			// Resolves the display name: page cache, then parameter, then the perm_ctrltype record
			// whose bizobjectid equals curCtrlTypeEntNum, which therefore must be resolved first.
			String ctrlTypeName = ((String) this.getPageCache().get("FormShowParam_CtrlType_Name"));
			if (StringUtils.isNotEmpty(ctrlTypeName)) {
				return ctrlTypeName;
			}

			ctrlTypeName = ((String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_CtrlType_Name"));
			if (StringUtils.isNotEmpty(ctrlTypeName)) {
				this.getPageCache().put("FormShowParam_CtrlType_Name", ctrlTypeName);
				return ctrlTypeName;
			}

			DynamicObject curCtryTypeObj = BusinessDataServiceHelper.loadSingleFromCache(
							"perm_ctrltype", "name", new QFilter[] { new QFilter("bizobjectid", "=", curCtrlTypeEntNum) });
			ctrlTypeName = curCtryTypeObj.getLocaleString("name").getLocaleValue();
			this.getPageCache().put("FormShowParam_CtrlType_Name", ctrlTypeName);
			return ctrlTypeName;
    }

    /**
     * 获取机构或者维度实体的字段key
     */
    private String getDimFieldKey() {
			// The organization type uses org_number as the dimension field; every other type uses
			// dim_num.
			String dimObjFieldKey = null;
			if ("DIM_ORG".equals(curCtrlType)) {
				dimObjFieldKey = "org_number";
			} else {
				dimObjFieldKey = "dim_num";
			}
			return dimObjFieldKey;
    }

    /**
     * 获取机构或维度实体的visible字段key
     */
    private String getDimVisibleFieldKey() {
			// Visible-grid counterpart of getDimFieldKey.
			String dimObjFieldKey = null;
			if ("DIM_ORG".equals(curCtrlType)) {
				dimObjFieldKey = "org_number_visiable";
			} else {
				dimObjFieldKey = "dim_num_visible";
			}
			return dimObjFieldKey;
    }

    /**
     * Returns the localized display name of the control-type entity.
     */
    private String getDimEntityName(String dimFieldKey) {
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(this.curCtrlTypeEntNum);
			String entityName = dataEntityType.getDisplayName().getLocaleValue();
			return entityName;
    }

    /**
     * Shows organization columns and hides generic dimension columns for the organization type,
     * and the reverse otherwise; the bulk include buttons also require a non-empty master list.
     */
    private void setDimFieldVisible() {
			// 设置机构或者维度字段的显隐藏
			boolean showOrg = "DIM_ORG".equals(this.curCtrlType);
			if (dimObjInLeft) {
				this.getView().setVisible(showOrg, new String[] { "org_number" });
				this.getView().setVisible(showOrg, new String[] { "org_name" });
				this.getView().setVisible(showOrg, new String[] { "org_includesuborg" });
				this.getView().setVisible(showOrg, new String[] { "includesub_visible" });

				// 如果机构列表清单为空，不展示分配列
				DynamicObjectCollection orgList = getModel().getEntryEntity("orglist");
				boolean orgListEmpty = CollectionUtils.isEmpty(orgList);
				this.getView().setVisible(showOrg && !orgListEmpty, new String[] { "all_include" });
				this.getView().setVisible(showOrg && !orgListEmpty, new String[] { "all_notinclude" });

				this.getView().setVisible(!showOrg, new String[] { "dim_name" });
				this.getView().setVisible(!showOrg, new String[] { "dim_num" });
			} else {
				this.getView().setVisible(showOrg, new String[] { "org_number_visiable" });
				this.getView().setVisible(showOrg, new String[] { "org_name_visiable" });
				this.getView().setVisible(showOrg, new String[] { "includesuborg_visiable" });

				// 如果用户列表清单为空，不展示分配列
				DynamicObjectCollection userList = getModel().getEntryEntity("userlist");
				boolean userListEmpty = CollectionUtils.isEmpty(userList);
				this.getView().setVisible(showOrg && !userListEmpty, new String[] { "all_include" });
				this.getView().setVisible(showOrg && !userListEmpty, new String[] { "all_notinclude" });

				this.getView().setVisible(!showOrg, new String[] { "dim_num_visible" });
				this.getView().setVisible(!showOrg, new String[] { "dim_name_visible" });
			}
    }

    private void showDimObjList(Map<Object, String> dimObjInfos) {
			// 填充机构或者维度
			fillDimObjList(dimObjInfos);
			// In user-left mode the visible grid is refreshed: several selected users show only
			// the picked objects, while one user re-selects and re-clicks the focus row and
			// rebuilds from its nested dimensions.
			if (!dimObjInLeft) {
				// 选中用户集合焦点行，设置机构值:为了显示与所选权限关联的机构
				EntryGrid userList = this.getControl("userlist");
				int focusRow = userList.getEntryState().getFocusRow();
				int[] selectedRows = userList.getEntryState().getSelectedRows();
				if (selectedRows.length > 1) {
					showNewData(dimObjInfos, this.curFormName, null);
				} else {
					userList.selectRows(focusRow);
					userList.entryRowClick(focusRow);
					// 页面展示loading
					this.getView().showLoading(new LocaleString(
							ResManager.loadKDString("正在加载...", "RoleAssignUserPlugin_12", "bos-permission-formplugin", new Object[0])));
					showDataFromSubEntry(focusRow);
					this.getView().hideLoading();
				}
			}
    }

    /**
     * In single-organization mode on the perm_roleorguser form, an empty orglist gets a selected
     * root-organization row before users are added; other cases do nothing.
     */
    private void setDefualtOrgByGalaxyMode() {
			@SuppressWarnings("deprecation")
			boolean singleOrg = PermCommonUtil.isSingleOrg();
			if (singleOrg) {
				if (!"perm_roleorguser".equals(this.curFormName)) {
					return;
				}
				int orgs = this.getModel().getEntryRowCount("orglist");
				if (orgs < 1) {
					int newIndex = this.getModel().createNewEntryRow("orglist");
					this.getModel().setValue("org_number", Long.valueOf(OrgUnitServiceHelper.getRootOrgId()), newIndex);
					selectSubList("orglist", newIndex);
				}
			}
    }

    /**
     * Joins user names (for bos_user objects) or numbers of the map's values with commas; example:
     * three users named a, b and c give "a,b,c". A null map gives an empty string.
     */
    private String getChangeInfo(Map<Object, DynamicObject> map) {
			if (map == null) {
				return "";
			}
			StringBuilder sb = new StringBuilder();
			int i = 0;
			for (DynamicObject obj : map.values()) {
				if (obj.getDataEntityType().getName().equals("bos_user")) {
                    sb.append(obj.getString("name"));
				} else {
					sb.append(obj.getString("number"));
				}
				if (i < map.size() - 1) {
                    sb.append(',');
				}
                i++;
			}
			return sb.toString();
    }

    /**
     * 加载用户角色信息
     */
    private List<Map<String, Object>> loadUserRoleInfo(String roleId) {
			// Reads the user and organization ids assigned to a role for the current entity number
			// with a parameterized query; each row becomes a map with fuserid and forgid.
			List<Map<String, Object>> list = new ArrayList<>(8);
			String sql = "select fuserid, forgid from t_perm_userrole where froleid = ? and fdimtype = ? ";
			Object[] params = { roleId, this.curCtrlTypeEntNum };
			DB.query(DBRoute.base,sql,params, new ResultSetHandler<Void>() {
			 @Override
			 public Void handle(ResultSet rs ) throws Exception {
				Map<String, Object> map = null;
				while (rs.next()) {
					map = new HashMap<>();
					map.put("fuserid", rs.getLong("fuserid"));
					map.put("forgid", rs.getLong("forgid"));
					list.add(map);
				}
                return null;
			 }});
                return list;
    }

    /**
     * 过滤不存在的机构
     */
    private DynamicObject[] filterOrgId(DynamicObject[] arrUserRole) {
			// Keeps only entries whose org_id exists in the control-type entity and, when cached,
			// passes the custom dimension filter. Null or empty input returns an empty array;
			// org_id must parse as a long.
			if (arrUserRole == null || arrUserRole.length == 0) {
				return new DynamicObject[0];
			} else {
				int arrUserRoleLength = arrUserRole.length;
				List<DynamicObject> newList = new ArrayList<>(arrUserRoleLength);
				Set<Long> tempIdList = new HashSet<>(arrUserRoleLength);

				for (int i = 0; i < arrUserRoleLength; i++) {
					DynamicObject tempDObj = arrUserRole[i];
					newList.add(tempDObj);
					String orgId = (String) tempDObj.getString("org_id");
					tempIdList.add(Long.parseLong(orgId));
				}

				List<QFilter> filterList = new ArrayList<>();
				filterList.add(new QFilter("id", "in", tempIdList));

				String dimObjQFilterCache = getPageCache().get("CustomQFilter_DimObjIds");
				if (StringUtils.isNotEmpty(dimObjQFilterCache)) {
					QFilter dimObjQFilter = QFilter.fromSerializedString(dimObjQFilterCache);
					filterList.add(dimObjQFilter);
				}

				DynamicObject[] existArray = BusinessDataServiceHelper.load(this.curCtrlTypeEntNum, "id",
						(QFilter[]) filterList.toArray(new QFilter[filterList.size()]));

				List<DynamicObject> existIds = new ArrayList<>(existArray.length);
                for (DynamicObject existObj : existArray) {
					existIds.add(existObj);
				}

				// 循环当前遍历项目，去比较是否存在
				for (Iterator<DynamicObject> iterator = newList.iterator(); iterator.hasNext();) {
					// Each entry is compared by id string against the loaded ones; unmatched
					// entries are removed.
					DynamicObject curObj = iterator.next();
					String curId = ((String) curObj.getString("org_id"));
					boolean ifFound = false;
					for (Iterator<DynamicObject> iterator2 = existIds.iterator(); iterator2.hasNext();) {
						DynamicObject existObj = iterator2.next();
						String existId = existObj.getString("id");
						if (curId.equals(existId)) {
							ifFound = true;
							break;
						}
					}

					if (!ifFound) {
						iterator.remove();
					}
				}

				DynamicObject[] result = newList.toArray(new DynamicObject[0]);
				return result;
			}
    }

    /**
     * Before add or delete clicks, for administrators on the organization dimension, checks the
     * selected organization rows against those they are in charge of. With several rows selected,
     * the selection is narrowed to the allowed rows, or the click cancelled if none are allowed;
     * with one row the click is cancelled.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
			// 如果不是机构，不进行以下判断
			String itemKey = evt.getItemKey();
			long currUserId = RequestContext.get().getCurrUserId();
			boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
			// Other dimensions and non-administrators pass without a check.
			if (!this.isOrgDimType || !adminUser) {
				return;
			}
			EntryGrid eg;
			if (dimObjInLeft) {
				// 如果机构分录!注意此处控件名称！
				eg = this.getControl("orglist");
			} else {
				eg = this.getControl("orglist_visiable");
			}
			int[] selectRows = eg.getSelectRows();
			String opName = null;
			// Only org_del and, in dimension-left mode, user_new and user_del are checked.
			if ("org_del".equals(itemKey)) {
				opName = ResManager.loadKDString("删除", "RoleAssignUserPlugin_23", "bos-permission-formplugin", new Object[0]);
			}
			if (dimObjInLeft) {
				// 如果用户选择的是新增按钮
				if ("user_new".equals(itemKey)) {
					opName = ResManager.loadKDString("添加用户", "RoleAssignUserPlugin_24", "bos-permission-formplugin", new Object[0]);
				} else if ("user_del".equals(itemKey)) {
					opName = ResManager.loadKDString("删除用户", "RoleAssignUserPlugin_25", "bos-permission-formplugin", new Object[0]);
				}
			}
			if (opName == null) {
				// 如果不是关注的操作，直接返回
				return;
			}
			PermissionServiceImpl permissionServiceImpl = new PermissionServiceImpl();
			int[][] rows = permissionServiceImpl.checkAdminChargeOrgsAndHint(getModel(), getView(), null,
					"org_number", selectRows, currUserId, opName);

			if (rows[1] != null) {
				if (selectRows.length != 1) {
					eg.clearEntryState();
					if (rows[0] != null) {
						// The first allowed row is given as focus.
						eg.selectRows(rows[0], rows[0][0]);
					} else {
						evt.setCancel(true);
					}
				} else {
					evt.setCancel(true);
				}
			}
    }
}
