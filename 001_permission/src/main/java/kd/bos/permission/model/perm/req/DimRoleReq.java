/*
 * Serializable holder that pairs a role id with a dimension id, a sub-inclusion flag and a start
 * and end time, with no logic of its own. It is the element type of the add and delete lists in
 * UserAssignDimRoleReq.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.Date;

/**
 * 维度下的角色
 */
public class DimRoleReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private String roleId;
    private Long dimId;
    /**
     * Boxed Boolean, so it can be null as well as true or false, and nothing here gives it a
     * default.
     */
    private Boolean includeSub;
    private Date startTime;
    private Date endTime;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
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
