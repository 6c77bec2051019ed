/*
 * Runs one permission upgrade step: it passes a fixed list of three-string rows to
 * AppendPermByAppEntNumMapAuthorizeUtil.upgrade, which writes progress into a StringBuilder and
 * returns a PermResult. The method turns that PermResult into an UpgradeResult and copies the
 * builder's text into the error info only when the utility reports failure. An exception from any
 * step is logged and rethrown as KDBizException, so a caller gets either a returned result or an
 * exception, never both.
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

public class AppendPermByAppEntNumMapAuthorizeUpgradeService3 extends PermUpgradeService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(AppendPermByAppEntNumMapAuthorizeUpgradeService3.class);
    /**
     * Two rows of three strings each, handed to the utility as they stand. Arrays.asList gives a
     * fixed-size list, so adding or removing rows at runtime throws UnsupportedOperationException,
     * and this static list is shared by every call.
     */
    private static List<Object[]> appIdEntNumMapObjList = Arrays.asList(
            new Object[][] { { "18XR3MJ0W0ET", "ca_config_provider", "0XWTKVOQW+ML" },
                    { "18XSXYEL8//U", "bd_usercredentials", "0XWTKVOQW+ML" } });

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        String SYSTEM_TYPE = "bos-mservice-permission";
        UpgradeResult result = new UpgradeResult();
        // Set before the try so the returned result carries this level whether the utility
        // succeeds or fails.
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级开始",
                    "AppendPermByAppEntNumMapAuthorizeUpgradeService3_0", SYSTEM_TYPE, new Object[0]));
            // Starts empty and is filled only by the utility; it is read back only on the failure
            // branch.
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
            // Replaces the start message after both branches, so the completion text is set even
            // when the utility reported failure.
            result.setLog(ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级执行完毕",
                    "AppendPermByAppEntNumMapAuthorizeUpgradeService3_1", SYSTEM_TYPE, new Object[0]));
            return result;
        } catch (Exception e) {
            // These settings never reach the caller, because the method rethrows below instead of
            // returning the result.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级执行异常",
                    "AppendPermByAppEntNumMapAuthorizeUpgradeService3_2", SYSTEM_TYPE, new Object[0]);
            logger.error(errorInfo, e);
            // Joins the localized text with the trace text from printMyStatckTrace, so the stack
            // details travel inside the exception message.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
    }

}
