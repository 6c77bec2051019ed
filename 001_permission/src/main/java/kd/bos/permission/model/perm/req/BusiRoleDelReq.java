/*
 * Names the business roles to delete by Long id. Because the ids are held in a set, repeated ids
 * collapse. Other request fields come from CommonReq.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.Set;

/**
 * 业务角色删除请求
 */
public class BusiRoleDelReq extends CommonReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<Long> busiRoleIdSet;

    public Set<Long> getBusiRoleIdSet() {
        return busiRoleIdSet;
    }

    public void setBusiRoleIdSet(Set<Long> busiRoleIdSet) {
        this.busiRoleIdSet = busiRoleIdSet;
    }
}
