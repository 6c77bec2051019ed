/*
 * Represents a user in log records, with a data-change marker from DataChangeType. Identity is the
 * user id alone, so renaming a user or changing contact details does not produce a change.
 */
package kd.bos.permission.log.model.common;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.permission.cache.model.DataChangeType;

/**
 * 用户对象
 */
public class User extends DataChangeType implements Serializable {

    private static final long serialVersionUID = -3161052946519032757L;

    private Long userId;

    /** 用户编码 */
    private String userNumber;

    /** 用户名 */
    private String userName;

    /** 姓名 */
    private String trueName;

    private String phone;

    private String email;

    /**
     * Equal when the user ids match; the other fields only describe the user.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact-class check means a User and a UserPosition with the same id are not equal.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        // Two users with null ids compare equal, since Objects.equals treats two nulls as equal.
        return Objects.equals(userId, ((User) o).userId);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null id, consistent with null ids comparing equal.
        return Objects.hashCode(userId);
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTrueName() {
        return trueName;
    }

    public void setTrueName(String trueName) {
        this.trueName = trueName;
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
}
