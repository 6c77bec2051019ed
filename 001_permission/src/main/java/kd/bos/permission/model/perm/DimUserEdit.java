/*
 * Represents one editable row of a role assignment within a dimension, for a user or a user group,
 * with the dimension, the sub-level flag, the validity times and a DataStatus.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Date;

/**
 * 维度用户(或用户组)角色分配的编辑行, 带编辑状态
 */
public class DimUserEdit implements Serializable {

    private static final long serialVersionUID = 1L;

    private String roleId;
    /**
     * Either or both of userId and usrGrpId may be null; the class stores whichever values the
     * caller sets.
     */
    private Long userId;
    private Long usrGrpId;
    private Long dimId;
    private String dimType;
    private Boolean includeSub;
    private Date startTime;
    private Date endTime;
    /**
     * dataStatus starts at NONE rather than null, so a new row reads as unchanged until
     * setDataStatus marks it INSERT, UPDATE or DELETE; passing null to the setter removes that
     * default.
     */
    private DataStatus dataStatus = DataStatus.NONE;

    /**
     * 编辑状态: 未变、新增、修改、删除
     */
    public enum DataStatus {
        NONE, INSERT, UPDATE, DELETE
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getUsrGrpId() {
        return usrGrpId;
    }

    public void setUsrGrpId(Long usrGrpId) {
        this.usrGrpId = usrGrpId;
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

    public DataStatus getDataStatus() {
        return dataStatus;
    }

    public void setDataStatus(DataStatus dataStatus) {
        this.dataStatus = dataStatus;
    }
}
