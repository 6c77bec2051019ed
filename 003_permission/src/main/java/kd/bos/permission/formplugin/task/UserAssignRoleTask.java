/*
 * Runs as a background task that saves the general role assignments a user edited on a form page,
 * reporting progress and result messages back to that page. execute finds the page's data model by
 * pageId and hands it to checkSaveUserRoleDim. That method checks the rows of the list_org entry
 * in order and builds one perm_userrole_multype object per granted role. It then submits a
 * callable to a shared pool that reads the old rows, deletes and re-inserts them in one
 * transaction, and reads them back. The callable then runs post-save licensing, clears caches and
 * writes a permission log of the difference, while the task polls its future.
 */
package kd.bos.permission.formplugin.task;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Date;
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
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.OperationRuleObjCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.OrgUserHelper;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.formplugin.plugin.UserAssignRolePlugin;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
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

public class UserAssignRoleTask extends AbstractTask {

	private static final Log log = LogFactory.getLog(UserAssignRoleTask.class);
	/**
	 * Static, so every instance of this task submits its save callable to the same fixed pool of
	 * two threads.
	 */
	private static ThreadPool pool = ThreadPools.newFixedThreadPool("UserAssignRoleTask", 2);

	//可能被用户编辑的维度Id缓存key前缀
	private static final String MAY_CHANGED_DIMID = "mayChangedDimId";
	
	/** 已加载过的组织id的page缓存key */
	public static final String PGCACHE_HASLOAD_ORGIDS = "pageCache_HasLoadOrgIds";

	/**
	 * Failures from the check-and-save step are caught here and sent to the page as an errorNotice
	 * prefixed with the save-failed text; the exception is logged but not rethrown.
	 */
	@Override
	public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
		String desc = ResManager.loadKDString("已经进入任务执行环节，开始执行任务",
				"UserAssignRoleTask_0", "bos-permission-formplugin");
		int progress = 0;
		// Progress starts at 0 here; checkSaveUserRoleDim then reports 10, between 10 and 20 while
		// parsing, 20 before saving, and up to 98 while waiting on the save.
		feedbackProgress(progress, desc, null);
		try {
			String pageId = (String) params.get("pageId");
			IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
			IDataModel dataModel = view.getModel();
			
			// When a validation check fails, the called method sends its own error notice and
			// returns normally, so the 98 percent message below is still sent afterwards.
			checkSaveUserRoleDim(dataModel, params);
			
			desc = ResManager.loadKDString("操作处理完毕，请等待页面加载...", "UserAssignRoleTask_1",
					"bos-permission-formplugin");
			progress = 98;
			feedbackProgress(progress, desc, null);
		} catch (Exception e) {
			log.error("UserAssignRoleTask.execute error", e);
			wrapFeedBack(false, "errorNotice", ResManager.loadKDString("保存失败或终止操作:", "UserAssignRoleTask_2",
					"bos-permission-formplugin") + e.getMessage(), null);
		}
	}
	
	/**
	 * Builds a single permission-log record from the task parameters and hands it to BDLogHelper.
	 * oper_id and oper_org_id must be present in params with a string form that parses as a long.
	 * Any failure is only logged, so a logging error does not undo the assignment already saved.
	 */
	private void userAssignRoleSave2PermLog(String op, String opbtn, String opItemId, String opItemNumber, String opItemName, String diffContent, Map<String, Object> params) {
		try {
			String appId = (String) params.get("appId");
			// cloud_id comes from the app named by the appId parameter, while app_id below is
			// looked up from formNum.
			String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
			String formNum = (String) params.get("formNum");
			Map<String, Object> map = new HashMap<>(20);
			map.put("number", PermLogUtil.getPermLogFnumber());
			// When no business type is found for userassignrole_save, both busi fields are stored
			// as empty strings.
			PermLogBusiType  permLogBusiType = PermLogService.getPermLogBusiType("userassignrole_save");
			map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
			map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
			map.put("cloud_id", cloudId);
			map.put("app_id", BizAppServiceHelp.getAppIdByFormNum(formNum));
			map.put("form_identity", formNum);
			map.put("op", op);
			map.put("opbtn", opbtn);
			map.put("interface_method", "kd.bos.permission.formplugin.task.UserAssignRoleTask.userAssignRoleSave2PermLog");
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
			log.error("UserAssignRoleTask.userAssignRoleSave2PermLog error, opItemNumber:{}", opItemNumber, e);
		}
	}

	/**
	 * 清除用户和角色关联域对象缓存
	 *
	 * @param diffPURMap
	 */
	private void clearDomainCache(Long userId, Map<String, Object> diffPURMap) {
		// Collects the app and entity pairs touched by the data rules of every added or removed
		// role. It then asks PermCommonUtil.cancelShowForm to act on those forms for this single
		// user.
		List<Long> userIds = new ArrayList<>(10);
		userIds.add(userId);

		List<Map<String, String>> appEntityAllList = new ArrayList<>(16);
		// The map comes from logCompareMutiThread and is expected to hold both the del and add
		// lists; a null or empty map returns before cancelShowForm is called.
		if (CollectionUtils.isEmpty(diffPURMap)) {
			return;
		}

		List<PermUserRole> delList = (List<PermUserRole>) diffPURMap.get("del");
		List<PermUserRole> addList = (List<PermUserRole>) diffPURMap.get("add");

		Set<String> roleIds = delList.stream().map(PermUserRole::getFroleid).collect(Collectors.toSet());
		Set<String> addRoleIdSet = addList.stream().map(PermUserRole::getFroleid).collect(Collectors.toSet());
		// Removed and added roles are merged into one set, so a role that is both removed and
		// re-added is looked up once.
		roleIds.addAll(addRoleIdSet);

		String langStr = RequestContext.get().getLang().name();
		if (!CollectionUtils.isEmpty(roleIds)) {
			Set<String> appEntityAllSet = new HashSet<>(16);
			// A global switch selects between the old data-rule model, read per rule, and the new
			// model, which returns its app|entity strings directly.
			if (PermCommonUtil.hasEnableOldDataRule()) {
				for (String roleId : roleIds) {
					List<LogOldDataRule> oldDataRuleList = PermRoleLogHelper.getOldDataRuleList(roleId, langStr);
					for (LogOldDataRule oldDataRule : oldDataRuleList) {
						appEntityAllSet.add(oldDataRule.getAppId() + "|" + oldDataRule.getEntityId());
					}
				}
			} else {
				for (String roleId : roleIds) {
					LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(roleId, langStr);
					appEntityAllSet.addAll(newDataRule.getNewDRAppEntitySet());
				}
			}
			if (!CollectionUtils.isEmpty(appEntityAllSet)) {
				appEntityAllList = appEntityAllSet.stream().map(x -> {
					// Limit 2 keeps any later bar inside the value, e.g. a|b|c becomes key a with
					// value b|c. Each pair becomes its own one-entry map, so one app can appear
					// with several entities.
					String[] split = x.split("\\|", 2);
					Map<String, String> map = new HashMap<>(2);
					map.put(split[0], split[1]);
					return map;
				}).collect(Collectors.toList());
			}
		}

		// Still called when no role yields an entity, in which case an empty list is passed.
		PermCommonUtil.cancelShowForm(userIds, appEntityAllList, false);
	}

	/**
	 * 清除用户相关的权限缓存
	 */
	protected void reloadCache(Long userId) {
		// 清除当前用户的应用、菜单、登录组织及维度对象缓存
		UserAppCache.removeCache(userId);
		UserMenuCache.removeCache(userId);
		UserHasPermOrgCache.clearUserLoginOrgs(userId);
		UserHasPermDimObjCache.removeCache(userId);
		// 重置所有的权限缓存
		FieldPermissionCache.removeAllCache();
		DataPermissionCache.removeAllCache();
		DataRuleCache.removeAllCache();
		OperationRuleObjCache.removeAllCache();
		// These three types are cleared without a key, so, like the caches above, they are emptied
		// for all users, not just userId.
		CacheMrg.clearCache(CacheMrg.getType4UserDirectFunPermService());
		CacheMrg.clearCache(CacheMrg.getType4CommRoleFunPermService());
		CacheMrg.clearCache(CacheMrg.getType4UserHasPermItems());
	}

	/**
	 * 检查保存通用角色信息
	 * 
	 * @param dataModel
	 */
	private void checkSaveUserRoleDim(IDataModel dataModel, Map<String, Object> params) {
		// Checks the grid rows in order and stops at the first problem, sending an errorNotice and
		// returning normally. It then runs the save on the pool. Exceptions from either step are
		// rethrown as KDBizException carrying the original message.
		String systemTypeFormplugin = "bos-permission-formplugin";
		try {
			DynamicObject u = (DynamicObject) dataModel.getValue("user");
			Long uId = (Long) u.getPkValue();
			String userName = u.getString("name");
			
			//不能给自己授权
			Long adminId = RequestContext.get().getCurrUserId();
			if (adminId.equals(uId)) {
				wrapFeedBack(false, "errorNotice", ResManager.loadKDString("不允许给自己授权。", "UserAssignRoleTask_3", systemTypeFormplugin),
						null);
				return;
			}
			
			List<Long> robotIds = PermCommonUtil.getRobotIds();
			//获取当前需要添加角色的用户为机器人用户,机器人用户不可以授权角色
			DynamicObjectCollection dimObjs = dataModel.getEntryEntity("list_org");
			int dimObjsSize = dimObjs.size();
			// Robot users are blocked only when the grid has rows; with an empty grid they go on
			// to the next check.
			if (robotIds.contains(uId) && dimObjsSize > 0) {
				wrapFeedBack(false, "errorNotice",
						ResManager.loadKDString("“机器人用户”不可通过“通用角色”进行授权。", "UserAssignRoleTask_4", systemTypeFormplugin),
						null);
				return;
			}

			//判断用户是否授过角色
			String curCtrlTypeEntityNum = (String) params.get("curCtrlTypeEntityNum");
			String curCtrlTypeName = (String) params.get("curCtrlTypeName");
			Long urCount = OrgUserHelper.getCountByUserId(uId, curCtrlTypeEntityNum);
			// Rejects only the case of an empty grid together with no existing rows for this
			// control type; an empty grid for a user who already has rows goes on.
			if (0 == dimObjsSize && 0L == urCount.longValue()) {
				wrapFeedBack(false, "errorNotice", ResManager.loadKDString("请先选择“%s”。", "UserAssignRoleTask_5",
						"bos-permission-formplugin", curCtrlTypeName), null);
				return;
			}

			String desc = ResManager.loadKDString("通用角色界面数据获取完毕，准备进行解析...", "UserAssignRoleTask_6",
					"bos-permission-formplugin");
			int progress = 10;
			feedbackProgress(progress, desc, null);
			
			Set<String> roleIdSet = new HashSet<>(8);

			//如果当前用户无可能被编辑的维度，则直接走后续流程
			String pageId = (String) params.get("pageId");
			// Ids of the dimensions the page marked as possibly edited; grid rows for other
			// dimensions are skipped below, and database rows for them are left out of the delete.
			Set<String> mayChangedDimIdSet = UserAssignRolePlugin.getMayChangedDimId(1, pageId);
			if(CollectionUtils.isEmpty(mayChangedDimIdSet)) {
				// With nothing marked as changed, no database write happens, but post-save
				// handling still runs with an empty role set and sends the success notice.
				busiAfterSaveDimRole(uId, roleIdSet, pageId);
				return;
			}

			// Drops a literal "null" entry, since Long.valueOf("null") would throw
			// NumberFormatException; the same trimmed set is later joined into the delete
			// statement.
			mayChangedDimIdSet.remove("null");
			List<Long> mayChangedDimIdList = mayChangedDimIdSet.stream().map(Long::valueOf).collect(Collectors.toList());

			// Detects the same role granted twice on one dimension for this user: add returns
			// false on the second occurrence.
			Set<Object> checkDuplicRoleDimUser = new HashSet<>(dimObjsSize);
			DynamicObject dimObj = null;
			String roleId = null;
			String roleName = null;
			// Declared outside the loops and assigned only when validity time is enabled, so with
			// it off every saved object gets null start and end times.
			Date starttime = null;
			Date endtime = null;
			Object dimObjId = null;
			String dimObjName = "";
			Boolean includeSubOrg = Boolean.FALSE;
			
			boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
			
			String curCtrlType = (String) params.get("curCtrlType");
			boolean isSingleOrg = PermFormCommonUtil.isSingleOrg(curCtrlType);
			boolean checkOrgDim = IsoDimHelper.checkOrgDim(curCtrlType);
			String dimObjFieldKey = "";
			/** 是否为组织维度类型，决定维度对象字段的取值key */
			boolean isOrgDimType = (boolean) params.get("isOrgDimType");
			if (isOrgDimType) {
				dimObjFieldKey = "org_number";
			} else {
				dimObjFieldKey = "dim_num";
			}
			List<DynamicObject> saveList = new ArrayList<>(dimObjsSize);
			for (int i = 0; i < dimObjsSize; i++) {
				// Moves the entry's current row to the row being checked.
				dataModel.setEntryCurrentRowIndex("list_org", i);
				dimObj = (DynamicObject) dimObjs.get(i);
				// getLong returns a boxed Long, which equals the Long elements of
				// mayChangedDimIdList in the contains check.
				dimObjId = dimObj.getLong(dimObjFieldKey + "_id");
				if(mayChangedDimIdList.contains(dimObjId)) {
					dimObjName = checkOrgDim ? dimObj.getString(dimObjFieldKey + ".name") : dimObj.getString("dim_name");
					
					DynamicObjectCollection roleCollection = dimObj.getDynamicObjectCollection("list_role");
					int roleColSize = roleCollection.size();
					//判断授权的信息是否合理
					if (0 == roleColSize && !isSingleOrg) {
						String info = String.format(ResManager.loadKDString("第%1$s行的“%2$s”未选择通用角色。", "UserAssignRoleTask_7",
								"bos-permission-formplugin"), String.valueOf(i + 1), dimObjName);
						wrapFeedBack(false, "errorNotice", info, null);
						return;
					}

					for (int j = 0; j < roleColSize; j++) {    //同一条权限分配数据中可能存在多个角色的分配
						DynamicObject role_ = (DynamicObject) roleCollection.get(j);
						// Role lines that are null, or that have no role_number, are skipped
						// without an error.
						if (null != role_) {
							DynamicObject role = role_.getDynamicObject("role_number");
							if (null != role) {
								roleId = role.getString("id");
								roleName = role.getString("name");
								if (enableValidateTime) {
									starttime = (Date) role_.get("starttime");
									endtime = (Date) role_.get("endtime");
									// Equal times, or a missing start or end, pass; only a start
									// strictly after the end is rejected.
									if (null != starttime && null != endtime && starttime.after(endtime)) {
										wrapFeedBack(false, "errorNotice",
												ResManager.loadKDString("存在不合法的权限分配有效期。", "UserAssignRoleTask_8",
														systemTypeFormplugin),
												null);
										return;
									}
								}

								if (!checkDuplicRoleDimUser
										.add(roleId + curCtrlTypeEntityNum + dimObjId + uId)) {
									wrapFeedBack(false, "errorNotice", String.format(ResManager.loadKDString(
											"存在重复的用户-%1$s-角色，用户：%2$s，%3$s：%4$s，角色：%5$s。", "UserAssignRoleTask_9",
											systemTypeFormplugin), curCtrlTypeName, userName, curCtrlTypeName, dimObjName,
											roleName), null);
									return;
								}

								includeSubOrg = role_.getBoolean("includesub");
								// Maps the flag to the "1" or "0" text stored in includesuborg,
								// matching the ('0','1') filter of the delete.
								String fisincludesuborg = (null != includeSubOrg && includeSubOrg) ? "1" : "0";

								//放入保存列表
								DynamicObject saveObj = BusinessDataServiceHelper
										.newDynamicObject("perm_userrole_multype");
								saveObj.set("itemclasstypefield", curCtrlTypeEntityNum);
								saveObj.set("itemclass", dimObjId);
								saveObj.set("includesuborg", fisincludesuborg);
								saveObj.set("user", uId);
								saveObj.set("role", roleId);
								saveObj.set("source", "2");
								saveObj.set("starttime", starttime);
								saveObj.set("endtime", endtime);
								//校验完一条数据后添加到保存队列中
								saveList.add(saveObj);
								// Holds only roles that were actually queued for saving;
								// busiAfterSaveDimRole uses it for license grouping.
								roleIdSet.add(roleId);

								desc = ResManager.loadKDString("通用角色界面信息解析中...", "UserAssignRoleTask_10",
										"bos-permission-formplugin");
								// Parsing spans 10 to 20 percent using integer division: with 4
								// rows, 10/4 is 2, so row index 3 reports 16. With more than 10
								// rows the step is 0 and progress stays at 10.
								progress = 10 + (10 / dimObjsSize) * i;
								feedbackProgress(progress, desc, null);
								
							}
						}
					}
				}
			}
			desc = ResManager.loadKDString("通用角色界面信息解析完毕，进行数据存储...", "UserAssignRoleTask_11",
					"bos-permission-formplugin");
			progress = 20;
			feedbackProgress(progress, desc, null);
			
			// The stop request is checked only here, before the save is submitted.
			if(isStop()) {
				stop();
			}
			
			// Reads the rows before the save, then writes, then reads them again, so
			// logCompareMutiThread gets the before and after state of the changed dimensions for
			// this user and control type.
			Future<Object> future = pool.submit(new Callable<Object>() {
				public Object call() throws Exception {
					
					List<Long> userIdList = new ArrayList<>();
					userIdList.add(uId);
					//删除前先获取原有的保存对象用于后续对比日志
					List<PermUserRole> preList = OrgUserHelper
							.getByDimAndOther(null, null, userIdList, mayChangedDimIdList, curCtrlTypeEntityNum);
					
					//操作数据库，更新权限分配信息
					saveDimRole2DB(uId, mayChangedDimIdSet, saveList, params);
					
					//保存后的数据，用于对比日志
					List<PermUserRole> afterList = OrgUserHelper
							.getByDimAndOther(null, null, userIdList, mayChangedDimIdList, curCtrlTypeEntityNum);
					//后置处理
					busiAfterSaveDimRole(uId, roleIdSet, pageId);

					//对比前后差异
					Map<String, Object> diffPURMap = PermUserRole.logCompareMutiThread(preList, afterList);

					//清除权限缓存
					reloadCache(uId);

					//清除用户和角色关联的域对象缓存
					clearDomainCache(uId, diffPURMap);

					//权限日志
					if (PermCommonUtil.isEnablePermLog() && !CollectionUtils.isEmpty(diffPURMap)) {
						// The language and diff are serialized to JSON with Jackson, compressed by
						// StrUtil and stored as the log's diff_content.
						Map<String, Object> logMap = new HashMap<>(2);
						logMap.put("langStr", RequestContext.get().getLang().name());
						logMap.put("diffPURMap",
								CollectionUtils.isEmpty(diffPURMap) ? new HashMap<>(1) : diffPURMap);
						String userName = u.getString("name");
						String userNumber = u.getString("number");
						String opbtn = ConstantsHelper.getSave();
						userAssignRoleSave2PermLog("baritem_save", opbtn, String.valueOf(uId), userNumber, userName,
								StrUtil.compress(new ObjectMapper().writeValueAsString(logMap)), params);
					}
					// The polling loop below compares against this 1 to jump progress straight to
					// 98.
					return 1;
				}
			});
			Object o = null;
			int target = 98;
			// This polls every 500 ms. A timeout or interrupt only advances progress by one step.
			// The loop ends when the callable returns 1, or after at most 78 polls when progress
			// reaches 98 on its own. After the loop the task waits for the save to finish, and a
			// failure inside the callable is thrown here as ExecutionException.
			while (progress < target) {
				try {
					o = future.get(500, TimeUnit.MILLISECONDS);
					if(1 == (int) o) {
						progress = target;
					}
				} catch (InterruptedException e) {
					progress = dataSavingProgress(progress, target);
				} catch (TimeoutException e) {
					progress = dataSavingProgress(progress, target);
				}
			}
			future.get();
		} catch (Exception e) {
			log.error("UserAssignRoleTask.saveDimUser error", e);
			// Uses ErrorCode "0" with the original message; execute catches it and shows the
			// message on the page.
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}
	}
	
	/**
	 * Adds one percent per call but never goes past target: with 97 and a target of 98 it returns
	 * 98, and with 98 it returns 98 and still resends the message.
	 */
	private int dataSavingProgress(int progress, int target) {
		String desc = ResManager.loadKDString("数据存储进行中，请稍后...", "UserAssignRoleTask_12",
				"bos-permission-formplugin");
		//每0.5秒进度+1%
		if (progress < target) {
			progress++;
		}
		feedbackProgress(progress, desc, null);
		return progress;
	}

	/**
	 * 保存通用角色授权
	 * 
	 * @param uId
	 * @param mayChangedDimIdSet
	 * @param saveList 权限对象
	 * @param params 一些权限分配参数
	 */
	private void saveDimRole2DB(Long uId, Set<String> mayChangedDimIdSet, List<DynamicObject> saveList, Map<String, Object> params) {
		// 无需保存且无可能变动的维度时直接返回
		if (CollectionUtils.isEmpty(saveList) && CollectionUtils.isEmpty(mayChangedDimIdSet)) {
			return;
		}
		
		//转为字符串，供delete语句使用
		String mayChangedDimIdStr = String.join(",", mayChangedDimIdSet);
		
		// The delete and the insert share one transaction, so if either fails the transaction is
		// marked for rollback and the user's previous rows for those dimensions stay in place.
		try (TXHandle txHandle = TX.required()) {
			try {
				//删除该用户在可能变动维度下原有的角色分配
				String curCtrlTypeEntityNum = (String) params.get("curCtrlTypeEntityNum");
				StringBuilder delSb = new StringBuilder();
				// froleid > ' ' limits the delete to rows with a non-blank role id, and the
				// fdimtype parameter limits it to the current control type entity.
				delSb.append("delete from t_perm_userrole where froleid > ' ' ");
				delSb.append(" and fdimtype = ? and fisincludesuborg in ('0','1')");
				delSb.append(" and fuserid = ").append(uId);
				delSb.append(" and forgid in (").append(mayChangedDimIdStr).append(")");
				DB.execute(DBRoute.base, delSb.toString(), new Object[]{curCtrlTypeEntityNum});
				
				SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
			} catch (Exception e) {
				txHandle.markRollback();
				log.error("UserAssignRoleTask.saveDimRole2DB error", e);
				throw new KDBizException(new ErrorCode("0", e.getMessage()));
			}
		}
	}
	
	/**
	 * 通用角色分配界面保存动作完成的业务后置处理
	 * 
	 * @param uId 用户id
	 * @param roleIdSet 通用角色id
	 * @param pageId 页面id
	 */
	private void busiAfterSaveDimRole(Long uId, Set<String> roleIdSet, String pageId) {
		//按角色关联的应用和实体为用户添加许可分组
		Map<String, List<String>> appEntityMap = PermissionServiceHelper.getAppEntityByRoleSet(roleIdSet);
		// Adds license groups for the apps and entities that the saved roles reach; on the
		// no-change path the role set is empty.
		LicenseServiceHelper.addUserLicGroupByBizAppAndBizObj(uId, appEntityMap);
		
		//注意清除掉当前页面操作过的可能被授权的维度缓存
		String type = CacheMrg.getType4UserRoleDim();
		// The key is the prefix joined to the page id with an underscore, e.g. page p1 gives
		// mayChangedDimId_p1.
		String key = MAY_CHANGED_DIMID + "_" + pageId;
		CacheMrg.clearCache(type, key);

		// Only this success notice passes a showTime, 3000; error notices pass null, which leaves
		// the key out.
		wrapFeedBack(true, "successNotice", ResManager.loadKDString("保存成功。", "UserAssignRoleTask_13",
				"bos-permission-formplugin"), 3000);
	}

	/**
	 * 封装customdata回显
	 *
	 * @param success
	 * @param msgType
	 * @param msg
	 * @param showTime
	 */
	private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime) {
		// Builds the custom-data map sent back to the page: success, msgType, msg, and showTime
		// only when it is given.
		HashMap<String, Object> result = new HashMap<>();
		result.put("success", success);
		result.put("msgType", msgType);
		result.put("msg", msg);
		if (null != showTime) {
			result.put("showTime", showTime);
		}
		feedbackCustomdata(result);
	}
}
