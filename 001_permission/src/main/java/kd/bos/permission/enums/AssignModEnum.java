/*
 * Defines the three assignment modes, each carrying a lowercase string code that getCode returns.
 */
package kd.bos.permission.enums;

/**
 * 分配模式: 覆盖(替换)分配、增量分配、取消分配.
 */
public enum AssignModEnum {
    ASSIGNMODE_REPLACE("replace"),
    ASSIGNMODE_INCREMENT("increment"),
    ASSIGNMODE_CANCEL("cancel");

    private final String code;

    AssignModEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
