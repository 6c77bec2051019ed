/*
 * Plain serializable bean that links a user to a business partner. It holds both as strings, along
 * with the user type and the partner type.
 */
package kd.bos.permission.model;

import java.io.Serializable;

/**
 * 商务伙伴用户(字段名与实体 bos_bizpartneruser 的属性同名, 按反射复制; 因此不声明其他字段)
 */
public class BizpartnerUser implements Serializable {

    /**
     * This class declares no serialVersionUID, so the JVM derives one from the class shape and
     * adding or renaming fields changes it.
     */
    private Long id;
    private String bizpartner;
    private String user;
    private String usertype;
    private String bizpartnertype;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBizpartner() {
        return bizpartner;
    }

    public void setBizpartner(String bizpartner) {
        this.bizpartner = bizpartner;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUsertype() {
        return usertype;
    }

    public void setUsertype(String usertype) {
        this.usertype = usertype;
    }

    public String getBizpartnertype() {
        return bizpartnertype;
    }

    public void setBizpartnertype(String bizpartnertype) {
        this.bizpartnertype = bizpartnertype;
    }
}
