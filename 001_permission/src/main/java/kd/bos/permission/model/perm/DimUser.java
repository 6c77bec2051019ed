/*
 * Records one user's assignment to a common role within a dimension: user id, dimension id and
 * type, whether sub-levels are included, and a start and end time.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Date;

/**
 * 通用角色分配的维度用户
 */
public class DimUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;
    private Long dimId;
    private String dimType;
    private Boolean includeSub;
    /**
     * startTime and endTime are java.util.Date values kept as the same instance that was passed
     * in. Either can be null, and nothing here checks that the start comes before the end.
     */
    private Date startTime;
    private Date endTime;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public Boolean getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(Boolean includeSub) {
        this.includeSub = includeSub;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
