/*
 * Serializable parameter object for syncing users by user group template rather than by group. It
 * holds Long template ids, the enum saying where members are filtered from, and an optional log
 * request, all of which can be changed through setters.
 */
package kd.bos.permission.model;

import java.io.Serializable;
import java.util.Set;

import kd.bos.permission.enums.GrpUsrFromTypeEnum;
import kd.bos.permission.model.perm.req.PermLogReq;

public class UgstdSyncUserParam  implements Serializable {
	
	private static final long serialVersionUID = -6198717755830878510L;
	
	/**
     * 同步的用户组模板IdSet
     */
    private Set<Long> ugstdIdSet;
	
	/**
     * 人员从哪里过滤
     */
    private GrpUsrFromTypeEnum grpUsrFromTypeEnum;
    
    
    /**
     * 请求
     */
    private PermLogReq permLogReq;
    
	/**
	 * Leaves every field null until the setters are called.
	 */
	public UgstdSyncUserParam() {
	}

	
	/**
	 * Leaves permLogReq null. The id set is kept by reference, not copied.
	 */
	public UgstdSyncUserParam(Set<Long> ugstdIdSet, GrpUsrFromTypeEnum grpUsrFromTypeEnum) {
		this.ugstdIdSet = ugstdIdSet;
		this.grpUsrFromTypeEnum = grpUsrFromTypeEnum;
	}
	
	/**
	 * Same as the two-argument form, but also attaches the log request.
	 */
	public UgstdSyncUserParam(Set<Long> ugstdIdSet, GrpUsrFromTypeEnum grpUsrFromTypeEnum,PermLogReq permLogReq) {
		this.ugstdIdSet = ugstdIdSet;
		this.grpUsrFromTypeEnum = grpUsrFromTypeEnum;
		this.permLogReq = permLogReq;
	}


	public Set<Long> getUgstdIdSet() {
		return ugstdIdSet;
	}


	public void setUgstdIdSet(Set<Long> ugstdIdSet) {
		this.ugstdIdSet = ugstdIdSet;
	}


	public GrpUsrFromTypeEnum getGrpUsrFromTypeEnum() {
		return grpUsrFromTypeEnum;
	}


	public void setGrpUsrFromTypeEnum(GrpUsrFromTypeEnum grpUsrFromTypeEnum) {
		this.grpUsrFromTypeEnum = grpUsrFromTypeEnum;
	}


	public PermLogReq getPermLogReq() {
		return permLogReq;
	}


	public void setPermLogReq(PermLogReq permLogReq) {
		this.permLogReq = permLogReq;
	}
    
    
}
