/*
 * Carries one user and organization pair with the requested admin flag. Whoever processes it
 * records the outcome in success and msg.
 */
package kd.bos.permission.model;

import java.io.Serializable;

/**
 * 组织管理员设置参数: 用户在组织下是否为负责人, 及处理结果
 */
public class AdminParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;
    private Long orgId;
    private boolean admin;
    /**
     * Starts true, so a parameter counts as successful unless setSuccess(false) is called; msg
     * stays null until it is set.
     */
    private boolean success = true;
    private String msg;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
