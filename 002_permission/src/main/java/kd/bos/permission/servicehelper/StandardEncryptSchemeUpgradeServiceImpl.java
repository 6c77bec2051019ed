/*
 * Presets the standard encryption scheme during upgrade through
 * EncryptionSchemeStandardUpgradeUtil.preset, which receives both the result object and a
 * StringBuilder for messages. A false return marks the result failed, with the builder's text as
 * error info.
 */
package kd.bos.permission.servicehelper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.permission.cache.util.EncryptionSchemeStandardUpgradeUtil;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 标准加密方案预置
 */
public class StandardEncryptSchemeUpgradeServiceImpl implements IUpgradeService {
	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		result.setEl("warning");
		try {
			StringBuilder info = new StringBuilder();
			// result is passed in as well, so the helper can act on the same object this method
			// returns.
			boolean isSuccess = EncryptionSchemeStandardUpgradeUtil.preset(result, info);
			if (isSuccess) {
				result.setSuccess(true);
			} else {
				result.setSuccess(false);
				result.setErrorInfo(info.toString());
			}
			result.setLog(ResManager.loadKDString("标准加密方案预置完成", "StandardEncryptSchemeUpgradeServiceImpl_0", "bos-mservice-permission", new Object[0]));
		} catch (Exception ex) {
			result.setLog(ResManager.loadKDString("标准加密方案预置异常", "StandardEncryptSchemeUpgradeServiceImpl_1", "bos-mservice-permission", new Object[0]));
			result.setErrorInfo(ex.getMessage());
			result.setSuccess(false);
		}
		return result;
	}
}
