/*
 * Serializable base class carrying a single application id, checkPermAppId, which the request
 * classes extending it inherit along with its plain accessors.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;

/**
 * 请求公共参数: 校验调用者权限时所用应用
 */
public class CommonReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private String checkPermAppId;

    public String getCheckPermAppId() {
        return checkPermAppId;
    }

    public void setCheckPermAppId(String checkPermAppId) {
        this.checkPermAppId = checkPermAppId;
    }
}
