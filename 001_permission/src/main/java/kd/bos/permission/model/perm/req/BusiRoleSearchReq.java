/*
 * Adds one business role id to the CommonReq fields; as a boxed Long it can be left null.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;

/**
 * 业务角色查询请求
 */
public class BusiRoleSearchReq extends CommonReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long busiRoleId;

    public Long getBusiRoleId() {
        return busiRoleId;
    }

    public void setBusiRoleId(Long busiRoleId) {
        this.busiRoleId = busiRoleId;
    }
}
