/*
 * Holds the admin group entity name and its property keys as string constants, so code refers to
 * these fields through one shared definition.
 */
package kd.bos.permission.cache.constant;

public interface AdminGroupConst {
    String ENTITY_TYPE = "perm_admingroup";

    // 方案号码
    String PROP_ADMINSCHEME = "adminscheme";
    // 管理员类型
    String PROP_ADMINTYPE = "admintype";
    // 是否为域内分级
    String PROP_ISDOMAIN =  "isdomain";
    // 所属数据域
    String PROP_DOMAIN = "domain";
    // 上级管理分组
    String PROP_PARENT = "parent";
    // 描述
    String PROP_DESCRIPTION = "description";
    //需要存储的级次
    String PROP_LEVEL = "level";
}
