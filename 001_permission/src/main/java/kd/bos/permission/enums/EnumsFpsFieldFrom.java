package kd.bos.permission.enums;

/**
 * 字段权限方案字段来源 (t_perm_fieldscheme.ffieldfrom): by field type or by listed fields.
 */
public enum EnumsFpsFieldFrom {
    /**
     * 按字段类型
     */
    FIELD_TYPE("1"),
    /**
     * 按字段
     */
    FIELD("2");

    /**
     * Codes are the strings 1 and 2 as stored, not the ordinals.
     */
    private final String type;

    EnumsFpsFieldFrom(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
