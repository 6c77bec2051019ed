/*
 * Serializable holder for the user ids a business role reaches, split by route: assigned directly,
 * or reached through a user group. Both sets are null until set and are stored as given.
 */
package kd.bos.permission.model.perm.resp;

import java.io.Serializable;
import java.util.Set;

/**
 * 业务角色已分配的用户
 */
public class GetBusiRoleAssignedUserResp implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<Long> directAssignedUsers;
    /**
     * A user id may appear in both sets; nothing here merges them.
     */
    private Set<Long> assignedByUserGroupUsers;

    public Set<Long> getDirectAssignedUsers() {
        return directAssignedUsers;
    }

    public void setDirectAssignedUsers(Set<Long> directAssignedUsers) {
        this.directAssignedUsers = directAssignedUsers;
    }

    public Set<Long> getAssignedByUserGroupUsers() {
        return assignedByUserGroupUsers;
    }

    public void setAssignedByUserGroupUsers(Set<Long> assignedByUserGroupUsers) {
        this.assignedByUserGroupUsers = assignedByUserGroupUsers;
    }
}
