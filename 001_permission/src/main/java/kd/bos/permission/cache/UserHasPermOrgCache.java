/*
 * Keeps a cluster cache of users whose permitted organizations may have changed, and moves their
 * sessions to a login organization they are still allowed to use. markUserMayChangeLoginOrg and
 * the clear wrappers store each user id with status "1" under CacheMrg's user-may-change-login-org
 * type. The background task or a direct processChangeLoginOrg call picks a flagged user up, sets
 * the status to "0" while working, and removes the entry when done. resetHasPermLoginOrg makes the
 * decision from the user's permitted orgs and writes any new org into session values. The code
 * reads RequestContext, so it needs one bound.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.session.SessionManager;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * @desc 缓存权限域有权限的业务单元
 */
public class UserHasPermOrgCache {
    private static final Log logger = LogFactory.getLog(UserHasPermOrgCache.class);

    /**
     * @deprecated 该方法将要被废弃，改为clearUserLoginOrgs
     *
     * 清理用户登录缓存组织信息，在有权限登录的组织列表发生变化时触发。
     *
     * @param userId
     */
    @Deprecated
    public static void clearUserLoginDefaultOrgs(Long userId) {
        UserHasPermOrgCache.clearUserLoginOrgs(userId);
    }

    /**
     * @deprecated 该方法将要被废弃，改为clearUserLoginOrgs
     * @param userIds
     */
    @Deprecated
    public static void clearUserLoginDefaultOrgs(List<Long> userIds) {
        UserHasPermOrgCache.clearUserLoginOrgs(userIds);
    }

    /**
     * 清理用户登录缓存组织信息，在有权限登录的组织列表发生变化时触发。
     *
     * @param userId
     */
    public static void clearUserLoginOrgs(Long userId) {
        // Null and 0 both count as no user, so nothing is flagged.
        if (userId == null || userId == 0L) {
            return;
        }
        
        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        clearUserLoginOrgs(userIds);
    }

    /**
     * 清理用户登录缓存组织信息，在有权限的组织列表发生变化时触发。
     *
     * @param userIds
     */
    public static void clearUserLoginOrgs(Collection<Long> userIds) {
    	markUserMayChangeLoginOrg(userIds);
    }

    /**
     * 标记用户，可能需要变更登录组织。
     *
     * @param userIds
     */
    public static void markUserMayChangeLoginOrg(Collection<Long> userIds) {
    	if (CollectionUtils.isEmpty(userIds)) {
    		return;
    	}
    	
    	// Each id becomes a string key with value "1", meaning pending, and duplicate ids collapse
    	// into one key; "0" is written later while a user is being processed.
    	Map<String, String> map = new HashMap<>(8);
    	for (Long userId : userIds) {
    		map.put(String.valueOf(userId), "1");
    	}
    	
    	CacheMrg.putCache(CacheMrg.getType4UserMayChangeLoginOrg(), map);
    }
    
    /**
     * 启动动态变更登录组织的后台线程。
     */
	public static void startChangeLoginOrgThread() {
		// The task carries the caller's request context over, which processChangeLoginOrg needs
		// because it reads the current user, org, account and global session from RequestContext.
		ThreadPools.executeOnceIncludeRequestContext("UserHasPermOrgCache_changeLoginOrgThread", new Runnable() {
			@Override
			public void run() {
				// 取待处理的用户标记。
				Map<String, String> map = CacheMrg.getCache(CacheMrg.getType4UserMayChangeLoginOrg());

				// 找出集群中已经登录的用户。
				Set<Long> allLoginUserIds = PermCommonUtil.getAllLoginUserIds();

				// Logged-in users are handled in this pass and the rest in the second loop;
				// removing each found entry through the iterator keeps the second loop from
				// processing it again.
				Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, String> entry = iterator.next();
					String strUserId = entry.getKey();
					if (StringUtils.isEmpty(strUserId)) {
						continue;
					}

					Long userId = Long.valueOf(strUserId);
					if (allLoginUserIds.contains(userId)) {
						allLoginUserIds.remove(userId); // 提前从全部登录用户集合中，删除已找到的用户。
						iterator.remove(); // 从待处理队列中删除。

						String processStatus = entry.getValue();
						if (processStatus.equals("0")) {
							continue; // 已经处理过了。
						}

						processChangeLoginOrg(strUserId, processStatus);// 处理用户变更登录组织。
					}
				}
				
				// 剩下来的都是未登录用户，即未在集群中创建会话的用户。
				iterator = map.entrySet().iterator();
				// Example: flags {7:"1", 8:"0", 9:"1"} with only user 7 logged in leave entries 8
				// and 9 here; 8 is skipped as in progress and 9 is processed.
				while (iterator.hasNext()) {
					Map.Entry<String, String> entry = iterator.next();
					String strUserId = entry.getKey();
					if (StringUtils.isEmpty(strUserId)) {
						continue;
					}
					
					String processStatus = entry.getValue();
					if (processStatus.equals("0")) {
						continue; // 已经处理过了。
					}

					processChangeLoginOrg(strUserId, processStatus);// 处理用户变更登录组织。
				}
			}
		});
	}

    /**
     * 处理用户的登录组织。
     *
     * @param strUserId
     * @param processStatus
     *
     * @return
     */
	public static Long processChangeLoginOrg(String strUserId, String processStatus) {
        if (StringUtils.isEmpty(strUserId)) {
            return null;
        }
        
		// Returns null for a blank id, and for an id with no flag or a flag of "0"; a non-empty
		// status passed in skips this cache lookup.
		if (StringUtils.isEmpty(processStatus)) {
			Map<String, String> map = CacheMrg.getCache(CacheMrg.getType4UserMayChangeLoginOrg());
			if (CollectionUtils.isEmpty(map)) {
	    		return null;
	    	}
	    	
			processStatus = map.get(strUserId);
			if (StringUtils.isEmpty(processStatus) || "0".equals(processStatus)) {
				return null;
	    	}
		}

		return processChangeLoginOrg(strUserId);
	}

    
    /**
     * 标记用户为处理中，重新计算其登录组织，完成后清除标记。
     *
     * @param strUserId
     */
	public static Long processChangeLoginOrg(String strUserId) {
		String cacheType = CacheMrg.getType4UserMayChangeLoginOrg();
		// Writing "0" before the recalculation makes the sweep loops and the status check above
		// skip this user while it is being handled.
		CacheMrg.putCache(cacheType, strUserId, "0");// 标记为已处理。
		
		Long userId = Long.valueOf(strUserId);
		// For the current user, the request's login org is checked and only its global session is
		// considered; for anyone else no current org is known, so the user's sessions in the
		// account are scanned.
		boolean isCurUser = userId.longValue() == RequestContext.get().getCurrUserId();
		Long curLoginOrgId = isCurUser ? Long.valueOf(RequestContext.get().getOrgId()) : null;
		Long newOrgId = resetHasPermLoginOrg(userId, curLoginOrgId, !isCurUser);
		
		// Clearing removes the entry entirely, so the user is not picked up again until it is
		// flagged anew.
		CacheMrg.clearCache(cacheType, strUserId); // 处理完就清除掉标识。

		return newOrgId;
	}

	/**
	 * 分析用户是否要去修改登录组织，如果需要修改则执行之。
	 * 
	 * @param userId
	 * @param curLoginOrgId
	 * @return 变更后的登录组织
	 */
	public static Long resetHasPermLoginOrg(long userId, Long curLoginOrgId) {
		return resetHasPermLoginOrg(userId, curLoginOrgId, false);
	}

	/**
	 * 分析用户是否要去修改登录组织，如果需要修改则执行之。
	 * 
	 * @param userId
	 * @param curLoginOrgId
	 * @param needProcessAllSessionLoginOrg
	 * @return 变更后的登录组织
	 */
	public static Long resetHasPermLoginOrg(long userId, Long curLoginOrgId, boolean needProcessAllSessionLoginOrg) {
		// 取用户所有权限组织，包含全局，多组织。
		HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getUserHasPermOrgs(userId, false);

		// Null and 0 both count as no current login org, which skips the early returns that would
		// keep it.
		boolean curLoginOrgIdIsValid = curLoginOrgId != null && curLoginOrgId != 0L;
		// With permission on all orgs, a valid login org that has org function "15" is returned as
		// it is, not as null as in the branch below.
		if (hasPermOrgResult.hasAllOrgPerm()) {
			boolean hasBizUnitFun = true;
			// 原登录组织，拥有业务单位职能。
			if (curLoginOrgIdIsValid) {
				hasBizUnitFun = OrgUnitServiceHelper.checkOrgFunction(curLoginOrgId, "15");
			}
			if (curLoginOrgIdIsValid && hasBizUnitFun) {
				return curLoginOrgId;
			}
			
			// With permission on all orgs and no usable login org, the root org is written into
			// the current global session only, and only when that session belongs to the user.
			Long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
			
			if (userId == RequestContext.get().getCurrUserId()) {
				SessionManager.editSessionValue(RequestContext.get().getGlobalSessionId(), "orgId", String.valueOf(rootOrgId));
			}
			return rootOrgId;
		}

		// 在有权限的组织中，找出有业务单元标识的组织。
		List<Long> hasPermOrgIds = hasPermOrgResult.getHasPermOrgs();
		List<Long> hasPermOrgUnitIds = OrgUnitServiceHelper.filterOrgDuty(hasPermOrgIds, "15");

		if (curLoginOrgIdIsValid) {// 原登录组织有效，且在有权限的业务组织中，或在用户所属的组织中，则不需要重新结算登录组织。
			if (hasPermOrgUnitIds.contains(curLoginOrgId)) {
				return null;
			} else if (hasPermOrgUnitIds.isEmpty()) {// 无业务组织权限时，原登录组织在用户所属的组织中也不处理。
				List<Long> orgsUserJoin = UserServiceHelper.getOrgsUserJoin(userId);
				if (orgsUserJoin.contains(curLoginOrgId)) {
					return null;
				}
			}
		}

		// 已登录组织无效，则重新计算登录组织，取权限组织中的最小id，无任何组织权限，则切换为0，即用户组织。
		Long newOrgId = CollectionUtils.isEmpty(hasPermOrgUnitIds) ? 0L : Collections.min(hasPermOrgUnitIds);
		if (Objects.equals(0L, newOrgId)) {// 无业务组织权限时直接返回0。
			return newOrgId;
		}

		// 获取用户会话组织。
		Set<String> sessionIdsForUpdateOrg = new HashSet<>();
		if (needProcessAllSessionLoginOrg) {
			String accountId = RequestContext.get().getAccountId();
			// The map is read as session id to login org id string; sessions with an empty org
			// value are skipped.
			Map<String, String> sessionOrgByUserId = SessionManager.getSessionOrgByUserId(accountId,
					String.valueOf(userId));
			for (Map.Entry<String, String> sessinoOrgMapEntry : sessionOrgByUserId.entrySet()) {
				String strLoginOrgId = sessinoOrgMapEntry.getValue();
				if (StringUtils.isEmpty(strLoginOrgId)) {
					continue;
				}
	
				// 用户组织在有权限组织范围内则不修改。
				Long loginOrgId = Long.valueOf(strLoginOrgId);
				if (Objects.equals(loginOrgId, newOrgId) || hasPermOrgUnitIds.contains(loginOrgId)) {
					continue;
				}
	
				String sessionId = sessinoOrgMapEntry.getKey();
				sessionIdsForUpdateOrg.add(sessionId);
			}
		} else {
			// This branch compares against the request's org id, not the curLoginOrgId argument.
			long curUserLoginOrgId = RequestContext.get().getOrgId();
			if (!Objects.equals(curUserLoginOrgId, newOrgId) && !hasPermOrgUnitIds.contains(curUserLoginOrgId)) {
				sessionIdsForUpdateOrg.add(RequestContext.get().getGlobalSessionId());
			}
		}

		// If every examined session already sits on an allowed org, the new id is computed but not
		// written, and null is returned.
		if (sessionIdsForUpdateOrg.isEmpty()) {
			return null;
		}
		
		// Example: sessions on 99 and 88 with allowed units [57, 300] both move to 57.
		for (String sessionId : sessionIdsForUpdateOrg) {
			SessionManager.editSessionValue(sessionId, "orgId", String.valueOf(newOrgId));
		}
		
		return newOrgId;
	}
}
