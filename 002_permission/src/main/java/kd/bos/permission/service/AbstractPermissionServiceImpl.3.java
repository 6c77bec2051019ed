package kd.bos.permission.service;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.DataPermissionResult;
import kd.bos.permission.api.DataRule;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserRoleCache;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.duplicator.UserBizRoleDuplicator;
import kd.bos.permission.duplicator.UserDirectPermDuplicator;
import kd.bos.permission.duplicator.UserDisFunPermDuplicator;
import kd.bos.permission.duplicator.UserRoleDuplicator;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;

/**
 * 权限校验服务，对应接口PermissionService
 */
public abstract class AbstractPermissionServiceImpl implements PermissionService {

	private static final Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);
	/**
	 * Kept apart from the pool below. Each batch task on copyPool calls the single-user copy,
	 * which submits to this pool and blocks on a latch. If both used this 2-thread pool, two outer
	 * tasks could hold both threads and wait forever.
	 */
	private static ThreadPool pool = ThreadPools.newFixedThreadPool("Perm_PermissionServiceImpl_Pool", 2);
	private static ThreadPool copyPool = ThreadPools.newFixedThreadPool("Perm_PermissionServiceImpl_copyPool", 2);

	@Override
	public int checkPermission(long userId, String dimType, long dimObjId, String appId, String entityNum, String permItemId) {
		return checkPermission(Long.valueOf(userId), null, dimType, Long.valueOf(dimObjId), appId, entityNum, permItemId);
	}

	/**
	 * Returns 1 when allowed and 0 when denied. An empty map denies. A super user, or an entity
	 * with no bound function permission, is allowed without checking organizations. An invalid
	 * permission item denies. Otherwise, any one organization that grants access allows.
	 */
	public int checkPermission(Long userId, Map<Long, String> orgIdViewTypeMap, String appId, String entityNum, String permItemId) {
		if (CollectionUtils.isEmpty(orgIdViewTypeMap)) {
			return 0;
		}
		boolean superUser = isSuperUser(userId);
		if (superUser) {
			return 1;
		}
		// The entity number is mapped before the binding check. Only the entity part of the result
		// is used, and the given appId is passed on unchanged.
		String[] entityAppArr = changeCheckPermEntity(entityNum, appId);
		entityNum = entityAppArr[0];
		boolean hasBindingFunPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum);
		if (!hasBindingFunPerm) {
			return 1;
		}
		boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
		if (!validPermItemId) {
			return 0;
		}
		for (Map.Entry<Long, String> entry : orgIdViewTypeMap.entrySet()) {
			Long orgId = entry.getKey();
			String orgViewType = entry.getValue();
			// Checks against the organization and its view type. The first grant ends the loop.
			int tempCheckResult = checkPermission(userId, orgId, orgViewType, appId, entityNum, permItemId);
			if (tempCheckResult == 1) {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Same rules as the map overload. Each dimension object is checked through the overload that
	 * passes no organization view type.
	 */
	public int checkPermission(Long userId, String dimType, List<Long> dimObjIds, String appId, String entityNum, String permItemId) {
		if (CollectionUtils.isEmpty(dimObjIds)) {
			return 0;
		}
		boolean superUser = isSuperUser(userId);
		if (superUser) {
			return 1;
		}
		String[] entityAppArr = changeCheckPermEntity(entityNum, appId);
		entityNum = entityAppArr[0];
		boolean hasBindingFunPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum);
		if (!hasBindingFunPerm) {
			return 1;
		}
		boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
		if (!validPermItemId) {
			return 0;
		}
		// Stops at the first dimension object that grants access.
		for (Long dimObjId : dimObjIds) {
			int tempCheckResult = checkPermission(userId.longValue(), dimType, dimObjId.longValue(), appId, entityNum, permItemId);
			if (tempCheckResult == 1) {
				return 1;
			}
		}
		return 0;
	}

	@SuppressWarnings("unused")
	private boolean isAllUserApp(String appId, String entityNum) {
		if (StringUtils.isEmpty(appId)) {
			appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
			if (StringUtils.isEmpty(appId)) {
				return false;
			}
		}
		AppInfo appInfo = null;
		try {
			appInfo = AppMetadataCache.getAppInfo(appId);
			if (appInfo == null) {
				return false;
			}
			return appInfo.isAllUserApp();
		} catch (Exception e) {
			logger.error(e);
			return false;
		}
	}

	/**
	 * @deprecated 已过时，未传appId，请及时更换为新接口
	 */
	@Deprecated
	public int checkFuncPermByDim(long userId, long dimObjId, String entityNum, String permItemId, String dimType) {
		// Passes a null appId. No organization view type is involved.
		return checkPermission(userId, dimType, dimObjId, null, entityNum, permItemId);
	}

	/**
	 * @deprecated 已过时，请使用新方法（多传一个appId参数）
	 */
	@Override
	@Deprecated
	public DataRule getOperationRule(String entityNum, String operationKey) {
		/* 此方法未传appId参数，直接返回null */
		return null;
	}

	/**
	 * @deprecated 已过时，请使用新方法（多传一个orgId参数）
	 */
	@Override
	@Deprecated
	public DataRule getOperationRule(String appId, String entityNum, String operationKey) {
		// Passes a null orgId to the four-argument overload.
		return getOperationRule(appId, entityNum, operationKey, null);
	}

	/**
	 * @deprecated 已过时
	 */
	@Deprecated
	public DataPermissionResult getDataPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
		try (TraceSpan span = Tracer.create("Permission", "getDataPermission");) {
			span.addTag("userId", String.valueOf(userId));
			span.addTag("orgId", String.valueOf(orgId));
			span.addTag("appId", appId);
			span.addTag("entityNum", entityNum);
			span.addTag("permItemId", permItemId);
			String[] entityAppArr = changeCheckPermEntity(entityNum, appId);
			entityNum = entityAppArr[0];
			// The mapped entity number is used, with the appId as given.
			return DataPermission.getDataPermission(userId, orgId, appId, entityNum);
		}
	}

	/**
	 * @deprecated 已过时，请使用新方法（多传一个appId参数）
	 */
	@Deprecated
	public FieldControlRule getFieldControlRule(long userId, long orgId, String entityNum) {
		try (TraceSpan span = Tracer.create("Permission", "getFieldControlRule_deprecated");) {
			span.addTag("userId", String.valueOf(userId));
			span.addTag("orgId", String.valueOf(orgId));
			span.addTag("entityNum", entityNum);
			// Uses an empty app id because this overload takes none.
			return FieldPermission.getFieldControlRule(userId, orgId, "", entityNum);
		}
	}

	public FieldControlRule getFieldControlRule(long userId, long orgId, String appId, String entityNum) {
		try (TraceSpan span = Tracer.create("Permission", "getFieldControlRule");) {
			span.addTag("userId", String.valueOf(userId));
			span.addTag("orgId", String.valueOf(orgId));
			span.addTag("appId", appId);
			span.addTag("entityNum", entityNum);
			// An org id of 0 is kept as is. Otherwise the org is reset to 0 when the entity has no
			// dimension control, so the field rule is fetched without org isolation.
			if (Long.compare(orgId, 0) != 0) {
				orgId = PermCommonUtil.needDimControl(entityNum) ? orgId : 0;
				logger.info("获取编码为" + entityNum + "的字段权限隔离维度对象ID为" + orgId);
			}
			// Accepts an app number in place of an id and converts it before choosing the app used
			// for the permission check.
			appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
			String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
			return FieldPermission.getFieldControlRule(userId, orgId, checkPermAppId, entityNum);
		}
	}

	/**
	 * 获取该用户授权的业务单元id
	 */
	public List<Long> getUserOrgs(long userId) {
		try (TraceSpan span = Tracer.create("Permission", "getUserOrgs");) {
			span.addTag("userId", String.valueOf(userId));
			return UserHasPermDimObjCache.getUserOrgs(userId);
		}
	}

	/**
	 * 判断是否绑定新增权限
	 */
	public boolean isBindingAddNewPerm(String entityNum) {
		try (TraceSpan span = Tracer.create("Permission", "isBindingAddNewPerm");) {
			span.addTag("entityNum", entityNum);
			String[] entityAppArr = changeCheckPermEntity(entityNum, null);
			entityNum = entityAppArr[0];
			return PermCommonUtil.hasBindingFunctionPerm(entityNum, "47156aff000000ac");
		}
	}

	public boolean hasBindingFunctionPerm(String formNum) {
		// The form number is mapped to the entity used for permission checks before the binding is
		// checked.
		String[] entityAppArr = changeCheckPermEntity(formNum, null);
		formNum = entityAppArr[0];
		return PermCommonUtil.hasBindingFunctionPerm(formNum);
	}

	/**
	 * 表单是否在功能权限矩阵中.
	 *
	 * @param formNum    表单编码
	 * @param permItemID 操作权限key
	 * @return true:表单在功能权限矩阵中
	 */
	public boolean hasBindingFunctionPerm(String formNum, String permItemID) {
		String[] entityAppArr = changeCheckPermEntity(formNum, null);
		formNum = entityAppArr[0];
		return PermCommonUtil.hasBindingFunctionPerm(formNum, permItemID);
	}

	/**
	 * 判断是否绑定查看权限
	 */
	public boolean isBindingViewPerm(String entityNum) {
		try (TraceSpan span = Tracer.create("Permission", "isBindingViewPerm");) {
			span.addTag("entityNum", entityNum);
			String[] entityAppArr = changeCheckPermEntity(entityNum, null);
			entityNum = entityAppArr[0];
			return PermCommonUtil.hasBindingFunctionPerm(entityNum, "47150e89000000ac");
		}
	}

	@Deprecated
	public void copyUserPermission(long sourceUserId, long targetUserId, boolean copyUserPerm, boolean copyRole, boolean copyDisFunPerm) {
		// The old overloads always copy business roles, then clear caches, which the full overload
		// does not do.
		copyUserPermission(sourceUserId, targetUserId, copyUserPerm, copyRole, true, copyDisFunPerm, null);
		CacheMrg.clearAllCache();
		CacheMrg.clearHasEnableOldAdmin();
	}

	@Deprecated
	public void copyUserPermission(long sourceUserId, long targetUserId, boolean copyUserPerm, boolean copyRole, boolean copyDisFunPerm, StringBuilder licErrorMsg) {
		copyUserPermission(sourceUserId, targetUserId, copyUserPerm, copyRole, true, copyDisFunPerm, licErrorMsg);
		CacheMrg.clearAllCache();
		CacheMrg.clearHasEnableOldAdmin();
	}

	public void copyUserPermission(final long sourceUserId, final long targetUserId, final boolean copyUserPerm, final boolean copyRole, final boolean copyBizRole, final boolean copyDisFunPerm, StringBuilder licErrorMsg) {
		try (TraceSpan span = Tracer.create("Permission", "copyUserPermission");) {
			span.addTag("sourceUserId", String.valueOf(sourceUserId));
			span.addTag("targetUserId", String.valueOf(targetUserId));
			span.addTag("copyUserPerm", String.valueOf(copyUserPerm));
			span.addTag("copyRole", String.valueOf(copyRole));
			span.addTag("copyBizRole", String.valueOf(copyBizRole));
			span.addTag("copyDisFunPerm", String.valueOf(copyDisFunPerm));
			if (licErrorMsg != null) {
				span.addTag("copyDisFunPerm", licErrorMsg.toString());
			} else {
				span.addTag("copyDisFunPerm", "");
			}
			// Checked only when the JVM runs with assertions enabled.
			assert sourceUserId > 0 && targetUserId > 0;
			int count = getThCount(copyUserPerm, copyRole, copyBizRole, copyDisFunPerm);
			// With no copy flag set, nothing is copied and no license is assigned. Cache clearing
			// is left to the callers.
			if (0 == count) {
				return;
			}
			List<Future<Map<String, Set<String>>>> futureList = new LinkedList<>();
			// The latch counts every submitted task, including the disabled-function-permission
			// task. That task is not in futureList because it returns no app-to-entity map, so the
			// latch is the only wait that covers it.
			final CountDownLatch countDownLatch = new CountDownLatch(count);
			if (copyUserPerm) {
				futureList.add(pool.submit(new Callable<Map<String, Set<String>>>() {
					@Override
					public Map<String, Set<String>> call() throws Exception {
						try {
							UserDirectPermDuplicator.copy(sourceUserId, targetUserId);
							Map<String, Set<String>> appEntityMap = DirectAuthorizeHelper.getUserDirectAppEntSetMap(sourceUserId);
							FieldPermission.copyUserFieldPerm(sourceUserId, targetUserId);
							DataPermission.copyUserDataPerm(sourceUserId, targetUserId);
							return appEntityMap;
						} catch (Exception e) {
							logger.error("PermissionServiceImpl.copyUserPermission copyUserPerm call error");
							throw new KDBizException(new ErrorCode("0", e.getMessage()));
						} finally {
							if (null != countDownLatch) {
								countDownLatch.countDown();
							}
						}
					}
				}));

			}
			if (copyRole) {
				futureList.add(pool.submit(new Callable<Map<String, Set<String>>>() {
					@Override
					public Map<String, Set<String>> call() throws Exception {
						try {
							UserRoleDuplicator.copy(sourceUserId, targetUserId);
							Set<String> roles = UserRoleCache.getRolesByUserId(Long.valueOf(sourceUserId), null, null, true, false);
							return PermRoleHelper.getCommRoleAppEntSetMap(roles);
						} catch (Exception e) {
							logger.error("PermissionServiceImpl.copyUserPermission copyRole call error");
							throw new KDBizException(new ErrorCode("0", e.getMessage()));
						} finally {
							if (null != countDownLatch) {
								countDownLatch.countDown();
							}
						}
					}
				}));
			}

			if (copyBizRole) {
				futureList.add(pool.submit(new Callable<Map<String, Set<String>>>() {
					@Override
					public Map<String, Set<String>> call() throws Exception {
						try {
							UserBizRoleDuplicator.copy(sourceUserId, targetUserId);
							Set<String> roles = UserRoleCache.getRolesByUserId(Long.valueOf(sourceUserId), null, null, false, true);
							return PermRoleHelper.getCommRoleAppEntSetMap(roles);
						} catch (Exception e) {
							logger.error("PermissionServiceImpl.copyUserPermission copyBizRole call error");
							throw new KDBizException(new ErrorCode("0", e.getMessage()));
						} finally {
							if (null != countDownLatch) {
								countDownLatch.countDown();
							}
						}
					}
				}));
			}

			if (copyDisFunPerm) {
				pool.submit(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						try {
							UserDisFunPermDuplicator.copy(sourceUserId, targetUserId);
						} catch (Exception e) {
							logger.error("PermissionServiceImpl.copyUserPermission copyDisFunPerm call error");
							throw new KDBizException(new ErrorCode("0", e.getMessage()));
						} finally {
							if (null != countDownLatch) {
								countDownLatch.countDown();
							}
						}
						return null;
					}
				});
			}
			// Waits for all tasks first. Future.get below then rethrows any task failure as an
			// ExecutionException, which the outer catch turns into the "partly failed" message.
			countDownLatch.await();
			Map<String, Set<String>> map = new HashMap<>(futureList.size());
			for (Future<Map<String, Set<String>>> listFuture : futureList) {
				Map<String, Set<String>> part = listFuture.get();
				map.putAll(part);
			}
			// 分配license
			if (!CollectionUtils.isEmpty(map)) {
				Map<String, List<String>> appEntityMap = new HashMap<>();
				for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
					String appId = entry.getKey();
					// The license API takes lists, so each app's entity set is turned into a list.
					appEntityMap.computeIfAbsent(appId, k -> new LinkedList<>()).addAll(entry.getValue());
				}
				LicenseServiceHelper.addUserLicGroupByBizAppAndBizObj(targetUserId, appEntityMap);
			}
		} catch (Exception e) {
			logger.error("PermissionServiceImpl.copyUserPermission error.", e);
			Set<Long> userIdSet = new HashSet<>(2);
			userIdSet.add(sourceUserId);
			userIdSet.add(targetUserId);
			// Looks up both users' names in the request language to name them in the error
			// message.
			Map<Long, User> userMap = UserHelper.getUserInfoMapByIds(userIdSet, RequestContext.get().getLang().name());
			throw new KDBizException(String.format(ResManager.loadKDString("[%1$s]复制权限给[%2$s]部分失败，请检查原因或重试。", "AbstractPermissionServiceImpl_6", "bos-mservice-permission"), userMap.get(sourceUserId).getFtruename(), userMap.get(targetUserId).getFtruename()));
		}
	}

	/**
	 * Must return exactly the number of tasks submitted for the same flags. A larger count makes
	 * the await hang, and a smaller one lets it return before every task finishes.
	 */
	private int getThCount(boolean copyUserPerm, boolean copyRole, boolean copyBizRole, boolean copyDisFunPerm) {
		int count = 0;
		if (copyUserPerm) {
			count++;
		}
		if (copyRole) {
			count++;
		}
		if (copyBizRole) {
			count++;
		}
		if (copyDisFunPerm) {
			count++;
		}
		return count;
	}

	/**
	 * 批量复制用户权限
	 *
	 * @param sourceUserId   源用户
	 * @param targetUserIds  目标集合
	 * @param copyUserPerm   拷贝个性权限
	 * @param copyRole       拷贝非业务角色
	 * @param copyBizRole    拷贝业务角色
	 * @param copyDisFunPerm 拷贝个性禁用
	 */
	public void copyUserPermission(final long sourceUserId, List<Long> targetUserIds, final boolean copyUserPerm, final boolean copyRole, final boolean copyBizRole, final boolean copyDisFunPerm, final StringBuilder licAssignMsg) {
		try {
			// An empty target list throws here. The outer catch rethrows it with the same message.
			if (null == targetUserIds || 0 == targetUserIds.size()) {
				throw new KDBizException(ResManager.loadKDString("目标用户不能为空。", "AbstractPermissionServiceImpl_7", "bos-mservice-permission"));
			}
			int size = targetUserIds.size();
			List<Future<Integer>> futureList = new ArrayList<>(size);
			final CountDownLatch countDownLatch = new CountDownLatch(size);
			for (final Long targetUserId : targetUserIds) {
				futureList.add(copyPool.submit(new Callable<Integer>() {
					@Override
					public Integer call() throws Exception {
						try {
							// Runs the full single-user copy for this target. That copy does not
							// clear caches itself.
							copyUserPermission(sourceUserId, targetUserId.longValue(), copyUserPerm, copyRole, copyBizRole, copyDisFunPerm, licAssignMsg);
						} catch (Exception e) {
							logger.error("PermissionServiceImpl.copyUserPermission bat call error", e);
							throw new KDBizException(e.getMessage());
						} finally {
							if (null != countDownLatch) {
								countDownLatch.countDown();
							}
						}
						return 1;
					}
				}));
			}
			countDownLatch.await();
			// Caches are cleared once, after every target has finished, and before failures are
			// rethrown, so they are cleared even when some copies failed.
			CacheMrg.clearAllCache();
			CacheMrg.clearHasEnableOldAdmin();
			for (Future<Integer> future : futureList) {
				future.get();
			}
		} catch (Exception e) {
			logger.error("PermissionServiceImpl.copyUserPermission bat error.", e);
			throw new KDBizException(e.getMessage());
		}
	}

}
