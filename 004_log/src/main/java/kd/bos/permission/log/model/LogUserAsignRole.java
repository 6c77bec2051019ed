/*
 * Log record for assigning roles to users, built on LogAffectUser. It carries two lists: role
 * assignment entries and disable assignment entries, and it has no logic beyond storing them.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.cache.model.log.LogAffectUser;

/**
 * <p>Description:用户分配角色 log</p>
 *
 */
public class LogUserAsignRole extends LogAffectUser implements Serializable {
	private static final long serialVersionUID = 6636620963760516662L;

	/**
	 * The default form keeps both lists as empty ArrayLists. The two-list constructor replaces
	 * them with the caller's lists as given, so a null argument leaves that list null.
	 */
	public LogUserAsignRole() {
    }

    public LogUserAsignRole(List<LogDimRole> dimRoleList, List<LogDimDis> dimDisList) {
        this.dimRoleList = dimRoleList;
        this.dimDisList = dimDisList;
    }

    /**
     * 角色分配 Log
     */
    private List<LogDimRole> dimRoleList = new ArrayList<>(8);

    /**
     * 禁用分配 Log
     */
    private List<LogDimDis> dimDisList = new ArrayList<>(8);

    public List<LogDimRole> getDimRoleList() {
        return dimRoleList;
    }

    public void setDimRoleList(List<LogDimRole> dimRoleList) {
        this.dimRoleList = dimRoleList;
    }

    public List<LogDimDis> getDimDisList() {
        return dimDisList;
    }

    public void setDimDisList(List<LogDimDis> dimDisList) {
        this.dimDisList = dimDisList;
    }
}
