// Stand-in for the host platform's UserHistoryUtils: the platform's user change history is not kept here.
package kd.bos.org.history;

import java.util.List;

public class UserHistoryUtils {

    public static void saveUserHistory(List<Long> userIds) {
    }
}
