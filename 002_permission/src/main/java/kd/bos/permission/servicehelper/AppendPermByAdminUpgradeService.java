/*
 * An upgrade hook that runs after SQL execution and grants additional permissions according to
 * administrator type, through AppendPermByAdminUpgradeUtil. A static table lists each grant. The
 * util's PermResult decides success, and its process log becomes the error info on failure. An
 * exception is logged, and the caller receives it as KDBizException with the inherited stack-trace
 * text appended.
 */
package kd.bos.permission.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.AppendPermByAdminUpgradeUtil;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 根据管理员追加授权
 */
public class AppendPermByAdminUpgradeService extends PermUpgradeService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(AppendPermByAdminUpgradeService.class);

    /**
     * Each row holds four values: an id string, an entity number, a permission item id, and a Long
     * array of three-strategy entry ids (auditor, security administrator or administrator) to
     * grant. Rows 1 to 4 share the same first value, while row 5 uses a different one. Adding a
     * grant means adding a row in this shape.
     */
    private static List<Object[]> needAppendPermList = Arrays.asList(
            new Object[][] {
                    // row-1   perm_log(47150e89000000ac)-审计员
                    new Object[] {
                            "0XWTKVOQW+ML", "perm_log","47150e89000000ac",
                            new Long[]{PermApiConst.THREE_STRATEGY_2_AUDITOR_ENTRYID}
                    },
                    // row-2   perm_log(3J=ZFYNPDU3H)-审计员
                    new Object[] {
                            "0XWTKVOQW+ML", "perm_log","3J=ZFYNPDU3H",
                            new Long[]{PermApiConst.THREE_STRATEGY_2_AUDITOR_ENTRYID}
                    },
                    // row-3   lic_snapshot(47150e89000000ac)-安全管理员
                    new Object[] {
                            "0XWTKVOQW+ML", "lic_snapshot", "47150e89000000ac",
                            new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}
                    },
                    // row-4   lic_licensereport(47150e89000000ac)-安全管理员
                    new Object[] {
                            "0XWTKVOQW+ML", "lic_licensereport", "47150e89000000ac",
                            new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}
                    },
                    // row-5   bos_portal_setlayout(4715a0df000000ac)-管理员
                    new Object[] {
                            "18XSXYEL8//U", "bos_portal_setlayout", "4715a0df000000ac",
                            new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}
                    },

            }
    );

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        String SYSTEM_TYPE = "bos-mservice-permission";
        UpgradeResult result = new UpgradeResult();
        // The level stays "warning" whether the upgrade succeeds or fails.
        result.setEl("warning");
        try {
            // 开始执行
            result.setLog(ResManager.loadKDString("【根据管理员追加授权-升级程序】升级开始",
                    "AppendPermByAdminUpgradeService_0", SYSTEM_TYPE));
            // 执行代码
            StringBuilder pProcessInfo = new StringBuilder();
            // The util reads every row of the table and writes its progress or failure text into
            // pProcessInfo.
            PermResult upgradeResult = AppendPermByAdminUpgradeUtil.upgrade(needAppendPermList, pProcessInfo);
            // Only a non-OK PermResult copies the process log into errorInfo.
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            // 执行完毕
            result.setLog(ResManager.loadKDString("【根据管理员追加授权-升级程序】升级执行完毕",
                    "AppendPermByAdminUpgradeService_1", SYSTEM_TYPE));
            return result;
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("【根据管理员追加授权-升级程序】升级执行异常",
                    "AppendPermByAdminUpgradeService_2", SYSTEM_TYPE);
            logger.error(errorInfo, e);
            // The exception message joins the localized error text with the stack-trace string
            // that printMyStatckTrace in PermUpgradeService builds.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }

    }
}
