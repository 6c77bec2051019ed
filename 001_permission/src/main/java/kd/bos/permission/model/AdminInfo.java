/*
 * Serializable bean for one administrator: user id, login and real names, phone, email and admin
 * type. It has only plain getters and setters, so callers fill it field by field.
 */
package kd.bos.permission.model;

import java.io.Serializable;

/**
 * 管理员信息
 */
public class AdminInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userid;
    private String username;
    private String truename;
    private String phone;
    private String email;
    /**
     * Null until it is set. AdminType.getAdminType also returns null for an unknown or null stored
     * code, so readers must allow null here.
     */
    private AdminType adminType;

    public Long getUserid() {
        return userid;
    }

    public void setUserid(Long userid) {
        this.userid = userid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getTruename() {
        return truename;
    }

    public void setTruename(String truename) {
        this.truename = truename;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public AdminType getAdminType() {
        return adminType;
    }

    public void setAdminType(AdminType adminType) {
        this.adminType = adminType;
    }
}
