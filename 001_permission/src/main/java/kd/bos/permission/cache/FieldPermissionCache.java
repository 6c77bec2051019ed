/*
 * Computes and caches field-level permission rules, the fields a user may not read or write on an
 * entity in a business app. One CacheMrg region holds id lists, org chains and summary rules keyed
 * by user, org, role or method; the other holds rule JSON keyed by field-permission id and
 * per-user detail lists. On a miss the getters query the permission database or the ORM and store
 * either data or an empty marker. Several loaders first try a custom service registered for the
 * app and fall back to built-in queries when none exists or it throws.
 */
package kd.bos.permission.cache;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRuleField;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.RoleInfo;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.model.CustomPermServInfo;
import kd.bos.permission.cache.model.FieldPermissionInfo;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.EnumsFieldPermCtrlMode;
import kd.bos.permission.model.PermRes;
import kd.bos.permission.model.perm.UserDimFieldPerm;
import kd.bos.permission.model.perm.req.field.FieldControlRules2RuleReq;
import kd.bos.permission.model.perm.req.field.GetUserDimFieldPermReq;
import kd.bos.permission.model.perm.resp.field.GetUserDimFieldPermResp;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

/**
 * All members are static and the class keeps no instance state; whatever is shared between calls
 * lives in CacheMrg.
 */
public class FieldPermissionCache {

    private static Log logger = LogFactory.getLog(FieldPermissionCache.class);

    /**
     * Names given to SqlParameter objects; the SQL text uses positional ? markers, so the order of
     * each params array, not these names, must match the order of the markers.
     */
    private final static String PARAM_FORGID = ":FORGID";
    private final static String PARAM_FUSERID = ":FUSERID";
    private final static String PARAM_FDIMTYPE = ":FDIMTYPE";
    private final static String PARAM_FENTITYTYPEID = ":FENTITYTYPEID";
    private final static String PARAM_FBIZAPPID = ":FBIZAPPID";

    /**
     * Sentinel stored under a user's detail key in loadFieldControlRules when no dimension id had
     * any grant, so later calls return an empty FieldControlRules without querying again.
     */
    private final static String EMPTY_FIELDPERM = "empty_fieldperm";
    /**
     * Key of the Boolean include-sub-org flag in the per-dimension data maps that
     * getDimTypeDimIdFieldPermMap builds and mergeFielPerm reads, next to the "rule" key.
     */
    private final static String KEY_ISINCLUDESUBORG = "isincludesuborg";

    /**
     * Localized message prefix ending in a full-width opening parenthesis; the custom-service
     * error handlers append the app number, the matching full-width closing parenthesis, the
     * failure text and the exception message.
     */
    private static String getMessage1() {
        return new StringBuilder(ResManager.loadKDString("调用业务应用", "FieldPermissionCache_0",
            "bos-permission-cache", new Object[0])).append("（").toString();
    }

    /**
     * set cache key
     *
     * @param objectId
     * @param objectType
     * @return
     */
    private static String buildKey(String objectId, String objectType) {
        // Key for id lists and org chains in the object region; for example objectId "1001_2002"
        // and type "0" give "1001_2002_0". objectId is "userId_orgId" for user lookups and a bare
        // role id for role lookups in getFieldRule.
        return String.format("%s_%s", objectId, objectType);
    }

    /**
     * set cache key
     *
     * @param methodName
     * @param pUserId
     * @param pAppId
     * @param pEntityNum
     * @return
     */
    private static String buildKey(String methodName, Long pUserId, String pAppId, String pEntityNum) {
        // Key for cached summary results; a null app id is written as "null" by String.format. For
        // example ("getFieldRulesSum", 5, "app", "ent") gives "getFieldRulesSum_5_app_ent".
        return String.format("%s_%s_%s_%s", methodName, String.valueOf(pUserId), pAppId, pEntityNum);
    }
    /**
     * set cache key
     * @param methodName
     * @param pUserId
     * @param orgId
     * @param pAppId
     * @param pEntityNum
     * @return
     */
    private static String buildKey(String methodName, Long pUserId, Long orgId, String pAppId, String pEntityNum) {
        // Same as the four-part key with the org id inserted after the user id, so each user and
        // org pair caches its own rule.
        return String.format("%s_%s_%s_%s_%s", methodName, String.valueOf(pUserId), String.valueOf(orgId), pAppId, pEntityNum);
    }
    /**
     * 根据角色id清除资源字段权限缓存
     *
     * @param roleId
     */
    public static void removeRoleFieldPerm(String roleId) {
        // Role id lists are stored under "roleId_1", the key form getFieldRule uses for role
        // lookups.
        String fieldPermObjType = CacheMrg.getType4FieldPermObj();
        String key = buildKey(roleId, "1");
        // The stored value has to be read before the key is cleared, because it is then used as
        // the prefix for clearing entries in the per-rule region.
        String fieldPermId = CacheMrg.getCache(fieldPermObjType, key);
        CacheMrg.clearCache(fieldPermObjType, key);
        if (StringUtils.isNotEmpty(fieldPermId)) {
            String fieldPermType = CacheMrg.getType4FieldPerm();
            List<String> cacheKeyListByPreKey = CacheMrg.getCacheKeyListByPrefixKey(fieldPermType, fieldPermId);
            for (String cacheKey : cacheKeyListByPreKey) {
                CacheMrg.clearCache(fieldPermType, cacheKey);
            }
        }
    }

    /**
     * Resolves the org function code used by the superior-org lookups: the property named by the
     * data dimension field, or by the main org when no dimension field is set, supplies it when it
     * is an OrgProp with a non-empty code. In every other case, such as no field, a non-org
     * property or an empty code, the result is "15", so it is never null.
     */
    private static String getOrgFunc(String entityNum){
        String orgFunc = "15";
        PermissionControlType permCtrlType = EntityMetadataCache.getPermissionControlType(entityNum);
        String dataDimensionFieldKey = permCtrlType.getDataDimensionField();
        if (StringUtils.isEmpty(dataDimensionFieldKey)) {
            dataDimensionFieldKey = EntityMetadataCache.getDataEntityType(entityNum).getMainOrg();
        }
        if (StringUtils.isNotEmpty(dataDimensionFieldKey)) {
            DynamicProperty property =
                    EntityMetadataCache.getDataEntityType(entityNum).getProperty(dataDimensionFieldKey);
            if (property instanceof OrgProp) {
                orgFunc = ((OrgProp)property).getOrgFunc();
                if (StringUtils.isEmpty(orgFunc)) {
                    orgFunc = "15";
                }
            }
        }
        return orgFunc;
    }
    /**
     * 获取详细规则
     * @param objectId
     * @param objectType
     * @param appId
     * @param entityNum
     * @return
     */
    public static List<FieldControlRule> getFieldRuleNew(String objectId, String objectType, String appId,
                                                      String entityNum) {
        // Returns the rule list for objectId, which must be "userId_orgId" for both object types;
        // a cached id list is used only while the org's current chain of superiors matches the
        // chain stored under "objectId_orgFunc". Returns null, not an empty list, when no ids are
        // found.
        List<String> fieldPermIdLst = null;
        String type = CacheMrg.getType4FieldPermObj();
        String orgFunc = getOrgFunc(entityNum);
        String value = null;
        String key = buildKey(objectId, objectType);
        String superiorOrgKey = buildKey(objectId, orgFunc);
        // The text after the first underscore must be a number, otherwise parseLong throws
        // NumberFormatException; "1001_2002" gives org 2002.
        Long orgId = Long.parseLong(objectId.substring(objectId.indexOf('_') + 1));
        List<Long> newSuperiorOrg = OrgUnitServiceHelper.getAllSuperiorOrgs(orgFunc, orgId);
        String oldSuperiorOrgStr = CacheMrg.getCache(type, superiorOrgKey);
        if(StringUtils.isNotEmpty(oldSuperiorOrgStr)) {
            List<Long> oldSuperiorOrg = SerializationUtils.fromJsonStringToList(CacheMrg.getCache(type, superiorOrgKey), Long.class);
            // Containment both ways compares the chains as sets, ignoring order and duplicates:
            // [3, 1] matches [1, 3]. On a mismatch value stays null, so the cached list is not
            // used.
            if(newSuperiorOrg.containsAll(oldSuperiorOrg) && oldSuperiorOrg.containsAll(newSuperiorOrg)){
                value = CacheMrg.getCache(type, key);
            }
        } else {
            // The chain is written only when none is cached yet; on this first call value also
            // stays null.
            CacheMrg.putCache(type, superiorOrgKey, SerializationUtils.toJsonString(newSuperiorOrg));
        }
        // Three cache states: a value holding data is split into ids, a loaded marker without data
        // means an earlier load found nothing so the list stays null, and anything else triggers a
        // database load.
        if (CacheMrg.isLoaded(value)) {
            if (CacheMrg.isData(value)) {
                fieldPermIdLst = PermCommonUtil.str2List(value);
            }
        } else {
            PermissionControlType permCtrlType = EntityMetadataCache.getPermissionControlType(entityNum);
            // Passes the entity's permission dimension, which loadCacheNew matches against
            // FDIMTYPE.
            fieldPermIdLst = loadCacheNew(type, key, objectId, objectType, orgFunc, permCtrlType.getDimension());
        }

        List<FieldControlRule> ruleList = null;
        if (fieldPermIdLst != null) {
            // Each id is resolved to a rule through the per-rule cache in loadFieldCache.
            ruleList = loadFieldCache(fieldPermIdLst, appId, entityNum, objectType);
        }
        return ruleList;
    }

    /**
     * Queries field-permission ids for the user (type "0") or for the user's roles (any other
     * type), given objectId "userId_orgId", and caches them under key. Role rows come back as
     * "id_inheritMode". Returns null when single-business-role mode finds no selected role.
     */
    private static List<String> loadCacheNew(String type, String key, String objectId, String objectType, String orgFunc, String dimension) {
        StringBuilder sbSql = null;
        SqlParameter[] params = null;
        // The text before the first underscore is the user id: "1001_2002" gives user 1001 and org
        // 2002.
        Long userId = Long.parseLong(objectId.substring(0, objectId.indexOf('_')));
        Long orgId = Long.parseLong(objectId.substring(objectId.indexOf('_') + 1));
        if (objectType.equals("0")) {
            sbSql = new StringBuilder(
                    "select distinct FFIELDPERMID from T_PERM_USERFIELDPERM where FUSERID = ? and FDIMTYPE = ? ");
            // An org id of 0 takes the last branch, which filters only by user and dimension with
            // two parameters.
            if (orgId != null && orgId != 0 && orgFunc == null) {
                sbSql.append(" and FORGID = ? ");
                params = new SqlParameter[3];
                params[2] = new SqlParameter(PARAM_FORGID, Types.BIGINT, orgId);
            } else if (orgId != null && orgId != 0 && orgFunc != null) {
                List<Long> superiorOrgs =
                    OrgUnitServiceHelper.getAllSuperiorOrgs(orgFunc, orgId);
                // The org and its superiors are written into the SQL text as an IN list; org 5
                // with superiors [2, 1] gives "(5,2,1)". Only user, dimension and the org inside
                // the OR group are bound as parameters.
                StringBuilder param = new StringBuilder("(").append(orgId);
                if (superiorOrgs != null && !superiorOrgs.isEmpty()) {
                    for (Long superiorOrgId : superiorOrgs) {
                        param.append(',').append(superiorOrgId);
                    }
                }
                param.append(')');
                // Replaces the simpler query above; with the join, a row counts when its org is in
                // the chain and either it is on the exact org or the user has any T_PERM_USERPERM
                // row marked to include sub-orgs.
                sbSql = new StringBuilder(
                    "select distinct FFIELDPERMID from T_PERM_USERFIELDPERM ufp ")
                        .append(" INNER JOIN T_PERM_USERPERM up ON up.fuserid = ufp.fuserid ")
                        .append(" where ufp.FUSERID = ? and ufp.FDIMTYPE = ? AND (up.FISINCLUDESUBORG = '1' OR ufp.FORGID = ?) ");
                sbSql.append(" and ufp.FORGID in ").append(param);
                params = new SqlParameter[3];
                params[2] = new SqlParameter(PARAM_FORGID, Types.BIGINT, orgId);
            } else {
                params = new SqlParameter[2];
            }
            // Slots 0 and 1 are filled for every user branch and slot 2 only in the two org
            // branches, matching the number of markers.
            params[0] = new SqlParameter(PARAM_FUSERID, Types.BIGINT, userId);
            params[1] = new SqlParameter(PARAM_FDIMTYPE, Types.VARCHAR, dimension);
        } else {
            // For role grants the dimension is replaced by the second element that
            // getSuitableDimType returns.
            dimension = PermCommonUtil.getSuitableDimType(dimension)[1];
            List<Long> superiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(orgFunc, orgId);
            StringBuilder param = new StringBuilder("(").append(orgId);
            if (superiorOrgs != null && !superiorOrgs.isEmpty()) {
                for (Long superiorOrgId : superiorOrgs) {
                    param.append(',').append(superiorOrgId);
                }
            }
            // Three closing parentheses end the IN list, the OR group and the AND group opened in
            // the role SQL below, giving "(5,2,1)))". The single-business-role query does not use
            // this list.
            param.append(")))");
            // In single-business-role mode only the roles of the user's selected business role
            // count, with no org or dimension filter; with no selection sbSql is null, no query
            // runs and the loaded marker is cached.
            if (PermCommonUtil.isEnableSingleBizRole()) {
                String selBizRoleId = UserBizRoleCache.getSelBizRole(userId);
                if (StringUtils.isNotEmpty(selBizRoleId)) {
                    sbSql = new StringBuilder(
                        "SELECT DISTINCT FFIELDPERMID,FINHERITMODE FROM t_perm_rolefieldperm rfp ")
                            .append(" INNER JOIN t_perm_bizrolecomrole brcr ON (brcr.fid = ? AND brcr.FROLEID = rfp.FROLEID) ");
                    params = new SqlParameter[1];
                    params[0] = new SqlParameter(":fid", Types.BIGINT, Long.valueOf(selBizRoleId));
                } else {
                    sbSql = null;
                }
            } else {
                sbSql = new StringBuilder(
                    "SELECT DISTINCT FFIELDPERMID,FINHERITMODE FROM T_PERM_ROLEFIELDPERM rfp ")
                        .append(" INNER JOIN T_PERM_USERROLE up ON (up.FROLEID = rfp.FROLEID AND up.FUSERID = ?) ")
                        .append(" WHERE up.FDIMTYPE = ? ")
                        .append(" AND (up.FORGID = ? OR (up.FISINCLUDESUBORG = '1' AND up.FORGID IN")
                        .append(param);
                params = new SqlParameter[3];
                // The user id is bound as VARCHAR here while the user branch binds it as BIGINT.
                params[0] = new SqlParameter(PARAM_FUSERID, Types.VARCHAR, userId);
                params[1] = new SqlParameter(PARAM_FDIMTYPE, Types.VARCHAR, dimension);
                params[2] = new SqlParameter(PARAM_FORGID, Types.BIGINT, orgId);
            }
        }
        List<String> fieldPermIds = null;
        if (sbSql != null) {
            fieldPermIds =
                DB.query(DBRoute.permission, sbSql.toString(), params, new ResultSetHandler<List<String>>() {
                    public List<String> handle(ResultSet rs) throws SQLException {
                        List<String> retList = new ArrayList<>(20);
                        while (rs.next()) {
                            String fieldPermId = rs.getString("FFIELDPERMID");
                            // Role ids get their inherit mode appended, so "p1" with mode "2"
                            // becomes "p1_2"; loadFieldCache splits it off again. A null mode
                            // gives "p1_null".
                            if (objectType.equals("1")) {
                                fieldPermId = fieldPermId + "_" + rs.getString("FINHERITMODE");
                            }
                            retList.add(fieldPermId);
                        }
                        return retList;
                    }
                });
        }
        // A non-empty list is cached as one string; an empty or missing list stores the loaded
        // marker, so later calls skip the database until the key is cleared.
        if (fieldPermIds != null && fieldPermIds.size() > 0) {
            CacheMrg.putCache(type, key, PermCommonUtil.list2Str(fieldPermIds));
        } else {
            CacheMrg.loaded(type, key);
        }
        return fieldPermIds;
    }

    /**
     * 获取详细规则
     *
     * @param objectId
     * @param objectType
     * @param appId
     * @param entityNum
     * @return
     */
    public static List<FieldControlRule> getFieldRule(String objectId, String objectType, String appId,
        String entityNum) {
        // Returns the rule list for a user (type "0", objectId "userId_orgId") or a role (type
        // "1", objectId is the role id). Unlike getFieldRuleNew, a cached id list is used without
        // checking the org chain.
        List<String> fieldPermIdLst = null;
        String type = CacheMrg.getType4FieldPermObj();
        String key = buildKey(objectId, objectType);
        // The cache is read first; the org function below is needed only when loading.
        String value = CacheMrg.getCache(type, key);
        PermissionControlType permCtrlType = EntityMetadataCache.getPermissionControlType(entityNum);
        String dataDimensionFieldKey = permCtrlType.getDataDimensionField();
        if (StringUtils.isEmpty(dataDimensionFieldKey)) {
            dataDimensionFieldKey = EntityMetadataCache.getDataEntityType(entityNum).getMainOrg();
        }
        // Same resolution as getOrgFunc, so orgFunc is never null or empty here.
        String orgFunc = "15";
        if (StringUtils.isNotEmpty(dataDimensionFieldKey)) {
            DynamicProperty property =
                EntityMetadataCache.getDataEntityType(entityNum).getProperty(dataDimensionFieldKey);
            if (property instanceof OrgProp) {
                orgFunc = ((OrgProp)property).getOrgFunc();
                if (StringUtils.isEmpty(orgFunc)) {
                    orgFunc = "15";
                }
            }
        }
        if (CacheMrg.isLoaded(value)) {
            if (CacheMrg.isData(value)) {
                fieldPermIdLst = PermCommonUtil.str2List(value);
            }
        } else {
            fieldPermIdLst = loadCache(type, key, objectId, objectType, orgFunc, permCtrlType.getDimension());
        }

        List<FieldControlRule> ruleList = null;
        if (fieldPermIdLst != null) {
            ruleList = loadFieldCache(fieldPermIdLst, appId, entityNum, objectType);
        }
        return ruleList;
    }

    /**
     * 加载详细规则key列表
     *
     * @param type
     * @param key
     * @param objectId
     * @param objectType
     * @return
     */
    private static List<String> loadCache(String type, String key, String objectId, String objectType,
                                          String orgFunc, String dimension) {
        // Same caching as loadCacheNew and the same user branch, but the role branch selects by
        // FROLEID = objectId directly, so role ids need no underscore.
        StringBuilder sbSql = null;
        SqlParameter[] params = null;
        if (objectType.equals("0")) {
            sbSql = new StringBuilder(
                "select distinct FFIELDPERMID from T_PERM_USERFIELDPERM where FUSERID = ? and FDIMTYPE = ? ");
            // Parsing happens only in the user branch because role ids are not "userId_orgId".
            Long userId = Long.parseLong(objectId.substring(0, objectId.indexOf('_')));
            Long orgId = Long.parseLong(objectId.substring(objectId.indexOf('_') + 1, objectId.length()));
            if (orgId != null && orgId != 0 && orgFunc == null) {
                sbSql.append(" and FORGID = ? ");
                params = new SqlParameter[3];
                params[2] = new SqlParameter(PARAM_FORGID, Types.BIGINT, orgId);
            }else if (orgId != null && orgId != 0 && orgFunc != null) {
                List<Long> superiorOrgs =
                        OrgUnitServiceHelper.getAllSuperiorOrgs(orgFunc, orgId);
                StringBuilder param = new StringBuilder("(").append(orgId);
                if (superiorOrgs != null && !superiorOrgs.isEmpty()) {
                    for (Long superiorOrgId : superiorOrgs) {
                        param.append(',').append(superiorOrgId);
                    }
                }
                param.append(')');
                sbSql = new StringBuilder(
                        "select distinct FFIELDPERMID from T_PERM_USERFIELDPERM ufp ")
                        .append(" INNER JOIN T_PERM_USERPERM up ON up.fuserid = ufp.fuserid ")
                        .append(" where ufp.FUSERID = ? and ufp.FDIMTYPE = ? AND (up.FISINCLUDESUBORG = '1' OR ufp.FORGID = ?) ");
                sbSql.append(" and ufp.FORGID in ").append(param);
                params = new SqlParameter[3];
                params[2] = new SqlParameter(PARAM_FORGID, Types.BIGINT, orgId);
            } else {
                params = new SqlParameter[2];
            }
            params[0] = new SqlParameter(PARAM_FUSERID, Types.BIGINT, userId);
            params[1] = new SqlParameter(PARAM_FDIMTYPE, Types.VARCHAR, dimension);
        } else {
            sbSql = new StringBuilder(
                "select distinct FFIELDPERMID,FINHERITMODE from T_PERM_ROLEFIELDPERM where FROLEID = ? ");
            params = new SqlParameter[1];
            params[0] = new SqlParameter(":FROLEID", Types.VARCHAR, objectId);
        }
        // Both branches set sbSql, so the query always runs here.
        List<String> fieldPermIds =
            DB.query(DBRoute.permission, sbSql.toString(), params, new ResultSetHandler<List<String>>() {
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> retList = new ArrayList<>(20);
                while (rs.next()) {
                    String fieldPermId = rs.getString("FFIELDPERMID");
                    if (objectType.equals("1")) {
                        fieldPermId = fieldPermId + "_" + rs.getString("FINHERITMODE");
                    }
                    retList.add(fieldPermId);
                }
                return retList;
            }
        });
        // Caches the joined ids or the loaded marker, as in loadCacheNew.
        if (fieldPermIds != null && fieldPermIds.size() > 0) {
            CacheMrg.putCache(type, key, PermCommonUtil.list2Str(fieldPermIds));
        } else {
            CacheMrg.loaded(type, key);
        }
        return fieldPermIds;
    }

    /**
     * 加载规则
     *
     * @param fieldPermIdList
     * @param appId
     * @param entityNum
     * @return
     */
    private static List<FieldControlRule> loadFieldCache(List<String> fieldPermIdList, String appId, String entityNum,
        String objectType) {
        // Turns each id into a rule, reading the per-rule cache under "id_appId_entityNum" and
        // reloading from the database on a miss; ids whose rule is empty are dropped, so the list
        // can be shorter than the input.
        List<FieldControlRule> ruleList = new ArrayList<>();
        for (String fieldPermId : fieldPermIdList) {
            String type = CacheMrg.getType4FieldPerm();
            String inheritMode = null;
            if (objectType.equals("1")) {
                // Role entries carry "id_inheritMode"; the id is the text before the first
                // underscore and the mode is kept only when there are exactly two pieces. "p1_2"
                // gives id p1 and mode 2; "a_b_2" gives id a and no mode.
                String[] vals = fieldPermId.split("_");
                // split never returns null; only a string made of underscores yields an empty
                // array, which is skipped.
                if (vals == null || vals.length == 0) {
                    continue;
                }
                fieldPermId = vals[0];
                if (vals.length == 2) {
                    inheritMode = vals[1];
                }
            }
            // User entries (type "0") are used whole as the id.
            String key = fieldPermId + "_" + appId + "_" + entityNum;
            FieldControlRule rule = null;
            String value = CacheMrg.getCache(type, key);
            if (CacheMrg.isLoaded(value)) {
                if (CacheMrg.isData(value)) {
                    rule = JSON.parseObject(value, FieldControlRule.class);
                }
            } else {
                rule = reloadFieldCache(fieldPermId, appId, entityNum);
            }
            if (rule != null) {
                // The mode is set after caching, so cached rule JSON never carries it and it is
                // reapplied on each call; for user entries it is set to null.
                rule.setInheritMode(inheritMode);
                ruleList.add(rule);
            }
        }
        return ruleList;
    }

    /**
     * 移除资源权限规则的缓存数据
     * @param fieldPermId
     */
    public static void removeCache(String fieldPermId) {
        // Clears every per-rule entry for this id across all apps and entities; the trailing
        // underscore keeps id "12" from also clearing "123_..." keys.
        String type = CacheMrg.getType4FieldPerm();
        CacheMrg.clearCacheByPrekey(type, fieldPermId + "_");
    }

    /**
     * remove cache
     *
     * @param userId
     * @param orgId
     * @param objectType
     */
    public static void removeCache(Long userId, Long orgId, String objectType) {
        // Clears the id list of one user and org pair for the given object type, and any key that
        // starts with it.
        String type = CacheMrg.getType4FieldPermObj();
        String objectId = userId + "_" + orgId;
        String key = buildKey(objectId, objectType);
        CacheMrg.clearCacheByPrekey(type, key);
    }

    /**
     * reload cache
     *
     * @param fieldPermId
     * @param appId
     * @param entityNum
     * @return
     */
    public static FieldControlRule reloadFieldCache(String fieldPermId, String appId, String entityNum) {
        // An empty appId is replaced before the query and the key are built, so the rule is cached
        // under the resolved app.
        if (StringUtils.isEmpty(appId)) {
            appId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
        }

        // Fetches the detail rows of one field permission for one entity and app.
        String sql = "select FENTRYID,FFIELDNAME,FCONTROLMODE from T_PERM_FIELDPERMDETAIL where FID = ? and "
            + "FENTITYTYPEID = ? and FBIZAPPID = ? ";
        SqlParameter[] params = new SqlParameter[3];
        params[0] = new SqlParameter(":FID", Types.VARCHAR, fieldPermId);
        params[1] = new SqlParameter(PARAM_FENTITYTYPEID, Types.VARCHAR, entityNum);
        params[2] = new SqlParameter(PARAM_FBIZAPPID, Types.VARCHAR, appId);
        List<Set<String>> listData = DB.query(DBRoute.permission, sql, params, new ResultSetHandler<List<Set<String>>>() {
            @Override
            public List<Set<String>> handle(ResultSet rs) throws SQLException {
                Set<String> cantReads = new HashSet<>(20);
                Set<String> cantWrites = new HashSet<>(20);
                String controlMode = null;
                String fieldName = null;
                while (rs.next()) {
                    controlMode = rs.getString("FCONTROLMODE");
                    fieldName = rs.getString("FFIELDNAME");
                    // Mode "10" adds the field to the can-not-read set and "20" to the
                    // can-not-write set; any other mode is ignored. Rows (a, 10), (b, 20), (c, 30)
                    // give read {a} and write {b}.
                    if (controlMode.equals("10")) {
                        cantReads.add(fieldName);
                        continue;
                    }
                    if (controlMode.equals("20")) {
                        cantWrites.add(fieldName);
                    }
                }
                // Index 0 holds the can-not-read set and index 1 the can-not-write set; the code
                // below relies on this order.
                List<Set<String>> listData = new ArrayList<>();
                listData.add(cantReads);
                listData.add(cantWrites);
                return listData;
            }
        });
        String type = CacheMrg.getType4FieldPerm();
        FieldControlRule rule = null;
        String key = fieldPermId + "_" + appId + "_" + entityNum;
        // With no rows in either mode the loaded marker is cached and null returned, so
        // loadFieldCache drops this id; otherwise the rule is cached as JSON.
        if (listData.get(0).size() <= 0 && listData.get(1).size() <= 0) {
            CacheMrg.loaded(type, key);
        } else {
            rule = new FieldControlRule();
            rule.setId(fieldPermId);
            rule.setCanNotReadFields(listData.get(0));
            rule.setCanNotWriteFields(listData.get(1));
            String detailJsonStr = JSON.toJSONString(rule);
            CacheMrg.putCache(type, key, detailJsonStr);
        }
        return rule;
    }

    /**
     * 刪除字段權限緩存
     */
    public static void removeAllCache() {
        // Clears both regions completely, including the summary keys that getFieldRulesSum,
        // getFieldControlRule and getAllFieldControlRule store in the object region and the
        // per-user detail lists in the rule region.
        String fieldPermObjType = CacheMrg.getType4FieldPermObj();
        String fieldPermType = CacheMrg.getType4FieldPerm();
        CacheMrg.clearCache(fieldPermObjType);
        CacheMrg.clearCache(fieldPermType);
    }

    /**
     * 汇总权限规则
     *
     * @param pUserId
     * @param pAppId
     * @param pEntityNum
     */
    private static FieldControlRule loadFieldRulesSum(long pUserId, String pAppId, String pEntityNum) {
        // Builds one rule for a user from user grants and the user's role grants, limited to one
        // app when appId is set. A registered custom service answers instead when its call
        // succeeds, even with null; if it throws, including a failed cast, the error is logged and
        // the built-in queries run.
        Map<String, Object> customParam = new HashMap<>();
        CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo(pAppId, customParam);
        if (customServInfo != null) {
            String servFactory = customServInfo.getServiceFactory();
            String servName = customServInfo.getServiceName();
            String appNum = customServInfo.getAppNum();
            String servAppNum = customServInfo.getServAppNum();
            Object customResult = null;
            DispatchService service = ServiceLookup.lookup(DispatchService.class, servAppNum);
            try {
                customResult = service.invoke(servFactory, servName, "getFieldRulesSum",
                        new Object[]{pUserId, pAppId, pEntityNum, customParam});
                FieldControlRule fcr = (FieldControlRule)customResult;
                return fcr;
            } catch (Exception e) {
                String errorMsg = getMessage1() + appNum + "）" + ResManager.loadKDString(
                    "自定义扩展字段权限(getFieldRulesSum)失败，请检查注册的服务是否正确。", "FieldPermissionCache_1",
                        "bos-permission-cache", new Object[0]) + e.getMessage();
                logger.error(errorMsg);
            }
        }
        FieldControlRule fieldControlRule = null;

        // The aliases "fieldname" and "condition" are the names read from each row below.
        StringBuilder sbSelectedFields =
            new StringBuilder("id").append(",").append("fieldperm.fieldrule.id").append(",")
                .append("fieldperm.fieldrule.fieldname").append(" fieldname").append(",")
                .append("fieldperm.fieldrule.rowcondition").append(" condition");

        String selectedFields = sbSelectedFields.toString();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("fieldperm.fieldrule.entitytype", "=", pEntityNum));
        filters.add(new QFilter("user", "=", pUserId));
        if (StringUtils.isNotEmpty(pAppId)) {
            filters.add(new QFilter("fieldperm.fieldrule.bizapp", "=", pAppId));
        }
        DynamicObjectCollection userFieldPermDoc = QueryServiceHelper.query("perm_userfieldperm", selectedFields,
            filters.toArray(new QFilter[] {}));
        // Per field, a stored "0" is never replaced and a stored "20" is not replaced by "10"; any
        // other value overwrites. Rows "20" then "10" keep "20"; "10" then "20" give "20"; "10"
        // then "0" give "0".
        Map<String, String> fieldCondMap = new HashMap<>();
        if (userFieldPermDoc != null && userFieldPermDoc.size() > 0) {
            for (DynamicObject dObj : userFieldPermDoc) {
                String fieldName = dObj.getString("fieldname");
                String condition = dObj.getString("condition");
                String oldCond = fieldCondMap.get(fieldName);
                if ("0".equals(oldCond)
                    || ("20".equals(oldCond) && "10".equals(condition))) {
                    continue;
                }
                fieldCondMap.put(fieldName, condition);
            }
        }
        // Role rows continue on the same map, so the precedence above also holds between user and
        // role grants.
        Set<String> roleIds = RoleCache.getRolesByUserId(pUserId);
        sbSelectedFields =
            new StringBuilder("id").append(",").append("fieldperm.fieldrule.fieldname").append(" fieldname").append(",")
                .append("fieldperm.fieldrule.rowcondition").append(" condition");
        selectedFields = sbSelectedFields.toString();
        filters = new ArrayList<>();
        filters.add(new QFilter("fieldperm.fieldrule.entitytype", "=", pEntityNum));
        filters.add(new QFilter("role", "in", roleIds));
        if (StringUtils.isNotEmpty(pAppId)) {
            filters.add(new QFilter("fieldperm.fieldrule.bizapp", "=", pAppId));
        }
        DynamicObjectCollection roleFieldPermDoc = QueryServiceHelper.query("perm_rolefieldperm", selectedFields,
            filters.toArray(new QFilter[] {}));
        if (roleFieldPermDoc != null && roleFieldPermDoc.size() > 0) {
            for (DynamicObject dObj : roleFieldPermDoc) {
                String fieldName = dObj.getString("fieldname");
                String condition = dObj.getString("condition");
                String oldCond = fieldCondMap.get(fieldName);
                if ("0".equals(oldCond)
                    || ("20".equals(oldCond) && condition.equals("10"))) {
                    continue;
                }
                fieldCondMap.put(fieldName, condition);
            }
        }
        // With no rows at all the result is null; otherwise "20" means can-not-write, "10"
        // can-not-read, and "0", null or other values add nothing, so both sets can be empty.
        if (!fieldCondMap.isEmpty()) {
            fieldControlRule = new FieldControlRule();
            fieldControlRule.setCanNotReadFields(new HashSet<>());
            fieldControlRule.setCanNotWriteFields(new HashSet<>());
            for (Map.Entry<String, String> entry : fieldCondMap.entrySet()) {
                String fieldName = entry.getKey();
                String condition = entry.getValue();
                if (condition == null || condition.equals("0")) {
                    continue;
                }
                if (condition.equals("20")) {
                    fieldControlRule.getCanNotWriteFields().add(fieldName);
                } else if (condition.equals("10")) {
                    fieldControlRule.getCanNotReadFields().add(fieldName);
                }
            }
        }
        return fieldControlRule;
    }

    /**
     * 汇总权限规则
     *
     * @param pUserId
     * @param pAppId
     * @param pEntityNum
     */
    public static FieldControlRule getFieldRulesSum(long pUserId, String pAppId, String pEntityNum) {
        // Caches the summary under "getFieldRulesSum_user_app_entity" in the object region: a
        // missing value loads and stores JSON, or an empty string when the result is null, and an
        // empty string later returns null without loading again.
        String type = CacheMrg.getType4FieldPermObj();
        String buildKey = buildKey("getFieldRulesSum", pUserId, pAppId, pEntityNum);
        FieldControlRule result = null;
        Map<String, Object> tempResult = null;
        String value = CacheMrg.getCache(type, buildKey);
        if (value == null) {
            result = loadFieldRulesSum(pUserId, pAppId, pEntityNum);
            if (result != null) {
                CacheMrg.putCache(type, buildKey, SerializationUtils.toJsonString(result));
            } else {
                CacheMrg.putCache(type, buildKey, "");
            }
        } else {
            if (StringUtils.isEmpty(value)) {
                result = null;
            } else {
                // The JSON is read back as a plain map, so the sets arrive as lists and
                // fromMapToFieldControlRule rebuilds the rule.
                tempResult = (Map<String, Object>)SerializationUtils.fromJsonString(value, Map.class);
                if (tempResult == null || tempResult.isEmpty()) {
                    result = null;
                } else {
                    result = fromMapToFieldControlRule(tempResult);
                }
            }
        }
        return result;
    }
    /**
     * 字段权限缓存加载
     */

    private static FieldControlRules loadFieldControlRules(long pUserId, String pAppId, String pEntityNum) {
        // Builds the user's field rules per dimension for one app and entity. A cached detail list
        // under "userId_appId_entityNum_fieldperm_detail" is rebuilt into the two maps below; the
        // empty marker returns an empty result; otherwise a custom service may answer, or direct
        // and role grants are fetched, merged and cached. Then each dimension id yields an entry
        // for its own rule and, for org dimensions, one covering its sub-orgs.
        long startTime = System.currentTimeMillis();
        logger.debug("[loadFieldControlRules]入参: userId=" + pUserId + ", appId=" + pAppId + ", entityNum=" + pEntityNum);
        String type = CacheMrg.getType4FieldPerm();
        String userFieldPermRedisKey = pUserId + "_" + pAppId + "_" + pEntityNum + "_fieldperm_detail";
        FieldControlRules fieldControlRules = new FieldControlRules();
        List<FieldPermissionInfo> fieldPermOrgs;
        // key => isincludesuborg
        Map<String, Map<Long, Map<Boolean, FieldControlRule>>> fieldControlRuleMap = new HashMap<>(16);
        // Dimension type to every id that has a grant; both the cache path and
        // getDimTypeDimIdFieldPermMap fill it.
        Map<String, Set<Long>> dimTypeIdMap = new HashMap<>(8);
        String fieldPermCache = CacheMrg.getCache(type, userFieldPermRedisKey);
        logger.debug("[loadFieldControlRules]缓存获取用户(id = " + pUserId + ") 字段权限信息： type = " + type + ", key = " + userFieldPermRedisKey + ", value = " + fieldPermCache);
        if (fieldPermCache != null && !EMPTY_FIELDPERM.equals(fieldPermCache)) {
            fieldPermOrgs = SerializationUtils.fromJsonStringToList(fieldPermCache, FieldPermissionInfo.class);
            for (FieldPermissionInfo fieldPermOrg : fieldPermOrgs) {
                long dimId = fieldPermOrg.getOrgId();
                // 维度id
                dimTypeIdMap.computeIfAbsent(fieldPermOrg.getDimType(), k -> new HashSet<>(8)).add(dimId);
                // 维度类型 ->  维度id -》 规则
                Map<Long, Map<Boolean, FieldControlRule>> dimTypeDimIdMap = fieldControlRuleMap.computeIfAbsent(fieldPermOrg.getDimType(), k -> new HashMap<>(8));
                Map<Boolean, FieldControlRule> includeSubMap = dimTypeDimIdMap.computeIfAbsent(dimId, k -> new HashMap<>(8));
                includeSubMap.put(fieldPermOrg.getIncludeSubOrg(), fieldPermOrg.getFieldControlRule());
                dimTypeDimIdMap.put(dimId, includeSubMap);
            }
        } else {
            // The empty marker returns before the custom service is looked up.
            if (EMPTY_FIELDPERM.equals(fieldPermCache)) {
                return fieldControlRules;
            }
            Map<String, Object> customParam = new HashMap<>();
            CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo(pAppId, customParam);
            // A custom service result is returned as is and is not cached; on failure the built-in
            // path continues.
            if (customServInfo != null) {
                // 自定义服务提供商插件方式来处理获取 该用户(及角色)在该业务应用下，单据上设置的所有行权限规则方法
                String servFactory = customServInfo.getServiceFactory();
                String servName = customServInfo.getServiceName();
                String appNum = customServInfo.getAppNum();
                String servAppNum = customServInfo.getServAppNum();
                Object customResult = null;
                DispatchService service = ServiceLookup.lookup(DispatchService.class, servAppNum);
                try {
                    customResult = service.invoke(servFactory, servName, "getFieldControlRules",
                            new Object[]{pUserId, pAppId, pEntityNum, customParam});
                    FieldControlRules fcrs = (FieldControlRules)customResult;
                    return fcrs;
                } catch (Exception e) {
                    String errorMsg = getMessage1() + appNum + "）" +
                            ResManager.loadKDString("自定义扩展字段权限(getFieldControlRule)失败，请检查注册的服务是否正确。", "FieldPermissionCache_2",
                                    "bos-permission-cache", new Object[0])
                            + e.getMessage();
                    logger.error(errorMsg);
                }
            }
            String dimTypeForFieldPerm = getDimTypeForFieldPerm(pEntityNum);

            // Single-element sets for user, app and entity; the dimension type filter is passed
            // only when IsoDimHelper.addDimTypeFilter accepts it, otherwise null.
            GetUserDimFieldPermReq req = new GetUserDimFieldPermReq(Sets.newHashSet(pUserId), Sets.newHashSet(pAppId),
                    Sets.newHashSet(pEntityNum), IsoDimHelper.addDimTypeFilter(dimTypeForFieldPerm) ? Sets.newHashSet(dimTypeForFieldPerm) : null, null, null, null, 1);
            Map<String, String> permCtrlTypeBigMap = IsoDimHelper.permCtrlTypeBigMap();

            // 获取实体的分类字段映射
            Map<String, Map<String, Set<String>>> entItemClassFieldMap = null;
            Set<String> entityNumSet = req.getEntityNumSet();
            if (!CollectionUtils.isEmpty(entityNumSet)) {
                // Item-class field mappings are looked up for the entity and passed to both grant
                // queries.
                entItemClassFieldMap = FormHelper.getEntityItemClassFieldMap(entityNumSet);
            }
            GetUserDimFieldPermResp directUserDimFieldPermResp = DirectAuthorizeHelper.getUserDimFieldPermResp(req, entItemClassFieldMap);
            Set<UserDimFieldPerm> directUdfpSet = directUserDimFieldPermResp.getUdfpSet();
            // 用户直接授权
            Map<String, Map<Long, Map<String, Object>>> userFieldPermMap = getDimTypeDimIdFieldPermMap(directUdfpSet, dimTypeIdMap, permCtrlTypeBigMap);

            // 角色授权
            GetUserDimFieldPermResp comRoleUserDimFieldPermResp = PermRoleHelper.getUserDimFieldPermResp(req, entItemClassFieldMap);
            Set<UserDimFieldPerm> comRoleUdfpSet = comRoleUserDimFieldPermResp.getUdfpSet();
            Map<String, Map<Long, Map<String, Object>>> roleFieldPermMap = getDimTypeDimIdFieldPermMap(comRoleUdfpSet, dimTypeIdMap, permCtrlTypeBigMap);
            // Empty means neither source had a grant whose dimension type maps through
            // permCtrlTypeBigMap.
            if (null == dimTypeIdMap || dimTypeIdMap.isEmpty()) {
                // pUserId-{appId}_{entityId}_fieldperm_detail 如果此appId+entityId对应的字段权限为空, value=empty_fieldperm, 并设置到缓存中
                CacheMrg.putCache(type, userFieldPermRedisKey, EMPTY_FIELDPERM);
                logger.debug(new StringBuilder().append("[loadFieldControlRules]数据库获取用户(id = ").append(pUserId).append(") 字段权限信息成功并设置缓存[END]： type = ").append(type).append(", key = ").append(userFieldPermRedisKey).append(", value = ").append(EMPTY_FIELDPERM).toString());
                return fieldControlRules;
            }
            fieldPermOrgs = new ArrayList<>(10);
            // 合并字段权限 => 缓存
            mergeFielPerm(fieldPermOrgs, fieldControlRuleMap, dimTypeIdMap, userFieldPermMap, roleFieldPermMap);
            // 生成 FieldControlRules = > 缓存
            String value = SerializationUtils.toJsonString(fieldPermOrgs);
            logger.debug("[loadFieldControlRules]数据库获取用户(id = " + pUserId + ") 字段权限信息成功并设置缓存：" +
                    " type = " + type + ", key = " + userFieldPermRedisKey + ", value = " + value);
            CacheMrg.putCache(type, userFieldPermRedisKey, value);
        }
        // Used for the superior and subordinate org lookups below.
        String orgFunc = getOrgFunc(pEntityNum);
        // 封装字段规则到 FieldControlRules 中（结果集）
        for (Map.Entry<String, Set<Long>> dimTypeId : dimTypeIdMap.entrySet()) {
            String dimType = dimTypeId.getKey();
            Set<Long> dimIdSet = dimTypeId.getValue();
            if (StringUtils.isEmpty(dimType) || null == dimIdSet || dimIdSet.isEmpty()) {
                continue;
            }
            Map<Long, Map<Boolean, FieldControlRule>> dimTypeDimIdMap = fieldControlRuleMap.computeIfAbsent(dimType, k -> new HashMap<>(8));
            // 封装字段权限信息 对应到数据请求中
            for (Long orgId : dimIdSet) {
                Map<Boolean, FieldControlRule> includeSubMap = dimTypeDimIdMap.computeIfAbsent(orgId, k -> new HashMap<>(8));
                // One entry per flag: the false rule gives an entry that does not cover sub-orgs.
                FieldControlRule only = includeSubMap.get(Boolean.FALSE);
                FieldControlRule include = includeSubMap.get(Boolean.TRUE);
                // 单独维度 （找不到主组织的时候配置）
                if (only != null) {
                    FieldControlRuleDto fieldControlRuleDto = new FieldControlRuleDto();
                    fieldControlRuleDto.setFieldControlRule(only);
                    fieldControlRuleDto.setDimType(dimType);
                    fieldControlRuleDto.setMainOrgId(orgId);
                    fieldControlRuleDto.setIncludeSubOrg(false);
                    fieldControlRules.getFieldControlRuleDtos().add(fieldControlRuleDto);
                }
                // 想要查包含子组织，且查询的是组织维度才会用到该主组织ID
                if (IsoDimHelper.checkOrgDim(dimType)) {
                    if (include != null) {
                        FieldControlRuleDto fieldControlRuleDto = new FieldControlRuleDto();
                        List<Long> superiorOrgs =
                                OrgUnitServiceHelper.getAllSuperiorOrgs(orgFunc, orgId);
                        // Fields from the include-sub-org rules of any granted org that is a
                        // superior of this org are added to this org's rule. With granted orgs {1,
                        // 5}, 1 above 5 and 1 denying write to x, org 5's rule also denies x. The
                        // rule object itself is changed, so later iterations see the added fields.
                        if (!CollectionUtils.isEmpty(superiorOrgs)) {
                            for (Long select : dimIdSet) {
                                if (superiorOrgs.contains(select)) {
                                    Map<Boolean, FieldControlRule> booleanFieldControlRuleMap = dimTypeDimIdMap.computeIfAbsent(select, k -> new HashMap<>(8));
                                    FieldControlRule rule = booleanFieldControlRuleMap.get(Boolean.TRUE);
                                    if (rule != null) {
                                        include.getCanNotWriteFields().addAll(rule.getCanNotWriteFields());
                                        include.getCanNotReadFields().addAll(rule.getCanNotReadFields());
                                    }
                                }
                            }
                        }
                        fieldControlRuleDto.setFieldControlRule(include);
                        fieldControlRuleDto.setDimType(dimType);
                        fieldControlRuleDto.setMainOrgId(orgId);
                        fieldControlRuleDto.setIncludeSubOrg(true);
                        List<Long> orgIds = new ArrayList<>(1);
                        orgIds.add(orgId);
                        // The subordinate ids are stored on the entry so that rows whose org is in
                        // that list match it in the wrap methods.
                        List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(orgFunc, orgIds, false, true);
                        fieldControlRuleDto.setSubOrgId(allSubordinateOrgs);
                        fieldControlRules.getFieldControlRuleDtos().add(fieldControlRuleDto);
                    }
                }
            }
        }
        return fieldControlRules;
    }

    /**
     * Chooses the dimension type filter for the grant request: "bos_org" when the entity has a
     * main org, else the second element of getSuitableDimType when function control is on and both
     * dimension and data dimension field are set, else "bos_objecttype". Any exception is logged
     * and the default kept.
     */
    private static String getDimTypeForFieldPerm(String pEntityNum){
        String dimTypeByEntNumSmall = "bos_objecttype";
        try {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(pEntityNum);
            PermissionControlType permissionControlType = null == dataEntityType ? null : dataEntityType.getPermissionControlType();
            boolean isControlFunction = null == permissionControlType ? false : permissionControlType.isControlFunction();
            String dimension = null == permissionControlType ? "" : permissionControlType.getDimension();
            String dataDimensionField = null == permissionControlType ? "" : permissionControlType.getDataDimensionField();
            String mainOrg = "";
            if (dataEntityType != null) {
                // 主业务组织数据权限控制
                mainOrg = dataEntityType.getMainOrg();
            }
            if (StringUtils.isNotEmpty(mainOrg)) {
                dimTypeByEntNumSmall = "bos_org";
            } else if (isControlFunction && StringUtils.isNotEmpty(dimension) && StringUtils.isNotEmpty(dataDimensionField)) {
                String[] dimTypeInfo = PermCommonUtil.getSuitableDimType(dimension, true);
                dimTypeByEntNumSmall = dimTypeInfo[1];
            }
        } catch (Exception e) {
            logger.error("FieldPermissionCache.getDimTypeForFieldPerm, error.", pEntityNum, e);
        }
        return dimTypeByEntNumSmall;
    }
    /**
     * Combines user and role grants for each dimension type and id into includeSubMap entries and
     * FieldPermissionInfo records for the cache. With the same include-sub-org flag the role sets
     * are added into the user rule and one record is written; with different flags both rules are
     * kept under their own flags as two records; a single source is copied as one record.
     */
    private static void mergeFielPerm(List<FieldPermissionInfo> fieldPermOrgs, Map<String, Map<Long, Map<Boolean, FieldControlRule>>> fieldControlRuleMap,
                                      Map<String, Set<Long>> dimTypeIdMap,
                                      Map<String, Map<Long, Map<String, Object>>> userFieldPermMap,
                                      Map<String, Map<Long, Map<String, Object>>> roleFieldPermMap) {
        for (Map.Entry<String, Set<Long>> dimTypeId : dimTypeIdMap.entrySet()) {
            String dimType = dimTypeId.getKey();
            Set<Long> dimIdSet = dimTypeId.getValue();
            if (StringUtils.isEmpty(dimType) || null == dimIdSet || dimIdSet.isEmpty()) {
                continue;
            }
            Map<Long, Map<Boolean, FieldControlRule>> dimTypeDimIdMap = fieldControlRuleMap.computeIfAbsent(dimType, k -> new HashMap<>(8));
            for (Long dimId : dimIdSet) {
                Map<Boolean, FieldControlRule> includeSubMap = dimTypeDimIdMap.computeIfAbsent(dimId, k -> new HashMap<>(8));
                // 用户数据
                Map<Long, Map<String, Object>> userDimIdDataMap = userFieldPermMap.get(dimType);
                // A side counts as present only if its map exists and has a non-empty entry for
                // this id.
                Map<String, Object> userData = null != userDimIdDataMap && !userDimIdDataMap.isEmpty() && !CollectionUtils.isEmpty(userDimIdDataMap.get(dimId)) ? userDimIdDataMap.get(dimId) : null;
                // 角色数据
                Map<Long, Map<String, Object>> roleDimIdDataMap = roleFieldPermMap.get(dimType);
                Map<String, Object> roleData = null != roleDimIdDataMap && !roleDimIdDataMap.isEmpty() && !CollectionUtils.isEmpty(roleDimIdDataMap.get(dimId)) ? roleDimIdDataMap.get(dimId) : null;
                // 合并规则
                if (userData != null && !userData.isEmpty()) {
                    // 用户包含子组织
                    boolean userIsincludesuborg = (boolean)userData.get(KEY_ISINCLUDESUBORG);
                    // 仅角色不为空的时候以角色的为准 合并
                    FieldControlRule userRule = (FieldControlRule)userData.get("rule");
                    includeSubMap.put(userIsincludesuborg, userRule);
                    if (roleData != null && !roleData.isEmpty()) {
                        boolean roleIsincludesuborg = (boolean)roleData.get(KEY_ISINCLUDESUBORG);
                        FieldControlRule roleRule = (FieldControlRule)roleData.get("rule");
                        if (userIsincludesuborg != roleIsincludesuborg) {
                            // 包括子组织不一致 用角色是否包括子组织的标识
                            includeSubMap.put(roleIsincludesuborg, roleRule);
                            FieldPermissionInfo fieldPermissionInfoRole = new FieldPermissionInfo();
                            fieldPermissionInfoRole.setDimType(dimType);
                            fieldPermissionInfoRole.setOrgId(dimId);
                            fieldPermissionInfoRole.setIncludeSubOrg(roleIsincludesuborg);
                            fieldPermissionInfoRole.setFieldControlRule(roleRule);
                            fieldPermOrgs.add(fieldPermissionInfoRole);

                            FieldPermissionInfo fieldPermissionInfoUser = new FieldPermissionInfo();
                            fieldPermissionInfoUser.setDimType(dimType);
                            fieldPermissionInfoUser.setOrgId(dimId);
                            fieldPermissionInfoUser.setIncludeSubOrg(userIsincludesuborg);
                            fieldPermissionInfoUser.setFieldControlRule(userRule);
                            fieldPermOrgs.add(fieldPermissionInfoUser);
                        } else {
                            // 包括子组织一致 取并集
                            userRule.getCanNotReadFields().addAll(roleRule.getCanNotReadFields());
                            userRule.getCanNotWriteFields().addAll(roleRule.getCanNotWriteFields());

                            FieldPermissionInfo fieldPermissionInfoUser = new FieldPermissionInfo();
                            fieldPermissionInfoUser.setDimType(dimType);
                            fieldPermissionInfoUser.setOrgId(dimId);
                            fieldPermissionInfoUser.setIncludeSubOrg(userIsincludesuborg);
                            fieldPermissionInfoUser.setFieldControlRule(userRule);
                            fieldPermOrgs.add(fieldPermissionInfoUser);
                        }
                    } else {
                        // 仅用户
                        FieldPermissionInfo fieldPermissionInfoUser = new FieldPermissionInfo();
                        fieldPermissionInfoUser.setDimType(dimType);
                        fieldPermissionInfoUser.setOrgId(dimId);
                        fieldPermissionInfoUser.setIncludeSubOrg(userIsincludesuborg);
                        fieldPermissionInfoUser.setFieldControlRule(userRule);
                        fieldPermOrgs.add(fieldPermissionInfoUser);
                    }
                } else {
                    // With the shown caller every id in dimTypeIdMap was added together with a
                    // data map by getDimTypeDimIdFieldPermMap, so at least one side is present
                    // here.
                    if (roleData == null) {
                        //用户和角色都没数据，直接不处理
                        return;
                    }
                    // 仅角色不为空的时候以角色的为准
                    boolean roleIsincludesuborg = (boolean)roleData.get(KEY_ISINCLUDESUBORG);
                    FieldControlRule roleRule = (FieldControlRule)roleData.get("rule");
                    includeSubMap.put(roleIsincludesuborg, roleRule);

                    FieldPermissionInfo fieldPermissionInfoRole = new FieldPermissionInfo();
                    fieldPermissionInfoRole.setDimType(dimType);
                    fieldPermissionInfoRole.setOrgId(dimId);
                    fieldPermissionInfoRole.setIncludeSubOrg(roleIsincludesuborg);
                    fieldPermissionInfoRole.setFieldControlRule(roleRule);
                    fieldPermOrgs.add(fieldPermissionInfoRole);
                }
            }
        }
    }

    /**
     * Groups grant rows by mapped dimension type and id into a map holding one rule and the
     * include-sub-org flag per pair, and records every pair in dimTypeIdMap. No rows give an empty
     * map.
     */
    private static Map<String, Map<Long, Map<String, Object>>> getDimTypeDimIdFieldPermMap(Set<UserDimFieldPerm> udfpSet, Map<String, Set<Long>> dimTypeIdMap, Map<String, String> permCtrlTypeBigMap){
        if (null == udfpSet || udfpSet.isEmpty()) {
            return new HashMap<>(1);
        }
        Map<String, Map<Long, Map<String, Object>>> result = new HashMap<>(16);
        // 上下文
        String tempDimType = null;
        Long tempDimId = null;
        FieldControlRule rule = null;
        // Sorting on the concatenated type and id puts rows of the same pair next to each other,
        // which the change check below relies on; type "DIM_X" with id 12 sorts by "DIM_X12".
        List<UserDimFieldPerm> collect = udfpSet.stream().sorted(Comparator.comparing(x -> x.getDimType() + x.getDimId())).collect(Collectors.toList());
        for (UserDimFieldPerm one : collect) {
            String dimTypeSmall = one.getDimType();
            // Rows whose small dimension type has no entry in permCtrlTypeBigMap are skipped.
            String dimType = permCtrlTypeBigMap.get(dimTypeSmall);
            if (StringUtils.isEmpty(dimType)) {
                continue;
            }
            Long dimId = one.getDimId();
            // A new pair starts a fresh rule; later rows of the same pair add to it.
            if (!Objects.equals(dimType, tempDimType) || !dimId.equals(tempDimId)) {
                tempDimType = dimType;
                tempDimId = dimId;
                dimTypeIdMap.computeIfAbsent(dimType, k -> new HashSet<>(16)).add(dimId);
                Map<String, Object> data = result.computeIfAbsent(dimType, k -> new HashMap<>(16)).computeIfAbsent(dimId, k -> new HashMap<>(8));
                rule = new FieldControlRule();
                rule.setCanNotReadFields(new HashSet<>(16));
                rule.setCanNotWriteFields(new HashSet<>(16));
                data.put("rule", rule);
                // The flag comes from the first row of each pair; later rows of the pair do not
                // change it.
                data.put(KEY_ISINCLUDESUBORG, one.getIncludeSub() ? Boolean.TRUE : Boolean.FALSE);
            }
            String fieldName = one.getFieldName();
            String controlMode = one.getControlMode();
            // FORBID_VIEW rows go to the can-not-read set, FORBID_EDIT rows to the can-not-write
            // set, and other modes are ignored.
            if (controlMode.equals(EnumsFieldPermCtrlMode.FORBID_VIEW.getType())) {
                rule.getCanNotReadFields().add(fieldName);
                continue;
            }
            if (controlMode.equals(EnumsFieldPermCtrlMode.FORBID_EDIT.getType())) {
                rule.getCanNotWriteFields().add(fieldName);
            }
        }
        return result;
    }
    /**
     * Any error is logged and passed on to the caller.
     */
    public static FieldControlRules getFieldControlRules(long pUserId, String pAppId, String pEntityNum) {
        // The rethrow needs no throws clause because the try body throws only unchecked
        // exceptions.
        try {
            FieldControlRules fieldControlRules = loadFieldControlRules(pUserId, pAppId, pEntityNum);
            return fieldControlRules;
        } catch (Exception e){
            logger.error("FieldPermissionCache.getFieldControlRules:" + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Produces one rule per row of the request's collection, keyed by the primary key as a string;
     * rows with a null key are skipped and a repeated key keeps the last rule. Any exception
     * returns code -1 with the rules built so far.
     */
    public static PermRes<Map<String,FieldControlRule>> fieldControlRules2RuleMap(FieldControlRules2RuleReq req) {
        Map<String,FieldControlRule> map = new HashMap<>(8);
        try {
            DynamicObjectCollection doc = req.getDoc();
            if (null == doc || doc.isEmpty()) {
                return new PermRes<>(0, "ok" , map);
            }
            FieldControlRules fieldControlRules = req.getFieldControlRules();
            // Without rules every row gets an empty rule with all four collections set.
            if (null == fieldControlRules) {
                FieldControlRule fieldControlRule = null;
                for (DynamicObject dyn : doc) {
                    Object pkValue = dyn.getPkValue();
                    if (null == pkValue) {
                        continue;
                    }
                    fieldControlRule = new FieldControlRule();
                    fieldControlRule.setCanNotReadRuleFields(new ArrayList<>());
                    fieldControlRule.setCanNotWriteRuleFields(new ArrayList<>());
                    fieldControlRule.setCanNotReadFields(new HashSet<>());
                    fieldControlRule.setCanNotWriteFields(new HashSet<>());
                    map.put(String.valueOf(pkValue), fieldControlRule);
                }
                return new PermRes<>(0, "ok" , map);
            }
            FieldControlRule fieldControlRule = null;
            String mainOrg = req.getMainOrg();
            String dimension = req.getDimension();
            String dataDimensionField = req.getDataDimensionField();
            // The first matching case decides each row: main org, then dimension with a data
            // dimension field, then the union of every entry's rule.
            for (DynamicObject dyn : doc) {
                Object pkValue = dyn.getPkValue();
                if (null == pkValue) {
                    continue;
                }
                // 主业务组织数据权限控制 （优先）
                if (StringUtils.isNotEmpty(mainOrg)) {
                    wrapMainOrgFieldControlRule(map, fieldControlRules, mainOrg, dyn, pkValue);
                    continue;
                }
                // 有控制维度，有控制字段 （控制二级）
                if (StringUtils.isNotEmpty(dimension) && StringUtils.isNotEmpty(dataDimensionField)) {
                    wrapDimTypeFieldControlRule(map, fieldControlRules, dimension, dataDimensionField, dyn, pkValue);
                    continue;
                }
                if (!StringUtils.isEmpty(dimension) && !StringUtils.isEmpty(dataDimensionField)) {
                    fieldControlRule = new FieldControlRule();
                    fieldControlRule.setCanNotReadRuleFields(new ArrayList<>());
                    fieldControlRule.setCanNotWriteRuleFields(new ArrayList<>());
                    fieldControlRule.setCanNotReadFields(new HashSet<>());
                    fieldControlRule.setCanNotWriteFields(new HashSet<>());
                    map.put(String.valueOf(pkValue), fieldControlRule);
                    continue;
                }
                fieldControlRule = new FieldControlRule();
                fieldControlRule.setCanNotReadRuleFields(new ArrayList<>());
                fieldControlRule.setCanNotWriteRuleFields(new ArrayList<>());
                fieldControlRule.setCanNotReadFields(new HashSet<>());
                fieldControlRule.setCanNotWriteFields(new HashSet<>());
                // Without main org or dimension field the row gets every entry's fields, whatever
                // its dimension.
                for (FieldControlRuleDto listField : fieldControlRules.getFieldControlRuleDtos()) {
                    FieldControlRule temp = listField.getFieldControlRule();
                    if (temp != null) {
                        fieldControlRule.getCanNotReadRuleFields().addAll(temp.getCanNotReadRuleFields());
                        fieldControlRule.getCanNotWriteRuleFields().addAll(temp.getCanNotWriteRuleFields());
                        fieldControlRule.getCanNotReadFields().addAll(temp.getCanNotReadFields());
                        fieldControlRule.getCanNotWriteFields().addAll(temp.getCanNotWriteFields());
                    }
                }
                map.put(String.valueOf(pkValue), fieldControlRule);
            }
        } catch (Exception e) {
            // A null req fails at getDoc inside the try, so it ends here with an empty request
            // string.
            String reqStr = null == req ? "" : SerializationUtils.toJsonString(req);
            logger.error("FieldPermissionCache.fieldControlRules2RuleMap error, reqStr: {}", reqStr, e);
            return new PermRes<>(-1, "error", map);
        }
        return new PermRes<>(0, "ok" , map);
    }

    // 主业务组织数据权限控制 （优先）
    private static void wrapMainOrgFieldControlRule(Map<String, FieldControlRule> map, FieldControlRules fieldControlRules, String mainOrg, DynamicObject dyn, Object pkValue) {
        // Gives the row the fields of every "DIM_ORG" entry whose main org is the row's org, or
        // which covers sub-orgs and lists that org among them. A row at org 7 matches an entry for
        // org 3 with sub-orgs [7, 8]. Entries of other dimension types are ignored.
        FieldControlRule fieldControlRule;
        fieldControlRule = new FieldControlRule();
        fieldControlRule.setCanNotReadRuleFields(new ArrayList<>());
        fieldControlRule.setCanNotWriteRuleFields(new ArrayList<>());
        fieldControlRule.setCanNotReadFields(new HashSet<>());
        fieldControlRule.setCanNotWriteFields(new HashSet<>());
        // -1 when the row's main org is missing or is neither an object nor a Long.
        long orgId = getMainOrgId(dyn, mainOrg);
        for (FieldControlRuleDto listField : fieldControlRules.getFieldControlRuleDtos()) {
            String dimType = listField.getDimType();
            if (StringUtils.isEmpty(dimType)) {
                continue;
            }
            // orgId is boxed to Long for both comparisons, so the match is by value.
            if (Objects.equals("DIM_ORG", dimType) && (Objects.equals(listField.getMainOrgId(), orgId) || (listField.getIncludeSubOrg() && (listField.getSubOrgId().contains(orgId))))) {
                FieldControlRule temp = listField.getFieldControlRule();
                if (temp != null) {
                    fieldControlRule.getCanNotReadRuleFields().addAll(temp.getCanNotReadRuleFields());
                    fieldControlRule.getCanNotWriteRuleFields().addAll(temp.getCanNotWriteRuleFields());
                    fieldControlRule.getCanNotReadFields().addAll(temp.getCanNotReadFields());
                    fieldControlRule.getCanNotWriteFields().addAll(temp.getCanNotWriteFields());
                }
            }
        }
        map.put(String.valueOf(pkValue), fieldControlRule);
    }
    // 有控制维度，有控制字段 （控制二级）
    private static void wrapDimTypeFieldControlRule(Map<String, FieldControlRule> map, FieldControlRules fieldControlRules, String dimension, String dataDimensionField, DynamicObject dyn, Object pkValue) {
        // Gives the row the fields of every entry whose dimension type equals the requested
        // dimension and whose main id or sub-org list holds the row's value in
        // "<dataDimensionField>_id".
        FieldControlRule fieldControlRule;
        fieldControlRule = new FieldControlRule();
        fieldControlRule.setCanNotReadRuleFields(new ArrayList<>());
        fieldControlRule.setCanNotWriteRuleFields(new ArrayList<>());
        fieldControlRule.setCanNotReadFields(new HashSet<>());
        fieldControlRule.setCanNotWriteFields(new HashSet<>());
        for (FieldControlRuleDto listField : fieldControlRules.getFieldControlRuleDtos()) {
            String dimType = listField.getDimType();
            if (StringUtils.isEmpty(dimType)) {
                continue;
            }
            if (Objects.equals(dimension, dimType)) {
                // A row whose key is the Long 0 takes every entry of the dimension without reading
                // its field; an Integer 0 or a string does not match here.
                if (Objects.equals(0L, pkValue)) {
                    FieldControlRule temp = listField.getFieldControlRule();
                    if (temp != null) {
                        fieldControlRule.getCanNotReadRuleFields().addAll(temp.getCanNotReadRuleFields());
                        fieldControlRule.getCanNotWriteRuleFields().addAll(temp.getCanNotWriteRuleFields());
                        fieldControlRule.getCanNotReadFields().addAll(temp.getCanNotReadFields());
                        fieldControlRule.getCanNotWriteFields().addAll(temp.getCanNotWriteFields());
                    }
                    continue;
                }
                Object value = null;
                try {
                    // A missing property or an exception while reading it skips only this entry,
                    // not the row; the error is logged under the FieldEdit logger.
                    boolean containsProperty = dyn.containsProperty(dataDimensionField + "_id");
                    if (!containsProperty) {
                        continue;
                    }
                    value= dyn.get(dataDimensionField + "_id");
                } catch (Exception e){
                    Log logger = LogFactory.getLog(FieldEdit.class);
                    logger.error("FieldPermissionCache.wrapDimTypeFieldControlRule error ", e);
                    continue;
                }
                if (null == value) {
                    continue;
                }
                // Objects.equals matches only a Long of the same value as the main org id, so a
                // value of another numeric type does not match this test.
                if (Objects.equals(listField.getMainOrgId(), value) || (listField.getIncludeSubOrg() && (listField.getSubOrgId().contains(value)))) {
                    FieldControlRule temp = listField.getFieldControlRule();
                    if (temp != null) {
                        fieldControlRule.getCanNotReadRuleFields().addAll(temp.getCanNotReadRuleFields());
                        fieldControlRule.getCanNotWriteRuleFields().addAll(temp.getCanNotWriteRuleFields());
                        fieldControlRule.getCanNotReadFields().addAll(temp.getCanNotReadFields());
                        fieldControlRule.getCanNotWriteFields().addAll(temp.getCanNotWriteFields());
                    }
                }
            }
        }
        map.put(String.valueOf(pkValue), fieldControlRule);
    }
    /**
     * Reads the main org field: a referenced object yields its primary key parsed as a long, so
     * key 42 gives 42, and a Long is returned as is. A null row, empty field name, null value or
     * any other type gives -1; a key that is not numeric makes parseLong throw.
     */
    private static long getMainOrgId(DynamicObject dyn, String mainOrg) {
        long orgId = -1L;
        if (null != dyn && !kd.bos.dataentity.utils.StringUtils.isEmpty(mainOrg)) {
            Object orgObj = dyn.get(mainOrg);
            if (orgObj == null) {
                return orgId;
            }
            if (orgObj instanceof DynamicObject) {
                return Long.parseLong(String.valueOf(((DynamicObject) orgObj).getPkValue()));
            }
            if (orgObj instanceof Long) {
                return (Long) orgObj;
            }
            return orgId;
        }
        return orgId;
    }

    /**
     * 获取资源权限控制类型与领域模型属性的关系
     *
     * @param userId
     * @param orgId
     * @param appId
     * @param entityNum
     */
    private static FieldControlRule loadFieldControlRuleOriginal(long userId, long orgId, String appId,
        String entityNum) {
        // Collects user grants through getFieldRule with "userId_orgId" and type "0", then the
        // grants of each role that UserRoleCache returns for the user, org and its superiors, with
        // type "1". One rule is returned as it is, keeping its id and inherit mode; several are
        // merged into a new rule of unioned sets without an id; none gives null.
        List<FieldControlRule> allRuleList = new ArrayList<>();
        String objectId = userId + "_" + orgId;
        // Resolved before any key is built, so all lookups below use the same app.
        if (StringUtils.isEmpty(appId)) {
            appId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
        }
        // 1. 获取分配给userId的行权限规则
        List<FieldControlRule> userFieldRules = getFieldRule(objectId, "0", appId, entityNum);
        if (userFieldRules != null && userFieldRules.size() > 0) {
            allRuleList.addAll(userFieldRules);
        }
        // 2. 获取appId+entity 对应的权限控制类型维度，并且根据orgId+维度信息，获取维度值
        PermissionControlType permCtrlType = EntityMetadataCache.getPermissionControlType(entityNum);

        String dataDimensionFieldKey = permCtrlType.getDataDimensionField();
        if (StringUtils.isEmpty(dataDimensionFieldKey)) {
            dataDimensionFieldKey = EntityMetadataCache.getDataEntityType(entityNum).getMainOrg();
        }
        // Same derivation as getOrgFunc.
        String orgFunc = "15";
        if (StringUtils.isNotEmpty(dataDimensionFieldKey)) {
            DynamicProperty property =
                EntityMetadataCache.getDataEntityType(entityNum).getProperty(dataDimensionFieldKey);
            if (property instanceof OrgProp) {
                orgFunc = ((OrgProp)property).getOrgFunc();
                if (StringUtils.isEmpty(orgFunc)) {
                    orgFunc = "15";
                }
            }
        }
        List<RoleInfo> roles = UserRoleCache.getUserRolesIncludeSuperior(userId, orgId, orgFunc, permCtrlType.getDimension());
        if (roles != null) {
            for (RoleInfo role : roles) {
                List<FieldControlRule> roleRules = getFieldRule(role.getId(), "1", appId, entityNum);
                if (roleRules != null && roleRules.size() > 0) {
                    allRuleList.addAll(roleRules);
                }
            }
        }
        if (!allRuleList.isEmpty()) {
            // The single rule is the instance from the list, not a copy.
            if (allRuleList.size() == 1) {
                return allRuleList.get(0);
            }
            Set<String> canNotReadFields = new HashSet<>(20);
            Set<String> canNotWriteFields = new HashSet<>(20);
            for (FieldControlRule rule2 : allRuleList) {
                canNotReadFields.addAll(rule2.getCanNotReadFields());
                canNotWriteFields.addAll(rule2.getCanNotWriteFields());
            }
            FieldControlRule retRule = new FieldControlRule();
            retRule.setCanNotReadFields(canNotReadFields);
            retRule.setCanNotWriteFields(canNotWriteFields);
            return retRule;
        }

        return null;
    }

    /**
     * 获取资源权限控制类型与领域模型属性的关系
     *
     * @param userId
     * @param orgId
     * @param appId
     * @param entityNum
     */
    private static FieldControlRule loadFieldControlRule(long userId, long orgId, String appId, String entityNum) {
        // The assert is checked only when assertions are enabled. A custom service result is
        // returned even if null; on an exception, including a failed cast, the error is logged and
        // the built-in collection runs.
        assert entityNum != null;
        Map<String, Object> customParam = new HashMap<>();
        CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo(appId, customParam);
        if (customServInfo != null) {
            // 自定义服务提供商插件方式来处理获取 该用户(及角色)在该业务应用下，单据上设置的所有行权限规则方法
            String servFactory = customServInfo.getServiceFactory();
            String servName = customServInfo.getServiceName();
            String appNum = customServInfo.getAppNum();
            String servAppNum = customServInfo.getServAppNum();
            Object customResult = null;
            DispatchService service = ServiceLookup.lookup(DispatchService.class, servAppNum);
            try {
                customResult = service.invoke(servFactory, servName, "getFieldControlRule",
                    new Object[] {userId, orgId, appId, entityNum, customParam});
                FieldControlRule fcr = (FieldControlRule)customResult;
                return fcr;
            } catch (Exception e) {
                String errorMsg = getMessage1() + appNum + "）" +
                    ResManager.loadKDString("自定义扩展数据规则(getFieldControlRule)失败，请检查注册的服务是否正确。", "FieldPermissionCache_3",
                        "bos-permission-cache", new Object[0])
                    + e.getMessage();
                logger.error(errorMsg);
            }
        }
        return loadFieldControlRuleOriginal(userId, orgId, appId, entityNum);
    }

    /**
     * 获取字段权限规则 【插件扩展】
     *
     * @param userId
     * @param orgId
     * @param appId
     * @param entityNum
     */
    public static FieldControlRule getFieldControlRule(long userId, long orgId, String appId, String entityNum) {
        // Same caching scheme as getFieldRulesSum, keyed by method, user, org, app and entity, so
        // each org has its own entry and a null result is remembered as an empty string.
        String type = CacheMrg.getType4FieldPermObj();
        String buildKey = buildKey("getFieldControlRule", userId, orgId, appId, entityNum);
        FieldControlRule result = null;
        Map<String, Object> tempResult = null;
        String value = CacheMrg.getCache(type, buildKey);
        if (value == null) {
            result = loadFieldControlRule(userId, orgId, appId, entityNum);
            if (result != null) {
                CacheMrg.putCache(type, buildKey, SerializationUtils.toJsonString(result));
            } else {
                CacheMrg.putCache(type, buildKey, "");
            }
        } else {
            if (StringUtils.isEmpty(value)) {
                result = null;
            } else {
                tempResult = (Map<String, Object>)SerializationUtils.fromJsonString(value, Map.class);
                if (tempResult == null || tempResult.isEmpty()) {
                    result = null;
                } else {
                    result = fromMapToFieldControlRule(tempResult);
                }
            }
        }
        return result;
    }

    /**
     * Maps each org of the user's direct grant rows to the rule getFieldControlRule returns for
     * that org, which can be null; a repeated org is looked up again and replaces its entry.
     * Returns null when there are no rows.
     */
    @Deprecated
    private static Map<Long, FieldControlRule> loadAllFieldControlRule(long pUserId, String pAppId,
        String pEntityNum) {
        String PROP_ORG = "org";
        String PROP_BIZAPP = "fieldperm.fieldrule.bizapp";
        String PROP_ENTITYTYPE = "fieldperm.fieldrule.entitytype";
        String PROP_USER = "user";
        String UserFieldPermEntityType = "perm_userfieldperm";
        Map<Long, FieldControlRule> fcrMap = null;
        StringBuilder sbSelectedFields = new StringBuilder("id").append(",").append(PROP_ORG);
        String selectedFields = sbSelectedFields.toString();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(PROP_ENTITYTYPE, "=", pEntityNum));
        filters.add(new QFilter(PROP_USER, "=", pUserId));
        if (StringUtils.isNotEmpty(pAppId)) {
            filters.add(new QFilter(PROP_BIZAPP, "=", pAppId));
        }
        DynamicObjectCollection doc =
            QueryServiceHelper.query(UserFieldPermEntityType, selectedFields, filters.toArray(new QFilter[] {}));
        if (doc != null && doc.size() > 0) {
            fcrMap = new HashMap<>();
            for (DynamicObject dObj : doc) {
                Long orgId = dObj.getLong(PROP_ORG);
                FieldControlRule fcr = getFieldControlRule(pUserId, orgId, pAppId, pEntityNum);
                fcrMap.put(orgId, fcr);
            }
        }
        return fcrMap;
    }

    /**
     * 给用户分配的行权限规则列表,适用于按照用户+组织维度识别规则
     *
     * @param pUserId
     * @param pAppId
     * @param pEntityNum
     * @return
     */
    @Deprecated
    public static Map<Long, FieldControlRule> getAllFieldControlRule(long pUserId, String pAppId, String pEntityNum) {
        // The cache key uses the appId as passed, before the empty-app substitution below, while
        // the loader receives the resolved app.
        String type = CacheMrg.getType4FieldPermObj();
        String buildKey = buildKey("getAllFieldControlRule", pUserId, pAppId, pEntityNum);
        Map<String, Map<String, Object>> tempResult = null;
        Map<Long, FieldControlRule> result = null;
        if (StringUtils.isEmpty(pAppId)) {
            pAppId = PermCommonUtil.getCheckPermAppId(pAppId, pEntityNum);
        }
        String value = CacheMrg.getCache(type, buildKey);
        if (value == null) {
            result = loadAllFieldControlRule(pUserId, pAppId, pEntityNum);
            if (result != null) {
                CacheMrg.putCache(type, buildKey, SerializationUtils.toJsonString(result));
            } else {
                CacheMrg.putCache(type, buildKey, "");
            }
        } else {
            if (StringUtils.isEmpty(value)) {
                result = null;
            } else {
                // JSON object keys are strings, so org ids come back as text and are parsed with
                // Long.valueOf; entries whose rule map is null or empty are skipped.
                tempResult = (Map<String, Map<String, Object>>)SerializationUtils.fromJsonString(value, Map.class);
                if (tempResult == null || tempResult.isEmpty()) {
                    result = null;
                } else {
                    result = new HashMap<>();
                    for (Map.Entry<String, Map<String, Object>> entry : tempResult.entrySet()) {
                        String key = entry.getKey();
                        Map<String, Object> map = entry.getValue();
                        if (map == null || map.isEmpty()) {
                            continue;
                        }
                        FieldControlRule fcr = fromMapToFieldControlRule(map);
                        result.put(Long.valueOf(key), fcr);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Rebuilds a rule from its JSON map: both field lists must be present, since a missing key
     * gives null and the HashSet constructor throws NullPointerException. The rule-field lists are
     * set only when non-empty, otherwise they stay at FieldControlRule's default.
     */
    public static FieldControlRule fromMapToFieldControlRule(Map<String, Object> map) {
        FieldControlRule result = new FieldControlRule();
        result.setId((String)map.get("id"));
        result.setCanNotWriteFields(new HashSet<String>((List<String>)map.get("canNotWriteFields")));
        result.setCanNotReadFields(new HashSet<String>((List<String>)map.get("canNotReadFields")));
        List<Map<String, Object>> canNotWriteRuleList = (List<Map<String, Object>>)map.get("canNotWriteRuleFields");
        List<FieldControlRuleField> tempCanNotWriteRuleList = null;
        if (!CollectionUtils.isEmpty(canNotWriteRuleList)) {
            tempCanNotWriteRuleList = new ArrayList<>(canNotWriteRuleList.size());
            for (Map<String, Object> canNotWriteRule : canNotWriteRuleList) {
                FieldControlRuleField fcrf = fromMapToFieldControlRuleField(canNotWriteRule);
                tempCanNotWriteRuleList.add(fcrf);
            }
            result.setCanNotWriteRuleFields(tempCanNotWriteRuleList);
        }
        List<Map<String, Object>> canNotReadRuleList = (List<Map<String, Object>>)map.get("canNotReadRuleFields");
        List<FieldControlRuleField> tempCanNotReadRuleList = null;
        if (!CollectionUtils.isEmpty(canNotReadRuleList)) {
            tempCanNotReadRuleList = new ArrayList<>(canNotReadRuleList.size());
            for (Map<String, Object> canNotReadRule : canNotReadRuleList) {
                FieldControlRuleField fcrf = fromMapToFieldControlRuleField(canNotReadRule);
                tempCanNotReadRuleList.add(fcrf);
            }
            result.setCanNotReadRuleFields(tempCanNotReadRuleList);
        }
        return result;
    }

    /**
     * Copies only the "field" entry; any other entries of the map are ignored.
     */
    public static FieldControlRuleField fromMapToFieldControlRuleField(Map<String, Object> map) {
        FieldControlRuleField result = new FieldControlRuleField();
        result.setField((String)map.get("field"));
        return result;
    }
}
