/*
 * Bundles one operator event: base info plus lists of direct supervisors, part-time users, user
 * groups and roles, on top of the affected-user data it inherits. It only carries data. The
 * getters return the stored lists themselves, so a caller that changes one changes this event.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.cache.model.log.LogAffectUser;

/**
 * 操作者事件：基本信息、直接上级、兼职用户、用户组、角色
 */
public class LogOprEvent extends LogAffectUser implements Serializable {

    private static final long serialVersionUID = 6636620963760516662L;

    public LogOprEvent() {
    }

    /**
     * Field initializers run before this body, so the defaults are built and then replaced by the
     * arguments; a null argument leaves that field null.
     */
    public LogOprEvent(LogOprInfo baseInfo, List<LogOprDirector> directorList, List<LogOprExUsr> exusrList,
        List<LogOprExUsrGrp> exusrgrpList, List<LogOprExRole> exroleList) {
        this.baseInfo = baseInfo;
        this.directorList = directorList;
        this.exusrList = exusrList;
        this.exusrgrpList = exusrgrpList;
        this.exroleList = exroleList;
    }

    /**
     * A no-argument event starts with empty base info and empty lists of capacity 8, not nulls.
     */
    private LogOprInfo baseInfo = new LogOprInfo();

    private List<LogOprDirector> directorList = new ArrayList<>(8);

    private List<LogOprExUsr> exusrList = new ArrayList<>(8);

    private List<LogOprExUsrGrp> exusrgrpList = new ArrayList<>(8);

    private List<LogOprExRole> exroleList = new ArrayList<>(8);

    public LogOprInfo getBaseInfo() {
        return baseInfo;
    }

    public void setBaseInfo(LogOprInfo baseInfo) {
        this.baseInfo = baseInfo;
    }

    public List<LogOprDirector> getDirectorList() {
        return directorList;
    }

    public void setDirectorList(List<LogOprDirector> directorList) {
        this.directorList = directorList;
    }

    public List<LogOprExUsr> getExusrList() {
        return exusrList;
    }

    public void setExusrList(List<LogOprExUsr> exusrList) {
        this.exusrList = exusrList;
    }

    public List<LogOprExUsrGrp> getExusrgrpList() {
        return exusrgrpList;
    }

    public void setExusrgrpList(List<LogOprExUsrGrp> exusrgrpList) {
        this.exusrgrpList = exusrgrpList;
    }

    public List<LogOprExRole> getExroleList() {
        return exroleList;
    }

    public void setExroleList(List<LogOprExRole> exroleList) {
        this.exroleList = exroleList;
    }
}
