/*
 * Forces the upgrade to the new data rules once the upgrade SQL has run, by calling
 * UpgradeDataRuleUtil.forceUpgrade. The util returns a boolean and fills a StringBuilder that
 * becomes the error info when it returns false. An exception is logged and rethrown as a
 * KDBizException with the original cause and a "PermUgradeError" error code. That code's message
 * holds the localized text plus the inherited printMyStatckTrace output.
 */
package kd.bos.permission.servicehelper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.UpgradeDataRuleUtil;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 新数据规则 强制升级服务
 * 
 * <br>kd.bos.permission.cache.util.UpgradeDataRuleUtil#forceUpgrade
 * 
 */
public class NewDataRuleForceUpgradeServiceImpl extends PermUpgradeService implements IUpgradeService {

	private static Log logger = LogFactory.getLog(NewDataRuleForceUpgradeServiceImpl.class);

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

		final String SYSTEM_TYPE = "bos-mservice-permission";
		
		UpgradeResult result = new UpgradeResult();
		// The "warning" level is set before the call, so both outcomes carry it.
		result.setEl("warning");
		try {
			result.setLog(ResManager.loadKDString("【强制升级新数据规则】升级开始", "NewDataRuleForceUpgradeServiceImpl_0", SYSTEM_TYPE));

			StringBuilder pProcessInfo = new StringBuilder();

			// 1.apply
			boolean upgradeResult = UpgradeDataRuleUtil.forceUpgrade(pProcessInfo);

			if (upgradeResult) {
				result.setSuccess(true);
			} else {
				result.setSuccess(false);
				result.setErrorInfo(pProcessInfo.toString());
			}

			result.setLog(ResManager.loadKDString("【强制升级新数据规则】升级执行完毕", "NewDataRuleForceUpgradeServiceImpl_1", SYSTEM_TYPE));

			return result;

		} catch (Exception e) {
			result.setErrorInfo(e.getMessage());
			result.setSuccess(false);
			String errorInfo = ResManager.loadKDString("【强制升级新数据规则】升级执行异常", "NewDataRuleForceUpgradeServiceImpl_2", SYSTEM_TYPE);
			logger.error(errorInfo, e);
			// Unlike a plain message exception, this keeps e as the cause and adds an ErrorCode
			// naming this service's resource group and method.
			throw new KDBizException(e,
					ErrorCode.of("PermUgradeError", SYSTEM_TYPE, "afterExecuteSqlWithResult",
							errorInfo + printMyStatckTrace(e)));
		}
	}
}
