/*
 * Grants extra form permissions during an upgrade, from a fixed table of app id, entity number and
 * permission item id rows. After the upgrade SQL runs, the method hands the whole table to
 * AppendPermByAppEntNumMapAuthorizeUtil.upgrade, which writes its progress into a shared
 * StringBuilder. A failed PermResult marks the upgrade unsuccessful and reports that text as the
 * error. An exception is logged and rethrown with its stack trace.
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

/**
 * 按应用-表单映射关系追加授权
 * @see kd.bos.permission.cache.util.AppendPermByAppEntNumMapAuthorizeUtil
 */

public class AppendPermByAppEntNumMapAuthorizeUpgradeService9 extends PermUpgradeService implements IUpgradeService{

	/**
	 * Logger for the exception path only; the normal path reports through UpgradeResult logs.
	 */
	private static Log logger = LogFactory.getLog(AppendPermByAppEntNumMapAuthorizeUpgradeService9.class);

	/** Object[]{ 应用id, 实体编码, 表单项权限项id, } */
    private static List<Object[]>  appIdEntNumMapObjList = Arrays.asList(
            new Object[]{"18XSXYEL8//U", "bos_smc_onlineuser_new","ZCD0/KV4F1A"},
            new Object[]{"18XSXYEL8//U", "sec_ipcontrol","0XWTKVOQW+ML"},
            new Object[]{"18XSXYEL8//U", "bd_ksql_query_function","0XWTKVOQW+ML"},
            new Object[]{"18XSXYEL8//U", "bos_datalock","ZCD0/KV4F1A"},
            new Object[0] // ending-dummy
	);

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

		final String SYSTEM_TYPE = "bos-mservice-permission";

		UpgradeResult result = new UpgradeResult();
		// The result carries the "warning" level whether it ends in success or failure.
		result.setEl("warning");
		try {

			result.setLog(ResManager.loadKDString(
					"【根据应用表单映射关系追加授权-升级程序】升级开始", 
					"AppendPermByAppEntNumMapAuthorizeUpgradeService9_0", 
					SYSTEM_TYPE));

			// Filled by the util while it works; read back only when the PermResult is not OK.
			StringBuilder pProcessInfo = new StringBuilder();

			// 1.apply
			PermResult upgradeResult = AppendPermByAppEntNumMapAuthorizeUtil.upgrade(appIdEntNumMapObjList, pProcessInfo);

			if (upgradeResult.isOk()) {
				result.setSuccess(true);
			} else {
				result.setSuccess(false);
				result.setErrorInfo(pProcessInfo.toString());
			}

			result.setLog(ResManager.loadKDString(
					"【根据应用表单映射关系追加授权-升级程序】升级执行完毕", 
					"AppendPermByAppEntNumMapAuthorizeUpgradeService9_1", 
					SYSTEM_TYPE));

			return result;

		} catch (Exception e) {
			// These settings are made before the throw below, so they matter only if a caller can
			// still reach this result object.
			result.setErrorInfo(e.getMessage());
			result.setSuccess(false);
			String errorInfo = ResManager.loadKDString(
					"【根据应用表单映射关系追加授权-升级程序】升级执行异常", 
					"AppendPermByAppEntNumMapAuthorizeUpgradeService9_2", 
					SYSTEM_TYPE);
			logger.error(errorInfo, e);
			// The message is the localized text plus the frame list from the inherited
			// printMyStatckTrace, so the full stack reaches the upgrade caller as plain text.
			throw new KDBizException(errorInfo + printMyStatckTrace(e));
		}
	}

}
