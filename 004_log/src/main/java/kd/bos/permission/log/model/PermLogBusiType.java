/*
 * Serializable bean that describes one kind of permission log entry. It holds a type key and
 * display name, a difference handler key, a detail form key, a direct-save flag, an archive
 * period, archive retention days and a last-modified time, each as a plain getter/setter property.
 * The static checkNeedCountAffectUser answers, for a bare type key, whether it is one of four
 * fixed keys, and reads no instance state.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;

import kd.bos.util.StringUtils;

/**
 * 记录日志的业务类型模型
 *
 */
public class PermLogBusiType implements Serializable {

	private static final long serialVersionUID = 8348928820116570034L;

	/**
	 * Boxed id of this record; stays null until set.
	 */
	private Long fid;
	
	/**
	 * 业务类型标识
	 */
	private String busiType;

	/**
	 * 显示名称 
	 */
	private String busiTypeDesc;
	
	/**
	 * 差异对比器
	 */
	private String diffHandler;
	
	/**
	 * 详情单据标识
	 */
	private String detailForm;
	
	/**
	 * 直接保存差异
	 */
	private String directSaveDiff;
	
	/**
	 * 归档周期 
	 */
	private Integer archiveaPeriod;
	
	/**
	 * 归档保留天数 
	 */
	private Integer archiveaRetaindays;
	
	/**
	 * 最近修改时间
	 */
	private String modifyTime;
	

	/**
	 * Exact, case-sensitive match against four literal keys, so "opr_exrole" gives true but
	 * "OPR_EXROLE" or " opr_exrole" gives false. Null and empty input return false before any
	 * comparison, and so does any key not in the list.
	 */
	public static boolean checkNeedCountAffectUser(String busiType) {
		if (StringUtils.isEmpty(busiType)) {
			return false;
		}
		// 角色-用户关系变化 opr_exrole    用户组-用户关系变化 opr_exusrgrp
		if ("opr_director".equals(busiType) || "opr_exusr".equals(busiType) || "opr_exusrgrp".equals(busiType)
				|| "opr_exrole".equals(busiType)) {
			return true;
		}
		return false;
	}
	
	public Long getFid() {
		return fid;
	}

	public void setFid(Long fid) {
		this.fid = fid;
	}

	public String getBusiType() {
		return busiType;
	}

	public void setBusiType(String busiType) {
		this.busiType = busiType;
	}

	public String getBusiTypeDesc() {
		return busiTypeDesc;
	}

	public void setBusiTypeDesc(String busiTypeDesc) {
		this.busiTypeDesc = busiTypeDesc;
	}

	public String getDiffHandler() {
		return diffHandler;
	}

	public void setDiffHandler(String diffHandler) {
		this.diffHandler = diffHandler;
	}

	public String getDetailForm() {
		return detailForm;
	}

	public void setDetailForm(String detailForm) {
		this.detailForm = detailForm;
	}

	public String getDirectSaveDiff() {
		return directSaveDiff;
	}

	public void setDirectSaveDiff(String directSaveDiff) {
		this.directSaveDiff = directSaveDiff;
	}

	/**
	 * Period and retention days are boxed Integers and may be null when unset, so callers that
	 * unbox them must check first.
	 */
	public Integer getArchiveaPeriod() {
		return archiveaPeriod;
	}

	public void setArchiveaPeriod(Integer archiveaPeriod) {
		this.archiveaPeriod = archiveaPeriod;
	}

	public Integer getArchiveaRetaindays() {
		return archiveaRetaindays;
	}

	public void setArchiveaRetaindays(Integer archiveaRetaindays) {
		this.archiveaRetaindays = archiveaRetaindays;
	}

	public String getModifyTime() {
		return modifyTime;
	}

	/**
	 * Time is kept as a String, so no parsing or format check happens when it is set.
	 */
	public void setModifyTime(String modifyTime) {
		this.modifyTime = modifyTime;
	}
	
}
