/*
 * Links a common role to an admin group with a modifiable flag, carrying id, number and name for
 * both sides and a text for the flag. Equality is narrowed to two fields, so sets of these objects
 * collapse entries by group and flag.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.permission.cache.model.DataChangeType;

/**
 * 通用角色的管理员组(可修改性); equal within one role by admin group and modifiability
 */
public class ComRoleAdminGrp extends DataChangeType implements Serializable {

    private static final long serialVersionUID = 1L;

    private String roleId;
    private String roleNumber;
    private String roleName;
    private String adminGroupId;
    private String adminGroupNumber;
    private String adminGroupName;
    private boolean modifiable;
    private String modifiableDesc;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ComRoleAdminGrp)) {
            return false;
        }
        ComRoleAdminGrp that = (ComRoleAdminGrp) o;
        return modifiable == that.modifiable && Objects.equals(adminGroupId, that.adminGroupId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(adminGroupId, modifiable);
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getAdminGroupId() {
        return adminGroupId;
    }

    public void setAdminGroupId(String adminGroupId) {
        this.adminGroupId = adminGroupId;
    }

    public String getAdminGroupNumber() {
        return adminGroupNumber;
    }

    public void setAdminGroupNumber(String adminGroupNumber) {
        this.adminGroupNumber = adminGroupNumber;
    }

    public String getAdminGroupName() {
        return adminGroupName;
    }

    public void setAdminGroupName(String adminGroupName) {
        this.adminGroupName = adminGroupName;
    }

    public boolean isModifiable() {
        return modifiable;
    }

    public void setModifiable(boolean modifiable) {
        this.modifiable = modifiable;
    }

    public String getModifiableDesc() {
        return modifiableDesc;
    }

    public void setModifiableDesc(String modifiableDesc) {
        this.modifiableDesc = modifiableDesc;
    }
}
