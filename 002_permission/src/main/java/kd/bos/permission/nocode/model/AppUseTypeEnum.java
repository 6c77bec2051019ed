/*
 * Values for an app's usage right, each with its stored code and whether it applies across all of
 * the app's forms; only CUSTOM does not.
 */
package kd.bos.permission.nocode.model;

/**
 * 应用使用权：全部、查看全部表单记录、自己录入的表单记录、按表单自定义
 */
public enum AppUseTypeEnum {

    ALL("1", true), VIEW_ALL("2", true), OWN("3", true), CUSTOM("4", false);

    private final String value;
    /** 作用于应用下全部表单（用公共基础资料的权限项授权） */
    private final boolean usedInAllEntity;

    AppUseTypeEnum(String value, boolean usedInAllEntity) {
        this.value = value;
        this.usedInAllEntity = usedInAllEntity;
    }

    public String getValue() {
        return value;
    }

    public boolean isUsedInAllEntity() {
        return usedInAllEntity;
    }

    /** 未知值按自定义处理 */
    public static AppUseTypeEnum of(String value) {
        for (AppUseTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        // A null code also gives CUSTOM, whose usedInAllEntity is false.
        return CUSTOM;
    }
}
