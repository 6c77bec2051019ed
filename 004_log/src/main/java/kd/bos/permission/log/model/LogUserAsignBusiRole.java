/*
 * Log record for assigning business roles to users. It is a LogAffectUser that also carries the
 * list of business-role log entries.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.cache.model.log.LogAffectUser;

/**
 * <p>Description:用户分配业务角色 log</p>
 *
 */
public class LogUserAsignBusiRole extends LogAffectUser implements Serializable {
	private static final long serialVersionUID = 6636620963760516662L;

	/**
	 * Without arguments the list starts as an empty ArrayList. The other constructor stores the
	 * caller's list as given, null included.
	 */
	public LogUserAsignBusiRole() {
    }

    public LogUserAsignBusiRole(List<LogBusiRole> busiRoleList) {
        this.busiRoleList = busiRoleList;
    }

    /**
     * 业务角色列表log
     */
    private List<LogBusiRole> busiRoleList = new ArrayList<>(8);

    public List<LogBusiRole> getBusiRoleList() {
        return busiRoleList;
    }

    public void setBusiRoleList(List<LogBusiRole> busiRoleList) {
        this.busiRoleList = busiRoleList;
    }

}
