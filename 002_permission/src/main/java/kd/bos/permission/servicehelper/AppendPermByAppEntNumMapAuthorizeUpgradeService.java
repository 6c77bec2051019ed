/*
 * Grants permissions from a fixed static table of three-string rows. When the upgrade framework
 * calls afterExecuteSqlWithResult, the whole table goes to
 * AppendPermByAppEntNumMapAuthorizeUtil.upgrade together with a StringBuilder the util can write
 * progress text into. The util's PermResult decides the outcome: ok gives a successful
 * UpgradeResult, anything else a failed one carrying the collected text. An exception from any
 * step is logged and rethrown as KDBizException, so the caller gets the exception instead of a
 * result. The table is the only state and is shared by every call.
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
 * Extends PermUpgradeService, which supplies printMyStatckTrace, and implements IUpgradeService so
 * the framework can invoke its after-SQL hook. The numbered sibling services in this package run
 * the same flow over their own row tables.
 */
public class AppendPermByAppEntNumMapAuthorizeUpgradeService extends PermUpgradeService implements IUpgradeService {
    /**
     * Used only in the catch block, to record the failure together with its stack trace.
     */
    private static Log logger = LogFactory.getLog(AppendPermByAppEntNumMapAuthorizeUpgradeService.class);

    /**
     * Each row is an Object[] of three strings: a short id, a readable name such as perm_role, and
     * another short id. What they mean is fixed by the util that reads them. Arrays.asList gives a
     * fixed-size list backed by this array, so rows cannot be added or removed through it. Rows
     * are sent in this order. Some appear more than once, such as perm_multiadminctrl,
     * perm_encryptionscheme, perm_pswstrategy and perm_weakpsw; nothing in this class removes
     * repeats, so each copy reaches the util.
     */
    private static List<Object[]> appIdEntNumMapObjList = Arrays.asList(new Object[][]{
            //创建默认应用的默认权限点（用户和用户组、管理设置、安全中心、管理员设置）
            {"83bfebc8000037ac", "perm_useradmingroup", "0XWTKVOQW+ML"},
            {"83bfebc8000037ac", "perm_multiadminctrl", "0XWTKVOQW+ML"},
            {"83bfebc8000037ac", "bos_usergroup_user", "0XWTKVOQW+ML"},
            {"83bfebc8000037ac", "perm_superusercard", "0XWTKVOQW+ML"},
            {"83bfebc8000037ac", "perm_usergroupstandard", "0XWTKVOQW+ML"},
            {"83bfebc8000037ac", "bos_usrgrplist", "0XWTKVOQW+ML"},
            {"83bfebc8000037ac", "perm_role", "0XWTKVOQW+ML"},
            {"83bfebc8000037ac", "perm_busirole", "0XWTKVOQW+ML"},
            {"83bfebc8000037ac", "perm_operationruleassign", "0XWTKVOQW+ML"},
            {"83bfebc8000037ac", "perm_datarule", "0XWTKVOQW+ML"},
            {"83bfebc8000037ac", "perm_fieldscheme", "0XWTKVOQW+ML"},
            {"83bfebc8000037ac", "userspermreport", "0XWTKVOQW+ML"},
            {"83bfebc8000037ac", "perm_fieldperm_report", "0XWTKVOQW+ML"},
            {"83bfebc8000037ac", "perm_datarule_report", "0XWTKVOQW+ML"},
            {"83bfebc8000037ac", "role_perm_report", "0XWTKVOQW+ML"},
            {"83bfebc8000037ac", "bizrole_perm_report", "0XWTKVOQW+ML"},
            {"83bfebc8000037ac", "perm_pswstrategy", "0XWTKVOQW+ML"},
            {"83bfebc8000037ac", "perm_weakpsw", "0XWTKVOQW+ML"},
            {"83bfebc8000037ac", "perm_admintype", "0XWTKVOQW+ML"},
            {"83bfebc8000037ac", "perm_adminscheme", "0XWTKVOQW+ML"},
            {"83bfebc8000037ac", "perm_multiadminctrl", "0XWTKVOQW+ML"},
            {"83bfebc8000037ac", "lic_userlicensegroup", "0XWTKVOQW+ML"},
            {"83bfebc8000037ac", "lic_license", "0XWTKVOQW+ML"},

            {"29HN++5NJ7MJ", "perm_encryptionscheme", "0XWTKVOQW+ML"},

            {"18XSXYEL8//U", "sch_schedule", "0YEL4XM41U2M"},
            {"18XSXYEL8//U", "sch_job", "0YEL4XM41U2M"},
            {"18XSXYEL8//U", "sch_task", "0YEL4XM41U2M"},
            {"18XSXYEL8//U", "sch_errorjob", "0YEL4XM41U2M"},
            {"18XSXYEL8//U", "sch_dataexport", "0YEL4XM41U2M"},
            {"18XSXYEL8//U", "al_rule_setting", "ZCD0/KV4F1A"},
            {"18XSXYEL8//U", "bos_aduit_ZCD0/KV4F1A_new", "ZCD0/KV4F1A"},
            {"18XSXYEL8//U", "bos_carouselbase", "3CB4=UTSOT52"},

            {"18XR3MJ0W0ET", "bos_bizextcase", "3DQLY1IBX6WN"},
            {"18XR3MJ0W0ET", "bos_bizextplugin", "3DQLY1IBX6WN"},
            //个人隐私数据
            {"29HN++5NJ7MJ", "privacy_data_tags", "0XWTKVOQW+ML"},
            {"29HN++5NJ7MJ", "t_privacy_scheme_config", "0XWTKVOQW+ML"},
            {"29HN++5NJ7MJ", "t_privacy_task", "0XWTKVOQW+ML"},
            {"29HN++5NJ7MJ", "privacy_global_control", "0XWTKVOQW+ML"},
            {"29HN++5NJ7MJ", "perm_encryptionscheme", "0XWTKVOQW+ML"},
            {"29HN++5NJ7MJ", "privacy_blackfield_manage", "0XWTKVOQW+ML"},
            {"29HN++5NJ7MJ", "privacy_desen_rules", "0XWTKVOQW+ML"},

            {"18XSXYEL8//U","bos_ZCD0/KV4F1A_operation_web", "ZCD0/KV4F1A"},
            {"18XSXYEL8//U","bos_ZCD0/KV4F1A_operation", "ZCD0/KV4F1A"},
            {"18XSXYEL8//U","bos_ZCD0/KV4F1A_elasticsearch", "ZCD0/KV4F1A"},
            {"18XSXYEL8//U","bos_ZCD0/KV4F1A_admin_operation", "ZCD0/KV4F1A"},
            {"18XSXYEL8//U","bos_ZCD0/KV4F1A_admin_operation", "ZCD0/KV4F1A"},
            {"18XSXYEL8//U","bos_ZCD0/KV4F1A_admin_operation", "ZCD0/KV4F1A"},

            // 个人信息保护
            {"83bfebc8000037ac", "privacystatementtpl", "0XWTKVOQW+ML"},
            {"83bfebc8000037ac", "privacystatement", "0XWTKVOQW+ML"},
            {"83bfebc8000037ac", "userprivacystmt", "0XWTKVOQW+ML"},

            {"18XSXYEL8//U", "bos_proverbs", "3CB4=UTSOT52"},

            {"18XSXYEL8//U", "portal_scheme", "3CB4=UTSOT52"},

            {"18XR3MJ0W0ET", "cts_wxqyh", "0YOU37+ILDX8"},
            {"18XR3MJ0W0ET", "cts_wxgzh", "0YOU37+ILDX8"},
            {"18XR3MJ0W0ET", "cts_dingding", "0YOU37+ILDX8"},
            {"18XR3MJ0W0ET", "cts_fly_book", "0YOU37+ILDX8"},
            {"18XR3MJ0W0ET", "cts_welink", "0YOU37+ILDX8"},

            // 合同主题
            {"83bfebc8000037ac", "contractsubject", "0YOU37+ILDX8"},
            // 服务商认证
            {"83bfebc8000037ac", "companyauth", "0YOU37+ILDX8"},
            // 服务商电子印章
            {"83bfebc8000037ac", "bos_ec_sealtype", "0YOU37+ILDX8"},

            // 密码策略
            {"83bfebc8000037ac", "perm_pswstrategy", "0XWTKVOQW+ML"},
            {"83bfebc8000037ac", "perm_weakpsw", "0XWTKVOQW+ML"},

            // 黑名单
            {"83bfebc8000037ac", "alluserappblacklist", "18XR3MJ0W0ET"},
            {"83bfebc8000037ac", "msg_notice", "18XR3MJ0W0ET"},
            {"18XSXYEL8//U", "msg_notice", "18XR3MJ0W0ET"},

            // CBS 分片与归档配置
            {"18XR3MJ0W0ET", "bos_cbs_shard_config", "18XSXYEL8//U"},
            {"18XR3MJ0W0ET", "bos_cbs_shard_config_tpl", "18XSXYEL8//U"},
            {"18XR3MJ0W0ET", "bos_cbs_shard_metric", "18XSXYEL8//U"},
            {"18XR3MJ0W0ET", "bos_cbs_shard_ZCD0/KV4F1A", "18XSXYEL8//U"},
            {"18XR3MJ0W0ET", "bos_cbs_shard_translate", "18XSXYEL8//U"},
            {"18XR3MJ0W0ET", "bos_cbs_shard_0YEL4XM41U2Mersion", "18XSXYEL8//U"},
            {"18XR3MJ0W0ET", "bos_cbs_shard_statistic", "18XSXYEL8//U"},
            {"18XR3MJ0W0ET", "bos_cbs_qs_config", "18XSXYEL8//U"},
            {"18XR3MJ0W0ET", "bos_cbs_archi_database", "18XSXYEL8//U"},
            {"18XR3MJ0W0ET", "bos_cbs_archi_billset", "18XSXYEL8//U"},
            {"18XR3MJ0W0ET", "bos_cbs_archi_index", "18XSXYEL8//U"},
            {"18XR3MJ0W0ET", "bos_cbs_archi_cascade", "18XSXYEL8//U"},
            {"18XR3MJ0W0ET", "bos_cbs_archi_config", "18XSXYEL8//U"},
            {"18XR3MJ0W0ET", "bos_cbs_archi_schema", "18XSXYEL8//U"},
            {"18XR3MJ0W0ET", "bos_cbs_archi_clean", "18XSXYEL8//U"},
            {"18XR3MJ0W0ET", "bos_cbs_archi_schema_clr", "18XSXYEL8//U"},
            {"18XR3MJ0W0ET", "bos_cbs_archi_task", "18XSXYEL8//U"},
            {"18XR3MJ0W0ET", "bos_cbs_archi_entity", "18XSXYEL8//U"},
            {"18XR3MJ0W0ET", "bos_cbs_archi_cross_info", "18XSXYEL8//U"},
            {"18XR3MJ0W0ET", "bos_cbs_archi_ZCD0/KV4F1A", "18XSXYEL8//U"},

            // 分布式事务(DTX)
            {"18XR3MJ0W0ET", "bos_kdtx_scenes", "18XSXYEL8//U"},
            {"18XR3MJ0W0ET", "dtx_query_report", "18XSXYEL8//U"},
            {"18XR3MJ0W0ET", "dtx_ZCD0/KV4F1A_report", "18XSXYEL8//U"},
            {"18XR3MJ0W0ET", "dtx_compensate", "18XSXYEL8//U"},
            {"18XR3MJ0W0ET", "dtx_query_business", "18XSXYEL8//U"},
            {"18XR3MJ0W0ET", "kdtx_reporter", "18XSXYEL8//U"},
            {"18XR3MJ0W0ET", "dtx_compensate_strategy", "18XSXYEL8//U"},
            {"18XR3MJ0W0ET", "dtx_strategy_assign", "18XSXYEL8//U"},

            // cbs 基础数据同步配置
            {"18XR3MJ0W0ET", "cbs_bdsync_config", "18XSXYEL8//U"},

            // dts 表配置
            {"18XR3MJ0W0ET", "dts_tables_config", "18XSXYEL8//U"},

            {"18XSXYEL8//U", "bos_imagescan", "0YOU37+ILDX8"},
            {"18XSXYEL8//U", "bos_sscunitlist", "0YOU37+ILDX8"},
            {"18XSXYEL8//U", "bos_imagestrategy", "0YOU37+ILDX8"},
            {"18XSXYEL8//U", "bas_extenderp", "0YOU37+ILDX8"},
            {"18XSXYEL8//U", "bas_imageconfig", "0YOU37+ILDX8"},
            {"18XSXYEL8//U", "bas_imageremind", "0YOU37+ILDX8"},
            {"18XSXYEL8//U", "bas_externalsys", "0YOU37+ILDX8"},
    });

    /**
     * Builds one UpgradeResult and returns it on the normal path, whether the util reported
     * success or failure; only an exception leaves by throwing.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Resource project for every loadKDString call below. It is paired with keys that end in
        // _0, _1 and _2 and belong to this class alone.
        final String SYSTEM_TYPE = "bos-mservice-permission";
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");// 结果在后台显示为黄色
        try {
            // Start message, looked up by its resource key with the Chinese literal as the text
            // passed in.
            result.setLog(ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级开始",
                    "AppendPermByAppEntNumMapAuthorizeUpgradeService_0", SYSTEM_TYPE));
            // Buffer the util may fill with processing details; this method reads it only when the
            // util reports failure.
            StringBuilder pProcessInfo = new StringBuilder();
            // The whole table goes over in one call, so all per-row work, and any partial progress
            // before a failure, happens inside the util.
            PermResult upgradeResult  = AppendPermByAppEntNumMapAuthorizeUtil.upgrade(appIdEntNumMapObjList, pProcessInfo);
            // isOk alone decides success; on success the buffer text is not attached anywhere.
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                // The failure detail is whatever the util wrote into pProcessInfo, an empty string
                // if it wrote nothing.
                result.setErrorInfo(pProcessInfo.toString());
            }
            // Reached on both the success and failure branches, so a failed util run still returns
            // normally with the completion message.
            result.setLog(ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级执行完毕",
                    "AppendPermByAppEntNumMapAuthorizeUpgradeService_1", SYSTEM_TYPE));
            return result;
        } catch (Exception e) {
            // These values are set on a local result that is never returned, because this block
            // always ends by throwing.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级执行异常",
                    "AppendPermByAppEntNumMapAuthorizeUpgradeService_2", SYSTEM_TYPE);
            // Logs the localized message with the full exception before it is rethrown.
            logger.error(errorInfo, e);
            // Rethrowing makes the framework see an exception rather than a failed result. The
            // message is the localized text followed by the inherited printMyStatckTrace output
            // for e.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
    }
}
