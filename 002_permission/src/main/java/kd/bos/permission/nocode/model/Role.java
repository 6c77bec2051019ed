/*
 * Data bean for a no-code role that also carries the outcome of saving it, since it extends the
 * permission result; callers pass it to saveRole and then read isSuccess and getErrors from the
 * same object.
 */
package kd.bos.permission.nocode.model;

/**
 * 无代码角色（存为角色单据 perm_role，编码为 NOCODE-主键）
 */
public class Role extends PermResult {

    /**
     * Null until set or assigned by a save; the tests read it back after saveRolePerm to find the
     * stored row.
     */
    private String id;
    private String name;
    private String appId;
    private boolean system;
    private String description;
    private int sortCode;
    /**
     * A role built with the no-arg constructor starts with manage type NONE and use type CUSTOM,
     * and is enabled, so only the other fields need setting.
     */
    private AppManageTypeEnum appManageType = AppManageTypeEnum.NONE;
    private AppUseTypeEnum appUseType = AppUseTypeEnum.CUSTOM;
    private boolean enable = true;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getSortCode() {
        return sortCode;
    }

    public void setSortCode(int sortCode) {
        this.sortCode = sortCode;
    }

    public AppManageTypeEnum getAppManageType() {
        return appManageType;
    }

    public void setAppManageType(AppManageTypeEnum appManageType) {
        this.appManageType = appManageType;
    }

    public AppUseTypeEnum getAppUseType() {
        return appUseType;
    }

    public void setAppUseType(AppUseTypeEnum appUseType) {
        this.appUseType = appUseType;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public String toString() {
        // Description is left out of the text; the trailing part appends the success flag and
        // errors from PermResult.
        return "Role{id=" + id + ", name=" + name + ", appId=" + appId + ", system=" + system + ", sortCode=" + sortCode
                + ", appManageType=" + appManageType + ", appUseType=" + appUseType + ", enable=" + enable + ", "
                + super.toString() + "}";
    }
}
