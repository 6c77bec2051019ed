/*
 * Holds one pairing of a business role with a user group, with display names, numbers, a validity
 * window and the change-type fields inherited from DataChangeType. Identity rests only on the
 * group id, role id and the two dates, so copies that differ in names or change type collapse into
 * one entry in hash-based collections.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * 
 * 业务角色和授权用户组对应关系
 *
 */
public class BizRoleUg extends kd.bos.permission.cache.model.DataChangeType implements Serializable {
	private static final long serialVersionUID = -1917494970848614084L;
	private Long usrGrpId;
	private String usrGrpName;
	private String usrGrpNumber;
	private Long usrGrpStdId;
	private String usrGrpStdDesc;
	private Long busiRoleId;
	private String busiRoleName;
	private String busiRoleNumber;
	private Date startTime;
	private Date endTime;

	/**
	 * Compares only usrGrpId, busiRoleId, startTime and endTime, so names, numbers, the std fields
	 * and the inherited change-type fields are ignored. Because of the getClass test, a subclass
	 * instance never equals a BizRoleUg even when all four values match. Objects.equals treats two
	 * nulls as equal, so two records with null ids and equal dates are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		BizRoleUg bizRoleUg = (BizRoleUg) o;
		return Objects.equals(usrGrpId, bizRoleUg.usrGrpId) && Objects.equals(busiRoleId, bizRoleUg.busiRoleId)
				&& Objects.equals(startTime, bizRoleUg.startTime) && Objects.equals(endTime, bizRoleUg.endTime);
	}

	/**
	 * Hashes exactly the four fields that equals compares, which keeps equal objects in the same
	 * hash bucket.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(usrGrpId, busiRoleId, startTime, endTime);
	}

	public Long getUsrGrpId() {
		return usrGrpId;
	}

	public void setUsrGrpId(Long usrGrpId) {
		this.usrGrpId = usrGrpId;
	}

	public String getUsrGrpName() {
		return usrGrpName;
	}

	public void setUsrGrpName(String usrGrpName) {
		this.usrGrpName = usrGrpName;
	}

	public String getUsrGrpNumber() {
		return usrGrpNumber;
	}

	public void setUsrGrpNumber(String usrGrpNumber) {
		this.usrGrpNumber = usrGrpNumber;
	}

	public Long getUsrGrpStdId() {
		return usrGrpStdId;
	}

	public void setUsrGrpStdId(Long usrGrpStdId) {
		this.usrGrpStdId = usrGrpStdId;
	}

	public String getUsrGrpStdDesc() {
		return usrGrpStdDesc;
	}

	public void setUsrGrpStdDesc(String usrGrpStdDesc) {
		this.usrGrpStdDesc = usrGrpStdDesc;
	}

	public Long getBusiRoleId() {
		return busiRoleId;
	}

	public void setBusiRoleId(Long busiRoleId) {
		this.busiRoleId = busiRoleId;
	}

	public String getBusiRoleName() {
		return busiRoleName;
	}

	public void setBusiRoleName(String busiRoleName) {
		this.busiRoleName = busiRoleName;
	}

	public String getBusiRoleNumber() {
		return busiRoleNumber;
	}

	public void setBusiRoleNumber(String busiRoleNumber) {
		this.busiRoleNumber = busiRoleNumber;
	}

	/**
	 * Returns the stored Date itself. Changing it while this object is in a HashSet or is a
	 * HashMap key changes its hash, and the entry can then no longer be found.
	 */
	public java.util.Date getStartTime() {
		return startTime;
	}

	public void setStartTime(java.util.Date startTime) {
		this.startTime = startTime;
	}

	public java.util.Date getEndTime() {
		return endTime;
	}

	public void setEndTime(java.util.Date endTime) {
		this.endTime = endTime;
	}
}
