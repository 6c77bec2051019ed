/*
 * Runs the same grant-upgrade flow as the unnumbered service over its own smaller static table.
 * The single method passes the rows to AppendPermByAppEntNumMapAuthorizeUtil.upgrade, maps the
 * returned PermResult onto an UpgradeResult, and on any exception logs it and rethrows as
 * KDBizException.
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
 * 数据库补丁升级脚本-分区10
 *
 */
public class AppendPermByAppEntNumMapAuthorizeUpgradeService10 extends PermUpgradeService implements IUpgradeService {
    private static Log logger = LogFactory.getLog(AppendPermByAppEntNumMapAuthorizeUpgradeService10.class);
    /**
     * Five three-string rows in the same id, name, id layout as the other tables, each annotated
     * with its Chinese label. The last element is a zero-length array, which is passed to the util
     * with the rest. Arrays.asList makes the list fixed-size.
     */
    private static List<Object[]> appIdEntNumMapObjList = Arrays.asList(new Object[][]{
            {"18XSXYEL8//U", "bos_smc_onlineuser_new", "ZCD0/KV4F1A"} // 在线用户
            ,{"18XSXYEL8//U", "sec_ipcontrol", "0XWTKVOQW+ML"} // IP访问控制
            ,{"18XSXYEL8//U", "bd_ksql_query_function", "0XWTKVOQW+ML"} // ksql查询
            ,{"18XSXYEL8//U", "bos_datalock", "ZCD0/KV4F1A"} // 数据锁

            // 自定义页面
            , {"18XSXYEL8//U", "bos_portal_setlayout", "3CB4=UTSOT52"},

            {},
    });

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Resource project for the three messages, whose keys use this class's own prefix with _0,
        // _1 and _2.
        final String SYSTEM_TYPE = "bos-mservice-permission";
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");// 结果在后台显示为黄色
        try {
            result.setLog(ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级开始",
                    "AppendPermByAppEntNumMapAuthorizeUpgradeService10_0", SYSTEM_TYPE));
            StringBuilder pProcessInfo = new StringBuilder();
            // One call covers every row; the buffer collects details the util reports.
            PermResult upgradeResult  = AppendPermByAppEntNumMapAuthorizeUtil.upgrade(appIdEntNumMapObjList, pProcessInfo);
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                // Only reached when isOk is false, and then the result carries the util's
                // collected text.
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog(ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级执行完毕",
                    "AppendPermByAppEntNumMapAuthorizeUpgradeService10_1", SYSTEM_TYPE));
            return result;
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级执行异常",
                    "AppendPermByAppEntNumMapAuthorizeUpgradeService10_2", SYSTEM_TYPE);
            logger.error(errorInfo, e);
            // The result built above is dropped here, because the caller receives this exception
            // with the inherited stack-trace text appended.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
    }
}
