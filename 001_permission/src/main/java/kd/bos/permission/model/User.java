/*
 * Holds basic user data, an id, number, name, phone, email and user type, through plain getters
 * and setters with no logic.
 */
package kd.bos.permission.model;

import java.io.Serializable;

/**
 * 用户(字段名与实体 bos_user 的属性同名, 按反射复制; 因此不声明其他字段)
 */
public class User implements Serializable {

    /**
     * id is a Long wrapper and reads null until set, unlike the primitive ids in UserParam that
     * read 0; usertype is kept as a plain String.
     */
    private Long id;
    private String number;
    private String name;
    private String phone;
    private String email;
    private String usertype;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getUsertype() {
        return usertype;
    }

    public void setUsertype(String usertype) {
        this.usertype = usertype;
    }
}
