/*
 * Provides static helpers for the permission cache layer. They look up robot users, role users and
 * permission details, and decide which application an entity is authorized under. They turn stored
 * filter JSON and data-rule results into QFilter objects or SQL-like script, read system-parameter
 * switches, and do assorted metadata, date and form-view work. Shared static state is limited to
 * the logger, a two-thread pool used to deserialize permission-control metadata in parallel, and a
 * lock that guards the local cache of that metadata. Many public methods are overloads that fill
 * in missing arguments (lookup maps, a param map, the default field sequence "1") and forward to
 * one full version. Callers resolving many entities can pass paramMap with extAppOrgnlAppMap and
 * entOriAppIdMap; entOriAppIdMap is read and also extended in place as new entity-to-app answers
 * are found.
 */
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
import com.google.common.collect.Sets;
import java.util.Date;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.form.FormConfig;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.permission.cache.helper.PermGrayHelper;
import kd.bos.permission.cache.model.UserPermResult;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.permission.cache.UserBizRoleCache;
import java.sql.SQLException;
import java.util.Objects;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.org.OrgViewSchemeProp;
import java.util.Iterator;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterBuilderParameter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.service.ServiceFactory;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.permission.api.DataRuleResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.param.AppParam;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.permission.api.DataRuleSingleResult;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.portal.InitailVersionServiceHelper;
import kd.bos.session.SessionQuery;
import com.alibaba.fastjson.JSON;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.permission.cache.model.CustomPermServInfo;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.license.api.ILicenseService;
import kd.bos.log.api.AppLogInfo;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.product.ProductSettingService;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import java.util.Collection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FieldName;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterRow;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.mvc.report.ReportView;
import kd.bos.org.model.BizViewQueryParam;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.MenuHelper;

public class PermCommonUtil {
	private static Log logger = LogFactory.getLog(PermCommonUtil.class); // 日志记录
    /**
     * 异步处理的线程池
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("Perm_PermCommonUtil_Pool", 2);
	
	/**
	 * Monitor for the double-checked fill of the BS_PERM_GETPERMCONTROLTYPE local cache in
	 * getPermControlType(); only that method synchronizes on it, so at most one thread at a time
	 * rebuilds the full entity-to-control-type map.
	 */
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
	/**
	 * The field-sequence values "1" (main dimension field) and "2" (assist dimension field)
	 * accepted by getCheckPermOrg, getCheckPermDimObjFieldKey and the view-scheme helpers; any
	 * other sequence value makes those methods return null or the default.
	 */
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
		// Robot users are the rows of t_sec_usertypes whose fbasedataid is '6'. The statement has
		// no parameters and is run again on every call; nothing is cached here.
		StringBuilder robotIds = new StringBuilder()
				.append("select fid from t_sec_usertypes where fbasedataid = '6' ");

		List<Long> robotResultList = DB.query(DBRoute.permission, robotIds.toString(), new ResultSetHandler<List<Long>>() {

			@Override
			public List<Long> handle(ResultSet rs) throws Exception {
				// The capacity of 1 is only a sizing hint; the list grows with each fid row, and
				// an empty table gives an empty list rather than null.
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
			// The robot list is queried afresh on each call. Because the fids are read as
			// primitive longs, the list never holds null, so a null userId never matches and
			// nothing is thrown for it.
			throw new KDBizException(tips);
		}
	}
	
	/**
	 * 根据权限角色id获取启用的用户id；
	 * @param roleId
	 * @return
	 */
	public static List<Long> getUserByRole(String roleId){
		// Wraps the single role id in a set so the same PermRoleHelper lookup serves one or many
		// roles; list order follows the set that helper returns, not any sorted order.
		Set<String> roleIdSet=new HashSet<String>(1);
		roleIdSet.add(roleId);
		Set<Long> userIdSet=PermRoleHelper.getEnableUserIds(roleIdSet);
		return new ArrayList<>(userIdSet);
	}
	
	public static List<Long> getUserByRole(List<String> roleIds){
		// Duplicate role ids collapse in the HashSet before the lookup, so each role is queried
		// once; a null list throws when the set is built.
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
		// Union of users over all given roles: a user holding several of them appears once,
		// because ids are gathered into a set before the list is built.
		Set<Long> roleUserIdSet = new HashSet<Long>(8);
		Map<String, Set<Long>> roleUserIdSetMap = PermRoleHelper.getRoleUserIdSetMap(new HashSet<>(roleIds));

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
		// A null, empty or non-numeric bizRoleId makes Long.valueOf throw NumberFormatException
		// before any lookup is made.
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
		
		// Entities come from two sources joined by UNION: the permission details of the common
		// roles attached to the business role, and the business role's own permission rows. UNION
		// also drops duplicate (app, entity) pairs. The id is a Long appended as text, so only
		// digits and a sign can reach the SQL.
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
				// Groups rows by application id. Example: rows (A, e1), (A, e2), (B, e1) give
				// {A=[e1, e2], B=[e1]}. No rows give an empty map, never null.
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
		// The order of checks matters. An entity that does not bind permItemId is granted before
		// hasPermMap is looked at, so even a null or empty hasPermMap returns true in that case.
		// An entity absent from checkPermEntityAppMap gives a null app id, which then finds no
		// entity map and returns false.
		String appIdForCheckPerm = checkPermEntityAppMap.get(entityNum);
		Set<String> bindPermItems = EntityMetadataCache.getPermissionItems(entityNum);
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
		// Any failure while reading the form config, including a form number that has no config,
		// is logged and turned into null instead of being thrown.
		String entityNum = null;
		try {
			entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();// 实体标识
		} catch (Exception e) {
			logger.error(String.format("\u83b7\u53d6\u8868\u5355 %s \u5bf9\u5e94\u7684\u5b9e\u4f53\u6807\u8bc6\u65f6\u51fa\u9519", formNum), e);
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
		// Resolves in two passes. First the cached bos_formmeta rows give form-to-entity pairs
		// through their basedatafield reference; forms not resolved there fall back, one at a
		// time, to getEntityNumByFormNum.
		Map<String, String> results = new HashMap<String, String>(16);
		
		QFilter[] filterArr = null;
		// With a null or empty list no filter is set, so the cache load covers every form meta
		// record and the result maps every form that has an entity.
		if (pFormNums != null && !pFormNums.isEmpty()) {
			filterArr = new QFilter[] {
					new QFilter("number", "in", pFormNums)
			};
		}
		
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
			// removeAll mutates the caller's list: afterwards pFormNums holds only the forms the
			// first pass could not resolve, so callers that need the original list must pass a
			// copy.
			pFormNums.removeAll(results.keySet());
			
			if (CollectionUtils.isEmpty(pFormNums)) {
				return results;
			}
			
			// Forms whose fallback lookup fails or returns an empty entity are left out, so a
			// missing key in the result means the form could not be resolved.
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
	
	/**
	 * Keeps the form ids of the menus in menu order, skipping menus that open no form; duplicates
	 * are kept and a null menuList throws NullPointerException.
	 */
	public static List<String>	getFormNumFromMenuMeta(List<AppMenuInfo> menuList){
		List<String> allMenuFormNums=new ArrayList<>(100);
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
		// A null paramMap makes the full version compute the permission control types itself from
		// the resolved entities.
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
		// paramMap may carry a precomputed permControlTypeMap; without one, the types for every
		// resolved entity are loaded in a single call before the loop.
		if (null == paramMap) {
			paramMap = new HashMap<String, Object>(1);
		}
		
		List<String> numList = new ArrayList<>(10);
		if (allMenuFormNums == null || allMenuFormNums.size() == 0) {
			return numList;
		}
		
		// Blank form numbers are dropped first so they never reach the IN filter of
		// getEntityNumsByFormNums.
		List<String> formNums = new ArrayList<>(10);
		for (int i = 0; i < allMenuFormNums.size(); i++) {
			String formNum = allMenuFormNums.get(i);
			if (StringUtils.isEmpty(formNum)) {
				continue;
			}
			formNums.add(formNum);
		}
		
		Map<String, String> formNumEntityNumMap = getEntityNumsByFormNums(formNums);
		
		// 检查加载单据的权限关系
		List<SaveEntityMapInfo> allCheckPermEntityMap = EntityMapHelper.getAllCheckPermEntityMap();
		
		Object permControlTypeMapObj = paramMap.get("permControlTypeMap");
		// The unchecked cast trusts the caller to store a Map<String, PermissionControlType> under
		// permControlTypeMap; a value of another type fails with ClassCastException when an entry
		// is read.
		Map<String, PermissionControlType> permControlTypeMap = null == permControlTypeMapObj 
				? PermCommonUtil.getPermControlType(new HashSet<String>(formNumEntityNumMap.values())) : (Map<String, PermissionControlType>) permControlTypeMapObj;
		boolean isCtrlFunction = false;
		for (String entityNum : formNumEntityNumMap.values()) {
			if (StringUtils.isEmpty(entityNum)) {
				continue;
			}
			
			// A check-permission mapping redirects the entity: the first mapping whose source
			// equals it replaces it with the mapping's target, and that target is what is tested
			// and returned. Example: a mapping a -> b makes a form bound to entity a contribute b.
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
					
					if (srcEntityNum.equals(entityNum)) {
						entityNum = tarEntityNum;
						break;
					}
				}
			}
			
			// When the map has no entry for the entity, for instance a redirected target that was
			// not in the original set, the control type is read from EntityMetadataCache instead.
			PermissionControlType permissionControlType = permControlTypeMap.get(entityNum);
			if (null == permissionControlType) {
				isCtrlFunction = EntityMetadataCache.getPermissionControlType(entityNum).isControlFunction();
			} else {
				isCtrlFunction = permissionControlType.isControlFunction();
			}

			// numList can hold the same entity several times when several forms share it; the
			// DISTINCT query and the set in hasBindFuncPermFormNums remove the repeats from the
			// result.
			if (isCtrlFunction) {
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
		// Keeps only the entities that have at least one row in t_perm_functionperm. When
		// entityPermItemMap is given, the query also selects FPERMITEMID and every (entity, item)
		// pair found is added to that map in place, creating sets as needed.
		List<String> resultNumList = new ArrayList<>(10);
		
		if (CollectionUtils.isEmpty(entityNums)) {
			return resultNumList;
		}
		
		// 传入entityPermItemMap时，同时查询并填充单据绑定的权限项
		boolean emptyMap = entityPermItemMap == null;

		// One placeholder per entity, e.g. three entities give "in (?,?,?)"; all values are bound
		// as parameters. There is no batching, so the number of placeholders grows with the list
		// size.
		StringBuilder sb = new StringBuilder().append("select distinct FENTITYTYPEID ");
		if (!emptyMap) {
			sb.append(", FPERMITEMID ");
		}
		sb.append(" from t_perm_functionperm ");
		sb.append(" where FENTITYTYPEID in (");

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
				// A set collapses the several rows an entity has when permission items are
				// selected too; the returned list follows set order, not the input order.
				Set<String> hasBindNumList = new HashSet<>(1000);
				while (rs.next()) {
					String entityNum = rs.getString("FENTITYTYPEID");
					hasBindNumList.add(entityNum);
					if (!emptyMap) {
						String permItemId = rs.getString("FPERMITEMID");
						entityPermItemMap.computeIfAbsent(entityNum, k -> new HashSet<String>()).add(permItemId);
					}
				}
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
		// Builds both lookup maps from scratch on every call (all extension-app relations and
		// every entity's original app id), then defers to the three-argument form.
		Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
		
		Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
		extAppAndOrgnlAppRelParamMap.put("entityNumList", new ArrayList<>(1));
		extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
		
		Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
		
		return getCheckPermEntityAppMap3(curAppId, entityNums, entOriAppIdMap);
	}
	
	@Deprecated
	public static Map<String,String> getCheckPermEntityAppMap3(String curAppId, List<String> entityNums, Map<String, String> entOriAppIdMap){
		// The relation map is loaded again here even when the caller already holds entOriAppIdMap;
		// both maps then reach getCheckPermEntityAppMap3New through paramMap.
		Map<String, Object> paramMap = new HashMap<>(8);
		paramMap.put("entOriAppIdMap", entOriAppIdMap);
		Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<String>(1));
		paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
		
		return getCheckPermEntityAppMap3New(curAppId, entityNums, paramMap);
	}
	
	/**
	 * Finds, for each entity, the application its permissions are checked under. With no current
	 * app, or "bos", each entity maps to its deployed app; otherwise entities published to the
	 * current app map to it, an all-user app claims every entity not listed for it, and the rest
	 * fall back to the deployed app and then to gray-upgrade data.
	 */
	public static Map<String,String> getCheckPermEntityAppMap3New(String curAppId, List<String> entityNums, Map<String, Object> paramMap){
		Map<String, String> entOriAppIdMap = null;
		
		Map<String, String> extAppOrgnlAppMap = null;
		// Missing lookup maps are loaded lazily: a null paramMap loads both, and a paramMap
		// missing either key loads just that one, so passing both spares repeated metadata loads
		// across many calls.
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
			// The capacity is only a hint; a null or empty entityNums returns this empty map.
			Map<String, String> tempResult = new HashMap<String, String>(entityNums == null ? 16 : entityNums.size());
			if (null == entityNums || entityNums.isEmpty()){
				return tempResult;
			}
			
			String appId = null;
			for (String entityNum: entityNums) {
				// On a miss the deployed app id is read from BizAppServiceHelp and mapped from an
				// extension app to its original app by getAppId; the answer is written back into
				// entOriAppIdMap so later entities and callers reuse it. A failing lookup is
				// logged and the entity is left out of the result.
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
				
				// appId can be null here when getAppId finds no relation for the deployed app; the
				// entity is then mapped to null rather than omitted.
				tempResult.put(entityNum, appId);
			}
			
			return tempResult;
		}
		
		// An app id unknown to the metadata cache gives an empty map rather than falling back to
		// deployed apps.
		AppInfo appInfo = AppMetadataCache.getAppInfo(curAppId);

		if (appInfo == null) {
			return result;
		}

		// 需按设计器中的应用ID处理的实体
		List<String> noPublishEntityNums = new ArrayList<String>(10);

		// Entities whose PermissionControlType lists curAppId among its publish apps map straight
		// to curAppId; entityNums must be non-null from here on.
		Map<String, String> entPublishAppMap = getMapInfoFromPublishApp(curAppId, entityNums);

		result.putAll(entPublishAppMap);

		// For an ordinary app, every entity not published to it goes through the deployed-app
		// fallback below.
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

			// Example: all-user app X lists only entity e1 in perm_alluserappent. Then e1 maps to
			// X only when published to X and otherwise uses the fallback, while every other entity
			// maps to X without any check.
			String appId = appInfo.getId();

			// entList is null when the app has no configured entities, and then every entity maps
			// to the current app.
			List<String> entList = checkPermAllUserAppEntMap.get(appInfo.getId());

			for (String tempEntityNum : entityNums) {
				if (entList != null && entList.contains(tempEntityNum)) {
					// 未在本应用发布的实体
					if (!entPublishAppMap.containsKey(tempEntityNum)) {
						noPublishEntityNums.add(tempEntityNum);
					}
				} else {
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
				
				// Only this path, not the "bos" branch, falls back to gray-upgrade data for the
				// current user, and that may still give null.
				if (StringUtils.isEmpty(appId)) {
					appId = getAppIdFromGrayInfo(entityNum);
				}

				result.put(entityNum, appId);
			}
		}

		return result;
	}

	
	/**
	 * 获取灰度客户的appId信息
	 * @param pEntityNum
	 * @return
	 */
	private static String getAppIdFromGrayInfo(String pEntityNum) {
		// Searches the form configs of each gray group the current user belongs to for one whose
		// entity matches and carries an app number, then turns that number into an app id through
		// the gray app list. Returns null when gray upgrade is off, the user has no groups, no
		// config matches or the app number is unknown.
		boolean isGrayUpgrade = PermGrayHelper.isGrayUpgrade();
		if(!isGrayUpgrade) {
			return null;
		}
		
		// User and account come from the current RequestContext, so the answer depends on who is
		// calling, not only on the entity.
		String curUserId = String.valueOf(RequestContext.get().getCurrUserId());
		String accountId = RequestContext.get().getAccountId();
		
		// 获取用户与分组关系
		Map<String,String> appNumAndGroupMap = GrayStrategy.getUserAppGroup(curUserId, accountId);
		
		if(CollectionUtils.isEmpty(appNumAndGroupMap)) {
			return null;
		}
		
		// Several apps can share one group; the set makes sure each group's configs are loaded
		// only once.
		Set<String> appGroups = new HashSet<>(8);
		for(String appGroup : appNumAndGroupMap.values()) {
			appGroups.add(appGroup);
		}
		
		// 通过分组与实体关系获取应用
		String grayAppNum = null;
		// Groups are visited in HashSet order, so if two groups assign the entity to different
		// apps, which one wins is not fixed.
		for(String appGroup : appGroups) {
			List<FormConfig> formConfigs = PermGrayHelper.loadGrayFormConfigList(appGroup);
			if(CollectionUtils.isEmpty(formConfigs)) {
				continue;
			}
			for(FormConfig fc : formConfigs) {
				String entityNum = fc.getEntityTypeId();
				String tempAppNum = fc.getBizAppNumber();
				if(pEntityNum.equals(entityNum) && StringUtils.isNotEmpty(tempAppNum)) {
					grayAppNum = tempAppNum;
					break;
				}
			}
			
			if(StringUtils.isNotEmpty(grayAppNum)) {
				break;
			}
		}
		
		if(StringUtils.isEmpty(grayAppNum)) {
			return null;
		}
		
		List<AppInfo> loadGrayAppInfoList = PermGrayHelper.loadGrayAppInfoList();
		AppInfo appInfo = PermGrayHelper.findGrayAppInfoByNum(grayAppNum, loadGrayAppInfoList);
		if(appInfo == null) {
			return null;
		}
		
		return appInfo.getId();
	}
	
	/**
	 * 获批量取逐行校验的实体和应用ID的关系
	 * @param curAppId
	 * @return
	 */
	@Deprecated
	public static Map<String, String> getCheckPermEntityAppMap(String curAppId, List<String> entityNums) {
		// Same preparation as getCheckPermEntityAppMap3 but ends in getCheckPermEntityAppMapNew,
		// whose rules for all-user apps use menu membership instead of the perm_alluserappent
		// list.
		Map<String,String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
		Map<String,Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
		extAppAndOrgnlAppRelParamMap.put("entityNumList",new ArrayList<>(1));
		extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap",extAppOrgnlAppMap);
		Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
		return getCheckPermEntityAppMap(curAppId, entityNums, entOriAppIdMap);
	}

	/**
	 * 获批量取逐行校验的实体和应用ID的关系
	 * @param curAppId
	 * @return
	 * 
	 * @deprecated
	 * 被getCheckPermEntityAppMapNew替代
	 */
	@Deprecated
	public static Map<String, String> getCheckPermEntityAppMap(String curAppId, List<String> entityNums, Map<String, String> entOriAppIdMap) {
		// The freshly loaded relation map is bundled with the caller's entOriAppIdMap so the new
		// resolver does not load it again.
		Map<String,Object> paramMap = new HashMap<>(8);
		paramMap.put("entOriAppIdMap", entOriAppIdMap);
		Map<String,String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
		paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
		return getCheckPermEntityAppMapNew(curAppId,entityNums,paramMap);
	}
	
	/**
	 * 获批量取逐行校验的实体和应用ID的关系
	 * @param curAppId
	 * @return
	 */
	public static Map<String, String> getCheckPermEntityAppMapNew(String curAppId, List<String> entityNums, Map<String, Object> paramMap) {
		// Variant resolver: for an all-user app, or an app id the metadata cache does not know, an
		// unpublished entity maps to curAppId only when one of that app's menus opens a form of
		// the entity; other unpublished entities use their deployed original app. There is no
		// gray-upgrade fallback here.
		Map<String, String> entOriAppIdMap = null;
		Map<String,String> extAppOrgnlAppMap = null;
		// paramMap为空时自行获取所需参数
		if(null == paramMap) {
			extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
			Map<String,Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
			extAppAndOrgnlAppRelParamMap.put("entityNumList",new ArrayList<>(1));
			extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap",extAppOrgnlAppMap);
			entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
		} else {
			// 若缺少关键参数，则先获取
			if(null == paramMap.get("extAppOrgnlAppMap")) {
				extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
			} else {
				extAppOrgnlAppMap = (Map<String, String>)paramMap.get("extAppOrgnlAppMap");
			}
			if(null == paramMap.get("entOriAppIdMap")) {
				Map<String,Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
				extAppAndOrgnlAppRelParamMap.put("entityNumList",new ArrayList<>(1));
				extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap",extAppOrgnlAppMap);
				entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
			} else {
				entOriAppIdMap = (Map<String, String>)paramMap.get("entOriAppIdMap");
			}
		}
		
		String appId;
		// Same "no app or bos" branch as the Map3 resolver: each entity maps to its deployed
		// original app, and lookup failures are logged and the entity skipped.
		if(StringUtils.isEmpty(curAppId) || "bos".equals(curAppId)) {
			Map<String, String> result = new HashMap<>(entityNums == null ? 16 : entityNums.size());
			if(null != entityNums && !entityNums.isEmpty()) {
				for(String entityNum:entityNums) {
					String tempAppId;
					if(StringUtils.isEmpty(entOriAppIdMap.get(entityNum))) {
						try {
							tempAppId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
						} catch(Exception e) {
							logger.error("当前实体" + entityNum + "获取应用ID出现异常", e);
							continue;
						}
						tempAppId = getAppId(extAppOrgnlAppMap, tempAppId);
						entOriAppIdMap.put(entityNum,tempAppId);
						appId = tempAppId;
					} else {
						appId = entOriAppIdMap.get(entityNum);
					}
					result.put(entityNum, appId);
				}
			}
			
			return result;
		}
		
		List<String> noPublishEntityNums = new ArrayList<>(10);
		// The publish-based answers start the result, and the entries found below are added to
		// this same map; entityNums must not be null here because the publish lookup iterates it
		// directly.
		Map<String, String> result = getMapInfoFromPublishApp(curAppId, entityNums);
		AppInfo appInfo = AppMetadataCache.getAppInfo(curAppId);
		
		// A null appInfo takes this menu branch too, so an unknown app id still has its menus
		// consulted.
		if(appInfo == null || appInfo.isAllUserApp()) {
			// 判断应用菜单中是否存在指定实体的菜单，若存在则该实体的应用id即为当前应用id
			List<AppMenuInfo> appMenus = AppMetadataCache.getAppMenusInfoByAppId(curAppId);
			
			// Menu forms are resolved to entities in one batch; the loop then compares entity
			// numbers, so a menu for form f counts for entity e when f's entity is e.
			List<String> formNumsFromMenu = new ArrayList<>(8);
			for(AppMenuInfo appMenu:appMenus) {
				String formNumFromMenu = appMenu.getFormId();
				if(StringUtils.isEmpty(formNumFromMenu)) {
					continue;
				}
				formNumsFromMenu.add(formNumFromMenu);
			}
			Map<String, String> formNumAndEntNumMap = getEntityNumsByFormNums(formNumsFromMenu);
			
			for(String tempEntityNum:entityNums) {
				if(!result.containsKey(tempEntityNum)) {
					boolean ifFound = false;
					// For each unresolved entity the whole menu list is scanned again, so the work
					// grows with entities times menus.
					for(AppMenuInfo appMenu:appMenus) {
						String formNumFromMenu = appMenu.getFormId();
						if(StringUtils.isEmpty(formNumFromMenu)) {
							continue;
						}
						String entityNumFromFormId = formNumAndEntNumMap.get(formNumFromMenu);
						if(!StringUtils.isEmpty(entityNumFromFormId) && tempEntityNum.equals(entityNumFromFormId)) {
							ifFound = true;
							break;
						}
					}
					if(!ifFound) {
						noPublishEntityNums.add(tempEntityNum);
					} else {
						result.put(tempEntityNum, curAppId);
					}
				}
			}
		} else {
			for(String tempEntityNum:entityNums) {
				if(!result.containsKey(tempEntityNum)) {
					noPublishEntityNums.add(tempEntityNum);
				}
			}
		}
		
		String tempAppId;
		if(!noPublishEntityNums.isEmpty()) {
			for(String entityNum:noPublishEntityNums) {
				if(StringUtils.isEmpty(entOriAppIdMap.get(entityNum))) {
					try {
						tempAppId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
					} catch(Exception e) {
						logger.error("当前实体" + entityNum + "获取应用ID出现异常", e);
						continue;
					}
					tempAppId = getAppId(extAppOrgnlAppMap, tempAppId);
					entOriAppIdMap.put(entityNum,tempAppId);
					appId = tempAppId;
				} else {
					appId = entOriAppIdMap.get(entityNum);
				}
				result.put(entityNum, appId);
			}
		}
		
		return result;
	}

	/**
	 * 获批量取逐行校验的实体和应用ID的关系
	 * @param curAppId
	 * @return
	 */
	public static Map<String, String> getCheckPermEntityAppMap2(String curAppId, List<String> entityNums) {
		// Passing null for entOriAppIdMap puts a null value into paramMap, which
		// getCheckPermEntityAppMap2New treats as missing and loads itself.
		return getCheckPermEntityAppMap2(curAppId, entityNums,null);
	}
	
	/**
	 * 获批量取逐行校验的实体和应用ID的关系
	 * @param curAppId
	 * @return
	 * 
	 * @deprecated
	 * 被getCheckPermEntityAppMap2New替代
	 */
	@Deprecated
	public static Map<String, String> getCheckPermEntityAppMap2(String curAppId, List<String> entityNums, Map<String, String> entOriAppIdMap) {
		Map<String,Object> paramMap = new HashMap<>(8);
		paramMap.put("entOriAppIdMap", entOriAppIdMap);
		Map<String,String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
		paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
		return getCheckPermEntityAppMap2New(curAppId,entityNums,paramMap);
	}
	
	/**
	 * 获批量取逐行校验的实体和应用ID的关系
	 * @param curAppId
	 * @return
	 */
	public static Map<String, String> getCheckPermEntityAppMap2New(String curAppId, List<String> entityNums, Map<String, Object> paramMap) {
		// The plainest resolver: no special handling of all-user apps, menus or gray upgrades.
		// Published entities map to curAppId and every other entity maps to its deployed original
		// app.
		Map<String, String> entOriAppIdMap = null;
		Map<String,String> extAppOrgnlAppMap = null;
		// paramMap为空时自行获取所需参数
		if(null == paramMap) {
			extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
			Map<String,Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
			extAppAndOrgnlAppRelParamMap.put("entityNumList",new ArrayList<>(1));
			extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap",extAppOrgnlAppMap);
			entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
		} else {
			// 若缺少关键参数，则先获取
			if(null == paramMap.get("extAppOrgnlAppMap")) {
				extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
			} else {
				extAppOrgnlAppMap = (Map<String, String>)paramMap.get("extAppOrgnlAppMap");
			}
			if(null == paramMap.get("entOriAppIdMap")) {
				Map<String,Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
				extAppAndOrgnlAppRelParamMap.put("entityNumList",new ArrayList<>(1));
				extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap",extAppOrgnlAppMap);
				entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
			} else {
				entOriAppIdMap = (Map<String, String>)paramMap.get("entOriAppIdMap");
			}
		}
		
		String appId;
		if(StringUtils.isEmpty(curAppId) || "bos".equals(curAppId)) {
			Map<String, String> result = new HashMap<>(entityNums == null ? 16 : entityNums.size());
			if(null != entityNums && !entityNums.isEmpty()) {
				for(String entityNum:entityNums) {
					String tempAppId;
					if(StringUtils.isEmpty(entOriAppIdMap.get(entityNum))) {
						try {
							tempAppId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
						} catch(Exception e) {
							logger.error("当前实体" + entityNum + "获取应用ID出现异常", e);
							continue;
						}
						tempAppId = getAppId(extAppOrgnlAppMap, tempAppId);
						entOriAppIdMap.put(entityNum,tempAppId);
						appId = tempAppId;
					} else {
						appId = entOriAppIdMap.get(entityNum);
					}
					result.put(entityNum, appId);
				}
			}
			
			return result;
		}
		
		List<String> noPublishEntityNums = new ArrayList<>();
		Map<String, String> result = getMapInfoFromPublishApp(curAppId, entityNums);
		AppInfo appInfo = AppMetadataCache.getAppInfo(curAppId);
		
		// With a null appInfo no entity is queued for the fallback, so the result holds only the
		// publish matches.
		if(appInfo != null) {
			for(String tempEntityNum:entityNums) {
				if(!result.containsKey(tempEntityNum)) {
					noPublishEntityNums.add(tempEntityNum);
				}
			}
		}
		
		String tempAppId;
		if(!noPublishEntityNums.isEmpty()) {
			for(String entityNum:noPublishEntityNums) {
				if(StringUtils.isEmpty(entOriAppIdMap.get(entityNum))) {
					try {
						tempAppId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
					} catch(Exception e) {
						logger.error("当前实体" + entityNum + "获取应用ID出现异常", e);
						continue;
					}
					tempAppId = getAppId(extAppOrgnlAppMap, tempAppId);
					entOriAppIdMap.put(entityNum,tempAppId);
					appId = tempAppId;
				} else {
					appId = entOriAppIdMap.get(entityNum);
				}
				result.put(entityNum, appId);
			}
		}
		
		return result;
	}

	/**
	 * Maps a deployed app to the app its permissions belong to: first through the shared
	 * extension-to-original map, then through a private relation lookup for just this app.
	 * Example: extension app E with E -> O in the map returns O; an app found in neither relation
	 * gives whatever the private relation holds, which may be null.
	 */
	private static String getAppId(Map<String, String> extAppOrgnlAppMap, String appId) {
		// The input is kept because appId is overwritten by the first lookup and the original
		// value is needed for the fallback query.
		final String preAppId = appId;
		appId = extAppOrgnlAppMap.get(appId);
		if(StringUtils.isEmpty(appId)) {
			Map<String, String> extAppAndOrgnlAppRelPrivate = AppHelper.getExtAppAndOrgnlAppRelPrivate(Sets.newHashSet(preAppId));
			appId = extAppAndOrgnlAppRelPrivate.get(preAppId);
		}
		return appId;
	}

	/**
	 * 获取所有“子应用ID<->主应用ID”的应用关系列表
	 * 
	 * @return
	 * 
	 * @deprecated
	 * 被 AppHelper.getExtAppAndOrgnlAppRel 替代
	 */
	@Deprecated
	public static Map<String,String> getExtAppAndOrgnlAppRel(){
		return AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
	}
	
	/**
	 * 获取指定应用的“子应用ID<->主应用ID”的应用关系列表
	 * 
	 * @return
	 * 
	 * @deprecated
	 * 被 AppHelper.getExtAppAndOrgnlAppRel 替代
	 */
	@Deprecated
	public static Map<String,String> getExtAppAndOrgnlAppRel(String appId){
		return AppHelper.getExtAppAndOrgnlAppRel(appId);
	}
	
	/**
	 * 根据指定的应用ID列表，获取这些应用ID的扩展应用信息
	 * @return
	 */
	public static List<String> getExtAppByAppId(List<String> appIds) {
		// Returns the given apps plus every app whose masterid is one of them, from the cached
		// bos_devportal_bizapp records. With a null or empty list no filter is set and every app
		// id is returned.
		List<String> result = new ArrayList<>(10);
		QFilter[] qFilters = null;
		if(!CollectionUtils.isEmpty(appIds)) {
			qFilters = new QFilter[] {new QFilter("id", "in", appIds).or("masterid", "in", appIds)};
		}
		Map<Object, DynamicObject> appInfoMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "id, masterid",qFilters);

		for(DynamicObject dObj:appInfoMap.values()) {
			String id = dObj.getString("id");
			result.add(id);
		}
		return result;
	}
	
	/**
	 * 从已发布数据中获取信息
	 * @param appId
	 * @return
	 */
	public static Map<String, String> getMapInfoFromPublishApp(String appId, List<String> entityNums){
		// Only entities whose permission control type lists appId among its publish apps appear,
		// each mapped to appId; others are absent rather than mapped to null. entityNums must be
		// non-null.
		Map<String, String> result = new HashMap<>(16);
		
		for(String entityNum : entityNums) {
			// A null control type or an empty publish list skips the entity instead of failing.
			PermissionControlType pct = EntityMetadataCache.getPermissionControlType(entityNum);
			if(pct == null) {
				continue;
			}
			
			List<String> publishApps = pct.getPublishApps();
			if(publishApps == null || publishApps.size() == 0) {
				continue;
			}
			
			if(publishApps.contains(appId)) {
				result.put(entityNum, appId);
			}
		}
		
		return result;
	}

	/**
	 * Null app and null entity map mean the permissions of every application and every entity.
	 */
	public static Map<String, Map<String, Set<String>>> getUserPermWithNoOrg(Long userId) {
		return getUserPermWithNoOrg(userId, null);
	}

	public static Map<String, Map<String, Set<String>>> getUserPermWithNoOrg(Long userId, String pAppId) {
		return getUserPermWithNoOrg(userId, pAppId, null);
	}

	public static UserPermResult getUserPermInfo(Long userId) {
		return getUserPermInfo(userId, null);
	}

	public static UserPermResult getUserPermInfo(Long userId, String pAppId) {
		return getUserPermInfo(userId, pAppId, null);
	}

	/**
	 * 获取用户对应的所有权限信息（包括有效的没有组织关联的权限数据、还有权限快过期时间相关信息）
	 * @param userId
	 * @param pAppId
	 * @return
	 */
	public static UserPermResult getUserPermInfo(Long userId, String pAppId, Map<String, String> formNumEntityNumMap) {
		// Pairs the permission map with the time until the user's enabled role assignments next
		// change: the earliest future start or end time over common and business role assignments
		// becomes the remaining cache expiry.
		UserPermResult upr = new UserPermResult();
		Map<String, Map<String, Set<String>>> userPermInfoMap = getUserPermWithNoOrg(userId,pAppId,formNumEntityNumMap);
		upr.setUserPermInfoMap(userPermInfoMap);

		// 获取权限分配最近过期的时间
		// 1.计算常规角色分配的最近过期时间
		StringBuilder sbQueryCommonRoleClosestTimeSql = new StringBuilder()
				.append(" select ur.fstarttime, ur.fendtime ")
				.append(" from t_perm_userrole ur ")
				.append(" inner join t_perm_role r on (ur.froleid = r.fid and r.fenable = '1') ")
				.append(" where ur.fuserid = ? ");
		// userId is bound as a parameter, and only assignments of enabled roles are read.
		DataSet queryComRoleClosestTimeDS = DB.queryDataSet("queryComRoleClosestTimeDS", DBRoute.permission,
				sbQueryCommonRoleClosestTimeSql.toString(), new Object[]{userId});
		// The sentinel from getDefaultEndTime (year 2999) seeds the minimum; if no future time
		// replaces it, that is detected below by its year.
		Date closestTime = PermCommonUtil.getDefaultEndTime();// 默认保留原始默认值，后续进行判断如果没变的话就不用下发了
		// now is taken once so both loops compare against the same instant.
		Date now = new Date();
		while(queryComRoleClosestTimeDS.hasNext()) {
			Row row = queryComRoleClosestTimeDS.next();
			Date startTime = row.getDate("fstarttime");
			Date endTime = row.getDate("fendtime");
			// Example: now 10:00, one assignment ends 12:00 and another starts 11:00, giving
			// closestTime 11:00. A past time such as 09:00 is ignored because it must be after
			// now.
			if(endTime != null && endTime.before(closestTime) && endTime.after(now)) {
				// 如果有效截止时间早于当前记录的最近过期时间，且大于当前时间（防止未使用线程逻辑，一直保留该过期时间信息）
				closestTime = endTime;
			}
			if(startTime != null && startTime.before(closestTime) && startTime.after(now)) {
				// 如果有效开始时间早于当前记录的最近过期时间，且大于当前时间（防止未使用线程逻辑，一直保留该过期时间信息）
				closestTime = startTime;
			}
		}
		queryComRoleClosestTimeDS.close();
		// 2.计算业务角色分配的最近过期时间
		StringBuilder sbQueryBizRoleClosestTimeSql = new StringBuilder()
				.append(" select ubr.fstarttime, ubr.fendtime ")
				.append(" from t_perm_userbizrole ubr ")
				.append(" inner join t_perm_bizrole br on (ubr.fbizroleid = br.fid and br.fenable = '1') ")
				.append(" where ubr.fuserid = ? ");
		DataSet queryBizRoleClosestTimeDS = DB.queryDataSet("queryBizRoleClosestTimeDS", DBRoute.permission,
				sbQueryBizRoleClosestTimeSql.toString(), new Object[]{userId});
		while(queryBizRoleClosestTimeDS.hasNext()) {
			Row row = queryBizRoleClosestTimeDS.next();
			Date startTime = row.getDate("fstarttime");
			Date endTime = row.getDate("fendtime");
			if(endTime != null && endTime.before(closestTime) && endTime.after(now)) {
				// 如果有效截止时间早于当前记录的最近过期时间，且大于当前时间（防止未使用线程逻辑，一直保留该过期时间信息）
				closestTime = endTime;
			}
			if(startTime != null && startTime.before(closestTime) && startTime.after(now)) {
				// 如果有效开始时间早于当前记录的最近过期时间，且大于当前时间（防止未使用线程逻辑，一直保留该过期时间信息）
				closestTime = startTime;
			}
		}
		queryBizRoleClosestTimeDS.close();

		// Date.getYear() counts from 1900, so 1099 is the year 2999 set by getDefaultEndTime; a
		// real future time replaces it and usually has a smaller year, though any time earlier in
		// 2999 would also be taken for the sentinel.
		if(closestTime.getYear() == 1099) {
			// 默认值，不记录
		} else {
			// 计算实际有效权限过期的秒数
			int remainExpireTime = PermCommonUtil.calcRemainExpireTime(new Date(), closestTime);
			upr.setRemainExpireTime(remainExpireTime);
		}

		return upr;
	}
	
	/**
	 * Builds app -> entity -> permission items for a user from direct grants plus enabled roles,
	 * minus explicitly disabled items. With the single-business-role parameter on, the whole
	 * computation goes to getUserPermWithNoOrgBySingleBizRole. A non-empty formNumEntityNumMap
	 * limits the result to its entity values, and pAppId adds a join with that app's designed
	 * entities.
	 */
	public static Map<String, Map<String, Set<String>>> getUserPermWithNoOrg(Long userId, String pAppId,
			Map<String, String> formNumEntityNumMap) {
		Map<String, Map<String, Set<String>>> appEntityPermMap = new HashMap<>(16);
		
		// The Algo dataset holds the entity numbers so the direct-grant dataset can be limited by
		// a hash join, while the role and disabled queries use the literal IN text built alongside
		// it.
		Algo algo = Algo.create(PermCommonUtil.class.getName() + ".getUserPermWithNoOrg_entityNumHs");
		RowMeta rowMeta = new RowMeta(new String[] { "ht_entNum" }, new DataType[] { DataType.StringType });
		DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
		DataSet entityNumDs = null;
		String sqlIn_EntNum = null;
		// Example: values e1 and o'x give the text "( 'e1', 'o''x')": embedded quotes are doubled
		// and the last comma is replaced by a closing parenthesis.
		if (formNumEntityNumMap != null && !formNumEntityNumMap.isEmpty()) {
			StringBuilder sb = new StringBuilder("(");
			for (String entityNum : formNumEntityNumMap.values()) {
				// 转义单引号，防止拼接到 SQL 中造成注入
				sb.append(" '").append(String.valueOf(entityNum).replace("'", "''")).append("',");
				builder.append(new Object[] { entityNum });
			}
			// Only reached with at least one value, so a trailing comma always exists to replace.
			sb.setCharAt(sb.lastIndexOf(","), ')');
			
			sqlIn_EntNum = sb.toString();
		}
		// The dataset is built only when there are entity numbers; otherwise entityNumDs stays
		// null and no entity limit applies.
		if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
			entityNumDs = builder.build();
		}

		// The single-role path receives only the IN text; the hash-table dataset is not passed to
		// it.
		if (isEnableSingleBizRole()) {
			return getUserPermWithNoOrgBySingleBizRole(userId, pAppId, sqlIn_EntNum);
		} else {
			String algoKeyPrefix = PermCommonUtil.class.getName() + ".getUserPermWithNoOrg";
			DataSet userPermDS = null;
			DataSet appEntRelDS1 = null;
			DataSet appEntRelDS2 = null;
			DataSet appEntRelDS3 = null;
			DataSet userRolePermDS = null;
			DataSet disfuncPermDS = null;
			try {
				// 1、查用户已分配的直接功能权限
				StringBuilder sbUserPermSql = new StringBuilder()
						.append(" SELECT DISTINCT fbizappid upd_appid, fentitytypeid upd_entnum, fpermitemid upd_permitemid")
						.append(" FROM t_perm_userpermdetail WHERE fuserid = ? and fbizappid > ' ' and fentitytypeid > ' ' and fpermitemid > ' ' and fdimid > 0 ");
				
				// 2.用户已分配的直接功能权限,来源于用户自己,没有查orgId的 ,在这里不做filter
				
				// --SQL语句结束
				userPermDS = DB.queryDataSet(algoKeyPrefix + ".userPermDS", DBRoute.permission, sbUserPermSql.toString(),
						new Object[] { userId });
				// The direct-grant query keeps only rows with non-blank app, entity and item
				// (compared with > ' ') and a positive dimension id; the entity limit is applied
				// afterwards by a hash join on upd_entnum, not in SQL.
				if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
					userPermDS = userPermDS
							.hashJoin(entityNumDs.toHashTable("ht_entNum"), "upd_entnum", new String[0])
							.selectLeftFields(new String[] { "upd_appid", "upd_entnum", "upd_permitemid" }).finish();
				}

				// Each of the three permission datasets is joined with its own copy of the app's
				// entity list, because a dataset is consumed by the join it takes part in.
				if (StringUtils.isNotEmpty(pAppId)) {// 说明只需要查询特定的应用的
					appEntRelDS1 = queryAppEntNums(pAppId);
					appEntRelDS2 = appEntRelDS1.copy();
					appEntRelDS3 = appEntRelDS1.copy();

					// 数据集关联过滤实体
					userPermDS = userPermDS.join(appEntRelDS1, JoinType.LEFT).on("upd_entnum", "ent_num") // 关联查询
							.select(new String[] { "upd_appid", "upd_entnum", "upd_permitemid" }, // 要查询的字段
									new String[] { "ent_id", "ent_num" } // 关联查询字段
					).finish();
				}

				// 遍历第1步查询出来的结果集，组合成用户权限结构
				while (userPermDS.hasNext()) {
					Row row = userPermDS.next();
					String appId = row.getString("upd_appid");
					String entityNum = row.getString("upd_entnum");
					String permItemId = row.getString("upd_permitemid");
					if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entityNum)
							|| StringUtils.isEmpty(permItemId)) {
						continue;
					}
					// Nested computeIfAbsent builds the app -> entity -> items structure; the same
					// item granted twice is absorbed by the set.
					appEntityPermMap.computeIfAbsent(appId, k1 -> new HashMap<String, Set<String>>(16))
							.computeIfAbsent(entityNum, k1 -> new HashSet<String>()).add(permItemId);
				}

				// 查用户角色关联的功能权限
				String sqlPart = "";
				// When validity periods are on, only role assignments active now count: inside
				// [start, end], open at both ends, open-ended after the start, or open-started
				// before the end. now() is evaluated by the database, not the JVM.
				boolean enableValidateTime = isEnableValidateTime();
				if (enableValidateTime) {// 如果启用了角色生效时机
					sqlPart = " and (now() between ur.fstarttime and ur.fendtime "
							+ "or (ur.fstarttime is null and  ur.fendtime is null) "
							+ "or  (now() >= ur.fstarttime and ur.fendtime is null) "
							+ "or (ur.fstarttime is null " + "and now() <=  ur.fendtime ))";
				}
				// Reads role permissions of the user's enabled roles; the enable flag is checked
				// both in the subquery and on the outer join.
				StringBuilder sbUserRoleSql = new StringBuilder()
						.append("SELECT distinct rpd.fbizappid rpd_appid, rpd.fentitytypeid rpd_entnum, rpd.fpermitemid rpd_permitemid")
						.append(" FROM t_perm_rolepermdetial rpd ").append(" INNER JOIN (")
						.append("   SELECT DISTINCT ur.froleid FROM T_PERM_USERROLE ur ")
						.append("     INNER JOIN T_PERM_ROLE r ON r.fid = ur.FROLEID ")
						.append("   WHERE ur.fuserid = ? AND r.fenable = '1' ").append(sqlPart)
						.append(" ) urr on (urr.froleid = rpd.froleid) ")
						.append(" INNER JOIN t_perm_role r ON r.fid = urr.froleid ")
						.append(" WHERE r.fenable = '1' ");
				// The entity limit here is applied in SQL through the escaped IN list, unlike the
				// direct grants above.
				if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
					sbUserRoleSql.append(" and rpd.fentitytypeid in ").append(sqlIn_EntNum);
				}
				// --SQL语句结束
				userRolePermDS = DB.queryDataSet(algoKeyPrefix + ".userRolePermDS", DBRoute.permission,
						sbUserRoleSql.toString(), new Object[] { userId });
				if (StringUtils.isNotEmpty(pAppId)) {// 说明只需要查询特定的应用的
					// 数据集关联过滤实体
					userRolePermDS = userRolePermDS.join(appEntRelDS2, JoinType.LEFT).on("rpd_entnum", "ent_num") // 关联查询
							.select(new String[] { "rpd_appid", "rpd_entnum", "rpd_permitemid" }, // 要查询的字段
									new String[] { "ent_id", "ent_num" } // 关联查询字段
					).finish();
				}
				// 组合成用户权限结构
				while (userRolePermDS.hasNext()) {
					while (userRolePermDS.hasNext()) {
						Row row = userRolePermDS.next();
						String appId = row.getString("rpd_appid");
						String entityNum = row.getString("rpd_entnum");
						String permItemId = row.getString("rpd_permitemid");
						if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entityNum)
								|| StringUtils.isEmpty(permItemId)) {
							continue;
						}
						appEntityPermMap.computeIfAbsent(appId, k1 -> new HashMap<String, Set<String>>(16))
								.computeIfAbsent(entityNum, k1 -> new HashSet<String>()).add(permItemId);
					}
				}

				// 查用户直接分配的禁用权限
				StringBuilder sbDisfuncPermSql = new StringBuilder()
						.append("SELECT distinct dfp.fbizappid dfp_appid, dfp.fentitytypeid dfp_entnum, dfp.fpermitemid dfp_permitemid")
						.append(" FROM t_perm_disfunperm dfp ").append(" WHERE dfp.fuserid = ? ");
				if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
					sbDisfuncPermSql.append(" and dfp.fentitytypeid in ").append(sqlIn_EntNum);
				}
				disfuncPermDS = DB.queryDataSet(algoKeyPrefix + ".disfuncPermDS", DBRoute.permission,
						sbDisfuncPermSql.toString(), new Object[] { userId });
				if (StringUtils.isNotEmpty(pAppId)) {// 说明只需要查询特定的应用的
					// 数据集关联过滤实体
					disfuncPermDS = disfuncPermDS.join(appEntRelDS3, JoinType.LEFT).on("dfp_entnum", "ent_num") // 关联查询
							.select(new String[] { "dfp_appid", "dfp_entnum", "dfp_permitemid" }, // 要查询的字段
									new String[] { "ent_id", "ent_num" } // 关联查询字段
					).finish();
				}
				// 遍历禁用权限结果集，并从已查出的权限中过滤掉
				while (disfuncPermDS.hasNext()) {
					Row row = disfuncPermDS.next();
					String appId = row.getString("dfp_appid");
					String entityNum = row.getString("dfp_entnum");
					String permItemId = row.getString("dfp_permitemid");
					// Disabled items are subtracted from the merged grants. Removing an item can
					// empty an entity's set, which removes the entity, and an emptied app is
					// removed too. Example: app A {e1:{p}} with disabled (A, e1, p) leaves no A
					// key. A disabled row for an app that has no grants is ignored.
					Map<String, Set<String>> formPermMap = appEntityPermMap.get(appId);
					if (formPermMap == null) {
						continue;
					}

					Set<String> valueSet = formPermMap.get(entityNum);
					if (valueSet != null) {
						valueSet.remove(permItemId);
						if (valueSet.size() == 0) {
							formPermMap.remove(entityNum);
						}
					}
					if (formPermMap.size() == 0) {
						appEntityPermMap.remove(appId);
					}
				}

				// Returning from inside try still runs the finally block, which closes every
				// dataset including the entity-number one.
				return appEntityPermMap;
			} finally {
				if (entityNumDs != null) {
					entityNumDs.close();
				}
				closeDataSet(userPermDS, appEntRelDS1, appEntRelDS2, appEntRelDS3, userRolePermDS, disfuncPermDS);
			}
		}
	}

	public static Map<String, Map<String, Set<String>>> getUserPermWithNoOrgBySingleBizRole(Long userId, String pAppId,
			String sqlIn_EntNum) {
		// Single-business-role variant: only the business role currently selected for the user
		// counts, with its own permission rows plus those of its enabled common roles, minus the
		// role's disabled rows. No selected role gives an empty map.
		Map<String, Map<String, Set<String>>> resultMap = new HashMap<>(16);

		String bizRoleId = UserBizRoleCache.getSelBizRole(userId);
		if (StringUtils.isEmpty(bizRoleId)) {
			return resultMap;
		}

		String algoKeyPrefix = PermCommonUtil.class.getName() + ".getUserPermWithNoOrgBySingleBizRole";
		DataSet bizRolePermDS = null;
		DataSet appEntRelDS1 = null;
		DataSet appEntRelDS2 = null;
		DataSet appEntRelDS3 = null;
		DataSet bizRoleComRolePermDS = null;
		DataSet disfuncPermDS = null;
		try {
			StringBuilder sql = new StringBuilder();

			sql.append(
					"SELECT a.fbizappid brp_appid, a.fentitytypeid brp_entnum, a.fpermitemid brp_permitemid FROM t_perm_bizroleperm a ")
					.append(" WHERE a.fid = ? ");
			if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
				sql.append(" AND a.fentitytypeid in ").append(sqlIn_EntNum);
			}

			// Long.valueOf requires the selected role id to be numeric; the id is then bound as a
			// parameter in each of the three queries.
			bizRolePermDS = DB.queryDataSet(algoKeyPrefix + ".bizRolePermDS", DBRoute.permission, sql.toString(),
					new Object[] { Long.valueOf(bizRoleId) });
			if (StringUtils.isNotEmpty(pAppId)) {
				appEntRelDS1 = queryAppEntNums(pAppId);
				appEntRelDS2 = appEntRelDS1.copy();
				appEntRelDS3 = appEntRelDS1.copy();
				bizRolePermDS = bizRolePermDS.join(appEntRelDS1, JoinType.LEFT).on("brp_entnum", "ent_num").select(
						new String[] { "brp_appid", "brp_entnum", "brp_permitemid" }, new String[] { "ent_id", "ent_num" })
						.finish();
			}

			// Rows are merged into app -> entity -> items; an item repeated across rows collapses
			// in the set.
			while (bizRolePermDS.hasNext()) {
				Row row = bizRolePermDS.next();
				String appId = row.getString("brp_appid");
				String entNum = row.getString("brp_entnum");
				String permItemId = row.getString("brp_permitemid");
				resultMap.computeIfAbsent(appId, k1 -> new HashMap<>(16))
						.computeIfAbsent(entNum, k1 -> new HashSet<>()).add(permItemId);
			}

			// The builder is cleared and reused for the common-role query, which reads only
			// enabled roles and uses DISTINCT.
			sql.setLength(0);
			sql.append(
					"select distinct d.fbizappid brcr_appid, d.fentitytypeid brcr_entnum, d.fpermitemid brcr_permitemid ")
					.append("from t_perm_bizrolecomrole a ").append("join t_perm_role b on a.froleid=b.fid ")
					.append("join t_perm_rolepermdetial d on b.fid=d.froleid ").append("where a.fid = ? ")
					.append("and b.fenable = '1' ");
			if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
				sql.append(" AND d.fentitytypeid in ").append(sqlIn_EntNum);
			}
			// --SQL语句结束
			bizRoleComRolePermDS = DB.queryDataSet(algoKeyPrefix + ".bizRoleCommonPermDS", DBRoute.permission,
					sql.toString(), new Object[] { Long.valueOf(bizRoleId) });
			if (StringUtils.isNotEmpty(pAppId)) {// 说明只需要查询特定的应用的
				// 数据集关联过滤实体
				bizRoleComRolePermDS = bizRoleComRolePermDS.join(appEntRelDS2, JoinType.LEFT).on("brcr_entnum",
						"ent_num") // 关联查询
						.select(new String[] { "brcr_appid", "brcr_entnum", "brcr_permitemid" }, // 要查询的字段
								new String[] { "ent_id", "ent_num" } // 关联查询字段
				).finish();
			}
			// 组合成用户权限结构
			while (bizRoleComRolePermDS.hasNext()) {
				Row row = bizRoleComRolePermDS.next();
				String appId = row.getString("brcr_appid");
				String entNum = row.getString("brcr_entnum");
				String permItemId = row.getString("brcr_permitemid");
				resultMap.computeIfAbsent(appId, k1 -> new HashMap<>(16))
						.computeIfAbsent(entNum, k1 -> new HashSet<>()).add(permItemId);
			}

			sql.setLength(0);
			sql.append(
					"SELECT a.fbizappid dfp_appid, a.fentitytypeid dfp_entnum, a.fpermitemid dfp_permitemid ")
					.append(" FROM t_perm_bizroledisperm a ").append(" WHERE a.fid = ? ");
			if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
				sql.append(" AND a.fentitytypeid in ").append(sqlIn_EntNum);
			}
			// --SQL语句结束
			disfuncPermDS = DB.queryDataSet(algoKeyPrefix + ".disfuncPermDS", DBRoute.permission, sql.toString(),
					new Object[] { Long.valueOf(bizRoleId) });
			if (StringUtils.isNotEmpty(pAppId)) {// 说明只需要查询特定的应用的
				// 数据集关联过滤实体
				disfuncPermDS = disfuncPermDS.join(appEntRelDS3, JoinType.LEFT).on("dfp_entnum", "ent_num") // 关联查询
						.select(new String[] { "dfp_appid", "dfp_entnum", "dfp_permitemid" }, // 要查询的字段
								new String[] { "ent_id", "ent_num" } // 关联查询字段
				).finish();
			}
			// 遍历禁用权限结果集，并从已查出的权限中过滤掉
			while (disfuncPermDS.hasNext()) {
				Row row = disfuncPermDS.next();
				String appId = row.getString("dfp_appid");
				String entNum = row.getString("dfp_entnum");
				String permItemId = row.getString("dfp_permitemid");
				Map<String, Set<String>> formPermMap = resultMap.get(appId);
				if (formPermMap == null) {
					continue;
				}
				Set<String> valueSet = formPermMap.get(entNum);
				if (valueSet != null) {
					valueSet.remove(permItemId);
					if (valueSet.size() == 0) {
						formPermMap.remove(entNum);
					}
				}
				if (formPermMap.size() == 0) {
					resultMap.remove(appId);
				}
			}
		} finally {
			closeDataSet(bizRolePermDS, appEntRelDS1, appEntRelDS2, appEntRelDS3, bizRoleComRolePermDS, disfuncPermDS);
		}
		return resultMap;
	}

	/**
	 * Lists the entities designed in pAppId as ent_id and ent_num columns on the meta route;
	 * callers copy the dataset for each join and close it in their finally blocks.
	 */
	private static DataSet queryAppEntNums(String pAppId) {
		StringBuilder sbAppEntRelSql = new StringBuilder()
				.append("SELECT ent.fid ent_id, ent.fnumber ent_num from t_meta_entitydesign ent ")
				.append(" INNER JOIN t_meta_bizunitrelform burf ON burf.fformid = ent.fid ")
				.append(" WHERE burf.fbizappid = ? ");
		DataSet appEntRelDS = DB.queryDataSet(PermCommonUtil.class.getName() + ".queryAppEntNums", DBRoute.meta,
				sbAppEntRelSql.toString(), new Object[] { pAppId });
		return appEntRelDS;
	}
	
	public static String getDimTypeByEntityNum(String entityNum) {
		return getDimTypeByEntityNum(entityNum, false);
	}
	
	/**
	 * Returns the dimension object's entity number, element 1 of getSuitableDimType, not the
	 * control type number. A blank dimension becomes bos_org for single-dimension lookups; with
	 * multiDim it stays blank and getSuitableDimType returns empty strings.
	 */
	public static String getDimTypeByEntityNum(String entityNum, boolean multiDim) {
		PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityNum);
		String dimType = permControl.getDimension();
		if (!multiDim && StringUtils.isEmpty(dimType)) {
			dimType = "bos_org";// 默认的类型
		}
		return getSuitableDimType(dimType, multiDim)[1];
	}
	
	/**
	 * Returns the control type number itself, defaulting to DIM_ORG for a blank dimension; no
	 * database lookup is made.
	 */
	public static String getDimTypeNumByEntityNum(String entityNum) {
		PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityNum);
		String dimType = permControl.getDimension();
		if (StringUtils.isEmpty(dimType)) {
			dimType = "DIM_ORG";// 默认的类型
		}
		return dimType;
	}
	
	/**
	 * True only when the form's entity controls function permissions and binds at least one
	 * permission item; failures reading the form config reach the caller.
	 */
	public static boolean hasBindingFunctionPerm(String formNum) {
		if (StringUtils.isEmpty(formNum)) {
			return false;
		}
		String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
		PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityNum);
		// 控制实体的功能权限
		if (!permControl.isControlFunction()) {
			return false;
		}
		Set<String> permItemIDs = EntityMetadataCache.getPermissionItems(entityNum);
		if (CollectionUtils.isEmpty(permItemIDs)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Same checks as the one-argument form, plus the given item must be among those the entity
	 * binds.
	 */
	public static boolean hasBindingFunctionPerm(String formNum, String permItemID) {
		if (StringUtils.isEmpty(formNum) || StringUtils.isEmpty(permItemID)) {
			return false;
		}
		String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
		PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityNum);
		// 控制实体的功能权限
		if (!permControl.isControlFunction()) {
			return false;
		}
		Set<String> permItemIDs = EntityMetadataCache.getPermissionItems(entityNum);
		if (CollectionUtils.isEmpty(permItemIDs)) {
			return false;
		}
		return permItemIDs.contains(permItemID);
	}
	
	/**
	 * True when the app's cloud id equals one of two fixed cloud ids; an empty id, an unknown app
	 * or a failing lookup gives false.
	 */
	public static boolean isInSysCloud(String appId) {
		if (StringUtils.isEmpty(appId)) {
			return false;
		}
		AppInfo appInfo = null;
		try {
			appInfo = AppMetadataCache.getAppInfo(appId);
		} catch (Exception e) {
			logger.error(e);
			return false;
		}
		if (appInfo == null) {
			return false;
		}
		String cloudId = appInfo.getCloudId();
		if("83bfebc800000bac".equals(cloudId) || "0QLCSO6KKZC9".equals(cloudId)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Same shape as isInSysCloud with a single fixed cloud id held in a list.
	 */
	public static boolean inHrCloud(String appId) {
		if (StringUtils.isEmpty(appId)) {
			return false;
		}
		AppInfo appInfo = null;
		try {
			appInfo = AppMetadataCache.getAppInfo(appId);
		} catch (Exception e) {
			logger.error(e);
			return false;
		}
		if (appInfo == null) {
			return false;
		}
		String cloudId = appInfo.getCloudId();
		List<String> cloudIds = new ArrayList<>(10);
        
        cloudIds.add("0PEIU203SX4Y");
		
		return cloudIds.contains(cloudId);
	}
	
	/**
	 * 获取系统管理员全选权限时，需要排除的实体。
	 * 
	 * return 返回实体的number
	 */
	public static List<String> getAdminPermExcludedEntities() {
		// Returns a new empty list on every call, so needCheckAdminPerm excludes no entity through
		// it.
		List<String> excludedEntities = new ArrayList<>(10);
		return excludedEntities;
	}
	
	
	/**
	 * Loads both lookup maps and resolves one entity through getCheckPermEntityAppMapNew.
	 */
	public static String getCheckPermAppId_old(String curAppId, String entityNum) {
		Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<String>(1));
		Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
		extAppAndOrgnlAppRelParamMap.put("entityNumList", new ArrayList<String>(1));
		extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
		Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
		Map<String, Object> paramMap = new HashMap<>(8);
		paramMap.put("entOriAppIdMap", entOriAppIdMap);
		paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);

		return getCheckPermAppId_old(curAppId, entityNum, paramMap);
	}
	
	public static String getCheckPermAppId_old(String curAppId, String entityNum, Map<String, Object> paramMap) {
		List<String> entityNums = new ArrayList<>(10);
		entityNums.add(entityNum);
		Map<String, String> checkPermEntityAppMap = getCheckPermEntityAppMapNew(curAppId, entityNums, paramMap);
		String checkPermAppId = checkPermEntityAppMap.get(entityNum);

		return checkPermAppId;
	}

    @Deprecated
    public static String getCheckPermAppId(String curAppId, String entityNum) {
        Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
        Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
        extAppAndOrgnlAppRelParamMap.put("entityNumList", new ArrayList<>(1));
        extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
        Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("entOriAppIdMap", entOriAppIdMap);
        paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
        return getCheckPermAppId(curAppId, entityNum, paramMap);
    }

    /**
     * Single-entity front for getCheckPermEntityAppMap3New; it logs at info level whenever the
     * resolved app differs from curAppId, including when the answer is null.
     */
    public static String getCheckPermAppId(String curAppId, String entityNum, Map<String, Object> paraMap) {
        List<String> entityNums = new ArrayList<>(10);
        entityNums.add(entityNum);
        Map<String, String> checkPermEntityAppMap = getCheckPermEntityAppMap3New(curAppId, entityNums, paraMap);
        String checkPermAppId = checkPermEntityAppMap.get(entityNum);
        if (!Objects.equals(curAppId, checkPermAppId)) {
            //只有跨应用才需要加入日志
            logger.info("PermCommonUtil.getCheckPermAppId(): curAppId:" + curAppId + ", checkPermAppId:" + checkPermAppId );
        }
        return checkPermAppId;
    }

    public static String getCheckPermAppId2(String curAppId, String entityNum) {
        Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
        Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
        extAppAndOrgnlAppRelParamMap.put("entityNumList", new ArrayList<>(1));
        extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
        Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("entOriAppIdMap", entOriAppIdMap);
        paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
        return getCheckPermAppId2(curAppId, entityNum, paramMap);
    }

    /**
     * 通过 getCheckPermEntityAppMap2New 取得实体的权限应用id
     */
    public static String getCheckPermAppId2(String curAppId, String entityNum, Map<String, Object> paramMap) {
        // Single-entity front for the plain 2New resolver; an entity that cannot be resolved gives
        // null.
        List<String> entityNums = new ArrayList<>();
        entityNums.add(entityNum);
        Map<String, String> checkPermEntityAppMap = getCheckPermEntityAppMap2New(curAppId, entityNums, paramMap);
        String checkPermAppId = checkPermEntityAppMap.get(entityNum);
        return checkPermAppId;
    }

    /**
     * Splits on commas and drops empty pieces, so "a,,b," gives [a, b]; surrounding spaces are
     * kept and a null str throws.
     */
    public static List<String> str2List(String str) {
        List<String> list = new ArrayList<>();
        String[] strArray = str.split(",");
        for (String s : strArray) {
            if (s == null || s.length() <= 0) {
                continue;
            }
            list.add(s);
        }
        return list;
    }

    /**
     * Joins with commas, [a, b] giving "a,b"; null or empty gives "". A null element becomes the
     * text "null", and an empty first element suppresses the following comma, so ["", b] gives
     * "b".
     */
    public static String list2Str(List<String> list) {
        if (list == null || list.isEmpty()) {
            return "";
        }
        StringBuilder sbStr = new StringBuilder();
        for (String s : list) {
            if (sbStr.length() > 0) {
                sbStr.append(',');
            }
            sbStr.append(s);
        }
        return sbStr.toString();
    }

    /**
     * The runtime flag in t_meta_appruntime wins when present, else the design flag in
     * t_meta_bizapp is used. Example: design '1' with runtime '0' leaves the app out; design '1'
     * with no runtime row includes it.
     */
    public static List<String> getAllUserAppIds() {
        StringBuilder sql = new StringBuilder();
        sql.append("select a.fid, a.falluserapp aAllUserApp, b.falluserapp bAllUserApp");
        sql.append(" from t_meta_bizapp a");
        sql.append(" left join t_meta_appruntime b on a.fid = b.fid ");
        List<String> result=	DB.query(DBRoute.meta,sql.toString(),null,
                new ResultSetHandler<List<String>>() {

                    @Override
                    public List<String> handle(ResultSet rs) throws SQLException {
                        List<String> list = new ArrayList<>(20);
                        while (rs.next()) {
                            String appId = rs.getString("fid");
                            String aAllUserApp = rs.getString("aAllUserApp");
                            String bAllUserApp = rs.getString("bAllUserApp");
                            String allUserApp  = StringUtils.isEmpty(bAllUserApp) ? aAllUserApp : bAllUserApp;
                            if (!Objects.equals("1", allUserApp) ) {
                                continue;
                            }
                            list.add(appId);
                        }
                        return list;
                    }
                });
        return result;
    }


    /**
     * 获取维度的显示名称
     *
     * @param dimType ：维度编号
     */
    public static String getDimTypeName(String dimType) {
        // Normalizes the input to a control type number first, so either a type number or a
        // dimension entity number works. The name for the request language is preferred, falling
        // back to the default name column; no row for that language gives "".
        String[] suitableDimType=getSuitableDimType(dimType);
        dimType=suitableDimType[0];
        StringBuilder sql = new StringBuilder("select a.fname defname, b.fname name ")
                .append("from t_perm_ctrltype a ").append("left join t_perm_ctrltype_l b on a.fid=b.fid ")
                .append("where a.fnumber = ? and b.flocaleid = ? ");
        Object[] params = {dimType, RequestContext.get().getLang().name()};
        String name = DB.query(DBRoute.permission, sql.toString(), params, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet resultSet) throws Exception {
                if (resultSet.next()) {
                    String name = resultSet.getString("name");
                    if (StringUtils.isEmpty(name)) {
                        name = resultSet.getString("defname");
                    }
                    return name;
                }
                return "";
            }
        });
        return name;
    }

    /**
     * 根据数据对象实体编号或权限控制类型编号获取正确的维度
     *
     * @param dimType ：维度编号
     *
     * @return [0]:权限控制类型编号 [1]:数据对象实体编号 [2]:id [3]:名称
     */
    public static String[] getSuitableDimType(String dimType) {
        return getSuitableDimType(dimType, false);
    }

    /**
     * 根据数据对象实体编号或权限控制类型编号获取正确的维度
     * ，如果能找到用新的权限控制类型编号替换，不能则为原本就是新的权限控制类型编号，不替换。
     *
     * @param dimType  ：维度编号
     * @param multiDim ：是否多个维度。true，如果找不到维度对象，也不返回默认值
     *
     * @return [0]:权限控制类型编号 [1]:数据对象实体编号 [2]:id [3]:名称
     */
    public static String[] getSuitableDimType(String dimType, boolean multiDim) {
        // Tries the input first as a control type number, then as the bizobjectid of a control
        // type, each read from the perm_ctrltype cache. Example: DIM_ORG found by number returns
        // [DIM_ORG, its object entity, id, name]; bos_org found as bizobjectid returns [that
        // type's number, bos_org, id, name]. Nothing found gives four empty strings.
        if (StringUtils.isEmpty(dimType)) {
            return new String[]{"", "", "", ""};
        }
        // DIM_NULL maps straight to the organization dimension only for single-dimension callers;
        // with multiDim it is looked up like any other value.
        if (!multiDim && dimType.equals("DIM_NULL")) {
            // 单个维度的默认组织维度
            return new String[]{"DIM_ORG", "bos_org", "DIM_ORG",
                    ResManager.loadKDString("组织", "PermCommonUtil_0", "bos-permission-cache")};
        }
        DynamicObject dObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "bizobjectid.id,id,name",
                new QFilter[]{new QFilter("number", "=", dimType)});
        if (dObj != null) {
            String dimTypeEntNum = dObj.getString("bizobjectid.id");
            String id = dObj.getString("id");
            String name = dObj.getString("name");
            return new String[]{dimType, dimTypeEntNum, id, name};
        }
        dObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "number,id,name",
                new QFilter[]{new QFilter("bizobjectid", "=", dimType)});
        if (dObj != null) {
            String newDimType = dObj.getString("number");
            String id = dObj.getString("id");
            String name = dObj.getString("name");
            return new String[]{newDimType, dimType, id, name};
        }
        return new String[]{"", "", "", ""};
    }

    /**
     * Row-level dimension control needs function control on and a dimension field: for DIM_ORG
     * either the configured dimension field or the entity's main org, for other dimensions the
     * configured field itself. DIM_NULL, an unknown entity or a blank number give false.
     */
    public static boolean needDimControl(String entityNum) {
        if (StringUtils.isEmpty(entityNum)) {
            return false;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        if (dataEntityType == null) {
            return false;
        }
        PermissionControlType permissionControlType = dataEntityType.getPermissionControlType();
        boolean controlFunction = permissionControlType.isControlFunction();
        if (!controlFunction) {
            return false;
        }
        String dimension = permissionControlType.getDimension();
        if ("DIM_NULL".equals(dimension)) {
            return false;
        }
        if ("DIM_ORG".equals(dimension)) {
            String dataDimensionField = permissionControlType.getDataDimensionField();
            String mainOrg = dataEntityType.getMainOrg();
            if (StringUtils.isEmpty(dataDimensionField) && StringUtils.isEmpty(mainOrg)) {
                return false;
            }
        } else {
            String dataDimensionField = permissionControlType.getDataDimensionField();
            if (StringUtils.isEmpty(dataDimensionField)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 取得实体行权限组织视图 默认主分配字段
     */
    public static String getPermOrgViewScheme(String entityNum) {
        return getPermOrgViewScheme(entityNum, "1");
    }

    /**
     * 取得实体行权限组织视图功能编码 默认主分配字段
     */
    public static String getPermOrgFuncId(String entityNum) {
        return getPermOrgFuncId(entityNum, "1");
    }

    /**
     * Maps org view number to name from cached bos_org_biz rows; empty input or no rows gives an
     * empty map.
     */
    public static Map<String, String> getPermOrgFuncNameMap(Set<String> orgViewSet) {
        if (null == orgViewSet || orgViewSet.isEmpty()) {
            return new HashMap<>(1);
        }

        Map<Object, DynamicObject> bos_org_biz = BusinessDataServiceHelper.loadFromCache("bos_org_biz",
                "fnumber, fname", new QFilter[]{new QFilter("fnumber", "in", orgViewSet)});

        if (null == bos_org_biz || bos_org_biz.isEmpty()) {
            return new HashMap<>(1);
        }

        Map<String, String> map = new HashMap<>(8);
        for (Map.Entry<Object, DynamicObject> mm : bos_org_biz.entrySet()) {
            DynamicObject value = mm.getValue();
            if (null == value) {
                continue;
            }
            map.put(value.getString("fnumber"), value.getString("fname"));
        }

        return map;
    }

    /**
     * 基于指定的分配字段值，取得分配所使用的组织字段属性(的Key)
     *
     * @param entityNum        实体编号
     * @param permCtrlFieldSeq 分配字段值
     */
    public static String getCheckPermOrg(String entityNum, String permCtrlFieldSeq) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        return getCheckPermOrg(dataEntityType, permCtrlFieldSeq);
    }

    /**
     * 取得实体行权限分配所使用的组织字段属性(的Key) 默认主分配字段
     *
     * @param entityNum 实体编号
     */
    public static String getCheckPermOrg(String entityNum) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        return getCheckPermOrg(dataEntityType, "1");
    }

    /**
     * 取得实体行权限分配所使用的组织字段属性(的Key) 默认主分配字段
     *
     * @param dataEntityType 数据实体对象元数据
     */
    public static String getCheckPermOrg(MainEntityType dataEntityType) {
        return getCheckPermOrg(dataEntityType, "1");
    }

    /**
     * 基于指定的分配字段值，取得分配所使用的组织字段属性(的Key)
     *
     * @param dataEntityType   数据实体对象元数据
     * @param permCtrlFieldSeq 分配字段值
     */
    public static String getCheckPermOrg(MainEntityType dataEntityType, String permCtrlFieldSeq) {
        // Returns the organization field key used to assign row permissions: sequence "2" uses the
        // assist dimension field, sequence "1" the main dimension field or, failing that, the main
        // org. Null when the sequence is not "1" or "2", dimension control is off or the dimension
        // is not DIM_ORG.
        PermissionControlType permCtrlType = dataEntityType.getPermissionControlType();
        String entityNum = dataEntityType.getName();
        if (!"1".equals(permCtrlFieldSeq) && !"2".equals(permCtrlFieldSeq)) {
            return null;
        }
        // needDimControl reloads the entity type by name, so dataEntityType must be an entity the
        // metadata cache can find.
        if (!PermCommonUtil.needDimControl(entityNum)) {
            return null;
        }
        if (!"DIM_ORG".equals(permCtrlType.getDimension())) {
            return null;
        }
        String orgFieldKey = null;
        if ("2".equals(permCtrlFieldSeq)) {
            String assistDimField = permCtrlType.getDataAssistDimensionField();
            if (StringUtils.isEmpty(assistDimField)) {
                return null;
            }
            orgFieldKey = assistDimField;
        } else {
            String mainDimField = permCtrlType.getDataDimensionField();
            if (StringUtils.isEmpty(mainDimField)) {
                // 该实体未配置行权限主维度，用单据主组织做分配上下文
                String mainOrg = dataEntityType.getMainOrg();
                if (StringUtils.isEmpty(mainOrg)) {
                    return null;
                } else {
                    orgFieldKey = mainOrg;
                }
            } else {
                orgFieldKey = mainDimField;
            }
        }
        // A stored key of "null" in any case means no field and is returned as "", while a real
        // null means not applicable; callers testing with isEmpty treat both alike.
        if ("null".equalsIgnoreCase(orgFieldKey)) {
            return "";
        }
        return orgFieldKey;
    }

    /**
     * 取得实体行权限分配所使用的维度属性(的Key) 默认主分配字段 如果维度ID为组织，则获取对应的key，否则由传入的key决定
     *
     * @param entityNum 实体编号
     */
    public static String getCheckPermDimObjFieldKey(String entityNum) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        return getCheckPermDimObjFieldKey(dataEntityType, "1");
    }

    /**
     * 基于指定的分配字段值，取得分配所使用的维度属性(的Key)，如果维度ID为组织，则获取对应的key，否则由传入的key决定
     *
     * @param dataEntityType   数据实体对象元数据
     * @param permCtrlFieldSeq 分配字段值
     */
    public static String getCheckPermDimObjFieldKey(MainEntityType dataEntityType, String permCtrlFieldSeq) {
        // Same rules as getCheckPermOrg, to which DIM_ORG is delegated; for other dimensions there
        // is no main-org fallback, so a blank field gives null.
        PermissionControlType permCtrlType = dataEntityType.getPermissionControlType();
        String entityNum = dataEntityType.getName();
        if (!"1".equals(permCtrlFieldSeq) && !"2".equals(permCtrlFieldSeq)) {
            return null;
        }
        if (!PermCommonUtil.needDimControl(entityNum)) {
            return null;
        }
        // 组织维度情况
        if ("DIM_ORG".equals(permCtrlType.getDimension())) {
            return getCheckPermOrg(dataEntityType, permCtrlFieldSeq);
        }
        String dimObjFieldKey = null;
        // 辅助维度
        if ("2".equals(permCtrlFieldSeq)) {
            String assistDimField = permCtrlType.getDataAssistDimensionField();
            if (StringUtils.isEmpty(assistDimField)) {
                return null;
            } else {
                dimObjFieldKey = assistDimField;
            }
        } else {
            String mainDimField = permCtrlType.getDataDimensionField();
            if (StringUtils.isEmpty(mainDimField)) {
                return null;
            } else {
                dimObjFieldKey = mainDimField;
            }
        }
        if ("null".equalsIgnoreCase(dimObjFieldKey)) {
            return "";
        }
        return dimObjFieldKey;
    }

    /**
     * 基于指定的分配字段值，取得分配所使用的组织字段的组织职能编码 默认：15
     *
     * @param entityNum        实体编号
     * @param permCtrlFieldSeq 分配字段值
     */
    public static String getPermOrgFuncId(String entityNum, String permCtrlFieldSeq) {
        // Falls back to "15" when there is no org field, no such property or an empty org
        // function.
        String ORGFUNCID_BIZUNIT = "15";
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        String orgFieldKey = getCheckPermOrg(dataEntityType, permCtrlFieldSeq);
        if (StringUtils.isEmpty(orgFieldKey)) {
            return ORGFUNCID_BIZUNIT;
        }
        // The field key must name an OrgProp; any other property type throws ClassCastException at
        // this cast.
        OrgProp orgProp = (OrgProp) dataEntityType.getProperty(orgFieldKey);
        if (orgProp == null) {
            return ORGFUNCID_BIZUNIT;
        }
        String orgFunc = orgProp.getOrgFunc();
        if (StringUtils.isEmpty(orgFunc)) {
            return ORGFUNCID_BIZUNIT;
        }
        return orgFunc;
    }

    /**
     * 基于指定的分配字段值，取得分配所使用的组织字段的视图方案 默认：15
     *
     * @param entityNum        实体编号
     * @param permCtrlFieldSeq 分配字段值
     */
    public static String getPermOrgViewScheme(String entityNum, String permCtrlFieldSeq) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        return getPermOrgViewScheme(dataEntityType, permCtrlFieldSeq);
    }

    /**
     * 取得实体行权限组织视图 默认主分配字段
     */
    public static String getPermOrgViewScheme(MainEntityType dataEntityType) {
        return getPermOrgViewScheme(dataEntityType, "1");
    }

    /**
     * 基于指定的分配字段值，取得分配所使用的组织字段的视图方案 默认：15
     *
     * @param dataEntityType   数据实体对象元数据
     * @param permCtrlFieldSeq 分配字段值
     */
    public static String getPermOrgViewScheme(MainEntityType dataEntityType, String permCtrlFieldSeq) {
        String ORGFUNCID_BIZUNIT = "15";
        String orgFieldKey = getCheckPermOrg(dataEntityType, permCtrlFieldSeq);
        if (StringUtils.isEmpty(orgFieldKey)) {
            return ORGFUNCID_BIZUNIT;
        }
        return getPermOrgViewSchemeByOrgField(dataEntityType, orgFieldKey);
    }

    public static String getPermOrgViewSchemeByOrgField(String entityNum, String orgFieldKey) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        return getPermOrgViewSchemeByOrgField(dataEntityType, orgFieldKey);
    }

    /**
     * Prefers the org property's view scheme number, then its org function, then "15"; a missing
     * or non-org property also gives "15".
     */
    public static String getPermOrgViewSchemeByOrgField(MainEntityType dataEntityType, String orgFieldKey) {
        String ORGFUNCID_BIZUNIT = "15";
        OrgProp orgProp = null;
        DynamicProperty property = dataEntityType.getProperty(orgFieldKey);
        if (property instanceof OrgProp) {
            orgProp = (OrgProp) dataEntityType.getProperty(orgFieldKey);
        }
        if (property == null || orgProp == null) {
            return ORGFUNCID_BIZUNIT;
        }
        OrgViewSchemeProp orgViewScheme = orgProp.getOrgViewScheme();
        if (orgViewScheme != null) {
            String orgViewSchemeNum = orgViewScheme.getNumber();
            if (StringUtils.isNotEmpty(orgViewSchemeNum)) {
                return orgViewSchemeNum;
            }
        }
        String orgFunc = orgProp.getOrgFunc();
        if (StringUtils.isEmpty(orgFunc)) {
            return ORGFUNCID_BIZUNIT;
        }
        return orgFunc;
    }

    /**
     * 根据实体编号和字段属性编号的获取其适用的组织视图编号
     */
    public static String getUseOrgViewNum(String entityNum, String propKey) {
        // For a basedata or multi-basedata field the view comes from the org field that field
        // depends on (getOrgProp); any other field, a lookup failure or a blank argument gives
        // "15".
        if (StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(propKey)) {
            return "15";
        }
        MainEntityType dataEntityType = null;
        IDataEntityProperty prop;
        try {
            dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
            prop = null;
        } catch (Exception e) {
            logger.error("Can't find entity: " + entityNum, e);
            return "15";
        }
        try {
            prop = dataEntityType.findProperty(propKey);
        } catch (Exception e) {
            logger.error("Can't find entity[" + entityNum + "]propkey[" + propKey + "]", e);
            return "15";
        }
        if (prop instanceof BasedataProp) {
            BasedataProp bdProp = (BasedataProp) prop;
            String orgKey = bdProp.getOrgProp();
            return PermCommonUtil.getPermOrgViewSchemeByOrgField(dataEntityType, orgKey);
        } else if (prop instanceof MulBasedataProp) {
            MulBasedataProp mulBdProp = (MulBasedataProp) prop;
            String orgKey = mulBdProp.getOrgProp();
            return PermCommonUtil.getPermOrgViewSchemeByOrgField(dataEntityType, orgKey);
        }
        return "15";
    }

    /**
     * 验证是否存在操作权限规则对象的重复生效
     *
     * @param curOpRuleObjId       当前操作权限规则对象ID (可用于更新)
     * @param curOrgIdListFromView 当前操作权限规则对象组织范围
     * @param operationKey         当前操作权限
     * @param entityNum            当前操作权限规则对象实体编号
     */
    public static boolean existsDuplicateOpRulObjEnable(String curOpRuleObjId, List<Long> curOrgIdListFromView,
                                                        String operationKey, String entityNum, String appId) {
        // True when another enabled operation-rule object exists for the same entity, operation
        // key and app; excluding curOpRuleObjId lets an object being updated not match itself.
        List<QFilter> filterList = new ArrayList<>(10);
        filterList.add(new QFilter("entitytype.id", "=", entityNum));
        filterList.add(new QFilter("objenabled", "=", "1"));
        filterList.add(new QFilter("operationrule.operation_key", "=", operationKey));
        filterList.add(new QFilter("bizapp", "=", appId));

        if (StringUtils.isNotEmpty(curOpRuleObjId)) {
            filterList.add(new QFilter("id", "!=", curOpRuleObjId));
        }
        DynamicObject[] otherOpRuleObjDObjs =
                BusinessDataServiceHelper.load("perm_operationruleobj", "id", filterList.toArray(new QFilter[]{}));
        if (otherOpRuleObjDObjs == null || otherOpRuleObjDObjs.length == 0) {
            return false;
        }
        return true;
    }

    /**
     * Closes each non-null dataset in order; nulls are skipped.
     */
    public static void closeDataSet(DataSet... dataSets) {
        for (DataSet dataSet : dataSets) {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * True only for user id 10; a null userId throws NullPointerException.
     */
    public static boolean isCosmicUser(Long userId) {
        if (userId.equals(10L)) {
            return true;
        }
        return false;
    }

    public static QFilter getQFilterFromEntNumRuleJson(String pEntityNum, String ruleJsonStr) {
        if (StringUtils.isEmpty(ruleJsonStr)) {
            return null;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);
        return getQFilterFromFilterGridJsonStr(entityType, ruleJsonStr);

    }

    /**
     * Builds the sentinel 2999-12-31 23:59:59 in the local zone with the deprecated Date setters:
     * setYear takes years since 1900 and setMonth is zero-based, so 11 is December. Milliseconds
     * come from the current clock.
     */
    public static Date getDefaultEndTime() {
        Date date = new Date();
        date.setYear(1099);
        date.setMonth(11);
        date.setDate(31);
        date.setHours(23);
        date.setMinutes(59);
        date.setSeconds(59);
        long milliseconds = date.getTime();
        // Example: 23:59:59.700 becomes 23:59:59.200, while .400 is kept, so the value never
        // rounds into the next second.
        long mod = milliseconds % 1000;
        if (mod > 500) {
            milliseconds = milliseconds - 500;
            date.setTime(milliseconds);
        }

        return date;
    }

    /**
     * 基于当前时间判断，是否过期
     *
     * @return true:过期，false：未过期
     */
    public static boolean isExpireTime(Date startTime, Date endTime) {
        return isExpireTime(new Date(), startTime, endTime);
    }

    /**
     * @param specificDate
     *            指定日期
     * @param startTime
     *            开始时间
     * @param endTime
     *            结束时间
     * @return true:过期，false：未过期
     */
    public static boolean isExpireTime(Date specificDate, Date startTime, Date endTime) {
        //开始、结束时间都为空，肯定不过期,一直生效
        if (startTime == null && endTime == null) {
            return false;
        }
        // 开始时间为空，结束时间非空，则判定是否到过期时间（即当前时间是否大于结束时间）
        if (startTime == null && endTime != null) {
            return specificDate.after(endTime);
        }

        // 开始时间非空，结束时间为空，一定不过期(到了开始时间一直生效到无限大)
        if (startTime != null && endTime == null) {
            return false;
        }

        // 开始时间非空，结束时间非空
        return specificDate.after(endTime);

    }

    /**
     * 根据指定日期，判断是否在指定两个时间之内
     *
     * @param specificDate 指定日期
     * @param startTime    开始时间
     * @param endTime      结束时间
     *
     * @return true:在指定日期之内，false：不在指定日期之内
     */
    public static boolean isInValidateTime(Date specificDate, Date startTime, Date endTime) {
        //开始、结束时间都为空，肯定在指定日期之内,一直生效
        if (startTime == null && endTime == null) {
            return true;
        }
        // 开始时间为空，结束时间非空，则判定是否到过期时间（即当前时间是否小于结束时间）
        if (startTime == null) {
            return specificDate.before(endTime);
        }

        // 开始时间非空，结束时间为空，则判定是否到开始时间（即当前时间是否大于开始时间）
        if (endTime == null) {

            return specificDate.after(startTime);

        }

        // 开始时间非空，结束时间非空
        return specificDate.after(startTime) && specificDate.before(endTime);
    }

    public static boolean isInValidateTime(Date startTime, Date endTime) {
        Date now = new Date();
        return isInValidateTime(now, startTime, endTime);
    }

	/**
	 * 计算缓存的剩余过期时间，防止缓存时间超过下次更新时间导致缓存旧数据
	 * @param specificDate 特定时间endTime下次失效
	 * @param endTime 默认传入的过期时间
	 */
	public static int calcRemainExpireTime(Date specificDate,Date endTime){
		// Missing dates or an end time already reached fall back to the full cache expiry.
		if(specificDate==null || endTime==null){
			return CacheMrg.getExpireTime();
		}
		long remainTime= endTime.getTime()-specificDate.getTime();
		if (remainTime<=0L) {
			return CacheMrg.getExpireTime();
		}
		int expireTimeInSec = CacheMrg.getExpireTime();
		// Example: expiry 3600 s and an end 90 s away give 90000 ms below 3600000 ms, so 90 is
		// returned; an end two hours away returns the cap 3600.
		long expireTimeInMillSec =1000*expireTimeInSec;
		if (remainTime >= expireTimeInMillSec) {
			return expireTimeInSec;
		}
		return (int)remainTime/1000;
	}

	/**
	 * 计算缓存的剩余过期时间，防止缓存时间超过下次更新时间导致缓存旧数据
	 * @param endTime 默认传入的过期时间
	 */
	public static int calcRemainExpireTime(Date endTime){
		Date now=new Date();
		return calcRemainExpireTime(now,endTime);
	}

	/**
	 * 从JsonStr转换为QFilter（用于权限控制+字段权限通使用）
	 *
	 * @param entityType 实体类型
	 * @param ruleJsonStr json字符串
	 * @return qfilter
	 */
	public static QFilter getQFilterFromFilterGridJsonStr(MainEntityType entityType,String ruleJsonStr){
		if(StringUtils.isEmpty(ruleJsonStr)){
			return null;
		}
		// Deserializes the JSON into a FilterCondition and builds a QFilter without any
		// my-permitted replacement; the overload that takes appId adds that step.
		FilterCondition fc = SerializationUtils.fromJsonString(ruleJsonStr, FilterCondition.class);
		return getQFilterFromFilterCondition(entityType, fc);
	}

	/**
	 * 带应用参数的过滤条件转换为QFilter
	 *
	 * @param appId 下面四个参数用于转换|我的有权
	 * @param entityType 实体类型
	 * @param ruleJsonStr json字符串
	 */
	public static QFilter getQFilterFromFilterGridJsonStr(String appId,MainEntityType entityType,String ruleJsonStr){
		if(StringUtils.isEmpty(ruleJsonStr)){
			return null;
		}
		FilterCondition fc = SerializationUtils.fromJsonString(ruleJsonStr, FilterCondition.class);
		return getQFilterFromFilterCondition(appId, entityType, fc);
	}

	public static QFilter getQFilterFromEntNumFilterCondition(String pEntityNum, FilterCondition fc){
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);
		return getQFilterFromFilterCondition(entityType, fc);
	}

	public static QFilter getQFilterFromFilterCondition(MainEntityType entityType, FilterCondition fc){
		if (fc == null) {
			return null;
		}
		// The builder gets fresh TimeService and UserService instances so time and user conditions
		// can be resolved; buildFilter has to run before getQFilter.
		FilterBuilder builder = new FilterBuilder(entityType, fc);
		builder.setTimeService(new TimeService());
		builder.setUserService(new UserService());
		builder.buildFilter();
		QFilter  resultFilter = builder.getQFilter();
		return resultFilter;
	}

	public static QFilter getQFilterFromFilterCondition(String appId,MainEntityType entityType, FilterCondition fc){
		if (fc == null) {
			return null;
		}
		// Rows with a perm_myhasright_ compare type are rewritten in place into plain conditions
		// over the user's permitted dimension ids before building, with mustQuery true.
		fc = replaceMyHasRight(appId, entityType, fc, true);
		FilterBuilder builder = new FilterBuilder(entityType, fc);
		builder.setTimeService(new TimeService());
		builder.setUserService(new UserService());
		builder.buildFilter();
		QFilter  resultFilter = builder.getQFilter();
		return resultFilter;
	}
	
	/**
	 * FilterCondition中替换提交的我的有权过滤字段内部值
	 * @param appId 应用ID
	 * @param entityType 实体类型元数据
	 * @param fc 当前过滤条件
	 * @param mustQuery 是否强制替换过滤条件
	 * @return fc
	 */
	public static FilterCondition replaceMyHasRight(String appId,MainEntityType entityType,
			FilterCondition fc,boolean mustQuery) {
		// Mutates fc in place and returns the same object. For each row whose compare type
		// contains perm_myhasright_<dim>, where <dim> is a known control type, it loads the
		// current user's permitted ids for that dimension, app and entity, and rewrites the row's
		// compare type, description, field name and values.
		List<SimpleFilterRow> filterList = fc.getFilterRow();
		// The control type map is loaded once per call and keyed by the dimension text that
		// follows the prefix.
		PermCtrlTypeReq req = new PermCtrlTypeReq(null, Sets.newHashSet("1"), null, null, null);
		Map<String, PermCtrlType> permCtrlTypeMap = IsoDimHelper.getEntPermCtrlTypeMap(req);
		Set<Long> dimIdSet = null;
		String orgView = null;
		// This one fixed permission item id is passed to every permitted-id lookup in the call.
		String permItemId = "47150e89000000ac";
		long currUserId = RequestContext.get().getCurrUserId();
		for (Iterator<SimpleFilterRow> iterator = filterList.iterator(); iterator.hasNext(); ) {
			SimpleFilterRow sfr = iterator.next();	
			String compType =sfr.getCompareType();
			if(!compType.contains("perm_myhasright_")){
				continue;
			}
			//兼容老的
			String fieldKey = sfr.getFieldName();
			// A field such as org.name is cut to org for the view-scheme lookup; a field without a
			// dot is used whole.
			int i = fieldKey.lastIndexOf('.');
			if(i>0){
				fieldKey = fieldKey.substring(0, i);
			}
			// Example: compare type perm_myhasright_bos_org gives the dimension bos_org.
			String dimType = compType.replace("perm_myhasright_", "");
			PermCtrlType permCtrlType = permCtrlTypeMap.get(dimType);
			if(null == permCtrlType){
				continue;
			}
			String entityNum = entityType.getName();
			PermissionService permService = ServiceFactory.getService(PermissionService.class);
			HasPermOrgResult hasPermOrgResult = null;
			
			//获取有权组织
			if(Objects.equals("bos_org", dimType)){
				// Organization rows use the field's view scheme and include subordinates; in query
				// mode, a user holding all orgs gets every org of that view appended to the
				// permitted list held by the result.
				orgView = getPermOrgViewSchemeByOrgField(entityNum,fieldKey);
				//是否包含下级为true
				hasPermOrgResult = permService.getAllPermOrgs(currUserId, dimType, orgView, true, appId, entityNum, permItemId);
				//查询所有组织是否要转换[子看父]
				if(mustQuery && hasPermOrgResult.hasAllOrgPerm()){
					hasPermOrgResult.getHasPermOrgs().addAll(OrgUnitServiceHelper.getAllOrg(orgView));
				}
				//查询且是组织,兼容为原条件
				sfr.setCompareType(CompareTypeEnum.ORGIN.getId());
			}else{
				//是否包含下级为false
				hasPermOrgResult = permService.getAllPermOrgs(currUserId, dimType, null, false, appId, entityNum, permItemId);
				//查询且是非组织
				sfr.setCompareType(CompareTypeEnum.IN.getId());
			}
			//比较类型描述替换为我的有权
			sfr.setCompareTypeDesc(DrHelper.getMyHasRightPrefixDesc() + permCtrlType.getName());
			//获取权限字段
			String fieldName = sfr.getFieldName();
			// The value field is moved to the id of the referenced object: org.name becomes
			// org.id.
			if(fieldName.contains(".")){
				fieldName = fieldName.substring(0,fieldName.lastIndexOf('.')) +".id";
				sfr.setFieldName(fieldName);
			}
			List<FilterValue> valueList = new ArrayList<>();
			boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
			//权限拦截场景，所有组织将其转换
			if(!mustQuery && hasAllOrgPerm){
				FilterValue fv = new FilterValue();
				fv.setId(Uuid16.create().toString());
				fv.setValue("999");
				valueList.add(fv);
				sfr.setValue(valueList);
				continue;
			}else if(!mustQuery && !hasAllOrgPerm){
				//非查询场景且不是所有权限，同样写入占位值999
				FilterValue fv = new FilterValue();
				fv.setId(Uuid16.create().toString());
				fv.setValue("999");
				valueList.add(fv);
				sfr.setValue(valueList);
				continue;
			}

			//查询我的有权，获取所有组织
			dimIdSet = new HashSet<>(hasPermOrgResult.getHasPermOrgs());
			// In query mode a partial org grant is passed through IOrgService.filterOrgDuty for
			// the row's view before its ids are used.
			if(mustQuery && !hasAllOrgPerm && Objects.equals("bos_org", dimType)){
				IOrgService orgService = ServiceFactory.getService(IOrgService.class);
				List<Long> dimIdList = orgService.filterOrgDuty(new ArrayList<>(dimIdSet), orgView);
				dimIdSet = new HashSet<>(dimIdList);
			}
			//如果有权,写值
			if (null != dimIdSet && !dimIdSet.isEmpty()) {
				for (Long dimId : dimIdSet) {
					FilterValue fv = new FilterValue();
					fv.setId(Uuid16.create().toString());
					fv.setValue(String.valueOf(dimId));
					valueList.add(fv);
				}
			} else{
				// With no permitted ids the row gets the single value -1 instead of an empty value
				// list.
				FilterValue fv = new FilterValue();
				fv.setId(Uuid16.create().toString());
				fv.setValue("-1");
				valueList.add(fv);
			}
			sfr.setValue(valueList);
		}
		return fc;
	}


	/**
	 * 验证过滤条件是否合法
	 * @param pEntityNum 实体Num
	 * @param fc 过滤条件
	 */
	public static void  validateFilterCondition(String pEntityNum, FilterCondition fc){
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);
		validateFilterCondition(entityType,fc);
	}

	/**
	 * 验证过滤条件是否合法
	 *
	 * @param entityType 实体Type
	 * @param fc 过滤条件
	 */
	public static void validateFilterCondition(MainEntityType entityType, FilterCondition fc){
		if (fc == null) {
			return;
		}
		// Validation uses an empty app id and mustQuery false, so rewritten rows get the
		// placeholder; the builder is run with parsing off only for its checks and the built
		// filter is discarded.
		fc = replaceMyHasRight("", entityType, fc, false);
		FilterBuilderParameter fbp = new FilterBuilderParameter(entityType, fc);
		fbp.setNeedParse(false);
		FilterBuilder builder = new FilterBuilder(fbp);
		builder.setTimeService(new TimeService());
		builder.setUserService(new UserService());
		builder.buildFilter();
	}

	/**
	 * 从FilterCondition生成的SQLWhere
	 */
	public static String getDataRuleScriptFromFilterCond(MainEntityType entityType,FilterCondition fc){
		if (fc == null) {
			return null;
		}
		// Returns the first string of buildFilterScript, the SQL-like form of the condition,
		// rather than a QFilter.
		FilterBuilder builder = new FilterBuilder(entityType, fc);
		builder.setTimeService(new TimeService());
		builder.setUserService(new UserService());
		builder.buildFilter();
		String dataRuleScript = builder.buildFilterScript()[0];
		return dataRuleScript;
	}

	/**
	 * 从JsonStr转换为SQLWhere（用于权限控制+字段权限通使用）
	 */
	public static String getDataRuleScriptFromJson(MainEntityType entityType,String ruleJsonStr){
		if(StringUtils.isEmpty(ruleJsonStr)){
			return null;
		}
		FilterCondition fc = SerializationUtils.fromJsonString(ruleJsonStr, FilterCondition.class);
		FilterBuilder builder = new FilterBuilder(entityType, fc);
		builder.setTimeService(new TimeService());
		builder.setUserService(new UserService());
		builder.buildFilter();
		String[] buildFilterScript = builder.buildFilterScript();
		if (buildFilterScript == null || buildFilterScript.length == 0) {
			return null;
		}
		String dataRuleScript = buildFilterScript[0];
		return dataRuleScript;
	}

	/**
	 * @param entityNum 实体Num
	 * @param srcQFilter 要转换QFilter
	 * @return QFilter
	 *
	 * Qfilter转换(视图转实体)
	 */
	public static QFilter convertQFilter(String entityNum, QFilter srcQFilter) {
		// Starts a fresh memo map, so repeated sub-conditions are converted only once within this
		// call.
		Map<String , QFilter> convertRuleRowMap = new HashMap<>(16);
		return convertQFilter(entityNum,srcQFilter,convertRuleRowMap);
	}

	/**
	 * Qfilter转换(视图转实体)
	 * convertRuleRowMap缓存,防止重复转化
	 *
	 * @param entityNum 实体Num
	 * @param srcQFilter 要转换QFilter
	 * @param convertRuleRowMap 转换过且Key相同的装此map中
	 * @return QFilter
	 */
	public static QFilter convertQFilter(String entityNum,QFilter srcQFilter,Map<String , QFilter> convertRuleRowMap) {
		// Rewrites each leaf whose property path passes through a join property, a reference
		// (basedata, bill reference, multi-basedata) or an entry into a condition on the entity's
		// own fields, by querying the referenced entity for matching ids. Results are memoized in
		// convertRuleRowMap by serialized form, for the whole filter and for each converted leaf.
		if (srcQFilter == null) {
			return null;
		}
		String serializedQFilterStr = srcQFilter.toSerializedString();
		QFilter resultFromMap = convertRuleRowMap.get(serializedQFilterStr);
		//convertRuleRowMap中存在直接返回
		if(resultFromMap!=null){
			return resultFromMap;
		}

		// Per-call cache of the entity type so each leaf does not reload it.
		Map<String , MainEntityType> entityTypeInfo= new HashMap<>(16);
		QFilter resultQFilter = srcQFilter.trans(q -> {
			//convertRuleRowMap中已有相同Key的直接返回(防重复转换)
			QFilter hasConvertQFilter = convertRuleRowMap.get(q.toSerializedString());
			if(hasConvertQFilter!=null){
				return hasConvertQFilter;
			}
			String propKey = q.getProperty();
			String[] propPartArr = propKey.split("\\.");
			// A plain field such as billno needs no conversion and is returned as is.
			if (propPartArr.length == 1) {
				return q;
			}
			QFilter returnQFilter =null;
			MainEntityType entityType = entityTypeInfo.get(entityNum);
			if (entityType == null) {
				entityType = EntityMetadataCache.getDataEntityType(entityNum);
				entityTypeInfo.put(entityNum, entityType);
			}
			DynamicProperty dyProp = entityType.getProperty(propPartArr[0]);
			// Join property: the join prefix is stripped, the rest is converted against the joined
			// entity recursively, and the join name is put back in front; a path with no dot is
			// left alone.
			if ((Object) dyProp instanceof JoinProperty) {
				JoinProperty jp = (JoinProperty) (Object) dyProp;
				String subEntNum = jp.getName();
				String subEntPropKey = q.getProperty();
				int dotIndex = subEntPropKey.indexOf('.');
				if (dotIndex == -1) {
					return q;
				}
				String newSubEntPropKey = subEntPropKey.substring(dotIndex + 1);
				q = new QFilter(newSubEntPropKey, q.getCP(), q.getValue());
				q = convertQFilter(subEntNum, q, convertRuleRowMap);
				q = new QFilter(subEntNum + "." + q.getProperty(), q.getCP(), q.getValue());
			}else if(dyProp instanceof BasedataProp || dyProp instanceof RefBillProp || dyProp instanceof MulBasedataProp){
				// Reference on the main entity: propCollapse turns, for example, customer.name
				// like x into customer in (ids of customers whose name matches).
				return propCollapse(null, convertRuleRowMap, q, propPartArr, dyProp);
			}else if(dyProp instanceof EntryProp){
				// Entry field: the second segment is looked up in the entry's row type; only a
				// reference there with at least three segments is rewritten, other entry paths
				// pass through unchanged.
				dyProp = ((EntryProp) dyProp).getDynamicCollectionItemPropertyType().getProperty(propPartArr[1]);
				if((dyProp instanceof BasedataProp || dyProp instanceof RefBillProp || dyProp instanceof MulBasedataProp) && propPartArr.length>=3){
					String baseEntityId = getBaseOrBillEntityNum(dyProp);
					QFilter bdPropInEntry = null;
					// 基础资料内代开分录情况，如 基础资料.单据分录.单据分录.基础资料.字段
					MainEntityType subEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
					// The third segment, read on the referenced entity, decides how many segments
					// propCollapse receives and whether "id" is added as the compared field when
					// the path ends at a further reference or entry.
					DynamicProperty subEntProp = subEntityType.getProperty(propPartArr[2]);
					// 基础资料内部单据分录和基础资料分录兼容
					if (dyProp instanceof MulBasedataProp) {
						if (propPartArr.length == 3) {
							bdPropInEntry = propCollapse(null, convertRuleRowMap, q, new String[]{propPartArr[1], propPartArr[2], "id"}, dyProp);
						} else {
							bdPropInEntry = propCollapse(null, convertRuleRowMap, q, new String[]{propPartArr[1], propPartArr[2], propPartArr[3]}, dyProp);
						}
					} else if (subEntProp instanceof BasedataProp || subEntProp instanceof RefBillProp) {
						if (propPartArr.length == 3) {
							bdPropInEntry = propCollapse(null, convertRuleRowMap, q, new String[]{propPartArr[1], propPartArr[2], "id"}, dyProp);
						} else {
							bdPropInEntry = propCollapse(null, convertRuleRowMap, q, new String[]{propPartArr[1], propPartArr[2], propPartArr[3]}, dyProp);
						}
					} else if (subEntProp instanceof EntryProp) {
						if (propPartArr.length == 3) {
							bdPropInEntry = propCollapse(null, convertRuleRowMap, q, new String[]{propPartArr[1], propPartArr[2], "id"}, dyProp);
						} else if (propPartArr.length == 4) {
							bdPropInEntry = propCollapse(null, convertRuleRowMap, q, new String[]{propPartArr[1], propPartArr[2], propPartArr[3], "id"}, dyProp);
						} else {
							bdPropInEntry = propCollapse(null, convertRuleRowMap, q, new String[]{propPartArr[1], propPartArr[2], propPartArr[3], propPartArr[4]}, dyProp);
						}
					} else {
						// Example: entry.material.number = x, with number a plain field, collapses
						// [material, number] to material in (ids) and is then prefixed as
						// entry.material.
						bdPropInEntry = propCollapse(null, convertRuleRowMap, q, new String[]{propPartArr[1], propPartArr[2]}, dyProp);
					}
					// The collapsed condition is re-prefixed with the entry key; emptiness checks
					// keep their own operator, and anything else becomes in, or not in when the
					// collapse produced not in.
					if(bdPropInEntry.getValue() instanceof QEmptyValue){
						returnQFilter = new QFilter(propPartArr[0] + "." + bdPropInEntry.getProperty(), bdPropInEntry.getCP(), bdPropInEntry.getValue());
					}else{
						String finalCP = "in";
						if("not in".equals(bdPropInEntry.getCP())){
							finalCP = "not in";
						}
						returnQFilter = new QFilter(propPartArr[0] + "." + bdPropInEntry.getProperty(), finalCP, bdPropInEntry.getValue());
					}
					convertRuleRowMap.put(q.toSerializedString(),returnQFilter);
					return returnQFilter;
				}
			}
			return q;
		});
		convertRuleRowMap.put(serializedQFilterStr,resultQFilter);
		return resultQFilter;
	}

	/**
	 * Referenced entity number for basedata, multi-basedata or bill-reference properties; "" for
	 * any other property.
	 */
	private static String getBaseOrBillEntityNum(IDataEntityProperty prop) {
		String entityNum = "";
		if (prop instanceof BasedataProp) {
			entityNum = ((BasedataProp) prop).getBaseEntityId();
		} else if (prop instanceof MulBasedataProp) {
			entityNum = ((MulBasedataProp) prop).getBaseEntityId();
		} else if (prop instanceof RefBillProp) {
			entityNum = ((RefBillProp) prop).getBillEntityId();
		}
		return entityNum;
	}

	// 将多级属性的过滤条件逐级折叠为对当前属性的id过滤
	private static QFilter propCollapse(String baseEntityNum, Map<String, QFilter> convertRuleRowMap, QFilter q,
			String[] propPartArr, DynamicProperty dyProp) {

		QFilter resultFilter;
		// Paths of three or more segments are collapsed from the innermost reference outwards by
		// recursive calls; two-segment paths are resolved directly by querying the referenced
		// entity for matching ids.
		if (propPartArr.length > 2) {
			resultFilter = null;
			String propKey0 = propPartArr[0];

			String propKey1 = propPartArr[1];
			String propKey2 = propPartArr[2];
			String propKey3 = "";
			if (propPartArr.length > 3) {
				propKey3 = propPartArr[3];
			}

			if ((dyProp instanceof BasedataProp) || (dyProp instanceof RefBillProp)) {
				baseEntityNum = getBaseOrBillEntityNum(dyProp);

				DynamicProperty subProp = EntityMetadataCache.getDataEntityType(baseEntityNum).getProperty(propKey1);

				// Example: a.b.c, where a refers to A and b on A refers to B: first b.c is
				// collapsed on B into b in (ids), then a.b in (...) is collapsed on A into a in
				// (ids).
				if ((subProp instanceof BasedataProp) || (subProp instanceof RefBillProp)) {
					String subBaseDataEntityNum = getBaseOrBillEntityNum(subProp);

					DynamicProperty thirdProp = EntityMetadataCache.getDataEntityType(subBaseDataEntityNum)
							.getProperty(propKey2);

					resultFilter = new QFilter(propKey1 + "." + propKey2, q.getCP(), q.getValue());
					resultFilter = propCollapse(subBaseDataEntityNum, convertRuleRowMap, resultFilter,
							new String[] { propKey1, propKey2 }, thirdProp);
					// 最后再来一次
					resultFilter = new QFilter(propKey0 + "." + propKey1, resultFilter.getCP(), resultFilter.getValue());
					resultFilter = propCollapse(baseEntityNum, convertRuleRowMap, resultFilter,
							new String[] { propKey0, propKey1 }, subProp);
				} else if (subProp instanceof EntryProp) {

					// Entry inside the referenced entity: an item-class field keeps the full path,
					// a reference in the entry is collapsed on its own entity first with the
					// compared field defaulting to id, and any other entry field is collapsed
					// directly.
					DynamicProperty thirdProp = ((EntryProp) subProp).getDynamicCollectionItemPropertyType()
							.getProperty(propKey2);

					if (thirdProp instanceof ItemClassTypeProp) {
						resultFilter = new QFilter(propKey0 + "." + propKey1 + "." + propKey2, q.getCP(), q.getValue());
					} else if ((thirdProp instanceof BasedataProp) || (thirdProp instanceof RefBillProp)) {

						String thirdBaseDataEntityNum = getBaseOrBillEntityNum(thirdProp);

						if (StringUtils.isEmpty(propKey3)) {
							propKey3 = "id";
						}

						DynamicProperty lastProp = EntityMetadataCache.getDataEntityType(thirdBaseDataEntityNum)
								.getProperty(propKey3);

						resultFilter = new QFilter(propKey2 + "." + propKey3, q.getCP(), q.getValue());
						resultFilter = propCollapse(thirdBaseDataEntityNum, convertRuleRowMap, resultFilter,
								new String[] { propKey2, propKey3 }, lastProp);
						resultFilter = new QFilter(propKey0 + "." + propKey2, resultFilter.getCP(),
								resultFilter.getValue());
						resultFilter = propCollapse(baseEntityNum, convertRuleRowMap, resultFilter,
								new String[] { propKey0, propKey1 + "." + propKey2 }, dyProp);
					} else {
						resultFilter = new QFilter(propKey1 + "." + propKey2, q.getCP(), q.getValue());
						resultFilter = propCollapse(baseEntityNum, convertRuleRowMap, resultFilter,
								new String[] { propKey1, propKey2 }, dyProp);
						resultFilter = new QFilter(propKey0, resultFilter.getCP(), resultFilter.getValue());
					}

				} else {
					// A plain field on the referenced entity at depth three or more is returned
					// unchanged.
					return q;
				}
			} else if (dyProp instanceof MulBasedataProp) {
				return collapseMulBasedataProp(q, dyProp, propKey0, propKey2);
			}

			return resultFilter;
		} else {

			// Two-segment case: a.f cp v becomes a condition on a, built from the ids of a's
			// entity whose f satisfies cp v.
			if (StringUtils.isEmpty(baseEntityNum)) {
				baseEntityNum = getBaseOrBillEntityNum(dyProp);
			}

			String propKey0 = propPartArr[0];
			String propKey1 = propPartArr[1];
			String compareType = q.getCP();
			Object value = q.getValue();
			// Multi-basedata filter values carry their own entity name and inner value; for like
			// and not like, a list's first element or a string is wrapped in % signs, so abc
			// becomes %abc%.
			if (value instanceof MultiBaseDataFilterValue) {
				MultiBaseDataFilterValue mulBdFilterValue = ((MultiBaseDataFilterValue) value);
				value = mulBdFilterValue.getValue();
				if ("like".equalsIgnoreCase(compareType) || "not like".equalsIgnoreCase(compareType)) {
					if (value instanceof List) {
						List tempValueList = (List) value;
						if (!tempValueList.isEmpty()) {
							Object tempValue = tempValueList.get(0);
							value = new StringBuilder("%").append(tempValue).append("%").toString();
						}
					} else if (value instanceof String) {
						value = new StringBuilder("%").append(value).append("%").toString();
					}
				}
				baseEntityNum = mulBdFilterValue.getBaseDataName();
			}

			QFilter returnQFilter;

			// Inequality is inverted: ids where f equals the value are fetched and the result is a
			// not in ids. Example: customer.name != X becomes customer not in (ids of customers
			// named X).
			if (q.getCP().equals("<>") || q.getCP().equals("!=")) {
				// !=基础资料
				QFilter newQ = new QFilter(propKey1, "=", value);
				DynamicObjectCollection doc = QueryServiceHelper.query(baseEntityNum, "id", new QFilter[] { newQ });
				List<Object> ids = new ArrayList<>(10);
				for (DynamicObject dObj : doc) {
					ids.add(dObj.get("id"));
				}

				returnQFilter = new QFilter(propKey0, "not in", ids);
			} else if ((q.getCP().equals("=") && q.getValue() instanceof QEmptyValue) || q.getCP().equals("is null")) {
				IDataEntityType parent = dyProp.getParent();

				if (dyProp instanceof MulBasedataProp) {

					returnQFilter = collapseMulBasedataProp(q, dyProp, propKey0, "id");
				} else {

					returnQFilter = new QFilter(propKey0, "=", QEmptyValue.value);
				}

			} else if (q.getCP().equalsIgnoreCase("not in")) {
				// 1.根据值找到对应的ids
				// 2.根据ids进行转换
				QFilter newQ = new QFilter(propKey1, "in", value);
				// not in is handled the same way: in on the referenced entity, then not in on the
				// reference.
				DynamicObjectCollection doc = QueryServiceHelper.query(baseEntityNum, "id", new QFilter[] { newQ });
				List<Object> ids = new ArrayList<>(10);
				for (DynamicObject dObj : doc) {
					ids.add(dObj.get("id"));
				}

				returnQFilter = new QFilter(propKey0, "not in", ids);
			} else {
				// Other operators are kept on the referenced field and the matching ids become a
				// in ids; no match gives an empty id list.
				QFilter newQ = new QFilter(propKey1, q.getCP(), value);
				DynamicObjectCollection doc = QueryServiceHelper.query(baseEntityNum, "id", new QFilter[] { newQ });
				List<Object> ids = new ArrayList<>(10);
				for (DynamicObject dObj : doc) {
					ids.add(dObj.get("id"));
				}
				returnQFilter = new QFilter(propKey0, "in", ids);
			}

			convertRuleRowMap.put(q.toSerializedString(), returnQFilter);
			return returnQFilter;

		}

	}

	/**
	 * Multi-basedata values sit in a child table, so matching basedata ids are fetched first, then
	 * the parent rows whose fbasedataid is among them; the result is an id in filter over those
	 * parent values.
	 */
	private static QFilter collapseMulBasedataProp(QFilter q, DynamicProperty dyProp, String propKey0, String propKey2) {
		boolean emptyValue = q.getValue() instanceof QEmptyValue;

		List<Object> ids = new ArrayList<>(10);

		if (!emptyValue) {
			String baseEntityNum = getBaseOrBillEntityNum(dyProp);

			QFilter bdFilter = new QFilter(propKey2, q.getCP(), q.getValue());

			DynamicObjectCollection bdDoc = QueryServiceHelper.query(baseEntityNum, "id", new QFilter[] { bdFilter });
			for (DynamicObject dObj : bdDoc) {
				ids.add(dObj.get("id"));
			}
		}

		IDataEntityType parent = dyProp.getParent();
		String topParentEntNum = "";
		String curFilterKey = "";
		String selFields = "";
		// Example: field mb in entry ent filters the top entity on ent.mb.fbasedataid and selects
		// the ent column; a header field filters on mb.fbasedataid and selects id.
		if (parent instanceof EntryType) {
			String entryEntityKey = parent.getName();

			topParentEntNum = parent.getParent().getName();

			curFilterKey = entryEntityKey + "." + propKey0 + ".fbasedataid";

			selFields = entryEntityKey;

		} else {
			topParentEntNum = parent.getName();
			curFilterKey = propKey0 + ".fbasedataid";
			selFields = "id";
		}

		QFilter mulBdFilter = null;

		if (emptyValue) {
			// 判空根据原qfilter的cp和值就可以进行判断，不需要走传值的情况
			mulBdFilter = new QFilter(curFilterKey, q.getCP(), q.getValue());
		} else {
			mulBdFilter = new QFilter(curFilterKey, "in", ids);
		}

		DynamicObjectCollection mulBdDoc = QueryServiceHelper.query(topParentEntNum, selFields,
				new QFilter[] { mulBdFilter });

		List<Object> parentPkIds = new ArrayList<>(10);
		for (DynamicObject dObj : mulBdDoc) {
			parentPkIds.add(dObj.get(selFields));
		}

		return new QFilter("id", "in", parentPkIds);
	}

	/**
	 * Two-level memo: convertRuleMap caches by the raw rule JSON and convertRuleRowMap by each
	 * serialized leaf; both maps belong to the caller and keep growing across calls.
	 */
	public static QFilter convertRule(MainEntityType entityType, String ruleJson, Map<String, QFilter> convertRuleMap,
			Map<String, QFilter> convertRuleRowMap) {
		QFilter resultRuleQFilter = convertRuleMap.get(ruleJson);
		if (resultRuleQFilter != null) {
			return resultRuleQFilter;
		}

		QFilter q = getQFilterFromFilterGridJsonStr(entityType, ruleJson);

		q = convertQFilter(entityType.getName(), q, convertRuleRowMap);

		convertRuleMap.put(ruleJson, q);
		return q;
	}

	// 疑似的id或者number,能查到应用信息时返回应用id,否则原样返回
	public static String getAppIdFromSuspectedAppNum(String appIdOrNum) {
		// Accepts an app id or number; "bos", empty input and unknown values come back unchanged.
		if (StringUtils.isEmpty(appIdOrNum) || "bos".equals(appIdOrNum)) {
			return appIdOrNum;
		}
		AppInfo appInfo = AppMetadataCache.getAppInfo(appIdOrNum);
		return null == appInfo ? appIdOrNum : appInfo.getId();
	}

	public static boolean hasEnableOldDataRule() {
		// Reads record 1 of perm_olddataruleenable from the cache; no record counts as enabled.
		DynamicObject dObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(1L), "perm_olddataruleenable");
		if (dObj == null) {
			return true;
		}

		return dObj.getBoolean("enable_olddatarule");
	}

	public static boolean hasEnableOldAdmin() {
		return hasEnableOldAdmin(null);
	}

	/**
	 * @param paraMap type4HasEnableOldAdmin等复合参数值
	 */
	public static boolean hasEnableOldAdmin(Map<String, Object> paraMap) {
		// The flag is cached as the text "true" or "false" under key hasEnableOldAdmin in the
		// cache type from paraMap or CacheMrg's default. Only a cache miss reads record 1 of
		// perm_oldadminenable, and a missing record is stored and returned as true.
		String type4HasEnableOldAdmin = (null != paraMap && null != paraMap.get("type4HasEnableOldAdmin"))
				? (String) paraMap.get("type4HasEnableOldAdmin")
				: CacheMrg.getType4HasEnableOldAdmin();

		String key = "hasEnableOldAdmin";
		String hasEnableOldAdmin = CacheMrg.getCache(type4HasEnableOldAdmin, key);
		if (StringUtils.isNotEmpty(hasEnableOldAdmin)) {
			return Boolean.parseBoolean(hasEnableOldAdmin);
		}

		DynamicObject dObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(1L), "perm_oldadminenable",
				"enable_admin");
		if (null == dObj) {
			CacheMrg.putCache(type4HasEnableOldAdmin, key, "true");
			return true;
		}

		boolean enable_admin = dObj.getBoolean("enable_admin");
		logger.info("bleOldAdmin-->{}", enable_admin);
		CacheMrg.putCache(type4HasEnableOldAdmin, key, enable_admin ? "true" : "false");
		return enable_admin;

	}

	/**
	 * 检查是否重置了初始密码
	 * 
	 * @return 默认为false
	 */
	public static boolean permResetInitPwd() {
		// Single-row flag: true only when record 1 exists with freset '1'; the dataset is closed
		// in finally whichever branch returns.
		DataSet ds = DB.queryDataSet("PermCommonUtil.permResetInitPwd", DBRoute.basedata,
				"select freset from t_perm_resetinitpwd where fid=1");
		try {
			if (ds.hasNext()) {
				Row row = ds.next();
				String freset = row.getString("freset");
				return StringUtils.isNotEmpty(freset) && Objects.equals("1", freset);
			} else {
				return false;
			}
		} finally {
			ds.close();
		}
	}

	/**
	 * 获取某个用户分配了多少权限
	 */
	@Deprecated
	public static int queryDirectAssignPermSize(Long userId) {
		return DirectAuthorizeHelper.queryDirectAssignPermSize(userId);
	}

	/**
	 * 处理字符串中的转义'\'
	 */
	public static String replaceBackSlach(String json) {
		// Each pass turns a backslash followed by a quote into a bare quote; the loop repeats
		// because removing one backslash can expose another, so two backslashes before a quote
		// take two passes and also end as a bare quote.
		while (json.contains("\\\"")) {
			json = json.replaceAll("\\\\\"", "\"");
		}
		return json;
	}

	public static MainEntityType getEntTypeFromTempCacheMap(Map<String, MainEntityType> entityTypeInfoCache,
			String entNum) {
		// Memoizes entity types in the caller's map so each entity number is fetched from the
		// metadata cache once.
		MainEntityType tempEntType = entityTypeInfoCache.get(entNum);
		if (tempEntType == null) {
			tempEntType = EntityMetadataCache.getDataEntityType(entNum);
			entityTypeInfoCache.put(entNum, tempEntType);
		}
		return tempEntType;
	}

	/**
	 * @param drr         数据规则接口返回对象
	 * @param pUserId     校验用户id
	 * @param pAppId      校验应用id
	 * @param pEntityNum  校验单据标识
	 * @return QFilter
	 */
	public static QFilter convertDataRuleResultToQFilter(DataRuleResult drr, long pUserId, String pAppId,
			String pEntityNum) {
		return convertDataRuleResultToQFilter(drr, pUserId, pAppId, pEntityNum, null);
	}

    /**
     * 数据规则转QFilter。
     * 
     * @param drr 数据规则运行结果。
     * @param pAppId 在哪个应用的数据规则。
     * @param pEntityNum 结果中的单据的标识。
     * @param pPropKey 结果中的属性的标识。
     * @return 转换后的结果。
     */
    public static QFilter convertDataRuleResultToQFilter(
            DataRuleResult drr,long pUserId, String pAppId,
            String pEntityNum, String pPropKey) {
        // Joins the rule filters with OR. With dimension control, each rule is ANDed with a
        // condition on its dimension objects; a rule covering the root org with subordinates keeps
        // its rule filter alone. Unless such a rule exists, rows whose dimension ids lie outside
        // every rule's objects are ORed in, so data outside all rule scopes is not restricted.
        if (drr == null) {
            return null;
        }
        // A ready no-result filter in the result takes priority and ends the conversion.
        QFilter noResultFilter = drr.getNoResultFilter();
        if (noResultFilter != null) {
            return noResultFilter;
        }
        logger.info("DataRuleResult转化为QFilter前的内容： " + SerializationUtils.toJsonString(drr));
        QFilter result = null;
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);

        // Both field keys and both view schemes are worked out once; a blank second key means the
        // entity has no assist dimension.
        String dimObjFieldKey1 = getCheckPermDimObjFieldKey(entityType, "1");
        String dimObjFieldKey2 = getCheckPermDimObjFieldKey(entityType, "2");
        String orgViewSchemeNum1 = getPermOrgViewScheme(entityType, "1");
        String orgViewSchemeNum2 = getPermOrgViewScheme(entityType, "2");

        boolean needDimCtrl = drr.isNeedDimCtrl();
        List<DataRuleSingleResult> singleResultList = drr.getSingleResultList();
        if(CollectionUtils.isEmpty(singleResultList)) {
            return null;
        }
        Set<Long> allDimObjIds1 = new HashSet<Long>(16);
        Set<Long> allDimObjIds2 = new HashSet<Long>(16);
        // subInfo caches subordinate lookups per key "id_viewScheme" across all rules, so an org
        // shared by rules is expanded once per view.
        Map<String,Set<Long>> subInfo = new HashMap<>(16);
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        boolean existRootIncludeSubInOneSituation = false;
        for (DataRuleSingleResult drsr : singleResultList) {
            if( drsr == null ) {
                continue;
            }
            String ruleJson = drsr.getFilterJson();
            QFilter curRuleFilter = null;
            // 规则内容为空时跳过
            if( StringUtils.isEmpty(ruleJson) ) {
                continue;
            }
            // Rule JSON is converted with pAppId so my-permitted rows are expanded for the current
            // user.
            if (StringUtils.isNotEmpty(ruleJson)) {
                curRuleFilter = getQFilterFromFilterGridJsonStr(pAppId, entityType, ruleJson);
            }
            // 需要按维度控制
            if (needDimCtrl) {
                boolean existRootOrgIncludeSubOrg = false;
                // 维度对象ID -> 是否包含下级
                Map<Long, Boolean> dimObjIncludeSubInfo = drsr.getDimObjIncludeSubInfo();
                Set<Long> oneRuleAllDimObjIds1 = new HashSet<Long>(16);
                Set<Long> oneRuleAllDimObjIds2 = new HashSet<Long>(16);
                if (!CollectionUtils.isEmpty(dimObjIncludeSubInfo)) {
                    for (Map.Entry<Long, Boolean> entry : dimObjIncludeSubInfo.entrySet()) {
                        Long tempDimObjId = entry.getKey();
                        if (tempDimObjId == null || tempDimObjId == 0) {
                            continue;
                        }
                        Boolean includeSub = entry.getValue();
                        if (includeSub == null) {
                            includeSub = Boolean.FALSE;
                        }
                        // When the root org appears with subordinates included, the scan of this
                        // rule stops: ids gathered so far still join the totals below, but no
                        // dimension condition is added to the rule.
                        if (tempDimObjId == rootOrgId && includeSub) {
                            // 根组织且包含下级：不再需要组织过滤
                            existRootOrgIncludeSubOrg = true;
                            break;
                        } else if (includeSub) {
                            // 包含下级：加入该维度对象及其所有下级
                            String tempDimObjIdView1 = String.valueOf(tempDimObjId) + "_" + orgViewSchemeNum1;
                            // Example: org 7 with subordinates under view V uses the key 7_V; org
                            // 7 plus its subordinates from getAllSubordinateOrgs go into the
                            // main-field set.
                            Set<Long> subDimObjIds = subInfo.get(tempDimObjIdView1);
                            if (subDimObjIds == null) {
                                List<Long> tempDimObjIds = new ArrayList<>(10);
                                tempDimObjIds.add(tempDimObjId);
                                List<Long> tempAllSubOrgIds = OrgUnitServiceHelper
                                        .getAllSubordinateOrgs(orgViewSchemeNum1, tempDimObjIds, false, true);
                                if (CollectionUtils.isEmpty(tempAllSubOrgIds)) {
                                    tempAllSubOrgIds = new ArrayList<>(10);
                                }
                                subDimObjIds = new HashSet<Long>(tempAllSubOrgIds);
                                subInfo.put(tempDimObjIdView1, subDimObjIds);
                            }
                            if (subDimObjIds.isEmpty()) {
                                oneRuleAllDimObjIds1.add(tempDimObjId);
                            } else {
                                oneRuleAllDimObjIds1.add(tempDimObjId);
                                oneRuleAllDimObjIds1.addAll(subDimObjIds);
                            }
                            if (StringUtils.isNotEmpty(dimObjFieldKey2)) {
                                String tempDimObjIdView2 = String.valueOf(tempDimObjId) + "_" + orgViewSchemeNum2;
                                Set<Long> subDimObjIds2 = subInfo.get(tempDimObjIdView2);
                                if (subDimObjIds2 == null) {
                                    List<Long> tempDimObjIds = new ArrayList<>(10);
                                    tempDimObjIds.add(tempDimObjId);
                                    List<Long> tempAllSubOrgIds = OrgUnitServiceHelper
                                            .getAllSubordinateOrgs(orgViewSchemeNum2, tempDimObjIds, false, true);
                                    if (CollectionUtils.isEmpty(tempAllSubOrgIds)) {
                                        tempAllSubOrgIds = new ArrayList<>(10);
                                    }
                                    subDimObjIds2 = new HashSet<Long>(tempAllSubOrgIds);
                                    subInfo.put(tempDimObjIdView2, subDimObjIds2);
                                }
                                if (subDimObjIds2.isEmpty()) {
                                    oneRuleAllDimObjIds2.add(tempDimObjId);
                                } else {
                                    oneRuleAllDimObjIds2.add(tempDimObjId);
                                    oneRuleAllDimObjIds2.addAll(subDimObjIds2);
                                }
                            }
                        } else {
                            // Without subordinates the same id goes to both the main and the
                            // assist set.
                            oneRuleAllDimObjIds1.add(tempDimObjId);
                            oneRuleAllDimObjIds2.add(tempDimObjId);
                        }
                    }
                }

                QFilter curFilter = null;
                if (existRootOrgIncludeSubOrg) {
                    curFilter = curRuleFilter;
                    existRootIncludeSubInOneSituation = true;
                } else {
                    QFilter orgFilter = null;
                    String cp1 = "";
                    Object value1 = "";
                    String cp2 = "";
                    Object value2 = "";
                    // One id gives "=" and several give "in".
                    if( oneRuleAllDimObjIds1.size() > 1) {
                        cp1 = "in";
                        value1 = oneRuleAllDimObjIds1;
                    } else if( oneRuleAllDimObjIds1.size() == 1) {
                        cp1 = "=";
                        Long tempDimObjId = oneRuleAllDimObjIds1.iterator().next();
                        value1 = tempDimObjId;
                    }
                    orgFilter = new QFilter(dimObjFieldKey1, cp1, value1);
                    if (StringUtils.isNotEmpty(dimObjFieldKey2)) {
                        if( oneRuleAllDimObjIds2.size() > 1) {
                            cp2 = "in";
                            value2 = oneRuleAllDimObjIds2;
                        } else if( oneRuleAllDimObjIds2.size() == 1) {
                            cp2 = "=";
                            Long tempDimObjId = oneRuleAllDimObjIds2.iterator().next();
                            value2 = tempDimObjId;
                        }
                        // Main and assist conditions are ORed, so either dimension field can
                        // satisfy the rule.
                        orgFilter = orgFilter.or(new QFilter(dimObjFieldKey2, cp2, value2));
                    }
                    // A rule whose JSON produced no filter is represented by its dimension
                    // condition alone.
                    if (curRuleFilter != null) {
                        curFilter = curRuleFilter.and(orgFilter);
                    } else {
                        curFilter = orgFilter;
                    }
                }
                if (result == null) {
                    result = curFilter;
                } else {
                    result = result.or(curFilter);
                }
                allDimObjIds1.addAll(oneRuleAllDimObjIds1);
                allDimObjIds2.addAll(oneRuleAllDimObjIds2);
            } else {
                if (result == null) {
                    result = curRuleFilter;
                } else {
                    result = result.or(curRuleFilter);
                }
            }
        }
        // Example: rules over orgs {1,2} and {3} give (r1 and org in (1,2)) or (r2 and org = 3) or
        // org not in (1,2,3).
        if (needDimCtrl && !existRootIncludeSubInOneSituation && result != null) {
            // 不在任何规则维度对象范围内的数据，不受数据规则限制
            QFilter orgFilter = new QFilter(dimObjFieldKey1, "not in", allDimObjIds1);
            if (StringUtils.isNotEmpty(dimObjFieldKey2)) {
                orgFilter.and(new QFilter(dimObjFieldKey2, "not in", allDimObjIds2));
            }
            result = result.or(orgFilter);
        }
        String qFilterLogInfo = result == null ? "null" : result.toString();
        logger.info("DataRuleResult转化为QFilter后： " + qFilterLogInfo);
        return result;
    }

    /**
     * 
     * @Description 根据实体编码获取所有字段与基础资料编码的映射关系
     */
    public static Map<String, Set<String>> getPropEntNumAndKeysMap(String pEntityNum) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);
        return getPropEntNumAndKeysMap(entityType);
    }

    /**
     * 
     * @Description 根据实体类型获取所有字段与基础资料编码的映射关系
     */
    public static Map<String, Set<String>> getPropEntNumAndKeysMap(MainEntityType entityType) {
        // Groups basedata fields with a non-empty alias by referenced entity; fields inside an
        // entry or sub-entry get the entry key as prefix. Example: header field customer and entry
        // field material give {C=[customer], M=[entry.material]} for their entities C and M.
        Map<String, Set<String>> propEntNumAndKeysMap = new HashMap<>(16);

        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();

        for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
            String propKey = entry.getKey();
            IDataEntityProperty idep = entry.getValue();
            if (idep instanceof BasedataProp) {
                // 跳过别名为空的基础资料字段
                if (!(idep instanceof BasedataProp) || (idep instanceof BasedataProp && StringUtils.isEmpty(idep.getAlias()))) {
                    continue;
                }
                String propBaseEntNum = ((BasedataProp) idep).getBaseEntityId();
                String parentKeyPrefix = "";
                IDataEntityType parentProp = idep.getParent();
                String parentPropKey = parentProp.getName();
                if (parentProp instanceof EntryType || parentProp instanceof SubEntryType) {
                    parentKeyPrefix = parentPropKey + ".";
                }
                propKey = parentKeyPrefix + propKey;
                propEntNumAndKeysMap.computeIfAbsent(propBaseEntNum, k -> new HashSet<>(16)).add(propKey);
            }
        }
        return propEntNumAndKeysMap;
    }

    /**
     * 
     * @Description 获取实体的所有属性与基础资料的对应关系（属性key-》基础资料编码）
     */
    public static Map<String, String> getPropKeyAndEntNumMap(String entityName) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        return getPropKeyAndEntNumMap(entityType);
    }

    /**
     * 
     * @Description 基础数据的映射关系转换为属性与基础资料的对应关系
     */
    public static Map<String, String> getPropKeyAndEntNumMap(Map<String, Set<String>> propEntNumAndKeysMap) {
        // Inverts the grouping so each field key maps to its referenced entity; a field refers to
        // one entity, so no key is overwritten.
        Map<String, String> result = new HashMap<>(16);
        for (Map.Entry<String, Set<String>> entry : propEntNumAndKeysMap.entrySet()) {
            String propEntNum = entry.getKey();
            Set<String> propKeys = entry.getValue();
            for (String propKey : propKeys) {
                result.put(propKey, propEntNum);
            }
        }
        return result;
    }

    /**
     * 
     * @Description 获取实体的所有属性与基础资料的对应关系
     *
     * @param entityType 实体类型
     */
    public static Map<String, String> getPropKeyAndEntNumMap(MainEntityType entityType) {
        Map<String, Set<String>> propEntNumAndKeysMap = getPropEntNumAndKeysMap(entityType);
        return getPropKeyAndEntNumMap(propEntNumAndKeysMap);
    }

    /**
     * 
     * @Description 已弃用，不做任何处理
     *
     * @param filterColumns 前端数据规则是过滤条件表达式
     * @param entityType 实体类型
     */
    @Deprecated
    public static void addExtraColumnForTrdBaseData(List<Map<String,Object>> filterColumns, MainEntityType entityType) {
    }

    @Deprecated
    public static void addExtraColumnForTrdBaseData(List<Map<String, Object>> filterColumns, MainEntityType entityType, int recursiveLevel) {
    }

    /**
     * 
     * @Description 在前端数据规则是过滤条件表达式中删除属性对应的基础资料类型字段
     *
     * @param filterColumns 前端数据规则是过滤条件表达式
     * @param entityType 实体类型
     */
    public static void removeExtraColumn(List<Map<String,Object>> filterColumns, MainEntityType entityType) {
        // Removes, in place, filter columns whose root field (the part before the first dot) has a
        // blank alias; columns naming unknown fields are kept. Every map must hold a fieldName.
        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
        Iterator<Map<String,Object>> iter = filterColumns.iterator();
        while (iter.hasNext()) {
            Map<String, Object> map = iter.next();
            String fieldName = (String) map.get("fieldName");
            if (fieldName.indexOf('.') != -1) {
                fieldName = fieldName.split("\\.")[0];
            }
            IDataEntityProperty dataEntityProperty = allFields.get(fieldName);
            if (dataEntityProperty == null) {
                continue;
            }

            String alias = dataEntityProperty.getAlias();
            // 别名为空的字段需要删除
            if (StringUtils.isBlank(alias)) {
                iter.remove();
            }
        }
    }

    /**
     * 
     * @Description 从缓存中根据key获取本地参数
     */
    @SuppressWarnings({ "unchecked"})
    public static Object getParameterFromCache(String key) {
        // Reads a parameter of one fixed application for the parameter root org, view type "15"
        // and account book 0; null when nothing is loaded.
        AppParam appParam = new AppParam();
        appParam.setAppId("83bfebc8000037ac");
        appParam.setViewType("15");
        appParam.setOrgId(ParameterOrgUtils.getParamRootOrgId());
        appParam.setActBookId(0L); // 账簿ID需要是0
        Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        return paramMap == null ? null : paramMap.get(key);
    }

    /**
     * 
     * @Description 是否启用单业务角色
     */
    public static boolean isEnableSingleBizRole() {
        return isEnableSysParam("isenablesinglebizrole");
    }

    /**
     * 
     * @Description 是否启用仅呈现有管理组织权限的组织设置与组织范围
     */
    public static boolean isEnableJustShowAdminCharged() {
        return isEnableSysParam("enablejustshowchargedorg");
    }

    /**
     * 
     * @Description 判断系统参数的Key值是否启用
     */
    public static boolean isEnableSysParam(String sysParamKey) {
        Object isEnable = getParameterFromCache(sysParamKey);
        // Accepts Boolean or text values; only true in any letter case counts, so null, false, 1
        // or other text give false.
        if(isEnable != null && Boolean.parseBoolean(isEnable.toString())) {
            return true;
        }
        return false;
    }

    /**
     * 
     * @Description 是否启用强制规则
     */
    public static boolean isEnableForceUseDataRule() {
        return isEnableSysParam("enableforcedatarule");
    }

    /**
     * 
     * @Description 是否启用自动匹配
     */
    public static boolean isEnableOverAllAutoMatch() {
        return isEnableSysParam("enableautomatch");
    }

    /**
     * 
     * @Description 是否启用权限有效期
     */
    public static boolean isEnableValidateTime() {
        return isEnableSysParam("enablepermvalidatetime");
    }

    /**
     * 是否隐藏无权限的按钮，true隐藏，false不隐藏
     */
    public static boolean isEnableNoPermBtnHide() {
        boolean enable = isEnableSysParam("enable_nopermbtnhide");
        return enable;
    }

    /**
     * 是否记录权限的日志，true记录权限日志
     */
    public static boolean isEnablePermLog() {
        return isEnableSysParam("enablepermlog");
    }

    
    /**
     * 是否授权变更时发消息通知
     */
    public static boolean isEnableAuthorityChangeNotice() {
        return isEnableSysParam("authoritychangenotice");
    }
    
    /**
     * 是否启用旧版权限控制框架。
     */
    public static boolean isEnableSysAuthority() {
        // The parameter wins when true. Otherwise databases initialized at version 6 return false,
        // while older ones read the saved root-org parameter JSON: no saved JSON or no
        // sysauthority key means true, and an explicit key keeps false. Any failure falls back to
        // the parameter value.
        boolean result = isEnableSysParam("sysauthority");
        try {
            if (result) {
                return result;
            }
            // 6.0初始化的库默认使用新版权限框架
            boolean initVersion6 = InitailVersionServiceHelper.isInitailVersion(6);
            if (initVersion6) {
                return result;
            }
            String querySql =
                "select fdata from t_bas_sysparameter  where fparamid in(select fid from t_bas_sysparaconsole tbs where fformid = 'bos_base_parameter' and fappid = '83bfebc8000037ac') and forgid = ? ";
            long rootOrgId = ParameterOrgUtils.getParamRootOrgId();
            String qryResult = (String)DB.query(DBRoute.base, querySql, new Object[] {rootOrgId}, new ResultSetHandler<String>() {// SUPPRESS CHECKSTYLE
                @Override
                public String handle(ResultSet rs) throws SQLException {
                    String dataJson = "";
                    if (rs.next()) {
                        dataJson = rs.getString("fdata");
                    }
                    return dataJson;
                }
            });

            // 参数从未保存过时，使用旧版权限框架
            if (StringUtils.isEmpty(qryResult)) {
                return true;
            }
            
            @SuppressWarnings("unchecked")
            Map<String, Object> dataMap = SerializationUtils.fromJsonString(qryResult, Map.class);
            Object sysAuthObj = dataMap.get("sysauthority");
            if (sysAuthObj != null) {
                return result;
            }

            return true;
        } catch (Exception e) {
            logger.error(e);
            return result;
        }
    }
    
    /**
     * 获取admin_level_limit参数值，最大为8
     */
    public static int getAdminLevelLimit() {
        // Default 5 and capped at 8; the cast requires the stored value to be an Integer.
        int result = 5;
        Object adminLevelLimit = getParameterFromCache("admin_level_limit");
        if (adminLevelLimit != null) {
            result = (int)adminLevelLimit;
            if (result > 8) {
                result = 8;
            }
        }
        return result;
    }
    
    /**
     * 
     * @Description 获取所有可以进行超级管理员过滤字段的基础资料实体的标识
     */
    @Deprecated
    public static List<String> getOverAllCtrlBdEntNums() {
        List<String> result = new ArrayList<>(10);
        Map<Object, DynamicObject> allEntityInfo = BusinessDataServiceHelper
                .loadFromCache("perm_overallprop", "entity", null);
         for (DynamicObject dObj : allEntityInfo.values()) {
            String entNum = dObj.getString("entity.id");
            if (StringUtils.isNotEmpty(entNum)) {
                result.add(dObj.getString("entity.id"));
            }
        }
        return result;
    }

    /**
     * 获取所有启用的组织ID
     */
    public static List<Long> getAllOrgIds() {
        // All enabled org ids from t_org_org; the list is presized for large organization sets.
        List<Long> orgIdList = DB.query(DBRoute.main, "select fid orgId from t_org_org where fenable = '1'", new Object[] {},
            new ResultSetHandler<List<Long>>() {
                @Override
                public List<Long> handle(ResultSet result) throws SQLException {
                    List<Long> orgIdList = new ArrayList<>(10000);
                    while (result.next()) {
                        Long orgId = result.getLong("orgId");
                        orgIdList.add(orgId);
                    }
                    return orgIdList;
                }
            });
        return orgIdList;
    }

    /**
     * 
     * @Description 获取当前系统所有登陆用户
     */
    public static Set<Long> getAllLoginUserIds() {
        // Collects userId from every session of the current account; a session without userId
        // makes Long.valueOf throw NumberFormatException.
        Set<Long> allLoginUserIds = new HashSet<>(8);
        String accountId = RequestContext.get().getAccountId();
        String[] parameters = {"userId"};
        List<Map<String, String>> sessions = SessionQuery.getAllSessions(accountId , parameters);

        for (Map<String, String> map : sessions) {
            allLoginUserIds.add(Long.valueOf(map.get("userId")));
        }
        return allLoginUserIds;
    }

    /**
     * 
     * @Description 判断有效期输入合法性
     *
     * @param startTime 开始时间
     * @param endTime 结束时间
     */
    public static boolean isValidateTimeInput(Date startTime, Date endTime) {
        // Both dates are required and the start must be strictly before the end, so equal times
        // are rejected.
        if (startTime == null || endTime == null) {
            return false;
        }
        // 开始时间小于结束时间是合法的 返回false表示有错误
        return startTime.before(endTime);
    }

    /**
     * 
     * @Description 判断时间是否交叉
     */
    public static boolean isTimeCross(Date startTime1, Date endTime1, Date startTime2, Date endTime2) {
        // 一个时间段穿过另一个时间段的开始时间或结束时间，即为交叉
        if ((startTime1.before(startTime2) && endTime1.after(startTime2))
            || (startTime1.before(endTime2) && endTime1.after(endTime2)) || (startTime2.before(startTime1)
                && endTime2.after(startTime1)) || (startTime2.before(endTime1) && endTime2.after(endTime1))) {
            // Comparisons are strict, so periods that only touch at an endpoint, or are exactly
            // equal, do not count as crossing. Example: [1,3] and [2,5] cross, [1,5] and [2,3]
            // cross, [1,3] and [3,5] do not.
            return true;
        }

        return false;

    }

    /**
     * 
     * @Description 处理时间对象的毫秒部分，超过500毫秒时减去500毫秒
     */
    public static Date processDateMilSecPart(Date date) {
        // Mutates and returns the same Date; .800 ms becomes .300 ms while .500 stays.
        long milliseconds = date.getTime();
        long mod = milliseconds % 1000;
        if (mod > 500) {
            milliseconds -= 500;
            date.setTime(milliseconds);
            return date;
        }
        return date;
    }
    
    public static Map<String, String> getAllEntNumAndNameMap() {
        return FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name());
    }

    @SuppressWarnings("unchecked")
    public static Map<String, PermissionControlType> getPermControlType() {
        // Double-checked local cache of the full entity-to-control-type map: a hit returns at
        // once, otherwise one thread under the lock rebuilds it from the database and caches it.
        // If anything throws, the map is rebuilt and cached again without the lock. Timing is
        // logged under a distinct tag for each path.
        long start = System.currentTimeMillis();
        try {
            Object localCacheV = PermLocalCacheUtil.getLocalCacheByKey("BS_PERM_GETPERMCONTROLTYPE");
            if (null != localCacheV) {
                logger.info("\n{}-耗时，{}ms", "getPermControlType_2", (System.currentTimeMillis() - start));
                return (Map<String, PermissionControlType>)localCacheV;
            }
            synchronized (getPermControlType_objectLock) {
                // Re-read inside the lock so threads that were waiting do not rebuild a map
                // another thread has just stored.
                localCacheV = PermLocalCacheUtil.getLocalCacheByKey("BS_PERM_GETPERMCONTROLTYPE");
                if (null == localCacheV) {
                    Map<String, PermissionControlType> resultMap = getPermControlType(null);
                    PermLocalCacheUtil.putLocalCache("BS_PERM_GETPERMCONTROLTYPE", NumberUtil.getRandomNum(3600, 86400), 100000, resultMap);
                    logger.info("\n{}-耗时，{}ms", "getPermControlType_1", (System.currentTimeMillis() - start));
                    return resultMap;
                } else {
                    logger.info("\n{}-耗时，{}ms", "getPermControlType_4", (System.currentTimeMillis() - start));
                    return (Map<String, PermissionControlType>)localCacheV;
                }
            }
        } catch (Exception e) {
            logger.error("PermCommonUtil.getPermControlType() error.", e);
            Map<String, PermissionControlType> resultMap = getPermControlType(null);
            PermLocalCacheUtil.putLocalCache("BS_PERM_GETPERMCONTROLTYPE", NumberUtil.getRandomNum(3600, 86400), 100000, resultMap);
            logger.info("\n{}-耗时，{}ms", "getPermControlType_3", (System.currentTimeMillis() - start));
            return resultMap;
        }
    }

    /**
     * 获得业务实体的权限控制类型、权限控制维度。
     *
     * @param entNumSet 实体编码集合，为空时查询所有实体
     * @return key实体编码，value权限控制类型
     */
    public static Map<String, PermissionControlType> getPermControlType(Set<String> entNumSet) {
        // Reads the serialized control types from t_meta_entity, optionally limited to entNumSet,
        // then deserializes them in parallel. Query or parse failures are logged and a partial or
        // empty map is returned, never null.
        long start = System.currentTimeMillis();

        Map<String, PermissionControlType> map;
        map = new ConcurrentHashMap(8);
        List<Map<String, String>> list = null;
        DataSet queryDs = null;
        try {
            //查询实体的权限控制类型元数据
            StringBuilder sql = new StringBuilder();
            sql.append("select fnumber, fdata from t_meta_entity");
            sql.append(" where fkey = 'CtrlType' and FTYPE = ").append(RuntimeMetaType.PermissionControlType.getValue());
            if (null != entNumSet && !entNumSet.isEmpty()) {
                // Quotes inside entity numbers are doubled before joining; for example {a, b'c}
                // gives " and fnumber in ('a','b''c') ".
                String entNumSetStr = entNumSet.stream().map(num -> num == null ? null : num.replace("'", "''"))
                        .collect(Collectors.joining("','"));
                sql.append(" and fnumber in ('").append(entNumSetStr).append("') ");
            }
            queryDs = DB.queryDataSet("kd.bos.permission.cache.util.PermCommonUtil.getPermControlType", DBRoute.meta, sql.toString());
            Map<String, String> oneMap = null;
            if (queryDs.hasNext()) {
                list = new ArrayList(2560);
                while (queryDs.hasNext()) {
                    Row row = queryDs.next();
                    oneMap = new HashMap(2);
                    String entityNum = row.getString("FNUMBER");
                    String fdata = row.getString("FDATA");

                    oneMap.put("entityNum", entityNum);
                    oneMap.put("fdata", fdata);

                    list.add(oneMap);
                }
            }
        } catch (Exception e) {
            logger.error("PermCommonUtil-getPermControlType ds error", e);
        } finally {
            closeDataSet(queryDs);
        }

        try {
            //分批并行反序列化，结果放入map
            if (!CollectionUtils.isEmpty(list)) {
                getFinalMapAndRebuildEntNumSet(list, map);
            }
        } catch (Exception e) {
            logger.error("PermCommonUtil-getPermControlType error", e);
        }
        logger.info("\n{}-耗时，{}ms", "getPermControlType", System.currentTimeMillis() - start);
        return map;
    }

    private static void getFinalMapAndRebuildEntNumSet(List<Map<String, String>> list, Map<String, PermissionControlType> map) throws Exception {
        try {
            // Splits the rows into m slices with ListUtil.averageAssign, parses each slice on the
            // shared two-thread pool, waits on the latch and merges the slice maps into map.
            // Failures are only logged, and map keeps whatever was merged before the failure.
            final int m = SqlUtil.getBatchCount(2000, list.size());
            CountDownLatch countDownLatch = new CountDownLatch(m);
            List<Future<Map<String, Object>>> futureList = new LinkedList<>();
            List<List<Map<String, String>>> listAvg = ListUtil.averageAssign(list, m);
            for (int i = 0; i < listAvg.size(); i++) {
                final List<Map<String, String>> schemeList = listAvg.get(i);
                futureList.add(pool.submit(new Callable<Map<String, Object>>() {
                    @Override
                    public Map<String, Object> call() throws Exception {
                        // countDown runs in finally so the latch opens even when a slice fails;
                        // the failed slice then rethrows from get(), which stops the merge.
                        try {
                            Map<String, Object> schemeResultMap = new HashMap(2);
                            int schemeSize = schemeList.size();
                            Map<String, PermissionControlType> scheme_map = new ConcurrentHashMap(schemeSize);
                            PermissionControlType pct = null;
                            for (Map<String, String> schemeMap : schemeList) {
                                String entityNum = schemeMap.get("entityNum");
                                String fdata = schemeMap.get("fdata");
                                if (StringUtils.isNotEmpty(fdata)) {
                                    pct = SerializationUtils.fromJsonString(fdata, PermissionControlType.class);
                                    scheme_map.put(entityNum, pct);
                                }
                            }
                            schemeResultMap.put("scheme_map", scheme_map);
                            return schemeResultMap;
                        } catch (Exception e) {
                            logger.error("PermCommonUtil.getFinalMapAndRebuildEntNumSet.call error.", e);
                            throw new Exception("PermCommonUtil.getFinalMapAndRebuildEntNumSet.call error.");
                        } finally {
                            if (null != countDownLatch) {
                                countDownLatch.countDown();
                            }
                        }
                    }
                }));
            }
            countDownLatch.await();
            for (Future<Map<String, Object>> listFuture : futureList) {
                Map<String, Object> part = listFuture.get();
                Map<String, PermissionControlType> scheme_map = (Map<String, PermissionControlType>) part.get("scheme_map");
                map.putAll(scheme_map);
            }
        } catch (Exception e) {
            logger.error("PermCommonUtil.getFinalMapAndRebuildEntNumSet error", e);
        }
    }

    /**
     * 获得业务实体的权限控制类型的描述信息。
     *
     * @param entNumSet 实体编码集合，为空时查询所有实体
     * @return key实体编码
     * value 权限类型
     */
    public static Map<String, String> getPermControlTypeStrMap(Set<String> entNumSet) {
        // Same query as getPermControlType, but each entity maps to its dimension's entity number
        // through IsoDimHelper.permCtrlTypeMap, using bos_objecttype when the dimension is blank;
        // empty objects are skipped and failures give an empty map.
        List<Map<String, String>> list = null;
        DataSet queryDs = null;
        try {
            //查询实体的权限控制类型元数据
            StringBuilder sql = new StringBuilder();
            sql.append("select fnumber, fdata from t_meta_entity");
            sql.append(" where fkey = 'CtrlType' and FTYPE = ").append(RuntimeMetaType.PermissionControlType.getValue());
            if (null != entNumSet && !entNumSet.isEmpty()) {
                String entNumSetStr = entNumSet.stream().map(num -> num == null ? null : num.replace("'", "''"))
                        .collect(Collectors.joining("','"));
                sql.append(" and fnumber in ('").append(entNumSetStr).append("') ");
            }
            queryDs = DB.queryDataSet("kd.bos.permission.cache.util.PermCommonUtil.getPermControlTypeStrMap", DBRoute.meta, sql.toString());
            Map<String, String> oneMap = null;
            if (queryDs.hasNext()) {
                list = new ArrayList(2560);
                while (queryDs.hasNext()) {
                    Row row = queryDs.next();
                    oneMap = new HashMap(2);
                    String entityNum = row.getString("FNUMBER");
                    String fdata = row.getString("FDATA");
                    oneMap.put("entityNum", entityNum);
                    oneMap.put("fdata", fdata);
                    list.add(oneMap);
                }
            }
        } catch (Exception e) {
            logger.error("PermCommonUtil-getPermControlTypeStrMap ds error", e);
        } finally {
            closeDataSet(queryDs);
        }
        try {
            //分批并行解析，汇总为实体编码与权限类型的映射
            if (!CollectionUtils.isEmpty(list)) {
                return getPermControlTypeStrMapReduce(list);
            }
        } catch (Exception e) {
            logger.error("PermCommonUtil-getPermControlTypeStrMap ds error", e);
        }
        return new HashMap(1);
    }

    private static Map<String, String> getPermControlTypeStrMapReduce(List<Map<String, String>> list) throws Exception {
        try {
            Map<String, String> permCtrlTypeMap = IsoDimHelper.permCtrlTypeMap();
            final int m = SqlUtil.getBatchCount(2000, list.size());
            CountDownLatch countDownLatch = new CountDownLatch(m);
            List<Future<Map<String, String>>> futureList = new LinkedList<>();
            List<List<Map<String, String>>> listAvg = ListUtil.averageAssign(list, m);
            for (int i = 0; i < listAvg.size(); i++) {
                final List<Map<String, String>> schemeList = listAvg.get(i);
                futureList.add(pool.submit(new Callable<Map<String, String>>() {
                    @Override
                    public Map<String, String> call() throws Exception {
                        try {
                            int schemeSize = schemeList.size();
                            Map<String, String> scheme_map = new HashMap(schemeSize);
                            PermissionControlType pct = null;
                            for (Map<String, String> schemeMap : schemeList) {
                                String entityNum = schemeMap.get("entityNum");
                                String fdata = schemeMap.get("fdata");
                                if (StringUtils.isNotEmpty(fdata)) {
                                    pct = SerializationUtils.fromJsonString(fdata, PermissionControlType.class);
                                    if (null == pct || pct.isEmptyObject()) {
                                        continue;
                                    }
                                    String curDim = pct.getDimension();
                                    if (StringUtils.isEmpty(curDim)) {
                                        curDim = "bos_objecttype";
                                    } else {
                                        // A dimension missing from permCtrlTypeMap maps the entity
                                        // to null.
                                        curDim = permCtrlTypeMap.get(curDim);
                                    }
                                    scheme_map.put(entityNum, curDim);
                                }
                            }
                            return scheme_map;
                        } catch (Exception e) {
                            logger.error("PermCommonUtil.getPermControlTypeStrMapReduce.call error.", e);
                            throw new Exception("PermCommonUtil.getPermControlTypeStrMapReduce.call error.");
                        } finally {
                            if (null != countDownLatch) {
                                countDownLatch.countDown();
                            }
                        }
                    }
                }));
            }
            countDownLatch.await();
            Map<String, String> map = new HashMap(2560);
            for (Future<Map<String, String>> listFuture : futureList) {
                Map<String, String> part = listFuture.get();
                map.putAll(part);
            }
            return map;
        } catch (Exception e) {
            logger.error("PermCommonUtil.getPermControlTypeStrMapReduce error", e);
            throw e;
        }
    }

    /**
     * 用于判断当前维度，是否匹配，与是否控制权限
     *
     * @param dimension
     * @param ifControlMap
     */
    public static void ifCtrlAndMatchDim(String dimension, Map<String, String> ifControlMap) {
        // Fills ifControlMap with "true" or "false" per entity: false for empty control objects,
        // for a blank requested dimension, or when function control is off or the dimensions
        // differ. Entities already present keep their value, and the flag key skips the whole
        // pass.
        if (StringUtils.isNotEmpty(ifControlMap.get("flag_hasLoadedFromCache"))) {
            return;
        }
        Map<String, PermissionControlType> permControlTypeMap = PermCommonUtil.getPermControlType();
        for (Map.Entry<String, PermissionControlType> entry : permControlTypeMap.entrySet()) {
            String entityNum = entry.getKey();
            PermissionControlType permControl = entry.getValue();
            if (permControl.isEmptyObject()) {
                ifControlMap.put(entityNum, "false");
                continue;
            }
            String ifControl = ifControlMap.get(entityNum);
            if (StringUtils.isEmpty(ifControl)) {
                ifControlMap.put(entityNum, "true");
                boolean isCtrlFunction = permControl.isControlFunction();
                String curDim = permControl.getDimension();
                // Blank and DIM_NULL count as DIM_ORG, so such an entity with function control on
                // is "true" only when the requested dimension is DIM_ORG.
                if (StringUtils.isEmpty(curDim) || "DIM_NULL".equals(curDim)) {
                    curDim = "DIM_ORG";
                }
                if (StringUtils.isEmpty(dimension)) {
                    ifControlMap.put(entityNum, "false");
                    continue;
                }
                if (isCtrlFunction && ("DIM_NULL".equals(curDim) || curDim.equals(dimension))) {
                } else {
                    ifControlMap.put(entityNum, "false");
                }
            }
        }
    }

    /**
     * 返回权限控制地图
     * 实体编码，true/false，不控制则false
     *
     * @param dimension
     * @return
     */
    public static Map<String, Boolean> getEntityCtrlMap(String dimension) {
        // Same rules as ifCtrlAndMatchDim, but always computed fresh into a new map of Booleans.
        Map<String, PermissionControlType> permControlTypeMap = PermCommonUtil.getPermControlType();
        if (CollectionUtils.isEmpty(permControlTypeMap)) {
            return new HashMap(1);
        }
        Map<String, Boolean> map = new HashMap(permControlTypeMap.size());
        for (Map.Entry<String, PermissionControlType> entry : permControlTypeMap.entrySet()) {
            String entityNum = entry.getKey();
            map.put(entityNum, Boolean.TRUE);
            PermissionControlType permControl = entry.getValue();
            if (permControl.isEmptyObject()) {
                map.put(entityNum, Boolean.FALSE);
                continue;
            }
            String curDim = permControl.getDimension();
            if (StringUtils.isEmpty(curDim) || "DIM_NULL".equals(curDim)) {
                curDim = "DIM_ORG";
            }
            if (StringUtils.isEmpty(dimension)) {
                map.put(entityNum, Boolean.FALSE);
                continue;
            }
            boolean isCtrlFunction = permControl.isControlFunction();
            if (isCtrlFunction && ("DIM_NULL".equals(curDim) || curDim.equals(dimension))) {
            } else {
                map.put(entityNum, Boolean.FALSE);
            }
        }
        return map;
    }

    /**
     * 判断该界面有没有配置权限控制
     *
     * @param ifControlMap
     */
    public static void isControlPerm(Map<String, String> ifControlMap) {
        // Marks each entity "true" when its control object is not empty and function control is
        // on; entities already present keep their value.
        if (StringUtils.isNotEmpty(ifControlMap.get("flag_hasLoadedFromCache"))) {
            //已经从缓存加载过了
            return;
        }
        Map<String, PermissionControlType> permControlTypeMap = PermCommonUtil.getPermControlType();
        for (Map.Entry<String, PermissionControlType> entry : permControlTypeMap.entrySet()) {
            String entityNum = entry.getKey();
            PermissionControlType permControl = entry.getValue();
            if (permControl.isEmptyObject()) {
                ifControlMap.put(entityNum, "false");
                continue;
            }
            String ifControl = ifControlMap.get(entityNum);
            if (StringUtils.isEmpty(ifControl)) {
                ifControlMap.put(entityNum, "true");
                boolean isCtrlFunction = permControl.isControlFunction();
                if (!isCtrlFunction) {
                    ifControlMap.put(entityNum, "false");
                }
            }
        }
    }

    /**
     * 参数map中包含3个参数：
     * 1：dimension，数据维度
     * 2：dimDiffHide，不同维度的业务实体是否隐藏：1隐藏，0显示，默认为0
     * 3：curDimNullShow，维度为空的业务实体是否在权限域中显示：1显示，0隐藏，默认为1
     *
     * @param formShowOnTreeStatusParaMap
     * @param formShowOnTreeStatusMap
     */
    public static void getFormShowOnTreeStatusMap(Map<String, Object> formShowOnTreeStatusParaMap, Map<String, String> formShowOnTreeStatusMap) {
        // Decides per entity whether it shows on the permission tree: hidden when no dimension is
        // given, the control object is empty or function control is off; a blank entity dimension
        // stays shown. For dimensions in the system control-type set, DIM_NULL follows
        // curDimNullShow and others are hidden only when dimDiffHide is "1" and they differ;
        // dimensions outside the set are hidden when DIM_NULL or different.
        if (StringUtils.isNotEmpty(formShowOnTreeStatusMap.get("flag_hasLoadedFromCache"))) {
            //已经从缓存加载过了
            return;
        }
        String dimension = (String) formShowOnTreeStatusParaMap.get("dimension");
        // Defaults are dimDiffHide "0" (show other dimensions) and curDimNullShow "1" (show
        // DIM_NULL entities).
        String dimDiffHide = null == formShowOnTreeStatusParaMap.get("dimDiffHide") ? "0" : (String) formShowOnTreeStatusParaMap.get("dimDiffHide");
        String curDimNullShow = null == formShowOnTreeStatusParaMap.get("curDimNullShow") ? "1" : (String) formShowOnTreeStatusParaMap.get("curDimNullShow");
        Map<String, PermissionControlType> permControlTypeMap = PermCommonUtil.getPermControlType();
        Set<String> permCtrlTypeNumberSet = IsoDimHelper.getPermCtrlTypeNumberSet(Sets.newHashSet("1"), null);
        logger.info("PermCommonUtil.getFormShowOnTreeStatusMap, permCtrlTypeNumberSet:{}", null != permCtrlTypeNumberSet && !permCtrlTypeNumberSet.isEmpty() ? JSON.toJSONString(permCtrlTypeNumberSet) : "");
        for (Map.Entry<String, PermissionControlType> entry : permControlTypeMap.entrySet()) {
            String entityNum = entry.getKey();
            formShowOnTreeStatusMap.put(entityNum, "true");
            if (StringUtils.isEmpty(dimension)) {
                formShowOnTreeStatusMap.put(entityNum, "false");
                continue;
            }
            PermissionControlType permControl = entry.getValue();
            if (permControl.isEmptyObject()) {
                formShowOnTreeStatusMap.put(entityNum, "false");
                continue;
            }
            //授权功能
            boolean isCtrlFunction = permControl.isControlFunction();
            //授权功能，false，不显示
            if (!isCtrlFunction) {
                formShowOnTreeStatusMap.put(entityNum, "false");
                continue;
            }
            String curDim = permControl.getDimension();
            if (StringUtils.isEmpty(curDim)) {
                continue;
            }
            //维度在已配置的权限控制类型集合中，按参数决定是否显示
            if (permCtrlTypeNumberSet != null && permCtrlTypeNumberSet.contains(curDim)) {
                //显示空维度的对象
                if (Objects.equals("1", curDimNullShow) && "DIM_NULL".equals(curDim)) {
                    continue;
                } else if (Objects.equals("0", curDimNullShow) && "DIM_NULL".equals(curDim)) {
                    //隐藏空维度的对象
                    formShowOnTreeStatusMap.put(entityNum, "false");
                    continue;
                }
                //不同维度隐藏
                if (Objects.equals("1", dimDiffHide) && !curDim.equals(dimension)) {
                    formShowOnTreeStatusMap.put(entityNum, "false");
                    continue;
                }
            } else {
                //维度不在集合中：空维度及与当前维度不同的对象均不显示
                if ("DIM_NULL".equals(curDim)) {
                    formShowOnTreeStatusMap.put(entityNum, "false");
                    continue;
                } else if (!curDim.equals(dimension)) {
                    formShowOnTreeStatusMap.put(entityNum, "false");
                    continue;
                }
            }
        }
    }

    /**
     * 只有管理员可以使用的功能。
     * 如果使用者既不是管理员也不是cosmic用户，则取消打开界面。
     *
     * @param e
     */
    public static void showMesIfUserIsNotAdmin(PreOpenFormEventArgs e) {
        // Cancels opening unless the current user is an admin or user 10; the non-short-circuit &
        // evaluates both checks every time.
        long userId = RequestContext.get().getCurrUserId();
        boolean isAdmin = PermissionServiceHelper.isAdminUser(userId);
        boolean isCosmic = isCosmicUser(userId);
        if (!isAdmin & !isCosmic) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能。", "PermCommonUtil_1", "bos-permission-cache"));
        }
    }

    /**
     * true，交由用户权限体系控制
     *
     * @param entityNum
     * @return
     */
    public static boolean checkPermInAllUserApp(String appId, String entityNum) {
        // True means the entity is left to the user permission system: the app is an all-user app
        // and the entity is not in that app's perm_alluserappent list. A blank appId is derived
        // from the entity, and if the metadata lookup throws, BizAppServiceHelp decides the
        // all-user flag.
        boolean isAllUserApp = false;
        if (StringUtils.isEmpty(appId)) {
            appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
        }
        try {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
            isAllUserApp = appInfo.isAllUserApp();
        } catch (Exception e) {
            isAllUserApp = BizAppServiceHelp.isAllUserApp(appId);
        }
        if (isAllUserApp) {
            Map<String, List<String>> checkPermAllUserAppEntMap = getCheckPermAllUserAppEntMap();
            List<String> checkPermEntNums = checkPermAllUserAppEntMap.get(appId);
            //存在，并且在配置内，则走权限控制
            if (checkPermEntNums != null && !checkPermEntNums.isEmpty() && checkPermEntNums.contains(entityNum)) {
            } else {
                return true;
            }
        }
        return false;
    }

    public static boolean isValidPermItemId(String permItemId) {
        DynamicObject permItemObj = null;
        boolean result;
        try {
            permItemObj = BusinessDataServiceHelper.loadSingleFromCache(permItemId, "perm_permitem");
            result = (permItemObj != null);
        } catch (Exception e) {
            logger.error("PermCommonUtil.isValidPermItemId() occur Exception!", e);
            return false;
        }
        if (!result) {
            logger.error("PermCommonUtil.isValidPermItemId(): permItemId is not valid !");
        }
        return result;
    }

    public static Map<String, Map<String, List<String>>> getImplCfgCtrlAppList() {
        Map<String, Map<String, List<String>>> result = null;
        // Calls the custom service registered in configuration record 1 through DispatchService
        // and casts its result; no registration returns null, and a failed call is logged and also
        // yields null.
        CustomPermServInfo custPermServInfo = CustomPermServInfo.getCustPermServInfo(Long.valueOf(1));
        if (custPermServInfo == null) {
            return null;
        }
        String servAppNum = custPermServInfo.getServAppNum();
        String servFactory = custPermServInfo.getServiceFactory();
        String servName = custPermServInfo.getServiceName();
        String methodName = custPermServInfo.getMethodName();
        Object customResult = null;
        try {// 调用注册的自定义服务
            DispatchService service = ServiceLookup.lookup(DispatchService.class, servAppNum);
            customResult = service.invoke(servFactory, servName, methodName);
            result = (Map<String, Map<String, List<String>>>) customResult;
        } catch (Exception e) {
            String errMsg = ResManager.loadKDString("获取实施配置中心黑名单的裁剪元数据信息的接口失败，请检查注册的服务是否正确。", "PermCommonUtil_2", "bos-permission-cache");
            logger.error(errMsg);
            logger.error(e);
        }
        return result;
    }

    /**
     * 获取实施配置配置裁剪黑名单，始终返回空map
     *
     * @return
     */
    @Deprecated
    public static Map<String, Object> getImpleConfigBlack() {
        Map<String, Object> blackMap = new HashMap<>();
        return blackMap;
    }

    //转换为In的sql中Param
    public static String getInSqlExprByStrParam(List<String> params) {
        // Example: [a, o'b] gives 'a','o''b' with no parentheses; a null element becomes 'null'
        // and an empty list gives "".
        if (!CollectionUtils.isEmpty(params)) {
            StringBuilder sb = new StringBuilder();
            for (String param : params) {
                sb.append('\'').append(param == null ? null : param.replace("'", "''")).append('\'').append(',');
            }
            if (sb.length() > 1) {
                sb.deleteCharAt(sb.length() - 1);
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * 获取所有全局授权统一配置应用信息
     *
     * @return
     */
    public static List<String> getCheckPermAllUserAppIdList() {
        List<String> result = new ArrayList(8);
        try {
            String sql = "select distinct fappid from t_perm_alluserappent";
            result = DB.query(DBRoute.permission, sql, rs -> {
                List<String> resultList = new ArrayList(16);
                while (rs.next()) {
                    resultList.add(rs.getString("fappid"));
                }
                return resultList;
            });
        } catch (Exception e) {
            logger.error(e);
        }
        return result;
    }

    public static Map<String, List<String>> getCheckPermAllUserAppEntMap(){
        // Maps app id to its configured entity numbers from cached perm_alluserappent rows; rows
        // missing either value are skipped, and any failure returns what was built so far.
        Map<String, List<String>> resultList = new HashMap<>(8);
        try {
            Map<Object, DynamicObject> allUserAppEntMap =
                BusinessDataServiceHelper.loadFromCache("perm_alluserappent", null);
            for (DynamicObject dObj : allUserAppEntMap.values()) {
                if(dObj == null){
                    continue;
                }
                String appId = dObj.getString("app_id");
                if(StringUtils.isEmpty(appId)){
                    continue;
                }
                String entityNum = dObj.getString("entity_id");
                if(StringUtils.isEmpty(entityNum)){
                    continue;
                }
                resultList.computeIfAbsent(appId, k -> new ArrayList<>()).add(entityNum);
            }
        }catch (Exception e){
            logger.error(e);
        }
        return resultList;
    }

    /**
     * 判断是否单法人环境
     *
     * @return true=单法人 false=多法人
     */
    public static boolean isSingleOrg() {
        ILicenseService licenseService = (ILicenseService)ServiceFactory.getService(ILicenseService.class);
        return licenseService.isSingleOrgManageMode();
    }

    /**
     * 取得标准产品黑名单中该表单不可访问的字段
     *
     * @param formNum 当前单据的number
     *
     * @return 字段标识列表
     */
    public static List<String> getFieldKeysFromStdBlackList(String formNum) {
        ProductSettingService service = (ProductSettingService)ServiceFactory.getService(ProductSettingService.class);
        List<String> fieldKeys = service.getFormDisVisitField(formNum);
        return fieldKeys;
    }

    /**
     * 判断是否启用标准模块服务，模式类型为3时不启用
     *
     * @return true 启用
     */
    public static boolean isEnableProductSetting() {
        // Any mode type other than 3 counts as enabled.
        ILicenseService licenseService = (ILicenseService)ServiceFactory.getService(ILicenseService.class);
        int modelType = licenseService.getModeType();
        boolean result = modelType != 3;
        return result;
    }

    /**
     * 添加操作日志，客户端IP取当前请求的登录IP
     *
     * @param opName        操作名称
     * @param opDescription 操作描述
     * @param bizObjID      业务对象标识
     * @param operationTime 操作时间，为空时取当前时间
     */
    public static void addLog(String opName, String opDescription, String bizObjID, Date operationTime) {
      PermCommonUtil.addLog(opName, opDescription, bizObjID, operationTime, RequestContext.get().getLoginIP());
    }

    /**
     * 添加操作日志
     * @param opName 操作名称
     * @param opDescription 操作描述
     * @param bizObjID 业务对象标识
     * @param operationTime 操作时间，为空时取当前时间
     * @param ip 客户端IP
     */
    public static void addLog(String opName, String opDescription, String bizObjID, Date operationTime, String ip) {
        // User, org and client come from the current request; the app id is derived by treating
        // bizObjID as a form number.
        AppLogInfo info = new AppLogInfo();
        info.setUserID(RequestContext.get().getCurrUserId());
        info.setOrgID(RequestContext.get().getOrgId());
        info.setClientType(RequestContext.get().getClient());
        info.setClientIP(ip);
        info.setBizObjID(bizObjID);
        info.setBizAppID(BizAppServiceHelp.getAppIdByFormNum(bizObjID));
        info.setOpName(opName);
        info.setOpDescription(opDescription);
        if (operationTime == null) {
            info.setOpTime(TimeServiceHelper.now());
        } else {
            info.setOpTime(operationTime);
        }
        LogServiceHelper.addLog(info);
    }

    /**
     * 取得某实体中用户类型基础资料字段（含分录字段）的字段名和对应显示名，另含单据本身（id）
     *
     * @param entityNum
     *            实体编码
     * @return 字段map，key=字段编码 value=字段显示名
     */
    public static Map<String, String> getEntityUserFieldMap(String entityNum) {

        // Lists only header fields and first-level entry fields that reference bos_user; entry
        // fields are keyed entry.field with captions joined the same way. The id key for the bill
        // itself is always added.
        Map<String, String> result = new HashMap<>(16);
        if (StringUtils.isEmpty(entityNum)) {
            return result;
        }

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();

        for (IDataEntityProperty property : properties) {
            if (property instanceof BasedataProp) {
                BasedataProp prop = (BasedataProp)property;
                String baseEntityId = prop.getBaseEntityId();
                if (!"bos_user".equals(baseEntityId)) {
                    continue;
                }
                String fieldNum = property.getName();
                String fieldName = property.getDisplayName().getLocaleValue();
                result.put(fieldNum, fieldName);

            } else if (property instanceof EntryProp) {
                EntryProp prop = (EntryProp)property;
                String entryNum = prop.getName();
                String entryName = prop.getDisplayName().getLocaleValue();
                DataEntityPropertyCollection entryProperties = prop.getItemType().getProperties();
                for (IDataEntityProperty entryProperty : entryProperties) {
                    if (entryProperty instanceof BasedataProp) {
                        BasedataProp entryProp = (BasedataProp)entryProperty;
                        String baseEntityId = entryProp.getBaseEntityId();
                        if (!"bos_user".equals(baseEntityId)) {
                            continue;
                        }
                        String fieldNum = entryNum + "." + entryProperty.getName();
                        String fieldName = entryName + "." + entryProperty.getDisplayName().getLocaleValue();
                        result.put(fieldNum, fieldName);
                    }
                }
            }
        }

        result.put("id", ResManager.loadKDString("单据本身", "PermCommonUtil_3", "bos-permission-cache",
            new Object[0]));

        return result;
    }

    /**
     * 列出entityNums中各实体（含分录）引用的主键为长整型的基础资料类型，以及entityNums本身
     * @param entityNums 实体编码列表
     * @return 基础资料类型集合
     */
    public static Set<String> getEntityBaseDataType(List<String> entityNums) {

        // Collects referenced basedata entities whose primary key has db type -5
        // (java.sql.Types.BIGINT), from header and first-level entry fields, and then adds the
        // input entity numbers themselves.
        Set<String> baseDataTypes = new HashSet<>(16);

        if (CollectionUtils.isEmpty(entityNums)) {
            return baseDataTypes;
        }

        for (String entityNum : entityNums) {

            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
            DataEntityPropertyCollection properties = mainEntityType.getProperties();

            for (IDataEntityProperty property : properties) {
                if (property instanceof BasedataProp) {
                    BasedataProp prop = (BasedataProp)property;
                    String baseEntityId = prop.getBaseEntityId();
                    MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                    int dbType = baseEntityType.getPrimaryKey().getDbType();
                    if (dbType != -5) {
                        continue;
                    }
                    baseDataTypes.add(baseEntityId);

                } else if (property instanceof EntryProp) {
                    EntryProp prop = (EntryProp)property;
                    DataEntityPropertyCollection entryProperties = prop.getItemType().getProperties();
                    for (IDataEntityProperty entryProperty : entryProperties) {
                        if (entryProperty instanceof BasedataProp) {
                            BasedataProp entryProp = (BasedataProp)entryProperty;
                            String baseEntityId = entryProp.getBaseEntityId();
                            MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                            int dbType = baseEntityType.getPrimaryKey().getDbType();
                            if (dbType != -5) {
                                continue;
                            }
                            baseDataTypes.add(baseEntityId);
                        }
                    }
                }
            }

        }

        baseDataTypes.addAll(entityNums);

        return baseDataTypes;
    }

    /**
     * 取得某实体中基础资料类型的字段中的字段名和对应显示名
     *
     * @param entityNum
     *            实体编码
     * @return 字段map，key=字段编码 value=字段显示名
     */
    public static Map<String, String> getEntityBaseDataField(String entityNum) {

        Map<String, String> result = new HashMap<>(16);
        if (StringUtils.isEmpty(entityNum)) {
            return result;
        }

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();

        for (IDataEntityProperty property : properties) {
            if (property instanceof BasedataProp) {
                BasedataProp prop = (BasedataProp)property;
                String fieldNum = property.getName();
                String fieldName = property.getDisplayName().getLocaleValue();
                result.put(fieldNum, fieldName);

            } else if (property instanceof EntryProp) {
                EntryProp prop = (EntryProp)property;
                String entryNum = prop.getName();
                String entryName = prop.getDisplayName().getLocaleValue();
                DataEntityPropertyCollection entryProperties = prop.getItemType().getProperties();
                for (IDataEntityProperty entryProperty : entryProperties) {
                    if (entryProperty instanceof BasedataProp) {
                        BasedataProp entryProp = (BasedataProp)entryProperty;
                        String fieldNum = entryNum + "." + entryProperty.getName();
                        String fieldName = entryName + "." + entryProperty.getDisplayName().getLocaleValue();
                        result.put(fieldNum, fieldName);
                    }
                }
            }
        }

        result.put("id", ResManager.loadKDString("单据本身", "PermCommonUtil_3", "bos-permission-cache",
            new Object[0]));

        return result;
    }

    /**
     * 取得某实体中主键为长整型的基础资料类型字段的字段名、对应显示名和基础资料类型
     *
     * @param entityNum
     *            实体编码
     * @return 字段和实体对应关系
     */
    public static List<String[]> getEntityBaseDataFieldInfo(String entityNum) {

        // Each element is [field key, caption, referenced entity], with entry fields keyed
        // entry.field; only entities whose primary key has db type -5 (BIGINT) are listed.
        List<String[]> result = new ArrayList<>(10);
        if (StringUtils.isEmpty(entityNum)) {
            return result;
        }

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();

        for (IDataEntityProperty property : properties) {
            if (property instanceof BasedataProp) {
                BasedataProp prop = (BasedataProp)property;
                String baseEntityId = prop.getBaseEntityId();
                MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                int dbType = baseEntityType.getPrimaryKey().getDbType();
                if (dbType != -5) {
                    continue;
                }
                String fieldNum = property.getName();
                String fieldName = property.getDisplayName().getLocaleValue();
                result.add(new String[] {fieldNum, fieldName, baseEntityId});

            } else if (property instanceof EntryProp) {
                EntryProp prop = (EntryProp)property;
                String entryNum = prop.getName();
                String entryName = prop.getDisplayName().getLocaleValue();
                DataEntityPropertyCollection entryProperties = prop.getItemType().getProperties();
                for (IDataEntityProperty entryProperty : entryProperties) {
                    if (entryProperty instanceof BasedataProp) {
                        BasedataProp entryProp = (BasedataProp)entryProperty;
                        String baseEntityId = entryProp.getBaseEntityId();
                        MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                        int dbType = baseEntityType.getPrimaryKey().getDbType();
                        if (dbType != -5) {
                            continue;
                        }
                        String fieldNum = entryNum + "." + entryProperty.getName();
                        String fieldName = entryName + "." + entryProperty.getDisplayName().getLocaleValue();
                        result.add(new String[] {fieldNum, fieldName, baseEntityId});
                    }
                }
            }
        }

        return result;
    }

    /**
     * 将DataRuleResult转化为Script形式
     *
     * @param drr       控权结果
     * @param pUserId   用户ID
     * @param pAppId    应用标识
     * @param pEntityNum 实体标识
     * @return 过滤脚本，无控权结果或无规则时为null
     */
    public static String convertDataRuleResultToScript(DataRuleResult drr, long pUserId,
                                                       String pAppId, String pEntityNum) {

        // Script form of convertDataRuleResultToQFilter: the same rule and dimension logic,
        // assembled as text with field.id in (...) pieces. There is no noResultFilter shortcut,
        // and rule JSON is converted without my-permitted expansion.
        if (drr == null)
            return null;

        logger.info("DataRuleResult转化为Script前的内容： " + SerializationUtils.toJsonString(drr));

        String resultScript = null;

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);

        String dimObjFieldKey1 = getCheckPermDimObjFieldKey(entityType, "1");
        String dimObjFieldKey2 = getCheckPermDimObjFieldKey(entityType, "2");

        String orgViewSchemeNum1 = getPermOrgViewScheme(entityType, "1");
        String orgViewSchemeNum2 = getPermOrgViewScheme(entityType, "2");

        boolean needDimCtrl = drr.isNeedDimCtrl();

        List<DataRuleSingleResult> singleResultList = drr.getSingleResultList();
        if (CollectionUtils.isEmpty(singleResultList)) {
            return null;
        }

        Set<Long> allDimObjIds1 = new HashSet<>(16);
        Set<Long> allDimObjIds2 = new HashSet<>(16);
        Map<String, Set<Long>> subInfo = new HashMap<>(16);
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        boolean existRootIncludeSubInOneSituation = false;

        for (DataRuleSingleResult drsr : singleResultList) {

            if (drsr == null) {
                continue;
            }

            String ruleJson = drsr.getFilterJson();
            String curRuleScript = null;

            if (StringUtils.isEmpty(ruleJson)) {
                continue;
            }
            if (StringUtils.isNotEmpty(ruleJson)) {
                curRuleScript = getDataRuleScriptFromJson(entityType, ruleJson);
            }
            if (needDimCtrl) {
                // 要控制维度
                boolean existRootOrgIncludeSubOrg = false;
                Map<Long, Boolean> dimObjIncludeSubInfo = drsr.getDimObjIncludeSubInfo();
                Set<Long> oneRuleAllDimObjIds1 = new HashSet<>(16);
                Set<Long> oneRuleAllDimObjIds2 = new HashSet<>(16);

                if (!CollectionUtils.isEmpty(dimObjIncludeSubInfo)) {
                    for (Map.Entry<Long, Boolean> entry : dimObjIncludeSubInfo.entrySet()) {
                        Long tempDimObjId = entry.getKey();
                        if (tempDimObjId == null || tempDimObjId == 0) {
                            continue;
                        }
                        Boolean includeSub = entry.getValue();
                        if (includeSub == null) {
                            includeSub = Boolean.FALSE;
                        }
                        if (tempDimObjId.longValue() == rootOrgId && includeSub) {
                            existRootOrgIncludeSubOrg = true;
                            break;
                        }
                        if (includeSub) {
                            // 下级
                            String tempDimObjIdView1 = String.valueOf(tempDimObjId) + "_" + orgViewSchemeNum1;
                            Set<Long> subDimObjIds = subInfo.get(tempDimObjIdView1);
                            if (subDimObjIds == null) {
                                List<Long> tempDimObjIds = new ArrayList<>(10);
                                tempDimObjIds.add(tempDimObjId);
                                List<Long> tempAllSubOrgIds =
                                    OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewSchemeNum1, tempDimObjIds,
                                        false, true);
                                if (CollectionUtils.isEmpty(tempAllSubOrgIds)) {
                                    tempAllSubOrgIds = new ArrayList<>(10);
                                }
                                subDimObjIds = new HashSet<>(tempAllSubOrgIds);
                                subInfo.put(tempDimObjIdView1, subDimObjIds);
                            }
                            if (subDimObjIds.isEmpty()) {
                                oneRuleAllDimObjIds1.add(tempDimObjId);
                            } else {
                                oneRuleAllDimObjIds1.add(tempDimObjId);
                                oneRuleAllDimObjIds1.addAll(subDimObjIds);
                            }

                            if (StringUtils.isNotEmpty(dimObjFieldKey2)) {

                                String tempDimObjIdView2 = String.valueOf(tempDimObjId) + "_" + orgViewSchemeNum2;
                                Set<Long> subDimObjIds2 = subInfo.get(tempDimObjIdView2);
                                if (subDimObjIds2 == null) {
                                    List<Long> tempDimObjIds = new ArrayList<>(10);
                                    tempDimObjIds.add(tempDimObjId);
                                    List<Long> tempAllSubOrgIds =
                                        OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewSchemeNum2, tempDimObjIds,
                                            false, true);
                                    if (CollectionUtils.isEmpty(tempAllSubOrgIds)) {
                                        tempAllSubOrgIds = new ArrayList<>(10);
                                    }
                                    subDimObjIds2 = new HashSet<>(tempAllSubOrgIds);
                                    subInfo.put(tempDimObjIdView2, subDimObjIds2);
                                }
                                if (subDimObjIds2.isEmpty()) {
                                    oneRuleAllDimObjIds2.add(tempDimObjId);
                                } else {
                                    oneRuleAllDimObjIds2.add(tempDimObjId);
                                    oneRuleAllDimObjIds2.addAll(subDimObjIds2);
                                }
                            }
                        } else {
                            oneRuleAllDimObjIds1.add(tempDimObjId);
                            oneRuleAllDimObjIds2.add(tempDimObjId);
                        }
                    }
                }
                String curScript = " 1=1 ";
                if (existRootOrgIncludeSubOrg) {
                    curScript = curRuleScript;
                    existRootIncludeSubInOneSituation = true;
                } else {
                    String orgFilterScript = null;
                    // Example: ids {1,2} on field org give "org.id in (1,2) " and a single id 5
                    // gives "org.id = 5"; set order decides the order inside the list.
                    if (oneRuleAllDimObjIds1.size() > 1) {
                        Set<String> strOneRuleAllDimObjId1s =
                            oneRuleAllDimObjIds1.stream().map(String::valueOf).collect(Collectors.toSet());
                        String oneRuleAllDimObjIds1Str = String.join(",", strOneRuleAllDimObjId1s);
                        orgFilterScript = new StringBuilder(dimObjFieldKey1)
                            .append(".id")
                            .append(" in (")
                            .append(oneRuleAllDimObjIds1Str)
                            .append(") ")
                            .toString();
                    } else if (oneRuleAllDimObjIds1.size() == 1) {
                        Long tempDimObjId = oneRuleAllDimObjIds1.iterator().next();
                        orgFilterScript = new StringBuilder(dimObjFieldKey1)
                            .append(".id")
                            .append(" = ")
                            .append(tempDimObjId)
                            .toString();
                    }
                    // The assist field condition is appended as " or (...)" to the main one.
                    if (StringUtils.isNotEmpty(dimObjFieldKey2)) {
                        if (oneRuleAllDimObjIds2.size() > 1) {
                            Set<String> strOneRuleAllDimObjId2s =
                                oneRuleAllDimObjIds2.stream().map(String::valueOf).collect(Collectors.toSet());
                            String oneRuleAllDimObjIds2Str = String.join(",", strOneRuleAllDimObjId2s);
                            orgFilterScript = new StringBuilder(orgFilterScript)
                                .append(" or (")
                                .append(dimObjFieldKey2)
                                .append(".id")
                                .append(" in (")
                                .append(oneRuleAllDimObjIds2Str)
                                .append(")) ")
                                .toString();
                        } else if (oneRuleAllDimObjIds2.size() == 1) {
                            Long tempDimObjId = oneRuleAllDimObjIds2.iterator().next();
                            orgFilterScript = new StringBuilder(orgFilterScript)
                                .append(" or (")
                                .append(dimObjFieldKey2)
                                .append(".id")
                                .append(" = ")
                                .append(tempDimObjId)
                                .append(") ")
                                .toString();
                        }
                    }
                    if (StringUtils.isNotEmpty(curRuleScript)) {
                        curScript = new StringBuilder(curRuleScript)
                            .append(" and (")
                            .append(orgFilterScript)
                            .append(')')
                            .toString();
                    } else {
                        curScript = orgFilterScript;
                    }
                }
                // Rules are joined as (previous) or (current).
                if (StringUtils.isEmpty(resultScript)) {
                    resultScript = curScript;
                } else {
                    resultScript = new StringBuilder("(")
                        .append(resultScript)
                        .append(") or (")
                        .append(curScript)
                        .append(')')
                        .toString();
                }

                allDimObjIds1.addAll(oneRuleAllDimObjIds1);
                allDimObjIds2.addAll(oneRuleAllDimObjIds2);

            } else {
                // 不要控制维度
                if (StringUtils.isEmpty(resultScript)) {
                    resultScript = curRuleScript;
                } else {
                    resultScript = new StringBuilder(resultScript).append(" or (").append(curRuleScript).append(')').toString();
                }
            }
        }
        // The same catch-all as the QFilter version: "or (main.id not in (all ids) and (assist.id
        // not in(...)))".
        if (needDimCtrl && !existRootIncludeSubInOneSituation && StringUtils.isNotEmpty(resultScript)) {
            Set<String> strAllDimObjIds1 = allDimObjIds1.stream().map(String::valueOf).collect(Collectors.toSet());
            String allDimObjIds1Str = String.join(",", strAllDimObjIds1);
            Set<String> strAllDimObjIds2 = allDimObjIds2.stream().map(String::valueOf).collect(Collectors.toSet());
            String allDimObjIds2Str = String.join(",", strAllDimObjIds2);
            String orgFilterScript = new StringBuilder(dimObjFieldKey1)
                .append(".id")
                .append(" not in (")
                .append(allDimObjIds1Str)
                .append(") ")
                .toString();
            if (StringUtils.isNotEmpty(dimObjFieldKey2)) {
                orgFilterScript = new StringBuilder(orgFilterScript)
                    .append(" and (")
                    .append(dimObjFieldKey2)
                    .append(".id")
                    .append(" not in(")
                    .append(allDimObjIds2Str)
                    .append("))")
                    .toString();
            }
            resultScript = new StringBuilder(resultScript)
                .append(" or (")
                .append(orgFilterScript)
                .append(')')
                .toString();
        }

        logger.info("DataRuleResult转化为Script后： " + resultScript);
        return resultScript;
    }

    /**
     * 当前启用的管理员方案是否为超级管理员方案
     * @return true 是
     */
    public static boolean isSuperAdminStrategy() {

        long adminSchemeId = cunrrentAdminStrategy();
        return adminSchemeId == PermHelperConst.SUPERADMIN_STRATEGY_ID;
    }


    /**
     * 当前启用的管理员方案
     * @return 方案ID
     */
    public static Long cunrrentAdminStrategy(){
        // An enabled admin scheme must exist; with none, adminScheme is null and getLong throws.
        DynamicObject adminScheme = BusinessDataServiceHelper.loadSingleFromCache(
                "perm_adminscheme", "id,entryentity.admintype", new QFilter[]{
                        new QFilter("enable", "=", Boolean.TRUE)});
        return adminScheme.getLong("id");
    }

    /**
     * 获取应用下未发布到系统云应用中的菜单ID
     *
     * @param appNum : 应用ID
     * @return 未发布的菜单ID列表
     */
    public static List<String> getNotPublishedMenuIdByAppNum(String appNum) {
        // Three steps: menus of the app whose form entity is not designed in the two fixed clouds,
        // the deployed apps of those clouds, and the entities already published to them in
        // t_perm_bizobjapp. Menus whose form's entity is not in that published list are returned.
        List<String> result = new ArrayList<String>(10);
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT mr.fid menuid,mr.fformid formid FROM t_meta_menuruntime mr ")
                .append("WHERE mr.fappid = ?  AND mr.fformid <> ' ' ")
                .append("AND NOT EXISTS (SELECT 1 FROM t_meta_entitydesign ed ")
                .append("JOIN t_meta_bizapp app ON ed.fbizappid = app.fid ")
                .append("JOIN t_meta_bizcloud bc ON (app.fbizcloudid = bc.fid AND bc.fid in('83bfebc800000bac', '0QLCSO6KKZC9')) WHERE ed.fnumber = mr.fformid) ");
        Object[] params = {appNum};
        // key:表单标识,value:菜单ID
        Map<String, String> formMenuMap = DB.query(DBRoute.meta, sql.toString(), params, rs -> {
            // Keyed by form, so when several menus open the same form only the last menu id read
            // is kept.
            Map<String, String> map = new HashMap<String, String>(16);
            while (rs.next()) {
                String menuId = rs.getString(1);
                String formId = rs.getString(2);
                map.put(formId, menuId);
            }
            return map;
        });
        if (formMenuMap.isEmpty()) {
            return result;
        }
        sql.setLength(0);
        sql.append("SELECT app.fid app_id FROM t_meta_bizapp app ")
                .append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
                .append(" WHERE app.fdeploystatus = '2' AND cloud.FID in('83bfebc800000bac', '0QLCSO6KKZC9') ");
        List<String> appIds = DB.query(DBRoute.meta, sql.toString(), null, rs -> {
            List<String> res = new ArrayList<String>(10);
            while (rs.next()) {
                res.add(rs.getString(1));
            }
            return res;
        });
        if (appIds.isEmpty()) {
            return result;
        }
        // Example: app ids x and y give ('x','y') once the last comma is trimmed.
        StringBuilder appIdsBuilder = new StringBuilder("(");
        for (String bizappId : appIds) {
            if (StringUtils.isNotEmpty(bizappId)) {
                appIdsBuilder.append('\'').append(bizappId).append("',");
            }
        }
        appIdsBuilder.deleteCharAt(appIdsBuilder.length() - 1).append(')');
        Set<String> formIds = formMenuMap.keySet();
        Map<String, String> menuFormNum2EntNumMap = MenuHelper.getMenuFormNum2EntNumMap(formIds);
        Set<String> entAndFormEnumSet = menuFormNum2EntNumMap.values().stream().collect(Collectors.toSet());
        // Entity numbers are joined inside a quoted IN list; an empty set gives IN ('').
        String entAndFormEnumSetStr = String.join("','", entAndFormEnumSet);
        sql.setLength(0);
        sql.append("SELECT boa.fbizobjid FROM t_perm_bizobjapp boa ").append("WHERE boa.fbizappid IN ")
                .append(appIdsBuilder).append(" AND boa.fbizobjid IN ('").append(entAndFormEnumSetStr).append("')");
        List<String> publishedEntNum = DB.query(DBRoute.permission, sql.toString(), null, rs -> {
            List<String> res = new ArrayList<String>(10);
            while (rs.next()) {
                res.add(rs.getString(1));
            }
            return res;
        });
        // 去掉已发布的实体,剩下的即为未发布的表单
        Iterator<Map.Entry<String, String>> iterator = menuFormNum2EntNumMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String value = entry.getValue();
            if (publishedEntNum.contains(value)) {
                iterator.remove();
            }
        }
        List<String> notPublishedFormList = new ArrayList<String>(menuFormNum2EntNumMap.keySet());
        for (String notPublishedFormId : notPublishedFormList) {
            result.add(formMenuMap.get(notPublishedFormId));
        }
        return result;
    }

    @Deprecated
    public static List<String> getSysCloudApp() {
        return AdminSchemeHelper.queryAllSysApp(false, true);
    }

    /**
     * 清除用户的表单功能权限及数据权限缓存
     *
     * @param userIds            : 用户ID
     * @param entityIds          : 实体信息
     * @param entityIdsEmptyCall : 实体信息为空时是否清除用户全部数据权限缓存
     */
    public static void cancelShowForm(List<Long> userIds, List<Map<String, String>> entityIds,
            boolean entityIdsEmptyCall) {
        // Does nothing unless the authority-change notice parameter is on. Function-right caches
        // are cleared for the users; data-right caches are cleared for all entities when entityIds
        // is empty and entityIdsEmptyCall is true, otherwise for the listed entities. The two
        // clearings fail independently and only log.
        if (isEnableAuthorityChangeNotice()) {
            try {
                if (!CollectionUtils.isEmpty(userIds)) {
                    FormConfigFactory.cancelShowFormRights(userIds);
                }
            } catch (Exception e) {
                logger.error("[PermCommonUtil.cancelShowFormRights]清除领域缓存异常", e);
            }
            try {
                if (CollectionUtils.isEmpty(entityIds) && entityIdsEmptyCall && !CollectionUtils.isEmpty(userIds)) {
                    FormConfigFactory.cancelShowFormDataRights(userIds);
                } else if (!CollectionUtils.isEmpty(entityIds) && !CollectionUtils.isEmpty(userIds)) {
                    FormConfigFactory.cancelShowFormDataRights(userIds, entityIds);
                }
            } catch (Exception e) {
                logger.error("[PermCommonUtil.cancelShowFormDataRights]清除领域缓存异常", e);
            }
        }
    }

    public static boolean needCheckAdminPerm(String appId, String entityNum) {
        // True for an app in the system clouds whose entity is not excluded, or an app passing
        // inHrCloud whose entity is in the admin domain range; both lists are loaded before the
        // test, so the range query runs on each call.
        List<String> adminPermExcludedEntities = getAdminPermExcludedEntities();
        Set<String> domainChargeEntityRange = getDomainChargeEntityRange();
        return isInSysCloud(appId) && !adminPermExcludedEntities.contains(entityNum)
                || inHrCloud(appId) && domainChargeEntityRange.contains(entityNum);
    }

    public static Set<String> getDomainChargeEntityRange() {
        // Distinct entity numbers from T_PERM_ADMINDOMAINRANGE, gathered into a set.
        String sql = " SELECT DISTINCT fentitynum FROM T_PERM_ADMINDOMAINRANGE; ";
        Set<String> changeRange = DB.query(DBRoute.permission, sql, null, rs -> {
            Set<String> result = new HashSet<String>(50);
            while (rs.next()) {
                result.add(rs.getString(1));
            }
            return result;
        });
        return changeRange;
    }

    /**
     * 根据格式标识及节点id获取节点ID上携带的信息
     *
     * @param prefix : 各节点标识，例如cloud#，app#，entity#，permitem#等格式标识
     * @param nodeId : 节点id，例如：cloud#({cloud})，app#({app})，entity#({entity})@({app})，permitem#({permItemId})@({entity})|({app})等格式
     * @return current param string array,etc permitem# --> {appId, entityNum, permItemId}
     */
    public static String[] getPermInfoFromNodeId(String prefix, String nodeId) {
        // Example: prefix permitem# with node permitem#P@E|A gives [A, E, P], and entity#E@A gives
        // [A, E]. An unknown prefix returns null, and a node missing the expected separators
        // throws StringIndexOutOfBoundsException.
        String[] result = null;
        int first = nodeId.indexOf('#');
        int second = nodeId.indexOf('@');
        int third = nodeId.indexOf('|');
        switch (prefix) {
            case "cloud#":
                String cloudId = nodeId.substring(first + 1);
                result = new String[]{cloudId};
                break;
            case "app#":
                String appId = nodeId.substring(first + 1);
                result = new String[]{appId};
                break;
            case "entity#":
                String entityNum = nodeId.substring(first + 1, second);
                appId = nodeId.substring(second + 1);
                result = new String[]{appId, entityNum};
                break;
            case "permitem#":
                String permItemId = nodeId.substring(first + 1, second);
                entityNum = nodeId.substring(second + 1, third);
                appId = nodeId.substring(third + 1);
                result = new String[]{appId, entityNum, permItemId};
                break;
            default:
        }
        return result;
    }

    public static void buildUserTypeMulCombo(ComboEdit userTypeField) {
        // Enabled and visible user types, preset ones first and then by number; the id serves as
        // both item id and value. No rows leaves the field's items unchanged.
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE)
                .and(new QFilter("isvisible", "=", Boolean.TRUE));
        QFilter[] filters = {filter};
        String order = "ispreset desc,number";
        DynamicObjectCollection typeList = QueryServiceHelper.query("bos_usertype", "id,name", filters, order);
        if (typeList == null || typeList.isEmpty()) {
            return;
        }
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
     * 将过滤条件转为可读的字符串
     *
     * @param filterObject
     * @return java.lang.String
     */
    public static String filterObjectToString(FilterObject filterObject) {
        // Renders each row as field, compare name and values, with the row's own brackets and the
        // logic name between rows. Any exception is logged and a fixed message is returned
        // instead.
        final int COMPARETYPE_FIELDCOMPARE = 9;
        try {
            String finalStr = "";
            if (filterObject == null) {
                return finalStr;
            }
            List<FilterRow> filterRows = filterObject.getFilterRows();
            if (filterRows == null || filterRows.isEmpty()) {
                return finalStr;
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < filterRows.size(); i++) {
                FilterRow filterRow = filterRows.get(i);
                if (filterRow == null) {
                    continue;
                }
                FilterField filterField = filterRow.getFilterField();
                if (filterField == null) {
                    continue;
                }
                CompareType compareType = filterRow.getCompareType();
                if (compareType == null) {
                    continue;
                }
                // 添加左括号
                String leftBracket = filterRow.getLeftBracket();
                sb.append(leftBracket);
                String fieldName = filterField.getCaption().getLocaleValue();
                sb.append(fieldName);
                int groupId = compareType.getGroupId();
                String compareTypeName = compareType.getName().getLocaleValue();
                sb.append(' ').append(compareTypeName);
                StringBuilder sbValue = new StringBuilder(8);
                List<String> value = filterRow.getValue();
                if (value != null && !value.isEmpty()) {
                    for (String valueStr : value) {
                        if (StringUtils.isEmpty(valueStr)) {
                            continue;
                        }
                        // Group 9 compares against another field, so the value is a field key and
                        // is shown by that field's caption when it resolves.
                        if (COMPARETYPE_FIELDCOMPARE == groupId) {
                            try {
                                FieldName ormFieldName = EntityTypeUtil.getORMFieldName(valueStr, filterObject.getDataType());
                                if (null != ormFieldName) {
                                    // 字段比较时找到对应的fieldName
                                    valueStr = ormFieldName.getFieldCaption().getLocaleValue();
                                }
                            } catch (Exception e) {
                                logger.error(e);
                            }
                        }
                        sbValue.append(valueStr).append(',');
                    }
                    if (sbValue.length() > 0) {
                        sbValue.deleteCharAt(sbValue.length() - 1);
                        // Several values are shown in parentheses and a single value after a
                        // space, as in Org in (A,B) versus Org = A.
                        if (sbValue.indexOf(",") != -1) {
                            sb.append(" (").append(sbValue).append(')');
                        } else {
                            sb.append(' ').append(sbValue);
                        }
                    }
                }
                // 添加右括号
                String rightBracket = filterRow.getRightBracket();
                sb.append(rightBracket);
                // The last row gets no logic word after it.
                if (i != filterRows.size() - 1) {
                    String logicName = filterRow.getLogic().getName();
                    sb.append(' ').append(logicName).append(' ');
                }
            }
            return sb.toString();
        } catch (Exception e) {
            logger.error(e);
        }
        return "Exception Occur, more detail in monitor log.";
    }

    /**
     * 构建当前实体的实体类型以及其子实体类型
     *
     * @param originalEntityType : 当前原始实体类型
     * @param entryFieldMap      : 子实体集合field映射关系，key:子集合标识,value:子集合中的字段标识
     * @return new data entity type med up with both main entity fields and entry fields
     */
    public static MainEntityType getNewEntityType(MainEntityType originalEntityType, Map<String, String> entryFieldMap) {
        // Returns a clone of the entity type whose item-class fields in the given entries also
        // accept each permission control type's object entity; without entries or control types
        // the original type is returned. Failures are logged and the type built so far is
        // returned.
        if (null == entryFieldMap || entryFieldMap.isEmpty()) {
            return originalEntityType;
        }
        PermCtrlTypeReq permCtrlTypeReq = new PermCtrlTypeReq(Sets.newHashSet("1"), null, null, Sets.newHashSet("bos_objecttype"), null);
        List<PermCtrlType> permCtrlTypeList = IsoDimHelper.getPermCtrlTypeList(permCtrlTypeReq);
        if (null == permCtrlTypeList || permCtrlTypeList.isEmpty()) {
            return originalEntityType;
        }

        MainEntityType newEntityType = originalEntityType;
        try {
            String entNum;
            //构建组织管控实体类型
            Map<String, DynamicObjectType> entNumEntTypeMap = new HashMap<String, DynamicObjectType>(permCtrlTypeList.size());
            for (PermCtrlType permCtrlType : permCtrlTypeList) {
                entNum = permCtrlType.getBizobjectid();
                try {
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entNum);
                    if (dataEntityType == null) {
                        throw new IllegalArgumentException("Perm DimType [" + entNum + "] Not Found ");
                    }
                    entNumEntTypeMap.put(entNum, dataEntityType);
                } catch (Exception e) {
                    logger.info("PermCommonUtil.getNewEntityType,{}", e.getMessage());
                }
            }
            //构建最新的实体元数据类型
            newEntityType = (MainEntityType) originalEntityType.clone();
            //构建子单据体对应字段的组织类型
            EntryProp entryProp;
            ItemClassTypeProp itemClassTypeProp;
            Map<String, DynamicObjectType> itemClassTypeMap;
            // Each map entry names an entry key and the item-class field inside it; that field's
            // item types gain every control type entity resolved above.
            for (Map.Entry<String, String> entryField : entryFieldMap.entrySet()) {
                entNum = entryField.getKey();
                String value = entryField.getValue();
                entryProp = (EntryProp) newEntityType.getProperty(entNum);
                itemClassTypeProp = (ItemClassTypeProp) entryProp.getDynamicCollectionItemPropertyType().getProperty(value);
                itemClassTypeMap = itemClassTypeProp.getItemTypes();
                itemClassTypeMap.putAll(entNumEntTypeMap);
            }
        } catch (Exception ex) {
            logger.info("PermCommonUtil.getNewEntityType", ex);
        }
        return newEntityType;
    }

    /**
     * 构建组织维度字段和设置数据源
     *
     * @param dimTypeField :维度字段
     */
    public static void buildDimTypeItemClassType(ItemClassTypeEdit dimTypeField) {
        // Outside report views the control type request is limited by the system-tree value "1";
        // bos_objecttype is always excluded. Each type whose entity resolves becomes a combo item
        // and an item type; unresolved ones are logged and left out, though their id still goes
        // into baseEntityIds.
        Set<String> sysTreeFilterSet = null;
        boolean isReportPage = dimTypeField.getView() instanceof ReportView;
        if (!isReportPage) {
            sysTreeFilterSet = Sets.newHashSet("1");
        }
        Set<String> excludeBizEntNumSet = new HashSet<String>(2);
        excludeBizEntNumSet.add("bos_objecttype");
        PermCtrlTypeReq permCtrlTypeReq = new PermCtrlTypeReq(sysTreeFilterSet, null, null, excludeBizEntNumSet, null);
        List<PermCtrlType> permCtrlTypeList = IsoDimHelper.getPermCtrlTypeList(permCtrlTypeReq);
        List<ComboItem> propertyItems = new ArrayList<ComboItem>(permCtrlTypeList.size());
        ItemClassTypeProp property = (ItemClassTypeProp) dimTypeField.getProperty();
        Map<String, DynamicObjectType> itemTypes = property.getItemTypes();
        String entNum;
        //业务对象类型标识列表
        List<String> baseEntityIds = new ArrayList<String>(permCtrlTypeList.size());
        for (PermCtrlType permCtrlType : permCtrlTypeList) {
            entNum = permCtrlType.getBizobjectid();
            baseEntityIds.add(entNum);
            try {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entNum);
                if (dataEntityType == null) {
                    throw new IllegalArgumentException("Perm DimType " + entNum + " Not Found ");
                }
                ComboItem comboItem = new ComboItem();
                comboItem.setId(entNum);
                comboItem.setValue(entNum);
                comboItem.setCaption(new LocaleString(permCtrlType.getName()));
                itemTypes.put(entNum, dataEntityType);
                propertyItems.add(comboItem);
            } catch (Exception e) {
                logger.info("Perm DimType " + entNum + " Not Found ");
            }
        }
        dimTypeField.setComboItems(propertyItems);
        property.setBaseEntityIds(baseEntityIds);
    }

    /**
     * 跳转到已经打开的页面
     *
     * @param newPageId :查找到的逻辑ID
     * @param curPage   :当前的View
     */
    public static void redirectToExistedPage(String newPageId, IFormView curPage) {
        //跳转到新的显示页面
        String parentPageId = curPage.getFormShowParameter().getParentPageId();
        // Activates newPageId in the _submaintab_ tab of the parent view, or of the grandparent
        // when the parent has no such tab; nothing happens without a parent page id or view.
        if (StringUtils.isNotEmpty(parentPageId)) {
            IFormView parentView = curPage.getViewNoPlugin(parentPageId);
            //如果上级视图已存在，则重定向页签到指定页面
            if (parentView != null) {
                Tab tab = parentView.getControl("_submaintab_");
                if (tab != null) {
                    tab.activeTab(newPageId);
                    curPage.sendFormAction(parentView);
                } else {
                    logger.info("parentView的tab控件为null,再取上一层的View的Tab");
                    parentPageId = parentView.getFormShowParameter().getParentPageId();
                    if (StringUtils.isNotEmpty(parentPageId)) {
                        parentView = parentView.getViewNoPlugin(parentPageId);
                        if (parentView != null) {
                            tab = parentView.getControl("_submaintab_");
                            if (tab != null) {
                                tab.activeTab(newPageId);
                                curPage.sendFormAction(parentView);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 根据组织视图编码获取视图ID
     *
     * @param orgViewNumber : 组织视图编码
     * @return 视图ID,未找到时返回null
     */
    public static Long getViewIdByNumber(String orgViewNumber) {
        // Returns the first key of the view map, cast to Long; no match gives null.
        BizViewQueryParam bizViewQueryParam = new BizViewQueryParam();
        bizViewQueryParam.setCustomFilter(new QFilter("number", "=", orgViewNumber));
        Map<Object, DynamicObject> viewMap = OrgUnitServiceHelper.getView(bizViewQueryParam);
        if (null == viewMap || viewMap.isEmpty()) {
            return null;
        }
        Iterator<Object> iterator = viewMap.keySet().iterator();
        if (iterator.hasNext()) {
            return (Long) iterator.next();
        }
        return null;
    }

    /**
     * 校验当前用户能否打开超级用户页面
     *
     * @return 不能打开时的提示信息,能打开时返回空串
     */
    public static String validateOpenSuperUserPage() {
        // Finds users tagged with the admin types of the enabled admin scheme; for every scheme
        // but one fixed id, only types whose detail lists perm_superusercard count. If such users
        // exist and the current user is not among them, the message names them; if none exist a
        // generic refusal is returned; otherwise "".
        DynamicObject enableAdminScheme = QueryServiceHelper.queryOne("perm_adminscheme", "id",
                new QFilter[]{new QFilter("enable", "=", '1')});
        long enableAdminSchemeId = enableAdminScheme.getLong("id");
        StringBuilder sql = new StringBuilder("select ul.fid,ul.ftruename ")
                .append("from t_perm_adminschemeentry adse ");
        // 该方案不按明细中的实体过滤
        if (586817719983145984L != enableAdminSchemeId) {
            // The fixed scheme id skips the detail join and its entity condition.
            sql.append("join t_perm_adminschemedetail adsd on adse.fentryid = adsd.fentryid ");
        }
        sql.append("join t_perm_useradmintag uat on adse.fadmintype||'' = uat.fadmintag ")
                .append("join t_sec_user_l ul on (ul.fid = uat.fuserid and ul.flocaleid = ?) ")
                .append("where adse.fid = ? ");
        if (586817719983145984L != enableAdminSchemeId) {
            sql.append("and adsd.fentitynum = 'perm_superusercard'  ");
        }
        Object[] param = {RequestContext.get().getLang().name(), enableAdminSchemeId};
        Map<Long, String> userIdNameMap = DB.query(DBRoute.permission, sql.toString(), param, resultSet -> {
            Map<Long, String> result = new HashMap<Long, String>(3);
            while (resultSet.next()) {
                result.put(resultSet.getLong("fid"), resultSet.getString("ftruename"));
            }
            return result;
        });
        if (!userIdNameMap.isEmpty() && !userIdNameMap.containsKey(RequestContext.get().getCurrUserId())) {
            Collection<String> userNames = userIdNameMap.values();
            StringBuilder userNamesStr = new StringBuilder();
            for (String userName : userNames) {
                // Names are wrapped in quote marks and separated by "、"; the trailing separator is
                // dropped before formatting.
                userNamesStr.append("“").append(userName).append("”、");
            }
            userNamesStr.deleteCharAt(userNamesStr.length() - 1);
            return ResManager.loadKDString("您无法使用该功能，只有%s才可以使用。",
                    "PermCommonUtil_4", "bos-permission-cache", new Object[]{userNamesStr.toString()});
        }
        if (userIdNameMap.isEmpty()) {
            return ResManager.loadKDString("您无法使用该功能。", "PermCommonUtil_5",
                    "bos-permission-cache", new Object[0]);
        }
        return "";
    }
}
