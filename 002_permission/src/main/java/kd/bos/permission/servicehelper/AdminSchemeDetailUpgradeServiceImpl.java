/*
 * An upgrade hook that runs after SQL execution and delegates the upgrade of permission-control
 * scheme function permissions to AdminSchemeDetailUpgradeUtil. The util's boolean reply decides
 * success, and its process log becomes the error info when it fails. An exception is logged and
 * rethrown as KDBizException, so the caller never receives a result in that case.
 */
package kd.bos.permission.servicehelper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.AdminSchemeDetailUpgradeUtil;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 升级权限控制策略功能权限
 */
public class AdminSchemeDetailUpgradeServiceImpl implements IUpgradeService {
    private static Log logger = LogFactory.getLog(AdminSchemeDetailUpgradeServiceImpl.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        String SYSTEM_TYPE = "bos-mservice-permission";
        UpgradeResult result = new UpgradeResult();
        // The level is "warning" whatever the outcome.
        result.setEl("warning");
        try {
            // 开始执行
            result.setLog(ResManager.loadKDString("升级权限控制策略功能权限","AdminSchemeDetailUpgradeServiceImpl_0",SYSTEM_TYPE, new Object[] {new Object[0], ", start..."} ));
            // 执行代码
            StringBuilder pProcessInfo = new StringBuilder();
            // The util writes its progress or failure details into pProcessInfo. That text is only
            // used when the util returns false.
            boolean upgradeResult = AdminSchemeDetailUpgradeUtil.upgrade(pProcessInfo);
            if (upgradeResult) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            // 执行完毕
            result.setLog(ResManager.loadKDString("升级权限控制策略功能权限","AdminSchemeDetailUpgradeServiceImpl_0",SYSTEM_TYPE, new Object[] {new Object[0], ", finished..."} ));
            return result;
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("升级权限控制策略功能权限","AdminSchemeDetailUpgradeServiceImpl_0",SYSTEM_TYPE, new Object[] {new Object[0], ", exception..."} );
            logger.error(errorInfo, e);
            throw new KDBizException(e.getMessage());
        }
    }
}
