/*
 * Log record for copying a user's permissions. It is a LogAffectUser that also carries the list of
 * target users the permissions were copied to.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.cache.model.log.LogAffectUser;

/**
 * <p>Description:复制用户权限</p>
 *
 */
public class LogUserCopyPermSave extends LogAffectUser implements Serializable {
	private static final long serialVersionUID = 6636620963760516662L;

	/**
	 * Starts with an empty target list. The list constructor stores the caller's list itself, so a
	 * null argument leaves the list null.
	 */
	public LogUserCopyPermSave() {
    }

    public LogUserCopyPermSave(List<LogCopyTarUser> tarUserList) {
        this.tarUserList = tarUserList;
    }

    /**
     * 目标用户列表
     */
    private List<LogCopyTarUser> tarUserList = new ArrayList<>(8);

    public List<LogCopyTarUser> getTarUserList() {
        return tarUserList;
    }

    public void setTarUserList(List<LogCopyTarUser> tarUserList) {
        this.tarUserList = tarUserList;
    }
}
