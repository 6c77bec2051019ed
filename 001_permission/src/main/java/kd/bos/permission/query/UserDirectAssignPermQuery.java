package kd.bos.permission.query;

import kd.bos.permission.model.AssignMenuInfo;
import kd.bos.permission.model.UserDirectAssginMenuInfo;

/**
 * Menu information for a user's direct permission assignment. The menu info models carry no
 * members (no caller reads any), so each query answers with a fresh, empty info object.
 */
public class UserDirectAssignPermQuery {

    /**
     * userId is not read. Each call builds a new object, never a shared one.
     */
    public static UserDirectAssginMenuInfo getUserDirectAssignedMenuInfo(Long userId) {
        return new UserDirectAssginMenuInfo();
    }

    public static AssignMenuInfo getUserDirectAssignableMenuInfo(Long userId) {
        return new AssignMenuInfo();
    }
}
