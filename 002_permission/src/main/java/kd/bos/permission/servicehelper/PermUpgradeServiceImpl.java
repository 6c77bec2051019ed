/*
 * Upgrades old data rules after the upgrade SQL by delegating to UpgradeDataRuleUtil.upgrade, and
 * maps its boolean outcome onto a warning-level UpgradeResult. On a false return, the helper's
 * accumulated messages become the error info. Exceptions are logged with their stack and rethrown.
 */
package kd.bos.permission.servicehelper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.UpgradeDataRuleUtil;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class PermUpgradeServiceImpl extends PermUpgradeService implements IUpgradeService {
	private static final String SYSTEM_TYPE = "bos-mservice-permission";
    private static Log logger = LogFactory.getLog(PermUpgradeServiceImpl.class);
	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		result.setEl("warning");
		try {
			result.setLog(ResManager.loadKDString("开始执行旧数据规则升级", "PermUpgradeServiceImpl_0", "bos-mservice-permission", new Object[0]));
			StringBuilder pProcessInfo = new StringBuilder();
			// The literal 2 is passed through unchanged. pProcessInfo collects the helper's
			// messages for the failure branch.
			boolean upgradeResult = UpgradeDataRuleUtil.upgrade(2, pProcessInfo);
			if(upgradeResult) {
				result.setSuccess(true);
			} else {
				result.setSuccess(false);
				result.setErrorInfo(pProcessInfo.toString());
			}
			result.setLog(ResManager.loadKDString("旧数据规则升级执行完毕", "PermUpgradeServiceImpl_1", "bos-mservice-permission", new Object[0]));
		} catch (Exception e) {
			result.setErrorInfo(e.getMessage());
			result.setSuccess(false);
			String errorInfo = ResManager.loadKDString("旧数据规则升级执行异常", "PermUpgradeServiceImpl_2", "bos-mservice-permission", new Object[0]);
            logger.error(errorInfo, e);
            // Unlike the administrator upgrades, no cause is attached here. The trace reaches
            // callers only as text from printMyStatckTrace, and in full only in the log written
            // above.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
		}
		return result;
	}
}
