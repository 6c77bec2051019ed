/*
 * Declares the no-code role, role permission and app-scope operations, and maps the general
 * PermissionService checks onto a few of them through default methods. Permission item checks
 * reduce to membership in getPermItems, data rule lookups to one entry of getDataRuleFilters, and
 * data rule matching to two queries on the entity. Org view type, dimension and custom parameters
 * are dropped along the way, and each operation rule lookup here returns null.
 */
package kd.bos.permission.nocode.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.DataRule;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.nocode.model.PermItemEnum;
import kd.bos.permission.nocode.model.PermResult;
import kd.bos.permission.nocode.model.Role;
import kd.bos.permission.nocode.model.RolePerm;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 无代码权限接口：角色、授权范围、功能权限、数据规则和字段权限。无代码单据的权限服务
 * （PermissionServiceImplFactory 为其返回该实现）：权限项、数据规则与操作规则的查询由下面的默认方法
 * 按无代码角色回答（getPermItems、getDataRuleFilters、checkOperationRule），其余的方法用 PermissionService 的默认实现。
 */
public interface INoCodePermissionService extends PermissionService {

    void saveRole(Role role);

    String updateRoleSort(List<String> roleIds);

    Role getRole(String roleId);

    List<Role> getRoleByAppId(String appId);

    List<Role> getRoleByUserId(long userId);

    void saveRolePerm(RolePerm rolePerm);

    RolePerm copyRolePerm(String roleId, String name);

    RolePerm getRolePerm(String roleId);

    void deleteRole(Role role);

    void deleteRoleByAppId(Role role);

    Set<String> getManageAppIds(long userId);

    Set<String> getUsableAppIds(long userId);

    PermResult applyPerm(Map<String, Set<String>> entityAppMap);

    PermResult deleteAppliedPerm(Map<String, Set<String>> entityAppMap);

    Map<String, Set<String>> getAppliedEntityPerm(List<String> entityNumberList);

    Map<String, Set<String>> getAppliedAppPerm(List<String> appIds);

    /**
     * Backs every hasSpecificPerm default below, which calls contains on the result, so the set
     * returned must not be null.
     */
    Set<String> getPermItems(long userId, String appId, String entityNumber);

    QFilter getDataRuleFilter(long userId, String appId, String entityNumber);

    QFilter getDataRuleFilter(long userId, String entityNumber, PermItemEnum permItem);

    /**
     * Backs getDataRule, which reads only the permItemId entry of the returned map; the map itself
     * must not be null.
     */
    Map<String, QFilter> getDataRuleFilters(long userId, String entityNumber, List<String> permItemIds);

    Map<String, Set<String>> getNoPermProperties(long userId, String appId, String entityNumber);

    Map<String, Map<String, Set<String>>> getAuthorizedAppEntityNumbers(long userId, List<String> permItemIds);

    Map<String, Boolean> checkMultiPermItemInfos(long userId, String entityNumber, Set<String> pPermItems);

    Map<String, Boolean> checkMultiPermItemInfos(long userId, String appId, String entityNumber, Set<String> pPermItems);

    Map<Object, Boolean> checkOperationRule(Long userId, String entityNum, String operationKey, List<Object> pkIds,
            StringBuilder sbNotMatchTips);

    @Override
    default boolean hasSpecificPerm(long userId, String entityNum, String permItemId) {
        // Passes an empty appId, so this check depends on how getPermItems treats an empty app.
        return hasSpecificPerm(userId, "", entityNum, permItemId);
    }

    @Override
    default boolean hasSpecificPerm(long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        // orgViewType is dropped; the app, entity and item go on to the four-argument check.
        return hasSpecificPerm(userId, appId, entityNum, permItemId);
    }

    /** 无代码角色在该单据上授予了该权限项 */
    @Override
    default boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        // The other two overloads end here; the answer is whether the item id is in the set of
        // granted items.
        return getPermItems(userId, appId, entityNum).contains(permItemId);
    }

    /** 无代码角色在该单据该权限项上的数据规则（null 为全部数据） */
    @Override
    default QFilter getDataRule(long userId, String appNumOrId, String entityNum, String permItemId) {
        // appNumOrId is not passed on, so the lookup keys only on user, entity and item. The
        // result is null when the map has no entry for permItemId.
        return getDataRuleFilters(userId, entityNum, Collections.singletonList(permItemId)).get(permItemId);
    }

    /** 无代码角色没有基础资料属性的数据规则 */
    @Override
    default QFilter getDataRuleForBdProp(long userId, String appNumOrId, IDataEntityType dataEntityType, String propKey,
            String permItemId, List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule, Map<String, Object> customParam) {
        return null;
    }

    /**
     * Same null answer for the overload that takes the entity number instead of its type.
     */
    @Override
    default QFilter getDataRuleForBdProp(long userId, String appNumOrId, String entityNum, String propKey,
            String permItemId, List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule, Map<String, Object> customParam) {
        return null;
    }

    /** 无代码数据规则不分维度 */
    @Override
    default QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId,
            List<Long> dimension, Map<String, Object> cusParam) {
        // dimension and cusParam are ignored; the answer equals getDataRule for the same user,
        // app, entity and item.
        return getDataRule(userId, appId, entityNum, permItemId);
    }

    @Override
    default QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId,
            List<Long> dimension) {
        return getDataRule(userId, appId, entityNum, permItemId);
    }

    @Override
    default String getDataRuleScript(Long userId, String appNumOrId, String pSrcEntNum, String permItemId,
            Map<String, Object> apiParam) {
        // A null rule means no restriction, so the script becomes the always-true expression 1=1;
        // otherwise the filter is turned into an expression string.
        QFilter dataRule = getDataRule(userId, appNumOrId, pSrcEntNum, permItemId);
        return dataRule == null ? "1=1" : dataRule.tryConvertToAlgoExpression();
    }

    /** 过滤条件查到的每条数据是否满足数据规则，key 为主键 */
    @Override
    default Map<Object, Boolean> matchDataRule(long userId, String appNumOrId, String pSrcEntNum, String permItemId,
            QFilter[] qFilters, Map<String, Object> apiParam) {
        Map<Object, Boolean> result = new HashMap<>();
        // Without filters, no query runs and the map stays empty, so the entity is never scanned
        // unfiltered; the boolean overload then reports true.
        if (qFilters == null || qFilters.length == 0) {
            return result;
        }
        // First pass: every row the caller's filters select is marked false.
        QueryServiceHelper.query(pSrcEntNum, "id", qFilters).forEach(row -> result.put(row.get("id"), Boolean.FALSE));
        // Copied into a new list because Arrays.asList has a fixed size and add would throw on it.
        List<QFilter> ruleFilters = new ArrayList<>(Arrays.asList(qFilters));
        // Second pass: the same filters plus the data rule. Rows that still match are overwritten
        // with true. Example: filters select ids 1, 2 and 3 and the rule keeps only 2, giving
        // {1=false, 2=true, 3=false}. With no rule both passes select the same rows, so all become
        // true. apiParam is not read here.
        QFilter dataRule = getDataRule(userId, appNumOrId, pSrcEntNum, permItemId);
        if (dataRule != null) {
            ruleFilters.add(dataRule);
        }
        QueryServiceHelper.query(pSrcEntNum, "id", ruleFilters.toArray(new QFilter[0]))
                .forEach(row -> result.put(row.get("id"), Boolean.TRUE));
        return result;
    }

    /** 查到的数据都满足数据规则 */
    @Override
    default boolean matchDataRule(long userId, String appNumOrId, String pSrcEntNum, String permItemId, QFilter[] qFilters) {
        // True when no selected row failed the rule, including when nothing was selected.
        return !matchDataRule(userId, appNumOrId, pSrcEntNum, permItemId, qFilters, null).containsValue(Boolean.FALSE);
    }

    @Override
    default Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appNumOrId, String pSrcEntNum,
            String permItemId, QFilter[] qFilters, List<Long> dimension) {
        // dimension is ignored and null goes in as apiParam, which the map method does not read.
        return matchDataRule(userId, appNumOrId, pSrcEntNum, permItemId, qFilters, null);
    }

    @Override
    default Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appNumOrId, String pSrcEntNum,
            String permItemId, QFilter[] qFilters, List<Long> dimension, Map<String, Object> custParam) {
        // dimension is ignored; custParam passes through but has no effect on the result.
        return matchDataRule(userId, appNumOrId, pSrcEntNum, permItemId, qFilters, custParam);
    }

    /** 无代码单据没有操作规则（checkOperationRule 全部通过） */
    @Override
    default DataRule getOperationRule(String entityNum, String operationKey) {
        // Because of these null answers, any caller that treats a null operation rule as no
        // restriction lets every operation through.
        return null;
    }

    @Override
    default DataRule getOperationRule(String appId, String entityNum, String operationKey) {
        return null;
    }

    @Override
    default QFilter getOperationRuleFilter(String appNumOrId, String entityNum, String operationNumber, Long orgId) {
        return null;
    }

    @Override
    default QFilter getOperationRuleFilter(String appNumOrId, String pSrcEntNum, String operationNumber, Long orgId,
            StringBuilder sbNotMatchTips) {
        return null;
    }

    @Override
    default QFilter getOperationRuleFilter(Long userId, String appNumOrId, String pSrcEntNum, String operationNumber,
            StringBuilder sbNotMatchTips) {
        return null;
    }

    @Override
    default QFilter getOperationRuleFilter(String appNumOrId, String pSrcEntNum, String operationNumber,
            StringBuilder sbNotMatchTips) {
        return null;
    }
}
