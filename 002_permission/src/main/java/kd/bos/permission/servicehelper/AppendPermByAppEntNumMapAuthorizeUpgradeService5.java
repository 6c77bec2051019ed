/*
 * Runs one permission upgrade step by handing a fixed list of three-string rows to
 * AppendPermByAppEntNumMapAuthorizeUtil.upgrade together with an empty StringBuilder the utility
 * fills with progress text. The returned PermResult sets the UpgradeResult's success flag, and
 * when isOk is false the collected text becomes its error info. An exception from the resource
 * lookups or the utility is logged and rethrown as KDBizException, so no result is returned in
 * that case.
 */
package kd.bos.permission.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.AppendPermByAppEntNumMapAuthorizeUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class AppendPermByAppEntNumMapAuthorizeUpgradeService5 extends PermUpgradeService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(AppendPermByAppEntNumMapAuthorizeUpgradeService5.class);
    /**
     * Two rows sharing the same first and third strings and differing only in the middle one; the
     * list is fixed-size, static and passed to the utility unchanged.
     */
    private static List<Object[]> appIdEntNumMapObjList = Arrays.asList(
            new Object[][] { { "83bfebc8000037ac", "lic_snapshot", "0XWTKVOQW+ML" },
                    { "83bfebc8000037ac", "lic_licensereport", "0XWTKVOQW+ML" } });

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        String SYSTEM_TYPE = "bos-mservice-permission";
        UpgradeResult result = new UpgradeResult();
        // Applied before the try so the level is present on every returned result, successful or
        // not.
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级开始",
                    "AppendPermByAppEntNumMapAuthorizeUpgradeService5_0", SYSTEM_TYPE, new Object[0]));
            // Empty at the start; its text is read only when the utility reports failure.
            StringBuilder pProcessInfo = new StringBuilder();
            PermResult upgradeResult = AppendPermByAppEntNumMapAuthorizeUtil.upgrade(
                    appIdEntNumMapObjList,
                    pProcessInfo);
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            }
            else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            // Set after both branches, replacing the start message, so a failed run still ends
            // with the completion text.
            result.setLog(ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级执行完毕",
                    "AppendPermByAppEntNumMapAuthorizeUpgradeService5_1", SYSTEM_TYPE, new Object[0]));
            return result;
        } catch (Exception e) {
            // These values stay on a local result that is not returned, since the catch always
            // rethrows.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级执行异常",
                    "AppendPermByAppEntNumMapAuthorizeUpgradeService5_2", SYSTEM_TYPE, new Object[0]);
            logger.error(errorInfo, e);
            // The exception message combines the localized text with the output of
            // printMyStatckTrace for e.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
    }

}
