/*
 * Values for an app's management right, each tied to a stored code; of turns a code back into a
 * constant.
 */
package kd.bos.permission.nocode.model;

/**
 * 应用管理权：无、管理全部
 */
public enum AppManageTypeEnum {

    NONE("0"), ALL("1");

    private final String value;

    AppManageTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** 未知值按无管理权处理 */
    public static AppManageTypeEnum of(String value) {
        for (AppManageTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        // A null code also lands here, because no code equals null.
        return NONE;
    }
}
