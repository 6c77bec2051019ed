/*
 * Presets the default encryption scheme of the LICENCE-SIGNATURE licence signature after the
 * upgrade SQL runs, by calling EncryptionSchemeUpgradeUtil.preset. Its boolean sets the success
 * flag, and its StringBuilder details become the error info on failure. An exception does not
 * escape. It yields a failed result with the exception message and a localized log line.
 */
package kd.bos.permission.servicehelper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.permission.cache.util.EncryptionSchemeUpgradeUtil;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class EncryptionSchemeUpgradeServiceImpl implements IUpgradeService {

    private static final String TYPE_SYSTEM = "bos-mservice-permission";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");

        try {
            result.setLog(ResManager.loadKDString("开始预置许可价签默认加密方案", "EncryptionSchemeUpgradeServiceImpl_0", TYPE_SYSTEM));
            StringBuilder info = new StringBuilder();
            // The util writes its failure details into info; they are read only when it returns
            // false.
            boolean isSuccess = EncryptionSchemeUpgradeUtil.preset("LICENCE-SIGNATURE", info);
            if(isSuccess){
                result.setSuccess(true);
            }else{
                result.setSuccess(false);
                result.setErrorInfo(info.toString());
            }
            result.setLog(ResManager.loadKDString("许可价签默认加密方案预置完成", "EncryptionSchemeUpgradeServiceImpl_1", TYPE_SYSTEM));
        } catch (Exception ex) {
            result.setLog(ResManager.loadKDString("许可价签默认加密方案预置异常", "EncryptionSchemeUpgradeServiceImpl_2", TYPE_SYSTEM));
            result.setErrorInfo(ex.getMessage());
            result.setSuccess(false);
        }
        return result;
    }
}
