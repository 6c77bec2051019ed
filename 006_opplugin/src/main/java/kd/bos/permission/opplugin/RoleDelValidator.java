/*
 * Blocks deletion of common roles that are still referenced elsewhere. validate collects the
 * non-empty bill primary keys of the entities being deleted. It then asks the permission helpers
 * which of those roles are used by business roles, assigned to users, configured with a public
 * scope, or assigned to user groups. Each hit adds an error message to the matching entity. One
 * StringBuilder holds each message and is cleared before every reuse, so a role referenced in
 * several ways gets one message per kind of reference.
 */
package kd.bos.permission.opplugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;

public class RoleDelValidator extends AbstractValidator {
    private static final String SYSTEM_TYPE = "bos-permission-opplugin";
    @Override
    public void validate() {
        // Keyed by primary key so that role IDs returned by the helper lookups can be mapped back
        // to the entity that must carry the error; entities without a primary key are skipped and
        // never checked.
        Map<String,ExtendedDataEntity> roleIdAndObjMap = new HashMap<>();
        for (ExtendedDataEntity dynamicObject:this.dataEntities) {
            String billPkd = (String)dynamicObject.getBillPkId();
            if(!StringUtils.isEmpty(billPkd)){
                roleIdAndObjMap.put(billPkd,dynamicObject);
            }
        }
        String roleIds = getRoleIds(roleIdAndObjMap);
        StringBuilder errorInfo = new StringBuilder();
        // The quoted, comma-joined list from getRoleIds is turned back into plain IDs, so 'a','b'
        // becomes a and b.
        String[] split = roleIds.replaceAll("'", "").split(",");
        Set<String> roleIdSet = Arrays.stream(split).collect(Collectors.toSet());
        Map<String, Set<String>> comRoleIdBizRoleNumMap = PermBusiRoleHelper.getComRoleIdBizRoleNumMap(roleIdSet);
        for (Map.Entry<String, Set<String>> map : comRoleIdBizRoleNumMap.entrySet()) {
            String key = map.getKey();
            Set<String> value = map.getValue();
            errorInfo.delete(0, errorInfo.length());
            // A set such as [B01, B02] prints as "[B01, B02]"; stripping the brackets leaves "B01,
            // B02" for the message.
            errorInfo.append(ResManager.loadKDString("存在引用不能被删除。该通用角色被业务角色（编码：%s）所引用。", "RoleDelValidator_0",SYSTEM_TYPE, new Object[]{value.toString().replaceAll("\\[", "").replaceAll("\\]", "")}));
            this.addErrorMessage(roleIdAndObjMap.get(key),errorInfo.toString());
        }
        Map<String, Set<String>> comRoleIdAssignedUTrueNameMap = PermRoleHelper.getComRoleIdAssignedUTrueNameMap(roleIdSet);
        for (Map.Entry<String, Set<String>> map : comRoleIdAssignedUTrueNameMap.entrySet()) {
            String key = map.getKey();
            Set<String> value = map.getValue();
            errorInfo.delete(0,errorInfo.length());
            // With more than three users, only the first three in the set's iteration order are
            // named, plus the total; five users A to E give "A,B,C" and 5. Three or fewer users
            // are all listed in full.
            if(value.size()>3){
                int count = value.size();
                Iterator<String> iterator = value.iterator();
                StringBuilder names = new StringBuilder();
                for (int i = 0; i < 3; i++) {
                    names.append(iterator.next());
                    // Commas go only between names, so none follows the third name.
                    if(i!=2){
                        names.append(',');
                    }
                }
                errorInfo.append(String.format(
                        ResManager.loadKDString("存在引用不能被删除。该通用角色已分配给“%1$s”等%2$s个用户。", "RoleDelValidator_1",SYSTEM_TYPE, new Object[0]),
                        names.toString(), count));
            }else {
                errorInfo.append(ResManager.loadKDString("存在引用不能被删除。该通用角色已分配给用户:“%s”。", "RoleDelValidator_2", SYSTEM_TYPE, new Object[]{value.toString().replaceAll("\\[", "").replaceAll("\\]", "")}));
            }
            this.addErrorMessage(roleIdAndObjMap.get(key),errorInfo.toString());
        }
        // 校验是否配置公开范围
        Map<String, Object> admGrpMap = PermRoleHelper.queryAdmGrpMap(roleIdSet);
        // The helper returns a map of results; only its "roleIdAdminGrpMap" entry, from role ID to
        // admin groups, is read here.
        Map<String, Set<String>> roleIdAdminGrpMap = (Map<String, Set<String>>) admGrpMap.get("roleIdAdminGrpMap");
        for (Map.Entry<String, Set<String>> roleIdAdminGrp : roleIdAdminGrpMap.entrySet()) {
            String key = roleIdAdminGrp.getKey();
            Set<String> value = roleIdAdminGrp.getValue();
            // A role mapped to a null or empty group set has no public scope and passes this
            // check.
            if (null == value || value.isEmpty()) {
                continue;
            }
            errorInfo.delete(0, errorInfo.length());
            errorInfo.append(ResManager.loadKDString("该通用角色已经配置“公开范围”。", "RoleDelValidator_3",SYSTEM_TYPE, new Object[0]));
            this.addErrorMessage(roleIdAndObjMap.get(key), errorInfo.toString());
        }
        StringBuilder sb = new StringBuilder();
        sb.setLength(0);
        Map<String, Set<String>> comRoleIdAssignedUgNameMap = PermRoleHelper.getComRoleIdAssignedUgNameMap(roleIdSet);
        for (Map.Entry<String, Set<String>> map : comRoleIdAssignedUgNameMap.entrySet()) {
            String key = map.getKey();
            Set<String> value = map.getValue();
            errorInfo.delete(0,errorInfo.length());
            // Groups are truncated the same way as users: more than three are shown as the first
            // three plus the total count.
            if(value.size()>3){
                int count = value.size();
                Iterator<String> iterator = value.iterator();
                StringBuilder names = new StringBuilder();
                for (int i = 0; i < 3; i++) {
                    names.append(iterator.next());
                    if(i!=2){
                        names.append(',');
                    }
                }
                errorInfo.append(String.format(
                        ResManager.loadKDString("存在引用不能被删除。该通用角色已分配给“%1$s”等%2$s个用户组。", "RoleDelValidator_4",SYSTEM_TYPE, new Object[0]),
                        names.toString(), count));
            }else {
                errorInfo.append(ResManager.loadKDString("存在引用不能被删除。该通用角色已分配给用户组:“%s”。", "RoleDelValidator_5", SYSTEM_TYPE, new Object[]{value.toString().replaceAll("\\[", "").replaceAll("\\]", "")}));
            }
            this.addErrorMessage(roleIdAndObjMap.get(key),errorInfo.toString());
        }
    }

    /**
     * Joins the keys as quoted, comma-separated text, so keys a and b give 'a','b'; the index
     * check keeps a trailing comma off the last entry.
     */
    private String getRoleIds(Map<String, ExtendedDataEntity> roleIdAndObjMap) {
        StringBuilder roleIds = new StringBuilder();
        Set<String> roleIdSet = roleIdAndObjMap.keySet();
        int i = 0;
        for (String dataRuleId : roleIdSet) {
            roleIds.append('\'');
            roleIds.append(dataRuleId);
            roleIds.append('\'');
            if (i != roleIdSet.size() - 1) {
                roleIds.append(',');
            }
            i++;
        }
        return roleIds.toString();
    }
}
