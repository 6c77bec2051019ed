/*
 * Serves two shapes. The three-argument constructor records that a user belongs to a group and how
 * the user came in. The no-arg constructor plus setters can carry a group's name, number and the
 * usrGrpStd fields instead. Equality and hashing use only the group id and the user id, whichever
 * shape is filled.
 */
package kd.bos.permission.cache.model.log;

import java.io.Serializable;
import java.util.Objects;

/**
 * A user in a user group (from type: how the user came in), or a user group's own details.
 */
public class UsrGrpUser implements Serializable {

    private static final long serialVersionUID = 6123658934327261905L;
    private Long usrGrpId;
    private Long userId;
    /**
     * The from type is left out of equals. If the same group and user pair is added to a HashSet
     * twice with different from types, only the first one stays.
     */
    private String fromType;
    private String usrGrpName;
    private String usrGrpNumber;
    /**
     * Like the name and number, these detail fields are nullable and take no part in equality.
     */
    private Long usrGrpStdId;
    private String usrGrpStdDesc;

    /**
     * The no-arg constructor leaves every field null. Two objects carrying only group details,
     * with both user ids null, are equal when their group ids match.
     */
    public UsrGrpUser() {
    }

    /**
     * Sets only the relation. The name, number and usrGrpStd fields stay null until their setters
     * are called.
     */
    public UsrGrpUser(Long usrGrpId, Long userId, String fromType) {
        this.usrGrpId = usrGrpId;
        this.userId = userId;
        this.fromType = fromType;
    }

    /**
     * One relation per group and user: the from type and the group details take no part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UsrGrpUser that = (UsrGrpUser) o;
        return Objects.equals(usrGrpId, that.usrGrpId) && Objects.equals(userId, that.userId);
    }

    @Override
    public int hashCode() {
        // Hashes the same two ids that equals compares, so equal relations hash alike.
        return Objects.hash(usrGrpId, userId);
    }

    public Long getUsrGrpId() {
        return usrGrpId;
    }

    public void setUsrGrpId(Long usrGrpId) {
        this.usrGrpId = usrGrpId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getFromType() {
        return fromType;
    }

    public void setFromType(String fromType) {
        this.fromType = fromType;
    }

    public String getUsrGrpName() {
        return usrGrpName;
    }

    public void setUsrGrpName(String usrGrpName) {
        this.usrGrpName = usrGrpName;
    }

    public String getUsrGrpNumber() {
        return usrGrpNumber;
    }

    public void setUsrGrpNumber(String usrGrpNumber) {
        this.usrGrpNumber = usrGrpNumber;
    }

    public Long getUsrGrpStdId() {
        return usrGrpStdId;
    }

    public void setUsrGrpStdId(Long usrGrpStdId) {
        this.usrGrpStdId = usrGrpStdId;
    }

    public String getUsrGrpStdDesc() {
        return usrGrpStdDesc;
    }

    public void setUsrGrpStdDesc(String usrGrpStdDesc) {
        this.usrGrpStdDesc = usrGrpStdDesc;
    }
}
