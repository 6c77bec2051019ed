/*
 * Carries the differences recorded when an admin group's permissions are saved, on top of the
 * affected-user data from LogAffectUser. Function permissions, business units, administrative
 * orgs, users of those orgs and apps each have their own list. The class only stores these lists,
 * and callers fill them, for example with the results of the logCompare methods of LogAdmOrg,
 * LogAdmOrgUser and LogApp.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.cache.model.log.LogAffectUser;

/**  
 * 权限管理员组
 */
public class LogAdminGroupPermSave extends LogAffectUser implements Serializable {

    private static final long serialVersionUID = 6183538794386972714L;

    public LogAdminGroupPermSave() {

    }

    /**
     * Stores the given lists as they are, replacing the empty defaults, so a null argument leaves
     * that list null.
     */
    public LogAdminGroupPermSave(List<LogFuncPerm> funcPermList, List<LogBusiUnit> busiUnitList, List<LogAdmOrg> admOrgList,
            List<LogAdmOrgUser> admOrgUserList, List<LogApp> appList) {
        this.funcPermList = funcPermList;
        this.busiUnitList = busiUnitList;
        this.admOrgList = admOrgList;
        this.admOrgUserList = admOrgUserList;
        this.appList = appList;
    }

    /**
     * Each list starts empty, so the getters return non-null lists unless a setter or the
     * constructor stored null.
     */
    private List<LogFuncPerm> funcPermList = new ArrayList<>(8);
    private List<LogBusiUnit> busiUnitList = new ArrayList<>(8);
    private List<LogAdmOrg> admOrgList = new ArrayList<>(8);
    private List<LogAdmOrgUser> admOrgUserList = new ArrayList<>(8);
    private List<LogApp> appList = new ArrayList<>(8);

    public List<LogFuncPerm> getFuncPermList() {
        return funcPermList;
    }

    public void setFuncPermList(List<LogFuncPerm> funcPermList) {
        this.funcPermList = funcPermList;
    }

    public List<LogBusiUnit> getBusiUnitList() {
        return busiUnitList;
    }

    public void setBusiUnitList(List<LogBusiUnit> busiUnitList) {
        this.busiUnitList = busiUnitList;
    }

    public List<LogAdmOrg> getAdmOrgList() {
        return admOrgList;
    }

    public void setAdmOrgList(List<LogAdmOrg> admOrgList) {
        this.admOrgList = admOrgList;
    }

    public List<LogAdmOrgUser> getAdmOrgUserList() {
        return admOrgUserList;
    }

    public void setAdmOrgUserList(List<LogAdmOrgUser> admOrgUserList) {
        this.admOrgUserList = admOrgUserList;
    }

    public List<LogApp> getAppList() {
        return appList;
    }

    public void setAppList(List<LogApp> appList) {
        this.appList = appList;
    }

}
