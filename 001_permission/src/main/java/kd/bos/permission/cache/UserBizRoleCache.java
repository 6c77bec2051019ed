/*
 * Tracks two business role IDs per user in separate cache types: the role the user picked and the
 * user's default role. The default role is also persisted in perm_userdefbizrole. Before a cached
 * role is returned, bizRoleStillAssign checks that the user still holds it, either as a direct
 * enabled assignment or through one of the user's groups. getSelBizRole falls back to
 * getDefSelBizRole, which tries the default-role cache, then the table, then the user's first
 * assigned role. "PERM_DATA_LOADED" marks a user known to have no role.
 */
package kd.bos.permission.cache;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class UserBizRoleCache {
	
	private static final String PERM_USERDEFBIZROLE_ENTITY="perm_userdefbizrole";  
	private static final String BIZROLE="bizrole";  
	
	/**
	 * 
	 * 设置用户选择的业务角色ID.
	 * 此方法是供用户自行选择业务角色时候调用.
	 * @param pUserId 用户ID
	 * @param pBizRoleId 业务角色ID
	 */
	public static void setSelBizRole(Long pUserId,Long pBizRoleId) {
		// Null or zero user IDs and a null role are ignored, so nothing is cached for them.
		if(pUserId == null || pUserId == 0 || pBizRoleId == null){
			return;
		}
		
		String cacheType = CacheMrg.getType4UserBizRoleSel();
		CacheMrg.putCache(cacheType, pUserId.toString(), pBizRoleId.toString());
	}
	
	/**
	 * 获取用户选择的业务角色ID
	 * @param pUserId 用户ID
	 * @return 业务角色ID,没有则为空串
	 */
	public static String getSelBizRole(Long pUserId) {
		if(pUserId == null || pUserId == 0){
			return "";
		}
		
		// 从缓存中取用户上次选择的业务角色ID.
		String cacheType = CacheMrg.getType4UserBizRoleSel();
		String cache = CacheMrg.getCache(cacheType, pUserId.toString());
				
		// 缓存中不存在,或有缓存但业务角色失效,则用根据用户设定的默认业务角色获取.
		if(!StringUtils.isEmpty(cache)) {
			// This marker is cached below when no role was found. It is returned as empty without
			// rechecking until the entry is overwritten.
			if ("PERM_DATA_LOADED".equals(cache)) {
				return "";
			}
			// The cached value must be a numeric ID; Long.valueOf throws on anything else.
			if(bizRoleStillAssign(pUserId,Long.valueOf(cache))) {
				return cache;
			}
		}
		
		// The fallback result is cached as the selection, whether it is the default setting or the
		// user's first role.
		cache =  getDefSelBizRole(pUserId);
		if (StringUtils.isNotEmpty(cache)) {
			CacheMrg.putCache(cacheType, pUserId.toString(), cache);
		} else {
			CacheMrg.putCache(cacheType, pUserId.toString(), "PERM_DATA_LOADED");
		}
		return cache;
	}
	
	public static void setUserDefBizRole(Long pUserId,Long pBizRoleId) {
		if(pUserId == null || pUserId == 0 || pBizRoleId == null){
			return;
		}
		
		String cacheType = CacheMrg.getType4UserBizRoleDef();
		// The cache is written first. Then all of the user's rows in the table are deleted and one
		// new row is saved, so this method leaves a single default row per user.
		CacheMrg.putCache(cacheType,pUserId.toString(), pBizRoleId.toString());
			
		// 删除以前的设定
		QFilter[] qFilters = new QFilter[] {
		        new QFilter("user", "=", pUserId)
		    };
		DeleteServiceHelper.delete(PERM_USERDEFBIZROLE_ENTITY, qFilters);

		// 设定用户的默认业务角色
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(PERM_USERDEFBIZROLE_ENTITY);
		dynamicObject.set("user", pUserId);
		dynamicObject.set(BIZROLE, pBizRoleId);
		SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
	}
	
	private static boolean bizRoleStillAssign(Long pUserId, Long pBizRoleId) {
			
		QFilter userFilter = new QFilter("user", "=", pUserId);
		QFilter bizRoleFilter = new QFilter(BIZROLE, "=", pBizRoleId);
		// Direct assignments count only when the role is enabled; group roles are checked by ID
		// membership alone.
		QFilter enable = new QFilter("bizrole.enable", "=", "1");
		QFilter[] filters = new QFilter[] { userFilter, bizRoleFilter, enable };	
		boolean userHasBizrole = BusinessDataServiceHelper.loadSingleFromCache("perm_userbizrole", filters) != null ;//缓存
		//获取用户的所属用户组，看用户组的业务角色中是否有这个业务角色
		Set<Long> userUsrGrpBizRoleIDs = BizRoleFunPermService.getUserUsrGrpBizRoleIDs(pUserId);
		return userHasBizrole||userUsrGrpBizRoleIDs.contains(pBizRoleId);
	}
	
	/**
	 * 获取用户默认业务角色ID
	 * @param pUserId 用户ID
	 * @return 默认业务角色ID,没有则为空串
	 */
	public static String getDefSelBizRole(Long pUserId) {
		if(pUserId == null || pUserId == 0){
			return "";
		}
		
		// 取用户设定过的默认业务角色
		String cacheType = CacheMrg.getType4UserBizRoleDef();
		String cache = CacheMrg.getCache(cacheType, pUserId.toString());
		
		// 验证缓存中的默认业务角色是否还在使用用列表中.
		if(!StringUtils.isEmpty(cache)) {
			if(!bizRoleStillAssign(pUserId, Long.valueOf(cache))) {
				
				// 缓存中的默认业务角色已经失效,则删除.
				setSelBizRole(pUserId, null);
				setUserDefBizRole(pUserId, null);
				QFilter[] qFilters = new QFilter[] {
				        new QFilter("user", "=", pUserId),
				        new QFilter(BIZROLE, "=", Long.valueOf(cache))
				    };
				DeleteServiceHelper.delete(PERM_USERDEFBIZROLE_ENTITY, qFilters);
			}else{
           	 return cache;
           }
		}
		//如果cache为空或者失效，都要重新去数据库捞
		// 缓存中没有默认业务角色ID或者没有用户设定过的默认业务角色(默认业务角色失效的,被删除了) - 从数据库捞数据
		cache = getDefBizRoleFromDB(pUserId);
		
		// 数据库也有默认业务角色,且还是有效的.
		if(!cache.equals("") && bizRoleStillAssign(pUserId, Long.valueOf(cache))) {
			// 更新缓存,并返回
			setUserDefBizRole(pUserId, Long.valueOf(cache));
			return cache;
		}
		
		// 数据库也找不到有效设定的默认业务角色 - 返回用户第一个业务角色
		List<Long> userBizRoleIds = UserBizRoleCache.getUserBizRoles(pUserId);
		if(CollectionUtils.isEmpty(userBizRoleIds)) {
			return "";
		}
		// This is the first element in the order returned by BizRoleFunPermService; it is not
		// saved as the default.
		String defBizRoleId = userBizRoleIds.get(0).toString();
		return defBizRoleId;
	}
	
	public static List<Long> getUserBizRoles(Long pUserId) {
		return new LinkedList<>(BizRoleFunPermService.getUserBizRoleIDs(pUserId));
	}
	
	/**
	 * 从用户默认业务角色表中获取用户设定的默认业务角色.
	 * @param pUserId 用户ID
	 * @return 默认业务角色ID,没有则为空串
	 */
	private static String getDefBizRoleFromDB(Long pUserId) {
		QFilter[] filters = new QFilter[] { new QFilter("user", "=", pUserId) };
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(PERM_USERDEFBIZROLE_ENTITY, filters);
		if(dynamicObject != null) {
			// Reads the referenced role's ID through the bizrole.id path.
			Long bizRoleId = (Long)dynamicObject.get("bizrole.id");
			return bizRoleId.toString();
		}
		return "";
	}
    
}
