/*
 * String keys for the admin group role entity: its entity name and its group, role and modifiable
 * fields.
 */
package kd.bos.permission.cache.constant;

public interface AdminGrpRoleConst {
    String ENTITY_TYPE = "perm_admingrouprole";

    //管理员分组
    String PROP_ADMINGROUP = "admingroup";
    //角色
    String PROP_ROLE = "role";
    //可修改
    String PROP_MODIFIABLE = "modifiable";
}
