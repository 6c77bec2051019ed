/*
 * Runs one permission upgrade step over a fixed table of eight three-string rows by calling
 * AppendPermByAppEntNumMapAuthorizeUtil.upgrade with it and an empty StringBuilder. The utility
 * writes progress into the builder and returns a PermResult; isOk becomes the UpgradeResult's
 * success flag, and only on failure is the builder's text copied into the error info. Exceptions
 * are logged and rethrown as KDBizException with the stack text appended, so the caller receives
 * either the filled result or that exception.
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

public class AppendPermByAppEntNumMapAuthorizeUpgradeService6 extends PermUpgradeService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(AppendPermByAppEntNumMapAuthorizeUpgradeService6.class);
    /**
     * Eight rows, all with the same first and third strings and a different middle string, so the
     * utility gets one list of size 8 in this order. Arrays.asList makes it fixed-size; the static
     * list is shared by every call.
     */
    private static List<Object[]> appIdEntNumMapObjList = Arrays.asList(
            new Object[][] { { "0XYZBJ/SSY78", "bastax_taxorgan", "0efa1992000000ac" },
                    { "0XYZBJ/SSY78", "bastax_taxarea", "0efa1992000000ac" },
                    { "0XYZBJ/SSY78", "bastax_taxproject", "0efa1992000000ac" },
                    { "0XYZBJ/SSY78", "bastax_taxorg", "0efa1992000000ac" },
                    { "0XYZBJ/SSY78", "tctb_org_view_main", "0efa1992000000ac" },
                    { "0XYZBJ/SSY78", "bastax_hscode", "0efa1992000000ac" },
                    { "0XYZBJ/SSY78", "bastax_supervision", "0efa1992000000ac" },
                    { "0XYZBJ/SSY78", "bastax_biztypecode", "0efa1992000000ac" } });

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        String SYSTEM_TYPE = "bos-mservice-permission";
        UpgradeResult result = new UpgradeResult();
        // Set before any work so the level is on the result whichever way the utility reports.
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级开始",
                    "AppendPermByAppEntNumMapAuthorizeUpgradeService6_0", SYSTEM_TYPE, new Object[0]));
            // The utility owns the writes to this builder; the method reads it back only on the
            // failure branch.
            StringBuilder pProcessInfo = new StringBuilder();
            PermResult upgradeResult = AppendPermByAppEntNumMapAuthorizeUtil.upgrade(appIdEntNumMapObjList,
                    pProcessInfo);
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            }
            else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            // Overwrites the start message once the branch has run, so a failed upgrade still ends
            // with the completion text.
            result.setLog(ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级执行完毕",
                    "AppendPermByAppEntNumMapAuthorizeUpgradeService6_1", SYSTEM_TYPE, new Object[0]));
            return result;
        } catch (Exception e) {
            // The result is filled in here but not returned, because the method ends by throwing.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级执行异常",
                    "AppendPermByAppEntNumMapAuthorizeUpgradeService6_2", SYSTEM_TYPE, new Object[0]);
            logger.error(errorInfo, e);
            // Appends the text printMyStatckTrace builds from e to the localized message, so the
            // stack details stay inside the thrown exception.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
    }

}
