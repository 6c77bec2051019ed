/*
 * Presets the multilingual data for the default encryption scheme of the LICENCE-SIGNATURE licence
 * signature after the upgrade SQL runs. The work is done by
 * EncryptionSchemeLangUpgradeUtil.preset, which returns a success flag and fills a StringBuilder
 * with details. False copies those details into the error info. Exceptions are caught and turned
 * into a failed result with a localized log, not rethrown.
 */
package kd.bos.permission.servicehelper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.permission.cache.util.EncryptionSchemeLangUpgradeUtil;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class EncryptionSchemeLangUpgradeServiceImpl implements IUpgradeService {

    private static final String TYPE_SYSTEM = "bos-mservice-permission";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");

        try {
            result.setLog(ResManager.loadKDString("开始预置许可价签默认加密方案多语言数据", "EncryptionSchemeLangUpgradeServiceImpl_0", TYPE_SYSTEM));

            StringBuilder info = new StringBuilder();
            // The scheme key is fixed, so each run presets the same scheme's language data.
            boolean isSuccess = EncryptionSchemeLangUpgradeUtil.preset("LICENCE-SIGNATURE", info);
            if(isSuccess){
                result.setSuccess(true);
            }else{
                result.setSuccess(false);
                result.setErrorInfo(info.toString());
            }
            result.setLog(ResManager.loadKDString("许可价签默认加密方案多语言数据预置完成", "EncryptionSchemeLangUpgradeServiceImpl_1", TYPE_SYSTEM));
        } catch (Exception ex) {
            result.setLog(ResManager.loadKDString("许可价签默认加密方案多语言数据预置异常", "EncryptionSchemeLangUpgradeServiceImpl_2", TYPE_SYSTEM));
            result.setErrorInfo(ex.getMessage());
            result.setSuccess(false);
        }
        return result;
    }

}
