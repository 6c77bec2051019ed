/*
 * Reads entity, form and app metadata from the meta, permission and basedata database routes and
 * from the metadata caches, and turns it into lookup maps and algo DataSets for permission code.
 * Extension entities are traced back to their original entity through fmasterid, where an empty
 * master means the entity is its own original; app ids are traced through AppHelper's
 * extension-to-original map. getEntDataSet stores the app-id map, the entity-id map and the
 * entity-original DataSet in paraMap under fixed keys, so getEntityDataSet and
 * queryBizUnitRelFormDataSet reuse copies of them instead of querying again. Field-name lookups
 * use a caller-owned hasLoadMap as a memo, and getAppIdByFormNum keeps its result in a
 * process-local cache behind a lock.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.query.ChoiceFieldPageCustomQuery;
import kd.bos.permission.cache.util.NumberUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermLocalCacheUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class FormHelper {

    private static Log log = LogFactory.getLog(FormHelper.class);

    /**
     * Monitor for the double-checked locking in getAppIdByFormNum, so that only one thread at a
     * time can build and store the cached map while the cache is empty.
     */
    private static Object getAppIdByFormNum_objectLock = new Object();

    /**
     * [实体ID，原实体ID]
     *
     * @param entIdSet 为空时查询全部实体
     * @return [实体ID，原实体ID]
     */
    public static Map<String, String> getExtEntIdAndOriEntIdMap(Set<String> entIdSet) {
        // The "where 1=1" base lets the optional IN filter be added with a plain " and" prefix.
        StringBuilder sql = new StringBuilder("select fid, fmasterid from t_meta_entitydesign where 1=1 ");
        Object[] params = null;
        // A null or empty set adds no filter and leaves params null, so every row of
        // t_meta_entitydesign is read.
        if (null != entIdSet && !entIdSet.isEmpty()) {
            sql.append(" and fid in (").append(getPlaceholders(entIdSet.size())).append(")");
            params = entIdSet.toArray();
        }
        return DB.query(DBRoute.meta, sql.toString(), params, rs -> {
            Map<String, String> result = new HashMap<>(100);
            while (rs.next()) {
                String id = rs.getString("fid");
                String masterid = rs.getString("fmasterid");
                // An empty fmasterid marks an original entity, which maps to its own id, so every
                // key has a value. For example, rows (E1, null) and (E2, E1) give E1->E1 and
                // E2->E1.
                if (StringUtils.isEmpty(masterid)) {
                    result.put(id, id);
                } else {
                    result.put(id, masterid);
                }
            }
            return result;
        });
    }

    /**
     * 子实体ID对应的原实体编码
     * @return 子实体ID和原实体编码
     */
    public static Map<String, String> getExtEntIdAndOriEntNumMap() {
        // [实体ID，原实体ID]
        Map<String, String> extEntIdAndOriEntIdMap = getExtEntIdAndOriEntIdMap(new HashSet<>(1));
        // An empty set is passed on purpose: getExtEntIdAndOriEntIdMap treats it as "no filter"
        // and returns every entity.
        if (null == extEntIdAndOriEntIdMap || extEntIdAndOriEntIdMap.isEmpty()) {
            return new HashMap<>(1);
        }
        // Many extensions can share one original, so the originals are collected into a set and
        // the number query looks each one up only once.
        Set<String> oriEntIdSet = extEntIdAndOriEntIdMap.values().stream().collect(Collectors.toSet());
        if (null == oriEntIdSet || oriEntIdSet.isEmpty()) {
            return new HashMap<>(1);
        }
        // [原实体ID，原实体编码]
        Map<String, String> entIdNumMap = getEntIdNumMap(oriEntIdSet);
        Map<String, String> map = new HashMap<>(8);
        for (Map.Entry<String, String> extEntIdAndOriEntId : extEntIdAndOriEntIdMap.entrySet()) {
            String entId = extEntIdAndOriEntId.getKey();
            String oriEntId = extEntIdAndOriEntId.getValue();
            // Entities whose original has no number, or whose original row was not found, are left
            // out, so the result can be smaller than the id map.
            String oriEntNum = entIdNumMap.get(oriEntId);
            if (StringUtils.isEmpty(oriEntNum)) {
                continue;
            }
            map.put(entId, oriEntNum);
        }
        return map;
    }

    /**
     * 原始实体primary key(fid) 与实体编码的对应关系
     *
     * @param entIdSet
     * @return
     */
    private static Map<String, String> getEntIdNumMap(Set<String> entIdSet) {
        // The same optional-filter pattern as the id query. A row with a null fnumber is stored
        // with a null value rather than skipped.
        StringBuilder sql = new StringBuilder("select fid, fnumber from t_meta_entitydesign where 1=1 ");
        Object[] params = null;
        if (null != entIdSet && !entIdSet.isEmpty()) {
            sql.append(" and fid in (").append(getPlaceholders(entIdSet.size())).append(")");
            params = entIdSet.toArray();
        }
        return DB.query(DBRoute.meta, sql.toString(), params, rs -> {
            Map<String, String> result = new HashMap<>(100);
            while (rs.next()) {
                String id = rs.getString("fid");
                String fnumber = rs.getString("fnumber");
                result.put(id, fnumber);
            }
            return result;
        });
    }

    /**
     * 实体的全部字段列表
     *
     * @param entityIdentity
     * @return
     */
    public static Map<String, Object> getAllFields(String entityIdentity) {
        // Any failure, such as an unknown entity identity, is logged and turned into an empty map.
        // getFiledName then returns "" for every key.
        try {
            Map<String, Object> resultMap = new HashMap<>(2);
            // getAllFields of the main type gives the entity's own fields. For query entities the
            // fields of joined entities are collected separately below.
            MainEntityType met = EntityMetadataCache.getDataEntityType(entityIdentity);
            Map<String, IDataEntityProperty> allFields = met.getAllFields();
            //查询实体需要额外查询一下子表
            Map<String, Map<String, IDataEntityProperty>> subEntFieldsInfo = new HashMap<>();
            // Each joined main entity's fields are stored under that entity's name. This lets
            // getFiledName resolve two-part keys such as "joinName.field".
            if (met instanceof QueryEntityType) {
                QueryEntityType qet = (QueryEntityType) met;
                List<MainEntityType> subEntTypeList = qet.getAllJoinEntityType();
                for (MainEntityType subMet : subEntTypeList) {
                    String subEntNum = subMet.getName();
                    Map<String, IDataEntityProperty> allSubEntFields = subMet.getAllFields();
                    subEntFieldsInfo.put(subEntNum, allSubEntFields);
                }
            }

            // When both the entity's own fields and the joined fields are empty, the same empty
            // map as the failure path is returned. Both keys are then absent.
            if (CollectionUtils.isEmpty(allFields) && CollectionUtils.isEmpty(subEntFieldsInfo)) {
                return new HashMap<>(1);
            }
            resultMap.put("allFields", allFields);
            resultMap.put("subEntFieldsInfo", subEntFieldsInfo);
            return resultMap;
        } catch (Exception e) {
            log.error("FormHelper.getAllFields error, entityIdentity:{}", entityIdentity, e);
            return new HashMap<>(1);
        }
    }

    /**
     * 实体字段对应的显示名称
     *
     * @param propKey
     * @return
     */
    public static String getFiledName(String propKey, Map<String, Object> allFieldsMap) {
        // allFieldsMap holds both keys set by getAllFields, or neither when loading failed.
        Map<String, IDataEntityProperty> allFields = (Map<String, IDataEntityProperty>) allFieldsMap.get("allFields");
        Map<String, Map<String, IDataEntityProperty>> subEntFieldsInfo = (Map<String, Map<String, IDataEntityProperty>>) allFieldsMap.get("subEntFieldsInfo");

        String bdPropName = "";
        // A map without either key is what getAllFields returns on failure or for an entity
        // without fields. Those cases resolve to "".
        if (null == allFields || null == subEntFieldsInfo) {
            return bdPropName;
        }

        // Fields of the main entity are tried first. A plain key such as "name" is resolved here
        // when present.
        IDataEntityProperty idep = allFields.get(propKey);
        if (idep != null) {
            bdPropName = idep.getDisplayName().getLocaleValue();
            return bdPropName;
        }

        // A dotted key is split on the first two segments: "sub.name" looks up field "name" in
        // joined entity "sub". Further segments are ignored. A key without a dot splits to one
        // element and ends with "".
        String[] propKeys = propKey.split("\\.");
        if (propKeys != null && propKeys.length >= 2) {
            Map<String, IDataEntityProperty> subEntFieldInfo = subEntFieldsInfo.get(propKeys[0]);
            if (subEntFieldInfo == null) {
                return bdPropName;
            }
            IDataEntityProperty subFieldIdep = subEntFieldInfo.get(propKeys[1]);
            if (subFieldIdep == null) {
                return bdPropName;
            }

            return subFieldIdep.getDisplayName().getLocaleValue();
        }
        return bdPropName;
    }

    /**
     * 实体字段对应的显示名称
     *
     * @param hasLoadMap
     * @param entityIdentity
     * @param fieldName
     * @return
     */
    public static String getEntityFieldName(Map<String, Map<String, Object>> hasLoadMap, String entityIdentity, String fieldName) {
        // hasLoadMap is owned by the caller and filled in here, so repeated lookups for one entity
        // load its metadata once. An absent or empty entry, including the empty result of a failed
        // load, is reloaded on the next call.
        Map<String, Object> allFieldsMap = hasLoadMap.get(entityIdentity);
        if (CollectionUtils.isEmpty(allFieldsMap)) {
            allFieldsMap = getAllFields(entityIdentity);
            hasLoadMap.put(entityIdentity, allFieldsMap);
        }
        return getFiledName(fieldName, allFieldsMap);
    }

    /**
     * 在运行环境中，在标准实体、二开实体、新功能实体中获取实体名
     *
     * @param langStr
     * @return
     */
    public static Map<String, String> getAllEntityNameMap(String langStr) {
        // Keys are original entity numbers. The name falls back to the number when empty. When two
        // rows share a number, the later row overwrites the earlier one.
        Map<String, String> map = new HashMap<>(256);

        // An empty paraMap means no excluded numbers, and it makes getEntityDataSet build its own
        // id-mapping and entity-original DataSets. The locale comes from the request context
        // inside those helpers.
        Map<String, Object> paraMap = new HashMap<>(8);
        DataSet entDataSet = getEntityDataSet(paraMap);
        while (entDataSet.hasNext()) {
            Row row = entDataSet.next();
            String oriEntNum = row.getString("oriEntNum");
            String entName = row.getString("entName");
            map.put(oriEntNum, StringUtils.isEmpty(entName) ? oriEntNum : entName);
        }

        return map;
    }

    /**
     * 实体编码对应的显示名称(根据区域先后顺序) t_meta_formdesign对应实体+t_meta_mainentityinfo
     *
     * @param entityNumList
     * @param langStr
     * @return
     */
    public static Map<String, String> getEntityNameMap(List<String> entityNumList, String langStr) {
        // A null or empty list switches to the full map from getAllEntityNameMap. That map is
        // keyed by entity number, not by fid.
        if (CollectionUtils.isEmpty(entityNumList)) {
            return getAllEntityNameMap(langStr);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid, a.fname, a.flocaleid ");
        sb.append(" from t_meta_formdesign c ");
        sb.append(" inner join t_meta_mainentityinfo b on c.fentityid  = b.fdentityid ");
        sb.append(" inner join t_meta_mainentityinfo_l a on a.fid  = b.fid ");
        // Placeholders come first for the form numbers, then one for langStr after the fixed
        // 'zh_CN'. The params list is built in the same order, numbers first and langStr last.
        sb.append(" where c.fnumber in (").append(getPlaceholders(entityNumList.size())).append(")");
        sb.append(" and a.flocaleid in('zh_CN', ?)");
        // zh_CN rows are always fetched alongside the requested locale, so a Chinese name can
        // serve as the fallback.
        List<Object> params = new ArrayList<>(entityNumList);
        params.add(langStr);
        int size = entityNumList.size();
        List<Object[]> list = new ArrayList<>(size);
        DB.query(DBRoute.meta, sb.toString(), params.toArray(), new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                Object[] objArr = null;
                while (rs.next()) {
                    String fid = rs.getString("fid");
                    String flocaleid = rs.getString("flocaleid");
                    String fname = rs.getString("fname");
                    objArr = new Object[]{fid, flocaleid, fname};
                    list.add(objArr);
                }
                return null;
            }
        });
        // A fid may appear several times per locale when matched forms share one entity; the
        // first name seen is kept.
        Map<String, String> zhCNMap = list.stream().filter(x -> "zh_CN".equals(x[1])).collect(Collectors.toMap(x -> (String) x[0], x -> (String) x[2], (a, b) -> a));
        // When langStr is "zh_CN" both maps hold the same names.
        Map<String, String> langMap = list.stream().filter(x -> langStr.equals(x[1])).collect(Collectors.toMap(x -> (String) x[0], x -> (String) x[2], (a, b) -> a));

        // The result is keyed by the t_meta_mainentityinfo fid. It prefers the requested locale,
        // then zh_CN, then the literal "noName". For example, with langStr en_US, a fid with zh_CN
        // "A" and en_US "B" gives "B", and a fid with only zh_CN "A" gives "A".
        Map<String, String> map = new HashMap<>(list.size());
        for (Object[] obj : list) {
            String fid = (String) obj[0];
            // The list holds one row per fid and locale, and possibly more, so a fid already
            // resolved is skipped.
            String str = map.get(fid);
            if (StringUtils.isEmpty(str)) {
                String langName = langMap.get(fid);
                if (StringUtils.isNotEmpty(langName)) {
                    map.put(fid, langName);
                } else {
                    String zhName = zhCNMap.get(fid);
                    if (StringUtils.isNotEmpty(zhName)) {
                        map.put(fid, zhName);
                    } else {
                        map.put(fid, "noName");
                    }
                }
            }
        }
        return map;
    }

    /**
     * 实体的全部字段列表
     *
     * @param entityIdentity
     * @return [字段id, 字段名]
     */
    public static Map<String, Object> getAllFieldsMultiEnt(String entityIdentity) {

        MainEntityType met;
        try {
            // A metadata load failure is logged without the entity identity and gives an empty
            // map, which the caller's memo will retry.
            met = EntityMetadataCache.getDataEntityType(entityIdentity);
        } catch (Exception e) {
            log.error("FormHelper.getEntityFieldNameMultiEnt error, meta info maybe exception");
            return new HashMap<>(1);
        }

        try {
            // parseProperty yields maps with "field_id" and "field_name" entries. They are
            // flattened to id->name, and a repeated id keeps the last name.
            List<Map<String, String>> fieldInfoList = new ChoiceFieldPageCustomQuery().parseProperty(met);
            Map<String, Object> resultMap = new HashMap<>(fieldInfoList.size());
            for (Map<String, String> map : fieldInfoList) {
                resultMap.put(map.get("field_id"), map.get("field_name"));
            }
            return resultMap;
        } catch (Exception e) {
            log.error("FormHelper.getAllFieldsMultiEnt error, entityIdentity:{}", entityIdentity, e);
            return new HashMap<>(1);
        }
    }

    /**
     * 实体字段对应的显示名称
     *
     * @param hasLoadMap
     * @param entityIdentity
     * @param fieldId
     * @return
     */
    public static String getEntityFieldNameMultiEnt(Map<String, Map<String, Object>> hasLoadMap, String entityIdentity, String fieldId) {
        // Same memo pattern as getEntityFieldName. The map is mutated and empty entries are
        // reloaded.
        Map<String, Object> allFieldsMap = hasLoadMap.get(entityIdentity);
        if (CollectionUtils.isEmpty(allFieldsMap)) {
            allFieldsMap = getAllFieldsMultiEnt(entityIdentity);
            hasLoadMap.put(entityIdentity, allFieldsMap);
        }
        // String.valueOf turns a missing field into the text "null", not a null reference.
        return String.valueOf(allFieldsMap.get(fieldId));
    }

    /**
     * 获取表单名
     *
     * @param formIdentity
     * @return
     */
    public static String getFormName(String formIdentity) {
        try {
            // A null or empty identity gets a localized placeholder label, and no lookup is made.
            if (StringUtils.isEmpty(formIdentity)) {
                return ResManager.loadKDString("空表单", "FormHelper_0", "bos-permission-cache");
            }

            // The identity is used as the id of a bos_objecttype record read through the business
            // data cache, loading only id and name. A missing record gives another localized
            // label.
            DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache(formIdentity, "bos_objecttype", "id,name");
            if (null == app) {
                return ResManager.loadKDString("表单名不存在", "FormHelper_1", "bos-permission-cache");
            }
            return app.getLocaleString("name").getLocaleValue();
        } catch (Exception e) {
            log.error("FormHelper.getFormName, 获取表单名 异常!", e);
            return "";
        }
    }

    /**
     * Converts the given primary-key values to Long when the entity's primary key is a LongProp,
     * going through String.valueOf and then Long.valueOf, so "100" and 100 both become 100L. Other
     * key types get the set back as it is. A non-numeric value or a metadata failure lands in the
     * catch, which also returns the original set.
     */
    public static Object getEntPriKeyV(String entityNum, Set<Object> priKeyVSet) {
        try {
            MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
            ISimpleProperty primaryKey = met.getPrimaryKey();
            if (!(primaryKey instanceof LongProp)) {
                return priKeyVSet;
            }
            return priKeyVSet.stream().map(x -> Long.valueOf(String.valueOf(x))).collect(Collectors.toSet());
        } catch (Exception e) {
            log.error("FormHelper.getEntPriKeyV, 获取某个表单主键类型对应的值, 异常!", e);
            return priKeyVSet;
        }
    }

    /**
     * 该字段是否为基础资料
     *
     * @param entityNum
     * @param fieldkey
     * @return
     */
    public static boolean isBaseData(String entityNum, String fieldkey) {
        // Returns true only when the field exists and is a BasedataProp. A field that is not found
        // gives null, which fails the instanceof check, so the result is false. Metadata errors
        // are logged and also give false.
        try {
            MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
            IDataEntityProperty grpreffieldProp = met.findProperty(fieldkey);
            if (!(grpreffieldProp instanceof BasedataProp)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            log.error("FormHelper.isBaseData, 获取某个表单主键类型对应的值, 异常!", e);
            return false;
        }
    }

    /**
     * 获取字段在modelcache中的字符串
     *
     * @param entityNum
     * @param fieldFlag
     * @return
     */
    public static String getFLFieldKey(String entityNum, String fieldFlag) {
        // There is no exception handling here, so metadata errors reach the caller.
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
        IDataEntityProperty grpreffieldProp = met.findProperty(fieldFlag);
        IDataEntityType parent = grpreffieldProp.getParent();
        // A field inside an entry is prefixed with the entry name, so field "qty" in entry
        // "billentry" becomes "billentry.qty". Header fields are returned unchanged.
        if (parent instanceof EntryType) {
            fieldFlag = parent.getName() + "." + fieldFlag;
        }
        return fieldFlag;
    }

    /**
     * [实体ID， 使用应用id集合]
     *
     * @return [实体ID， 使用应用id集合]
     */
    public static Map<String, Set<String>> getEntAppMap() {
        // Prefix for the algo DataSet keys below. It is built from PermItemHelper's class name.
        String algoKeyPrefix = PermItemHelper.class.getName() + ".getEntAppMap.";

        // The all-user app ids and their extension apps are combined into one IN expression
        // string. It is inlined into the DataSet filters below rather than bound as parameters.
        List<String> allUserAppIds = PermCommonUtil.getAllUserAppIds();
        List<String> allUserAppAndExtIds = PermCommonUtil.getExtAppByAppId(allUserAppIds);
        String allUserAppIdSqlStr = PermCommonUtil.getInSqlExprByStrParam(allUserAppAndExtIds);

        // App-form relations are split into rows of all-user apps and all other rows. copy() is
        // taken before the first filter so the same rows can feed both halves.
        DataSet appIdEntIdDS = DB.queryDataSet(PermItemHelper.class.getName(), DBRoute.meta,
                "SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform");
        DataSet appIdEntIdOnlyAllUserAppDS = appIdEntIdDS.copy().filter("burf_appid in (" + allUserAppIdSqlStr + ")");
        DataSet appIdEntIdNoAllUserAppDS = appIdEntIdDS.filter("burf_appid not in ( " + allUserAppIdSqlStr + ")");
        // Published app-entity relations are split the same way. Here the entity is given by
        // number, not id.
        DataSet entNumPublishAppIdDS = DB.queryDataSet(algoKeyPrefix + "bizObjAppDS", DBRoute.permission,
                "SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");
        DataSet entNumPubAppIdOnlyAllUserAppDS = entNumPublishAppIdDS.copy().filter("entapp_appid in (" + allUserAppIdSqlStr + ")");
        DataSet entNumPubAppIdNoAllUserAppDS = entNumPublishAppIdDS.filter("entapp_appid not in (" + allUserAppIdSqlStr + ")");
        // The entity numbers listed for all-user apps are turned into entity ids through
        // t_meta_entitydesign. The join on ent_num does this.
        DataSet allUserAppIdEntNumDS = DB.queryDataSet(algoKeyPrefix + "allUserAppEntDS", DBRoute.permission,
                "SELECT fappid entapp_appid, fentitynum entapp_entnum FROM t_perm_alluserappent");
        DataSet entityDesignDS = DB.queryDataSet(algoKeyPrefix + "entityDesignDS", DBRoute.meta,
                "select fid ent_id, fnumber ent_num from t_meta_entitydesign ");
        DataSet allUserAppIdEntIdDS = allUserAppIdEntNumDS.join(entityDesignDS.copy()).on("entapp_entnum", "ent_num")
                .select(new String[]{"entapp_appid", "ent_id"}).finish();

        // A form relation of an all-user app is kept only if its form id also appears in the
        // all-user app entity list.
        appIdEntIdOnlyAllUserAppDS = appIdEntIdOnlyAllUserAppDS.join(allUserAppIdEntIdDS.copy()).on("burf_formid", "ent_id")
                .select(new String[]{"burf_appid", "ent_id"}).finish();
        DataSet entIdPubAppIdOnlyAllUserAppDS = entNumPubAppIdOnlyAllUserAppDS.join(entityDesignDS.copy()).on("entapp_entnum", "ent_num")
                .select(new String[]{"entapp_appid", "ent_id"}).finish();
        // Published relations of other apps are converted from entity number to entity id and kept
        // without further filtering.
        DataSet entIdPubAppIdNoAllUserAppDS = entNumPubAppIdNoAllUserAppDS.join(entityDesignDS).on("entapp_entnum", "ent_num")
                .select(new String[]{"entapp_appid", "ent_id"}).finish();
        // A published relation of an all-user app survives only when the same app and entity pair
        // is in the all-user app entity list. Both columns take part in the join.
        entIdPubAppIdOnlyAllUserAppDS = entIdPubAppIdOnlyAllUserAppDS.join(allUserAppIdEntIdDS).on("ent_id", "ent_id")
                .on("entapp_appid", "entapp_appid")
                .select(new String[]{"entapp_appid", "ent_id"})
                .finish();
        // The four relation sets are merged. The later join and reads refer to the merged columns
        // by the first set's names, burf_appid and burf_formid.
        DataSet appEntDS = appIdEntIdNoAllUserAppDS
                .union(entIdPubAppIdNoAllUserAppDS)
                .union(appIdEntIdOnlyAllUserAppDS)
                .union(entIdPubAppIdOnlyAllUserAppDS);

        // Distinct entity ids that have function permission rows. The join keeps only app-entity
        // pairs whose entity has such rows.
        DataSet funcPermDS = DB.queryDataSet(algoKeyPrefix + "funcPermDS", DBRoute.permission,
                "select distinct funcperm.FDENTITYTYPEID funcperm_entid from t_perm_functionperm funcperm ");
        DataSet dataSet = appEntDS.join(funcPermDS).on("burf_formid", "funcperm_entid")
                .select(new String[]{"burf_appid"}, new String[]{"funcperm_entid"})
                .finish();
        Map<String, Set<String>> map = new HashMap<>(8);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String appId = row.getString("burf_appid");
            String entId = row.getString("funcperm_entid");
            // The result is keyed by entity id, and the value holds every app id related to it.
            // Duplicate pairs collapse in the set.
            map.computeIfAbsent(entId, k -> new HashSet<>(8)).add(appId);
        }
        return map;
    }

    /**
     * 获取所有实体的设计信息
     *
     * @param paraMap
     * @return
     */
    public static Map<String, Map<String, Object>> getEntDesignInfo(Map<String, Object> paraMap) {
        // Keyed by original entity id. When several rows share an id, the last row's info map
        // replaces the earlier ones. The name falls back to the number when empty.
        Map<String, Map<String, Object>> map = new HashMap<>(256);
        Map<String, Object> infoMap = null;
        DataSet entDataSet = getEntityDataSet(paraMap);
        while (entDataSet.hasNext()) {
            Row row = entDataSet.next();

            String oriEntId = row.getString("oriEntId");
            String oriEntNum = row.getString("oriEntNum");
            String entName = row.getString("entName");
            // EntityType类型的MetaModelType类型，直接使用即可
            String modeltype = row.getString("modeltype");

            infoMap = new HashMap<>();
            infoMap.put("id", oriEntId);
            infoMap.put("number", oriEntNum);
            infoMap.put("name", StringUtils.isEmpty(entName) ? oriEntNum : entName);
            infoMap.put("modeltype", modeltype);
            map.put(oriEntId, infoMap);
        }

        return map;
    }


    /**
     * 获取所有实体的设计信息
     *
     * @param paraMap
     * @return, 以实体编码为key
     */
    public static Map<String, Map<String, Object>> getEntDesignInfoWithNumKey(Map<String, Object> paraMap) {
        // Same rows and fields as getEntDesignInfo, but keyed by the original entity number. A
        // later row with the same number wins.
        Map<String, Map<String, Object>> map = new HashMap<>(256);
        Map<String, Object> infoMap = null;
        DataSet entDataSet = getEntityDataSet(paraMap);
        while (entDataSet.hasNext()) {
            Row row = entDataSet.next();

            String oriEntId = row.getString("oriEntId");
            String oriEntNum = row.getString("oriEntNum");
            String entName = row.getString("entName");
            // EntityType类型的MetaModelType类型，直接使用即可
            String modeltype = row.getString("modeltype");

            infoMap = new HashMap<>();
            infoMap.put("id", oriEntId);
            infoMap.put("number", oriEntNum);
            infoMap.put("name", StringUtils.isEmpty(entName) ? oriEntNum : entName);
            infoMap.put("modeltype", modeltype);
            map.put(oriEntNum, infoMap);
        }

        return map;
    }

    /**
     * @param entityNumList
     * @return fid, 表单标识-appId; appid需要解析二开和标准出来的; t_meta_mainentityinfo有表单标识和appid
     */
    @Deprecated
    public static Map<String, String> getAppIdByFormNum(List<String> entityNumList) {
        // Wraps the map-based overload. It fills paraMap with the list and with an
        // extension-to-original app map for all apps; the empty set asks AppHelper for all of
        // them.
        Map<String, Object> paraMap = new HashMap<>(8);
        paraMap.put("entityNumList", entityNumList);
        // [子实体appId, 原始appId]
        Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
        paraMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
        return getAppIdByFormNum(paraMap);
    }

    /**
     * 结果缓存在本地缓存中
     *
     * @param paraMap
     * @return fid, 表单标识-appId; appid需要解析二开和标准出来的; t_meta_mainentityinfo有表单标识和appid
     */
    public static Map<String, String> getAppIdByFormNum(Map<String, Object> paraMap) {
        try {
            // Fast path without locking: any cached value is returned as is, whatever paraMap
            // holds.
            Object localCacheV = PermLocalCacheUtil.getLocalCacheByKey("BS_PERM_LOCALCACHEKEY_GETAPPIDBYFORMNUM");
            if (null != localCacheV) {
                return (Map<String, String>) localCacheV;
            }

            synchronized (getAppIdByFormNum_objectLock) {
                // The cache is read again under the lock, because another thread may have filled
                // it between the first check and acquiring the monitor.
                localCacheV = PermLocalCacheUtil.getLocalCacheByKey("BS_PERM_LOCALCACHEKEY_GETAPPIDBYFORMNUM");
                if (null == localCacheV) {

                    Map<String, String> resultMap = getAppIdByFormNumPrivate(paraMap);
                    // The map built from the first caller's paraMap is cached for every caller
                    // until it expires. It is stored with a random value between 3600 and 86400
                    // from NumberUtil and the value 100000.
                    PermLocalCacheUtil.putLocalCache("BS_PERM_LOCALCACHEKEY_GETAPPIDBYFORMNUM"
                            , NumberUtil.getRandomNum(3600, 86400), 100000, resultMap);
                    return resultMap;
                }
                return (Map<String, String>) localCacheV;
            }
        } catch (Exception e) {
            // On any exception, including failures of the cache itself, the map is rebuilt outside
            // the lock and the cache entry is written again. If that rebuild fails too, its
            // exception propagates.
            log.error("FormHelper.getAppIdByFormNum error.", e);
            Map<String, String> resultMap = getAppIdByFormNumPrivate(paraMap);
            PermLocalCacheUtil.putLocalCache("BS_PERM_LOCALCACHEKEY_GETAPPIDBYFORMNUM"
                    , NumberUtil.getRandomNum(3600, 86400), 100000, resultMap);
            return resultMap;
        }
    }

    /**
     * @param paraMap
     * @return fid, 表单标识-appId; appid需要解析二开和标准出来的; t_meta_mainentityinfo有表单标识和appid
     */
    private static Map<String, String> getAppIdByFormNumPrivate(Map<String, Object> paraMap) {
        Map<String, String> resultMap = new HashMap<>(8);
        StringBuilder sb = new StringBuilder();
        sb.append("select fid, fbizappid from t_meta_mainentityinfo");

        // try-with-resources closes the DataSet when reading ends. distinct() removes duplicate
        // (fid, fbizappid) rows.
        try (DataSet ds = DB.queryDataSet("FormHelper.getAppIdByFormNumPrivate", DBRoute.meta, sb.toString()).distinct()) {
            // A null paraMap is replaced locally, so the extension map computed below is not kept
            // for the caller.
            if (null == paraMap) {
                paraMap = new HashMap<>(8);
            }
            Object extAppOrgnlAppMapObj = paraMap.get("extAppOrgnlAppMap");

            // When missing, the extension-to-original app map is computed and written into the
            // caller's paraMap, so later uses of that map find it.
            if (null == extAppOrgnlAppMapObj) {
                paraMap.put("extAppOrgnlAppMap", AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1)));
            }
            Map<String, String> extAppOrgnlAppMap = (Map<String, String>) paraMap.get("extAppOrgnlAppMap");

            while (ds.hasNext()) {
                Row row = ds.next();
                // Each entity id is mapped to the original app of its fbizappid. An app id absent
                // from the extension map stores null, and a repeated fid keeps the last row.
                resultMap.put(row.getString("fid"), extAppOrgnlAppMap.get(row.getString("fbizappid")));
            }
            return resultMap;
        } catch (Exception e) {
            // Every failure is wrapped in a RuntimeException. In getAppIdByFormNum this reaches
            // the outer catch, which calls this method again.
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取表单实体编码
     *
     * @param formNumList
     * @return key:表单编码， value:实体编码
     */
    public static Map<String, String> getEntityNumByFormNum(List<String> formNumList) {
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fnumber, b.fid");
        sb.append(" from t_meta_formdesign a");
        // The left join keeps forms without a matching entity info row. Their fid is null, and
        // below the form number stands in for the entity.
        sb.append(" left join t_meta_mainentityinfo b on a.fentityid = b.fdentityid");
        Object[] params = null;
        // A null or empty list adds no WHERE clause and leaves params null, so every form is
        // mapped.
        if (!CollectionUtils.isEmpty(formNumList)) {
            sb.append(" where a.fnumber in(").append(getPlaceholders(formNumList.size())).append(")");
            params = formNumList.toArray();
        }
        return DB.query(DBRoute.meta, sb.toString(), params, new ResultSetHandler<Map<String, String>>() {
            @Override
            public Map<String, String> handle(ResultSet rs) throws Exception {
                Map<String, String> resultMap = new HashMap<>(256);
                while (rs.next()) {
                    String formNum = rs.getString("fnumber");
                    String entNum = rs.getString("fid");
                    // For example, form "f1" joined to fid "e1" gives f1->e1, and an unmatched
                    // form "f2" gives f2->f2. When a form number repeats, the last row wins.
                    resultMap.put(formNum, StringUtils.isEmpty(entNum) ? formNum : entNum);
                }
                return resultMap;
            }
        });
    }

    /**
     * 从缓存中获取实体名，不需要实时从db中获取
     *
     * @return
     */
    public static Map<String, String> getAllEntNumAndNameRuntimeMap() {
        Map<String, String> allEntNumAndNameMap = new HashMap<>(8);

        //从缓存中取，包括所有的标准或二开实体
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("bos_entityobject", "name", null);
        for (Map.Entry<Object, DynamicObject> entry : loadFromCache.entrySet()) {
            String entNum = (String) entry.getKey();
            DynamicObject dObj = entry.getValue();
            // Null cached objects are skipped, so such numbers are absent from the map.
            if (dObj == null) {
                continue;
            }
            String entName = dObj.getString("name");
            allEntNumAndNameMap.put(entNum, entName);
        }
        return allEntNumAndNameMap;
    }

    /**
     * 获取表单名 runtime
     *
     * @param formNum
     * @return
     */
    public static String getRuntimeFormName(String formNum) {
        String name = "";
        try {
            // The name takes two lookups: the form's config gives its entity type id, and that
            // id's own form config gives the caption.
            String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();

            name = FormMetadataCache.getFormConfig(entityNum).getCaption().getLocaleValue();
        } catch (Exception e) {
            // Any failure, for example a missing config for either id, is logged and falls back to
            // returning formNum itself.
            log.error("FormHelper.getRuntimeFormName error, formNum:{}", formNum, e);
            name = formNum;
        }

        return name;
    }

    /**
     * 原始实体编码与实体(t_meta_entitydesign t_meta_entitydesign_l)
     *
     * @param paraMap 预留
     * @return
     */
    public static DataSet getEntOriDS(Map<String, Object> paraMap) {
        // Builds a DataSet of [oriEntId, oriEntNum, entName] from the rows of getEntOriObjList.
        // paraMap is not passed on.
        List<Object[]> list = getEntOriObjList(null);
        return getEntOriDSPrivate(list);
    }

    /**
     * The field order must match the Object[] layout built in getEntOriObjList: original id,
     * original number, name.
     */
    private static DataSet getEntOriDSPrivate(List<Object[]> list) {
        Algo algo = Algo.create("FormHelper.getEntOriDSPrivate.algo");
        List<Field> permFields = new ArrayList<>(16);
        permFields.add(new Field("oriEntId", DataType.StringType));
        permFields.add(new Field("oriEntNum", DataType.StringType));
        permFields.add(new Field("entName", DataType.StringType));
        RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        for (Object[] objArr : list) {
            builder.append(objArr);
        }
        return builder.build();
    }

    private static List<Object[]> getEntOriObjList(Map<String, Object> paraMap) {
        Map<String, String> oriEntIdNumMap = new HashMap<>(100);
        Map<String, String> oriEntIdNameMap = new HashMap<>(100);
        // The locale for both name queries comes from the current request context.
        String langStr = RequestContext.get().getLang().name();
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid, a.fmasterid, a.fnumber, b.fname ");
        sb.append(" from t_meta_entitydesign a ");
        sb.append(" left join t_meta_entitydesign_l b on a.fid = b.fid and b.flocaleid = ? ");
        // The ordering decides which row first sets an original's number. Only the first non-empty
        // number per original is kept, while the design name is overwritten by every row, so the
        // last row's name wins.
        sb.append(" order by a.finheritpath, a.fcreatedate ");
        DB.query(DBRoute.meta, sb.toString(), new Object[]{langStr}, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    String id = rs.getString(1);// fid
                    String masterId = rs.getString(2);// fmasterid
                    String number = rs.getString(3);// fnumber
                    String name = rs.getString(4);
                    // A missing localized design name falls back to the entity number.
                    name = StringUtils.isEmpty(name) ? number : name;
                    String oriEntId = "";
                    if (StringUtils.isEmpty(masterId)) {
                        oriEntId = id;
                    } else {
                        oriEntId = masterId;
                    }
                    String oriNum = oriEntIdNumMap.get(oriEntId);
                    if (StringUtils.isEmpty(oriNum)) {
                        oriEntIdNumMap.put(oriEntId, number);// 原始实体编码
                    }
                    oriEntIdNameMap.put(oriEntId, name);
                }
                return null;
            }
        });
        sb.setLength(0);

        // Second query: localized runtime names of non-template BaseFormModel, BillFormModel and
        // LogBillFormModel entities, keyed by t_meta_mainentityinfo fid.
        Map<String, String> oriEntNumRuntimeNameMap = new HashMap<>(100);
        sb.append("SELECT a.fid, b.fname ");
        sb.append(" from t_meta_mainentityinfo a ");
        sb.append(" INNER JOIN t_meta_mainentityinfo_l b on (a.fid = b.fid and b.flocaleid = ?) ");
        sb.append(" where a.fistemplate = '0' ");
        sb.append(" and a.fmodeltype in ('BaseFormModel', 'BillFormModel','LogBillFormModel') ");
        DB.query(DBRoute.meta, sb.toString(), new Object[]{langStr}, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    String entNum = rs.getString("fid");
                    String runtimeEntName = rs.getString("fname");
                    oriEntNumRuntimeNameMap.put(entNum, runtimeEntName);
                }
                return null;
            }
        });

        List<Object[]> list = new ArrayList<>(oriEntIdNumMap.size());
        for (Map.Entry<String, String> oriEntIdNum : oriEntIdNumMap.entrySet()) {
            String oriEntId = oriEntIdNum.getKey();
            String num = oriEntIdNum.getValue();
            // The runtime name is looked up by the original number and wins over the design name.
            // For example, original O1 with number "bd_x", design name "X" and runtime name "X2"
            // gives the row {O1, bd_x, X2}.
            String runtimeName = oriEntNumRuntimeNameMap.get(num);
            String designName = oriEntIdNameMap.get(oriEntId);
            list.add(new Object[]{oriEntId, num, StringUtils.isEmpty(runtimeName) ? designName : runtimeName});
        }
        return list;
    }

    /**
     * 实体(t_meta_entitydesign t_meta_entitydesign_l) = [modeltype, oriEntId, oriEntNum, entName]
     *
     * @param paraMap 参数表
     * @return
     */
    private static DataSet getEntityDataSet(Map<String, Object> paraMap) {
        // A null paraMap is allowed. It is replaced with an empty map, so nothing is excluded and
        // both join inputs are built fresh.
        paraMap = null == paraMap ? new HashMap<>(1) : paraMap;
        // 不考虑编码在这些实体内的
        Set<String> entNumNotInSet = null == paraMap.get("entNumNotInSet") ? new HashSet<>(1) : (Set<String>) paraMap.get("entNumNotInSet");
        boolean entNumNotInSetIsNotEmpty = null != entNumNotInSet && !entNumNotInSet.isEmpty();

        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid entId, a.fmodeltype modeltype ");
        sb.append(" from t_meta_entitydesign a");
        // The inner join needs a localized row in the current language, so entities without one
        // drop out. Template entities and ReportQueryListModel entities are excluded in the WHERE
        // clause.
        sb.append(" inner join t_meta_entitydesign_l aL on a.fid = aL.fid and aL.flocaleid  = ? ");
        sb.append(" where a.fistemplate = '0' and a.fmodeltype <> 'ReportQueryListModel' ");

        String langStr = RequestContext.get().getLang().name();
        // The parameter order matches the SQL: the language first, then the excluded numbers.
        List<Object> params = new ArrayList<>(8);
        params.add(langStr);
        if (entNumNotInSetIsNotEmpty) {
            sb.append(" and a.fnumber not in (").append(getPlaceholders(entNumNotInSet.size())).append(")");
            params.addAll(entNumNotInSet);
        }

        DataSet entDesignDS = DB.queryDataSet(FormHelper.class.getName() + ".getEntityDataSet", DBRoute.meta, sb.toString(), params.toArray());

        Object entIdOriMapDataSetObj = paraMap.get("entIdOriMapDataSet");
        // When the caller supplied the id-mapping DataSet, a copy is joined so the stored one
        // stays readable for later users such as queryBizUnitRelFormDataSet.
        DataSet entIdOriMapDataSet = null == entIdOriMapDataSetObj ? getFormIdOriMapDataSet(paraMap) : ((DataSet) entIdOriMapDataSetObj).copy();

        // Each entity id is replaced by its original id. distinct() collapses extensions that
        // share an original and a model type.
        entDesignDS = entDesignDS.join(entIdOriMapDataSet).on("entId", "entId")
                .select(new String[]{"modeltype"}, new String[]{"oriEntId"})
                .finish().distinct();

        Object entOriDSObj = paraMap.get("entOriDS");
        DataSet entOriDS = null == entOriDSObj ? getEntOriDS(paraMap) : ((DataSet) entOriDSObj).copy();

        // The number and name of the original are attached from entOriDS. The result columns are
        // modeltype, oriEntId, oriEntNum and entName.
        entDesignDS = entDesignDS.join(entOriDS).on("oriEntId", "oriEntId")
                .select(new String[]{"modeltype"}, new String[]{"oriEntId", "oriEntNum", "entName"})
                .finish().distinct();
        return entDesignDS;
    }

    /**
     * [appId, 实体编码]
     *
     * @param paraMap 参数表
     * @return [appId, 实体编码]
     */
    private static DataSet getPermBizObjAppDataSet(Map<String, Object> paraMap) {
        paraMap = null == paraMap ? new HashMap<>(1) : paraMap;
        // 不考虑编码在这些实体内的
        Set<String> entNumNotInSet = null == paraMap.get("entNumNotInSet") ? new HashSet<>(1) : (Set<String>) paraMap.get("entNumNotInSet");
        boolean entNumNotInSetIsNotEmpty = null != entNumNotInSet && !entNumNotInSet.isEmpty();

        StringBuilder sb = new StringBuilder();
        // Reads published app-entity pairs from the basedata route. fbizobjid holds the entity
        // number, which is why the exclusion set applies to it.
        sb.append("select fbizappid, fbizobjid from t_perm_bizobjapp where 1=1 ");
        Object[] params = new Object[0];
        if (entNumNotInSetIsNotEmpty) {
            sb.append(" and fbizobjid not in (").append(getPlaceholders(entNumNotInSet.size())).append(")");
            params = entNumNotInSet.toArray();
        }
        return DB.queryDataSet(FormHelper.class.getName() + ".getPermBizObjAppDataSet", DBRoute.basedata, sb.toString(), params);
    }

    /**
     * 实体、应用关系(含二开) [所属应用Id, 实体Id]
     *
     * @param paraMap 参数表
     * @return
     */
    private static DataSet queryBizUnitRelFormDataSet(Map<String, Object> paraMap) {
        StringBuilder sb = new StringBuilder();
        // paraMap is read without a null check here, so callers must pass a map. getEntDataSet
        // always does.
        sb.append("select a.fbizappid , a.fformid from t_meta_bizunitrelform a");

        DataSet bizunitrelformDS = DB.queryDataSet(FormHelper.class.getName() + ".queryBizUnitRelForm", DBRoute.meta, sb.toString()).distinct();

        Object appIdOriMapDataSetObj = paraMap.get("appIdOriMapDataSet");
        // Precomputed mappings in paraMap are copied so they can still be read elsewhere.
        // Otherwise the mappings are built fresh.
        DataSet appIdOriMapDataSet = null == appIdOriMapDataSetObj ? AppHelper.getAppIdOriMapDataSet(paraMap) : ((DataSet) appIdOriMapDataSetObj).copy();

        Object entIdOriMapDataSetObj = paraMap.get("entIdOriMapDataSet");
        DataSet entIdOriMapDataSet = null == entIdOriMapDataSetObj ? getFormIdOriMapDataSet(paraMap) : ((DataSet) entIdOriMapDataSetObj).copy();

        // The relation's app id is translated to its original app id through the appId/oriAppId
        // mapping.
        bizunitrelformDS = bizunitrelformDS.join(appIdOriMapDataSet)
                .on("fbizappid", "appId")
                .select(new String[]{"fformid"}, new String[]{"oriAppId"})
                .finish().distinct();

        // The form id is translated to the original entity id. The result is [oriAppId, oriEntId]
        // without duplicates.
        bizunitrelformDS = bizunitrelformDS.join(entIdOriMapDataSet)
                .on("fformid", "entId")
                .select(new String[]{"oriAppId"}, new String[]{"oriEntId"})
                .finish().distinct();
        return bizunitrelformDS;
    }

    /**
     * 实体id与原实体id的对应关系
     * t_meta_entitydesign
     *
     * @param paraMap 参数表
     * @return
     */
    public static DataSet getFormIdOriMapDataSet(Map<String, Object> paraMap) {
        // Start time for the elapsed-time log line written before returning.
        long start = System.currentTimeMillis();
        paraMap = null == paraMap ? new HashMap<>(1) : paraMap;
        // 不考虑编码在这些实体内的
        Set<String> entNumNotInSet = null == paraMap.get("entNumNotInSet") ? new HashSet<>(1) : (Set<String>) paraMap.get("entNumNotInSet");
        boolean entNumNotInSetIsNotEmpty = null != entNumNotInSet && !entNumNotInSet.isEmpty();

        StringBuilder sb = new StringBuilder();
        sb.append("select fid, fmasterid from t_meta_entitydesign where 1=1");

        Object[] params = new Object[0];
        // Excluded entity numbers are filtered in SQL. An empty set leaves params as an empty
        // array and the query unfiltered.
        if (entNumNotInSetIsNotEmpty) {
            sb.append(" and fnumber not in (").append(getPlaceholders(entNumNotInSet.size())).append(")");
            params = entNumNotInSet.toArray();
        }
        DataSet ds = DB.queryDataSet(FormHelper.class.getName(), DBRoute.meta, sb.toString(), params);

        Algo algo = Algo.create("FormHelper.getFormIdOriMapDataSet");
        List<Field> permFields = new ArrayList<>(2);
        permFields.add(new Field("entId", DataType.StringType));
        permFields.add(new Field("oriEntId", DataType.StringType));
        RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
        DataSetBuilder builder1 = algo.createDataSetBuilder(rowMeta);
        while (ds.hasNext()) {
            Row row = ds.next();
            String entId = row.getString("fid");
            String fmasterid = row.getString("fmasterid");
            // An empty or single-space fmasterid is treated as no master, so the entity maps to
            // itself. For example, (E2, " ") gives (E2, E2) and (E3, E1) gives (E3, E1).
            builder1.append(new Object[]{entId, (StringUtils.isEmpty(fmasterid) || " ".equals(fmasterid)) ? entId : fmasterid});
        }
        log.info("\n{}-耗时，{}ms", "getFormIdOriMapDataSet", System.currentTimeMillis() - start);
        return builder1.build();
    }

    /**
     * 实体 + 应用
     *
     * @param paraMap
     * @return [appId, 实体id, 实体编码, 实体name]
     */
    public static DataSet getEntDataSet(Map<String, Object> paraMap) {

        // 应用id与原应用id的对应关系
        DataSet appIdOriMapDataSet = AppHelper.getAppIdOriMapDataSet(paraMap);
        // paraMap must be non-null and mutable. The three precomputed DataSets are stored before
        // getEntityDataSet and queryBizUnitRelFormDataSet run, because those helpers look for them
        // under these keys and otherwise query again.
        paraMap.put("appIdOriMapDataSet", appIdOriMapDataSet);

        // 实体id与原实体id的对应关系
        DataSet entIdOriMapDataSet = getFormIdOriMapDataSet(paraMap);
        paraMap.put("entIdOriMapDataSet", entIdOriMapDataSet);

        DataSet entOriDS = getEntOriDS(paraMap);
        // Storing entOriDS lets getEntityDataSet copy it instead of running both name queries a
        // second time.
        paraMap.put("entOriDS", entOriDS);

        //  实体(t_meta_entitydesign t_meta_entitydesign_l)
        DataSet entDataSet = getEntityDataSet(paraMap);

        // 实体、应用关系(含二开) [所属应用Id, 实体Id]
        DataSet bizUnitFormDataSet = queryBizUnitRelFormDataSet(paraMap);

        // 实体、应用关系筛选出实体 [oriAppId, oriEntId, oriEntNum, entName]
        DataSet oriAppEntDataSet = bizUnitFormDataSet.join(entDataSet.copy())
                .on("oriEntId", "oriEntId")
                .select(new String[]{"oriAppId", "oriEntId", "oriEntNum", "entName"})
                .finish().distinct();

        // [appId, 实体编码]
        DataSet permBizObjAppDataSet = getPermBizObjAppDataSet(paraMap);

        // [appId, oriEntId, oriEntNum, entName]
        DataSet publishAppEntDataSet = permBizObjAppDataSet.join(entDataSet)
                .on("fbizobjid", "oriEntNum")
                .select(new String[]{"fbizappid"}, new String[]{"oriEntId", "oriEntNum", "entName"})
                .finish().distinct();

        // Two routes are merged: relations through t_meta_bizunitrelform with original app ids,
        // and published relations from t_perm_bizobjapp matched by entity number. entDataSet is
        // copied for the first join because it is read again by the second. distinct() removes
        // pairs found by both routes.
        return oriAppEntDataSet.union(publishAppEntDataSet).distinct();
    }

    /**
     * 实体编码和实体ModelType的映射关系
     *
     * @param entNumSet
     * @return
     */
    public static Map<String, String> getEntNumModelTypeMap(Set<String> entNumSet) {
        StringBuilder sb = new StringBuilder();
        sb.append("select fnumber, fmodeltype");
        sb.append(" from t_meta_formdesign ");
        Object[] params = null;
        // A null or empty set drops the WHERE clause and leaves params null, so every form's model
        // type is returned, keyed by form number.
        if (!CollectionUtils.isEmpty(entNumSet)) {
            sb.append(" where fnumber in(").append(getPlaceholders(entNumSet.size())).append(")");
            params = entNumSet.toArray();
        }
        return DB.query(DBRoute.meta, sb.toString(), params, new ResultSetHandler<Map<String, String>>() {
            @Override
            public Map<String, String> handle(ResultSet rs) throws Exception {
                Map<String, String> resultMap = new HashMap<>(256);
                while (rs.next()) {
                    String formNum = rs.getString("fnumber");
                    String fmodeltype = rs.getString("fmodeltype");
                    resultMap.put(formNum, fmodeltype);
                }
                return resultMap;
            }
        });
    }

    /**
     * 所有表单的ModelType集合
     *
     * @return
     */
    public static Set<String> getDistinctModelTypeSet() {
        StringBuilder sb = new StringBuilder();
        sb.append("select distinct fmodeltype");
        sb.append(" from t_meta_formdesign ");
        return DB.query(DBRoute.meta, sb.toString(), null, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> resultSet = new HashSet<>(8);
                while (rs.next()) {
                    String fmodeltype = rs.getString("fmodeltype");
                    // Null or empty model types are skipped, so the set holds only non-empty
                    // values.
                    if (StringUtils.isEmpty(fmodeltype)) {
                        continue;
                    }
                    resultSet.add(fmodeltype);
                }
                return resultSet;
            }
        });
    }

    /**
     * [实体编码, [字段类型, [字段名]]]
     *
     * @param entityNumSet
     * @return
     */
    public static Map<String, Map<String, Set<String>>> getEntityItemClassFieldMap(Set<String> entityNumSet) {
        Map<String, Map<String, Set<String>>> map = new HashMap<>(8);
        try {
            // A null or empty input returns the empty result map at once.
            if (null == entityNumSet || entityNumSet.isEmpty()) {
                return map;
            }

            Map<String, Set<String>> innerMap = null;
            for (String entNum : entityNumSet) {
                innerMap = new HashMap<>(8);
                // The inner map is registered before any lookup, so every requested number appears
                // in the result. Numbers whose metadata cannot be found keep an empty inner map.
                map.put(entNum, innerMap);
                String idByNumber = MetadataDao.getIdByNumber(entNum, MetaCategory.Entity);
                if (StringUtils.isEmpty(idByNumber)) {
                    continue;
                }
                // The entity's id is resolved from its number, and then its runtime metadata is
                // read. Either step coming back empty skips the entity.
                AbstractMetadata abstractMetadata = MetadataDao.readRuntimeMeta(idByNumber, MetaCategory.Entity);
                if (null == abstractMetadata) {
                    continue;
                }
                EntityMetadata entityMetadata = (EntityMetadata) abstractMetadata;
                if (null == entityMetadata) {
                    continue;
                }
                List<Entity<?, ?>> entitys = entityMetadata.getEntitys();
                if (null == entitys || entitys.isEmpty()) {
                    continue;
                }
                for (Entity<?, ?> entity : entitys) {
                    List<EntityItem<?>> items = entity.getItems();
                    if (CollectionUtils.isEmpty(items)) {
                        continue;
                    }
                    for (EntityItem<?> item : items) {
                        // Entry containers themselves are skipped. Only non-entry items with a
                        // non-empty key are recorded.
                        if (item instanceof EntryEntity) {
                            continue;
                        }
                        String key = item.getKey();
                        if (StringUtils.isEmpty(key)) {
                            continue;
                        }
                        Class<? extends EntityItem> aClass = item.getClass();
                        if (null == aClass || StringUtils.isEmpty(aClass.getName())) {
                            continue;
                        }

                        // Keys are grouped by the item's fully qualified class name. For example,
                        // two items of one class with keys "a" and "b" give {className: {a, b}}.
                        innerMap.computeIfAbsent(aClass.getName(), k -> new HashSet<>(8)).add(key);
                    }
                }
            }
        } catch (Exception e) {
            // An exception stops the loop. Entities processed before it stay in the map, so a
            // partial result is returned.
            log.error("FormHelper.getEntityItemClassFieldMap error", e);
        }
        return map;
    }

    /**
     * [实体编码，实体对象]
     *
     * @param entNumSet
     * @return [实体编码，实体对象]
     */
    public static Map<String, kd.bos.permission.model.perm.Entity> getEntityInfoMap(Set<String> entNumSet) {
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid, a.fnumber, b.fname");
        sb.append(" from t_meta_entitydesign a ");
        // The inner join needs a localized name row in the request language, so entities without
        // one are missing from the result.
        sb.append(" inner join t_meta_entitydesign_l b on a.fid = b.fid and b.flocaleid = ? ");
        sb.append(" where 1=1 ");
        List<Object> params = new ArrayList<>(8);
        // The language parameter comes first to match the SQL. The optional entity numbers follow.
        params.add(RequestContext.get().getLang().name());
        if (!CollectionUtils.isEmpty(entNumSet)) {
            sb.append(" and a.fnumber in(").append(getPlaceholders(entNumSet.size())).append(")");
            params.addAll(entNumSet);
        }
        return DB.query(DBRoute.meta, sb.toString(), params.toArray(), new ResultSetHandler<Map<String, kd.bos.permission.model.perm.Entity>>() {
            @Override
            public Map<String, kd.bos.permission.model.perm.Entity> handle(ResultSet rs) throws Exception {
                Map<String, kd.bos.permission.model.perm.Entity> resultMap = new HashMap<>(8);
                kd.bos.permission.model.perm.Entity entity = null;
                while (rs.next()) {
                    String fid = rs.getString("fid");
                    String fnumber = rs.getString("fnumber");
                    String fname = rs.getString("fname");

                    entity = new kd.bos.permission.model.perm.Entity();
                    entity.setEntityId(fid);
                    entity.setEntityNumber(fnumber);
                    entity.setEntityName(fname);
                    // Keyed by entity number. If numbers repeat, the last row's Entity replaces
                    // the earlier one.
                    resultMap.put(fnumber, entity);
                }
                return resultMap;
            }
        });
    }

    /**
     * 获取继承自该实体的子实体
     *
     * @param orlEntityNum
     * @param containOrl   是否包括该实体自己
     * @return
     */
    public static List<String> getInheritedEntity(String orlEntityNum, boolean containOrl) {
        List<String> result = new ArrayList<>(10);
        if (StringUtils.isEmpty(orlEntityNum)) {
            return result;
        }
        // When requested, the entity's own number comes first in the list, ahead of its children.
        if (containOrl) {
            result.add(orlEntityNum);
        }
        StringBuilder sb = new StringBuilder();
        // Only direct children are found: entities whose fparentid is the fid of the given number.
        // Grandchildren are not included.
        sb.append("select fnumber from t_meta_entitydesign ");
        sb.append(" where fparentid in(");
        sb.append("     select fid from t_meta_entitydesign where fnumber = ? ");
        sb.append(" ) ");
        result.addAll((Collection<String>) DB.query(DBRoute.meta, sb.toString(), new Object[]{orlEntityNum}, rs -> {
            List<String> res = new ArrayList<>(10);
            while (rs.next()) {
                res.add(rs.getString("fnumber"));
            }
            return res;
        }));
        return result;
    }

    /**
     * Builds a comma-joined list of "?" markers, for example size 3 gives "?,?,?" and size 0 gives
     * "". Callers check that the collection is not empty before appending an IN clause.
     */
    private static String getPlaceholders(int size) {
        return String.join(",", Collections.nCopies(size, "?"));
    }
}
