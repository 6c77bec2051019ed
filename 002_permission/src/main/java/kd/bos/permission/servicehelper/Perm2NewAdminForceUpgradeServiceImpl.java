/*
 * Runs a forced administrator upgrade after this service's upgrade SQL has executed, and turns the
 * boolean returned by UpgradeAdminUtil.upgrade into an UpgradeResult. The result starts at warning
 * level. A false return marks it failed and uses the helper's messages as the error info.
 * Exceptions are logged and rethrown, so on that path the caller gets an exception instead of the
 * result.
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

public class Perm2NewAdminForceUpgradeServiceImpl extends PermUpgradeService implements IUpgradeService {
	private static final String SYSTEM_TYPE = "bos-mservice-permission";
    private static Log logger = LogFactory.getLog(Perm2NewAdminForceUpgradeServiceImpl.class);

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		result.setEl("warning");
		try {
			result.setLog(ResManager.loadKDString("【强制新管理员-升级程序】升级开始", "Perm2NewAdminForceUpgradeServiceImpl_0", "bos-mservice-permission", new Object[0]));
			StringBuilder pProcessInfo = new StringBuilder();
			// The literals 0 and 3 are passed through unchanged. pProcessInfo goes in empty and is
			// read back only when the call returns false.
			boolean upgradeResult = UpgradeAdminUtil.upgrade(0, pProcessInfo, 3);
			if(upgradeResult) {
				result.setSuccess(true);
			} else {
				result.setSuccess(false);
				result.setErrorInfo(pProcessInfo.toString());
			}
			result.setLog(ResManager.loadKDString("【强制新管理员-升级程序】升级执行完毕", "Perm2NewAdminForceUpgradeServiceImpl_1", "bos-mservice-permission", new Object[0]));
		} catch (Exception e) {
			// These fields are never seen by the caller, because the block always ends by
			// throwing.
			result.setErrorInfo(e.getMessage());
			result.setSuccess(false);
			String errorInfo = ResManager.loadKDString("【强制新管理员-升级程序】升级执行异常", "Perm2NewAdminForceUpgradeServiceImpl_2", "bos-mservice-permission", new Object[0]);
            logger.error(errorInfo, e);
            // The error code carries SYSTEM_TYPE and the method name. Its message joins the
            // localized text with the inherited printMyStatckTrace output, and e is kept as the
            // cause.
            throw new KDBizException(e, ErrorCode.of("PermUgradeError", SYSTEM_TYPE, "afterExecuteSqlWithResult",errorInfo+ this.printMyStatckTrace(e)));
		}
		return result;
	}

}
