/*
 * Backs a form that lists the users assigned to one business role and lets an operator add users
 * through a multi-select user picker, remove rows, set validity periods and save. Each edit path
 * (picker selection, row deletion, validity change, robot-row removal) adds the affected user ids
 * to a comma-separated page-cache entry. saveInfo reads that set, save2DB deletes and reinserts
 * only those users' rows in one transaction, and busiAfterSave pushes licenses, clears caches,
 * writes a permission log and empties the set. Moving to the first, previous, next or last role of
 * the parent list goes through ifDataChanged, which asks for confirmation when the model is dirty
 * and resumes in confirmCallBack, while showForm moves a mutex lock from the old role to the new
 * one.
 */
package kd.bos.permission.formplugin;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.model.BizRoleUser;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.helper.PermBusiRoleLogHelper;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogCommonRole;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Holds no per-instance fields; values carried between events live in the form model, the page
 * cache or the role mutex.
 */
public class BizRoleAssignUserPlugin extends AbstractFormPlugin {
	private static Log logger = LogFactory.getLog(BizRoleAssignUserPlugin.class);

	public static final String ENTITYNAME = "perm_userbizrole";

	public static final String TOOLBARMAIN = "maintoolbar";

	public static final String SAVE = "save";

	public static final String PREVIOUS = "previous";

	public static final String NEXT = "next";

	public static final String ICON_FIRST = "icon_first";

	public static final String ICON_PREVIOUS = "icon_prev";

	public static final String ICON_NEXT = "icon_next";

	public static final String ICON_LAST = "icon_last";

	public static final String BIZROLE = "bizrole";

	public static final String USER_ENTRY = "user_entry";

	public static final String USERTOOLBAR = "usertoolbar";

	public static final String USER = "user";
	
	public static final String USERTYPE = "usertype";

	public static final String USERF7 = "userf7";

	/**
	 * Callback ids passed to showConfirm by ifDataChanged and matched again in confirmCallBack to
	 * continue the action the user confirmed.
	 */
	public static final String CALLBCKID_FIRST = "callBackId_doFirst";

	public static final String CALLBCKID_PREVIOUS = "callBackId_doPrevious";

	public static final String CALLBCKID_NEXT = "callBackId_doNext";

	public static final String CALLBCKID_LAST = "callBackId_doLast";

	public static final String CALLBCKID_CLOSE = "callBackId_close";

	public static final String CALLBCKID_BIZROLENUM = "callbckid_bizrolenum";

	public static final String BIZOBJID = "perm_userbizrole";

	/**
	 * Field keys of the entry's start and end time columns, hidden in initialize when validity
	 * periods are off and read by saveInfo when they are on.
	 */
	public static final String STARTTIME = "starttime";

	public static final String ENDTIME = "endtime";

	private static final String SYSTEM_TYPE = "bos-permission-formplugin";

	private static final String PERM_BIZROLE_ENTITY = "perm_busirole";

	/**
	 * Operation key under which showForm, beforeClosed and confirmCallBack acquire or release the
	 * mutex on a perm_busirole record.
	 */
	private static final String OPERKEY_DONOTHING_BIZROLEASSIGNUSER = "donothing_bizroleassignuser";

	/**
	 * Page-cache key of the comma-separated set of user ids changed since the last save; written
	 * by setAddUserList and setDelUserList, read by getChangeUserIdList, removed by
	 * clearChangeUserIdList.
	 */
	private static final String BUSIROLE_PAGE_KEY_CHANGE_USERS = "busirole_page_key_change_users";
	
	/**
	 * Parsed with the yyyy-MM-dd HH:mm:ss pattern in fillUserList and used as the end time of any
	 * row whose end is empty.
	 */
	private static final String ENDTIMECONST = "2999-12-31 23:59:59";

	/**
	 * Runs before data is created: the user-type combo gets its items here, the main toolbar and
	 * the four navigation icons are wired to itemClick and click, and the user toolbar and picker
	 * get their anonymous listeners.
	 */
	@Override
	public void initialize() {
		super.initialize();
		initinitUserTypeMulCombo();
		addItemClickListeners(new String[] {TOOLBARMAIN});
		addClickListeners(new String[] { "icon_first", "icon_prev", "icon_next", "icon_last" });
		addListener();
		// 如果未启用有效期，就隐藏有效日期
		if(!PermCommonUtil.isEnableValidateTime()){
			getView().setVisible(Boolean.FALSE, new String[] {STARTTIME, ENDTIME});
		}
	}
	
	/**
	 * Each navigation icon goes through ifDataChanged, which navigates at once when the model is
	 * clean and otherwise asks first and continues in confirmCallBack.
	 */
	public void click(EventObject evt) {
		super.click(evt);
		Control ctrl = (Control) evt.getSource();
		String key = ctrl.getKey();
		if ("icon_prev".equals(key)) {
			// 上一个
			this.ifDataChanged(CALLBCKID_PREVIOUS);
		} else if ("icon_next".equals(key)) {
			// 下一个
			this.ifDataChanged(CALLBCKID_NEXT);
		} else if ("icon_first".equals(key)) {
			// 第一个
			this.ifDataChanged(CALLBCKID_FIRST);
		} else if ("icon_last".equals(key)) {
			// 最后一个
			this.ifDataChanged(CALLBCKID_LAST);
		}
	}
	

	private void addListener() {
		// Adding users is driven from the entry's own toolbar, so it gets its own listener instead
		// of going through itemClick.
		Toolbar mainToolbar = (Toolbar) getControl(USERTOOLBAR);
		mainToolbar.addItemClickListener(new ItemClickListener() {
            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                if ("adduser".equals(itemKey)) {
                    // Clearing userf7 first makes the picker start empty, so the collection
                    // propertyChanged receives holds only the users picked this time; the null
                    // value itself triggers nothing there, since null is not a
                    // DynamicObjectCollection and userf7 is not a time field.
                    BizRoleAssignUserPlugin.this.getModel().setValue("userf7", null);
                    MulBasedataEdit userF7 = (MulBasedataEdit) BizRoleAssignUserPlugin.this.getView().getControl("userf7");
                    QFilter userF7QFilter = BizRoleAssignUserPlugin.this.getUserF7QFilter();
                    // Limits the picker to enabled, not forbidden, non-robot users other than id 1
                    // before opening it with click().
                    userF7.setQFilter(userF7QFilter);
                    userF7.click();
                }
            }
        });
		MulBasedataEdit userF7 = (MulBasedataEdit)this.getView().getControl(USERF7);
		// Shapes the picker's list each time it opens: adds custom parameters, excludes users
		// already present, and applies an optional id restriction taken from the page cache.
		userF7.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent evt) {
				if (PermissionServiceHelper.isAdminUser(Long.parseLong(RequestContext.get().getUserId()))) {
					evt.getFormShowParameter().setCustomParam("isOrgBaseAdmin", true);//根据此参数控制数据权限
				}
				evt.getFormShowParameter().setCustomParam("externalUserType", "all");//根据此参数控制显示外部用户
				// Builds the exclusion list with the current user first, then every user already
				// in the entry. Example: current user 10 and entry rows for users 20 and 30 give
				// the filter id not in (10, 20, 30), so no user can be picked twice and the
				// operator never appears.
				List<Long> userList = new ArrayList<Long>(10);
		        userList.add(Long.parseLong(RequestContext.get().getUserId()));
		        int rowCount = getModel().getEntryRowCount(USER_ENTRY);
		        DynamicObjectCollection entryEntity = (DynamicObjectCollection)getModel().getEntryEntity(USER_ENTRY);
		        for (int i = 0; i < rowCount; i++) {
		            DynamicObject user = ((DynamicObject)entryEntity.get(i)).getDynamicObject(USER);
		            if (null != user) {
		                Long userId = Long.valueOf(user.getLong("id"));
		                userList.add(userId);
		            }
		        }                            
		        evt.getCustomQFilters().add(new QFilter("id", "not in", userList));
		        
		        // 没有默认的管理员用户的情况下，控制必须是管理员用户范围内的用户
		        List<QFilter> qList = new ArrayList<QFilter>(10);
		        String userQFilterCache = getPageCache().get("CustomQFilter_UserIds");
			    // A serialized QFilter under CustomQFilter_UserIds takes priority: it becomes the
			    // list filter and the method returns, so CustomFilter_UserIds is consulted only
			    // when the first key is absent or empty.
			    if (StringUtils.isNotEmpty(userQFilterCache)) {
		        	QFilter userQFilter = QFilter.fromSerializedString(userQFilterCache);
		        	qList.add(userQFilter);
		        	((ListShowParameter)evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList, null));
			        return ;
			    }
				String customUserIds = getPageCache().get("CustomFilter_UserIds");
			    if (StringUtils.isNotEmpty(customUserIds)) {
			    	// The cached JSON list is read element by element through toString before
			    	// Long.parseLong, so it may hold strings or numbers; a non-numeric element
			    	// throws NumberFormatException.
			    	List<String> strUserIdList = (List<String>)SerializationUtils.fromJsonString(customUserIds, List.class);
			    	List<Long> userIdList = new ArrayList<Long>(2000);
			        for (Object strUserId : strUserIdList) {
			        	userIdList.add(Long.parseLong(strUserId.toString()));
			        }
			        qList.add(new QFilter("id", "in", userIdList));
		        	((ListShowParameter)evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList, null));
			    	
			    }
			}
		});
	}

	/**
	 * Sets up a newly opened page: the page panel is hidden when the parent view has no billlistap
	 * list, the role id from the show parameter goes into the bizrole field, previous and next are
	 * hidden unless FromList was passed, and then the role's user type and stored assignments are
	 * loaded.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		BillList billList = (BillList) getView().getParentView().getControl("billlistap");
		if (billList == null) {
			getView().setVisible(false, new String[]{"pagepanel"});
		}
		// The custom parameter must be a Long; showForm stores it with Long.valueOf, so navigation
		// keeps this cast valid.
		Long bizRoleId = (Long) this.getView().getFormShowParameter().getCustomParam("id");
		this.getModel().setValue(BIZROLE, bizRoleId);
		String isFromList = (String) this.getView().getFormShowParameter().getCustomParam("FromList");
		if (StringUtils.isEmpty(isFromList)) {
			getView().setVisible(Boolean.FALSE, new String[] { NEXT, PREVIOUS });
		}

		loadBizRoleUserType(bizRoleId);
		loadAssignedUser(bizRoleId);
	}

	/**
	 * Only the deleteentry operation is handled. For admins outside special-user mode, when
	 * checkAdminChargeUsersAndHint reports rows in rows[1], a single selected row cancels the
	 * delete; with several, the selection is replaced by rows[0], or the delete is cancelled when
	 * rows[0] is null.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		String operateKey = ((FormOperate) args.getSource()).getOperateKey();
		if("deleteentry".equals(operateKey)) {
			long currUserId = RequestContext.get().getCurrUserId();                
            boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
            if (adminUser && !"true".equals(this.getView().getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser"))) {
            	EntryGrid userEg = (EntryGrid)getControl("user_entry");
            	int[] selectRows = userEg.getSelectRows();
            	String opName = ResManager.loadKDString("删除", "BizRoleAssignUserPlugin_0", "bos-permission-formplugin");
            	int[][] rows = new PermissionServiceImpl().checkAdminChargeUsersAndHint(getModel(), getView(), null, USER, selectRows, currUserId, opName);
            	if (rows[1] != null) {
            		if (selectRows.length == 1) {
            			//选择了一个非授权范围内的人员，则显示提示后直接退出，不显示“是/否”的询问框
            			args.setCancel(true);
            			return;
            		}
            		// The selection is cleared before re-selecting rows[0], so rows outside it
            		// drop out of the delete; rows[0][0] is passed as the focused row.
            		userEg.clearEntryState();
            		if (rows[0]== null) {
            			args.setCancel(true);
            			return;
            		}
            		//选择了多个人员，则显示提示，并静默删除可以删除的，取消删除不能删除的
	                userEg.selectRows(rows[0], rows[0][0]);
            	}
            }
            	
            	// Every user still in the entry, not only the selected ones, is flagged as
            	// changed. Saving deletes each flagged user's stored row and reinserts only users
            	// still present, so flagged users that survive the delete are rewritten with their
            	// current dates and the removed ones end up deleted.
            	DynamicObjectCollection entryEntity = getModel().getEntryEntity(USER_ENTRY);
    			Set<Long> delUserIdSet = entryEntity.stream().map(x -> x.getLong("user_id")).collect(Collectors.toSet());
    			setDelUserList(delUserIdSet);
		}
	}
	


	/**
	 * Combines four conditions with and(): id not 1, enable true, isforbidden "0" and usertype not
	 * "6".
	 */
	private QFilter getUserF7QFilter() {
        QFilter staffFilter = new QFilter("id", "!=", Long.valueOf(1L));
        QFilter enableFilter = new QFilter("enable", "=", Boolean.valueOf(true));
        QFilter forbiddenFilter = new QFilter("isforbidden", "=", "0");
        // 排除机器人用户
        QFilter excludeRobotFilter = new QFilter("usertype", "!=", "6");

        staffFilter = staffFilter.and(enableFilter).and(forbiddenFilter).and(excludeRobotFilter);
        return staffFilter;
    }
	
	//获取当前登录用户能够分配人负责的人员Id范围
	private QFilter getAdminChargeUserQFilter() {
		// Returns null, meaning no restriction, for a super admin, when the scope covers all
		// users, or when the id list is null. An empty id list yields an id-in-null filter that
		// the comment says matches no one; any other list yields id in that list.
		QFilter adminChargeUserQFilter =null;
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		//是否超级管理员
		boolean isSuperAdmin = PermissionServiceHelper.isAdminUser(userId, "10");
    	if (isSuperAdmin) {
    		return null;
    	}
		UserScopeResult userScopeResult =PermissionServiceHelper.getAdminChargeUser(userId);
		if(!userScopeResult.isAllUser()) {
			List<Long> adminChargeUserIds = userScopeResult.getUserIDs();
			if (adminChargeUserIds != null) {
				if (adminChargeUserIds.size() == 0) {
					//主体超级管理员已经分配过，但是没有配置负责的范围，就不能给任何人员找到本业务角色
					adminChargeUserQFilter = new QFilter("id","in",null);
				}else {
					adminChargeUserQFilter = new QFilter("id","in",adminChargeUserIds);
				}
			}
		}

		return adminChargeUserQFilter;
	}
	
	//加载业务角色用户类型
	private void loadBizRoleUserType(Long bizRoleId){
		// Any exception while loading or reading the role is logged and turned into a message, so
		// a missing role does not stop afterCreateNewData from going on to loadAssignedUser.
		DynamicObject bizrole = null;
		try{
			bizrole = BusinessDataServiceHelper.loadSingle(bizRoleId, "perm_bizrole", "usertype");
			this.getModel().setValue(USERTYPE, bizrole.get(USERTYPE));
		}catch(Exception e){
			logger.error("查询ID为"+bizRoleId+"业务角色失败",e);
			this.getView().showMessage(ResManager.loadKDString("当前业务角色已被删除，请重新选择", "BizRoleAssignUserPlugin_1", SYSTEM_TYPE));
		}
	}
	
	/**
	 * Rebuilds the entry from t_perm_userbizrole for the given role. The start and end columns are
	 * selected only when validity periods are enabled, and each result row becomes an Object[] of
	 * length 3 (id, start, end) or 1 (id); fillUserList uses that length to decide whether stored
	 * dates apply.
	 */
	private void loadAssignedUser(Long bizRoleId) {
		this.getModel().deleteEntryData(USER_ENTRY);
		final boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        StringBuilder sql = new StringBuilder("select fid, fbizroleid, fuserid");
        if(enableValidateTime) {
        	sql.append(",fstarttime,fendtime ");
        }
		sql.append(" from t_perm_userbizrole where fbizroleid = ? ");
		Object[] params = {bizRoleId};
		DB.query(DBRoute.permission, sql.toString(), params, new ResultSetHandler<String>() {
			@Override
			public String handle(ResultSet rs) throws SQLException {
				int size = 64;
				List<Object[]> userIdList = new ArrayList<>(size);
				Long userId = null;
				Date startTime = null, endTime = null;
				while (rs.next()) {
					userId = rs.getLong("fuserid");
					if(enableValidateTime) {
						String startTimeStr = rs.getString("fstarttime");
						String endTimeStr = rs.getString("fendtime");
						// Only the first 19 characters are parsed, matching the yyyy-MM-dd
						// HH:mm:ss pattern, so a trailing fractional-second part in the stored
						// string is dropped; an empty or null column gives a null date.
						startTime = StringUtils.isEmpty(startTimeStr)? null : DateUtil.toDate(startTimeStr.substring(0,19), "yyyy-MM-dd HH:mm:ss");
						endTime = StringUtils.isEmpty(endTimeStr)? null : DateUtil.toDate(endTimeStr.substring(0,19), "yyyy-MM-dd HH:mm:ss");
						userIdList.add(new Object[] {userId, startTime, endTime});
					}else {
						userIdList.add(new Object[] {userId});
					}
				}
				// The entry is cleared again inside the handler right before filling, so the grid
				// holds exactly the rows of this query.
				BizRoleAssignUserPlugin.this.getModel().deleteEntryData(USER_ENTRY);
				BizRoleAssignUserPlugin.this.fillUserList(userIdList);
				return null;
			}
		});
		// Rows loaded from storage are not edits; resetting the dirty flag keeps ifDataChanged
		// from prompting when the user navigates away without changing anything.
		this.getModel().setDataChanged(false);
	}

	/**
	 * Fills the usertype combo from enabled bos_usertype records, using each record's id as both
	 * item id and value; when none are found the combo keeps its existing items.
	 */
	private void initinitUserTypeMulCombo() {
		QFilter enableFilter = new QFilter("enable", "=", Boolean.valueOf(true));
		QFilter[] filters = { enableFilter };
		// ispreset与number为了排序使用，使其按照预置优先排在前面
		DynamicObjectCollection typeList = QueryServiceHelper.query("bos_usertype", "id,name", filters,
				"ispreset desc,number");
		if (typeList == null || typeList.size() == 0) {
			return;
		}
		ComboEdit userTypeField = (ComboEdit)getControl(USERTYPE);
		List<ComboItem> propertyItems = new ArrayList<ComboItem>(typeList.size());
		for (DynamicObject obj : typeList) {
			ComboItem comboItem = new ComboItem();
			comboItem.setId(obj.getString("id"));
			comboItem.setValue(obj.getString("id"));
			comboItem.setCaption(new LocaleString(obj.getString("name")));
			propertyItems.add(comboItem);
		}
		userTypeField.setComboItems(propertyItems);
	}

	/**
	 * Handles the main toolbar: save runs saveInfo directly, while previous and next go through
	 * the dirty-data check like the navigation icons.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			case SAVE:
				this.saveInfo();
				break;
			case PREVIOUS:
				this.ifDataChanged(CALLBCKID_PREVIOUS);
				break;
			case NEXT:
				this.ifDataChanged(CALLBCKID_NEXT);
				break;

			default:
				break;
		}
	}
	// 业务角色分配用户日志
	private void busiRoleAssignUser2PermLog(String op, String opbtn, Long opItemId, String opItemNumber, String opItemName, String diffContent) {
		// Writes one permission log record through BDLogHelper with the operation, the target role
		// and the compressed change content. Any exception is logged and swallowed, so a logging
		// failure never reaches saveInfo after the data is committed.
		try {
			String formNum = getModel().getDataEntityType().getName();
			String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
			// The app id from the show parameter wins when present and decides the cloud id, while
			// app_id in the record always uses the app resolved from the form number.
			String appId = StringUtils.isEmpty(getView().getFormShowParameter().getAppId()) ? appIdByFormNum : getView().getFormShowParameter().getAppId();
			
			String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
			Map<String, Object> map = new HashMap<>();
			map.put("number", PermLogUtil.getPermLogFnumber());
			PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("busi_role_assignuser");
			// 业务类型id
			map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
			// 业务类型desc
			map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
			map.put("cloud_id", cloudId);
			map.put("app_id", appIdByFormNum);
			// 表单标识
			map.put("form_identity", formNum);
			// 操作类型
			map.put("op", op);
			// 操作按钮名称
			map.put("opbtn", opbtn);
			map.put("interface_method", "kd.bos.permission.formplugin.BizRoleAssignUserPlugin.busiRoleAssignUser2PermLog");
			// 操作项目
			map.put("op_item_id", opItemId);
			// 编码
			map.put("op_item_number", opItemNumber);
			// 名称
			map.put("op_item_name", opItemName);
			// 变更内容
			map.put("diff_content", diffContent);
			List<Map<String, Object>> list = new ArrayList<>();
			list.add(map);
			BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
			BDLogHelper.addBDLog(info);
		} catch(Exception e) {
			logger.error("BizRoleAssignUserPlugin.busiRoleAssignUser2PermLog error, opItemNumber:{}", opItemNumber, e);
		}
	}
	

	// 下一张
	private void doNext() {
		// Moves to the next role within the current page of the parent list. The page's primary
		// keys are compared as strings with the current role id; on the last row a message with
		// the page index is shown instead. If the current role is not on the page, indexOf gives
		// -1 and the first row is opened.
		IFormView fv = getView();
		BillList billList = (BillList) fv.getParentView().getControl("billlistap");
		AbstractGrid.GridState state = billList.getEntryState();
		int currentPageIndex = state.getCurrentPageIndex();
		ListSelectedRowCollection listAllRow = billList.getCurrentListAllRowCollection();
		Object[] pkValues = listAllRow.toArray();
		List<String> pkList = new ArrayList<String>();
		if (pkValues != null && pkValues.length > 0) {
			for (int i = 0; i < pkValues.length; i++) {
				pkList.add(pkValues[i].toString());
			}
		}
		DynamicObject curBizRole = (DynamicObject) this.getModel().getValue(BIZROLE);
		Object currPkValue = curBizRole.get("id");
		String strCurrPkValue = currPkValue.toString();

		if (StringUtils.isNotEmpty(strCurrPkValue) && pkList != null && pkList.size() > 0) {
			int index = pkList.indexOf(strCurrPkValue);
			if (index == pkList.size() - 1) {
				String nextPk1 = String
						.format(
								ResManager.loadKDString("当前表单已是第%s页末张", "BizRoleAssignUserPlugin_2",
										"bos-permission-formplugin"),
								currentPageIndex);
				fv.showMessage(nextPk1);
				return;
			}
			Object nextPk = pkList.get(index + 1);
			String strNextPk = nextPk.toString();
			if (StringUtils.isNotEmpty(strNextPk)) {
				this.showForm(strNextPk);
			}
		}
	}

	// 上一张
	private void doPrevious() {
		// Mirror of doNext: on the first row of the page it shows the page-start message,
		// otherwise it opens the row before the current one.
		IFormView fv = getView();
		BillList billList = (BillList) fv.getParentView().getControl("billlistap");
		AbstractGrid.GridState state = billList.getEntryState();
		int currentPageIndex = state.getCurrentPageIndex();
		ListSelectedRowCollection listAllRow = billList.getCurrentListAllRowCollection();
		Object[] pkValues = listAllRow.toArray();
		List<String> pkList = new ArrayList<String>();
		if (pkValues != null && pkValues.length > 0) {
			for (int i = 0; i < pkValues.length; i++) {
				pkList.add(pkValues[i].toString());
			}
		}
		DynamicObject curBizRole = (DynamicObject) this.getModel().getValue(BIZROLE);
		Object currPkValue = curBizRole.get("id");
		String strCurrPkValue = currPkValue.toString();

		if (StringUtils.isNotEmpty(strCurrPkValue) && pkList != null && pkList.size() > 0) {
			int index = pkList.indexOf(strCurrPkValue);
			if (index == 0) {
				String previousPk1 = String
						.format(
								ResManager.loadKDString("当前表单已是第%s页首张", "BizRoleAssignUserPlugin_3",
										"bos-permission-formplugin"),
								currentPageIndex);
				fv.showMessage(previousPk1);
				return;
			}
			Object previousPk = pkList.get(index - 1);
			String strPreviousPk = previousPk.toString();
			if (StringUtils.isNotEmpty(strPreviousPk)) {
				this.showForm(strPreviousPk);
			}
		}
	}

	/**
	 * Opens another role in the same tab. The page id's first dash-separated segment is the role
	 * id, so page id "5-x" with target 7 becomes "7-x", and an already open page with that id is
	 * brought forward instead. Otherwise the current show parameter is reused, the old role's
	 * mutex is released first when this page was in edit status, and the new page opens in edit
	 * status only if the new role's mutex is obtained, else in view status.
	 */
	public void showForm(String bizRoleId) {
		FormShowParameter param = getView().getFormShowParameter();
		String pageId = getView().getPageId();
		String[] pageIdSplit = pageId.split("-");
		String oldBizRoleId = pageIdSplit[0];
		pageIdSplit[0] = bizRoleId;
		String newPageId = String.join("-", pageIdSplit);
		IFormView newFv = getView().getView(newPageId);
		if (newFv != null) {
			PermCommonUtil.redirectToExistedPage(newPageId,getView());
		} else {
			param.getOpenStyle().setShowType(ShowType.InCurrentForm);
			param.setCustomParam("id", Long.valueOf(bizRoleId));
			param.setPageId(newPageId);
			StringBuilder sbErrorInfo = new StringBuilder();
			if (getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
				MutexHelper.release(PERM_BIZROLE_ENTITY, OPERKEY_DONOTHING_BIZROLEASSIGNUSER, oldBizRoleId);
			}
			if (MutexHelper.require(PERM_BIZROLE_ENTITY, bizRoleId, OPERKEY_DONOTHING_BIZROLEASSIGNUSER,
					sbErrorInfo)) {
				getView().setStatus(OperationStatus.EDIT);
			} else
				getView().setStatus(OperationStatus.VIEW);
			getView().showForm(param);
		}
	}

	/**
	 * Reacts to two kinds of change, reading only the first entry of the change set: a new picker
	 * selection in userf7, whose users are appended to the entry and flagged as changed, and an
	 * edit of a row's start or end time.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		DynamicObjectCollection doc = null;
		Object newValue = e.getChangeSet()[0].getNewValue();
		Object oldValue = e.getChangeSet()[0].getOldValue();
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		String name = e.getProperty().getName();
		if (newValue instanceof DynamicObjectCollection) {
			doc = (DynamicObjectCollection) newValue;
			if ((doc == null) || (doc.size() == 0)) {
				return;
			}
			if (USERF7.equals(name)) {
				List<Object[]> userList = new ArrayList<Object[]>(10);
				for (int i = 0; i < doc.size(); i++) {
					DynamicObject user = (DynamicObject) doc.get(i);
					// Items of the multi-basedata collection hold the picked user's id under
					// fbasedataid_id.
					long userId = user.getLong("fbasedataid_id");
					userList.add(new Object[] { userId });
				}
				// fillUserList may remove users outside the admin's charged scope from userList in
				// place, so only the users actually appended are flagged as changed on the next
				// line.
				fillUserList(userList);
				setAddUserList(userList.stream().map(x -> Long.parseLong(String.valueOf(x[0]))).collect(Collectors.toSet()));
				this.getModel().setDataChanged(true);
			}
		} else if (STARTTIME.equals(name) || ENDTIME.equals(name)) {
			// The skip flag marks the change event caused by the revert below; it is consumed
			// once, so the revert is neither checked nor reverted again.
			if(getPageCache().get("skip") != null) {
				getPageCache().remove("skip");
				return;
			}
			long currUserId = RequestContext.get().getCurrUserId();
			boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
			boolean setCancel = false;
			// For admins outside special-user mode the selected rows are checked; when rows[1] is
			// reported, the edited cell is set back to its old value and nothing is flagged.
			if(adminUser && !"true".equals(this.getView().getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser"))) {
				EntryGrid userEg = (EntryGrid)getControl("user_entry");
				int[][] rows = new PermissionServiceImpl().checkAdminChargeUsersAndHint(getModel(), getView(), null, USER, userEg.getSelectRows(), currUserId, ResManager.loadKDString("设置有效期", "BizRoleAssignUserPlugin_4", SYSTEM_TYPE));
				if(rows[1] != null) {
					setCancel = true;
				}
			}
			if(setCancel) {
				getPageCache().put("skip", "true");
				getModel().setValue(name, oldValue, rowIndex);
				return;
			}
			// The edited row's user is flagged so that saving rewrites that user's stored row with
			// the new dates.
			DynamicObject user = (DynamicObject) this.getModel().getValue(USER, rowIndex);
			Set<Long> idSet = new HashSet<>(1);
			idSet.add(user.getLong("id"));
			setAddUserList(idSet);
		}
	}

	/**
	 * Appends rows to the user entry in one batch. When the just-show-admin-charged option is on
	 * and the current user is an admin whose scope is not all users, ids outside the scope are
	 * first removed from the caller's list. An empty list returns before any model change.
	 */
	private void fillUserList(List<Object[]> userList) {
		if (CollectionUtils.isEmpty(userList)) {
			return;
		}
		// 仅显示管理员负责范围内的用户
		if(PermCommonUtil.isEnableJustShowAdminCharged()) {
			long currUserId = RequestContext.get().getCurrUserId();
	        if (AdminUserCache.isAdminUser( currUserId + "")) {
	        	UserScopeResult adminChargeUser = new PermissionServiceImpl().getAdminChargeUser(currUserId, false);
	        	if (!adminChargeUser.isAllUser()) {
	        		List<Long> chargeUserList = adminChargeUser.getUserIDs();
	        		//超级管理员没有负责人员范围时，业务角色分配用户清空，userList没有数据，程序不报错也会正常执行 
	        		userList.removeIf(k -> !chargeUserList.contains(k[0]));
	        	}
	        }
		}
		
		// Rows are created between beginInit and endInit, and the grid is refreshed once with
		// updateView afterwards.
		final boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
		this.getModel().beginInit();
		final TableValueSetter vs = new TableValueSetter(new String[] { "user", STARTTIME, ENDTIME });
		//默认时间范围
		Date endTimeDefault = DateUtil.toDate(ENDTIMECONST, "yyyy-MM-dd HH:mm:ss");
		for(Object[] objects : userList) {
            // A 3-element row keeps its stored start and end, with a null end replaced by the
            // default; a 1-element row, or any row when validity periods are off, gets a null
            // start and the default end. Example: {20, null, null} becomes user 20, no start, end
            // ENDTIMECONST.
            if (objects.length > 1 && enableValidateTime) {
            	vs.addRow(new Object[] { objects[0], objects[1], (null == objects[2] ? endTimeDefault : objects[2])} );
            }
            else {
            	vs.addRow(new Object[] { objects[0], null, endTimeDefault} );
            }
		}
		((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("user_entry", vs);
		this.getModel().endInit();
		this.getView().updateView("user_entry");
	}
	/**
	 * 存各个页面中页签被删除的用户id
	 * key： busirole_page_key_change_users
	 * value： 以逗号分隔的用户ID
	 */
	private void setDelUserList(Set<Long> userIds) {
		// Adds the given ids to the change set under BUSIROLE_PAGE_KEY_CHANGE_USERS; an empty or
		// null set changes nothing.
		if (CollectionUtils.isEmpty(userIds)) {
			return;
		}
		String changeUsers = getPageCache().get(BUSIROLE_PAGE_KEY_CHANGE_USERS);
		if (StringUtils.isEmpty(changeUsers)) {
			String userIdsStr = userIds.stream().map(String::valueOf).collect(Collectors.joining(","));
			getPageCache().put(BUSIROLE_PAGE_KEY_CHANGE_USERS, userIdsStr);
		} else {
			// Merging through a Set removes duplicates: stored "1,2" plus {2,3} becomes the ids 1,
			// 2 and 3, in whatever order the set yields.
			Set<Long> changeUserIdSet = Arrays.asList(changeUsers.split(",")).stream().map(s -> Long.parseLong(s.trim())).collect(Collectors.toSet());
			changeUserIdSet.addAll(userIds);
			String userIdsStr = changeUserIdSet.stream().map(String::valueOf).collect(Collectors.joining(","));
			getPageCache().put(BUSIROLE_PAGE_KEY_CHANGE_USERS, userIdsStr);
		}
	}
	/**
	 * 存各个页面中页签新增/修改的用户id
	 * key： busirole_page_key_change_users
	 * value： 以逗号分隔的用户ID
	 */
	private void setAddUserList(Set<Long> userIds) {
		// Same merge as setDelUserList; both feed one shared set, since saving treats added,
		// edited and removed users alike.
		if (CollectionUtils.isEmpty(userIds)) {
			return;
		}
		String changeUsers = getPageCache().get(BUSIROLE_PAGE_KEY_CHANGE_USERS);
		if (StringUtils.isEmpty(changeUsers)) {
			String userIdsStr = userIds.stream().map(String::valueOf).collect(Collectors.joining(","));
			getPageCache().put(BUSIROLE_PAGE_KEY_CHANGE_USERS, userIdsStr);
		} else {
			Set<Long> changeUserIdSet = Arrays.asList(changeUsers.split(",")).stream().map(s -> Long.parseLong(s.trim())).collect(Collectors.toSet());
			changeUserIdSet.addAll(userIds);
			String userIdsStr = changeUserIdSet.stream().map(String::valueOf).collect(Collectors.joining(","));
			getPageCache().put(BUSIROLE_PAGE_KEY_CHANGE_USERS, userIdsStr);
		}
	}
	/**
	 * 获取页签中修改过的用户id
	 */
	private List<Long> getChangeUserIdList() {
		// Parses the change set into a list without duplicates, or returns an empty list when
		// nothing has been flagged since the last successful save.
		String changeUserIdSet = getPageCache().get(BUSIROLE_PAGE_KEY_CHANGE_USERS);
		if (StringUtils.isEmpty(changeUserIdSet)) {
			return new ArrayList<Long>(1);
		}
		Set<Long> changeUserSet = Arrays.asList(changeUserIdSet.split(",")).stream().map(s -> Long.parseLong(s.trim())).collect(Collectors.toSet());
		return new ArrayList<Long>(changeUserSet);
	}
	/**
	 * 清空
	 */
	private void clearChangeUserIdList() {
		// Called only from busiAfterSave, so a save that fails in save2DB keeps the flagged ids
		// for the next attempt.
		getPageCache().remove(BUSIROLE_PAGE_KEY_CHANGE_USERS);
	}

	/**
	 * Saves only flagged users. For each entry row whose user is in the change set it validates
	 * and builds a BizRoleUser; a robot user or a start after end stops the whole save before
	 * anything is written. The role's assignments are read before and after save2DB, and the two
	 * snapshots give the removed and added lists handed to busiAfterSave together with the enabled
	 * users that need licenses.
	 */
	private void saveInfo() {
		try {
			DynamicObject bizRole = (DynamicObject) this.getModel().getValue(BIZROLE);
			Long bizRoleId = bizRole.getLong("id");
			final boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
			// 机器人用户需特殊处理，不可通过业务角色授权
			List<Long> allRobotIds = PermCommonUtil.getRobotIds();
			
			DynamicObjectCollection userEntry = this.getModel().getEntryEntity("user_entry");
			int userSize = userEntry.size();
			List<Long> changeUserIdList = getChangeUserIdList();// 发生改变的用户ID列表
			List<Long> userListForLic = new ArrayList<Long>(userSize);
			List<BizRoleUser> changeList = new ArrayList<BizRoleUser>(userSize);
			BizRoleUser bru = null;
			Date startTime = null, endTime = null;
			for (int i = 0; i < userSize; i++) {
				DynamicObject userInfo = (DynamicObject) userEntry.get(i);
				DynamicObject user = (DynamicObject) userInfo.get("user");//用户分录项信息
				{
					if(null == user)
						continue;
					
					long userId = user.getLong("id");
					if (changeUserIdList.contains(userId)) {
						// A robot user in the change set opens a confirm whose robotUser callback
						// can remove such rows; returning here means no row of this save is
						// written.
						if(allRobotIds.contains(userId)) {
							ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("robotUser", this);
							this.getView().showConfirm(ResManager.loadKDString("“机器人用户”不可通过“业务角色”进行授权，是否删除？", "BizRoleAssignUserPlugin_5", "bos-permission-formplugin"), MessageBoxOptions.OKCancel, confirmCallBacks);
							return;
						}
	
						// Only checked when both dates are set; when validity periods are off,
						// startTime and endTime keep their initial null and rows are saved without
						// dates.
						if (enableValidateTime){
							startTime = (Date) userInfo.get(STARTTIME);
							endTime = (Date) userInfo.get(ENDTIME);
							if(null != startTime && null != endTime && startTime.after(endTime)) {
								this.getView().showErrorNotification(ResManager.loadKDString("存在不合法的权限分配有效期。", "BizRoleAssignUserPlugin_6",
										"bos-permission-formplugin"));
								return;
							}
						}
						
						bru = new BizRoleUser(null, bizRoleId, userId, startTime, endTime);
						changeList.add(bru);
						
						// Disabled users are still saved but get no license push.
						if(user.getBoolean("enable")) {//用户启用状态才需要下发授权信息
							userListForLic.add(Long.valueOf(user.getLong("id")));
						}
					}
				}
			}
			// Reading the stored set on both sides of the write gives the difference in storage,
			// independent of what the entry shows.
			Set<BizRoleUser> pre = PermBusiRoleHelper.getBizRoleUserSet(bizRoleId);
			this.save2DB(bizRoleId, changeUserIdList, changeList);
			Set<BizRoleUser> after = PermBusiRoleHelper.getBizRoleUserSet(bizRoleId);
			// 计算保存前后的差异
			List<BizRoleUser> preList = new LinkedList<>(pre);
			List<BizRoleUser> afterList = new LinkedList<>(after);
			List<BizRoleUser> delList = ListUtil.removeAll(preList, afterList);// 已删除列表
			List<BizRoleUser> addList = ListUtil.removeAll(afterList, preList);// 新增列表
			this.busiAfterSave(bizRoleId, userListForLic, delList, addList, changeUserIdList);
		} catch (Exception e) {
			logger.error("BizRoleAssignUserPlugin.saveInfo error", e);
			showFailTips(e);
		}
	}

	/**
	 * Post-save steps in order: optional change-notice cache clearing, license push for enabled
	 * users, a full permission cache clear, the optional permission log, and finally clearing the
	 * change set and the dirty flag. An exception from the license push or from building the log
	 * payload reaches saveInfo and shows the failure tip although the rows are already committed.
	 */
	private void busiAfterSave(Long bizRoleId, List<Long> userListForLic, List<BizRoleUser> delList, List<BizRoleUser> addList, List<Long> changeUserIdList) throws Exception {
		// 权限变更通知
        if(PermCommonUtil.isEnableAuthorityChangeNotice() ){
            // Each changed user's cached form rights are cancelled; then the data-rule entities of
            // the role's enabled common roles (getEnable "1") are collected and those users'
            // cached data rights for the entities are cancelled too. Failures here are only
            // logged.
            Set<Long> changedUserIdSet = new HashSet<>(changeUserIdList);
            if(!CollectionUtils.isEmpty(changedUserIdSet)){
    			try {
                    List<Long> userIds = new ArrayList<Long>(changedUserIdSet);
                    FormConfigFactory.cancelShowFormRights(userIds);
                    String langStr = RequestContext.get().getLang().toString();
                    List<LogCommonRole> commonRoleList = PermBusiRoleLogHelper.getCommonRoleList(bizRoleId, langStr);
                    if(!CollectionUtils.isEmpty(commonRoleList)){
                        Set<String> newDRAppEntityAllSet=new HashSet<>(1);
                        List<LogCommonRole> collect = commonRoleList.stream().filter(LogCommonRole1 -> "1".equals(LogCommonRole1.getEnable())).collect(Collectors.toList());
                        for (LogCommonRole logCommonRole : collect) {
                            LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(logCommonRole.getRoleId(), langStr);
                            Set<String> newDRAppEntitySet = newDataRule.getNewDRAppEntitySet();
                            newDRAppEntityAllSet.addAll(newDRAppEntitySet);
                        }
                        if(! CollectionUtils.isEmpty(newDRAppEntityAllSet)){
                            List<Map<String, String>> newDRAppEntityList = newDRAppEntityAllSet.stream().map(x -> {
                                // Each entity key has the form app|entity and is split at the
                                // first bar into a single-entry map, so "a|b|c" becomes a mapped
                                // to "b|c".
                                String[] split = x.split("\\|", 2);
                                Map<String, String> map1 = new HashMap<>(2);
                                map1.put(split[0], split[1]);
                                return map1;
                            }).collect(Collectors.toList());
                            FormConfigFactory.cancelShowFormDataRights(userIds,newDRAppEntityList);
                        }
                    }
                } catch (Exception e) {
                    logger.error("[clearDynamicCache]清除领域缓存异常",e);
                }
            }
        }
		// 下发许可授权
		Map<String, List<String>> appEntity = PermCommonUtil.getAppEntityByBizRole(bizRoleId);
		// Licenses are pushed only when the role maps to at least one app entity and at least one
		// enabled changed user exists.
		if (!CollectionUtils.isEmpty(appEntity) && !CollectionUtils.isEmpty(userListForLic)) {
			LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(userListForLic, appEntity);
		}
		
		PermissionServiceHelper.clearAllCache();
		// 记录日志
		if (PermCommonUtil.isEnablePermLog() && (!CollectionUtils.isEmpty(delList) || !CollectionUtils.isEmpty(addList))) {
			DynamicObject bizRole = (DynamicObject)this.getModel().getValue(BIZROLE);
			String bizRoleName = bizRole.getString("name");
			String bizRoleNumber = bizRole.getString("number");
			// 保存
            String opbtn = ConstantsHelper.getSave();
			Map<String, Object> logMap = new HashMap<>(2);
            logMap.put("del", delList);
            logMap.put("add", addList);
            logMap.put("langStr", RequestContext.get().getLang().name());
            // The diff content is the JSON of the removed and added assignments plus the language
            // name, compressed by StrUtil.compress.
            busiRoleAssignUser2PermLog("save", opbtn, bizRoleId, bizRoleNumber, bizRoleName, StrUtil.compress(new ObjectMapper().writeValueAsString(logMap)));
		}
		// 成功
		clearChangeUserIdList();
		getModel().setDataChanged(false);
		showSuccessTips();
	}

	private void showSuccessTips() {
		this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BizRoleAssignUserPlugin_7",
				"bos-permission-formplugin"), 3000);
	}

	private void showFailTips(Exception e) {
		this.getView().showErrorNotification(
				ResManager.loadKDString("保存失败。", "BizRoleAssignUserPlugin_8", "bos-permission-formplugin")
						+ e.getMessage());
	}

	/**
	 * Replaces the stored rows of every changed user in one required transaction: all rows of the
	 * role for the changed ids are deleted, then one row per BizRoleUser in changeList is
	 * inserted. A flagged user no longer in the entry is only deleted, which is how removals reach
	 * storage.
	 */
	private void save2DB(final Long bizRoleId, final List<Long> changeUserIdList, final List<BizRoleUser> changeList) {
		try (TXHandle txHandle = TX.required()) {
			try {
				if (!CollectionUtils.isEmpty(changeUserIdList)) {
				    List<String> changeUserIds = changeUserIdList.stream().map(String::valueOf).collect(Collectors.toList());
				    String changeUserIdStr = String.join(",", changeUserIds);
				    // The IN list is joined from Long values; the role id is the only bound
				    // parameter.
				    DB.execute(DBRoute.basedata, "delete from t_perm_userbizrole where fbizroleid=? and fuserid in (" + changeUserIdStr + ")", new Object[] {bizRoleId});
				}
			    if (!CollectionUtils.isEmpty(changeList)) {
			    	int size = changeList.size();
			    	// New ids are generated in one call and written back into each BizRoleUser
			    	// with setFid as well as into the insert parameters.
			    	long[] newFids = DB.genLongIds("t_perm_userbizrole", size);
			    	List<Object[]> paramList = new ArrayList<Object[]>(size);
			    	BizRoleUser bur = null;
			    	for (int i=0; i<size; i++) {
			    		bur = changeList.get(i);
			    		bur.setFid(newFids[i]);
			    		paramList.add(new Object[] {newFids[i], bur.getFuserid(), bur.getFbizroleid(), bur.getFstarttime(), bur.getFendtime()});
			    	}
				    String sql = "insert into t_perm_userbizrole (fid, fuserid, fbizroleid, fstarttime, fendtime) values(?, ?, ?, ?, ?)";
					// 分批插入
					int m = SqlUtil.getBatchCount(999, size);
					List<List<Object[]>> mainListAvg = ListUtil.averageAssign(paramList, m);
					for (int i = 0; i < mainListAvg.size(); i++) {
						int finalI = i;
						DB.executeBatch(DBRoute.basedata, sql, mainListAvg.get(finalI));
					}
		        }
			} catch (Exception e) {
				// Any failure marks the transaction for rollback, so the delete is undone too, and
				// is rethrown as a KDBizException that saveInfo turns into the failure tip.
				txHandle.markRollback();
				logger.error("BizRoleAssignUserPlugin.save2DB error", e);
				throw new KDBizException(new ErrorCode("0", e.getMessage()));
			}
		}
	}

	/**
	 * Returns true when the model is dirty and a Yes/No confirm with the message for the callback
	 * id was opened; the action then continues in confirmCallBack. When clean it performs the four
	 * navigation actions at once and returns false; for the close and role-number ids nothing
	 * happens here and false lets the caller proceed.
	 */
	public boolean ifDataChanged(String callBackId) {
		String info = "";
		if (callBackId.equals(CALLBCKID_PREVIOUS)) {
			info = ResManager.loadKDString("数据已经改变，是否继续查看上一个业务角色？", "BizRoleAssignUserPlugin_9",
					"bos-permission-formplugin");
		} else if (callBackId.equals(CALLBCKID_NEXT)) {
			info = ResManager.loadKDString("数据已经改变，是否继续查看下一个业务角色？", "BizRoleAssignUserPlugin_10",
					"bos-permission-formplugin");
		} else if (callBackId.equals(CALLBCKID_FIRST)) {
			info = ResManager.loadKDString("数据已经改变，是否继续查看第一个业务角色？", "BizRoleAssignUserPlugin_11",
					"bos-permission-formplugin");
		} else if (callBackId.equals(CALLBCKID_LAST)) {
			info = ResManager.loadKDString("数据已经改变，是否继续查看最后一个业务角色？", "BizRoleAssignUserPlugin_12",
					"bos-permission-formplugin");
		}else if (callBackId.equals(CALLBCKID_CLOSE)) {
			info = ResManager.loadKDString("数据已经改变，是否继续退出？", "BizRoleAssignUserPlugin_13",
					"bos-permission-formplugin");
		}else if (callBackId.equals(CALLBCKID_BIZROLENUM)) {
			info = ResManager.loadKDString("数据已经改变，是否继续切换角色？", "BizRoleAssignUserPlugin_14",
					"bos-permission-formplugin");
		} 

		boolean ifDataChanged = this.getModel().getDataChanged();
		if (ifDataChanged) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(callBackId, this);
			this.getView().showConfirm(info, MessageBoxOptions.YesNo, confirmCallBacks);
			return true;
		} else {
			if (callBackId.equals(CALLBCKID_PREVIOUS)) {
				this.doPrevious();
			} else if (callBackId.equals(CALLBCKID_NEXT)) {
				this.doNext();
			}else if (callBackId.equals(CALLBCKID_FIRST)) {
				this.doFirst();
			}else if (callBackId.equals(CALLBCKID_LAST)) {
				this.doLast();
			}
		}
		return false;
	}

	// 最后一个
	private void doLast() {
		// Jumps to the last role of the current page; when already on it, the page-end message is
		// shown instead.
		IFormView fv = getView();
		BillList billList = (BillList) fv.getParentView().getControl("billlistap");
		AbstractGrid.GridState state = billList.getEntryState();
		int currentPageIndex = state.getCurrentPageIndex();
		ListSelectedRowCollection listAllRow = billList.getCurrentListAllRowCollection();
		Object[] pkValues = listAllRow.toArray();
		List<String> pkList = new ArrayList<String>();
		if (pkValues != null && pkValues.length > 0) {
			for (int i = 0; i < pkValues.length; i++) {
				pkList.add(pkValues[i].toString());
			}
		}
		DynamicObject curBizRole = (DynamicObject) this.getModel().getValue(BIZROLE);
		Object currPkValue = curBizRole.get("id");
		String strCurrPkValue = currPkValue.toString();

		if (StringUtils.isNotEmpty(strCurrPkValue) && pkList != null && pkList.size() > 0) {
			int index = pkList.indexOf(strCurrPkValue);
			if (index == pkList.size() - 1) {
				String nextPk1 = String
						.format(
								ResManager.loadKDString("当前表单已是第%s页末张", "BizRoleAssignUserPlugin_2",
										"bos-permission-formplugin"),
								currentPageIndex);
				fv.showMessage(nextPk1);
				return;
			}
			Object lastPk = pkList.get(pkList.size() - 1);
			String strLastPk = lastPk.toString();
			if (StringUtils.isNotEmpty(strLastPk)) {
				this.showForm(strLastPk);
			}
		}
	}

	// 第一个
	private void doFirst() {
		// Jumps to the first role of the current page; when already on it, the page-start message
		// is shown instead.
		IFormView fv = getView();
		BillList billList = (BillList) fv.getParentView().getControl("billlistap");
		AbstractGrid.GridState state = billList.getEntryState();
		int currentPageIndex = state.getCurrentPageIndex();
		ListSelectedRowCollection listAllRow = billList.getCurrentListAllRowCollection();
		Object[] pkValues = listAllRow.toArray();
		List<String> pkList = new ArrayList<String>();
		if (pkValues != null && pkValues.length > 0) {
			for (int i = 0; i < pkValues.length; i++) {
				pkList.add(pkValues[i].toString());
			}
		}
		DynamicObject curBizRole = (DynamicObject) this.getModel().getValue(BIZROLE);
		Object currPkValue = curBizRole.get("id");
		String strCurrPkValue = currPkValue.toString();

		if (StringUtils.isNotEmpty(strCurrPkValue) && pkList != null && pkList.size() > 0) {
			int index = pkList.indexOf(strCurrPkValue);
			if (index == 0) {
				String previousPk1 = String
						.format(
								ResManager.loadKDString("当前表单已是第%s页首张", "BizRoleAssignUserPlugin_3",
										"bos-permission-formplugin"),
								currentPageIndex);
				fv.showMessage(previousPk1);
				return;
			}
			Object firstPk = pkList.get(0);
			String strFirstPk = firstPk.toString();
			if (StringUtils.isNotEmpty(strFirstPk)) {
				this.showForm(strFirstPk);
			}
		}
	}

	/**
	 * A pending confirm cancels this close; the Yes branch in confirmCallBack later releases the
	 * mutex and closes the form. Without unsaved changes the close proceeds here.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		if (this.ifDataChanged(CALLBCKID_CLOSE)) {
			e.setCancel(true);
			return;
		}
		// The role id is the page id's first segment, the same convention showForm uses when
		// building page ids.
		String bizroleId = this.getView().getPageId().split("-")[0];
		// The mutex is released when the form was opened in EDIT status and the close goes on.
		if (getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
			MutexHelper.release(PERM_BIZROLE_ENTITY, OPERKEY_DONOTHING_BIZROLEASSIGNUSER, bizroleId);
		}
	}

	/**
	 * Resumes the action a confirm was opened for; each branch acts only on a Yes result, so any
	 * other answer leaves the page as it is.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		String callBackId = evt.getCallBackId();
		if (callBackId.equals(CALLBCKID_CLOSE)) {
			if (evt.getResult() == MessageBoxResult.Yes) {
				if (getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
					MutexHelper.release(PERM_BIZROLE_ENTITY, OPERKEY_DONOTHING_BIZROLEASSIGNUSER, this.getView().getPageId().split("-")[0]);
				}
				PermFormCommonUtil.closeClientForm(getView());
			}
		} else if (callBackId.equals(CALLBCKID_PREVIOUS)) {
			if (evt.getResult() == MessageBoxResult.Yes) {
				this.doPrevious();
			}
		} else if (callBackId.equals(CALLBCKID_NEXT)) {
			if (evt.getResult() == MessageBoxResult.Yes) {
				this.doNext();
			}
		} else if (callBackId.equals(CALLBCKID_FIRST)) {
			if (evt.getResult() == MessageBoxResult.Yes) {
				this.doFirst();
			}
		}else if (callBackId.equals(CALLBCKID_LAST)) {
			if (evt.getResult() == MessageBoxResult.Yes) {
				this.doLast();
			}
		} else if ("robotUser".equals(callBackId)) {//是否删除机器人用户
			if (evt.getResult() == MessageBoxResult.Yes) {
				this.delRobotUser();
			}
		}

	}

	/**
	 * Removes every entry row whose user is a robot, flags the remaining entry users and asks the
	 * user to save again. The robot ids are already in the change set, since saveInfo only stops
	 * on flagged robots, so the next save deletes their stored rows without reinserting them.
	 */
	private void delRobotUser() {
		//机器人用户需特殊处理，不可通过业务角色授权
		List<Long> allRobotIds = PermCommonUtil.getRobotIds();
		DynamicObjectCollection userEntry = this.getModel().getEntryEntity(USER_ENTRY);
		int size = userEntry.size();
		ArrayList<Integer> robotRow = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			DynamicObject userInfo = (DynamicObject) userEntry.get(i);
			DynamicObject user = (DynamicObject) userInfo.get("user");
			{
				if(null == user)
					continue;
				long userId = user.getLong("id");
				if(allRobotIds.contains(userId)) {
					robotRow.add(i);
				}
			}
		}
		int delCount = robotRow.size();
		int[] delInt = new int[delCount];
		for(int i = delCount - 1; i >= 0; i --) { // 走倒序
			delInt[i] = robotRow.get(i);
		}
		this.getModel().deleteEntryRows(USER_ENTRY, delInt);
		Set<Long> delUserIdSet = userEntry.stream().map(x -> x.getLong("user_id")).collect(Collectors.toSet());
		setDelUserList(delUserIdSet);
		this.getView().showTipNotification(ResManager.loadKDString("已替您删除了机器人用户，请确认后保存。",
				"BizRoleAssignUserPlugin_15", SYSTEM_TYPE));
	}
	

    /**
     * 查询当前业务角色关联的用户业务角色信息
     */
    private DynamicObject[] loadUserBizRoleInfo(Long bizRoleId) {
        // 根据业务角色查询对应的业务角色数据
        QFilter[] arrQf = { new QFilter("bizrole", "=", bizRoleId) };
        StringBuilder sbSelectedField = new StringBuilder("user");
        String selectedField = sbSelectedField.toString();
        // Loads the perm_userbizrole records whose bizrole equals the given role, selecting only
        // the user field.
        DynamicObject[] userBizRoleCollection = (DynamicObject[])BusinessDataServiceHelper.load("perm_userbizrole",
                selectedField, arrQf);
        return userBizRoleCollection;
    }
    
    /**
	 * 计算新/旧差异
	 */
    private String calcDiff(Long bizRoled, DynamicObject[] oldUserBizRoleData) {
    	
    	// 查询新的用户业务角色对象
      	DynamicObject[] newUserBizRoleData = loadUserBizRoleInfo(bizRoled);
      		
      	// Compares the user ids of the old and new records, skipping null and 0 ids, to collect
      	// removed and added ids, then formats both counts and number lists into one localized
      	// summary.
      	int delUserCount = 0;
      	int newUserCount = 0;
      		
      	String delUserInfo = "";
      	String newUserInfo = "";
      		
      	Set<Long> delUserIds = new HashSet<>();
      	Set<Long> newUserIds = new HashSet<>();
      	// Nested loops find old ids with no match among the new ones, so the cost grows with the
      	// product of the two record counts; the loop at 1132 does the reverse for added ids.
      	for(DynamicObject oldObj : oldUserBizRoleData) {
	   		// 旧的用户ID
	   		Long oldUserId = oldObj.getLong("user_id");
		   	if((oldUserId == null) || oldUserId.equals(0L)) {
		   		continue;
		   	}
		   		
		   	boolean ifFound = false;
		   	for(DynamicObject newObj : newUserBizRoleData) {
		   		Long newUserId = newObj.getLong("user_id");
		   		if((newUserId == null) || newUserId.equals(0L)) {
		   			continue;
		   		}
		   		if(oldUserId.equals(newUserId)) {
		   			ifFound = true;
		   			break;
		   		}
		   	}
		    if(!ifFound) {
		   		delUserIds.add(oldUserId);
		   	}
		}
      		
      	for(DynamicObject newObj : newUserBizRoleData) {
       		Long newUserId = newObj.getLong("user_id");
       		if((newUserId == null) || newUserId.equals(0L)) {
       			continue;
       		}
       		boolean ifFound = false;
       		for(DynamicObject oldObj : oldUserBizRoleData) {
       			Long oldUserId = oldObj.getLong("user_id");
       			if((oldUserId == null) || oldUserId.equals(0L)) {
       				continue;
       			}
       			if(oldUserId.equals(newUserId)) {
       				ifFound = true;
       				break;
       			}
       		}
       		if(!ifFound) {
       			newUserIds.add(newUserId);
       		}
       	}
       		
       	delUserCount = delUserIds.size();
       	newUserCount = newUserIds.size();
       		
       	Map<Object, DynamicObject> delUserMap = null;
       	if(delUserCount > 0) {
       		delUserMap = BusinessDataServiceHelper.loadFromCache(delUserIds.toArray(new String[delUserCount]),
       				"perm_role");
       	}
       		
       	Map<Object, DynamicObject> newUserMap = null;
       	if(newUserCount > 0) {
       		newUserMap = BusinessDataServiceHelper.loadFromCache(newUserIds.toArray(new String[newUserCount]),
       				"perm_role");
       	}
       		
       	delUserInfo = getChangeInfo(delUserMap);
       	newUserInfo = getChangeInfo(newUserMap);
       		
       	String resultInfo = ResManager.loadKDString("删除业务角色：%1$s个；新增业务角色：%2$s个；删除业务角色：[%3$s]；新增业务角色：[%4$s]", 
       			"BizRoleAssignUserPlugin_16", "bos-permission-formplugin", delUserCount, newUserCount, delUserInfo, newUserInfo);
       	return resultInfo;
    }
    
    /**
     * Joins the number field of each value with commas and no trailing comma, so three values give
     * "a,b,c"; a null map gives an empty string.
     */
    private String getChangeInfo(Map<Object, DynamicObject> map) {
      	if(map == null) {
      		return "";
      	}
      	StringBuilder sb = new StringBuilder();
      	int i = 0;
      	for (DynamicObject obj : map.values()) {
      		sb.append(obj.getString("number"));
      		if (i < map.size() - 1)
      			sb.append(',');
      		i++;
      	}
      	return sb.toString();
    }
        
    /**
     * Runs before the form opens: special-user mode skips all checks, a non-empty
     * formShowParm_show_unableInfo cancels with that text, and otherwise only super users or
     * admins may open it.
     */
    public void preOpenForm(PreOpenFormEventArgs e) {
    	String showFormSpecial = (String)e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
    	if("true".equals(showFormSpecial)) {
    		return;
    	}
    	String unableShowInfo = (String)e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
		if(StringUtils.isNotEmpty(unableShowInfo)){
			e.setCancel(true);
			e.setCancelMessage(unableShowInfo);   
			return;
		}
		
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		if (!PermissionServiceHelper.isSuperUser(userId)
				&& !PermissionServiceHelper.isAdminUser(userId.longValue())) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("当前用户不是全功能用户，也不是管理员，不能使用此功能", "BizRoleAssignUserPlugin_17",
					"bos-permission-formplugin"));
			return;
		} 
    }
}
