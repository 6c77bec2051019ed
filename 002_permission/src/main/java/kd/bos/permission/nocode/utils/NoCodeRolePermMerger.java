/*
 * Merges a user's no-code roles into one decision. Either some role grants everything, or a map of
 * the remaining custom roles by id is kept. Which role types count as "everything" is set by
 * flags: manage ALL and use ALL always count, while use VIEW_ALL and OWN count only when enabled
 * through the second constructor. merge must run before isAll, getCustomRoleMap, isUsedInAllForm
 * or mergeForms give meaningful values.
 */
package kd.bos.permission.nocode.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.nocode.model.AppManageTypeEnum;
import kd.bos.permission.nocode.model.AppUseTypeEnum;
import kd.bos.permission.nocode.model.Role;

/**
 * 无代码中角色权限合并器
 *
 */
public class NoCodeRolePermMerger {

    private List<Role> roleList;
    /**
     * manageAllAsAll and useAllAsAll have no setter, so they are always true.
     */
    private boolean manageAllAsAll = true;
    private boolean useAllAsAll = true;
    private boolean useViewAllAsAll = false;
    private boolean useOwnAsAll = false;
    private boolean usedInAllForm;
    private boolean all;
    private Map<String,Role> customRoleMap = new HashMap<>();


    public NoCodeRolePermMerger(List<Role> roleList) {
        this.roleList  = roleList;
    }

    public NoCodeRolePermMerger(List<Role> roleList,boolean useViewAllAsAll,boolean useOwnAsAll) {
        this.roleList  = roleList;
        this.useViewAllAsAll = useViewAllAsAll;
        this.useOwnAsAll = useOwnAsAll;
    }

    /**
     * Stops at the first role that counts as all. Roles after it are not checked for usedInAllForm
     * nor added to the map. For example, roles [A custom, B manage ALL, C] give all=true and
     * customRoleMap {A}, and C is never seen. A null or empty list leaves everything false.
     */
    public void merge(){
        if(CollectionUtils.isEmpty(roleList)){
            return;
        }
        for(Role role : roleList){
            // Once a role makes this true it stays true for the rest of the loop.
            if(!usedInAllForm){
                usedInAllForm = role.getAppUseType().isUsedInAllEntity();
            }
            if(isAll(role)){
                all = true;
                break;
            }else{
                // Roles with the same id overwrite one another, so the last one seen is kept.
                customRoleMap.put(role.getId(),role);
            }
        }
    }

    /**
     * The checks run in a fixed order and the first match wins. Only the manage type is checked
     * for ALL; the use type is checked for ALL, VIEW_ALL or OWN.
     */
    private boolean isAll(Role role){
        if(manageAllAsAll && role.getAppManageType() == AppManageTypeEnum.ALL){
            return true;
        }else if(useAllAsAll && role.getAppUseType() == AppUseTypeEnum.ALL) {
            return true;
        }else if(useViewAllAsAll && role.getAppUseType() == AppUseTypeEnum.VIEW_ALL) {
            return true;
        }else if(useOwnAsAll && role.getAppUseType() == AppUseTypeEnum.OWN) {
            return true;
        }
        return false;
    }


    /**
     * Adds "perm_nocode_publicentity" when any examined role is used in all entities, then the
     * given forms. A null array adds nothing, and duplicates collapse because the result is a set.
     */
    public Set<String> mergeForms(String... formArr){
        Set<String> forms = new HashSet<>(8);
        if(isUsedInAllForm()){
            forms.add("perm_nocode_publicentity");
        }
        if(formArr != null){
            for(String form : formArr){
                forms.add(form);
            }
        }
        return forms;
    }

    public boolean isAll() {
        return all;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, Role> getCustomRoleMap() {
        return customRoleMap;
    }

    public boolean isUsedInAllForm() {
        return usedInAllForm;
    }
}
