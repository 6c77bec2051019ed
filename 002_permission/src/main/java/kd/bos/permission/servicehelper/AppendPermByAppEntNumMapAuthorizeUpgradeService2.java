/*
 * Applies a short static table of grant rows through AppendPermByAppEntNumMapAuthorizeUtil.upgrade
 * when the framework calls afterExecuteSqlWithResult. A PermResult that is ok marks the returned
 * UpgradeResult successful. Otherwise the result fails with the util's buffered text, and
 * exceptions are logged and rethrown as KDBizException.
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
 * 数据库补丁升级脚本-分区2
 *
 */
public class AppendPermByAppEntNumMapAuthorizeUpgradeService2 extends PermUpgradeService implements IUpgradeService {
    private static Log logger = LogFactory.getLog(AppendPermByAppEntNumMapAuthorizeUpgradeService2.class);

    /**
     * Five three-string rows in the same id, name, id layout as the other services. The
     * alluserappblacklist row is identical to one in the unnumbered service's table, so running
     * both services sends it twice. Arrays.asList fixes the list size.
     */
    private static List<Object[]> appIdEntNumMapObjList = Arrays.asList(new Object[][]{
            {"18XR3MJ0W0ET", "ca_schemes", "0XWTKVOQW+ML"}
            , {"18XSXYEL8//U", "bd_signmessagelog", "0XWTKVOQW+ML"}
            , {"83bfebc8000037ac", "alluserappblacklist", "18XR3MJ0W0ET"}
            , {"18XSXYEL8//U", "bos_attachment_oplog", "ZCD0/KV4F1A"}
            , {"18XR3MJ0W0ET", "bos_watermark", "0XWTKVOQW+ML"}// 水印

    });

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Resource project for the messages, keyed with this class's _0, _1 and _2 suffixes.
        final String SYSTEM_TYPE = "bos-mservice-permission";
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");// 结果在后台显示为黄色
        try {
            result.setLog(ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级开始",
                    "AppendPermByAppEntNumMapAuthorizeUpgradeService2_0", SYSTEM_TYPE));
            StringBuilder pProcessInfo = new StringBuilder();
            // Passes all five rows at once, with a fresh buffer for this call.
            PermResult upgradeResult  = AppendPermByAppEntNumMapAuthorizeUtil.upgrade(appIdEntNumMapObjList, pProcessInfo);
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                // The error info is the util's text, empty if it recorded none.
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog(ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级执行完毕",
                    "AppendPermByAppEntNumMapAuthorizeUpgradeService2_1", SYSTEM_TYPE));
            return result;
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级执行异常",
                    "AppendPermByAppEntNumMapAuthorizeUpgradeService2_2", SYSTEM_TYPE);
            logger.error(errorInfo, e);
            // Throwing discards the local result; the message is the localized text plus the
            // inherited printMyStatckTrace output.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
    }
}
