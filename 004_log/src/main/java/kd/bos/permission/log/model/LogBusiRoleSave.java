/*
 * Carries what changed when a business role is saved, on top of the affected-user data from
 * LogAffectUser. It holds the role's base-info change record and lists of LogCommonRole,
 * LogPermBc, LogPermDis and LogDimRange differences. The class only stores these values, and
 * callers fill them.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.cache.model.log.LogAffectUser;

/**
* 业务角色
*/
public class LogBusiRoleSave extends LogAffectUser implements Serializable {

    private static final long serialVersionUID = -991408548428752644L;

    public LogBusiRoleSave() {

    }

    /**
     * Keeps the given objects as they are. baseInfo may be null, as LogBizRole.logCompare returns
     * null when given the same object twice.
     */
    public LogBusiRoleSave(LogBizRole baseInfo, List<LogCommonRole> commonRoleDiffList, List<LogPermBc> bcDiffList,
            List<LogPermDis> forbidDiffList, List<LogDimRange> orgRangeDiffList) {
        this.baseInfo = baseInfo;
        this.commonRoleDiffList = commonRoleDiffList;
        this.bcDiffList = bcDiffList;
        this.forbidDiffList = forbidDiffList;
        this.orgRangeDiffList = orgRangeDiffList;
    }

    // 修改基本信息
    private LogBizRole baseInfo;
    /**
     * The lists start empty, but baseInfo has no default and stays null until it is set.
     */
    private List<LogCommonRole> commonRoleDiffList = new ArrayList<>(8);
    private List<LogPermBc> bcDiffList = new ArrayList<>(8);
    private List<LogPermDis> forbidDiffList = new ArrayList<>(8);
    private List<LogDimRange> orgRangeDiffList = new ArrayList<>(8);
    
    public LogBizRole getBaseInfo() {
        return baseInfo;
    }

    public void setBaseInfo(LogBizRole baseInfo) {
        this.baseInfo = baseInfo;
    }

    public List<LogCommonRole> getCommonRoleDiffList() {
        return commonRoleDiffList;
    }

    public void setCommonRoleDiffList(List<LogCommonRole> commonRoleDiffList) {
        this.commonRoleDiffList = commonRoleDiffList;
    }

    public List<LogPermBc> getBcDiffList() {
        return bcDiffList;
    }

    public void setBcDiffList(List<LogPermBc> bcDiffList) {
        this.bcDiffList = bcDiffList;
    }

    public List<LogPermDis> getForbidDiffList() {
        return forbidDiffList;
    }

    public void setForbidDiffList(List<LogPermDis> forbidDiffList) {
        this.forbidDiffList = forbidDiffList;
    }

    public List<LogDimRange> getOrgRangeDiffList() {
        return orgRangeDiffList;
    }

    public void setOrgRangeDiffList(List<LogDimRange> orgRangeDiffList) {
        this.orgRangeDiffList = orgRangeDiffList;
    }

}
