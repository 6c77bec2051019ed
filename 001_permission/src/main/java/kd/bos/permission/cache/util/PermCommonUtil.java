package kd.bos.permission.cache.util;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.BizRoleService;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.EntityMapHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.model.SaveEntityMapInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

public class PermCommonUtil {
	private static Log logger = LogFactory.getLog(PermCommonUtil.class);
	
	private static ThreadPool pool = ThreadPools.newFixedThreadPool("Perm_PermCommonUtil_Pool", 2);
	
	private static Object getPermControlType_objectLock = new Object();
	
	private static final String FIELDNAME = "fieldName";
	
	private static final String ENTRYENTITY = "entryentity";
	
	private static final String FIELDCAPTION = "fieldCaption";
	
	private static final String LONGNUMBER = "longnumber";
	
	private static final String FIELD_ENTD_NUM = "entd_num";
	
	public static final String MENUID_ADMINTYPE = "/SLXK+KV6J9S";
	
	public static final String MENUID_VIRTUAL_ADMIN = "/SLXJ2Z=GE0J";
	
	public static final String MENUID_ADMIN_PERM = "/SLXLT9=3VCC";
	
	@Deprecated
	public static final String MENUID_ADMIN = "18XQ/L5XWABD";
	public static final String SEQ_FIRST_PERMCTRLFIELD = "1";
	public static final String SEQ_SEC_PERMCTRLFIELD = "2";
	public static final String ENTNUM_PERM_ALLFIELDBILL = "perm_allfieldbill";
	
	private static final long SQL_IN_MAX_NUM = 200L;
	
	// 标记已从缓存中获取到数据
	private static final String FLAG_HASLOADEDFROMCACHE = "flag_hasLoadedFromCache";
	
	private static final String PROP_UPD_ENTNUM = "upd_entnum";
	
	private static final String PROP_ENT_NUM = "ent_num";
	
	private static final String PROP_ENT_ID = "ent_id";
	
	private static final String PROP_RPD_ENTNUM = "rpd_entnum";
	
	private static final String PROP_DFP_ENTNUM = "dfp_entnum";
	
	private static final String PROP_DFP_PERMITEMID = "dfp_permitemid";
	
	private static final String PROP_DFP_APPID = "dfp_appid";
	
	private static final String PROP_BRP_ENTNUM = "brp_entnum";
	
	private static final String PROP_BRCR_ENTNUM = "brcr_entnum";
	
	@Deprecated
	public static Map<String, Map<String, List<String>>> getUserPermDetailByUser(Long userId) {
		return DirectAuthorizeHelper.getUserPermDetailByUser(userId);
	}

	/**
	 * 获取所有系统的机器人
	 * 
	 * @return
	 */
	public static List<Long> getRobotIds() {
		StringBuilder robotIds = new StringBuilder()
				.append("select fid from t_sec_usertypes where fbasedataid = '6' ");

		List<Long> robotResultList = DB.query(DBRoute.permission, robotIds.toString(), new ResultSetHandler<List<Long>>() {

			@Override
			public List<Long> handle(ResultSet rs) throws Exception {
				List<Long> resultList = new ArrayList<Long>(1);
				while (rs.next()) {
					Long fid = rs.getLong("fid");
					resultList.add(fid);
				}

				return resultList;
			}

		});

		return robotResultList;
	}

	/**
	 * 判断用户是否机器人，如果是机器人则以tips为提示抛出异常
	 * 
	 * @param userId
	 *            用户ID
	 * @param tips
	 *            提示
	 */
	public static void checkRobots(Long userId, String tips) {
		// 检查用户是否为机器人
		if (getRobotIds().contains(userId)) {
			throw new KDBizException(tips);
		}
	}
	
	/**
	 * 根据权限角色id获取启用的用户id；
	 * @param roleId
	 * @return
	 */
	public static List<Long> getUserByRole(String roleId){
		Set<String> roleIdSet=new HashSet<String>(1);
		roleIdSet.add(roleId);
		Set<Long> userIdSet=PermRoleHelper.getEnableUserIds(roleIdSet);
		return new ArrayList<>(userIdSet);
	}
	
	public static List<Long> getUserByRole(List<String> roleIds){
		// Duplicate role ids collapse before the lookup; the order of the returned users is not
		// defined.
		Set<Long> userIdSet=PermRoleHelper.getEnableUserIds(new HashSet<>(roleIds));
		return new ArrayList<>(userIdSet);
	}
	
	/**
	 * 获取有角色变更影响的用户集合
	 * 
	 * @param roleIds
	 * @return
	 */
	@Deprecated
	public static List<Long> getInfluencedUserByRole(List<String> roleIds) {
		Set<Long> roleUserIdSet = new HashSet<Long>(8);
		Map<String, Set<Long>> roleUserIdSetMap = PermRoleHelper.getRoleUserIdSetMap(new HashSet<>(roleIds));

		// Users from all roles are merged, so a user in several roles appears once.
		for (Map.Entry<String, Set<Long>> entry : roleUserIdSetMap.entrySet()) {
			// 统一返回有角色变化的所有用户的id
			roleUserIdSet.addAll(entry.getValue());
		}
		
		return new ArrayList<>(roleUserIdSet);
	}

	/**
	 * 根据业务角色ID获取用户id；
	 * 
	 * @param bizRoleId
	 * @return
	 */
	@Deprecated
	public static List<Long> getUserByBizRole(String bizRoleId) {
		// A non-numeric id throws NumberFormatException here.
		return BizRoleService.getUsersByBizRoleID(Long.valueOf(bizRoleId));
	}

	/**
	 * 根据业务角色ID获取其可操作的单据信息
	 * @param bizRoleId	业务角色ID
	 * @return	返回格式为：应用ID key，实体标识List value成员形式
	 */
	public static Map<String, List<String>> getAppEntityByBizRole(Long bizRoleId) {
		// 组合业务角色拥有权限的单据
		Map<String, List<String>> appEntity = null;
		
		String sql = new StringBuilder()
		.append("select rpd.fbizappid as bizappid, rpd.fentitytypeid as entitytypeid ")
		.append("from t_perm_bizrolecomrole brcr ")
		.append("inner join t_perm_rolepermdetial rpd on rpd.froleid = brcr.froleid ")
		.append("where brcr.fid = ")
		.append(bizRoleId)
		.append(" union ")
		.append("select brp.fbizappid as bizappid, brp.fentitytypeid as entitytypeid ")
		.append("from t_perm_bizroleperm brp where fid = ")
		.append(bizRoleId).toString();
		
		appEntity = DB.query(DBRoute.permission, sql, new ResultSetHandler<Map<String, List<String>>>() {

			@Override
			public Map<String, List<String>> handle(ResultSet rs) throws Exception {
				Map<String, List<String>> bizAppEntity = new HashMap<String, List<String>>(16);
				
				while (rs.next()) {
					// 应用ID
					String appId = rs.getString("bizappid");
					// 实体标识
					String entityId = rs.getString("entitytypeid");
					
					bizAppEntity.computeIfAbsent(appId, k -> new ArrayList<String>(10)).add(entityId);
				}
				
				return bizAppEntity;
			}
		});
		
		return appEntity;
	}
	
	/**
	 * 判断指定实体的权限项在给定的权限集合中是否有权；实体未绑定该权限项时视为有权
	 * @param entityNum 实体标识
	 * @param permItemId 权限项ID
	 * @param hasPermMap 格式为：[应用ID，[实体标识，权限项ID集合]]
	 * @param checkPermEntityAppMap 格式为：[实体标识，鉴权应用ID]
	 * @return true有权
	 */
	@Deprecated
	public static boolean hasPermInSpecificMap(String entityNum, String permItemId,
			Map<String, Map<String, Set<String>>> hasPermMap, Map<String, String> checkPermEntityAppMap) {
		String appIdForCheckPerm = checkPermEntityAppMap.get(entityNum);
		Set<String> bindPermItems = EntityMetadataCache.getPermissionItems(entityNum);
		// This check comes before the null checks on hasPermMap, so an item the entity does not
		// bind is allowed even when hasPermMap is null or empty.
		if (!bindPermItems.contains(permItemId)) {
			return true;
		}
		
		if (hasPermMap == null || hasPermMap.size() == 0) {
			return false;
		}
		
		Map<String, Set<String>> entityPermMap = hasPermMap.get(appIdForCheckPerm);
		if (entityPermMap == null || entityPermMap.size() == 0) {
			return false;
		}
		
		Set<String> permItemIds = entityPermMap.get(entityNum);
		if (permItemIds == null || permItemIds.size() == 0) {
			return false;
		}
		
		return permItemIds.contains(permItemId);
	}
	
	/**
	 * 根据表单标识获取实体数据
	 * @param formNum 表单标识
	 * @return 实体标识
	 */
	public static String getEntityNumByFormNum(String formNum) {
		String entityNum = null;
		try {
			entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();// 实体标识
		} catch (Exception e) {
			logger.error(String.format("\u83b7\u53d6\u8868\u5355 %s \u5bf9\u5e94\u7684\u5b9e\u4f53\u6807\u8bc6\u65f6\u51fa\u9519", formNum), e);
			// Any failure while reading the form config yields null, and getEntityNumsByFormNums
			// skips such forms.
			return null;
		}

		/**
		 * 表单元数据的空实体标识为"empty"，此时按表单标识作为实体标识
		 */
		if (entityNum != null && entityNum.equals("empty")) {
			entityNum = formNum;
		}

		return entityNum;
	}
	
	/**
	 * 根据多个表单标识，获取对应的实体标识。
	 * @param pFormNums 表单标识集合
	 * @return 格式为：[表单标识，实体标识]
	 */
	public static Map<String, String> getEntityNumsByFormNums(List<String> pFormNums) {
		Map<String, String> results = new HashMap<String, String>(16);
		
		QFilter[] filterArr = null;
		if (pFormNums != null && !pFormNums.isEmpty()) {
			filterArr = new QFilter[] {
					new QFilter("number", "in", pFormNums)
			};
		}
		
		// With no form numbers the filter stays null and the cache load runs without a filter. The
		// fallback loop below then does not run.
		Map<Object, DynamicObject> allFormMeta = BusinessDataServiceHelper.loadFromCache("bos_formmeta", "number, basedatafield", filterArr);
		if (allFormMeta == null) {
			return results;
		}
		
		for (DynamicObject dObj: allFormMeta.values()) {
			if (dObj == null) {
				continue;
			}
			
			String formNum = dObj.getString("number");
			if (StringUtils.isEmpty(formNum)) {
				continue;
			}
			
			DynamicObject entObj = dObj.getDynamicObject("basedatafield");
			if (entObj == null) {
				continue;
			}
			
			String entNum = entObj.getString("number");
			if (StringUtils.isEmpty(entNum)) {
				continue;
			}
			
			results.put(formNum, entNum);
		}
		
		if (pFormNums != null && !pFormNums.isEmpty()) {
			// This removes from the caller's own list every form already resolved from cache. For
			// example, if [a, b, c] is passed and the cache resolves a and b, the list becomes
			// [c], and only c goes through the per-form config lookup.
			pFormNums.removeAll(results.keySet());
			
			if (CollectionUtils.isEmpty(pFormNums)) {
				return results;
			}
			
			for (String pFormNum: pFormNums) {
				String entityNum = getEntityNumByFormNum(pFormNum);
				if (StringUtils.isEmpty(entityNum)) {
					continue;
				}
				
				results.put(pFormNum, entityNum);
			}
		}
		
		return results;
	}
	
	/**
	 * 判断用户是否是超人模板里的管理员
	 * @param userId 用户id
	 * @return true超人模板里的用户
	 */
	public static boolean isSuperUser(long userId) {
		return SuperUserCache.isSuperUser(userId);
	}
	
	public static List<String>	getFormNumFromMenuMeta(List<AppMenuInfo> menuList){
		List<String> allMenuFormNums=new ArrayList<>(100);
		// Order and duplicates are kept; entries without a form id are dropped.
		for(AppMenuInfo appMenuInfo:menuList) {
			String formNum = appMenuInfo.getFormId();
			
			if (StringUtils.isEmpty(formNum)) {
				continue;
			}
			allMenuFormNums.add(formNum);
		}
		return allMenuFormNums;
		
		
	}
	
	/**
	 * 过滤获取菜单中绑定了权限的单据的标识
	 * @param allMenuFormNums 所有菜单中绑定的表单标识集合
	 * @return 集合
	 */
	public static List<String> getHasBindPermFormNums(List<String> allMenuFormNums) {
		return getHasBindPermFormNums(allMenuFormNums, null);
	}
	
	/**
	 * 过滤获取菜单中绑定了权限的单据的标识
	 * @param allMenuFormNums 所有菜单中绑定的表单标识集合
	 * @param entityPermItemMap 存入有功能权限过滤的单据，指定单据绑定了哪些权限
	 * @return
	 */
	public static List<String> getHasBindPermFormNums(List<String> allMenuFormNums, Map<String, Set<String>> entityPermItemMap) {
		return getHasBindPermFormNums(allMenuFormNums, entityPermItemMap, null);
	}
	
	/**
	 * 过滤获取菜单中绑定了权限的单据的标识
	 * @param allMenuFormNums 所有菜单中绑定的表单标识集合
	 * @param paramMap 参数<br>
	 *                 1.permControlTypeMap
	 * @return
	 */
	public static List<String> getHasBindPermFormNums(List<String> allMenuFormNums, Map<String, Set<String>> entityPermItemMap, Map<String, Object> paramMap) {
		if (null == paramMap) {
			paramMap = new HashMap<String, Object>(1);
		}
		
		List<String> numList = new ArrayList<>(10);
		// A null or empty input returns an empty list before any query or metadata lookup.
		if (allMenuFormNums == null || allMenuFormNums.size() == 0) {
			return numList;
		}
		
		List<String> formNums = new ArrayList<>(10);
		for (int i = 0; i < allMenuFormNums.size(); i++) {
			String formNum = allMenuFormNums.get(i);
			// Empty form numbers are dropped so they never reach the "in" filter or the per-form
			// lookup.
			if (StringUtils.isEmpty(formNum)) {
				continue;
			}
			formNums.add(formNum);
		}
		
		// A fresh list is passed on purpose, because getEntityNumsByFormNums removes resolved
		// entries from its argument; passing allMenuFormNums directly would shrink the caller's
		// list.
		Map<String, String> formNumEntityNumMap = getEntityNumsByFormNums(formNums);
		
		// 检查加载单据的权限关系
		List<SaveEntityMapInfo> allCheckPermEntityMap = EntityMapHelper.getAllCheckPermEntityMap();
		
		Object permControlTypeMapObj = paramMap.get("permControlTypeMap");
		// A caller may pass a precomputed map under "permControlTypeMap" to skip this lookup; it
		// must hold PermissionControlType values or the cast fails later. The computed map is
		// keyed by the entities before remapping, so a remapped target may be absent and then uses
		// the metadata fallback below.
		Map<String, PermissionControlType> permControlTypeMap = null == permControlTypeMapObj 
				? PermCommonUtil.getPermControlType(new HashSet<String>(formNumEntityNumMap.values())) : (Map<String, PermissionControlType>) permControlTypeMapObj;
		boolean isCtrlFunction = false;
		for (String entityNum : formNumEntityNumMap.values()) {
			if (StringUtils.isEmpty(entityNum)) {
				continue;
			}
			
			if (allCheckPermEntityMap != null && !allCheckPermEntityMap.isEmpty()) {
				for (SaveEntityMapInfo saveEntityMapInfo: allCheckPermEntityMap) {
					if (saveEntityMapInfo == null) {
						continue;
					}
					
					String srcEntityNum = saveEntityMapInfo.getSrcEntityNum();
					String tarEntityNum = saveEntityMapInfo.getTarEntityNum();
					if (StringUtils.isEmpty(srcEntityNum) || StringUtils.isEmpty(tarEntityNum)) {
						continue;
					}
					
					// Only the first matching mapping applies, and only one hop: the target is not
					// looked up again. From here on the loop works with the target entity, so the
					// result holds entity numbers, not form numbers.
					if (srcEntityNum.equals(entityNum)) {
						entityNum = tarEntityNum;
						break;
					}
				}
			}
			
			PermissionControlType permissionControlType = permControlTypeMap.get(entityNum);
			// The map has no entry for this entity, so the entity metadata decides whether
			// function permission is controlled.
			if (null == permissionControlType) {
				isCtrlFunction = EntityMetadataCache.getPermissionControlType(entityNum).isControlFunction();
			} else {
				isCtrlFunction = permissionControlType.isControlFunction();
			}

			if (isCtrlFunction) {
				// Several forms can map to the same entity, so numList may hold duplicates;
				// hasBindFuncPermFormNums collapses them.
				numList.add(entityNum);
			}
		}
		
		List<String> resultList = hasBindFuncPermFormNums(numList, entityPermItemMap);
		
		return resultList;
	}
	
	/**
	 * 从特定单据集合中获取绑定了功能权限且合法的单据集合
	 * @param entityNums 实体标识集合
	 * @return 
	 */
	public static List<String> hasBindFuncPermFormNums(List<String> entityNums) {
		return hasBindFuncPermFormNums(entityNums, null);
	}
	
	/**
	 * 从特定单据集合中获取绑定了功能权限且合法的单据集合
	 * @param entityNums 实体标识集合
	 * @param entityPermItemMap 单据绑定的功能权限从属标识
	 * @return
	 */
	public static List<String> hasBindFuncPermFormNums(List<String> entityNums, Map<String, Set<String>> entityPermItemMap) {
		List<String> resultNumList = new ArrayList<>(10);
		
		// Returning here also avoids building an "in ()" clause with no values.
		if (CollectionUtils.isEmpty(entityNums)) {
			return resultNumList;
		}
		
		// 传入entityPermItemMap时，同时查询并填充单据绑定的权限项
		boolean emptyMap = entityPermItemMap == null;

		StringBuilder sb = new StringBuilder().append("select distinct FENTITYTYPEID ");
		if (!emptyMap) {
			sb.append(", FPERMITEMID ");
		}
		sb.append(" from t_perm_functionperm ");
		sb.append(" where FENTITYTYPEID in (");

		// One placeholder per entity, bound from entityNums in order. For example, 3 entities give
		// "in (?,?,?)".
		int size = entityNums.size();
		for (int i = 0; i < size; i++) {
			sb.append('?');
			if (i != size - 1) {
				sb.append(',');
			}
		}
		sb.append(')');

		resultNumList = DB.query(DBRoute.permission, sb.toString(), entityNums.toArray(), new ResultSetHandler<List<String>>() {

			@Override
			public List<String> handle(ResultSet rs) throws Exception {
				Set<String> hasBindNumList = new HashSet<>(1000);
				while (rs.next()) {
					String entityNum = rs.getString("FENTITYTYPEID");
					hasBindNumList.add(entityNum);
					if (!emptyMap) {
						String permItemId = rs.getString("FPERMITEMID");
						entityPermItemMap.computeIfAbsent(entityNum, k -> new HashSet<String>()).add(permItemId);
					}
				}
				// Duplicates collapse and input order is lost. Only entities with at least one row
				// in t_perm_functionperm come back.
				return new ArrayList<String>(hasBindNumList);
			}
		});
		
		return resultNumList;
	}
	
	/**
	 *  获取实体所属应用和鉴权对应应用的关系
	 * @param curAppId 当前应用id
	 * @param entityNums 部署实体实体集合
	 * @return map [部署实体，部署实体所属应用]
	 */
	@Deprecated
	public static Map<String,String> getCheckPermEntityAppMap3(String curAppId, List<String> entityNums){
		Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
		
		Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
		extAppAndOrgnlAppRelParamMap.put("entityNumList", new ArrayList<>(1));
		extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
		
		Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
		
		return getCheckPermEntityAppMap3(curAppId, entityNums, entOriAppIdMap);
	}
	
	@Deprecated
	public static Map<String,String> getCheckPermEntityAppMap3(String curAppId, List<String> entityNums, Map<String, String> entOriAppIdMap){
		Map<String, Object> paramMap = new HashMap<>(8);
		paramMap.put("entOriAppIdMap", entOriAppIdMap);
		Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<String>(1));
		paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
		
		return getCheckPermEntityAppMap3New(curAppId, entityNums, paramMap);
	}
	
	public static Map<String,String> getCheckPermEntityAppMap3New(String curAppId, List<String> entityNums, Map<String, Object> paramMap){
		Map<String, String> entOriAppIdMap = null;
		
		Map<String, String> extAppOrgnlAppMap = null;
		// Without paramMap both maps are built here. With paramMap each map is taken from it when
		// present and built only when its key is null.
		if (null == paramMap) {
			extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<String>(1));
			
			Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
			extAppAndOrgnlAppRelParamMap.put("entityNumList", new ArrayList<>(1));
			extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
			
			entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
		} else {
			if (null == paramMap.get("extAppOrgnlAppMap")) {
				extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<String>(1));
			} else {
				extAppOrgnlAppMap = (Map<String, String>) paramMap.get("extAppOrgnlAppMap");
			}
			
			if (null == paramMap.get("entOriAppIdMap")) {
				Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
				extAppAndOrgnlAppRelParamMap.put("entityNumList", new ArrayList<>(1));
				extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
				
				entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
			} else {
				entOriAppIdMap = (Map<String, String>) paramMap.get("entOriAppIdMap");
			}
		}
		
		Map<String, String> result = new HashMap<>();
		// 未指定应用或为平台应用时，按部署单据直接给其所属应用
		if (StringUtils.isEmpty(curAppId) || "bos".equals(curAppId)) {
			Map<String, String> tempResult = new HashMap<String, String>(entityNums == null ? 16 : entityNums.size());
			// A null or empty entity list gives an empty map.
			if (null == entityNums || entityNums.isEmpty()){
				return tempResult;
			}
			
			String appId = null;
			for (String entityNum: entityNums) {
				if (StringUtils.isEmpty(entOriAppIdMap.get(entityNum))) {
					try {
						// If the lookup throws, the entity is skipped and is absent from the
						// result, rather than mapped to null.
						appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
					} catch (Exception e) {
						logger.error("\u5f53\u524d\u5b9e\u4f53" + entityNum + "\u83b7\u53d6\u5e94\u7528ID\u51fa\u73b0\u5f02\u5e38", e);
						continue;
					}
					
					appId = getAppId(extAppOrgnlAppMap, appId);
					
					// A map passed in paramMap under "entOriAppIdMap" is filled in place, so it
					// works as a cache across calls and must be mutable.
					entOriAppIdMap.put(entityNum, appId);
				} else {
					appId = entOriAppIdMap.get(entityNum);
				}
				
				tempResult.put(entityNum, appId);
			}
			
			return tempResult;
		}
		
		AppInfo appInfo = AppMetadataCache.getAppInfo(curAppId);

		if (appInfo == null) {
			// An unknown app id gives an empty result.
			return result;
		}

		// 需按设计器中的应用ID处理的实体
		List<String> noPublishEntityNums = new ArrayList<String>(10);

		Map<String, String> entPublishAppMap = getMapInfoFromPublishApp(curAppId, entityNums);

		result.putAll(entPublishAppMap);

		// For ordinary apps, entities not published in this app fall back to their design-time
		// app.
		if (!appInfo.isAllUserApp()) {
			for (String tempEntityNum : entityNums) {
				// 未在本应用发布的实体
				if (!entPublishAppMap.containsKey(tempEntityNum)) {
					noPublishEntityNums.add(tempEntityNum);
				}
			}
		} else {
			// 全用户应用：配置在checkPermAllUserAppEntMap中的实体按发布情况处理，其余实体归属当前应用
			Map<String, List<String>> checkPermAllUserAppEntMap = getCheckPermAllUserAppEntMap();

			String appId = appInfo.getId();

			List<String> entList = checkPermAllUserAppEntMap.get(appInfo.getId());

			for (String tempEntityNum : entityNums) {
				if (entList != null && entList.contains(tempEntityNum)) {
					// 未在本应用发布的实体
					if (!entPublishAppMap.containsKey(tempEntityNum)) {
						noPublishEntityNums.add(tempEntityNum);
					}
				} else {
					// For all-user apps, entities not listed in checkPermAllUserAppEntMap get the
					// current app even if the publish map already placed them elsewhere; this put
					// overwrites that entry.
					result.put(tempEntityNum, appId);
				}

			}
		}
		// 没有发布的实体，按设计器中的应用ID授权
		if (!noPublishEntityNums.isEmpty()) {
			String appId = null;
			// 根据部署实体获取部署应用
			for (String entityNum : noPublishEntityNums) {
				if (StringUtils.isEmpty(entOriAppIdMap.get(entityNum))) {
					try {
						appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
					} catch (Exception e) {
						logger.error("\u5f53\u524d\u5b9e\u4f53" + entityNum + "\u83b7\u53d6\u5e94\u7528ID\u51fa\u73b0\u5f02\u5e38", e);
						continue;
					}
					
					appId = getAppId(extAppOrgnlAppMap, appId);
					
					entOriAppIdMap.put(entityNum, appId);
				} else {
					appId = entOriAppIdMap.get(entityNum);
				}
				
				// Only this branch tries getAppIdFromGrayInfo. In the platform branch above, an
				// empty app id is stored as it is.
				if (StringUtils.isEmpty(appId)) {
					appId = getAppIdFromGrayInfo(entityNum);
				}

				result.put(entityNum, appId);
			}
		}

		return result;
	}

}
