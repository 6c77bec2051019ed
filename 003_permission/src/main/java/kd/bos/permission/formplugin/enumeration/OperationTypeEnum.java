/*
 * Enumerates operation types as a code string plus a display description; DELETE is the only
 * constant defined.
 */
package kd.bos.permission.formplugin.enumeration;

import kd.bos.permission.enums.MultiLangEnumBridge;

public enum OperationTypeEnum {
    DELETE("delete", new MultiLangEnumBridge("删除", "OperationTypeEnum_2", "bos-permission-formplugin"));

    private String type;
    private String description;

    private OperationTypeEnum(String type, MultiLangEnumBridge description) {
        this.type = type;
        // The text is resolved once while the constant is built and is stored as a plain string
        // after that.
        this.description = description.loadKDString();
    }

    public String getType() {
        return type;
    }

    public  String getDescription() {
        return description;
    }
}
