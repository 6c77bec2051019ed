/*
 * Serializable holder of six string sets: roleIdSet, appIdSet, entNumSet, fieldFromSet,
 * sensitiveSet and enableSet. The class stores each set as given and applies none of them itself.
 */
package kd.bos.permission.model.perm.req.field;

import java.io.Serializable;
import java.util.Set;

/**
 * 通用角色字段权限方案查询条件
 */
public class ComRoleFieldPermSchemeReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<String> roleIdSet;
    private Set<String> appIdSet;
    private Set<String> entNumSet;
    private Set<String> fieldFromSet;
    /**
     * sensitiveSet and enableSet are Set<String> rather than booleans, so several values can be
     * given at once, and which strings are accepted is decided by the code that reads them.
     */
    private Set<String> sensitiveSet;
    private Set<String> enableSet;

    public Set<String> getRoleIdSet() {
        return roleIdSet;
    }

    public void setRoleIdSet(Set<String> roleIdSet) {
        this.roleIdSet = roleIdSet;
    }

    public Set<String> getAppIdSet() {
        return appIdSet;
    }

    public void setAppIdSet(Set<String> appIdSet) {
        this.appIdSet = appIdSet;
    }

    public Set<String> getEntNumSet() {
        return entNumSet;
    }

    public void setEntNumSet(Set<String> entNumSet) {
        this.entNumSet = entNumSet;
    }

    public Set<String> getFieldFromSet() {
        return fieldFromSet;
    }

    public void setFieldFromSet(Set<String> fieldFromSet) {
        this.fieldFromSet = fieldFromSet;
    }

    public Set<String> getSensitiveSet() {
        return sensitiveSet;
    }

    public void setSensitiveSet(Set<String> sensitiveSet) {
        this.sensitiveSet = sensitiveSet;
    }

    public Set<String> getEnableSet() {
        return enableSet;
    }

    public void setEnableSet(Set<String> enableSet) {
        this.enableSet = enableSet;
    }
}
