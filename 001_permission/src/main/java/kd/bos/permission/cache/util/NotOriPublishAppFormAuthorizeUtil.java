/*
 * Lists entities that a menu places in some app even though that app is neither bound to them in
 * t_meta_bizunitrelform nor listed with them in t_perm_bizobjapp. The output has one row per pair
 * of entity and menu app, filled with cloud, app, entity and menu names. getList loads the app and
 * entity id mappings once and hands them to every query. getDirectMenuEntNumAppIdSetMap builds
 * three sets of (app, entity) pairs and keeps the menu pairs found in neither of the other two.
 * getResultList then finds each entity's owning app and joins the display data. An empty app set,
 * an empty difference or any exception yields an empty list.
 */
package kd.bos.permission.cache.util;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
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

public class NotOriPublishAppFormAuthorizeUtil {

    private static final Log logger = LogFactory.getLog(NotOriPublishAppFormAuthorizeUtil.class);

    /**
     * cloudIdSet only filters the finished rows by the cloud of the entity's owning app; a null or
     * empty set disables that filter. oriAppSet serves only as an early-exit guard, and its
     * contents are not used further.
     */
    public static List<Map<String, String>> getList(Set<String> cloudIdSet) {
        try {
            Set<App> oriAppSet = AppHelper.getOriAppSet(cloudIdSet);
            if (null == oriAppSet || oriAppSet.isEmpty()) {
                logger.info("NotOriPublishAppFormAuthorizeUtil getList, oriAppSet is empty");
                return new ArrayList<>(1);
            }

            // Called with an empty set. The returned map turns a stored fbizappid into an original
            // app id in getOriEntitySet and getEntNumOriAppIdMap, and rows whose id is missing
            // from it are dropped there.
            Map<String, String> appIdOriIdMap = AppHelper.getExtAppAndOrgnlAppRelPrivate(new HashSet<>(1));
            logger.info("NotOriPublishAppFormAuthorizeUtil.upgrade.appIdOriIdMap: {}", JSON.toJSONString(appIdOriIdMap));
            // Maps a form or entity id (t_meta_formdesign.fentityid,
            // t_meta_bizunitrelform.fformid) to an original entity number, so that pairs from
            // different tables are compared by the same entity number.
            Map<String, String> extEntIdAndOriEntNumMap = FormHelper.getExtEntIdAndOriEntNumMap();
            logger.info("NotOriPublishAppFormAuthorizeUtil.extEntIdAndOriEntNumMap: {}", JSON.toJSONString(extEntIdAndOriEntNumMap));
            // Keys are the app numbers stored in t_meta_menuruntime.fappid and values are app ids,
            // which lets menu rows be expressed in the same ids as the other pair sets.
            Map<String, String> appNumIdMap = AppHelper.getAppNumIdMap(new HashSet<>(1));
            Map<String, Set<String>> directMenuEntNumAppIdSetMap = getDirectMenuEntNumAppIdSetMap(appIdOriIdMap, extEntIdAndOriEntNumMap, appNumIdMap);
            if (null == directMenuEntNumAppIdSetMap || directMenuEntNumAppIdSetMap.isEmpty()) {
                logger.info("NotOriPublishAppFormAuthorizeUtil getList, directMenuEntNumAppIdSetMap is empty");
                return new ArrayList<>(1);
            }
            logger.info("NotOriPublishAppFormAuthorizeUtil.upgrade.directMenuEntNumAppIdSetMap: {}", JSON.toJSONString(directMenuEntNumAppIdSetMap));

            return getResultList(cloudIdSet, appIdOriIdMap, directMenuEntNumAppIdSetMap, extEntIdAndOriEntNumMap, appNumIdMap);

        } catch (Exception e) {
            // Query or lookup failures do not reach the caller; they are logged and turned into an
            // empty list, which callers cannot tell apart from "nothing found".
            logger.error("NotOriPublishAppFormAuthorizeUtil.upgrade error", e);
            return new ArrayList<>(1);
        }
    }

    /**
     * Display data is loaded in three batch lookups over every app id and entity number involved,
     * instead of one lookup per row.
     */
    private static List<Map<String, String>> getResultList(Set<String> cloudIdSet, Map<String, String> appIdOriIdMap, Map<String, Set<String>> directMenuEntNumAppIdSetMap, Map<String, String> extEntIdAndOriEntNumMap, Map<String, String> appNumIdMap) {
        Set<String> directMenuEntNumSet = directMenuEntNumAppIdSetMap.keySet();
        // Entity number to owning original app. If one entity maps to several apps, only the one
        // read last is kept, so the choice depends on row order.
        Map<String, String> entNumOriAppIdMap = getEntNumOriAppIdMap(appIdOriIdMap, directMenuEntNumSet);

        Set<String> allAppIdSet = new HashSet<>(8);
        Set<String> allEntNumSet = new HashSet<>(8);
        allAppIdSet.addAll(entNumOriAppIdMap.values());
        allEntNumSet.addAll(entNumOriAppIdMap.keySet());
        for (Map.Entry<String, Set<String>> directMenuEntNumAppIdSet : directMenuEntNumAppIdSetMap.entrySet()) {
            allAppIdSet.addAll(directMenuEntNumAppIdSet.getValue());
            allEntNumSet.add(directMenuEntNumAppIdSet.getKey());
        }

        Map<String, Cloud> cloudMap = CloudHelper.getCloudMap(allAppIdSet);
        Map<String, App> appInfoMap = AppHelper.getAppMap(allAppIdSet);
        Map<String, Entity> entityInfoMap = FormHelper.getEntityInfoMap(allEntNumSet);

        Map<String, String> appEntMenuNameMap = getAppEntMenuNameMap(extEntIdAndOriEntNumMap, appNumIdMap);
        List<Map<String, String>> list = new ArrayList<>(10);
        Cloud cloud, menuCloud;
        App appInfo, directMenuAppInfo;
        Entity entity;
        String entNumOne;
        String appId;
        Map<String, String> map = null;
        for (Map.Entry<String, Set<String>> directMenuEntNumAppIdSet : directMenuEntNumAppIdSetMap.entrySet()) {
            entNumOne = directMenuEntNumAppIdSet.getKey();
            Set<String> value = directMenuEntNumAppIdSet.getValue();
            if (StringUtils.isEmpty(entNumOne) || null == value || value.isEmpty()) {
                continue;
            }
            // An entity whose owning app cannot be resolved produces no rows at all, even though
            // it has menu apps.
            appId = entNumOriAppIdMap.get(entNumOne);
            if (StringUtils.isEmpty(appId)) {
                continue;
            }
            for (String directMenuAppId : value) {
                // Each menu app gets its own map. For example, entity e1 owned by app A and
                // reached from menus in apps B and C gives two rows, both with appId A and with
                // menuAppId B and C.
                map = new HashMap<>(16);

                cloud = cloudMap.get(appId);
                if (null != cloud) {
                    String cloudId = cloud.getCloudId();
                    // A row is dropped only when a filter is given, the owning app's cloud id is
                    // non-empty and that id is outside the filter. Rows whose app has no cloud, or
                    // a blank cloud id, are kept without cloud fields.
                    if (!CollectionUtils.isEmpty(cloudIdSet) && StringUtils.isNotEmpty(cloudId) && !cloudIdSet.contains(cloudId)) {
                        continue;
                    }
                    map.put("cloudId", cloudId);
                    map.put("cloudNumber", cloud.getCloudNumber());
                    map.put("cloudName", cloud.getCloudName());
                }

                map.put("appId", appId);
                appInfo = appInfoMap.get(appId);
                if (null != appInfo) {
                    map.put("appNumber", appInfo.getAppNumber());
                    map.put("appName", appInfo.getAppName());
                }

                map.put("entNum", entNumOne);
                entity = entityInfoMap.get(entNumOne);
                if (null != entity) {
                    map.put("entId", entity.getEntityId());
                    map.put("entName", entity.getEntityName());
                }

                menuCloud = cloudMap.get(directMenuAppId);
                if (null != menuCloud) {
                    map.put("menuCloudId", menuCloud.getCloudId());
                    map.put("menuCloudNumber", menuCloud.getCloudNumber());
                    map.put("menuCloudName", menuCloud.getCloudName());
                }

                map.put("menuAppId", directMenuAppId);
                directMenuAppInfo = appInfoMap.get(directMenuAppId);
                if (null != directMenuAppInfo) {
                    map.put("menuAppNumber", directMenuAppInfo.getAppNumber());
                    map.put("menuAppName", directMenuAppInfo.getAppName());
                }

                // The value is null when no menu name row matched this app and entity.
                map.put("menuName", appEntMenuNameMap.get(directMenuAppId + "|" + entNumOne));

                list.add(map);
            }
        }
        return list;
    }

    /**
     * Uses the same menu-to-form join and the same id translations as getLinkMenuEntitySet, so its
     * keys line up with the pairs found there. The left join on the localized table keeps menus
     * that have no name in the current language; for those, fname reads as null.
     */
    private static Map<String, String> getAppEntMenuNameMap(Map<String, String> extEntIdAndOriEntNumMap, Map<String, String> appNumIdMap) {
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fappid, b.fentityid, aL.fname");
        sb.append(" from t_meta_menuruntime a");
        sb.append(" inner join t_meta_formdesign b on b.fnumber = a.fformid");
        sb.append(" left join t_meta_menuruntime_l aL on aL.fid = a.fid and aL.flocaleid = ?");
        sb.append(" where a.fformid != '' and a.fformid != ' ' and a.fformid is not null");

        // The only bound parameter is the current request language name, which selects the locale
        // row.
        return DB.query(DBRoute.meta, sb.toString(), new Object[]{RequestContext.get().getLang().name()}, new ResultSetHandler<Map<String, String>>() {
            @Override
            public Map<String, String> handle(ResultSet rs) throws SQLException {
                Map<String, String> map = new HashMap<>(8);
                String fappnum, appId, fentityid, entityNum, menuName, menuNameStr;
                while (rs.next()) {
                    fappnum = rs.getString("fappid");
                    appId = appNumIdMap.get(fappnum);
                    fentityid = rs.getString("fentityid");
                    entityNum = extEntIdAndOriEntNumMap.get(fentityid);
                    // Rows whose app number or entity id has no mapping are skipped, the same rule
                    // getLinkMenuEntitySet applies.
                    if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entityNum)) {
                        continue;
                    }
                    menuName = rs.getString("fname");
                    menuNameStr = map.get(appId + "|" + entityNum);
                    // A missing or empty stored name is replaced rather than joined. Two menus
                    // named "Orders" and then "Returns" for one key give "Orders、Returns".
                    if (StringUtils.isEmpty(menuNameStr)) {
                        map.put(appId + "|" + entityNum, menuName);
                    } else {
                        // several menus for the same app and entity are joined into one name
                        menuName = menuNameStr + "、" + menuName;
                        map.put(appId + "|" + entityNum, menuName);
                    }
                }
                return map;
            }
        });
    }

    /**
     * An empty key set returns at once, without running a query.
     */
    private static Map<String, String> getEntNumOriAppIdMap(Map<String, String> appIdOriIdMap, Set<String> directMenuEntNumSet) {
        if (null == directMenuEntNumSet || directMenuEntNumSet.isEmpty()) {
            return new HashMap<>(1);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("select distinct b.fbizappid, a.fnumber");
        sb.append(" from t_meta_entitydesign a");
        sb.append(" inner join t_meta_bizunitrelform b on b.fformid = a.fid");
        // Entity numbers are inlined as quoted literals; {a, b} becomes in ('a','b').
        String directMenuEntNumSetStr = String.join("','", directMenuEntNumSet);
        sb.append("  where a.fnumber in ('").append(directMenuEntNumSetStr).append("')");
        return DB.query(DBRoute.meta, sb.toString(), new ResultSetHandler<Map<String, String>>() {
            @Override
            public Map<String, String> handle(ResultSet rs) throws Exception {
                Map<String, String> map = new HashMap<>(8);
                String fbizappid, fnumber, oriAppId;
                while (rs.next()) {
                    fbizappid = rs.getString("fbizappid");
                    fnumber = rs.getString("fnumber");
                    // The stored fbizappid is translated to an original app id. Rows with no
                    // mapping or no entity number are skipped, and a later row for the same number
                    // overwrites an earlier one.
                    oriAppId = appIdOriIdMap.get(fbizappid);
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
     * The three pair sets all hold Entity objects carrying only app id and entity number, so
     * HashSet matching compares pairs through Entity's equals and hashCode.
     */
    private static Map<String, Set<String>> getDirectMenuEntNumAppIdSetMap(Map<String, String> appIdOriIdMap, Map<String, String> extEntIdAndOriEntNumMap, Map<String, String> appNumIdMap) {
        Set<Entity> oriEntitySet = getOriEntitySet(extEntIdAndOriEntNumMap, appIdOriIdMap);
        logger.info("NotOriPublishAppFormAuthorizeUtil.oriEntitySet: {}", JSON.toJSONString(oriEntitySet));
        Set<Entity> publishEntitySet = getPublishEntitySet();
        logger.info("NotOriPublishAppFormAuthorizeUtil.publishEntitySet: {}", JSON.toJSONString(publishEntitySet));
        // The union is written into the set returned by getOriEntitySet, which is used only here.
        oriEntitySet.addAll(publishEntitySet);
        logger.info("NotOriPublishAppFormAuthorizeUtil.oriEntitySet2: {}", JSON.toJSONString(oriEntitySet));

        Set<Entity> linkMenuEntitySet = getLinkMenuEntitySet(extEntIdAndOriEntNumMap, null, appNumIdMap);
        logger.info("NotOriPublishAppFormAuthorizeUtil.linkMenuEntitySet: {}", JSON.toJSONString(linkMenuEntitySet));
        // Menu pairs that are in neither the bound set nor the published set are exactly the rows
        // this class reports.
        Set<Entity> diffSet = Sets.difference(linkMenuEntitySet, oriEntitySet);
        if (null == diffSet || diffSet.isEmpty()) {
            return new HashMap<>(1);
        }
        logger.info("NotOriPublishAppFormAuthorizeUtil.diffSet: {}", JSON.toJSONString(diffSet));

        // Groups the remaining pairs by entity number; (B, e1) and (C, e1) become e1 → {B, C}.
        Map<String, Set<String>> map = new HashMap<>(8);
        for (Entity entity : diffSet) {
            map.computeIfAbsent(entity.getEntityNumber(), k -> new HashSet<>(8)).add(entity.getAppId());
        }
        return map;
    }

    /**
     * Reads menu runtime rows that have a non-blank form id, joined to their form design. The
     * menu's app number and the form's entity id are translated to an original app id and entity
     * number, so each pair is in the same terms as getOriEntitySet. The only shown caller passes
     * null for oriAppNumberParamSet, so no app filter is added.
     */
    private static Set<Entity> getLinkMenuEntitySet(Map<String, String> extEntIdAndOriEntNumMap, Set<String> oriAppNumberParamSet, Map<String, String> appNumIdMap) {
        logger.info("appNumIdMap: {}", JSON.toJSONString(appNumIdMap));
        StringBuilder sb = new StringBuilder();
        sb.append("select distinct a.fappid, b.fentityid");
        sb.append(" from t_meta_menuruntime a");
        sb.append(" inner join t_meta_formdesign b on b.fnumber = a.fformid");
        sb.append(" where a.fformid != '' and a.fformid != ' ' and a.fformid is not null");
        if (null != oriAppNumberParamSet && !oriAppNumberParamSet.isEmpty()) {
            String oriAppNumberParamSetStr = String.join("','", oriAppNumberParamSet);
            sb.append(" and a.fappid in ('").append(oriAppNumberParamSetStr).append("')");
        }

        return DB.query(DBRoute.meta, sb.toString(), new ResultSetHandler<Set<Entity>>() {
            @Override
            public Set<Entity> handle(ResultSet rs) throws Exception {
                Set<Entity> set = new HashSet<>(8);
                Entity entity = null;
                String oriAppNum, fentityid, oriAppId, oriEntNum;
                while (rs.next()) {
                    oriAppNum = rs.getString("fappid");
                    fentityid = rs.getString("fentityid");
                    oriAppId = appNumIdMap.get(oriAppNum);
                    oriEntNum = extEntIdAndOriEntNumMap.get(fentityid);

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
     * Reads from the permission database. Unlike the other two sets, its app ids and entity
     * numbers are used as stored, without translation.
     */
    private static Set<Entity> getPublishEntitySet() {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT distinct fbizappid, fbizobjid FROM t_perm_bizobjapp");
        return DB.query(DBRoute.permission, sb.toString(), new ResultSetHandler<Set<Entity>>() {
            @Override
            public Set<Entity> handle(ResultSet rs) throws Exception {
                Set<Entity> set = new HashSet<>(8);
                Entity entity = null;
                String fbizappid, fbizobjid;
                while (rs.next()) {
                    fbizappid = rs.getString("fbizappid");
                    fbizobjid = rs.getString("fbizobjid");

                    entity = new Entity();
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
     * The inner join keeps only bound forms that have an entity design. Both the app id and the
     * form id are translated, and rows that cannot be translated are skipped.
     */
    private static Set<Entity> getOriEntitySet(Map<String, String> extEntIdAndOriEntNumMap, Map<String, String> appIdOriIdMap) {
        StringBuilder sb = new StringBuilder();
        sb.append("select distinct a.fbizappid, a.fformid");
        sb.append(" from t_meta_bizunitrelform a");
        sb.append(" inner join t_meta_entitydesign b on a.fformid = b.fid");

        return DB.query(DBRoute.meta, sb.toString(), new ResultSetHandler<Set<Entity>>() {
            @Override
            public Set<Entity> handle(ResultSet rs) throws Exception {
                Set<Entity> set = new HashSet<>(8);
                Entity entity = null;
                String fbizappid, fformid, oriAppId, oriEntNum;
                while (rs.next()) {
                    fbizappid = rs.getString("fbizappid");
                    fformid = rs.getString("fformid");

                    entity = new Entity();
                    oriAppId = appIdOriIdMap.get(fbizappid);
                    oriEntNum = extEntIdAndOriEntNumMap.get(fformid);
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
