/*
 * Wraps the platform's local memory cache under the "Permission" cache type. The generic get, put
 * and remove by key work on a region named by the current account id. The entity-type methods
 * instead derive the region from the account id plus the entity number, and build lower-case keys
 * of the form [appGroup.]entitynumber.typevalue. Put, get and remove therefore meet only when they
 * use the same app group.
 */
package kd.bos.permission.cache.util;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.sharemeta.ShareMetaUtil;

public class PermLocalCacheUtil {

	private static final String cacheType = "Permission"; //this cache以本地缓存、动态实体格式为主，租户内共享，不要定义到集群缓存
	/**
	 * Used only by getLocalCache; the generic key methods each build their own config.
	 */
	private static final CacheConfigInfo info = new CacheConfigInfo();

	static {
		// Drawn once when the class loads; NumberUtil returns a value from 0 to 43199.
		info.setTimeout(NumberUtil.getRandomNum(43200)); // 12小时失效,会在12小时内随机化
		info.setMaxItemSize(1000);// this cache动态实体最大数量设置为1000
	}

	private PermLocalCacheUtil() {

	}

	/**
	 * 按键读取当前租户的本地缓存，取不到时返回null
	 *
	 * @param key 键
	 */
	public static Object getLocalCacheByKey(String key) {

		// A default config, not the static one above. The region here is the account id alone, so
		// these keys are kept apart from the entity regions built by getLocalCache.
		CacheConfigInfo info = new CacheConfigInfo();
		// 一级缓存
		LocalMemoryCache localCache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(RequestContext.get().getAccountId(), cacheType, info);

		return localCache.get(key);

	}

	/**
	 *
	 * @param key 键
	 * @param timeout 超时时间，单位s
	 * @param maxMemSize 最大长度
	 * @param value 值
	 */
	public static void putLocalCache(String key, int timeout, int maxMemSize, Object value) {

		// Timeout and item limit come from the caller for this region request.
		CacheConfigInfo info = new CacheConfigInfo();
		info.setTimeout(timeout);
		info.setMaxItemSize(maxMemSize);

		// 一级缓存
		LocalMemoryCache localCache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(RequestContext.get().getAccountId(), cacheType, info);

		localCache.put(key, value);

	}

	/**
	 * 清除本地缓存里指定的KEY
	 *
	 * @param keys 键
	 */
	public static void removeLocalCacheByKey(String... keys) {

		CacheConfigInfo info = new CacheConfigInfo();

		// 一级缓存
		LocalMemoryCache localCache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(RequestContext.get().getAccountId(), cacheType, info);

		localCache.remove(keys);

	}

	/**
	 * With a blank entity number the region is the account id alone; otherwise ShareMetaUtil
	 * derives a region from both.
	 */
	private static LocalMemoryCache getLocalCache(String entitynumber) {
		String region = CacheKeyUtil.getAcctId();
		if (StringUtils.isNotBlank(entitynumber)) {
			region = ShareMetaUtil.getLocalCacheRegion(region, entitynumber);
		}
		return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(region, cacheType, info);
	}

	private static String makeCacheKey(RuntimeMetaType type, String entitynumber) {
		String appGroup = AppGroupUtils.getCurrentAppGroup();
		return makeCacheKey(appGroup, type, entitynumber);
	}

	private static String makeCacheKey(String appGroup, RuntimeMetaType type, String entitynumber) {
		// With group "g1", entity "BD_Cust" and type value "v", the key is "g1.bd_cust.v". A blank
		// group or "defaultGroup" gives "bd_cust.v".
		if((StringUtils.isNotBlank(appGroup)) && !"defaultGroup".equals(appGroup)) {
			return String.format("%s.%s.%s", appGroup, entitynumber, type.getValue()).toLowerCase();
		}
		return String.format("%s.%s", entitynumber, type.getValue()).toLowerCase();
	}

	public static MainEntityType getDataEntityType(String entitynumber) {
		String key = makeCacheKey(RuntimeMetaType.Entity, entitynumber);
		return (MainEntityType)getLocalCache(entitynumber).get(key);
	}

	public static void putDataEntityType(MainEntityType dt) {
		String entitynumber = dt.getName();
		String key = makeCacheKey(RuntimeMetaType.Entity, entitynumber);
		getLocalCache(entitynumber).put(key, dt);
	}

	public static RefEntityType getRefDataEntityType(String entitynumber) {
		// The ".ref" suffix sits in the entity-number slot, giving for example "bd_cust.ref.v",
		// while the region is still derived from the plain entity number.
		String key = makeCacheKey(RuntimeMetaType.Entity, entitynumber + ".ref");
		return (RefEntityType)getLocalCache(entitynumber).get(key);
	}

	public static void putRefDataEntityType(RefEntityType dt) {
		String entitynumber = dt.getName();
		String key = makeCacheKey(RuntimeMetaType.Entity, entitynumber + ".ref");
		getLocalCache(entitynumber).put(key, dt);
	}

	public static void remove(String entitynumber) {
		// Removes the unprefixed keys and those of the current app group, which the put methods
		// build.
		remove("", entitynumber);
		remove(AppGroupUtils.getCurrentAppGroup(), entitynumber);
	}

	/**
	 * Clears, in the region for entitynumber, one key per RuntimeMetaType value, then the ".ref"
	 * entity key, then the BaseDataFieldFilter key, all built with the given app group.
	 */
	static void remove(String appGroup, String entitynumber) {
		LocalMemoryCache localCache = getLocalCache(entitynumber);
		// Sized to the enum's count, so the loop fills every slot.
		String[] keys = new String[RuntimeMetaType.values().length];
		int i = 0;
		for (RuntimeMetaType type : RuntimeMetaType.values()) {
			String key = makeCacheKey(appGroup, type, entitynumber);
			keys[i] = key;
			i++;
		}
		localCache.remove(keys);
		String key = makeCacheKey(appGroup, RuntimeMetaType.Entity, entitynumber + ".ref");
		localCache.remove(key);
		getLocalCache(entitynumber).remove(getBaseDataFieldFilterRegionKey(appGroup, entitynumber));// 基础资料属性过滤字段集合标识REGION
	}

	private static String getBaseDataFieldFilterRegionKey(String appGroup, String formId) {
		return makeCacheKey(appGroup, RuntimeMetaType.BaseDataFieldFilter, formId);
	}

}
