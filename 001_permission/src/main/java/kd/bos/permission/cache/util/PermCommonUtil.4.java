package kd.bos.permission.cache.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.org.OrgViewSchemeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class PermCommonUtil {

    private static Log logger = LogFactory.getLog(PermCommonUtil.class);

    @Deprecated
    public static String getCheckPermAppId(String curAppId, String entityNum) {
        // Rebuilds the relation maps on every call. Callers resolving many entities should build
        // paramMap once and use the three-argument overload.
        Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
        Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
        extAppAndOrgnlAppRelParamMap.put("entityNumList", new ArrayList<>(1));
        extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
        Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("entOriAppIdMap", entOriAppIdMap);
        paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
        return getCheckPermAppId(curAppId, entityNum, paramMap);
    }

    public static String getCheckPermAppId(String curAppId, String entityNum, Map<String, Object> paraMap) {
        List<String> entityNums = new ArrayList<>(10);
        entityNums.add(entityNum);
        // The result is the entry for entityNum, or null when the map has none.
        Map<String, String> checkPermEntityAppMap = getCheckPermEntityAppMap3New(curAppId, entityNums, paraMap);
        String checkPermAppId = checkPermEntityAppMap.get(entityNum);
        // Only calls where the resolved app differs from curAppId are logged, to keep the log
        // limited to cross-app checks.
        if (!Objects.equals(curAppId, checkPermAppId)) {
            //只有跨应用才需要加入日志
            logger.info("PermCommonUtil.getCheckPermAppId(): curAppId:" + curAppId + ", checkPermAppId:" + checkPermAppId );
        }
        return checkPermAppId;
    }

    public static String getCheckPermAppId2(String curAppId, String entityNum) {
        Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
        Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
        extAppAndOrgnlAppRelParamMap.put("entityNumList", new ArrayList<>(1));
        extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
        Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
        // The key names "entOriAppIdMap" and "extAppOrgnlAppMap" must match what the
        // three-argument overload reads.
        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("entOriAppIdMap", entOriAppIdMap);
        paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
        return getCheckPermAppId2(curAppId, entityNum, paramMap);
    }

    /**
     * 通过 getCheckPermEntityAppMap2New 取得实体的权限应用id
     */
    public static String getCheckPermAppId2(String curAppId, String entityNum, Map<String, Object> paramMap) {
        List<String> entityNums = new ArrayList<>();
        entityNums.add(entityNum);
        Map<String, String> checkPermEntityAppMap = getCheckPermEntityAppMap2New(curAppId, entityNums, paramMap);
        String checkPermAppId = checkPermEntityAppMap.get(entityNum);
        return checkPermAppId;
    }

    public static List<String> str2List(String str) {
        List<String> list = new ArrayList<>();
        // str must not be null. Empty segments are dropped and whitespace is kept, so "a,,b" gives
        // [a, b] and " a" stays " a".
        String[] strArray = str.split(",");
        for (String s : strArray) {
            if (s == null || s.length() <= 0) {
                continue;
            }
            list.add(s);
        }
        return list;
    }

    /**
     * Null or empty input gives "". Elements are not escaped, so an element containing a comma
     * will not split back to the same list.
     */
    public static String list2Str(List<String> list) {
        if (list == null || list.isEmpty()) {
            return "";
        }
        StringBuilder sbStr = new StringBuilder();
        for (String s : list) {
            if (sbStr.length() > 0) {
                sbStr.append(',');
            }
            // A null element is appended as the text "null".
            sbStr.append(s);
        }
        return sbStr.toString();
    }

    public static List<String> getAllUserAppIds() {
        StringBuilder sql = new StringBuilder();
        sql.append("select a.fid, a.falluserapp aAllUserApp, b.falluserapp bAllUserApp");
        sql.append(" from t_meta_bizapp a");
        sql.append(" left join t_meta_appruntime b on a.fid = b.fid ");
        List<String> result=	DB.query(DBRoute.meta,sql.toString(),null,
                new ResultSetHandler<List<String>>() {

                    @Override
                    public List<String> handle(ResultSet rs) throws SQLException {
                        List<String> list = new ArrayList<>(20);
                        while (rs.next()) {
                            String appId = rs.getString("fid");
                            String aAllUserApp = rs.getString("aAllUserApp");
                            String bAllUserApp = rs.getString("bAllUserApp");
                            // With the left join, b can be missing. A non-empty runtime value from
                            // b overrides the value from a, and only the exact value "1" selects
                            // the app.
                            String allUserApp  = StringUtils.isEmpty(bAllUserApp) ? aAllUserApp : bAllUserApp;
                            if (!Objects.equals("1", allUserApp) ) {
                                continue;
                            }
                            list.add(appId);
                        }
                        return list;
                    }
                });
        return result;
    }


    /**
     * 获取维度的显示名称
     *
     * @param dimType ：维度编号
     */
    public static String getDimTypeName(String dimType) {
        // Entity numbers are first mapped to their control type number, because the query matches
        // on the control type number.
        String[] suitableDimType=getSuitableDimType(dimType);
        dimType=suitableDimType[0];
        StringBuilder sql = new StringBuilder("select a.fname defname, b.fname name ")
                .append("from t_perm_ctrltype a ").append("left join t_perm_ctrltype_l b on a.fid=b.fid ")
                .append("where a.fnumber = ? and b.flocaleid = ? ");
        Object[] params = {dimType, RequestContext.get().getLang()};
        String name = DB.query(DBRoute.permission, sql.toString(), params, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet resultSet) throws Exception {
                // Returns the localized name for the request language, or the default name when
                // that is empty. Returns an empty string when no row matches.
                if (resultSet.next()) {
                    String name = resultSet.getString("name");
                    if (StringUtils.isEmpty(name)) {
                        name = resultSet.getString("defname");
                    }
                    return name;
                }
                return "";
            }
        });
        return name;
    }

    /**
     * 根据数据对象实体编号或权限控制类型编号获取正确的维度
     *
     * @param dimType ：维度编号
     *
     * @return [0]:权限控制类型编号 [1]:数据对象实体编号 [2]:id [3]:名称
     */
    public static String[] getSuitableDimType(String dimType) {
        return getSuitableDimType(dimType, false);
    }

    /**
     * 根据数据对象实体编号或权限控制类型编号获取正确的维度
     * ，如果能找到用新的权限控制类型编号替换，不能则为原本就是新的权限控制类型编号，不替换。
     *
     * @param dimType  ：维度编号
     * @param multiDim ：是否多个维度。true，如果找不到维度对象，也不返回默认值
     *
     * @return [0]:权限控制类型编号 [1]:数据对象实体编号 [2]:id [3]:名称
     */
    public static String[] getSuitableDimType(String dimType, boolean multiDim) {
        if (StringUtils.isEmpty(dimType)) {
            return new String[]{"", "", "", ""};
        }
        // DIM_NULL maps to the organisation dimension only for a single dimension. With multiDim
        // it falls through to the lookups and usually ends in the empty array.
        if (!multiDim && dimType.equals("DIM_NULL")) {
            // 单个维度的默认组织维度
            return new String[]{"DIM_ORG", "bos_org", "DIM_ORG",
                    ResManager.loadKDString("组织", "PermCommonUtil_0", "bos-permission-cache")};
        }
        // The value is first treated as a control type number. Only if that finds nothing is it
        // treated as a business object entity number, and the stored number replaces it in slot 0.
        DynamicObject dObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "bizobjectid.id,id,name",
                new QFilter[]{new QFilter("number", "=", dimType)});
        if (dObj != null) {
            String dimTypeEntNum = dObj.getString("bizobjectid.id");
            String id = dObj.getString("id");
            String name = dObj.getString("name");
            return new String[]{dimType, dimTypeEntNum, id, name};
        }
        dObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "number,id,name",
                new QFilter[]{new QFilter("bizobjectid", "=", dimType)});
        if (dObj != null) {
            String newDimType = dObj.getString("number");
            String id = dObj.getString("id");
            String name = dObj.getString("name");
            return new String[]{newDimType, dimType, id, name};
        }
        // Unknown values give four empty strings, never null, so callers can index the result
        // without a null check.
        return new String[]{"", "", "", ""};
    }

    public static boolean needDimControl(String entityNum) {
        if (StringUtils.isEmpty(entityNum)) {
            return false;
        }
        // An unknown entity number returns false instead of throwing.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        if (dataEntityType == null) {
            return false;
        }
        PermissionControlType permissionControlType = dataEntityType.getPermissionControlType();
        // Dimension control needs function control to be on, a dimension other than DIM_NULL, and
        // a dimension field. For DIM_ORG the entity's main org is an accepted substitute for the
        // field.
        boolean controlFunction = permissionControlType.isControlFunction();
        if (!controlFunction) {
            return false;
        }
        String dimension = permissionControlType.getDimension();
        if ("DIM_NULL".equals(dimension)) {
            return false;
        }
        if ("DIM_ORG".equals(dimension)) {
            String dataDimensionField = permissionControlType.getDataDimensionField();
            String mainOrg = dataEntityType.getMainOrg();
            if (StringUtils.isEmpty(dataDimensionField) && StringUtils.isEmpty(mainOrg)) {
                return false;
            }
        } else {
            String dataDimensionField = permissionControlType.getDataDimensionField();
            if (StringUtils.isEmpty(dataDimensionField)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 取得实体行权限组织视图 默认主分配字段
     */
    public static String getPermOrgViewScheme(String entityNum) {
        return getPermOrgViewScheme(entityNum, "1");
    }

    /**
     * 取得实体行权限组织视图功能编码 默认主分配字段
     */
    public static String getPermOrgFuncId(String entityNum) {
        return getPermOrgFuncId(entityNum, "1");
    }

    /**
     * Null or empty input returns an empty map without a query. Null cache entries are skipped,
     * and a repeated fnumber keeps the last name.
     */
    public static Map<String, String> getPermOrgFuncNameMap(Set<String> orgViewSet) {
        if (null == orgViewSet || orgViewSet.isEmpty()) {
            return new HashMap<>(1);
        }

        Map<Object, DynamicObject> bos_org_biz = BusinessDataServiceHelper.loadFromCache("bos_org_biz",
                "fnumber, fname", new QFilter[]{new QFilter("fnumber", "in", orgViewSet)});

        if (null == bos_org_biz || bos_org_biz.isEmpty()) {
            return new HashMap<>(1);
        }

        Map<String, String> map = new HashMap<>(8);
        for (Map.Entry<Object, DynamicObject> mm : bos_org_biz.entrySet()) {
            DynamicObject value = mm.getValue();
            if (null == value) {
                continue;
            }
            map.put(value.getString("fnumber"), value.getString("fname"));
        }

        return map;
    }

    /**
     * 基于指定的分配字段值，取得分配所使用的组织字段属性(的Key)
     *
     * @param entityNum        实体编号
     * @param permCtrlFieldSeq 分配字段值
     */
    public static String getCheckPermOrg(String entityNum, String permCtrlFieldSeq) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        return getCheckPermOrg(dataEntityType, permCtrlFieldSeq);
    }

    /**
     * 取得实体行权限分配所使用的组织字段属性(的Key) 默认主分配字段
     *
     * @param entityNum 实体编号
     */
    public static String getCheckPermOrg(String entityNum) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        return getCheckPermOrg(dataEntityType, "1");
    }

    /**
     * 取得实体行权限分配所使用的组织字段属性(的Key) 默认主分配字段
     *
     * @param dataEntityType 数据实体对象元数据
     */
    public static String getCheckPermOrg(MainEntityType dataEntityType) {
        return getCheckPermOrg(dataEntityType, "1");
    }

    /**
     * 基于指定的分配字段值，取得分配所使用的组织字段属性(的Key)
     *
     * @param dataEntityType   数据实体对象元数据
     * @param permCtrlFieldSeq 分配字段值
     */
    public static String getCheckPermOrg(MainEntityType dataEntityType, String permCtrlFieldSeq) {
        PermissionControlType permCtrlType = dataEntityType.getPermissionControlType();
        String entityNum = dataEntityType.getName();
        // Only "1" (main field) and "2" (assist field) are accepted. Any other value, including
        // null, yields null.
        if (!"1".equals(permCtrlFieldSeq) && !"2".equals(permCtrlFieldSeq)) {
            return null;
        }
        if (!PermCommonUtil.needDimControl(entityNum)) {
            return null;
        }
        if (!"DIM_ORG".equals(permCtrlType.getDimension())) {
            return null;
        }
        String orgFieldKey = null;
        if ("2".equals(permCtrlFieldSeq)) {
            String assistDimField = permCtrlType.getDataAssistDimensionField();
            if (StringUtils.isEmpty(assistDimField)) {
                return null;
            }
            orgFieldKey = assistDimField;
        } else {
            String mainDimField = permCtrlType.getDataDimensionField();
            if (StringUtils.isEmpty(mainDimField)) {
                // 该实体未配置行权限主维度，用单据主组织做分配上下文
                String mainOrg = dataEntityType.getMainOrg();
                if (StringUtils.isEmpty(mainOrg)) {
                    return null;
                } else {
                    orgFieldKey = mainOrg;
                }
            } else {
                orgFieldKey = mainDimField;
            }
        }
        // A field key stored as the text "null", in any case, is returned as an empty string
        // rather than a key.
        if ("null".equalsIgnoreCase(orgFieldKey)) {
            return "";
        }
        return orgFieldKey;
    }

    /**
     * 取得实体行权限分配所使用的维度属性(的Key) 默认主分配字段 如果维度ID为组织，则获取对应的key，否则由传入的key决定
     *
     * @param entityNum 实体编号
     */
    public static String getCheckPermDimObjFieldKey(String entityNum) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        return getCheckPermDimObjFieldKey(dataEntityType, "1");
    }

    /**
     * 基于指定的分配字段值，取得分配所使用的维度属性(的Key)，如果维度ID为组织，则获取对应的key，否则由传入的key决定
     *
     * @param dataEntityType   数据实体对象元数据
     * @param permCtrlFieldSeq 分配字段值
     */
    public static String getCheckPermDimObjFieldKey(MainEntityType dataEntityType, String permCtrlFieldSeq) {
        PermissionControlType permCtrlType = dataEntityType.getPermissionControlType();
        String entityNum = dataEntityType.getName();
        if (!"1".equals(permCtrlFieldSeq) && !"2".equals(permCtrlFieldSeq)) {
            return null;
        }
        if (!PermCommonUtil.needDimControl(entityNum)) {
            return null;
        }
        // 组织维度情况
        if ("DIM_ORG".equals(permCtrlType.getDimension())) {
            return getCheckPermOrg(dataEntityType, permCtrlFieldSeq);
        }
        String dimObjFieldKey = null;
        // 辅助维度
        if ("2".equals(permCtrlFieldSeq)) {
            String assistDimField = permCtrlType.getDataAssistDimensionField();
            if (StringUtils.isEmpty(assistDimField)) {
                return null;
            } else {
                dimObjFieldKey = assistDimField;
            }
        } else {
            String mainDimField = permCtrlType.getDataDimensionField();
            if (StringUtils.isEmpty(mainDimField)) {
                return null;
            } else {
                dimObjFieldKey = mainDimField;
            }
        }
        if ("null".equalsIgnoreCase(dimObjFieldKey)) {
            return "";
        }
        return dimObjFieldKey;
    }

    /**
     * 基于指定的分配字段值，取得分配所使用的组织字段的组织职能编码 默认：15
     *
     * @param entityNum        实体编号
     * @param permCtrlFieldSeq 分配字段值
     */
    public static String getPermOrgFuncId(String entityNum, String permCtrlFieldSeq) {
        String ORGFUNCID_BIZUNIT = "15";
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        String orgFieldKey = getCheckPermOrg(dataEntityType, permCtrlFieldSeq);
        // An empty or null key from getCheckPermOrg, including the "null" text case, gives "15".
        if (StringUtils.isEmpty(orgFieldKey)) {
            return ORGFUNCID_BIZUNIT;
        }
        OrgProp orgProp = (OrgProp) dataEntityType.getProperty(orgFieldKey);
        if (orgProp == null) {
            return ORGFUNCID_BIZUNIT;
        }
        String orgFunc = orgProp.getOrgFunc();
        if (StringUtils.isEmpty(orgFunc)) {
            return ORGFUNCID_BIZUNIT;
        }
        return orgFunc;
    }

    /**
     * 基于指定的分配字段值，取得分配所使用的组织字段的视图方案 默认：15
     *
     * @param entityNum        实体编号
     * @param permCtrlFieldSeq 分配字段值
     */
    public static String getPermOrgViewScheme(String entityNum, String permCtrlFieldSeq) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        return getPermOrgViewScheme(dataEntityType, permCtrlFieldSeq);
    }

    /**
     * 取得实体行权限组织视图 默认主分配字段
     */
    public static String getPermOrgViewScheme(MainEntityType dataEntityType) {
        return getPermOrgViewScheme(dataEntityType, "1");
    }

    /**
     * 基于指定的分配字段值，取得分配所使用的组织字段的视图方案 默认：15
     *
     * @param dataEntityType   数据实体对象元数据
     * @param permCtrlFieldSeq 分配字段值
     */
    public static String getPermOrgViewScheme(MainEntityType dataEntityType, String permCtrlFieldSeq) {
        String ORGFUNCID_BIZUNIT = "15";
        String orgFieldKey = getCheckPermOrg(dataEntityType, permCtrlFieldSeq);
        if (StringUtils.isEmpty(orgFieldKey)) {
            return ORGFUNCID_BIZUNIT;
        }
        return getPermOrgViewSchemeByOrgField(dataEntityType, orgFieldKey);
    }

    public static String getPermOrgViewSchemeByOrgField(String entityNum, String orgFieldKey) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        return getPermOrgViewSchemeByOrgField(dataEntityType, orgFieldKey);
    }

    public static String getPermOrgViewSchemeByOrgField(MainEntityType dataEntityType, String orgFieldKey) {
        String ORGFUNCID_BIZUNIT = "15";
        OrgProp orgProp = null;
        DynamicProperty property = dataEntityType.getProperty(orgFieldKey);
        // Any property that is not an OrgProp, or a missing property, gives the default "15".
        if (property instanceof OrgProp) {
            orgProp = (OrgProp) dataEntityType.getProperty(orgFieldKey);
        }
        if (property == null || orgProp == null) {
            return ORGFUNCID_BIZUNIT;
        }
        // Order of preference: the view scheme number, then the org function, then "15".
        OrgViewSchemeProp orgViewScheme = orgProp.getOrgViewScheme();
        if (orgViewScheme != null) {
            String orgViewSchemeNum = orgViewScheme.getNumber();
            if (StringUtils.isNotEmpty(orgViewSchemeNum)) {
                return orgViewSchemeNum;
            }
        }
        String orgFunc = orgProp.getOrgFunc();
        if (StringUtils.isEmpty(orgFunc)) {
            return ORGFUNCID_BIZUNIT;
        }
        return orgFunc;
    }

    /**
     * 根据实体编号和字段属性编号的获取其适用的组织视图编号
     */
    public static String getUseOrgViewNum(String entityNum, String propKey) {
        // Blank input, a lookup that throws, or a property that is neither BasedataProp nor
        // MulBasedataProp all return "15" instead of failing.
        if (StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(propKey)) {
            return "15";
        }
        MainEntityType dataEntityType = null;
        IDataEntityProperty prop;
        try {
            dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
            prop = null;
        } catch (Exception e) {
            logger.error("Can't find entity: " + entityNum, e);
            return "15";
        }
        try {
            prop = dataEntityType.findProperty(propKey);
        } catch (Exception e) {
            logger.error("Can't find entity[" + entityNum + "]propkey[" + propKey + "]", e);
            return "15";
        }
        // The view number comes from the org field linked to the base data property, not from the
        // property itself.
        if (prop instanceof BasedataProp) {
            BasedataProp bdProp = (BasedataProp) prop;
            String orgKey = bdProp.getOrgProp();
            return PermCommonUtil.getPermOrgViewSchemeByOrgField(dataEntityType, orgKey);
        } else if (prop instanceof MulBasedataProp) {
            MulBasedataProp mulBdProp = (MulBasedataProp) prop;
            String orgKey = mulBdProp.getOrgProp();
            return PermCommonUtil.getPermOrgViewSchemeByOrgField(dataEntityType, orgKey);
        }
        return "15";
    }

    /**
     * 验证是否存在操作权限规则对象的重复生效
     *
     * @param curOpRuleObjId       当前操作权限规则对象ID (可用于更新)
     * @param curOrgIdListFromView 当前操作权限规则对象组织范围
     * @param operationKey         当前操作权限
     * @param entityNum            当前操作权限规则对象实体编号
     */
    public static boolean existsDuplicateOpRulObjEnable(String curOpRuleObjId, List<Long> curOrgIdListFromView,
                                                        String operationKey, String entityNum, String appId) {
        List<QFilter> filterList = new ArrayList<>(10);
        filterList.add(new QFilter("entitytype.id", "=", entityNum));
        filterList.add(new QFilter("objenabled", "=", "1"));
        filterList.add(new QFilter("operationrule.operation_key", "=", operationKey));
        filterList.add(new QFilter("bizapp", "=", appId));

        // When updating, the object's own id is excluded so it does not count as its own
        // duplicate.
        if (StringUtils.isNotEmpty(curOpRuleObjId)) {
            filterList.add(new QFilter("id", "!=", curOpRuleObjId));
        }
        // True as soon as any other enabled rule object matches the same entity, operation key and
        // app.
        DynamicObject[] otherOpRuleObjDObjs =
                BusinessDataServiceHelper.load("perm_operationruleobj", "id", filterList.toArray(new QFilter[]{}));
        if (otherOpRuleObjDObjs == null || otherOpRuleObjDObjs.length == 0) {
            return false;
        }
        return true;
    }

    public static void closeDataSet(DataSet... dataSets) {
        // Null entries are skipped, so callers may pass data sets that were never opened.
        for (DataSet dataSet : dataSets) {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    public static boolean isCosmicUser(Long userId) {
        // True only for id 10. A null userId throws NullPointerException.
        if (userId.equals(10L)) {
            return true;
        }
        return false;
    }

    public static QFilter getQFilterFromEntNumRuleJson(String pEntityNum, String ruleJsonStr) {
        // An empty rule string means no filter, and null is returned instead of a match-all
        // filter.
        if (StringUtils.isEmpty(ruleJsonStr)) {
            return null;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);
        return getQFilterFromFilterGridJsonStr(entityType, ruleJsonStr);

    }

    public static Date getDefaultEndTime() {
        Date date = new Date();
        // Date.setYear adds 1900 and setMonth counts from zero, so this yields 31 December 2999,
        // 23:59:59 in the default time zone. The other fields start from the current time.
        date.setYear(1099);
        date.setMonth(11);
        date.setDate(31);
        date.setHours(23);
        date.setMinutes(59);
        date.setSeconds(59);
        // The millisecond part is carried over from the current time. Values above 500 are cut by
        // 500, so it always ends between 0 and 500. For example, 12:00:00.750 becomes
        // 12:00:00.250.
        long milliseconds = date.getTime();
        long mod = milliseconds % 1000;
        if (mod > 500) {
            milliseconds = milliseconds - 500;
            date.setTime(milliseconds);
        }

        return date;
    }

    /**
     * 基于当前时间判断，是否过期
     *
     * @return true:过期，false：未过期
     */
    public static boolean isExpireTime(Date startTime, Date endTime) {
        return isExpireTime(new Date(), startTime, endTime);
    }

    /**
     * @param specificDate
     *            指定日期
     * @param startTime
     *            开始时间
     * @param endTime
     *            结束时间
     * @return true:过期，false：未过期
     */
    public static boolean isExpireTime(Date specificDate, Date startTime, Date endTime) {
        //开始、结束时间都为空，肯定不过期,一直生效
        if (startTime == null && endTime == null) {
            // Both bounds null means always valid.
            return false;
        }
        // 开始时间为空，结束时间非空，则判定是否到过期时间（即当前时间是否大于结束时间）
        if (startTime == null && endTime != null) {
            return specificDate.after(endTime);
        }

        // 开始时间非空，结束时间为空，一定不过期(到了开始时间一直生效到无限大)
        if (startTime != null && endTime == null) {
            // A start time with no end time is never expired, even before the start.
            return false;
        }

        // 开始时间非空，结束时间非空
        return specificDate.after(endTime);

    }

    /**
     * 根据指定日期，判断是否在指定两个时间之内
     *
     * @param specificDate 指定日期
     * @param startTime    开始时间
     * @param endTime      结束时间
     *
     * @return true:在指定日期之内，false：不在指定日期之内
     */
    public static boolean isInValidateTime(Date specificDate, Date startTime, Date endTime) {
        //开始、结束时间都为空，肯定在指定日期之内,一直生效
        if (startTime == null && endTime == null) {
            // Both bounds null means always in range.
            return true;
        }
        // 开始时间为空，结束时间非空，则判定是否到过期时间（即当前时间是否小于结束时间）
        if (startTime == null) {
            return specificDate.before(endTime);
        }

        // 开始时间非空，结束时间为空，则判定是否到开始时间（即当前时间是否大于开始时间）
        if (endTime == null) {

            return specificDate.after(startTime);

        }

        // 开始时间非空，结束时间非空
        return specificDate.after(startTime) && specificDate.before(endTime);
    }

    public static boolean isInValidateTime(Date startTime, Date endTime) {
        Date now = new Date();
        return isInValidateTime(now, startTime, endTime);
    }

}
