/*
 * Serializable request naming one user id and one dimension type, with addList and delList of
 * DimRoleReq entries, so each entry carries its own role id, dimension id, sub flag and time
 * window. The lists are stored as passed, with no check for null or for overlap between them.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.List;

/**
 * 用户在维度类型下分配/取消的维度角色
 */
public class UserAssignDimRoleReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;
    private String dimType;
    private List<DimRoleReq> addList;
    private List<DimRoleReq> delList;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public List<DimRoleReq> getAddList() {
        return addList;
    }

    public void setAddList(List<DimRoleReq> addList) {
        this.addList = addList;
    }

    public List<DimRoleReq> getDelList() {
        return delList;
    }

    public void setDelList(List<DimRoleReq> delList) {
        this.delList = delList;
    }
}
