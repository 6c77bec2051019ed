/*
 * Defines the add, update and delete operation kinds, each exposing its lowercase string code
 * through getCode.
 */
package kd.bos.permission.enums;

/**
 * Operation type codes passed to addOrDelAdminGroup.
 */
public enum OperationTypeEnum {
    ADD("add"),
    UPDATE("update"),
    DELETE("delete");

    private final String code;

    OperationTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
