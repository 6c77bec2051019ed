/*
 * Adds a localized name row to T_PERM_ENCRYPTIONSCHEME_L for an encryption scheme that already
 * exists, found by its number. preset takes a cluster-wide DLock, opens a new transaction and runs
 * insert. Any exception is appended to info, logged and rolls the transaction back. insert looks
 * up the scheme's FID and returns early if the scheme is absent or already has any language row.
 * Otherwise it writes one row in the current request's language.
 */
package kd.bos.permission.cache.util;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;

/**
 * 加密方案预置的语言插入
 */
public class EncryptionSchemeLangUpgradeUtil {
    private static final Log LOG = LogFactory.getLog(EncryptionSchemeUpgradeUtil.class);

    /**
     * 加密方案预置的语言插入
     *
     * @param schemeNumber 加密方案标识
     * @param info         升级信息
     * @return true 成功
     */
    public static boolean preset(final String schemeNumber, StringBuilder info) {
        // A null info gets a local builder, so the failure text is then lost to the caller rather
        // than returned.
        if (info == null) {
            info = new StringBuilder();
        }

        boolean isSuccess;
        DLock lock = DLock.create("kd.bos.permission.cache.util.EncryptionSchemeLangUpgradeUtil");
        lock.lock();
        try (TXHandle handle = TX.requiresNew()) {
            try {
                insert(schemeNumber);
                isSuccess = true;
            } catch (Exception e) {
                info.append(e.getMessage());
                LOG.error(ResManager.loadKDString("加密方案预置失败，原因：",
                        "EncryptionSchemeLangUpgradeUtil_1", "bos-permission-cache") + ExceptionUtils.getExceptionStackTraceMessage(e));
                isSuccess = false;
                // Marks the requiresNew transaction for rollback so nothing written by insert is
                // committed; the exception is swallowed and the caller only sees false plus the
                // message in info.
                handle.markRollback();
            } finally {
                lock.unlock();
            }
        }

        return isSuccess;
    }

    private static void insert(final String schemeNumber) {
        String sql = "SELECT FID FROM T_PERM_ENCRYPTIONSCHEME WHERE FNUMBER = ?";
        try (DataSet data = DB.queryDataSet("querySchemeIdByNumber", DBRoute.base, sql, new Object[]{schemeNumber})) {
            if (data == null || data.isEmpty()) {
                // 加密方案不存在，无需插入语言
                return;
            }
            // Only the first matching row is read; if several schemes share the number, the others
            // get no language row.
            long id = data.next().getLong("FID");

            sql = "SELECT 1 FROM T_PERM_ENCRYPTIONSCHEME_L WHERE FID = ?";
            // The check matches any row with this FID regardless of locale, so a scheme that
            // already has a name in one language gets none added for the current language.
            boolean isExit = DB.query(DBRoute.base, sql, new Object[]{id}, ResultSet::next);
            if (isExit) {
                return;
            }

            sql = "INSERT INTO T_PERM_ENCRYPTIONSCHEME_L (FPKID, FID, FLOCALEID, FNAME) VALUES (?, ?, ?, ?)";
            List<Object> params = new ArrayList<>(4);
            String pkId = DB.genStringId("T_PERM_ENCRYPTIONSCHEME_L");
            params.add(pkId);
            params.add(id);
            RequestContext ctx = RequestContext.get();
            // The locale id stored is the enum name of the language in the current RequestContext,
            // so the same call under a different user language writes a different FLOCALEID.
            params.add(ctx.getLang().name());
            params.add(ResManager.loadKDString("许可价签默认加密方案", "EncryptionSchemeLangUpgradeUtil_0", "bos-permission-cache"));

            DB.execute(DBRoute.base, sql, params.toArray());
        }
    }

}
