/*
 * Finds permission log ids that match every keyword. Each keyword runs one LIKE query on
 * DBRoute.log over the log's own fields and its affected users, and the id sets are intersected.
 */
package kd.bos.permission.log.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;

/**
 * 权限日志关键字查询
 */
public class LogQueryHelper {

    /**
     * The second branch maps matching affected users back to their log through fperm_logid. All
     * seven placeholders get the same pattern, and the union removes duplicate ids.
     */
    private static final String SQL = "select fid from t_perm_log where fnumber like ? or fop_item_number like ? "
            + "or fop_item_name like ? or fop_desc like ? union select fperm_logid from t_perm_log_user "
            + "where fuser_number like ? or fuser_name like ? or fuser_username like ?";

    private LogQueryHelper() {
    }

    /**
     * 日志编码、操作对象编码/名称、说明或影响用户的编码/姓名/用户名含关键字的日志ID；多个关键字须都命中
     */
    public static Set<Long> getLogIdSet(List<String> keywords) {
        // Stays null until the first usable keyword, so that "no keyword yet" can be told apart
        // from an empty intersection.
        Set<Long> logIds = null;
        // A null list yields an empty set, not all logs.
        if (keywords == null) {
            return new HashSet<>(0);
        }
        for (String keyword : keywords) {
            // Empty keywords and the literal text "null" are skipped. If every keyword is skipped,
            // the result is empty.
            if (StringUtils.isEmpty(keyword) || "null".equals(keyword)) {
                continue;
            }
            // The keyword is trimmed and wrapped in %, so it matches anywhere in the text. A % or
            // _ inside the keyword acts as a LIKE wildcard.
            String like = "%" + keyword.trim() + "%";
            Set<Long> ids = DB.query(DBRoute.log, SQL, new Object[] {like, like, like, like, like, like, like}, rs -> {
                Set<Long> result = new HashSet<>(16);
                while (rs.next()) {
                    result.add(rs.getLong(1));
                }
                return result;
            });
            if (logIds == null) {
                logIds = ids;
            } else {
                // Keeps only the ids found for every keyword so far; for example, {1,2} for "a"
                // and {2,3} for "b" leave {2}.
                logIds.retainAll(ids);
            }
        }
        // Returns an empty set when no keyword was used.
        return logIds == null ? new HashSet<>(0) : logIds;
    }
}
