/*
 * Names the perm_role entity, its property keys and the three use-scope codes. The use-scope codes
 * are the strings "0" (private), "1" (assigned) and "2" (all), so they compare as text, not as
 * numbers.
 */
package kd.bos.permission.cache.constant;

public interface RoleConst {

    /**
     * 实体
     */
    public static final String MAIN_ENTITY_TYPE = "perm_role";

    /**
     * 角色属性
     */
    public static final String PROP_NAME = "name";
    /**
     * Constant names and keys differ in places: PROP_BIZAPP is the key bizdomain and PROP_TYPE is
     * roletype.
     */
    public static final String PROP_NUM = "number";
    public static final String PROP_LONGNUM = "longnumber";
    public static final String PROP_BIZAPP = "bizdomain";
    //角色分组
    public static final String PROP_GROUP = "group";
    public static final String PROP_REMARK = "remark";
    public static final String PROP_TYPE = "roletype";
    public static final String PROP_STATUS = "status";
    public static final String PROP_ENABLE = "enable";
    public static final String PROP_ISSYSTEM = "issystem";

    /**
     * 公共属性
     */
    public static final String PROP_CREATOR = "creator";
    /**
     * Creator and modifier keys, each paired with its time stamp key.
     */
    public static final String PROP_CREATETIME = "createtime";
    public static final String PROP_MODIFIER = "modifier";
    public static final String PROP_MODIFYTIME = "modifytime";

    /**
     * 维度类型
     */
    public static final String PROP_DIMTYPE = "dimtypeid";

    /**
     * 角色新增维度时创建的管控方案
     */
    public static final String PROP_CREATEADMINGRP = "createadmingrp";

    /**
     * 使用范围
     */
    public static final String PROP_USERSCOPE = "usescope";

    /**
     * 使用范围-私有
     */
    public static final String USESCOPE_PRIVATE = "0";
    /**
     * 使用范围-指定
     */
    public static final String USESCOPE_ASSIGN = "1";
    /**
     * 使用范围-所有
     */
    public static final String USESCOPE_PUBLIC = "2";

}
