/*
 * Serializable request carrying a user id, an app id, a set of role ids and a justPermItem flag.
 * It is filled either by the four-argument constructor or by setters.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.Set;

/**
 * 权限项维度汇总查询请求
 */
public class GetPermLevelHashReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;
    private String appId;
    private Set<Long> busiRoleIdSet;
    private boolean justPermItem;

    /**
     * Leaves userId, appId and busiRoleIdSet null and justPermItem false until the setters are
     * called.
     */
    public GetPermLevelHashReq() {
    }

    public GetPermLevelHashReq(Long userId, String appId, Set<Long> busiRoleIdSet, boolean justPermItem) {
        this.userId = userId;
        this.appId = appId;
        // The set is stored as the given reference and is not copied, so any later change the
        // caller makes to it shows through this request.
        this.busiRoleIdSet = busiRoleIdSet;
        this.justPermItem = justPermItem;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Set<Long> getBusiRoleIdSet() {
        return busiRoleIdSet;
    }

    public void setBusiRoleIdSet(Set<Long> busiRoleIdSet) {
        this.busiRoleIdSet = busiRoleIdSet;
    }

    public boolean isJustPermItem() {
        return justPermItem;
    }

    public void setJustPermItem(boolean justPermItem) {
        this.justPermItem = justPermItem;
    }
}
