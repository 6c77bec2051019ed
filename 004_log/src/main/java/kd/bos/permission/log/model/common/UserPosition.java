/*
 * Represents a user together with one department and position. Identity is User's user id plus the
 * department id, so one user in two departments counts as two entries.
 */
package kd.bos.permission.log.model.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * 用户及其任职（部门、职位）
 */
public class UserPosition extends User implements Serializable {

    private static final long serialVersionUID = 4511620399361127484L;

    /** 部门ID */
    private Long dptId;

    /** 部门名称 */
    private String dptName;

    /** 职位 */
    private String position;

    /**
     * Adds the department to User's equality: the same user in another department is another
     * entry.
     */
    @Override
    public boolean equals(Object o) {
        // User's exact-class and id checks run first, which also guarantees the cast below.
        if (!super.equals(o)) {
            return false;
        }
        return Objects.equals(dptId, ((UserPosition) o).dptId);
    }

    @Override
    public int hashCode() {
        // Adds dptId to User's hash; the department name and position are not part of identity.
        return Objects.hash(super.hashCode(), dptId);
    }

    public Long getDptId() {
        return dptId;
    }

    public void setDptId(Long dptId) {
        this.dptId = dptId;
    }

    public String getDptName() {
        return dptName;
    }

    public void setDptName(String dptName) {
        this.dptName = dptName;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }
}
