/*
 * Carries the common roles to add or update together with a PermLogReq, so the change and its
 * permission log details travel in one request. Other request fields come from CommonReq.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.List;

import kd.bos.permission.model.perm.ComRole;

/**
 * 通用角色新增/修改请求
 */
public class ComRoleAddOrUpdateReq extends CommonReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<ComRole> comRoleList;
    private PermLogReq permLogReq;

    public List<ComRole> getComRoleList() {
        return comRoleList;
    }

    public void setComRoleList(List<ComRole> comRoleList) {
        this.comRoleList = comRoleList;
    }

    public PermLogReq getPermLogReq() {
        return permLogReq;
    }

    public void setPermLogReq(PermLogReq permLogReq) {
        this.permLogReq = permLogReq;
    }
}
