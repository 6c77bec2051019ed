/*
 * Serializable request that maps each user id to a set of group ids, with an AssignModEnum mode, a
 * GrpUsrFromTypeEnum value and a free-text reason. It has the same shape as
 * UserGroupAssignUserReq, but its map is keyed the other way round, from user to groups instead of
 * from group to users.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;

/**
 * 用户分配用户组请求
 */
public class UserAssignUserGroupReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The key is a user id and the value is that user's group ids; for example, {1 -> {10, 11}}
     * pairs user 1 with groups 10 and 11. The map is held by reference.
     */
    private Map<Long, Set<Long>> userIdAndGroupIdsMap;
    private AssignModEnum mode;
    private GrpUsrFromTypeEnum grpUsrFromTypeEnum;
    private String reason;

    public UserAssignUserGroupReq() {
    }

    public UserAssignUserGroupReq(Map<Long, Set<Long>> userIdAndGroupIdsMap, AssignModEnum mode, GrpUsrFromTypeEnum grpUsrFromTypeEnum, String reason) {
        this.userIdAndGroupIdsMap = userIdAndGroupIdsMap;
        this.mode = mode;
        this.grpUsrFromTypeEnum = grpUsrFromTypeEnum;
        this.reason = reason;
    }

    public Map<Long, Set<Long>> getUserIdAndGroupIdsMap() {
        return userIdAndGroupIdsMap;
    }

    public void setUserIdAndGroupIdsMap(Map<Long, Set<Long>> userIdAndGroupIdsMap) {
        this.userIdAndGroupIdsMap = userIdAndGroupIdsMap;
    }

    public AssignModEnum getMode() {
        return mode;
    }

    public void setMode(AssignModEnum mode) {
        this.mode = mode;
    }

    public GrpUsrFromTypeEnum getGrpUsrFromTypeEnum() {
        return grpUsrFromTypeEnum;
    }

    public void setGrpUsrFromTypeEnum(GrpUsrFromTypeEnum grpUsrFromTypeEnum) {
        this.grpUsrFromTypeEnum = grpUsrFromTypeEnum;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
