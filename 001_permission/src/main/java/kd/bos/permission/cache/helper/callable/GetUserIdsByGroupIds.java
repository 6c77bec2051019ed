package kd.bos.permission.cache.helper.callable;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.permission.cache.helper.UserGroupHelper;

/**
 * One batch of UserGroupHelper.getUserListBySet: the user ids of the given user groups.
 */
public class GetUserIdsByGroupIds implements Callable<List<Long>> {

    private final Set<Long> userGroupIds;

    public GetUserIdsByGroupIds(Set<Long> userGroupIds) {
        this.userGroupIds = userGroupIds;
    }

    /**
     * Unlike GetUserByIds, this task counts down no latch, so its end is seen only through its
     * result.
     */
    @Override
    public List<Long> call() {
        return UserGroupHelper.getUserIdsByGroupIds(userGroupIds);
    }
}
