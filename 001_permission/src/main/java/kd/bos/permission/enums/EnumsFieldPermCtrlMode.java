package kd.bos.permission.enums;

/**
 * 字段权限控制模式: stored codes of a field permission row's control mode.
 */
public enum EnumsFieldPermCtrlMode {
    /**
     * 禁止查看
     */
    FORBID_VIEW("10"),
    /**
     * 禁止编辑
     */
    FORBID_EDIT("20");

    /**
     * Stored codes are the strings 10 and 20, so compare with equals.
     */
    private final String type;

    EnumsFieldPermCtrlMode(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
