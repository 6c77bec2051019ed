/*
 * Bundles the inputs of one function permission check: the user, an org view type, and the app,
 * business object and permission item to test. It can be filled through setters after the empty
 * constructor, or given all five values at once.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;

/**
 * 功能权限校验请求
 */
public class CheckPermissionReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;
    private String orgViewType;
    private String appId;
    private String entityNum;
    private String permItemId;

    public CheckPermissionReq() {
    }

    /**
     * Parameters follow field order. appId, entityNum and permItemId are all strings, so passing
     * them out of order still compiles but checks a different item.
     */
    public CheckPermissionReq(Long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        this.userId = userId;
        this.orgViewType = orgViewType;
        this.appId = appId;
        this.entityNum = entityNum;
        this.permItemId = permItemId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getOrgViewType() {
        return orgViewType;
    }

    public void setOrgViewType(String orgViewType) {
        this.orgViewType = orgViewType;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }
}
