/*
 * Presets one encryption scheme under the given number with AES/GCM/NoPadding, length 128 and a
 * fixed localized name, unless a scheme with that number already exists. preset serializes callers
 * with a cluster-wide DLock and runs insert in a requiresNew transaction. On any exception it
 * appends the message to info, logs it, rolls back and returns false.
 */
package kd.bos.permission.cache.util;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * 加密方案预置
 */
public class EncryptionSchemeUpgradeUtil {
    private static final Log LOG = LogFactory.getLog(EncryptionSchemeUpgradeUtil.class);

    /**
     * 加密方案预置
     *
     * @param schemeNumber 标识
     * @param info 预置失败的信息
     * @return true 成功
     */
    public static boolean preset(final String schemeNumber, StringBuilder info) {
        if (info == null) {
            info = new StringBuilder();
        }

        boolean isSuccess;
        DLock lock = DLock.create("kd.bos.permission.cache.util.EncryptionSchemeUpgradeUtil");
        lock.lock();
        try (TXHandle handle = TX.requiresNew()) {
            try {
                insert(schemeNumber);
                isSuccess = true;
            } catch (Exception e) {
                info.append(e.getMessage());
                LOG.error(ResManager.loadKDString("加密方案预置失败，原因：",
                        "EncryptionSchemeUpgradeUtil_1", "bos-permission-cache") + ExceptionUtils.getExceptionStackTraceMessage(e));
                isSuccess = false;
                handle.markRollback();
            } finally {
                lock.unlock();
            }
        }

        return isSuccess;
    }

    private static void insert(final String schemeNumber) {
        String sql = "SELECT 1 FROM T_PERM_ENCRYPTIONSCHEME WHERE FNUMBER = ?";
        // Existence is judged by number alone; an existing row is kept as is even if its
        // algorithm, length or name differ.
        boolean isExit = DB.query(DBRoute.base, sql, new Object[]{schemeNumber}, ResultSet::next);
        if (isExit) {
            return;
        }

        // 默认加密方案插入
        sql = "INSERT INTO T_PERM_ENCRYPTIONSCHEME (FID, FALGORITHM, FLENGTH, FNUMBER, FNAME, FENABLE, FCREATORID, FCREATETIME, FISSYSTEM)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);";
        List<Object> params = new ArrayList<>(9);
        // No language row is written here; EncryptionSchemeLangUpgradeUtil.preset in this package
        // adds one for a scheme found by the same number.
        long schemeId = DB.genLongId("T_PERM_ENCRYPTIONSCHEME");
        params.add(schemeId);
        params.add("AES/GCM/NoPadding");
        params.add("128");
        params.add(schemeNumber);
        params.add(ResManager.loadKDString("许可价签默认加密方案", "EncryptionSchemeUpgradeUtil_0", "bos-permission-cache"));
        // The enable flag, creator id and system flag match the values used for the standard
        // schemes: "1", 1 and "1".
        params.add("1");
        params.add(1);
        params.add(TimeServiceHelper.now());
        params.add("1");

        DB.execute(DBRoute.base, sql, params.toArray());
    }

}
