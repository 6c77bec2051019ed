/*
 * Serializable request that maps each group id to a set of user ids, with an AssignModEnum mode, a
 * GrpUsrFromTypeEnum value and a reason. It has the same shape as UserAssignUserGroupReq with the
 * map reversed, from group to users. Both constructors and all accessors simply store or return
 * references.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;

/**
 * 用户组分配用户请求
 */
public class UserGroupAssignUserReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The key is a group id and the value is its user ids; for example, {5 -> {1, 2}} names users
     * 1 and 2 for group 5. Because the values are Sets, a user added twice to one group is kept
     * only once.
     */
    private Map<Long, Set<Long>> groupIdAndUserIdsMap;
    private AssignModEnum mode;
    private GrpUsrFromTypeEnum grpUsrFromTypeEnum;
    private String reason;

    public UserGroupAssignUserReq() {
    }

    public UserGroupAssignUserReq(Map<Long, Set<Long>> groupIdAndUserIdsMap, AssignModEnum mode, GrpUsrFromTypeEnum grpUsrFromTypeEnum, String reason) {
        this.groupIdAndUserIdsMap = groupIdAndUserIdsMap;
        this.mode = mode;
        this.grpUsrFromTypeEnum = grpUsrFromTypeEnum;
        this.reason = reason;
    }

    public Map<Long, Set<Long>> getGroupIdAndUserIdsMap() {
        return groupIdAndUserIdsMap;
    }

    public void setGroupIdAndUserIdsMap(Map<Long, Set<Long>> groupIdAndUserIdsMap) {
        this.groupIdAndUserIdsMap = groupIdAndUserIdsMap;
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
