/*
 * Serializable request with an admin user id, a mustQueryAll flag and a set of user ids. It is
 * filled either through the three-argument constructor or through setters.
 */
package kd.bos.permission.model.perm.req.admin;

import java.io.Serializable;
import java.util.Set;

/**
 * 管理员管辖用户查询请求
 */
public class GetAdminChargeUserReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long adminUserId;
    /**
     * Primitive boolean, so it is false after the no-argument constructor.
     */
    private boolean mustQueryAll;
    private Set<Long> inUserIdSet;

    public GetAdminChargeUserReq() {
    }

    public GetAdminChargeUserReq(Long adminUserId, boolean mustQueryAll, Set<Long> inUserIdSet) {
        this.adminUserId = adminUserId;
        this.mustQueryAll = mustQueryAll;
        // The set is stored by reference, so later changes the caller makes to it show through
        // this request.
        this.inUserIdSet = inUserIdSet;
    }

    public Long getAdminUserId() {
        return adminUserId;
    }

    public void setAdminUserId(Long adminUserId) {
        this.adminUserId = adminUserId;
    }

    public boolean isMustQueryAll() {
        return mustQueryAll;
    }

    public void setMustQueryAll(boolean mustQueryAll) {
        this.mustQueryAll = mustQueryAll;
    }

    public Set<Long> getInUserIdSet() {
        return inUserIdSet;
    }

    public void setInUserIdSet(Set<Long> inUserIdSet) {
        this.inUserIdSet = inUserIdSet;
    }
}
