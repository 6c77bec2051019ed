package kd.bos.permission.cache;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.DataRuleResult;
import kd.bos.permission.api.DataRuleSingleResult;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.util.StringUtils;

/**
 * Cached lookup of a user's data rules for an app, entity and permission item. It combines the
 * user's own rules with the rules of the user's roles.
 */
public class DataRuleCache{

    private static Log logger = LogFactory.getLog(DataRuleCache.class);

    /**
    * 获取数据规则
    * @param customParam 自定义参数
    * @param userId 用户主键
    * @param appId appid
    * @param entityNum 实体编码
    * @param permItemId 控制点的id
    * @return kd.bos.orm.query.QFilter
    */
    public static QFilter getDataRule(Map<String, Object> customParam, long userId, String appId, String entityNum, String permItemId) {
        // A zero user or an empty entity returns null without touching the cache.
        if (userId == 0 || StringUtils.isEmpty(entityNum)) {
            return null;
        }
        if (null == customParam) {
            // Both maps are built from an empty set and an empty entity list. They are placed in
            // customParam for the later lookups.
            Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<String>(1));
            Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap(8);
            List<String> entityNumList = new ArrayList<String>(1);
            extAppAndOrgnlAppRelParamMap.put("entityNumList", entityNumList);
            extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
            Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
            customParam = new HashMap<String, Object>(8);
            customParam.put("entOriAppIdMap", entOriAppIdMap);
            customParam.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
        } else {
            // Missing entries are added to the caller's map, so the caller sees them afterwards.
            // Existing entries are kept.
            boolean containsExtAppOrgnlAppMap = customParam.containsKey("extAppOrgnlAppMap");
            if (!containsExtAppOrgnlAppMap) {
                customParam.put("extAppOrgnlAppMap", AppHelper.getExtAppAndOrgnlAppRel(new HashSet<String>(1)));
            }
            boolean containsEntOriAppIdMap = customParam.containsKey("entOriAppIdMap");
            if (!containsEntOriAppIdMap) {
                Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<String>(1));
                Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap(8);
                List<String> entityNumList = new ArrayList<String>(1);
                extAppAndOrgnlAppRelParamMap.put("entityNumList", entityNumList);
                extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
                Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
                customParam.put("entOriAppIdMap", entOriAppIdMap);
            }
        }

        // UseOrgId must be a Long, or the cast fails.
        Long useDimObj = customParam.isEmpty() ? null : (Long) customParam.get("UseOrgId");
        String type = CacheMrg.getType4DataRuleObj();
        //不匹配标准格式的应用标识，就查找对应的真实应用标识
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // checkPermAppId drives the cache key and the loading. The normalised appId is used only
        // for conversion and logging.
        String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum, customParam);
        List<Long> dimObjIds = new ArrayList<Long>();
        // An org id of 0 counts as no org.
        if (useDimObj != null && useDimObj != 0) {
            dimObjIds.add(useDimObj);
        }
        // The org id is part of the key, so each use org gets its own cache entry. The raw
        // permItemId is used here, while loading replaces an empty one with "empty".
        String key = buildCacheKey("getDataRule", userId, checkPermAppId, entityNum, permItemId, dimObjIds);
        QFilter resultFilter = null;
        DataRuleResult drr = null;
        String value = CacheMrg.getCache(type, key);
        boolean needLoad = false;
        if (CacheMrg.isLoaded(value)) {
            if (CacheMrg.isData(value)) {
                drr = SerializationUtils.fromJsonString(value, DataRuleResult.class);
            }
        } else {
            needLoad = true;
        }

        String checkPermDimObjFieldKey = PermCommonUtil.getCheckPermDimObjFieldKey(entityNum);
        boolean isNeedDimCtrlNow = StringUtils.isNotEmpty(checkPermDimObjFieldKey);

        if (needLoad) {     //没有加载到数据
            drr = loadDataRule(userId, checkPermAppId, entityNum, permItemId, customParam,checkPermDimObjFieldKey);
            if(drr == null){          //如果没有数据依然按照之前的规则返回
                // Stores a loaded marker with no data so later calls skip loading. Those calls
                // then pass a null result on to the conversion below.
                CacheMrg.loaded(type, key);
                return null;
            }
            CacheMrg.putCache(type, key, SerializationUtils.toJsonString(drr));
        }

        // A cached result built under the other dimension-control mode is discarded, then reloaded
        // and written back under the same key. A freshly loaded result is checked too, so it may
        // be loaded a second time in one call.
        if(drr != null && drr.isNeedDimCtrl() != isNeedDimCtrlNow){ //实体的维度控制方式有变化时，不使用缓存，重新获取数据
            drr = loadDataRule(userId, checkPermAppId, entityNum, permItemId, customParam,checkPermDimObjFieldKey);
            if(drr == null){          //如果没有数据依然按照之前的规则返回
                CacheMrg.loaded(type, key);
                return null;
            }
            CacheMrg.putCache(type, key, SerializationUtils.toJsonString(drr));
        }
        resultFilter = PermCommonUtil.convertDataRuleResultToQFilter(drr, userId, appId, entityNum);
        // Throws instead of returning a filter when the check reports a multi-select basedata
        // property at a non-view permission item.
        boolean existMulBdPropAtNotViewPerm =  existMulBdPropInQFilterAtNotViewPerm(resultFilter, entityNum, permItemId);
        if (existMulBdPropAtNotViewPerm) {
            String notSupportMsg = getMulDataRuleNotSupportMsg(permItemId);
            throw new KDException(new ErrorCode("ERR_DATARULE_NOT_SUPPORTED_NOTVIEW_MULBD", notSupportMsg));
        }
        if (resultFilter != null) {
            String filterInfo = String.format(ResManager.loadKDString("原始的数据规则（新）","DataRuleCache_45","bos-permission-cache",new Object[0])+"：" + " %s [userId:%s, appId:%s, entityNum:%s, permItemId:%s]", resultFilter.toCurrentString(),userId, appId, entityNum, permItemId);
            logger.info(filterInfo);
            // The filter is logged both before and after conversion.
            resultFilter = PermCommonUtil.convertQFilter(entityNum, resultFilter);
            String filterInfoAfter = String.format(getMessage2() + " %s [userId:%s, appId:%s, entityNum:%s, permItemId:%s]", resultFilter.toCurrentString(),userId, appId, entityNum, permItemId);
            logger.info(filterInfoAfter);
        }
        return resultFilter;
    }

    /**
     * 获取缓存key
     *
     * @param method
     * @param userId
     * @param appId
     * @param entityNum
     * @param permItemId
     * @return
     */
    public static String buildCacheKey(String method, long userId, String appId, String entityNum, String permItemId){
        return String.format("%s_%s_%s_%s_%s", method, String.valueOf(userId), appId, entityNum, permItemId);
    }

    /**
     * 获取缓存key
     *
     * @param method
     * @param userId
     * @param appId
     * @param entityNum
     * @return
     */
    public static String buildCacheKey(String method, long userId, String appId, String entityNum){
        return String.format("%s_%s_%s_%s", method, String.valueOf(userId), appId, entityNum);
    }

    /**
     * 获取缓存key
     *
     * @param method
     * @param userId
     * @param appId
     * @param entityNum
     * @param permItemId
     * @return
     */
    private static String buildCacheKey(String method, long userId, String appId, String entityNum, String permItemId, List<Long> dimObjIds){
        String dimObjIdsInfo = "";
        if(dimObjIds != null && !dimObjIds.isEmpty()){
            dimObjIdsInfo = Arrays.toString(dimObjIds.toArray());
        }else {
            dimObjIdsInfo = "null";
        }
        // Example: method getDataRule, user 1, app a, entity e, item p and org 10 give
        // "getDataRule_1_a_e_p_[10]"; with no org the key ends in "_[]".
        return String.format("%s_%s_%s_%s_%s_%s", method, String.valueOf(userId), appId, entityNum, permItemId, dimObjIds);
    }


    /**
     * 获取缓存key
     *
     * @param method
     * @param userId
     * @param appId
     * @param entityNum
     * @param propKey
     * @param permItemId
     * @param booleanValue
     * @return
     */
    public static String buildCacheKey(String method, long userId, String appId, String entityNum, String propKey, String permItemId, List<Long> dimObjIds, boolean booleanValue){
        String dimObjIdsInfo = "";
        if(dimObjIds != null && !dimObjIds.isEmpty()){
            dimObjIdsInfo = Arrays.toString(dimObjIds.toArray());
        }else {
            dimObjIdsInfo = "null";
        }
        // Example: user 1, app a, entity e, key k, item p, no dimension objects and true give
        // "m_1_a_e_k_p_null_true" when method is m. A null list and an empty list map to the same
        // key.
        return String.format("%s_%s_%s_%s_%s_%s_%s_%s", method, String.valueOf(userId), appId, entityNum, propKey, permItemId, dimObjIdsInfo, booleanValue);
    }

    /**
     * 加载数据规则，根据实体是否需要维度控制选择不同的方法
     *
     * @param userId
     * @param appId
     * @param entityNum
     * @param permItemId
     * @param customParam
     * @param checkPermDimObjFieldKey
     * @return
     */
    private static DataRuleResult loadDataRule(long userId, String appId, String entityNum, String permItemId, Map<String, Object> customParam, String checkPermDimObjFieldKey) {
        if(StringUtils.isEmpty(permItemId)){
            // Replaces an empty permission item id so that queries and equality checks compare
            // against a non-empty value.
            permItemId = "empty";
        }

        // Entities with a dimension field ignore isLookUp and UseOrgId.
        if (StringUtils.isNotEmpty(checkPermDimObjFieldKey)) { //实体需要进行维度控制
            return loadDataRuleWithDim(userId, appId, entityNum, permItemId);
        }

        Boolean isLookUp = (Boolean) customParam.get("isLookUp");
        Long useDimObj = (Long) customParam.get("UseOrgId");
        boolean needDimControl = PermCommonUtil.needDimControl(entityNum);
        boolean isBaseDataType = EntityMetadataCache.getDataEntityType(entityNum) instanceof BasedataEntityType;
        // 基础资料&&查找引用&&实体不需要维度控制
        if (isBaseDataType && Boolean.TRUE.equals(isLookUp) && !needDimControl) {
            List<Long> dimObjIds = new ArrayList<>();
            if (useDimObj != null && useDimObj != 0) {
                dimObjIds.add(useDimObj);
            }
            return loadDataRuleWithoutDim(userId, appId, entityNum, permItemId, dimObjIds);
        }
        return loadDataRuleWithoutDim(userId, appId, entityNum, permItemId);
    }

    /**
     * 加载用户的维度数据规则
     *
     * @param userId
     * @param appId
     * @param entityNum
     * @param permItemId
     * @return
     */
    private static DataRuleResult loadUserDataRuleWithDimObj(long userId, String appId, String entityNum, String permItemId, String dimType) {
        // 用户个人设置的数据规则处理
        DataRuleResult drr = new DataRuleResult();
        // The flag is set false only when the entity has no dimension field key. Otherwise the
        // result's default is kept.
        String checkPermOrgKey = PermCommonUtil.getCheckPermDimObjFieldKey(entityNum);
        if(StringUtils.isEmpty(checkPermOrgKey)){
            drr.setNeedDimCtrl(false); //判断是否启用维度控制
        }
        String queryUserDataRuleSql = "select fdimtype, fdimid, fisincludesub, fdataruleid " +
                "from t_perm_userdatarule " +
                "where fuserid = ? and fappid = ? and fentitynum = ? and fpermitemid = ? and fdimtype = ? ";
        Set<String> allDataRuleIds = new HashSet<>();
        List<Object[]> dimResult = new ArrayList(); // 维度数据缓存，其中Object[]为三个元素，依次是组织/用户/自定义维度fdimid，包含子级fisincludesub，数据规则id: fdataruleid
        DB.query(DBRoute.permission, queryUserDataRuleSql, new Object[]{userId, appId, entityNum, permItemId, dimType}, rs -> {
            while (rs.next()){
                Long dimId = rs.getLong("fdimid");
                Boolean isIncludeSub = rs.getBoolean("fisincludesub");
                Long dataRuleId = rs.getLong("fdataruleid");
                // Ids are kept as strings so they can be joined into the IN list. The set removes
                // duplicates.
                allDataRuleIds.add(dataRuleId.toString());
                dimResult.add(new Object[]{dimId, isIncludeSub, dataRuleId});// 依次是组织/用户/自定义维度fdimid，包含子级fisincludesub，数据规则id
            }
            return null;
        });
        // With no user rows, an empty result is returned rather than null. The caller then treats
        // the user as having a user result.
        if(allDataRuleIds.isEmpty()){
            return drr;
        }
        String allDataRuleIdStr = String.join(",", allDataRuleIds);
        String queryDataRuleSql = "select fid, frule from t_perm_datarule where fenable ='1' and fid in("+allDataRuleIdStr+")";
        Map<Long, String> ruleMap = new HashMap<>();
        DB.query(DBRoute.permission, queryDataRuleSql, null, rs -> {
            while (rs.next()){
                String jsonRule = rs.getString("frule");
                Long dataRuleId = rs.getLong("fid");
                ruleMap.put(dataRuleId,jsonRule);
            }
            return null;
        });
        // One single result per user row, each carrying one dimension id with its include-sub
        // flag.
        for (Object[] arr: dimResult) {
            String jsonRule = ruleMap.get(arr[2]);
            DataRuleSingleResult drsr = new DataRuleSingleResult();
            drsr.setFilterJson(jsonRule);

            Map<Long, Boolean> dimObjIncludeSubInfo = new HashMap<>();
            dimObjIncludeSubInfo.put((Long)arr[0],(Boolean) arr[1]);
            drsr.setDimObjIncludeSubInfo(dimObjIncludeSubInfo);
            drr.getSingleResultList().add(drsr);
        }
        return drr;
    }

    /**
     * 加载用户的数据规则和角色的数据规则
     *
     * @param userId
     * @param appId
     * @param entityNum
     * @param permItemId
     * @return 返回null则表示不管理，不为空则进行授权过滤
     */
    private static DataRuleResult loadDataRuleWithDim(long userId, String appId, String entityNum, String permItemId) {
        // 用户个人设置的数据规则处理,返回对象
        DataRuleResult userDataPermResult = null;
        boolean hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
        String dimType = PermCommonUtil.getDimTypeByEntityNum(entityNum);
        if(hasEnableOldDataRule){
            //如果启用老的权限控制，则获取用户老的数据权限，返回类型必须与加载数据规则保持一致
            if (permItemId.equals("47150e89000000ac")) {
                userDataPermResult = DataPermissionCache.loadUserDataPermWithDimObj(userId, appId, entityNum);
            }
        }else {
            userDataPermResult = loadUserDataRuleWithDimObj(userId,appId,entityNum,permItemId,dimType);
        }
        Set<String> roleIds = UserRoleCache.getRolesByUserId(userId);
        // With no roles, the user result is returned as is, and it may be null.
        if(CollectionUtils.isEmpty(roleIds)){
            return userDataPermResult;
        }
        final Map<String, Map<Long, Boolean>> roleDimObjAssignMapSimple = UserRoleCache.getRoleDimObjAssignMapSimple(userId, dimType);

        DataRuleResult drr = new DataRuleResult();
        // Role results are always marked as dimension-controlled.
        drr.setNeedDimCtrl(true);
        List<DataRuleSingleResult> singleResultList = drr.getSingleResultList();
        Map<String, DataRulesInfo> roleDataRulesInfoMap = queryCommonRoleDataRules(roleIds);
        for(String roleId : roleIds){
            DataRulesInfo queryRoleDataRules = roleDataRulesInfoMap.get(roleId);
            if(queryRoleDataRules == null){ continue;}
            List<DataRulesInfo.DataRulesEntryInfo> entryInfos = queryRoleDataRules.getEntryInfos();
            if(CollectionUtils.isEmpty(entryInfos)){
                continue;
            }
            // Each role contributes at most one result: the first matching entry's first matching
            // permission item. That result carries the role's dimension-object assignment, which
            // is null if the role is absent from the map.
            for(DataRulesInfo.DataRulesEntryInfo drei : entryInfos){
                if(drei == null || !(appId.equals(drei.getAppId()) && entityNum.equals(drei.getEntityNum()))){
                    continue;
                }
                DataRuleInfo dataRule = drei.getDataRule();
                if(dataRule == null) {continue;}//实体的权限规则
                List<DataRuleInfo.PermItemsDataRule> pidrList = dataRule.getPermItemsDataRule();
                if(CollectionUtils.isEmpty(pidrList)){
                    continue;
                }
                boolean foundPermItem = false;
                for(DataRuleInfo.PermItemsDataRule pidr : pidrList){
                    if(pidr == null || !permItemId.equals(pidr.getPermItemId())){
                        continue;
                    }
                    Map<Long, Boolean> dimObjInfo = roleDimObjAssignMapSimple.get(roleId);
                    DataRuleSingleResult drsr = new DataRuleSingleResult();
                    drsr.setDimObjIncludeSubInfo(dimObjInfo);
                    FilterCondition fc = pidr.getDataRule().getRule();
                    String filterJson = fc.getFilter();
                    // When the condition has no filter string, the whole condition is serialised
                    // instead. The item is skipped only if that is empty too.
                    if(StringUtils.isEmpty(filterJson)){
                        filterJson = SerializationUtils.toJsonString(fc);
                        if(StringUtils.isEmpty(filterJson)){
                            continue;
                        }
                    }
                    drsr.setFilterJson(filterJson);
                    singleResultList.add(drsr);
                    foundPermItem = true;
                    break;
                }
                if (foundPermItem) {
                    break;
                }
            }
        }

        //个人设置为空时，角色也没有规则则返回null
        if(userDataPermResult == null){
            if(singleResultList.isEmpty()){
                return null;
            }else{
                return drr;
            }
        }
        List<DataRuleSingleResult> userDataPermSingleResultList = userDataPermResult.getSingleResultList();
        if(!CollectionUtils.isEmpty(userDataPermSingleResultList)){
            drr.getSingleResultList().addAll(userDataPermSingleResultList);
        }
        return drr;
    }

     /**
     * 加载用户的数据规则和角色的数据规则
     *
     * @param userId
     * @param appId
     * @param entityNum
     * @param permItemId
     * @return 返回null则表示不管理，不为空则进行授权过滤
     */
    private static DataRuleResult loadDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId) {
        return loadDataRuleWithoutDim(userId, appId, entityNum, permItemId, null);
    }

    /**
     * 加载用户的数据规则和角色的数据规则
     *
     * @param userId
     * @param appId
     * @param entityNum
     * @param permItemId
     * @param dimObjIds
     * @return 返回null则表示不管理，不为空则进行授权过滤
     */
    private static DataRuleResult loadDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId, List<Long> dimObjIds) {
        // Passes the fixed org view number "15".
        return loadDataRuleWithoutDim(userId, appId, entityNum, permItemId, dimObjIds, "15");
    }

    /**
     * 获取用户的数据权限范围
     * @param userId
     * @param appId
     * @param entityNum
     * @param dimObjIds
     * @param orgViewNum
     * @return 返回null则表示不管理，不为空则进行授权过滤
     */
    private static DataRuleResult loadDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId, List<Long> dimObjIds, String orgViewNum) {
        if (StringUtils.isEmpty(permItemId)) {
            permItemId = "empty";
        }
        DataRuleResult drr =  new DataRuleResult();
        drr.setNeedDimCtrl(false);
        //个人申请数据规则
        DataRuleResult userDataPermResult = null;
        boolean hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
        if (hasEnableOldDataRule) { //如果启用老的权限控制，则获取用户老的数据权限，返回类型必须与加载数据规则保持一致
            if (permItemId.equals("47150e89000000ac")) {
                userDataPermResult = DataPermissionCache.loadUserDataPermWithoutDimObj(userId, appId, entityNum, dimObjIds, orgViewNum);
            }
        } else {
            userDataPermResult = loadUserDataRuleWithoutDimObj(userId, appId, entityNum, permItemId, dimObjIds, orgViewNum);
        }
        // A null user result makes the whole result null, so role rules are never read. Under the
        // old rule mode this happens for every permission item except the one checked above.
        if (userDataPermResult == null) {
            return null; //如果个人设置为空，则返回为null
        }
        //角色的数据规则
        String dimTypeEntType = PermCommonUtil.getDimTypeByEntityNum(entityNum, true);
        Set<String> roleIds = UserRoleCache.getRolesByUserId(userId, dimObjIds, dimTypeEntType, orgViewNum);
        if (CollectionUtils.isEmpty(roleIds)) {
            return userDataPermResult;
        }
        List<FilterCondition> filterCondsFromRole = new ArrayList<FilterCondition>(8);
        Map<String, DataRulesInfo> roleDataRulesInfoMap = queryCommonRoleDataRules(roleIds);
        for (String roleId : roleIds) {
            DataRulesInfo queryRoleDataRules = roleDataRulesInfoMap.get(roleId);
            if (queryRoleDataRules == null) {continue;}
            List<DataRulesInfo.DataRulesEntryInfo> entryInfos = queryRoleDataRules.getEntryInfos();
            if (CollectionUtils.isEmpty(entryInfos)) {continue;}
            for (DataRulesInfo.DataRulesEntryInfo drei : entryInfos) {
                // Objects.equals lets a null appId or entity number match a null entry value
                // instead of throwing.
                if (drei == null || !(Objects.equals(appId, drei.getAppId()) && Objects.equals(entityNum, drei.getEntityNum()))) {
                    continue;
                }
                DataRuleInfo dataRule = drei.getDataRule();
                if (dataRule == null) {continue;}//实体的权限规则

                List<DataRuleInfo.PermItemsDataRule> pidrList = dataRule.getPermItemsDataRule();
                if (CollectionUtils.isEmpty(pidrList)) {continue;}
                // Unlike the dimension variant, this keeps every matching permission item from
                // every entry of every role, without stopping at the first match.
                for (DataRuleInfo.PermItemsDataRule pidr : pidrList) {
                    if (pidr == null || !(Objects.equals(permItemId, pidr.getPermItemId()) && pidr.getDataRule() != null)) {
                        continue;
                    }
                    FilterCondition fc = pidr.getDataRule().getRule();
                    filterCondsFromRole.add(fc);
                }
            }
        }

        // Null conditions are skipped, and so are conditions whose filter and serialised form are
        // both empty.
        for(FilterCondition fc : filterCondsFromRole){
            if(fc == null){
                continue;
            }
            String filterJson = fc.getFilter();
            if (StringUtils.isEmpty(filterJson)) {
                filterJson = SerializationUtils.toJsonString(fc);
            }
            if (StringUtils.isEmpty(filterJson)) {
                continue;
            }
            DataRuleSingleResult drsr = new DataRuleSingleResult();
            drsr.setFilterJson(filterJson);
            drr.getSingleResultList().add(drsr);
        }
		//如果个人申权限不为null，则直接加载进来
        if(userDataPermResult != null){
            drr.getSingleResultList().addAll(userDataPermResult.getSingleResultList());
        }

        return drr;
    }

}
