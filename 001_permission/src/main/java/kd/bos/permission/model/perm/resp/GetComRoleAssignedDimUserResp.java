/*
 * Serializable holder for the dimension users a common role is assigned to, as a list kept in the
 * order the caller built it; null until set.
 */
package kd.bos.permission.model.perm.resp;

import java.io.Serializable;
import java.util.List;

import kd.bos.permission.model.perm.DimUser;

/**
 * 通用角色已分配的维度用户
 */
public class GetComRoleAssignedDimUserResp implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<DimUser> dimUserList;

    public List<DimUser> getDimUserList() {
        return dimUserList;
    }

    public void setDimUserList(List<DimUser> dimUserList) {
        this.dimUserList = dimUserList;
    }
}
