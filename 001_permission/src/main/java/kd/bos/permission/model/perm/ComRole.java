/*
 * Gathers everything about one common role: identity and descriptive strings, scope and grouping
 * ids, audit data on who created and changed it and when, two Boolean flags, and sets of function,
 * field, data-rule and admin-group entries. The class only stores these values. Each set relies on
 * its element type for deduplication, so FieldPerm entries collapse by app, entity, field and
 * control mode, and ComRoleAdminGrp entries collapse by admin group and modifiable flag.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

/**
 * 通用角色
 */
public class ComRole implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Unlike BusiRole, whose id is a Long, this role's id and all its reference ids are Strings.
     */
    private String id;
    private String number;
    private String name;
    private String type;
    private String remark;
    private String status;
    private String useScope;
    private String dimTypeId;
    private String groupId;
    private String bizDomainId;
    private String createAdminGrp;
    private String creatorId;
    /**
     * createTime and modifyTime are java.util.Date objects that are stored and returned as the
     * same instance, so mutating a returned Date changes this role's value.
     */
    private Date createTime;
    private String modifierId;
    private Date modifyTime;
    /**
     * enable and system are Boolean wrappers that stay null until set, and the getters return them
     * as is, so writing if (role.isEnable()) throws NullPointerException on a role where the flag
     * was never set.
     */
    private Boolean enable;
    private Boolean system;
    /**
     * changeRangeSet holds plain strings, so duplicates collapse by string equality.
     */
    private Set<String> changeRangeSet;
    private Set<PermItem> funcPermSet;
    /**
     * fieldPermSet uses FieldPerm equality: two entries with the same app id, entity number, field
     * name and control mode count as one, even when their names, comments or descriptions differ.
     */
    private Set<FieldPerm> fieldPermSet;
    private Set<NewDrPerm> newDrPermSet;
    private Set<NewDrPrPerm> newDrPrPermSet;
    /**
     * comRoleAdminGrpSet uses ComRoleAdminGrp equality on admin group id and modifiable flag only.
     * So group "g1" with modifiable true and group "g1" with false are two entries, while two
     * "g1"/true entries naming different roles are one.
     */
    private Set<ComRoleAdminGrp> comRoleAdminGrpSet;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUseScope() {
        return useScope;
    }

    public void setUseScope(String useScope) {
        this.useScope = useScope;
    }

    public String getDimTypeId() {
        return dimTypeId;
    }

    public void setDimTypeId(String dimTypeId) {
        this.dimTypeId = dimTypeId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getBizDomainId() {
        return bizDomainId;
    }

    public void setBizDomainId(String bizDomainId) {
        this.bizDomainId = bizDomainId;
    }

    public String getCreateAdminGrp() {
        return createAdminGrp;
    }

    public void setCreateAdminGrp(String createAdminGrp) {
        this.createAdminGrp = createAdminGrp;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getModifierId() {
        return modifierId;
    }

    public void setModifierId(String modifierId) {
        this.modifierId = modifierId;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public Boolean isEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public Boolean isSystem() {
        return system;
    }

    public void setSystem(Boolean system) {
        this.system = system;
    }

    public Set<String> getChangeRangeSet() {
        return changeRangeSet;
    }

    public void setChangeRangeSet(Set<String> changeRangeSet) {
        this.changeRangeSet = changeRangeSet;
    }

    public Set<PermItem> getFuncPermSet() {
        return funcPermSet;
    }

    public void setFuncPermSet(Set<PermItem> funcPermSet) {
        this.funcPermSet = funcPermSet;
    }

    public Set<FieldPerm> getFieldPermSet() {
        return fieldPermSet;
    }

    public void setFieldPermSet(Set<FieldPerm> fieldPermSet) {
        this.fieldPermSet = fieldPermSet;
    }

    public Set<NewDrPerm> getNewDrPermSet() {
        return newDrPermSet;
    }

    public void setNewDrPermSet(Set<NewDrPerm> newDrPermSet) {
        this.newDrPermSet = newDrPermSet;
    }

    public Set<NewDrPrPerm> getNewDrPrPermSet() {
        return newDrPrPermSet;
    }

    public void setNewDrPrPermSet(Set<NewDrPrPerm> newDrPrPermSet) {
        this.newDrPrPermSet = newDrPrPermSet;
    }

    public Set<ComRoleAdminGrp> getComRoleAdminGrpSet() {
        return comRoleAdminGrpSet;
    }

    public void setComRoleAdminGrpSet(Set<ComRoleAdminGrp> comRoleAdminGrpSet) {
        this.comRoleAdminGrpSet = comRoleAdminGrpSet;
    }
}
