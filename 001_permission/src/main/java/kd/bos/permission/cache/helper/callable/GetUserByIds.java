package kd.bos.permission.cache.helper.callable;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;

/**
 * One batch of UserHelper.getUserListBySet: reads the users of the ids, then counts the shared
 * latch down once, whether the query succeeds or fails.
 */
public class GetUserByIds implements Callable<List<User>> {

    private final Set<Long> userIds;
    private final CountDownLatch latch;
    private final String langStr;

    public GetUserByIds(Set<Long> userIds, CountDownLatch latch, String langStr) {
        this.userIds = userIds;
        this.latch = latch;
        this.langStr = langStr;
    }

    @Override
    public List<User> call() {
        // Counting down in finally releases the thread waiting on the latch even when the query
        // throws; the exception still goes to whoever reads this task's result.
        try {
            return UserHelper.getUserInfoByIds(userIds, langStr);
        } finally {
            latch.countDown();
        }
    }
}
