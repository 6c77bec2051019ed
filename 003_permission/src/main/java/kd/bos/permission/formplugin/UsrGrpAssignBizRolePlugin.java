/*
 * Lets a user edit which business roles are assigned to one user group, and saves only the roles
 * that were touched. On open, the group's current assignments are loaded from perm_usrgrpbusirole
 * into the bizrole_entry grid. Adding roles through the list picker, or deleting grid rows,
 * records the affected role ids as a comma-separated string in the page cache. On save, the rows
 * for just those ids are deleted and re-inserted in one transaction. The before and after
 * assignment sets are then diffed for an optional permission log, users of the group get licenses
 * for what newly added roles reach, and the cache entry is removed. Closing in edit status
 * releases the group's assignbizrole mutex.
 */
package kd.bos.permission.formplugin;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.BizRoleInfo;
import kd.bos.permission.cache.BizRoleService;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.model.BizRoleUg;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.service.UserGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 
 * kd.bos.permission.formplugin.UsrGrpAssignBizRolePlugin<br>
 * 用户组分配业务角色<br>
 * 
 */
public class UsrGrpAssignBizRolePlugin extends AbstractFormPlugin {

	private static Log logger = LogFactory.getLog(UsrGrpAssignBizRolePlugin.class);
	
	/**
	 * 页面插件，toolbar标识
	 */
	public static final String TOOLBARMAIN = "maintoolbar";
	
	/**
	 * 页面插件，业务角色区toolbar
	 */
	public static final String BIZROLETOOLBAR = "bizroletoolbar";
	
	/**
	 * 页面插件，业务角色列表
	 */
	public static final String BIZROLE_ENTRY = "bizrole_entry";
	
	/**
	 * 页面插件，业务角色新增按钮
	 */
	public static final String ADD_BIZROLE = "add_bizrole";
	
	/**
	 * 页面插件，业务角色列表项
	 */
	public static final String BIZROLE = "bizrole";
	
	/**
	 * 新增业务角色弹出页回调标识
	 */
	private static final String CLSCALLBCKID_ADDBIZROLE = "CloseCallBackId_addBizRole";
	
	/**
	 * 页面插件，保存按钮项
	 */
	public static final String BARITEM_SAVE = "baritem_save";
	
	/**
	 * 变更的业务角色id集合在页面缓存中的key
	 */
	private static final String UG_PAGE_KEY_CHANGE_BUSIROLES = "ug_page_key_change_busiroles";
	
	/**
	 * 用户组分配业务角色，业务角色列表中删除时的操作标识
	 */
	private static final String OP_DELETEENTRY = "deleteentry";
	
	/**
	 * Resource project passed to every ResManager.loadKDString call in this class, so the success
	 * and failure texts resolve under it.
	 */
	private static final String SYSTEM_TYPE = "bos-permission-formplugin";
	
	/**
	 * Wires three entry points: main toolbar clicks go to itemClick, the role toolbar's add button
	 * opens a perm_busirole list whose close returns to closedCallBack under
	 * CLSCALLBCKID_ADDBIZROLE, and the bizrole field's F7 gets the same filter through
	 * remainBizRoleId.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		IFormView currentView = this.getView();
		this.addItemClickListeners(new String[] { TOOLBARMAIN });

		Toolbar bizroletoolbar = (Toolbar) this.getControl(BIZROLETOOLBAR);
		bizroletoolbar.addItemClickListener(new ItemClickListener(){

			@Override
			public void itemClick(ItemClickEvent evt) {
				String itemKey = evt.getItemKey();
				// 点击了新增业务角色
				if (ADD_BIZROLE.equals(itemKey)) {
					ListShowParameter lsp = ShowFormHelper.createShowListForm("perm_busirole", true);
					lsp.setCloseCallBack(new CloseCallBack(UsrGrpAssignBizRolePlugin.this, CLSCALLBCKID_ADDBIZROLE));
					// The filter must be added before showForm, so the picker excludes disabled
					// roles and roles already in the grid.
					remainBizRoleId(lsp);
					currentView.showForm(lsp);
				}
			}
			
		});
		
		BasedataEdit bde = (BasedataEdit) this.getControl(BIZROLE);
		bde.addBeforeF7SelectListener(e1 -> {
			// f7单击事件，过滤已存在的业务角色
			ListShowParameter lsp = (ListShowParameter) e1.getFormShowParameter();
			remainBizRoleId(lsp);
		});
		
	}
	
	/**
	 * Fills the form for the group passed as the custom param "usrgrpid", which must be a Long or
	 * the cast fails. Rows loaded here are not recorded as changed, so saving without edits writes
	 * nothing to the database.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		
		FormShowParameter fsp = this.getView().getFormShowParameter();
		Long usrGrpId = (Long) fsp.getCustomParam("usrgrpid");
		getModel().setValue("usrgrp", usrGrpId);
		
		DynamicObjectCollection bizroleObjs = QueryServiceHelper.query(
			"perm_usrgrpbusirole", 
			"bizrole", 
			new QFilter[] {new QFilter("usergroup", "=", usrGrpId)}
		);
		
		// One id per assignment row; a group with no assignments yields an empty list, which
		// fillBizRoleList ignores.
		List<Long> bizRoleList = new ArrayList<Long>(bizroleObjs.size());
		for (DynamicObject bizroleObj : bizroleObjs) {
			bizRoleList.add(bizroleObj.getLong("bizrole"));
		}
		
		this.fillBizRoleList(bizRoleList);
		
	}
	
	/**
	 * Of the main toolbar items, only the save item is handled here.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if (BARITEM_SAVE.equals(itemKey)) {
			this.save();
		}
	}
	
	/**
	 * Persists only the role ids recorded since the last successful save. The grid itself is not
	 * compared with the database; the id set in the page cache decides what is rewritten.
	 */
	private void save() {
		IFormView view = this.getView();
		try {
			// 获取用户组
			DynamicObject usrGrp = (DynamicObject)this.getModel().getValue("usrgrp");
			Long usrGrpId = (Long)usrGrp.getPkValue();
			
			// 获取可能变化的业务角色id
			Set<Long> mayChangedBusiRoleIdSet = this.getMayChangedBusiRoleSet();
			// With nothing recorded as changed, success is shown without touching the database,
			// the log or licenses.
			if (CollectionUtils.isEmpty(mayChangedBusiRoleIdSet)) {
				view.showSuccessNotification(ResManager.loadKDString("保存成功。", "UsrGrpAssignBizRolePlugin_0", SYSTEM_TYPE));
				return;
			}
			
			// 持久化前预先获取一下，用于后面的日志diff记录
			Set<BizRoleUg> pre = PermBusiRoleHelper.getBizRoleUgSet(null, usrGrpId);
			
			// 持久化
			this.save2DB(usrGrpId, mayChangedBusiRoleIdSet);

			// 持久化到db之后得到的数据，和之前的diff结果为db变更结果
			Set<BizRoleUg> after = PermBusiRoleHelper.getBizRoleUgSet(null, usrGrpId);
			// 计算diff
			List<BizRoleUg> preList = new LinkedList<>(pre);
			// Example diff: before {A,B}, after {B,C} gives delList [A] and addList [C]. Deleting
			// and then re-adding the same role leaves both lists empty.
			List<BizRoleUg> afterList = new LinkedList<>(after);
			List<BizRoleUg> delList = ListUtil.removeAll(preList, afterList);
			List<BizRoleUg> addList = ListUtil.removeAll(afterList, preList);
			
			// 记录日志
			if (PermCommonUtil.isEnablePermLog()
					&& !(CollectionUtils.isEmpty(delList) && CollectionUtils.isEmpty(addList))) {
				String uGName = (String) usrGrp.getString("name");
				String uGNumber = (String) usrGrp.getString("number");
				String opbtn = ConstantsHelper.getSave();
				Map<String, Object> logMap = new HashMap<>(2); 
				logMap.put("del", delList);
				logMap.put("add", addList);
				logMap.put("langStr", RequestContext.get().getLang().name());
				// The del/add lists and the request language are serialized to JSON with Jackson
				// and compressed into the diff content.
				ugAssignBusiRole2PermLog(BARITEM_SAVE, opbtn, usrGrpId, uGNumber, uGName,
						StrUtil.compress(new ObjectMapper().writeValueAsString(logMap)));
			}
			// 单据保存成功后，只需要对新增的业务角色赋予使用公共角色的许可
			addUserLicGroup(usrGrpId, addList);
			
			// 清理业务角色id缓存
			this.clearChangeBusiRoleSet();
			
			// The permission caches are cleared after every real save, so reads made after it see
			// the new assignments.
			PermissionServiceHelper.clearAllCache();
			
			view.showSuccessNotification(ResManager.loadKDString("保存成功。", "UsrGrpAssignBizRolePlugin_0", SYSTEM_TYPE));
		}
		catch (Exception e) {
			logger.error("UsrGrpAssignBizRolePlugin error.", e);
			view.showErrorNotification(String.format(ResManager.loadKDString("保存失败：%s", "UsrGrpAssignBizRolePlugin_1", SYSTEM_TYPE), e.getMessage()));
		}
	}
	
	/**
	 * 用户组分配业务角色后，给对应的用户赋予使用公共角色对应功能的许可，使他可以使用相关的功能
	 * @param usrGrpId 用户组ID
	 * @param addList 用户组新增的业务角色集合
	 */
	private void addUserLicGroup(Long usrGrpId, List<BizRoleUg> addList) {
		// A null or zero group id, or no added roles, means there is nothing to grant.
		if (null == usrGrpId || Objects.equals(0L, usrGrpId) || null == addList || addList.isEmpty()) {
			return;
		}
		Set<Long> lisenceUserIds = new HashSet<Long>(16);
		// 先获取用户组下的用户ID列表
		lisenceUserIds.addAll(UserGroupService.getUsersIdByUsrGrpId(usrGrpId));
		// A group without users gets no license call at all.
		if(null == lisenceUserIds || lisenceUserIds.isEmpty()) {
			return;
		}
		// 公共角色ID集合
		Set<String> commonRoleIds = new HashSet<String>(16);
		// 应用ID与实体ID列表的映射
		Map<String, List<String>> allowAppEntityMap = new HashMap<String, List<String>>(16);
		for(BizRoleUg one : addList) {
			if(null == one) {
				continue;
			}
			Long bizRoleId = one.getBusiRoleId();
			// Entries with a null or zero role id are skipped rather than loaded.
			if (null == bizRoleId || Objects.equals(0L, bizRoleId)) {
				continue;
			}
			// 通过业务角色ID得到实体数据
			DynamicObject bizRoleObj = BusinessDataServiceHelper.loadSingle(bizRoleId, "perm_bizrole");
			// 得到分录列表
			DynamicObjectCollection bizRoleCommRoleDoc = bizRoleObj.getDynamicObjectCollection("bizrolecomrole");
			// 取得每一个公用角色
			bizRoleCommRoleDoc.stream().forEach(bizRoleCommRole-> commonRoleIds.add(bizRoleCommRole.getDynamicObject("role").getString("id")));
			// 通过业务角色ID获取业务角色-实体分录的集合
			List<BizRoleInfo.BizRolePerm> bizRolePermList = BizRoleService.getBizRolePermByBizRoleId(bizRoleId);
			bizRolePermList.stream().forEach(bizRolePerm->{
				// computeIfAbsent creates the per-app list on first use, and the contains check
				// keeps each entity id once per app.
				List<String> entityTypeIdlist = allowAppEntityMap.computeIfAbsent(bizRolePerm.getBizappid(),k -> new ArrayList<String>(16));
				if(!entityTypeIdlist.contains(bizRolePerm.getEntitytypeid())){
					entityTypeIdlist.add(bizRolePerm.getEntitytypeid());
				}
			});
		}
		List<String> commonRoleIdList = new ArrayList<String>();
		commonRoleIdList.addAll(commonRoleIds);
		if (!commonRoleIdList.isEmpty()) {
			StringBuilder roleFunSB = new StringBuilder("select distinct rpd.fbizappid,rpd.fentitytypeid ");
			roleFunSB.append(" from t_perm_rolepermdetial rpd ");
			// 公共角色ID形如'1001','1002'
			String commonRoleIdStr = "'" + String.join("','", commonRoleIdList) + "'";
			roleFunSB.append(" where rpd.froleid in(").append(commonRoleIdStr).append(")");
			// Rows from the common roles' permission details merge into the same map, with the
			// same de-duplication as the role perms above.
			DB.query(DBRoute.permission, roleFunSB.toString(), rs->{
				while (rs.next()) {
					String appid = rs.getString("fbizappid");
					String entityTypeID = rs.getString("fentitytypeid");
					List<String> entityTypeIdlist = allowAppEntityMap.computeIfAbsent(appid,k -> new ArrayList<String>(16));
					if(!entityTypeIdlist.contains(entityTypeID)){
						entityTypeIdlist.add(entityTypeID);
					}
				}
				return null;
			});
		}
		// The license call is skipped when neither source produced any app.
		if (null == allowAppEntityMap || allowAppEntityMap.isEmpty()) {
			return;
		}
		// 给用户赋予对应应用和功能的许可
		LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<Long>(lisenceUserIds), allowAppEntityMap);
	}
	
	/**
	 * 用户组分配业务角色记录日志
	 * 
	 * @param op       执行的操作
	 * @param opbtn    操作按钮，比如导入 / 保存
	 * @param opItemId 操作单据的Id
	 * @param opItemNumber 操作单据的编号
	 */
	private void ugAssignBusiRole2PermLog(String op, String opbtn, Long opItemId, String opItemNumber, String opItemName,
			String diffContent) {
		try {
			String formNum = this.getModel().getDataEntityType().getName();
			String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
			String appId = StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId()) ? appIdByFormNum
					: this.getView().getFormShowParameter().getAppId();
			String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
			Map<String, Object> map = new HashMap<>();
			map.put("number", PermLogUtil.getPermLogFnumber());
			PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("usergroup_assignbusirole");
			map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
			map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
			map.put("cloud_id", cloudId);
			map.put("app_id", appIdByFormNum);
			map.put("form_identity", formNum);
			map.put("op", op);
			map.put("opbtn", opbtn);
			map.put("interface_method", "kd.bos.permission.formplugin.BizRoleAssignUserPlugin.busiRoleAssignUser2PermLog");
			map.put("op_item_id", opItemId);
			map.put("op_item_number", opItemNumber);
			map.put("op_item_name", opItemName);
			map.put("diff_content", diffContent);

			List<Map<String, Object>> list = new ArrayList<>();
			list.add(map);
			BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
			BDLogHelper.addBDLog(info);
		}
		catch (Exception e) {
			// 记录日志失败不影响业务操作
			logger.error("UsrGrpAssignBizRolePlugin.ugAssignBusiRole2PermLog error, opItemNumber:{}", opItemNumber, e);
		}
	}
	
	/**
	 * Only a form opened in EDIT status releases the mutex keyed by bos_usrgrp, assignbizrole and
	 * the group id. With no group in the model, nothing is released.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		DynamicObject usrGrp = (DynamicObject) this.getModel().getValue("usrgrp");
		if (usrGrp == null) {
			return;
		}
		
		Long usrGrpId = usrGrp.getLong("id");
		if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
			MutexHelper.release("bos_usrgrp", "assignbizrole", String.valueOf(usrGrpId));
		}
	}

	/**
	 * Runs inside TX.required: first it deletes the group's rows for every changed id, then it
	 * inserts rows only for grid rows whose role is in that set. Example: changed {A,C} and grid
	 * {B,C} deletes A and C, re-inserts C, and leaves B untouched. Any error marks the transaction
	 * for rollback and is rethrown wrapped, so save reports the failure.
	 */
	private void save2DB(Long usrGrpId, Set<Long> mayChangedBusiRoleIdSet) throws Exception {
		try (TXHandle h = TX.required()) {
			try {
				// 先删除用户组下可能变化的业务角色关联数据
				if (!CollectionUtils.isEmpty(mayChangedBusiRoleIdSet)) {
					// The Long ids are joined with commas into the IN list; save has already
					// returned if the set was empty.
					Set<String> mayChangedBusiRoleIdSetStr = mayChangedBusiRoleIdSet.stream().map(String::valueOf).collect(Collectors.toSet());
					String mayChangedBusiRoleIdStr = String.join(",", mayChangedBusiRoleIdSetStr);
					DB.execute(DBRoute.permission, "delete from t_perm_usrgrpbizrole where fusrgrpid=? and fbizroleid in (" + mayChangedBusiRoleIdStr + ")", new Object[] { usrGrpId });
				}
				
				// 再重新插入
				EntryGrid bizRoles = (EntryGrid) this.getControl(BIZROLE_ENTRY);
				DynamicObject[] dataEntitys = bizRoles.getEntryData().getDataEntitys();
				
				List<DynamicObject> saveList = new LinkedList<DynamicObject>();
				// 需要保存的业务角色-数据进行遍历
				for (int i = 0; i < dataEntitys.length; i++) {
					// 得到业务角色id
					Long bizRoleId = (Long) dataEntitys[i].get("bizrole_id");
					
					// 只对变化了的数据重新保存
					if (!mayChangedBusiRoleIdSet.contains(bizRoleId)) {
						continue;
					}
					
					// 维护用户组-业务角色的关联表
					DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("perm_usrgrpbusirole");
					dynamicObject.set("usergroup", usrGrpId);
					dynamicObject.set("bizrole", bizRoleId);
					dynamicObject.set("createrfield", RequestContext.get().getCurrUserId());
					dynamicObject.set("createdatefield", new Date());
					
					saveList.add(dynamicObject);
				}
				
				if (!CollectionUtils.isEmpty(saveList)) {
					SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
				}
			}
			catch (Exception e1) {
				logger.error("UsrGrpAssignBizRolePlugin.save2DB error...", e1);
				h.markRollback();
				throw new Exception(e1);
			}
		}
	}
	
	/**
	 * Collects the role id of every filled grid row, skipping empty rows, and adds two filters to
	 * the list parameter: only enabled roles, and no id already present in the grid.
	 */
	private void remainBizRoleId(ListShowParameter lsp) {
		List<Long> bizRoleList = new ArrayList<Long>(50);
		int rowCount = this.getModel().getEntryRowCount(BIZROLE_ENTRY);
		for (int i = 0; i < rowCount; i++) {
			DynamicObject bizRoleObj = (DynamicObject) this.getModel().getValue(BIZROLE, i);
			if(bizRoleObj != null){
				Long bizRoleId = bizRoleObj.getLong("id");
				bizRoleList.add(bizRoleId);
			}
		}
		QFilter bizrolef7QFilter = new QFilter("enable","=",Boolean.TRUE);
		lsp.getListFilterParameter().getQFilters().add(bizrolef7QFilter);
		lsp.getListFilterParameter().getQFilters().add(
				new QFilter("id", "not in", bizRoleList));
	}
	
	/**
	 * Only the add-role callback is handled, and only when the picker returned a row collection.
	 * Any other return data leaves the grid and the change set unchanged.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// 用户选择业务角色返回
		String actionId = e.getActionId();
		
		if (CLSCALLBCKID_ADDBIZROLE.equals(actionId)) {
			if (e.getReturnData() instanceof ListSelectedRowCollection) {
				List<Long> selectedRowIds = new ArrayList<Long>(10);
				ListSelectedRowCollection selectRows = (ListSelectedRowCollection) e.getReturnData();
				
				if (!CollectionUtils.isEmpty(selectRows)) {
					Set<Long> busiRoleIdSet = new HashSet<Long>(selectRows.size());
					for (ListSelectedRow row : selectRows) {
						Long bizRoleID = (Long) row.getPrimaryKeyValue();
						selectedRowIds.add(bizRoleID);
						busiRoleIdSet.add(bizRoleID);
					}
					
					// 记录下来发生过变化的业务角色
					this.signMayChangedBusiRoleSet(busiRoleIdSet);
					
					// 把选中的业务角色填充到列表
					this.fillBizRoleList(selectedRowIds);
				}
			}
		}
	}
	
	/**
	 * Appends one row per id in list order, making each new row current before its bizrole value
	 * is set. A null or empty list is a no-op.
	 */
	private void fillBizRoleList(List<Long> bizRoleList) {
		if (bizRoleList == null || bizRoleList.isEmpty()) {
			return;
		}
		for (int i = 0; i < bizRoleList.size(); i++) {
			int newEntryRow = this.getModel().createNewEntryRow(BIZROLE_ENTRY);
			this.getModel().setEntryCurrentRowIndex(BIZROLE_ENTRY, newEntryRow);
			this.getModel().setValue("bizrole", bizRoleList.get(i), newEntryRow);
		}
	}

	/**
	 * Runs before deleteentry removes rows, because the selected rows' role ids can only be read
	 * while the rows still exist. The ids travel to afterDoOperation as a JSON string in the
	 * operation option variable "seltedBusiRoleIds".
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		if (e.getSource() instanceof FormOperate) {
			String opKey = ((FormOperate)e.getSource()).getOperateKey();
			if (opKey.equals(OP_DELETEENTRY)) {
				// 删除操作，记录选中行对应的数据id参数变量
				Set<Long> seltedBusiRoleIds = this.getSeltedBusiRoleIds();
				((FormOperate)e.getSource()).getOption().setVariableValue("seltedBusiRoleIds", SerializationUtils.toJsonString(seltedBusiRoleIds));
			}
		}
	}
	
	/**
	 * After deleteentry, the role ids captured beforehand are marked as changed, so save deletes
	 * their stored rows and, having no grid row for them, does not re-insert them.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String opKey = e.getOperateKey();
		// 用户组分配业务角色页的删除操作
		if (opKey.equals(OP_DELETEENTRY)) {
			Object source = e.getSource();
			if (source instanceof FormOperate) {
				FormOperate formOperate = (FormOperate)source;
				String seltedBusiRoleIds = (String)formOperate.getOption().getVariableValue("seltedBusiRoleIds");
				if (StringUtils.isNotEmpty(seltedBusiRoleIds)) {
					// 取出删除前选中的业务角色id
					List<Long> seltedBusiRoleIdList = SerializationUtils.fromJsonString(seltedBusiRoleIds, List.class);
					// 记录下来发生过变化的业务角色
					this.signMayChangedBusiRoleSet(new HashSet<Long>(seltedBusiRoleIdList));
				}
			}
		}
	}
	
	/**
	 * Maps the grid's selected row indexes to bizrole_id values. Both no selection and no entry
	 * data yield an empty set.
	 */
	private Set<Long> getSeltedBusiRoleIds() {
		EntryGrid sourceEntity = this.getControl(BIZROLE_ENTRY);
		int[] selectRows = sourceEntity.getSelectRows();
		if (null == selectRows || selectRows.length < 1) {
			return new HashSet<Long>(1);
		}
		Set<Long> resultSet = new HashSet<Long>(selectRows.length);
		DynamicObject[] dataEntitys = sourceEntity.getEntryData().getDataEntitys();
		if (null == dataEntitys || dataEntitys.length <= 0) {
			return resultSet;
		}
		for (int idx : selectRows) {
			resultSet.add(dataEntitys[idx].getLong("bizrole_id"));
		}
		return resultSet;
	}
	
	/**
	 * 标识发生变化的业务角色
	 * @param idSet 发生变化的业务角色id集合
	 */
	private void signMayChangedBusiRoleSet(Set<Long> idSet) {
		// 变化的数据为空，直接返回
		if (CollectionUtils.isEmpty(idSet)) {
			return;
		}
		
		// 已放入缓存的数据
		String changedStr = this.getPageCache().get(UG_PAGE_KEY_CHANGE_BUSIROLES);
		// 缓存数据为空，直接把变化数据放进去
		if (StringUtils.isEmpty(changedStr)) {
			String idSetStr = idSet.stream().map(String::valueOf).collect(Collectors.joining(","));
			this.getPageCache().put(UG_PAGE_KEY_CHANGE_BUSIROLES, idSetStr);
		}
		// 否则，先获取原来的set，再放入集合，再存入缓存
		else {
			Set<Long> changedSet = Arrays.asList(changedStr.split(",")).stream().map(s -> Long.parseLong(s.trim())).collect(Collectors.toSet());
			changedSet.addAll(idSet);
			String afterChangedSetStr = changedSet.stream().map(String::valueOf).collect(Collectors.joining(","));
			this.getPageCache().put(UG_PAGE_KEY_CHANGE_BUSIROLES, afterChangedSetStr);
		}
	}
	
	/**
	 * Parses the cached string back into a set; a missing or empty entry gives an empty set, which
	 * save treats as nothing to do.
	 */
	private Set<Long> getMayChangedBusiRoleSet() {
		String changedSetStr = this.getPageCache().get(UG_PAGE_KEY_CHANGE_BUSIROLES);
		if (StringUtils.isEmpty(changedSetStr)) {
			return new HashSet<Long>(1);
		}
		return Arrays.asList(changedSetStr.split(",")).stream().map(s -> Long.parseLong(s.trim())).collect(Collectors.toSet());
	}
	
	/**
	 * Called only after a successful save, so the next save starts with no recorded changes.
	 */
	private void clearChangeBusiRoleSet() {
		this.getPageCache().remove(UG_PAGE_KEY_CHANGE_BUSIROLES);
	}
}
