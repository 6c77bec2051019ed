/*
 * Implements UserScopeResult by fixing the all-users flag and the id list in the constructor. Both
 * getters return them as given, and the list reference is stored without a copy.
 */
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.List;

public class UserScopeResultImpl implements UserScopeResult, Serializable {

    private static final long serialVersionUID = 1L;
    private final boolean allUser;
    private final List<Long> userIDs;

    public UserScopeResultImpl(boolean allUser, List<Long> userIDs) {
        this.allUser = allUser;
        this.userIDs = userIDs;
    }

    @Override
    public boolean isAllUser() {
        return allUser;
    }

    @Override
    public List<Long> getUserIDs() {
        return userIDs;
    }
}
