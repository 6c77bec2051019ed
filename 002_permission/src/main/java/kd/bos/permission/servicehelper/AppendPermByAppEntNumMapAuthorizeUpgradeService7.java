/*
 * Runs one permission upgrade step: two fixed three-string rows go to
 * AppendPermByAppEntNumMapAuthorizeUtil.upgrade, which writes progress into a StringBuilder and
 * returns a PermResult. The method maps isOk onto the UpgradeResult's success flag and, on
 * failure, copies the builder's text into its error info. Any exception is logged and rethrown as
 * KDBizException, so the result object is returned only on the non-exception path.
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

public class AppendPermByAppEntNumMapAuthorizeUpgradeService7 extends PermUpgradeService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(AppendPermByAppEntNumMapAuthorizeUpgradeService7.class);
    /**
     * Two rows with equal first and third strings and different middle strings; the static,
     * fixed-size list is passed to the utility unchanged.
     */
    private static List<Object[]> appIdEntNumMapObjList = Arrays.asList(
            new Object[][] { { "2deb950100005dac", "portal_group_user_rel", "3CB4=UTSOT52" },
                    { "2deb950100005dac", "sys_login_config", "3CB4=UTSOT52" } });

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        String SYSTEM_TYPE = "bos-mservice-permission";
        UpgradeResult result = new UpgradeResult();
        // Placed before the try so the level appears on the returned result for both outcomes.
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级开始",
                    "AppendPermByAppEntNumMapAuthorizeUpgradeService7_0", SYSTEM_TYPE, new Object[0]));
            // Filled only by the utility; its contents matter only when isOk is false.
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
            // Runs after both branches, so the completion message replaces the start message even
            // when the upgrade failed.
            result.setLog(ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级执行完毕",
                    "AppendPermByAppEntNumMapAuthorizeUpgradeService7_1", SYSTEM_TYPE, new Object[0]));
            return result;
        } catch (Exception e) {
            // These settings are lost to the caller because the catch ends in a throw.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级执行异常",
                    "AppendPermByAppEntNumMapAuthorizeUpgradeService7_2", SYSTEM_TYPE, new Object[0]);
            logger.error(errorInfo, e);
            // The thrown message is the localized text followed by the trace text from
            // printMyStatckTrace.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
    }

}
