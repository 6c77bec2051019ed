/*
 * Resolves, caches and returns a custom permission service description, looked up either by app id
 * or by scenario id. Both lookups first read one shared cache type from CacheMrg. A JSON string
 * found there is deserialized, and a PERM_DATA_LOADED marker means an earlier search found
 * nothing, so null is returned at once. An empty value starts a fresh load, whose result is
 * written back as JSON or as the marker. Load errors are logged and return null without writing
 * the cache, so the next call tries again.
 */
package kd.bos.permission.cache.model;

import java.sql.ResultSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * PERM-自定义权限服务(不包含方案基础资料)
 *
 */
public class CustomPermServInfo {
	/**
	 * Fields start as empty strings, false and 0 rather than null. The loaders copy column values
	 * over them, so a null column still leaves null here.
	 */
	private String servAppNum = "";
	private String serviceFactory = "";
	private String serviceName = "";
	private String methodName = "";
	private boolean skipPlatformImp = false;
	private boolean and = false;
	private String appId = "";
	private String appNum = "";
	private Long scenarioid = 0L;
	/**
	 * 获取methodName
	 */
	public String getMethodName() {
		return methodName;
	}
	/**
	 * 设置methodName
	 */
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}
	/**
	 * 获取scenarioid
	 */
	public Long getScenarioid() {
		return scenarioid;
	}
	/**
	 * 设置scenarioid
	 */
	public void setScenarioid(Long scenarioid) {
		this.scenarioid = scenarioid;
	}
	public String getServAppNum() {
		return servAppNum;
	}
	public void setServAppNum(String servAppNum) {
		this.servAppNum = servAppNum;
	}

	private static final Log logger = LogFactory.getLog(CustomPermServInfo.class);

	public String getAppNum() {
		return appNum;
	}

	public void setAppNum(String appNum) {
		this.appNum = appNum;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceFactory() {
		return serviceFactory;
	}

	public void setServiceFactory(String serviceFactory) {
		this.serviceFactory = serviceFactory;
	}

	public boolean isSkipPlatformImp() {
		return skipPlatformImp;
	}

	public void setSkipPlatformImp(boolean isSkipPlatformImp) {
		this.skipPlatformImp = isSkipPlatformImp;
	}

	public boolean isAnd() {
		return and;
	}

	public void setAnd(boolean isAnd) {
		this.and = isAnd;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * Looks up the service for an app in three steps: the cache, then the perm_custompermserv
	 * records whose app equals appId, then one fallback row in t_perm_custpermserv with a blank
	 * app id and scenario 0. An empty appId returns null before the cache is touched.
	 */
	public static CustomPermServInfo getCustPermServInfo(String appId, Map<String, Object> customParam) {
		if (StringUtils.isEmpty(appId)) {
			return null;
		}

		Map<Object, DynamicObject> loadFromCache = null;
		CustomPermServInfo cpsi = null;
		DynamicObject dObj = null;
		String customPermServTypeKey = CacheMrg.getCustomPermServ();
		// 从缓存中获取自定义权限参数,如果缓存中不存在,则从基础资料中查询
		// 如果基础资料中也没有,则在缓存中添加一条记录区分为不需要查询基础资料的标记
		// 方案为:putCache(customPermServTypeKey, appId, "PERM_DATA_LOADED")
		String cacheValue = CacheMrg.getCache(customPermServTypeKey, appId);
		// A marker hit returns null without any load, so a record added later is not seen here
		// until this cache entry is cleared.
		if ("PERM_DATA_LOADED".equals(cacheValue)) {
			return null;
		}

		// 先从缓存取,如若没有则从基础资料中取
		if (StringUtils.isEmpty(cacheValue)) {

			try {
				loadFromCache = BusinessDataServiceHelper.loadFromCache("perm_custompermserv",
						new QFilter[] { new QFilter("app", "=", appId) });

				// With no app-specific record, the fallback row is used and only its first row is
				// read. On that object appId, appNum, methodName and scenarioid keep their
				// defaults, yet the result is still cached under the caller's appId.
				if (CollectionUtils.isEmpty(loadFromCache)) {
					cpsi = (CustomPermServInfo) DB.query(DBRoute.basedata,
							"select fid,fservfactory,fservname,fisskip,fisand,fappid,fservappnum from t_perm_custpermserv where fappid = ' ' and fscenarioid = 0 ",
							new ResultSetHandler<CustomPermServInfo>() {
								public CustomPermServInfo handle(ResultSet rs) throws Exception {
									CustomPermServInfo cpsi = null;
									if (rs.next()) {
										cpsi = new CustomPermServInfo();
										cpsi.setServiceFactory(rs.getString("fservfactory"));
										cpsi.setServiceName(rs.getString("fservname"));
										cpsi.setSkipPlatformImp(rs.getBoolean("fisskip"));
										cpsi.setAnd(rs.getBoolean("fisand"));
										cpsi.setServAppNum(rs.getString("fservappnum"));
									}
									return cpsi;
								}
							});
					// Caching the marker stops later calls for this appId from repeating both the
					// record load and the SQL query.
					if (cpsi == null) {
						CacheMrg.putCache(customPermServTypeKey, appId, "PERM_DATA_LOADED");
						return null;
					}
					CacheMrg.putCache(customPermServTypeKey, appId, SerializationUtils.toJsonString(cpsi));
				} else {
					// If several records match the app, only the first entry that the map's
					// iterator yields is used. appNum stays an empty string when the record has no
					// app reference.
					cpsi = new CustomPermServInfo();
					dObj = loadFromCache.values().iterator().next();
					cpsi.setServiceFactory(dObj.getString("servfactory"));
					cpsi.setServiceName(dObj.getString("servname"));
					cpsi.setAppId(appId);
					DynamicObject appObj = dObj.getDynamicObject("app");
					if (appObj != null) {
						cpsi.setAppNum(appObj.getString("number"));
					}
					cpsi.setSkipPlatformImp(dObj.getBoolean("isskip"));
					cpsi.setAnd(dObj.getBoolean("isand"));
					cpsi.setServAppNum(dObj.getString("servapp"));
					CacheMrg.putCache(customPermServTypeKey, appId, SerializationUtils.toJsonString(cpsi));
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				cpsi = null;
			}
		} else {
			// A cached string that fails to parse is logged and null is returned. The entry stays
			// in the cache, so each later call gives the same result.
			try {
				cpsi = (CustomPermServInfo) SerializationUtils.fromJsonString(cacheValue, CustomPermServInfo.class);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				cpsi = null;
			}
		}

		return cpsi;
	}


	/**
	 * Looks up the service bound to a scenario id directly in t_perm_custpermserv, using the same
	 * cache and marker scheme as the app lookup. Null or 0 returns null. The null test must come
	 * first, because comparing a null Long with 0 unboxes it and throws a NullPointerException.
	 */
	public static CustomPermServInfo getCustPermServInfo(Long pScenarioId) {
		if (pScenarioId == null || pScenarioId == 0) {
			return null;
		}
		Map<Object, DynamicObject> loadFromCache = null;
		CustomPermServInfo cpsi = null;
		// 从缓存中获取自定义权限参数,如果缓存中不存在,则从数据库中查询
		// 如果数据库中也没有,则在缓存中添加一条记录区分为不需要查询的标记
		// 方案为:putCache(customPermServTypeKey, String.valueOf(pScenarioId), "PERM_DATA_LOADED")
		String customPermServTypeKey = CacheMrg.getCustomPermServ();
		// The cache field is the id's decimal text, for example 1024 becomes "1024", and it shares
		// one cache type with the app-id entries.
		String cacheValue = CacheMrg.getCache(customPermServTypeKey, String.valueOf(pScenarioId));
		if ("PERM_DATA_LOADED".equals(cacheValue)) {
			return null;
		}

		// 先从缓存取,如若没有则从数据库中取
		if (StringUtils.isEmpty(cacheValue)) {

			try {
				// The query filters on pScenarioId, and the result is cached under pScenarioId.
				cpsi = (CustomPermServInfo) DB.query(DBRoute.basedata,
						"select fid,fservappnum,fservfactory,fservname,fmethodname,fscenarioid from t_perm_custpermserv where fscenarioid = ? ",
						new Object[] { pScenarioId },
						new ResultSetHandler<CustomPermServInfo>() {
							public CustomPermServInfo handle(ResultSet rs) throws Exception {
								CustomPermServInfo cpsi = null;
								// Only the first matching row is read. This path fills servAppNum,
								// factory, name, method and scenario id, while skipPlatformImp and
								// and stay false and appId stays empty.
								if (rs.next()) {
									cpsi = new CustomPermServInfo();
									cpsi.setServAppNum(rs.getString("fservappnum"));
									cpsi.setServiceFactory(rs.getString("fservfactory"));
									cpsi.setServiceName(rs.getString("fservname"));
									cpsi.setMethodName(rs.getString("fmethodname"));
									cpsi.setScenarioid(rs.getLong("fscenarioid"));
								}
								return cpsi;
							}
						});
				if (cpsi == null) {
					CacheMrg.putCache(customPermServTypeKey, String.valueOf(pScenarioId), "PERM_DATA_LOADED");
					return null;
				}
				CacheMrg.putCache(customPermServTypeKey, String.valueOf(pScenarioId), SerializationUtils.toJsonString(cpsi));
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				cpsi = null;
			}
		} else {
			try {
				cpsi = (CustomPermServInfo) SerializationUtils.fromJsonString(cacheValue, CustomPermServInfo.class);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				cpsi = null;
			}
		}

		return cpsi;
	}
}
