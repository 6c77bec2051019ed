/*
 * Looks up business cloud and app metadata: cloud id to name and id to number maps from
 * BusinessDataServiceHelper's cache, a localized cloud DataSet and an app-to-cloud map queried on
 * the meta route in the request language, and cached apps grouped by cloud. Each method is a
 * standalone static lookup, and the logger is the only shared member.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.model.permbase.App;
import kd.bos.permission.cache.model.permbase.Cloud;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CloudHelper {

    private static Log logger = LogFactory.getLog(CloudHelper.class);

    /**
     * Maps every cloud id to its name; keys are the cache keys passed through String.valueOf, null
     * objects are skipped, and on an exception the error is logged and the entries gathered so far
     * are returned, so the map may be partial or empty.
     */
    public static Map<String, String> getAllCloudIdNameMap() {
        Map<String, String> idAndNames = new HashMap<>(10);
        try {
            Map<Object, DynamicObject> entityNames
                    = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizcloud",
                    "id,name", null);
            if (entityNames == null) {
                return idAndNames;
            }
            for (Map.Entry<Object, DynamicObject> dyn : entityNames.entrySet()) {
                String id = String.valueOf(dyn.getKey());
                DynamicObject value = dyn.getValue();
                if (null != value) {
                    String name = value.getString("name");
                    idAndNames.put(id, name);
                }
            }
        } catch (Exception e) {
            logger.error(e);
        }
        return idAndNames;
    }

    /**
     * Keys come from each object's id field rather than from the cache key, mapped to the cloud
     * number.
     */
    public static Map<String, String> getCloudIdAndNum() {
        Map<String, String> result = new HashMap<>(10);
        Map<Object, DynamicObject> entityNames = BusinessDataServiceHelper
            .loadFromCache("bos_devportal_bizcloud", "id,number", null);
        for (DynamicObject dObj : entityNames.values()) {
            result.put(dObj.getString("id"), dObj.getString("number"));
        }
        return result;
    }

    /**
     * 查询云信息
     * @param cloudIdSet
     * @return
     */
    public static Map<String, String> getCloudIdAndNumMap(Set<String> cloudIdSet) {
        // A null or empty id set returns an empty map before the cache is read; ids with no
        // matching cloud are simply absent.
        if (null == cloudIdSet || cloudIdSet.isEmpty()) {
            return new HashMap<>(1);
        }
        Map<String, String> result = new HashMap<>(10);
        Map<Object, DynamicObject> entityNames = BusinessDataServiceHelper
            .loadFromCache("bos_devportal_bizcloud", "id,number", new QFilter[] {
                new QFilter("id", "in", cloudIdSet) });
        for (DynamicObject dObj : entityNames.values()) {
            result.put(dObj.getString("id"), dObj.getString("number"));
        }
        return result;
    }

    /**
     * 获取包括体系内云的所有云的数据集
     *
     * @return
     */
    public static DataSet getCloudDataSet() {
        // Same as passing true, so every cloud is included.
        return getCloudDataSet(true);
    }

    /**
     * Columns are aliased cloudId, cloudNum, cloudName and cseq; the inner join keeps only clouds
     * with a name row in the request language, and the caller must close the returned DataSet.
     */
    public static DataSet getCloudDataSet(boolean includeSys) {
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid cloudId, a.fnumber cloudNum, aL.fname cloudName, a.fseq cseq ");
        sb.append("from t_meta_bizcloud a ");
        sb.append(
            "inner join t_meta_bizcloud_l aL on a.fid = aL.fid and aL.flocaleid  = ? ");
        // When includeSys is false, one fixed cloud id is excluded.
        if(!includeSys) {
            sb.append("where a.fid not in('83bfebc800000bac') ");
        }
        return DB.queryDataSet(CloudHelper.class.getName(), DBRoute.meta, sb.toString(),
                new Object[] { RequestContext.get().getLang().name() });
    }

    /**
     * 获取所有应用数据
     *
     * @param qFilters
     *            应用过滤条件
     * @return Map<cloudId, {@link Set<App>}对应的cloud的所有应用集合>
     */
    public static Map<String, Set<App>> getCloudAppIdSetMap(QFilter[] qFilters) {
        // Reads each app's fields and, through the bizcloud reference, its cloud's id, number and
        // name, loaded from cache with the caller's filters.
        Map<Object, DynamicObject> appInfoMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp",
                "id, number, name, bizcloud", qFilters);
        if (CollectionUtils.isEmpty(appInfoMap)) {
            return new HashMap<>(1);
        }
        Map<String, Set<App>> map = new HashMap<>(appInfoMap.size());
        App app = null;
        for (Map.Entry<Object, DynamicObject> m : appInfoMap.entrySet()) {
            // Cache keys are cast to String, so a key of another type throws ClassCastException.
            String appId = (String) m.getKey();
            DynamicObject appObject = m.getValue();
            String appNumber = appObject.getString("number"), appName = appObject.getString("name"),
                    cloudId = appObject.getString("bizcloud.id"), cloudNumber = appObject.getString("bizcloud.number"),
                    cloudName = appObject.getString("bizcloud.name");

            app = new App();
            app.setCloudId(cloudId);
            app.setCloudNumber(cloudNumber);
            app.setCloudName(cloudName);
            app.setAppId(appId);
            app.setAppNumber(appNumber);
            app.setAppName(appName);
            // Apps are grouped by cloud id, making a new set the first time a cloud appears; e.g.
            // apps a1 and a2 in cloud c give {c: {a1, a2}}.
            map.computeIfAbsent(cloudId, k -> new HashSet<>()).add(app);
        }
        return map;
    }

    /**
     * 获取云数据
     * @param appIdSet appid集合
     * @return
     */
    public static Map<String, Cloud> getCloudMap(Set<String> appIdSet){
        StringBuilder sb = new StringBuilder();
        // Joins each app to its cloud and the cloud's localized name; "where 1=1" lets the
        // optional filter start with "and".
        sb.append("select a.fid appid, b.fid, b.fnumber, b.fseq, c.fname");
        sb.append(" from t_meta_bizapp a ");
        sb.append(" inner join t_meta_bizcloud b on a.fbizcloudid = b.fid ");
        sb.append(" inner join t_meta_bizcloud_l c on c.fid = b.fid and c.flocaleid = ? ");
        sb.append(" where 1=1 ");
        List<Object> params = new ArrayList<>(8);
        params.add(RequestContext.get().getLang().name());
        // A null or empty set drops the filter, so every app whose cloud has a localized name is
        // returned; the app id placeholders come after the language parameter, matching the
        // parameter order.
        if (!CollectionUtils.isEmpty(appIdSet)) {
            String appIdSetStr = String.join(",", Collections.nCopies(appIdSet.size(), "?"));
            sb.append(" and a.fid in(").append(appIdSetStr).append(")");
            params.addAll(appIdSet);
        }
        return DB.query(DBRoute.meta
                , sb.toString()
                , params.toArray()
                , new ResultSetHandler<Map<String, Cloud>>() {
                	
                    @Override
					public Map<String, Cloud> handle(ResultSet rs) throws Exception {
						Map<String, Cloud> resultMap = new HashMap<>(8);
						Cloud cloud  = null;
						// One Cloud is built per row and keyed by app id, so apps in the same
						// cloud get separate Cloud objects with equal fields.
						while (rs.next()) {
							String appid = rs.getString("appid");
							String fid = rs.getString("fid");
							String fnumber = rs.getString("fnumber");
							int fseq = rs.getInt("fseq");
							String fname = rs.getString("fname");
							cloud = new Cloud();
							cloud.setCloudId(fid);
							cloud.setCloudNumber(fnumber);
							cloud.setCloudSeq(fseq);
							cloud.setCloudName(fname);
							resultMap.put(appid, cloud);
						}
						return resultMap;
					}
                });
    }
}
