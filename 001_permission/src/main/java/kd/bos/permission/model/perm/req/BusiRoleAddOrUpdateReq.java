/*
 * Wraps the list of BusiRole objects to add or update, on top of the fields inherited from
 * CommonReq. The list is stored as given and is null until set.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.List;

import kd.bos.permission.model.perm.BusiRole;

/**
 * 业务角色新增/修改请求
 */
public class BusiRoleAddOrUpdateReq extends CommonReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<BusiRole> busiRoleList;

    public List<BusiRole> getBusiRoleList() {
        return busiRoleList;
    }

    public void setBusiRoleList(List<BusiRole> busiRoleList) {
        this.busiRoleList = busiRoleList;
    }
}
