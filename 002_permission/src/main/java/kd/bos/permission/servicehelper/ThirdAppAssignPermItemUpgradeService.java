/*
 * Appends the new third-party app permission items to existing authorization data. It does this by
 * passing a fixed mapping table to PermissionServiceHelper.appendPermItemAuthUpgrade. Each table
 * row has five elements: source entity, source permission item id, target entity, target
 * permission item id, and a null fifth element. The 24 rows map each of 12 item ids on
 * openapi_3rdapps to the same id on third_app and on access_strategy_type. A failed PermResult is
 * returned as an unsuccessful result. An exception is logged and rethrown as KDBizException.
 */
package kd.bos.permission.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 第三方应用权限项的历史授权数据升级
 */
public class ThirdAppAssignPermItemUpgradeService extends PermUpgradeService implements IUpgradeService{

    private static Log logger = LogFactory.getLog(ThirdAppAssignPermItemUpgradeService.class);

    /**
     * 对应关系映射关系表
     */
    private static List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(new Object[][]{
            {"openapi_3rdapps", "47160c2b000000ac", "third_app", "47160c2b000000ac", null },
            {"openapi_3rdapps", "47165e8e000000ac", "third_app", "47165e8e000000ac", null },
            {"openapi_3rdapps", "47156aff000000ac", "third_app", "47156aff000000ac", null },
            {"openapi_3rdapps", "80513207000000ac", "third_app", "80513207000000ac", null },
            {"openapi_3rdapps", "4715e1f1000000ac", "third_app", "4715e1f1000000ac", null },
            {"openapi_3rdapps", "47150e89000000ac", "third_app", "47150e89000000ac", null },
            {"openapi_3rdapps", "804f6478000000ac", "third_app", "804f6478000000ac", null },
            {"openapi_3rdapps", "4730fc5d000000ac", "third_app", "4730fc5d000000ac", null },
            {"openapi_3rdapps", "4715a0df000000ac", "third_app", "4715a0df000000ac", null },
            {"openapi_3rdapps", "47162f66000000ac", "third_app", "47162f66000000ac", null },
            {"openapi_3rdapps", "4730fc9f000003ae", "third_app", "4730fc9f000003ae", null },
            {"openapi_3rdapps", "4730fc9f000004ae", "third_app", "4730fc9f000004ae", null },

            {"openapi_3rdapps", "47160c2b000000ac", "access_strategy_type", "47160c2b000000ac", null },
            {"openapi_3rdapps", "47165e8e000000ac", "access_strategy_type", "47165e8e000000ac", null },
            {"openapi_3rdapps", "47156aff000000ac", "access_strategy_type", "47156aff000000ac", null },
            {"openapi_3rdapps", "80513207000000ac", "access_strategy_type", "80513207000000ac", null },
            {"openapi_3rdapps", "4715e1f1000000ac", "access_strategy_type", "4715e1f1000000ac", null },
            {"openapi_3rdapps", "47150e89000000ac", "access_strategy_type", "47150e89000000ac", null },
            {"openapi_3rdapps", "804f6478000000ac", "access_strategy_type", "804f6478000000ac", null },
            {"openapi_3rdapps", "4730fc5d000000ac", "access_strategy_type", "4730fc5d000000ac", null },
            {"openapi_3rdapps", "4715a0df000000ac", "access_strategy_type", "4715a0df000000ac", null },
            {"openapi_3rdapps", "47162f66000000ac", "access_strategy_type", "47162f66000000ac", null },
            {"openapi_3rdapps", "4730fc9f000003ae", "access_strategy_type", "4730fc9f000003ae", null },
            {"openapi_3rdapps", "4730fc9f000004ae", "access_strategy_type", "4730fc9f000004ae", null }

    });

    /**
     * 执行升级，发生异常时记录日志并抛出异常
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        // Resource strings for this step are loaded under the BASE system type from ResSystemType,
        // not under the permission service's resource group.
        String SYSTEM_TYPE = ResSystemType.BASE.getType();
        UpgradeResult result = new UpgradeResult();
        // The result level is "warning" for both success and soft failure.
        result.setEl("warning");

        try {
            result.setLog(
                    ResManager.loadKDString("【追加 新增第三方应用权限项-升级程序】升级开始",
                            "ThirdAppAssignPermItemUpgradeService_0", SYSTEM_TYPE));
            // The helper fills this builder with progress and error text while it applies the
            // mapping table.
            StringBuilder pProcessInfo = new StringBuilder();

            // 执行升级主体逻辑
            PermResult upgradeResult =
                    PermissionServiceHelper.appendPermItemAuthUpgrade(
                            oldEntPerItem2NewMapList,
                            pProcessInfo);

            // Only PermResult.isOk() decides success; the builder text is consulted only on
            // failure.
            if(upgradeResult.isOk()){
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                // The builder text goes only into the error info, and the log gets the fixed
                // completion message instead.
                result.setErrorInfo(pProcessInfo.toString());
            }

            // The completion message is written whether or not the helper reported success.
            result.setLog(
                    ResManager.loadKDString("【追加 新增第三方应用权限项-升级程序】升级执行完毕",
                            "ThirdAppAssignPermItemUpgradeService_1", SYSTEM_TYPE));

            return result;
        }catch (Exception e){
            // These fields are set on a result that is never returned, because the catch block
            // always throws.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString(
                            "【追加 新增第三方应用权限项-升级程序】升级执行异常",
                            "ThirdAppAssignPermItemUpgradeService_2", SYSTEM_TYPE);
            logger.error(errorInfo, e);
            // The thrown message is the localized error text followed by the text
            // printMyStatckTrace builds from the exception. The failure therefore reaches the
            // caller as an exception, not as an UpgradeResult.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
    }
}
