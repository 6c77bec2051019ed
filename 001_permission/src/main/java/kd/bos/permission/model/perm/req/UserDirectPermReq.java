/*
 * Serializable query naming one user id, one dimension type and a list of dimension ids, plus the
 * checkPermAppId inherited from CommonReq. dimIds is a List, so its order and any duplicates are
 * kept as given.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.List;

/**
 * 用户直授权限查询请求
 */
public class UserDirectPermReq extends CommonReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;
    private String dimType;
    private List<Long> dimIds;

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

    public List<Long> getDimIds() {
        return dimIds;
    }

    public void setDimIds(List<Long> dimIds) {
        this.dimIds = dimIds;
    }
}
