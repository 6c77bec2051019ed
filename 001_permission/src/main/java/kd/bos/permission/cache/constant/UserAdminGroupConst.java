/*
 * Names the perm_useradmingroup entity and its keys. usergroup.adminscheme is a dotted path that
 * reaches the adminscheme property through the usergroup reference.
 */
package kd.bos.permission.cache.constant;

public interface UserAdminGroupConst {
    /**
     * 实体
     */
    public static final String ENTITY_TYPE = "perm_useradmingroup";
    /**
     * 属性
     */
    public static final String PROP_USER = "user";
    public static final String PROP_USERGROUP = "usergroup";
    public static final String PROP_USERGROUP_ADMINSCHEME = "usergroup.adminscheme";
    
}
