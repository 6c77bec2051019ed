/*
 * Runs an upgrade step that turns off the "cloud authorization for system services" setting by
 * calling SysAuthorityUpgradeUtil.upgrade. The step reports its outcome through an UpgradeResult.
 * Any exception is caught and logged, and a failed result is returned rather than thrown.
 */
package kd.bos.permission.servicehelper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.SysAuthorityUpgradeUtil;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class SysAuthorityUpgradeServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(SysAuthorityUpgradeServiceImpl.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The level is "warning" for every outcome, so a failure here is reported at warning
        // level.
        result.setEl("warning");

        try {
            result.setLog(ResManager.loadKDString("开始执行关闭“对系统服务云授权”。", "SysAuthorityUpgradeServiceImpl_0", "bos-mservice-permission"));

            StringBuilder pProcessInfo = new StringBuilder();

            // The util writes progress and error text into pProcessInfo, and its boolean return
            // decides success.
            boolean upgradeResult = SysAuthorityUpgradeUtil.upgrade(pProcessInfo);

            if (upgradeResult) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            // The process text is logged in both outcomes; on failure it is also copied into the
            // error info.
            result.setLog(pProcessInfo.toString());
        } catch (Exception e) {
            // The exception is not rethrown, so the caller sees the failure only through the
            // returned result.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("关闭“对系统服务云授权”升级执行异常。", "SysAuthorityUpgradeServiceImpl_1", "bos-mservice-permission");
            logger.error(errorInfo, e);
        }

        return result;
    }
}
