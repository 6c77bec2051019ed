/*
 * Asks for one enable state to apply to every role id in the set, with a PermLogReq alongside. A
 * single request cannot enable some roles and disable others.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.Set;

/**
 * 通用角色启用/禁用请求
 */
public class ComRoleEnableChangeReq extends CommonReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<String> roleIdSet;
    /**
     * Primitive boolean, so a request built without calling setEnable carries false and reads as a
     * request to disable.
     */
    private boolean enable;
    private PermLogReq permLogReq;

    public Set<String> getRoleIdSet() {
        return roleIdSet;
    }

    public void setRoleIdSet(Set<String> roleIdSet) {
        this.roleIdSet = roleIdSet;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public PermLogReq getPermLogReq() {
        return permLogReq;
    }

    public void setPermLogReq(PermLogReq permLogReq) {
        this.permLogReq = permLogReq;
    }
}
