/*
 * Defines two rule configuration types for user groups, with the codes "1" and "2". Each
 * description is loaded through MultiLangEnumBridge with the permission-cache system type, inside
 * the constant initialiser. The desc string is therefore fixed once, when the enum class is first
 * initialised, and is not resolved again per call.
 */
package kd.bos.permission.cache.enums;

import kd.bos.permission.cache.constant.SystemTypeConst;
import kd.bos.permission.enums.MultiLangEnumBridge;

/**
 * 自定义用户组规则配置类型.
 *
 */
public enum GrpUsrRuleConfTypeEnum {

    USER("1",
        new MultiLangEnumBridge("按人员属性配置", "GrpUsrRuleConfTypeEnum_0", SystemTypeConst.SYSTEM_TYPE_CACHE)
            .loadKDString()),
    CUSTOM("2",
        new MultiLangEnumBridge("自定义配置", "GrpUsrRuleConfTypeEnum_1", SystemTypeConst.SYSTEM_TYPE_CACHE)
            .loadKDString());

    private String type;

    private String desc;

    GrpUsrRuleConfTypeEnum(String type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
