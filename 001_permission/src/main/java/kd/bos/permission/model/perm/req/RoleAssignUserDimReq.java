/*
 * Serializable request naming one role id and one dimension type, with two lists of UserDimReq
 * entries, addList and delList. The class does not check that the lists are non-null or that they
 * share no entries, so an entry may appear in both, and null lists are stored as given.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.List;

/**
 * 角色在维度类型下分配/取消的用户维度
 */
public class RoleAssignUserDimReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private String roleId;
    private String dimType;
    private List<UserDimReq> addList;
    private List<UserDimReq> delList;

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

    public List<UserDimReq> getAddList() {
        return addList;
    }

    public void setAddList(List<UserDimReq> addList) {
        this.addList = addList;
    }

    public List<UserDimReq> getDelList() {
        return delList;
    }

    public void setDelList(List<UserDimReq> delList) {
        this.delList = delList;
    }
}
