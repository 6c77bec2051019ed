/*
 * Codes for a no-code data rule's type, with of mapping a stored code back to its constant.
 */
package kd.bos.permission.nocode.model;

/**
 * 无代码数据规则类型：全部、可查看全部、自定义条件
 */
public enum DataRuleTypeEnum {

    ALL("1"), VIEW_ALL("2"), CUSTOM("3");

    private final String value;

    DataRuleTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static DataRuleTypeEnum of(String value) {
        for (DataRuleTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        // Unknown or null codes become ALL, the same type a new DataRule starts with.
        return ALL;
    }
}
