/*
 * Records on a log row whether diff generation succeeded, storing the given text in fhasgendiff,
 * capped at 2000 characters.
 */
package kd.bos.permission.log.service;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 差异生成状态：日志的 fhasgendiff 记 "success" 或失败信息
 */
public class GenDiffService {

    private GenDiffService() {
    }

    public static void updateHasGenDiff(Long fid, String result) {
        // A null result is stored as an empty string.
        String value = result == null ? "" : result;
        // 失败信息过长时截断，以免超出列宽
        if (value.length() > 2000) {
            // For example, a 2500-character message keeps its first 2000 characters.
            value = value.substring(0, 2000);
        }
        DB.execute(DBRoute.log, "update t_perm_log set fhasgendiff = ? where fid = ?", new Object[] {value, fid});
    }
}
