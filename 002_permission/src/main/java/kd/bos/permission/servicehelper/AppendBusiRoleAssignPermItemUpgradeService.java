/*
 * An upgrade hook that runs after SQL execution and adds a permission item, through
 * PermissionServiceHelper.appendPermItemAuthUpgrade, to the grant of an existing business-role
 * permission item. The static table describes which entity and permission item are matched and
 * what is appended. A PermResult that is not OK is reported with the helper's process log. An
 * exception is logged and rethrown with the stack trace text from PermUpgradeService.
 */
package kd.bos.permission.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 业务角色分配权限项追加权限
 */
public class AppendBusiRoleAssignPermItemUpgradeService extends PermUpgradeService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(AppendBusiRoleAssignPermItemUpgradeService.class);

    /**
     * 待赋权的 权限类型 与 实体权限项 行权策略映射关系
     */
    private static List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
            new Object[][] {
                    // row-1 业务角色(perm_busirole)-分配(4715a0df000000ac)-授权：3 安全管理员
                    new Object[] {
                            "perm_busirole","4715a0df000000ac",
                            "perm_busirole","80513208000000ac",
                            new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}
                    },
                    new Object[] {}
            }
    );


    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        String SYSTEM_TYPE = "bos-mservice-permission";
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            // 开始执行
            result.setLog(ResManager.loadKDString("【追加“业务角色”的“分配”权限项-升级程序】升级开始",
                    "AppendBusiRoleAssignPermItemUpgradeService_0", SYSTEM_TYPE));
            // 执行代码
            StringBuilder pProcessInfo = new StringBuilder();
            // The helper receives the whole row list and appends its progress or failure text to
            // pProcessInfo.
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(
                    oldEntPerItem2NewMapList, pProcessInfo);
            // isOk decides success. The process log is copied to errorInfo only on failure.
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            // 执行完毕
            result.setLog(ResManager.loadKDString("【追加“业务角色”的“分配”权限项-升级程序】升级执行完毕",
                    "AppendBusiRoleAssignPermItemUpgradeService_1", SYSTEM_TYPE));
            return result;
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("【追加“业务角色”的“分配”权限项-升级程序】升级执行异常",
                    "AppendBusiRoleAssignPermItemUpgradeService_2", SYSTEM_TYPE);
            logger.error(errorInfo, e);
            // The thrown message is the localized error text followed by whatever
            // printMyStatckTrace, inherited from PermUpgradeService, builds from the exception.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
    }
}
