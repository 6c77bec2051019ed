/*
 * Maps the codes "10" and "20" to the forbid-view and forbid-edit modes. getEnum scans values()
 * and compares codes with equals. It returns null both for a null or empty code and for a code no
 * constant has, so callers must handle null.
 */
package kd.bos.permission.cache.enums;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 禁止查看/禁止编辑枚举
 */
@Deprecated
public enum EnumControlMode {

    /**
     * 禁止查看
     */
    FORBID_VIEW("10"),
    /**
     * 禁止编辑
     */
    FORBID_EDIT("20");

    private String controlMode;

    private EnumControlMode(String controlMode) {
        this.controlMode = controlMode;
    }

    public static EnumControlMode getEnum(String controlMode) {
        if (StringUtils.isEmpty(controlMode)) {
            return null;
        }
        for (EnumControlMode one : EnumControlMode.values()) {
            if (one.getControlMode().equals(controlMode)) {
                return one;
            }
        }
        return null;
    }

    public String getControlMode() {
        return controlMode;
    }

}
