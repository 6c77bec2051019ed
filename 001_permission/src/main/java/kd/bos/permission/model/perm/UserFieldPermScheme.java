/*
 * Adds a user (id, number, name) and a dimension (id, type, include-subordinates) to the inherited
 * field permission scheme. One object then states which scheme a user was given in which
 * dimension. All scheme fields and the FieldPerm list are inherited unchanged.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

/**
 * 用户在维度下分配的字段权限方案
 */
public class UserFieldPermScheme extends FieldPermScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;
    private String userNumber;
    private String userName;
    private Long dimId;
    private String dimType;
    /**
     * includeSub is a String here, while UserFieldPerm uses a boolean and UserDimFieldPerm a
     * Boolean, so moving the value between them needs an explicit conversion.
     */
    private String includeSub;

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

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public String getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(String includeSub) {
        this.includeSub = includeSub;
    }
}
