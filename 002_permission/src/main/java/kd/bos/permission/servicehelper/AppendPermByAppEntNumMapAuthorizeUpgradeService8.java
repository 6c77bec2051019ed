/*
 * Runs one permission upgrade step by passing a static list of rows and an empty StringBuilder to
 * AppendPermByAppEntNumMapAuthorizeUtil.upgrade. The returned PermResult's isOk flag sets the
 * UpgradeResult's success, and the builder's progress text becomes error info only on failure. An
 * exception from any step is logged and rethrown as KDBizException, so a result is returned only
 * when nothing throws.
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

public class AppendPermByAppEntNumMapAuthorizeUpgradeService8 extends PermUpgradeService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(AppendPermByAppEntNumMapAuthorizeUpgradeService8.class);
    /**
     * One three-string row followed by a zero-length row, giving the utility a list of size 2 with
     * both rows as they stand; fixed-size and shared by every call.
     */
    private static List<Object[]> appIdEntNumMapObjList = Arrays.asList(
            new Object[][] { { "18XSXYEL8//U", "bos_log_admin_operation", "ZCD0/KV4F1A" }, {} });

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        String SYSTEM_TYPE = "bos-mservice-permission";
        UpgradeResult result = new UpgradeResult();
        // Set before the try so both the success and failure outcomes carry this level.
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级开始",
                    "AppendPermByAppEntNumMapAuthorizeUpgradeService8_0", SYSTEM_TYPE, new Object[0]));
            // Only the utility writes here; the text is used only when isOk is false.
            StringBuilder pProcessInfo = new StringBuilder();
            PermResult upgradeResult = AppendPermByAppEntNumMapAuthorizeUtil.upgrade(appIdEntNumMapObjList,
                    pProcessInfo);
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            }
            else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            // Set after either branch, so a failed upgrade also ends with the completion message.
            result.setLog(ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级执行完毕",
                    "AppendPermByAppEntNumMapAuthorizeUpgradeService8_1", SYSTEM_TYPE, new Object[0]));
            return result;
        } catch (Exception e) {
            // The result is filled in but not returned, since the catch always rethrows.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级执行异常",
                    "AppendPermByAppEntNumMapAuthorizeUpgradeService8_2", SYSTEM_TYPE, new Object[0]);
            logger.error(errorInfo, e);
            // Combines the localized text with printMyStatckTrace output for e into the exception
            // message.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
    }

}
