/*
 * Static helpers that build log description texts from form and app metadata. They fall back to
 * the raw number or id when no name is found. The private constructor prevents instances.
 */
package kd.bos.permission.log.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.util.StringUtils;

/**
 * 权限日志的描述文字
 */
public class ConstantsHelper {

    private ConstantsHelper() {
    }

    /**
     * 角色分配用户类日志的来源：发起分配的表单名称，取不到时用表单编码
     */
    public static String getCommonRoleAssignorguserBusifrom(String formNum) {
        // An empty formNum skips the metadata lookup entirely.
        MainEntityType type = StringUtils.isEmpty(formNum) ? null : EntityMetadataCache.getDataEntityType(formNum);
        // A missing type or display name returns formNum as it is, so a null or empty input comes
        // back unchanged.
        return type == null || type.getDisplayName() == null ? formNum : type.getDisplayName().getLocaleValue();
    }

    /**
     * 操作规则日志的影响说明：业务类型名称及所在应用
     */
    public static String getOprAffectUserDesc(String appId, PermLogBusiType permLogBusiType) {
        // A null business type leaves the first placeholder empty.
        String busiTypeDesc = permLogBusiType == null ? "" : permLogBusiType.getBusiTypeDesc();
        AppInfo appInfo = StringUtils.isEmpty(appId) ? null : AppMetadataCache.getAppInfo(appId);
        // When no app info exists for appId, the id itself is shown; for example, unknown appId
        // "A9" yields "…影响应用“A9”…".
        String appName = appInfo == null ? appId : appInfo.getName().getLocaleValue();
        // The template is loaded from resource bos-permission-log under key ConstantsHelper_0.
        // %1$s is the business type text and %2$s is the app name.
        return String.format(ResManager.loadKDString("%1$s：影响应用“%2$s”下相关用户的操作权限", "ConstantsHelper_0",
                "bos-permission-log"), busiTypeDesc, appName);
    }
}
