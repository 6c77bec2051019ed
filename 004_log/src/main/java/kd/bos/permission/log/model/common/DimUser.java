/*
 * Represents a user under a dimension: the Dim fields plus user id and contact details. Two
 * entries are equal when Dim's equality holds and the user ids match, so one user under two
 * dimensions yields two entries.
 */
package kd.bos.permission.log.model.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * 维度下的用户
 */
public class DimUser extends Dim implements Serializable {

    private static final long serialVersionUID = 7385297315628811429L;

    /**
     * The only own field in equality; number, names, phone and email do not affect comparisons.
     */
    private Long userId;

    private String userNumber;

    private String userName;

    private String trueName;

    private String phone;

    private String email;

    /**
     * Adds the user id to Dim's equality.
     */
    @Override
    public boolean equals(Object o) {
        // All of Dim's comparison runs first; only when it passes is the user id checked.
        if (!super.equals(o)) {
            return false;
        }
        // The cast is safe to reach only because super.equals returned true for o.
        return Objects.equals(userId, ((DimUser) o).userId);
    }

    @Override
    public int hashCode() {
        // Combines Dim's hash with userId, matching the fields equals uses.
        return Objects.hash(super.hashCode(), userId);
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
