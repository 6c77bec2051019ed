package kd.bos.permission.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.DataRule;
import kd.bos.permission.util.PermissionServiceImplFactory;

/**
 * Every method delegates to the implementation that PermissionServiceImplFactory chooses for the
 * entity or function number passed in. No method adds logic of its own.
 */
public class PermissionServiceImpl extends AbstractPermissionServiceImpl{


    /**
     * 获取当前用户对指定实体的可查看/可操作数据范围<br>
     * @param userId 用户ID
     * @param appId 应用Id
     * @param entityNum 实体标识
     * @param permItemId 权限项标识
     * @return
     *      QFilter 数据范围
     */
    @Override
    public QFilter getDataRule(long userId, String appId, String entityNum, String permItemId){
        // The implementation is selected by entityNum, so different entities can be served by
        // different implementations.
        return PermissionServiceImplFactory.getImpl(entityNum).getDataRule(userId, appId,entityNum,permItemId);
    }

    /**
     * 获取当前用户对指定实体的可查看/可操作数据范围<br>
     * @param userId 用户ID
     * @param appId 应用Id
     * @param dataEntityType 实体类型
     * @param propKey 基础资料类型属性标识
     * @param permItemId 权限项标识
     * @param dimObjIds 转移维度对象id
     * @param needLoadBdEntTypeDataRule 是否加载基础资料实体维度数据权限 （若在同一担忧钟加载了基础资料实体维度数据权限则无需重复加载）
     * @param custParam 自定义参数
     * @return QFilter 数据范围
     */
    @Override
    public QFilter getDataRuleForBdProp(long userId, String appId, IDataEntityType dataEntityType, String propKey, String permItemId, List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule, Map<String, Object> custParam) {
        // A null type passes a null key to the factory. Which implementation that selects depends
        // on the factory.
        String entityNum = dataEntityType == null ? null : dataEntityType.getName();
        return PermissionServiceImplFactory.getImpl(entityNum).getDataRuleForBdProp(userId,appId,dataEntityType,propKey,permItemId,dimObjIds,needLoadBdEntTypeDataRule,custParam);
    }

    /**
     * 获取当前用户对指定实体的可查看/可操作数据范围<br>
     * @param userId 用户ID
     * @param appId 应用Id
     * @param bdEntityType 实体标识
     * @param propKey 基础资料类型属性标识
     * @param permItemId 权限项标识
     * @param dimObjIds 转移维度对象id
     * @param needLoadBdEntTypeDataRule 是否加载基础资料实体维度数据权限 （若在同一担忧钟加载了基础资料实体维度数据权限则无需重复加载）
     * @param custParam 自定义参数
     * @return QFilter 数据范围
     */
    @Override
    public QFilter getDataRuleForBdProp(long userId, String appId, String bdEntityType, String propKey,
                                        String permItemId, List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule,
                                        Map<String, Object> custParam){
        // In this overload, the base data entity number is what selects the implementation.
        return PermissionServiceImplFactory.getImpl(bdEntityType).getDataRuleForBdProp(userId,appId,bdEntityType,propKey,permItemId,dimObjIds,needLoadBdEntTypeDataRule,custParam);
    }

    /**
     * 根据基础实体维度属性实体类型，获取当前用户的数据权限，忽略转移字段维度<br>
     *
     * @param userId   用户ID
     * @param appId
     * @param bdEntityType   基础实体维度实体标识
     * @param permItemId 权限项标识
     * @param controlOrgIds 主控维度对象id列表
     * @param custParam 自定义参数
     * @return QFilter 数据范围
     */
    @Override
    public QFilter getDataRuleWithoutDim(long userId, String appId, String bdEntityType, String permItemId, List<Long> controlOrgIds,Map<String, Object> custParam) {
        // The implementation is selected by the base entity type, not by the control org ids.
        return PermissionServiceImplFactory.getImpl(bdEntityType).getDataRuleWithoutDim(userId,appId,bdEntityType,permItemId,controlOrgIds,custParam);
    }

    /**
     * 根据基础实体维度属性实体类型，获取当前用户的数据权限，忽略转移字段维度<br>
     *
     * @param userId   用户ID
     * @param appId
     * @param bdEntityType   基础实体维度实体标识
     * @param permItemId 权限项标识
     * @param controlOrgIds 主控维度对象id列表
     * @return QFilter 数据范围
     */
    @Override
    public QFilter getDataRuleWithoutDim(long userId, String appId, String bdEntityType, String permItemId, List<Long> controlOrgIds) {
        // Same as the overload above, but without custom parameters.
        return PermissionServiceImplFactory.getImpl(bdEntityType).getDataRuleWithoutDim(userId,appId,bdEntityType,permItemId,controlOrgIds);
    }

    /**
     * 判断当前用户是否匹配指定实体的数据权限<br>
     *
     * @param userId   用户ID
     * @param appId
     * @param bdEntityType   实体标识
     * @param permItemId 权限项标识
     * @param qFilters 查询过滤条件
     * @return  boolean 匹配结果
     */
    @Override
    public boolean matchDataRule(long userId, String appId, String bdEntityType, String permItemId, QFilter[] qFilters){
        // Selected by bdEntityType. The filters are passed through unchanged.
        return PermissionServiceImplFactory.getImpl(bdEntityType).matchDataRule(userId,appId,bdEntityType,permItemId,qFilters);
    }

    /**
     * 获取当前用户对指定实体的数据权限脚本<br>
     *
     * @param userId
     * @param appId
     * @param bdEntityType   实体标识
     * @param permItemId
     * @param custParam 自定义参数
     * @return  自定义动态sql
     */
    @Override
    public String getDataRuleScript(Long userId, String appId, String bdEntityType, String permItemId, Map<String, Object> custParam){
        // Delegates using the boxed userId, so a null userId is passed on as is.
        return PermissionServiceImplFactory.getImpl(bdEntityType).getDataRuleScript(userId,appId,bdEntityType,permItemId,custParam);
    }

    /**
     * 批量判断单据现在用户是否可查看/可操作,支持自定义参数<br>
     * @param userId 用户ID<br>
     * @param appId<br>
     * @param entityNum 实体标识<br>
     * @param permItemId 权限项标识<br>
     * @param dataArray 批量校验数据过滤条件<br>
     * @param custParam 自定义参数
     * @return Map<Object, Boolean> 返回校验结果（true、false），true表示该用户对该单据拥有指定操作权限<br>
     */
    @Override
    public Map<Object, Boolean> matchDataRule(long userId,String appId, String entityNum, String permItemId, QFilter[] dataArray, Map<String, Object> custParam){
        // Results are keyed by the value each implementation chooses for every element of
        // dataArray.
        return PermissionServiceImplFactory.getImpl(entityNum).matchDataRule(userId,appId,entityNum, permItemId,dataArray,custParam);
    }

    @Override
    public Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appId, String bdType, String permItemId, QFilter[] dataArray, List<Long> bdTypeCtroldataIds){
        // Selected by bdType. Takes a boxed Long userId, unlike the long used by the dimensional
        // matchDataRule.
        return PermissionServiceImplFactory.getImpl(bdType).matchDataRuleWithoutDim(userId,appId,bdType,permItemId,dataArray,bdTypeCtroldataIds);
    }

    @Override
    public Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appId, String bdType, String permItemId,
                                                        QFilter[] dataArray, List<Long> bdTypeCtroldataIds, Map<String,Object> custParam){
        // Same as the overload above, with custom parameters added.
        return PermissionServiceImplFactory.getImpl(bdType).matchDataRuleWithoutDim(userId,appId,bdType,permItemId,dataArray,bdTypeCtroldataIds,custParam);
    }

    /**
     * 判断指定的功能标识是否具有指定权限<br>
     * 该接口属于历史遗留接口，不再推荐使用
     * @param userId 当前用户ID
     * @param funcNumber 功能标识
     * @param permItemId 权限项标识
     * @return true:有权限 false:无权限
     */
    @Override
    @Deprecated
    public boolean hasSpecificPerm(long userId, String funcNumber, String permItemId){
        // The function number doubles as the implementation selection key.
        return PermissionServiceImplFactory.getImpl(funcNumber).hasSpecificPerm(userId, funcNumber,permItemId);
    }

    /**
     * 判断指定的功能标识是否具有指定权限<br>
     * @param userId 用户Id
     * @param orgViewType 组织视图
     * @param appId 应用Id
     * @param funcNumber 功能标识
     * @param permItemId 权限项标识
     * @return true:有权限 false:无权限
     */
    @Override
    public boolean hasSpecificPerm(long userId, String orgViewType, String appId, String funcNumber,String permItemId){
        // Selected by funcNumber only. orgViewType and appId are passed through.
        return PermissionServiceImplFactory.getImpl(funcNumber).hasSpecificPerm(userId, orgViewType,appId,funcNumber,permItemId);
    }

    /**
     * 判断指定的功能标识是否具有指定权限<br>
     * @param userId 用户Id
     * @param appId 应用Id
     * @param funcNumber 功能标识
     * @param permItemId 权限项标识
     * @return true:有权限 false:无权限
     */
    @Override
    public boolean hasSpecificPerm(long userId, String appId, String funcNumber,String permItemId){
        // Like the overload above, but without an org view type.
        return PermissionServiceImplFactory.getImpl(funcNumber).hasSpecificPerm(userId,appId, funcNumber,permItemId);
    }

    /**
     * 按多个权限点检查权限信息<br>
     * @param pUserId 被查询的用户Id
     * @param pFormNum 表单标识
     * @param pPermItems 权限项标识集合,功能点权限直接传表单标识，字段权限用 表单标识 + * + 字段标识
     * @return Map<String,Boolean> 权限项所对应的权限信息集合
     */
    @Override
    public Map<String,Boolean> checkMultiPermItemInfos(long pUserId, String pFormNum, Set<String> pPermItems){
        // Every item in the set is checked by the one implementation chosen for pFormNum.
        return PermissionServiceImplFactory.getImpl(pFormNum).checkMultiPermItemInfos(pUserId,pFormNum,pPermItems);
    }

    /**
     * 按多个权限点检查权限信息<br>
     * @param pUserId 被查询的用户Id
     * @param pAppId 应用Id
     * @param pFormNum 表单标识
     * @param pPermItems 权限项标识集合,功能点权限直接传表单标识，字段权限用 表单标识 + * + 字段标识
     * @return Map<String,Boolean> 权限项所对应的权限信息集合
     */
    @Override
    public Map<String,Boolean> checkMultiPermItemInfos(long pUserId, String pAppId,String pFormNum, Set<String> pPermItems){
        // Same as above, with the app id passed through.
        return PermissionServiceImplFactory.getImpl(pFormNum).checkMultiPermItemInfos(pUserId,pAppId,pFormNum,pPermItems);
    }

    /**
     * 获取A实体的的数据操作规则（不含B实体）。
     * @param sourceEntityNum
     * @param opeNumber
     * @return
     */
    @Override
    public DataRule getOperationRule(String sourceEntityNum, String opeNumber){
        // Selected by the source entity, not by the operation number.
        return PermissionServiceImplFactory.getImpl(sourceEntityNum).getOperationRule(sourceEntityNum, opeNumber);
    }

    @Override
    public DataRule getOperationRule(String appId, String sourceEntityNum, String opeNumber){
        // The same selection rule as the overload without appId.
        return PermissionServiceImplFactory.getImpl(sourceEntityNum).getOperationRule(appId, sourceEntityNum, opeNumber);
    }
    /**
     * 获取A实体字段<=>B实体字段的数据规则。搭配DataRule使用。
     * @param appId
     * @param sourceEntityNum
     * @param opeNumber
     * @param orgId
     * @return
     */
    @Override
    public QFilter getOperationRuleFilter(String appId, String sourceEntityNum, String opeNumber, Long orgId){
        // orgId is passed through and has no effect on which implementation is chosen.
        return PermissionServiceImplFactory.getImpl(sourceEntityNum).getOperationRuleFilter(appId, sourceEntityNum, opeNumber, orgId);
    }

    /**
     * 获取A实体字段<=>B实体字段的数据规则。搭配DataRule使用。
     * @param appId
     * @param sourceEntityNum
     * @param opeNumber
     * @param orgId
     * @param sbNotMatchTips 用户不满足操作规则提示
     * @return
     */
    @Override
    public QFilter getOperationRuleFilter(String appId, String sourceEntityNum, String opeNumber, Long orgId, StringBuilder sbNotMatchTips){
        // sbNotMatchTips is passed on so the implementation can append a reason when the user does
        // not match.
        return PermissionServiceImplFactory.getImpl(sourceEntityNum).getOperationRuleFilter(appId, sourceEntityNum, opeNumber, orgId, sbNotMatchTips);
    }

    /**
     * 批量判断用户是否满足某些单据的数据规则。
     *
     * @param userId
     * @param sourceEntityNum
     * @param opeNumber
     * @param dataIds
     * @param sbNotMatchTips
     * @return
     */
    @Override
    public Map<Object, Boolean> checkOperationRule(Long userId, String sourceEntityNum, String opeNumber, List<Object> dataIds, StringBuilder sbNotMatchTips) {
        // Results are keyed by the data ids given. Any tips are appended to sbNotMatchTips.
        return PermissionServiceImplFactory.getImpl(sourceEntityNum).checkOperationRule(userId,sourceEntityNum,opeNumber,dataIds,sbNotMatchTips);
    }

    /**
     * 获取用户在某实体满足的数据规则过滤条件
     * @param userId
     * @param appId
     * @param sourceEntityNum
     * @param opeNumber
     * @param sbNotMatchTips
     * @return
     */
    @Override
    public QFilter getOperationRuleFilter(Long userId, String appId, String sourceEntityNum, String opeNumber, StringBuilder sbNotMatchTips) {
        // Like the appId overload, but for the given userId.
        return PermissionServiceImplFactory.getImpl(sourceEntityNum).getOperationRuleFilter(userId,appId,sourceEntityNum,opeNumber,sbNotMatchTips);
    }

    /**
     * 获取某实体满足的数据规则过滤条件
     * @param appId
     * @param sourceEntityNum
     * @param opeNumber
     * @param sbNotMatchTips
     * @return
     */
    @Override
    public QFilter getOperationRuleFilter(String appId, String sourceEntityNum, String opeNumber, StringBuilder sbNotMatchTips) {
        // No userId here; which user applies is decided by the implementation.
        return PermissionServiceImplFactory.getImpl(sourceEntityNum).getOperationRuleFilter(appId,sourceEntityNum,opeNumber,sbNotMatchTips);
    }
}
