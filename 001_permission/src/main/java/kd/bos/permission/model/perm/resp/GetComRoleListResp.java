/*
 * Serializable holder for a list of common roles; the setter stores the list as given, and it is
 * null until set.
 */
package kd.bos.permission.model.perm.resp;

import java.io.Serializable;
import java.util.List;

import kd.bos.permission.model.perm.ComRole;

/**
 * 通用角色列表
 */
public class GetComRoleListResp implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<ComRole> list;

    public List<ComRole> getList() {
        return list;
    }

    public void setList(List<ComRole> list) {
        this.list = list;
    }
}
