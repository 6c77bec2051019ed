/*
 * Runs the older administrator upgrade after the upgrade SQL by calling UpgradeAdminUtil.upgrade
 * with its own literal arguments, and reports the outcome as a warning-level UpgradeResult. If the
 * helper returns false, the text it appended to the StringBuilder becomes the error info. Any
 * exception is logged and rethrown as KDBizException with the original as cause, so that path
 * never returns a result.
 */
package kd.bos.permission.servicehelper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.UpgradeAdminUtil;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class PermAdgUpgradeServiceImpl extends PermUpgradeService implements IUpgradeService{
	private static final String SYSTEM_TYPE = "bos-mservice-permission";
    private static Log logger = LogFactory.getLog(PermAdgUpgradeServiceImpl.class);
	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		result.setEl("warning");
		try {
			result.setLog(ResManager.loadKDString("开始执行旧管理员升级", "PermAdgUpgradeServiceImpl_0", "bos-mservice-permission", new Object[0]));
			StringBuilder pProcessInfo = new StringBuilder();
			// Same helper as the forced administrator upgrade, but it is passed 1 and 1. The
			// builder is read only when the call reports failure.
			boolean upgradeResult = UpgradeAdminUtil.upgrade(1, pProcessInfo, 1);
			if(upgradeResult) {
				result.setSuccess(true);
			} else {
				result.setSuccess(false);
				result.setErrorInfo(pProcessInfo.toString());
			}
			result.setLog(ResManager.loadKDString("旧管理员升级执行完毕", "PermAdgUpgradeServiceImpl_1", "bos-mservice-permission", new Object[0]));
		} catch (Exception e) {
			result.setErrorInfo(e.getMessage());
			result.setSuccess(false);
			String errorInfo = ResManager.loadKDString("旧管理员升级执行异常", "PermAdgUpgradeServiceImpl_2", "bos-mservice-permission", new Object[0]);
            logger.error(errorInfo, e);
            // The message concatenates the localized failure text with the inherited
            // printMyStatckTrace output, under SYSTEM_TYPE and this method's name.
            throw new KDBizException(e, ErrorCode.of("PermUgradeError", SYSTEM_TYPE, "afterExecuteSqlWithResult",errorInfo+ this.printMyStatckTrace(e)));
		}
		return result;
	}

}
