/*
 * Deprecated upgrade step whose afterExecuteSqlWithResult does nothing and returns null instead of
 * an UpgradeResult.
 */
package kd.bos.permission.servicehelper;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

@Deprecated
public class SystemAuthParamUpgradeServiceImpl extends PermUpgradeService implements IUpgradeService {

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		return null;
	}

}
