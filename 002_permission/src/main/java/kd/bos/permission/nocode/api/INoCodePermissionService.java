package kd.bos.permission.nocode.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.nocode.model.PermItemEnum;
import kd.bos.permission.nocode.model.PermResult;
import kd.bos.permission.nocode.model.Role;
import kd.bos.permission.nocode.model.RolePerm;

/**
 * 无代码权限接口：角色、授权范围、功能权限、数据规则和字段权限。无代码单据的权限服务
 * （PermissionServiceImplFactory 为其返回该实现），权限服务中其余的方法用 PermissionService 的默认实现。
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

    Set<String> getPermItems(long userId, String appId, String entityNumber);

    QFilter getDataRuleFilter(long userId, String appId, String entityNumber);

    QFilter getDataRuleFilter(long userId, String entityNumber, PermItemEnum permItem);

    Map<String, QFilter> getDataRuleFilters(long userId, String entityNumber, List<String> permItemIds);

    Map<String, Set<String>> getNoPermProperties(long userId, String appId, String entityNumber);

    Map<String, Map<String, Set<String>>> getAuthorizedAppEntityNumbers(long userId, List<String> permItemIds);

    Map<String, Boolean> checkMultiPermItemInfos(long userId, String entityNumber, Set<String> pPermItems);

    Map<String, Boolean> checkMultiPermItemInfos(long userId, String appId, String entityNumber, Set<String> pPermItems);

    Map<Object, Boolean> checkOperationRule(Long userId, String entityNum, String operationKey, List<Object> pkIds,
            StringBuilder sbNotMatchTips);
}
