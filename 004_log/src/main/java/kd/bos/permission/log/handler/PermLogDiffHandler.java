/*
 * Declares two methods that each business type's handler implements, plus a default method that
 * writes a log entry's affected users into t_perm_log_user with one batch insert on DBRoute.log.
 */
package kd.bos.permission.log.handler;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.model.User;

/**
 * 权限日志差异处理器：按业务类型登记（t_permlog_busitype.fdiffhandler），由 PermLogService 在写入日志后调用。
 * 前后镜像的差异在 genLogDiff 中计算，直接保存差异的业务类型（fdirectsavediff = 1）走 saveLogDiff。
 */
public interface PermLogDiffHandler {

    void genLogDiff(Long fid, String preImage, String afterImage);

    void saveLogDiff(Long fid, String diffContent);

    /**
     * 保存日志的影响用户（t_perm_log_user），有影响用户时返回true
     */
    default boolean saveInfluenceUser(Long fid, List<User> userList) {
        // A null or empty list touches no table and reports that no users were written.
        if (CollectionUtils.isEmpty(userList)) {
            return false;
        }
        // One id is generated per user, and the array index matches the list index.
        long[] ids = ID.genLongIds(userList.size());
        // Every row of the batch gets the same creation time.
        LocalDateTime now = LocalDateTime.now();
        List<Object[]> params = new ArrayList<>(userList.size());
        for (int i = 0; i < userList.size(); i++) {
            User user = userList.get(i);
            // The values follow the column order of the insert below: row id, log id, then the
            // user's id, number, true name, user name, phone and e-mail, then the time.
            params.add(new Object[] {ids[i], fid, user.getFid(), user.getFnumber(), user.getFtruename(),
                    user.getFusername(), user.getFphone(), user.getFemail(), now});
        }
        // The batch runs on the log route, not the permission route.
        DB.executeBatch(DBRoute.log, "insert into t_perm_log_user(fid, fperm_logid, fuser_id, fuser_number, fuser_name, "
                + "fuser_username, fphone, femail, fcreate_time) values(?,?,?,?,?,?,?,?,?)", params);
        return true;
    }
}
