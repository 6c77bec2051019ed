/*
 * Mutable, serializable parameter object for syncing the members of user groups. It carries the
 * ids of the groups to sync, an enum saying where members are filtered from, and an optional log
 * request.
 */
package kd.bos.permission.model;

import java.io.Serializable;
import java.util.Set;

import kd.bos.permission.enums.GrpUsrFromTypeEnum;
import kd.bos.permission.model.perm.req.PermLogReq;

/**
 * 同步用户组内人员过滤器
 */
public class UgSyncUserParam implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances compatible while the class stays
     * structurally the same.
     */
    private static final long serialVersionUID = 3616388442550160111L;
    /**
     * 同步的用户组
     */
    private Set<Object> userGroupIdSet;
    /**
     * 人员从哪里过滤
     */
    private GrpUsrFromTypeEnum grpUsrFromTypeEnum;
    /**
     * 日志请求
     */
    private PermLogReq permLogReq;

    /**
     * Leaves every field null until the setters are called.
     */
    public UgSyncUserParam(){ }

    /**
     * Leaves permLogReq null. The set is stored by reference, so later changes made by the caller
     * to it are visible here.
     */
    public UgSyncUserParam(Set<Object> userGroupIdSet,GrpUsrFromTypeEnum grpUsrFromTypeEnum){
        this.userGroupIdSet = userGroupIdSet;
        this.grpUsrFromTypeEnum = grpUsrFromTypeEnum;
    }
    /**
     * Use this constructor when the sync should also carry a log request.
     */
    public UgSyncUserParam(Set<Object> userGroupIdSet,GrpUsrFromTypeEnum grpUsrFromTypeEnum,PermLogReq permLogReq){
        this.userGroupIdSet = userGroupIdSet;
        this.grpUsrFromTypeEnum = grpUsrFromTypeEnum;
        this.permLogReq = permLogReq;
    }

    public Set<Object> getUserGroupIdSet() {
        return userGroupIdSet;
    }

    public void setUserGroupIdSet(Set<Object> userGroupIdSet) {
        this.userGroupIdSet = userGroupIdSet;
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
