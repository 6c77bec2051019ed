/*
 * Lists forms that are recorded as published in the permission database but have no menu entry
 * leading to them, as one row of descriptive strings per form and publishing app. getList checks
 * that apps exist for the cloud filter, loads the extension-to-original app map, and asks
 * getPublishNoMenuEntNumAppIdSetMap for the unmatched forms. That method subtracts menu-linked
 * (app id, form number) pairs, read on the meta route, from published pairs read on the permission
 * route. getResultList then maps each form to its original app and fills in cloud, app and entity
 * details, filtering by cloud on the way. Every step that finds nothing returns an empty list.
 */
package kd.bos.permission.cache.util;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.model.permbase.App;
import kd.bos.permission.cache.model.permbase.Cloud;
import kd.bos.permission.model.perm.Entity;
import kd.bos.util.StringUtils;

/**
 * 获取：
 *     已经发布，但是没有菜单授权的表单
 */
// t_perm_bizobjapp	已发布单据（应用id，单据编码）
public class PublishNoMenuAuthorizeUtil{
	
	private static final Log logger = LogFactory.getLog(PublishNoMenuAuthorizeUtil.class);
	/**
	 * @param cloudIdSet 云id集合，为空时不按云过滤
	 * @return 已发布但无菜单授权的表单信息列表
	 */
	public static List<Map<String, String>> getList(Set<String> cloudIdSet) {
		
		try {
			// The original-app set only acts as a gate here: when nothing matches the cloud filter
			// the method stops early, and the set is not used afterwards.
			Set<App> oriAppSet = AppHelper.getOriAppSet(cloudIdSet);
			if (null == oriAppSet || oriAppSet.isEmpty()) {
				logger.info("PublishNoMenuAuthorizeUtil getList, oriAppSet is empty");
				return new ArrayList<Map<String, String>>(1);
			}
			// <扩展应用id, 原有应用id>
			Map<String, String> appIdOriIdMap = AppHelper.getExtAppAndOrgnlAppRelPrivate(new HashSet<String>(1));
			logger.info("PublishNoMenuAuthorizeUtil.upgrade.appIdOriIdMap: {}", JSON.toJSONString(appIdOriIdMap));
			// Keys are form numbers; each value holds the app ids that published that form without
			// any menu pair matching it.
			Map<String, Set<String>> publishNoMenuEntNumAppIdSetMap = getPublishNoMenuEntNumAppIdSetMap();
			if (null == publishNoMenuEntNumAppIdSetMap || publishNoMenuEntNumAppIdSetMap.isEmpty()) {
				logger.info("PublishNoMenuAuthorizeUtil getList, publishNoMenuEntNumAppIdSetMap is empty");
				return new ArrayList<Map<String, String>>(1);
			}
			logger.info("PublishNoMenuAuthorizeUtil.upgrade.publishNoMenuEntNumAppIdSetMap: {}", JSON.toJSONString(publishNoMenuEntNumAppIdSetMap));
			return getResultList(cloudIdSet, appIdOriIdMap, publishNoMenuEntNumAppIdSetMap);
			
		} catch (Exception e) {
			// Any exception, including a failed query, is logged and falls through to the empty
			// list, so callers see the same result as when nothing is found.
			logger.error("PublishNoMenuAuthorizeUtil.upgrade error", e);
		}
		return new ArrayList<Map<String, String>>(1);
	}

	private static List<Map<String, String>> getResultList(Set<String> cloudIdSet, Map<String, String> appIdOriIdMap,
			Map<String, Set<String>> publishNoMenuEntNumAppIdSetMap) {
		
		Set<String> publishNoMenuEntNumSet = publishNoMenuEntNumAppIdSetMap.keySet();
		// <表单标识， 原有应用id>
		Map<String, String> entNumOriAppIdMap = getEntNumOriAppIdMap(appIdOriIdMap, publishNoMenuEntNumSet);
		// 原有应用id  原有表单标识
		Set<String> allAppIdSet = new HashSet<>(8);
		Set<String> allEntNumSet = new HashSet<>(8);
		// Both the original app ids and the publishing app ids go into one set, so the cloud and
		// app lookups below run once for every id either side needs.
		allAppIdSet.addAll(entNumOriAppIdMap.values());
		allEntNumSet.addAll(entNumOriAppIdMap.keySet());
		for (Map.Entry<String, Set<String>> directMenuEntNumAppIdSet : publishNoMenuEntNumAppIdSetMap.entrySet()) {
			allAppIdSet.addAll(directMenuEntNumAppIdSet.getValue());
			allEntNumSet.add(directMenuEntNumAppIdSet.getKey());
		}
		// <应用id， 云实体>
		Map<String, Cloud> cloudMap = CloudHelper.getCloudMap(allAppIdSet);
		
		// <应用id, 实体>
		Map<String, App> appInfoMap = AppHelper.getAppMap(allAppIdSet);
		// <表单编号， 功能实体>
		Map<String, Entity> entityInfoMap = FormHelper.getEntityInfoMap(allEntNumSet);
		
		List<Map<String, String>> list = new ArrayList<Map<String, String>>(10);
		Map<String, String> map = null;
		// 已发布没有菜单授权的表单标识
		for (Map.Entry<String, Set<String>> publishNoMenuEntNumAppIdSet : publishNoMenuEntNumAppIdSetMap.entrySet()) {
			String entNumOne = publishNoMenuEntNumAppIdSet.getKey();
			Set<String> value = publishNoMenuEntNumAppIdSet.getValue();
			// Entries with a blank form number or no app ids produce no rows.
			if (StringUtils.isEmpty(entNumOne) || null == value || value.isEmpty()) {
				continue;
			}
			
			// A form whose business app has no original app mapping yields no rows at all,
			// whatever apps published it.
			String appId = entNumOriAppIdMap.get(entNumOne);
			if (StringUtils.isEmpty(appId)) {	// 对应的应用不存在，略过
				continue;
			}
			
			// 单个表单的应用id，可能存在多个，取出每个拼凑数据
			for (String publishNoMenuAppId : value) {
				
				// Rows are built only for publishing apps that the app lookup knows about.
				App publishNoMenuAppInfo = appInfoMap.get(publishNoMenuAppId);
				if (null == publishNoMenuAppInfo) {	// 单据应用不存在，略过
					continue;
				}
				// A fresh map per row keeps rows from sharing entries, since the map variable is
				// reused across iterations.
				map = new HashMap<>(16);
				
				// 云id
				Cloud cloud = cloudMap.get(appId);
				// The cloud filter uses the original app's cloud, not the publishing app's; when
				// that cloud is unknown or has an empty id, the row is kept without cloud fields.
				if (null != cloud) {
					String cloudId = cloud.getCloudId();
					// Example: with cloudIdSet {c1}, an original app in cloud c2 skips the row,
					// one in c1 keeps it, and an empty or null cloudIdSet keeps every row.
					if (!CollectionUtils.isEmpty(cloudIdSet) && StringUtils.isNotEmpty(cloudId)) {	// 云条件存在，判断是否包含在云条件中
						if (!cloudIdSet.contains(cloudId)) {
							continue;
						}
					}
					map.put("cloudId", cloudId);
					map.put("cloudNumber", cloud.getCloudNumber());
					map.put("cloudName", cloud.getCloudName());
				}
				map.put("appId", appId);
				App appInfo = appInfoMap.get(appId);
				if (null != appInfo) {
					map.put("appNumber", appInfo.getAppNumber());
					map.put("appName", appInfo.getAppName());
				}
				map.put("entNum", entNumOne);
				Entity entity = entityInfoMap.get(entNumOne);
				if (null != entity) {
					map.put("entId", entity.getEntityId());
					map.put("entName", entity.getEntityName());
				}
				// The publishing app's cloud is only described, never filtered on.
				Cloud publishNoMenuCloud = cloudMap.get(publishNoMenuAppId);
				if (null != publishNoMenuCloud) {
					map.put("publishNoMenuCloudId", publishNoMenuCloud.getCloudId());
					map.put("publishNoMenuCloudNumber", publishNoMenuCloud.getCloudNumber());
					map.put("publishNoMenuCloudName", publishNoMenuCloud.getCloudName());
				}
				map.put("publishNoMenuAppId", publishNoMenuAppId);
				if (null != publishNoMenuAppInfo) {
					map.put("publishNoMenuAppNumber", publishNoMenuAppInfo.getAppNumber());
					map.put("publishNoMenuAppName", publishNoMenuAppInfo.getAppName());
				}

				list.add(map);
			}
		}
		return list;
	}

	/**
	 * <表单标识， 原有应用id>
	 * @param appIdOriIdMap <扩展应用id, 原有应用id>
	 * @param publishNoMenuEntNumSet 表单标识集合
	 * @return 表单标识与原有应用id的对应关系
	 */
	private static Map<String, String> getEntNumOriAppIdMap(Map<String, String> appIdOriIdMap, Set<String> publishNoMenuEntNumSet) {
		
		// An empty form set returns straight away, without querying.
		if (null == publishNoMenuEntNumSet || publishNoMenuEntNumSet.isEmpty()) {
			return new HashMap<>(1);
		}
		StringBuilder sb = new StringBuilder();
		sb.append("select distinct b.fbizappid, a.fnumber");
		sb.append(" from t_meta_entitydesign a");
		sb.append(" inner join t_meta_bizunitrelform b on b.fformid = a.fid");
		// The numbers become a quoted IN list, so {"f1","f2"} produces where a.fnumber in
		// ('f1','f2').
		String directMenuEntNumSetStr = String.join("','", publishNoMenuEntNumSet);
		sb.append("  where a.fnumber in ('").append(directMenuEntNumSetStr).append("')");
		
		return DB.query(DBRoute.meta, sb.toString(), new ResultSetHandler<Map<String, String>>() {
			@Override
			public Map<String, String> handle(ResultSet rs) throws Exception {
				Map<String, String> map = new HashMap<>(8);
				while (rs.next()) {
					String fbizappid = rs.getString("fbizappid");
					String fnumber = rs.getString("fnumber");
					// Each business app id is turned into its original app id; rows with no
					// mapping or an empty form number are dropped.
					String oriAppId = appIdOriIdMap.get(fbizappid);
					if (StringUtils.isEmpty(oriAppId) || StringUtils.isEmpty(fnumber)) {
						continue;
					}
					map.put(fnumber, oriAppId);
				}
				return map;
			}
		});
	}

	/**
	 * Returns form number to app id set for published pairs with no menu match; the menu pairs are
	 * read with original app ids and original form numbers, while the published pairs are used as
	 * stored.
	 */
	private static Map<String, Set<String>> getPublishNoMenuEntNumAppIdSetMap() {

		// <功能实体id, 原有的表单标识>
		Map<String, String> extEntIdAndOriEntNumMap = FormHelper.getExtEntIdAndOriEntNumMap();
		logger.info("PublishNoMenuAuthorizeUtil.extEntIdAndOriEntNumMap: {}", JSON.toJSONString(extEntIdAndOriEntNumMap));
		
		// 已经发布过的单据，获取t_perm_bizobjapp表的应用id，单据编码
		Set<Entity> publishEntitySet = getPublishEntitySet();
		logger.info("PublishNoMenuAuthorizeUtil.publishEntitySet: {}", JSON.toJSONString(publishEntitySet));
		
		// 已有菜单关联的实体（原有应用id， 原有表单标识）
		Set<Entity> linkMenuEntitySet = getLinkMenuEntitySet(extEntIdAndOriEntNumMap,null);
		logger.info("PublishNoMenuAuthorizeUtil.linkMenuEntitySet: {}", JSON.toJSONString(linkMenuEntitySet));
		
		// 已发布但是无菜单的表单信息（应用id， 单据编码）
		Set<Entity> diffSet = Sets.difference(publishEntitySet, linkMenuEntitySet);
		if (null == diffSet || diffSet.isEmpty()) {
			return new HashMap<>(1);
		}
		logger.info("PublishNoMenuAuthorizeUtil.diffSet: {}", JSON.toJSONString(diffSet));
		
		// <表单标识, 应用id集合>
		Map<String, Set<String>> map = new HashMap<>(8);
		for (Entity entity : diffSet) {
			// Groups app ids by form number: pairs (A1, f1) and (A2, f1) become f1 → {A1, A2}.
			map.computeIfAbsent(entity.getEntityNumber(), k -> new HashSet<>(8)).add(entity.getAppId());
		}
		return map;
	}

	private static Set<Entity> getLinkMenuEntitySet(Map<String, String> extEntIdAndOriEntNumMap, Set<String> oriAppNumberParamSet) {
		
		// 按照应用编码和应用id的关系，获取应用id
		// <应用编码, 应用id>
		Map<String, String> appNumIdMap = AppHelper.getAppNumIdMap(new HashSet<>(1));
		logger.info("appNumIdMap: {}", JSON.toJSONString(appNumIdMap));
		
		StringBuilder sb = new StringBuilder();
		sb.append("select distinct a.fappid, b.fentityid");
		sb.append(" from t_meta_menuruntime a");
		sb.append(" inner join t_meta_formdesign b on b.fnumber = a.fformid");
		// Menu entries with a null, empty or single-space form id are left out, since they can't
		// point to a form.
		sb.append(" where a.fformid != '' and a.fformid != ' ' and a.fformid is not null");
		if (null != oriAppNumberParamSet && !oriAppNumberParamSet.isEmpty()) {
			String oriAppNumberParamSetStr = String.join("','", oriAppNumberParamSet);
			// The optional app numbers are quoted into an IN list the same way as the form numbers
			// elsewhere in this class.
			sb.append(" and a.fappid in ('").append(oriAppNumberParamSetStr).append("')");
		}
		
		
		return DB.query(DBRoute.meta, sb.toString(), new ResultSetHandler<Set<Entity>>() {
			@Override
			public Set<Entity> handle(ResultSet rs) throws Exception {
				Set<Entity> set = new HashSet<>(8);
				Entity entity = null;
				while (rs.next()) {
					String oriAppNum = rs.getString("fappid");
					String fentityid = rs.getString("fentityid");
					// Both lookups translate the menu row: app number to app id, and the form's
					// entity id to its original form number.
					String oriAppId = appNumIdMap.get(oriAppNum);
					// <功能实体id， 原有表单标识>
					String oriEntNum = extEntIdAndOriEntNumMap.get(fentityid);
					
					// Rows that either map can't translate are skipped, so they can never cancel a
					// published pair.
					if (StringUtils.isEmpty(oriAppId) || StringUtils.isEmpty(oriEntNum)) {
						continue;
					}
					entity = new Entity();
					entity.setAppId(oriAppId);
					entity.setEntityNumber(oriEntNum);
					set.add(entity);
				}
				return set;
			}
		});
	}

	/**
	 * t_perm_bizobjapp：已经发布过的单据
	 * @return 已发布单据（应用id，单据编码）集合
	 */
	private static Set<Entity> getPublishEntitySet() {
		
		// Distinct (app id, form number) pairs are read from the permission route and kept as
		// stored, with no mapping to original ids.
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT distinct fbizappid, fbizobjid FROM t_perm_bizobjapp");
		return DB.query(DBRoute.permission, sb.toString(), new ResultSetHandler<Set<Entity>>() {
			@Override
			public Set<Entity> handle(ResultSet rs) throws Exception {
				Set<Entity> set = new HashSet<>(8);
				Entity entity = null;
				while (rs.next()) {
					String fbizappid = rs.getString("fbizappid");
					String fbizobjid = rs.getString("fbizobjid");
					entity = new Entity();
					// Rows with an empty app id or form number are skipped before the pair is
					// added.
					if (StringUtils.isEmpty(fbizappid) || StringUtils.isEmpty(fbizobjid)) {
						continue;
					}
					entity.setAppId(fbizappid);
					entity.setEntityNumber(fbizobjid);
					set.add(entity);
				}
				return set;
			}
		});
		
	}
	
	/**
	 * Reads business-app-to-form links from meta and turns each into an original app id and
	 * original form number pair through the two maps passed in.
	 */
	private static Set<Entity> getOriEntitySet(Map<String, String> extEntIdAndOriEntNumMap, Map<String, String> appIdOriIdMap){

		StringBuilder sb = new StringBuilder();
		sb.append("select distinct a.fbizappid, a.fformid");
		sb.append(" from t_meta_bizunitrelform a");
		sb.append(" inner join t_meta_entitydesign b on a.fformid = b.fid");
		
		return DB.query(DBRoute.meta, sb.toString(), new ResultSetHandler<Set<Entity>>() {
			@Override
			public Set<Entity> handle(ResultSet rs) throws Exception {
				Set<Entity> set = new HashSet<>(8);
				Entity entity = null;
				while (rs.next()) {
					String fbizappid = rs.getString("fbizappid");
					String fformid = rs.getString("fformid");
					entity = new Entity();
					String oriAppId = appIdOriIdMap.get(fbizappid);
					// <扩展表单id， 原有表单标识>
					String oriEntNum = extEntIdAndOriEntNumMap.get(fformid);
					
					// Rows that either map can't translate are skipped, so the set holds only
					// fully mapped pairs.
					if (StringUtils.isEmpty(oriAppId) || StringUtils.isEmpty(oriEntNum)) {
						continue;
					}
					entity.setAppId(oriAppId);
					entity.setEntityNumber(oriEntNum);
					set.add(entity);
				}
				return set;
			}
		});
	}
	
}
