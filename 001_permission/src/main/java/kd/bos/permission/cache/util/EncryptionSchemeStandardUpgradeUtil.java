/*
 * Presets the two standard encryption schemes, SM4 with length 128 and AES with length 256, both
 * in GCM mode, each with a name row in the current language. preset holds a cluster-wide DLock and
 * runs every step in one requiresNew transaction. First the rows with the fixed FIDs 100001 and
 * 100002 are renamed with a -DISPOSAL suffix and given FENABLE 2. Then each standard scheme is
 * reused by number or inserted, and given a language row. Progress goes to result; a failure at
 * any step appends its message to info, is logged and rolls back all steps, including the
 * renaming.
 */
package kd.bos.permission.cache.util;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * 标准加密预置
 */
public class EncryptionSchemeStandardUpgradeUtil {
    private static final Log LOG = LogFactory.getLog(EncryptionSchemeStandardUpgradeUtil.class);

    /**
     * 标准加密预置
     *
     * @param result 升级信息
     * @param info 预置失败的信息
     * @return true 成功
     */
    public static boolean preset(UpgradeResult result, StringBuilder info) {
        if (info == null) {
            info = new StringBuilder();
        }

        boolean isSuccess;
        DLock lock = DLock.create("kd.bos.permission.cache.util.EncryptionSchemeStandardUpgradeUtil");
        lock.lock();
        try (TXHandle handle = TX.requiresNew()) {
            try {
                // This runs before the inserts. If rows 100001 and 100002 carry the standard
                // numbers, renaming them first means the lookup in insert finds no match and
                // creates fresh rows instead of reusing the old ones.
                discardOldSchemes();
                // result is used without a null check, so a null result throws here and rolls back
                // the renaming done just above.
                result.setLog(ResManager.loadKDString("开始预置标准SM4-128加密方案", "EncryptionSchemeStandardUpgradeUtil_0", "bos-permission-cache"));
                insetStandSM4128Scheme();

                result.setLog(ResManager.loadKDString("开始预置标准AES-256加密方案", "EncryptionSchemeStandardUpgradeUtil_1", "bos-permission-cache"));
                insetStandAES256Scheme();

                isSuccess = true;
            } catch (Exception e) {
                info.append(e.getMessage());
                LOG.error("加密方案预置失败，原因：" + ExceptionUtils.getExceptionStackTraceMessage(e));
                isSuccess = false;
                handle.markRollback();
            }
        } finally {
            // The handle is closed, so the transaction has ended, before the lock is released.
            lock.unlock();
        }

        return isSuccess;
    }

    private static void insetStandSM4128Scheme() {
        String schemeNumber = "STANDARD-SM4-128";
        String schemeName = ResManager.loadKDString("标准SM4-128加密方案", "EncryptionSchemeStandardUpgradeUtil_2", "bos-permission-cache");
        String algorithm = "SM4/GCM/NoPadding";
        String length = "128";
        String lang = RequestContext.get().getLang().name();
        long schemeId = insert(schemeNumber, schemeName, algorithm, length);
        insertLang(schemeId, schemeName, lang);
    }

    private static void insetStandAES256Scheme() {
        String schemeNumber = "STANDARD-AES-256";
        String schemeName = ResManager.loadKDString("标准AES-256加密方案", "EncryptionSchemeStandardUpgradeUtil_3", "bos-permission-cache");
        String algorithm = "AES/GCM/NoPadding";
        String length = "256";
        String lang = RequestContext.get().getLang().name();
        long schemeId = insert(schemeNumber, schemeName, algorithm, length);
        insertLang(schemeId, schemeName, lang);
    }

    /**
     * Returns the FID of the scheme with this number if one exists, leaving its algorithm, length
     * and name untouched. Otherwise it inserts a new enabled system scheme and returns the
     * generated id.
     */
    private static long insert(String schemeNumber, String schemeName, String algorithm, String length) {
        String sql = "SELECT FID FROM T_PERM_ENCRYPTIONSCHEME WHERE FNUMBER = ?";
        long schemeId = DB.query(DBRoute.base, sql, new Object[]{schemeNumber}, rh -> {
            // 0 marks "no row found"; the check below treats any id of 0 as absent and goes on to
            // insert.
            long id = 0;
            if (rh.next()) {
                id = rh.getLong("FID");
            }
            return id;
        });

        if (schemeId != 0) {
            return schemeId;
        }

        // 插入加密方案
        sql = "INSERT INTO T_PERM_ENCRYPTIONSCHEME (FID, FALGORITHM, FLENGTH, FNUMBER, FNAME, FENABLE, FCREATORID, FCREATETIME, FISSYSTEM)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);";
        List<Object> params = new ArrayList<>(9);
        schemeId = DB.genLongId("T_PERM_ENCRYPTIONSCHEME");
        params.add(schemeId);
        params.add(algorithm);
        params.add(length);
        params.add(schemeNumber);
        params.add(schemeName);
        // FENABLE and FISSYSTEM are written as the string "1", while FCREATORID is the number 1.
        params.add("1");
        params.add(1);
        params.add(TimeServiceHelper.now());
        params.add("1");

        DB.execute(DBRoute.base, sql, params.toArray());

        return schemeId;
    }

    private static void insertLang(long schemeId, String schemeName, String lang) {
        // The existence check is per scheme and locale, so running the preset again under another
        // language adds a second name row for the same scheme.
        String sql = "SELECT 1 FROM T_PERM_ENCRYPTIONSCHEME_L WHERE FID = ? and FLOCALEID = ?";
        boolean isExit = DB.query(DBRoute.base, sql, new Object[]{schemeId, lang}, ResultSet::next);
        if (isExit) {
            return;
        }

        sql = "INSERT INTO T_PERM_ENCRYPTIONSCHEME_L (FPKID, FID, FLOCALEID, FNAME) VALUES (?, ?, ?, ?)";
        List<Object> params = new ArrayList<>(4);
        String pkId = DB.genStringId("T_PERM_ENCRYPTIONSCHEME_L");
        params.add(pkId);
        params.add(schemeId);
        params.add(lang);
        params.add(schemeName);

        DB.execute(DBRoute.base, sql, params.toArray());
    }

    // 将旧加密方案的标识和名称改为废弃，并更新启用状态
    private static void discardOldSchemes() {
        // Both updates address rows by fixed FID in one batch. On a database without those rows
        // the UPDATE matches nothing, so the step still succeeds.
        String sql = "UPDATE T_PERM_ENCRYPTIONSCHEME set fnumber = ?, fname = ?, fenable = ? WHERE FID = ?;";
        List<Object[]> params = new ArrayList<>(2);
        Object[] param = new Object[4];
        param[0] = "STANDARD-SM4-128-DISPOSAL";
        param[1] = ResManager.loadKDString("标准SM4-128加密方案（废弃）", "EncryptionSchemeStandardUpgradeUtil_4", "bos-permission-cache");
        // Old schemes get FENABLE "2", in contrast to the "1" written for newly inserted schemes.
        param[2] = "2";
        param[3] = 100001;
        params.add(param);
        param = new Object[4];
        param[0] = "STANDARD-AES-256-DISPOSAL";
        param[1] = ResManager.loadKDString("标准AES-256加密方案（废弃）", "EncryptionSchemeStandardUpgradeUtil_5", "bos-permission-cache");
        param[2] = "2";
        param[3] = 100002;
        params.add(param);

        DB.executeBatch(DBRoute.base, sql, params);
    }
}
