/*
 * Names the common roles to delete by String id, unlike BusiRoleDelReq, which uses Long ids. It
 * also carries a PermLogReq for the log details. Duplicate ids collapse in the set.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.Set;

/**
 * 通用角色删除请求
 */
public class ComRoleDelReq extends CommonReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<String> roleIdSet;
    private PermLogReq permLogReq;

    public Set<String> getRoleIdSet() {
        return roleIdSet;
    }

    public void setRoleIdSet(Set<String> roleIdSet) {
        this.roleIdSet = roleIdSet;
    }

    public PermLogReq getPermLogReq() {
        return permLogReq;
    }

    public void setPermLogReq(PermLogReq permLogReq) {
        this.permLogReq = permLogReq;
    }
}
