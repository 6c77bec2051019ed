/*
 * Runs as a background task that saves the common roles assigned to one user group across the
 * dimension rows of a form page, and reports progress back to that page. execute finds the page
 * view by pageId and passes its data model to checkSaveUsrGrpRoleDim. That method turns only the
 * rows whose dimension ids were marked as possibly changed into perm_usrgrprole objects, and it
 * rejects empty role lists and duplicates. A shared two-thread pool then reads the group's
 * existing rows, deletes and rewrites them in one transaction, reads them again, grants licenses,
 * clears caches and logs the difference, while the calling thread polls and moves the progress
 * bar. Results and errors reach the page through feedbackProgress and wrapFeedBack custom data.
 */
package kd.bos.permission.formplugin.task;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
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
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.model.UgRoleDim;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.formplugin.plugin.UsrGrpAssignRolePlugin;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.formplugin.util.PermPageCacheUtil;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.model.LogOldDataRule;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * 用户组通用角色，异步保存任务
 */
public class UsrGrpAssignRoleTask extends AbstractTask {
	private static final Log log = LogFactory.getLog(UsrGrpAssignRoleTask.class);
	
	/**
	 * Static, so every instance of this task submits its save worker to the same pool of two
	 * threads.
	 */
	private static ThreadPool pool = ThreadPools.newFixedThreadPool("UsrGrpAssignRoleTask", 2);
	        
	/**
	 * Prefix of the cache key cleared after saving, joined with '_' and the page id; for example,
	 * page abc gives mayChangedDimId_abc.
	 */
	private static final String MAY_CHANGED_DIMID = "mayChangedDimId";
	
	/**
	 * Page-cache key under which a JSON set of org ids is kept as strings.
	 */
	public static final String PGCACHE_HASLOAD_ORGIDS = "pageCache_HasLoadOrgIds";

	@Override
	public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
		String desc = ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "UsrGrpAssignRoleTask_0", "bos-permission-formplugin");
		feedbackProgress(0, desc, null);
		try {
			String pageId = (String)params.get("pageId");
			IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
			IDataModel dataModel = view.getModel();
			// Validation failures are reported through wrapFeedBack and the method then returns
			// normally, so the 98 progress below is still sent after them; only thrown exceptions
			// reach the catch.
			checkSaveUsrGrpRoleDim(dataModel, params);
			
			desc = ResManager.loadKDString("操作处理完毕，请等待页面加载...", "UsrGrpAssignRoleTask_1", "bos-permission-formplugin");
			int progress = 98;
			feedbackProgress(progress, desc, null);
		} catch (Exception e) {
			// Any exception, including the KDBizException thrown by the save, is logged and turned
			// into an error notice whose text ends with the exception message; the task does not
			// rethrow it.
			log.error("UsrGrpAssignRoleTask.execute error", e);
			wrapFeedBack(false, "errorNotice", ResManager.loadKDString("保存失败或终止操作:", "UsrGrpAssignRoleTask_2", "bos-permission-formplugin") + e.getMessage(), null);
		}
	}
	
	/**
	 * Builds one permission-log row for the save and hands it to BDLogHelper as a PERM-type log.
	 * params must carry appId, formNum, oper_id and oper_org_id, and the oper ids are parsed with
	 * Long.parseLong. Any failure here, including a missing or non-numeric id, is caught and only
	 * logged, so logging never fails the save.
	 */
	private void ugAssignRoleSave2PermLog(String op, String opbtn, String opItemId, String opItemNumber, String opItemName, String diffContent, Map<String, Object> params) {
		try {
			String appId = (String)params.get("appId");
			String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
			String formNum = (String)params.get("formNum");
	    	Map<String, Object> map = new HashMap<>(20);
	    	map.put("number", PermLogUtil.getPermLogFnumber());
	    	PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("usergroup_assigncommrole");
	    	// When the business type is not registered, busi_from and busi_type fall back to empty
	    	// strings instead of null.
	    	map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
	    	map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
	    	map.put("cloud_id", cloudId);
	    	map.put("app_id", BizAppServiceHelp.getAppIdByFormNum(formNum));
	    	map.put("form_identity", formNum);
	    	map.put("op", op);
	    	map.put("opbtn", opbtn);
	    	map.put("interface_method", "kd.bos.permission.formplugin.task.UsrGrpAssignRoleTask.ugAssignRoleSave2PermLog");
	    	map.put("op_item_id", opItemId);
	    	map.put("op_item_number", opItemNumber);
	    	map.put("op_item_name", opItemName);
	    	map.put("diff_content", diffContent);
	    	map.put("oper_id", Long.parseLong(params.get("oper_id").toString()));
	    	map.put("oper_org_id", Long.parseLong(params.get("oper_org_id").toString()));
	    	map.put("oper_time", TimeServiceHelper.now());
	    	map.put("client_type", params.get("client_type"));
	    	map.put("client_ip", params.get("client_ip"));
	    	map.put("client_name", params.get("client_name"));
	    	List<Map<String, Object>> list = new ArrayList<>();
	    	list.add(map);
	    	BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
	    	BDLogHelper.addBDLog(info);
		} catch (Exception e) {
			log.error("UsrGrpAssignRoleTask.ugAssignRoleSave2PermLog error, opItemNumber:{}", opItemNumber, e);
		}
	}
	
	/**
	 * Gathers the roles and user groups in the added or deleted entries, works out which
	 * app|entity pairs those roles' data rules cover, and passes the groups' users with that list
	 * to PermCommonUtil.cancelShowForm. When diffMap is non-empty, both its del and add lists are
	 * iterated, so both must be present.
	 */
	private void clearDomainCache(Long userId, Map<String, Object> diffMap) {
		List<Map<String, String>> appEntityAllList = new ArrayList<>(16);
		if(null == diffMap || diffMap.isEmpty()) return;
		List<UgRoleDim> delList = (List)diffMap.get("del");
		List<UgRoleDim> addList = (List)diffMap.get("add");
		Set<String> roleIds = new HashSet<>(8);
		Set<Long> ugIdSet = new HashSet<>(8);
		for(UgRoleDim ugRoleDim : delList) {
			roleIds.add(ugRoleDim.getRoleId());
			ugIdSet.add(ugRoleDim.getUsrGrpId());
		}
		for(UgRoleDim ugRoleDim : addList) {
			roleIds.add(ugRoleDim.getRoleId());
			ugIdSet.add(ugRoleDim.getUsrGrpId());
		}
		String langStr = RequestContext.get().getLang().name();
		if(!CollectionUtils.isEmpty(roleIds)) {
			 Set<String> appEntityAllSet = new HashSet<>(16);
			 // The rule source depends on whether old data rules are enabled: old rules give one
			 // app|entity string per rule, while the new rule wrapper already gives a set of such
			 // strings.
			 if(PermCommonUtil.hasEnableOldDataRule()) {
				 for(String roleId : roleIds) {
					 List<LogOldDataRule> oldDataRuleList = PermRoleLogHelper.getOldDataRuleList(roleId, langStr);
					 for(LogOldDataRule oldDataRule : oldDataRuleList) {
						 appEntityAllSet.add(oldDataRule.getAppId()+"|"+oldDataRule.getEntityId());
					 }
				 }
			 }else {
				 for(String roleId : roleIds) {
					 LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(roleId, langStr);
					 appEntityAllSet.addAll(newDataRule.getNewDRAppEntitySet());
				 }
			 }
			 if(!CollectionUtils.isEmpty(appEntityAllSet)) {
				 // Each 'app|entity' string becomes a single-entry map from app id to entity id;
				 // the split limit of 2 keeps any further '|' in the entity part, so 'a|b|c' gives
				 // {a=b|c}.
				 appEntityAllList = appEntityAllSet.stream().map(x -> {
					 String[] split = x.split("\\|", 2);
					 Map<String, String> map = new HashMap<>(2);
					 map.put(split[0], split[1]);
					 return map;
				 }).collect(Collectors.toList());
			 }
		}
		// Users come from every affected group; if no roles were touched, appEntityAllList stays
		// empty but cancelShowForm still runs for those users.
		Set<Long> userListBySet = UserGroupHelper.getUserListBySet(ugIdSet);
		PermCommonUtil.cancelShowForm(new ArrayList<Long>(userListBySet), appEntityAllList, false);
	}
	
	/**
	 * Clears the whole CacheMrg cache and the old-admin flag, not only the entries for one group.
	 */
	protected void reloadCache(Long userId) {
		CacheMrg.clearAllCache();
		CacheMrg.clearHasEnableOldAdmin();
	}
	
	private void clearOrgPageCache(List<Long> forDelOrgIds, PermPageCacheUtil permPageCacheUtil, String curCtrlTypeEntityNum) {
		for(int i = 0; i < forDelOrgIds.size(); i++) {
			Long delOrgId = forDelOrgIds.get(i);
			if(null == delOrgId || 0L == delOrgId) continue;
			String cacheKeyFuncPerm 	= new StringBuilder("tree_disfunperm")
					.append('$')
					.append(curCtrlTypeEntityNum)
					.append('$')
					.append(delOrgId)
					.toString();
			permPageCacheUtil.remove(cacheKeyFuncPerm);
		}
	}
	
	private final Map<String, String> getNodeIdAndNameMap(PermPageCacheUtil permPageCacheUtil){
		Map<String, String> map = null;
		String nodeIdAndNameMap = permPageCacheUtil.get("nodeIdAndNameMap");
		if (StringUtils.isEmpty(nodeIdAndNameMap)) {
			map = new HashMap<>();
			permPageCacheUtil.put("nodeIdAndNameMap", SerializationUtils.toJsonString(map));
		} else {
			map = (Map<String, String>) SerializationUtils.fromJsonString(nodeIdAndNameMap, Map.class);
		}
		return map;
	}
	
	private boolean ifLoadedOrgId(Long pOrgId, PermPageCacheUtil permPageCacheUtil) {
		Set<String> hasLoadedOrgIds = (Set<String>)SerializationUtils.fromJsonString(permPageCacheUtil.get(PGCACHE_HASLOAD_ORGIDS), Set.class);
		boolean hasLoaded = false;
		for(String hasLoadedOrgId : hasLoadedOrgIds) {
			if(pOrgId.equals(Long.valueOf(hasLoadedOrgId))) {
				hasLoaded = true;
				break;
			}
		}
		return hasLoaded;
	}
	
	/***
	 * 通用角色保存
	 * @param dataModel
	 */
	private void checkSaveUsrGrpRoleDim(IDataModel dataModel, Map<String, Object> params) {
		String systemTypeFormplugin = "bos-permission-formplugin";
		try {
			// 用户组
			DynamicObject ug = (DynamicObject) dataModel.getValue("usrgrp");
			Long ugId = (Long) ug.getPkValue();
			String usrGrpName = ug.getString("name");
			DynamicObjectCollection dimObjs = (DynamicObjectCollection) dataModel.getEntryEntity("list_org");
			int dimObjsSize = dimObjs.size();
			String curCtrlTypeEntityNum = (String)params.get("curCtrlTypeEntityNum");
			String curCtrlTypeName = (String)params.get("curCtrlTypeName");
			
			// Saving is refused only when the page has no rows and the group has no existing
			// assignments for this control type; with zero rows but existing assignments it goes
			// on, so the marked rows get deleted.
			Long ugrCount = UserGroupHelper.getCountByUgId(ugId, curCtrlTypeEntityNum);
			if(0 == dimObjsSize && 0 == ugrCount.longValue()) {
				wrapFeedBack(false, "errorNotice", 
						ResManager.loadKDString("请先选择“%s”。", "UsrGrpAssignRoleTask_3", "bos-permission-formplugin",
						new Object[] { curCtrlTypeName }), null);
				return;
			}
			String desc = ResManager.loadKDString("通用角色界面数据获取完毕，准备进行解析...", "UsrGrpAssignRoleTask_4", "bos-permission-formplugin");
			int progress = 10;
			feedbackProgress(progress, desc, null);
			Set<String> roleIdSet = new HashSet<>(8);
			String pageId = (String)params.get("pageId");
			// Dimension ids the page plugin marked as possibly changed, keyed by page id.
			Set<String> mayChangedDimIdSet = UsrGrpAssignRolePlugin.getMayChangedDimId(pageId);//可以被修改的维度内码
			if(CollectionUtils.isEmpty(mayChangedDimIdSet)) {
				//没有可能被修改的维度，直接执行保存后的处理
				busiAfterSaveDimRole(ugId, roleIdSet, pageId);
				return;
			}
			// The string "null" can appear in the marked set and would make Long.valueOf throw, so
			// it is removed first; this same string set is later joined into the delete statement.
			mayChangedDimIdSet.remove("null");
			Set<Long> mayChangedDimIdSetL = 
					mayChangedDimIdSet.stream().map(x -> Long.valueOf(x)).collect(Collectors.toSet());
			// Keys join role id, control-type entity number, dimension id and group id with no
			// separator; a second identical key stops the save with a duplicate notice.
			Set<Object> checkDuplicRoleDimUsrGrp = new HashSet<>(dimObjsSize);
			
			DynamicObject dimObj = null;
			String roleId = null;
			String roleName = null;
			Object dimObjId = null;
			String dimObjName = "";
			DynamicObject role;
			Boolean includeSubOrg = Boolean.FALSE;
			
			String curCtrlType = (String)params.get("curCtrlType");
			boolean isSingleOrg = PermFormCommonUtil.isSingleOrg(curCtrlType);
			boolean checkOrgDim = IsoDimHelper.checkOrgDim(curCtrlType);
			String dimObjFieldKey = "";
			// isOrgDimType must be present in params as a Boolean; it picks org_number or dim_num
			// as the base of the row's id field, for example org_number_id.
			boolean isOrgDimType = (boolean) params.get("isOrgDimType");
			if(isOrgDimType) {
				dimObjFieldKey = "org_number";
			}else {
				dimObjFieldKey = "dim_num";
			}
			List<DynamicObject> saveList = new ArrayList<>(dimObjsSize);
			for (int i = 0; i < dimObjsSize; i++) {
				// 当前控制类型(维度)的授权信息
				dataModel.setEntryCurrentRowIndex("list_org", i);
				dimObj = dimObjs.get(i);
				dimObjId = dimObj.getLong(dimObjFieldKey+"_id");
				// Rows whose dimension id is not marked are skipped; because the delete also
				// filters on the marked ids, their stored roles stay untouched.
				if(!mayChangedDimIdSetL.contains(dimObjId)) continue;
				dimObjName = checkOrgDim ? dimObj.getString(dimObjFieldKey+".name"):dimObj.getString("dim_name");
				DynamicObjectCollection roleCollection = dimObj.getDynamicObjectCollection("list_role");
				int roleColSize = roleCollection.size();
				// An empty role list is an error only for multi-org control types; for a
				// single-org type the row adds nothing, so its stored roles are deleted and not
				// replaced.
				if (0 == roleColSize && !isSingleOrg) {
					String info = String.format(ResManager.loadKDString("第%1$s行的“%2$s”未选择通用角色。",
							"UsrGrpAssignRoleTask_5", "bos-permission-formplugin"),
							String.valueOf(i + 1), dimObjName);
					wrapFeedBack(false, "errorNotice", info, null);
					return;
				}
				for (int j = 0; j < roleColSize; j++) {
					DynamicObject roleRow = (DynamicObject) roleCollection.get(j);
					if (null == roleRow) continue;
					role = roleRow.getDynamicObject("role_number");
					if (null == role) continue;
					roleId = role.getString("id");
					roleName = role.getString("name");
					if(!checkDuplicRoleDimUsrGrp.add(roleId+curCtrlTypeEntityNum+dimObjId+ugId)) {
						wrapFeedBack(false, "errorNotice", 
								String.format(ResManager.loadKDString("存在重复的用户组-%1$s-角色，用户组：%2$s，%3$s：%4$s，角色：%5$s。",
										"UsrGrpAssignRoleTask_6", systemTypeFormplugin,
										new Object[] {}), curCtrlTypeName, usrGrpName, curCtrlTypeName, dimObjName, roleName),
										null);
						return;
					}
					includeSubOrg = roleRow.getBoolean("includesub");
					// includesub is stored as the string "1" or "0", and a null value counts as
					// "0".
					String fisincludesuborg = null != includeSubOrg && includeSubOrg.booleanValue() ? "1" : "0";
					DynamicObject saveObj = BusinessDataServiceHelper.newDynamicObject("perm_usrgrprole");
					saveObj.set("dimtype", curCtrlTypeEntityNum);
					saveObj.set("dimid", dimObjId);
					saveObj.set("includesub", fisincludesuborg);
					saveObj.set("usrgrpid", ugId);
					saveObj.set("role", roleId);
					saveList.add(saveObj);
					roleIdSet.add(roleId);
					desc = ResManager.loadKDString("通用角色界面信息解析中...", "UsrGrpAssignRoleTask_7", "bos-permission-formplugin");
					// Uses integer division: with 4 rows the step is 10/4 = 2, so row index 3
					// reports 16; with more than 10 rows the step is 0 and progress stays at 10.
					progress = 10 + 10/dimObjsSize*i;
					feedbackProgress(progress, desc, null);
				}
			}
			desc = ResManager.loadKDString("通用角色界面信息解析完毕，进行数据存储...", "UsrGrpAssignRoleTask_8", "bos-permission-formplugin");
			progress = 20;
			feedbackProgress(progress, desc, null);
			// Stop requests are checked only here, before any database change is submitted.
			if(isStop()) stop();
			
			// The worker runs its steps in order: read the rows before, write, read after, grant
			// licenses and report success, diff, clear caches, then log.
			Future<Object> future = pool.submit(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					/**先查询用户组-角色数据，保存后再次查询比较数据，记录日志**/
					Set<Long> usrGrpIdSet = Collections.singleton(ugId);
					// The before and after reads use the same group, marked dimension ids and
					// control type, so the diff covers exactly the rows the delete can touch.
					List<UgRoleDim> preList = UserGroupHelper.getUsrGrpRoleList(null, null, usrGrpIdSet, mayChangedDimIdSetL, curCtrlTypeEntityNum);
					
					saveDimRole2DB(ugId, mayChangedDimIdSet, saveList, params);
					List<UgRoleDim> afterList = UserGroupHelper.getUsrGrpRoleList(null, null, usrGrpIdSet, mayChangedDimIdSetL, curCtrlTypeEntityNum);
					
			        // Success is reported to the page here, before diffing, cache clearing and
			        // logging have finished.
			        busiAfterSaveDimRole(ugId, roleIdSet, pageId);
			        
			        Map<String, Object> diffMap = UgRoleDim.logCompareMutiThread(preList, afterList);
			        
					reloadCache(ugId);
					
					clearDomainCache(ugId, diffMap);
					
					// Every path returns 1 so the polling loop can finish; a log is written only
					// when permission logging is enabled and something was added or deleted.
					if(null == diffMap || diffMap.isEmpty()) return 1;
					List<UgRoleDim> delList = (List)diffMap.get("del");
					List<UgRoleDim> addList = (List)diffMap.get("add");
					
					if(!PermCommonUtil.isEnablePermLog()) return 1;
					if(CollectionUtils.isEmpty(delList) && CollectionUtils.isEmpty(addList)) return 1;
					String opbtn = ConstantsHelper.getSave();
					// The language is stored inside the diff map so the compressed JSON log
					// carries it with the changes.
					diffMap.put("langStr", RequestContext.get().getLang().name());
					String usrGrpNumber = ug.getString("number");
					ugAssignRoleSave2PermLog("baritem_save", opbtn, String.valueOf(ugId), usrGrpNumber, usrGrpName,
							StrUtil.compress(new ObjectMapper().writeValueAsString(diffMap)), params);
					return 1;
				}
			});
			Object o = null;
			int target = 98;
			// Polls every 500 ms and moves progress up by one on each timeout, stopping short of
			// the target, until the worker
			// returns 1. The loop has no other exit, so if the worker throws, get raises
			// ExecutionException, which is not caught here and goes to the outer handler.
			while (progress < target) {
				try {
					o = future.get(500, TimeUnit.MILLISECONDS);
					if (1 == (int) o) {
						progress = target;
					}
				} catch (InterruptedException e) {
					// An interrupt is treated like a timeout: progress moves and polling goes on.
					progress = dataSavingProgress(progress, target - 1);
				} catch (TimeoutException e) {
					progress = dataSavingProgress(progress, target - 1);
				}
			}
		} catch (Exception e) {
			log.error("UsrGrpAssignRoleTask.saveDimUsrGrp error", e);
			// Wraps any failure, including the worker's ExecutionException, in a KDBizException
			// that carries only the message; execute then shows it as an error notice.
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}
	}
	
	/**
	 * Raises progress by one while it is below target, otherwise sends the same value again; the
	 * caller passes 97, so polling from 20 climbs to at most 97 until the worker returns.
	 */
	private int dataSavingProgress(int progress, int target) {
		String desc;
		desc = ResManager.loadKDString("数据存储进行中，请稍后...", "UsrGrpAssignRoleTask_9", "bos-permission-formplugin");
		if (progress < target) {
			progress++;
		}
		feedbackProgress(progress, desc, null);
		return progress;
	}
	
	/**
	 * Replaces the group's rows for the marked dimension ids in one transaction, deleting them and
	 * then saving the new objects, with both rolled back on failure. It skips all work only when
	 * saveList and the marked set are both empty.
	 */
	private void saveDimRole2DB(Long uId, Set<String> mayChangedDimIdSet, List<DynamicObject> saveList, Map<String, Object> params) {
		if(CollectionUtils.isEmpty(saveList) && CollectionUtils.isEmpty(mayChangedDimIdSet)) return;
    	// The marked ids are joined into the IN list; for example, {101, 102} gives "101,102".
    	String mayChangedDimIdStr = String.join(",", mayChangedDimIdSet);
    	try (TXHandle txHandle = TX.required()) {
    		try {
    			String curCtrlTypeEntityNum = (String)params.get("curCtrlTypeEntityNum");
				StringBuilder delSb = new StringBuilder();
				// The delete keeps to rows whose role id sorts after a single space, whose
				// dimension type matches the bound parameter and whose includesub is 0 or 1, which
				// covers the kinds of row this task writes.
				delSb.append("delete from t_perm_usrgrprole where froleid > ' ' ");
				delSb.append(" and fdimtype = ? and fincludesub in ('0','1')");
				delSb.append(" and fusrgrpid = ").append(uId);
				delSb.append(" and fdimid in (").append(mayChangedDimIdStr).append(")");
				DB.execute(DBRoute.base, delSb.toString(), new Object[] { curCtrlTypeEntityNum });
				SaveServiceHelper.save(saveList.toArray(new DynamicObject[]{}));
			} catch (Exception e) {
				// The rollback undoes the delete when the save fails, and the rethrown exception
				// ends the worker and comes back through future.get.
				txHandle.markRollback();
				log.error("UsrGrpAssignRoleTask.saveDimRole2DB error", e);
				throw new KDBizException(new ErrorCode("0", e.getMessage()));
			}
        }
	}
	
	/**
	 * Grants licenses for the apps and entities of the given roles to every user in the group,
	 * clears this page's changed-dimension cache entry, then sends a success notice with showTime
	 * 3000.
	 */
	private void busiAfterSaveDimRole(Long ugId, Set<String> roleIdSet, String pageId) {
		// 添加许可
		Map<String, List<String>> appEntityMap = 
				PermissionServiceHelper.getAppEntityByRoleSet(roleIdSet);
		//获取所有用户，用户组中的用户获取
		LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(
				new ArrayList<>(UserGroupHelper.getUserListBySet(Collections.singleton(ugId))),
				appEntityMap);
		// 删除缓存维度ID
		String type = CacheMrg.getType4UserRoleDim();
		String key = MAY_CHANGED_DIMID + "_" + pageId;
		CacheMrg.clearCache(type, key);
		wrapFeedBack(true, "successNotice", 
				ResManager.loadKDString("保存成功。", "UsrGrpAssignRoleTask_10", "bos-permission-formplugin"), 3000);
	}
	
	/**
	 * Sends a map of success, msgType and msg, plus showTime only when one is given, as custom
	 * data to the page; error and success notices both use this shape.
	 */
	private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime) {
		HashMap<String, Object> result = new HashMap<>();
		result.put("success", success);
		result.put("msgType", msgType);
    	result.put("msg", msg);
    	if(null != showTime) result.put("showTime", showTime);
    	feedbackCustomdata(result);
	}
}
