/*
 * Lists module identifiers used as system types, each value being the module name itself.
 * GrpUsrRuleConfTypeEnum passes SYSTEM_TYPE_CACHE as the system type when it loads its localized
 * descriptions.
 */
package kd.bos.permission.cache.constant;

public interface SystemTypeConst {

    String SYSTEM_TYPE_CACHE = "bos-permission-cache";

    String SYSTEM_TYPE_FORMPLUGIN = "bos-permission-formplugin";

    String SYSTEM_TYPE_PERMLOG = "bos-permission-log";

    String SYSTEM_TYPE_BOS_MSERVICE_PERMISSION = "bos-mservice-permission";

    String SYSTEM_TYPE_BOS_PERMISSION_LOG_FORMPLUGIN = "bos-permission-log-formplugin";

    String SYSTEM_TYPE_BOS_PERMISSION_WEBAPI = "bos-permission-webapi";

    String SYSTEM_TYPE_BOS_PERMISSION_OPPLUGIN = "bos-permission-opplugin";
}
