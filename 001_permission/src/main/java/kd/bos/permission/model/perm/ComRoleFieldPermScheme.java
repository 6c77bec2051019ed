/*
 * Extends FieldPermScheme with the id, number and name of the common role that the scheme is
 * assigned to, all plain strings with no checks.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

/**
 * 通用角色分配的字段权限方案
 */
public class ComRoleFieldPermScheme extends FieldPermScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The three role fields are null until set, and nothing here keeps them consistent with one
     * another.
     */
    private String roleId;
    private String roleNumber;
    private String roleName;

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
}
