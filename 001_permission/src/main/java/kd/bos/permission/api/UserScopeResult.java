package kd.bos.permission.api;

import java.util.List;

/**
 * The users an admin manages: all users, or the listed ones.
 */
public interface UserScopeResult {

    boolean isAllUser();

    /**
     * The listed user ids, which matter only when isAllUser is false.
     */
    List<Long> getUserIDs();
}
