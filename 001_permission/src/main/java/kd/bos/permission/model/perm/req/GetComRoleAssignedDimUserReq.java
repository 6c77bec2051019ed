/*
 * Serializable query parameters that name one role id and one dimension type, plus the
 * checkPermAppId inherited from CommonReq. It has only plain accessors and does no validation.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;

/**
 * 查询通用角色已分配的维度用户
 */
public class GetComRoleAssignedDimUserReq extends CommonReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private String roleId;
    private String dimType;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }
}
