/*
 * Holds the data of one role as plain getters and setters, with no checks and no derived values.
 * It is Serializable, so a filled instance can be written out together with all of its field
 * values.
 */
package kd.bos.permission.api;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A common role: number, names, app, group, type and flags.
 */
public class RoleInfo implements Serializable {

    /**
     * Fixed serial version. If it changes, data serialized under the old value no longer reads
     * back into this class.
     */
    private static final long serialVersionUID = -6250409856316027613L;
    private String id;
    private String num;
    /**
     * The localized name and the plain name are separate fields, and no setter keeps them in step.
     * Setting one leaves the other as it was, so a caller that needs both must set both.
     */
    private ILocaleString localeName;
    private String name;
    private String bizAppId;
    private String groupId;
    /**
     * This is a primitive, so isEnable returns false until setEnable(true) is called.
     */
    private boolean enable;
    /**
     * Like the name pair, the localized remark and the plain remark are stored and returned
     * independently of each other.
     */
    private ILocaleString remarkLocale;
    private String remark;
    /**
     * The type is stored as a free string, and this class checks it against no set of values.
     */
    private String type;
    private String createAdminGrp;
    private String useScope;
    /**
     * This is also a primitive that defaults to false, so a role built without setSystem reads as
     * not system.
     */
    private boolean system;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public ILocaleString getLocaleName() {
        return localeName;
    }

    public void setLocaleName(ILocaleString localeName) {
        this.localeName = localeName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public ILocaleString getRemarkLocale() {
        return remarkLocale;
    }

    public void setRemarkLocale(ILocaleString remarkLocale) {
        this.remarkLocale = remarkLocale;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCreateAdminGrp() {
        return createAdminGrp;
    }

    public void setCreateAdminGrp(String createAdminGrp) {
        this.createAdminGrp = createAdminGrp;
    }

    public String getUseScope() {
        return useScope;
    }

    public void setUseScope(String useScope) {
        this.useScope = useScope;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }
}
