package kd.bos.permission.enums;

/**
 * Parts of a common role that a request reads or changes (query range / change range).
 */
public enum ComRoleContentEnum {
    /**
     * 基本信息
     */
    BASE("base"),
    /**
     * 功能权限
     */
    FUNC("func"),
    /**
     * 字段权限
     */
    FIELD("field"),
    /**
     * 数据规则
     */
    NEWDR("newdr"),
    /**
     * 管理员组
     */
    ADMINGROUP("admingroup");

    /**
     * getType returns this lowercase code, which differs from name(); for example NEWDR gives
     * newdr.
     */
    private final String type;

    ComRoleContentEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
