/*
 * Serializable pair of one user id and one app id, filled by the two-argument constructor or by
 * setters. The no-argument constructor leaves both fields null.
 */
package kd.bos.permission.model.perm.req.user;

import java.io.Serializable;

/**
 * 用户应用权限校验请求
 */
public class CheckUserBizAppReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;
    private String appId;

    public CheckUserBizAppReq() {
    }

    public CheckUserBizAppReq(Long userId, String appId) {
        this.userId = userId;
        this.appId = appId;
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
}
