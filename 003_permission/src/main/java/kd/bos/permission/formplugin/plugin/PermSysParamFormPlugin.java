/*
 * Handles the permission system parameter form, mainly the "sysauthority" switch and the
 * "enablepermlog" switch. A new form may have sysauthority forced to true. A non-admin user's
 * change to either switch is reverted. Turning sysauthority off asks for confirmation, and a Yes
 * answer leaves a flag in the page cache. Around the "donothing" operation, beforeDoOperation
 * stores the pre-save value, and afterDoOperation runs the cleanup only when the flag is set, the
 * save succeeded and the new value is false. It then always drops the flag and logs any on/off
 * change.
 */
package kd.bos.permission.formplugin.plugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SysAuthorityUpgradeUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.portal.InitailVersionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @see 功能说明：权限参数管理表单插件
 */
public class PermSysParamFormPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(PermSysParamFormPlugin.class);
    private static final String PROP_ENABLE_PERMLOG = "enablepermlog";
    private static final String PROP_SYS_AUTHORITY = "sysauthority";
    /**
     * Operation key that both beforeDoOperation and afterDoOperation treat as the save of this
     * form.
     */
    private static final String OPKEY_SAVE = "donothing";
    /**
     * Page-cache key that holds "true" only after the user answers Yes to the turn-off
     * confirmation; afterDoOperation removes it after every save.
     */
    private static final String PGCACHEKEY_NEEDCLEAR = "needClearNormalSysAuthority";
    /**
     * Callback id that ties the confirmation shown in propertyChanged to its handling in
     * confirmCallBack.
     */
    private static final String CLEAR_NORMAL_SYS_AUTHORITY = "clear_normal_sys_authority";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // mark 数据初始化的时候，查询是否是V6的旧用户并且从来没操作过权限设置，那数据库里就保存是默认值true。把本地值也设置为true。
        if (ifV6OldTenantAndNoSysAuthConfig()) {
            // Runs only when the helper reports no stored sysauthority value, so the form shows
            // true instead of the model default.
            this.getModel().setValue(PROP_SYS_AUTHORITY, true);
        }
    }

    /**
     * 查询是否是V6的旧用户并且从来没操作过权限设置
     */
    private boolean ifV6OldTenantAndNoSysAuthConfig() {
        // 1.判断是否是V6以及旧租户
        boolean initVersion6 = InitailVersionServiceHelper.isInitailVersion(6);
        // A true result from isInitailVersion(6) ends the check with false, so the default is
        // forced only when that call returns false.
        if (initVersion6) {
            return false;
        }
        // Reads the stored JSON of the parameter rows that belong to form bos_base_parameter in
        // the given app, limited to one org by the bound parameter.
        String querySql = "select fdata from t_bas_sysparameter "
            + " where fparamid in(select fid from t_bas_sysparaconsole tbs where fformid = 'bos_base_parameter' and fappid = '83bfebc8000037ac') "
            + "and forgid = ? ";
        long rootOrgId = ParameterOrgUtils.getParamRootOrgId();
        // The handler looks only at the first row and returns an empty string when there is none,
        // which the empty check below treats as "never set".
        String qryResult = DB.query(DBRoute.base, querySql, new Object[] {rootOrgId}, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws SQLException {
                String dataJson = "";
                if (rs.next()) {
                    dataJson = rs.getString("fdata");
                }
                return dataJson;
            }
        });
        // 2.判断是否从未设置过该参数
        if (StringUtils.isEmpty(qryResult)) {
            return true;
        }
        // The JSON counts as set only if it has a non-null sysauthority entry; for example
        // {"enablepermlog":true} returns true here, and {"sysauthority":false} returns false.
        Map<String, Object> dataMap = SerializationUtils.fromJsonString(qryResult, Map.class);
        Object sysAuthObj = dataMap.get(PROP_SYS_AUTHORITY);
        if (sysAuthObj == null) {
            return true;
        }
        return false;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // mark 切不给普管有权限的用户操作
        if (propName.equals(PROP_ENABLE_PERMLOG)) {
            // The same admin check guards both switches; a non-admin's edit is put back to the
            // value PermCommonUtil returns and refreshed on the page, then a message explains why.
            boolean adminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId(),
                "10");
            // 如果不有管理员权限，则改回原来值。
            if (!adminUser) {
                this.getModel().beginInit();
                this.getModel().setValue(PROP_ENABLE_PERMLOG, PermCommonUtil.isEnablePermLog());
                this.getModel().endInit();
                this.getView().updateView(PROP_ENABLE_PERMLOG);
                this.getView().showMessage(ResManager.loadKDString("您无权操作该参数。", "PermSysParamFormPlugin_0",
                    "bos-permission-formplugin", new Object[0]));
            }
        } else if (propName.equals(PROP_SYS_AUTHORITY)) {
            // mark 切不给普管有权限的用户操作
            boolean adminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId(),
                "10");
            // 如果不有管理员权限，则改回原来值。
            if (!adminUser) {
                this.getModel().beginInit();
                this.getModel().setValue(PROP_SYS_AUTHORITY, PermCommonUtil.isEnableSysAuthority());
                this.getModel().endInit();
                this.getView().updateView(PROP_SYS_AUTHORITY);
                this.getView().showMessage(ResManager.loadKDString("您无权操作该参数。", "PermSysParamFormPlugin_0",
                    "bos-permission-formplugin", new Object[0]));
                // Stops here so that a non-admin whose change was reverted never sees the turn-off
                // confirmation.
                return;
            }
            // mark 将可对系统服务和基础服务授权参数改为n后，会清理所有通过非管理员方式授予的系统服务云和基础服务云权限
            boolean newValue = (boolean)e.getChangeSet()[0].getNewValue();
            if (!newValue) {
                ConfirmCallBackListener confirmCallBacks =
                    new ConfirmCallBackListener(CLEAR_NORMAL_SYS_AUTHORITY, this);
                Map<Integer, String> btnNameMaps = new HashMap<>();
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                    ResManager.loadKDString("取消", "PermSysParamFormPlugin_1", "bos-permission-formplugin", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("确定", "PermSysParamFormPlugin_2", "bos-permission-formplugin", new Object[0]));
                MessageBoxOptions options = MessageBoxOptions.OKCancel;
                String msg = ResManager.loadKDString(
                    "关闭“可对“系统服务云”和“基础服务云”授权”参数，将在参数保存后，自动删除所有通过非管理员方式授予的“系统服务云”和“基础服务云”权限，请谨慎确认。",
                    "PermSysParamFormPlugin_3", "bos-permission-formplugin", new Object[0]);
                // The user's answer comes back through confirmCallBack under the
                // CLEAR_NORMAL_SYS_AUTHORITY id.
                getView().showConfirm(msg, getModel().getChangeDesc(), options, ConfirmTypes.Save, confirmCallBacks,
                    btnNameMaps);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        if (CLEAR_NORMAL_SYS_AUTHORITY.equals(callBackId)) {
            // Yes only records the intent; the cleanup itself waits until afterDoOperation sees a
            // successful save. Any other answer puts the field back to the value PermCommonUtil
            // returns.
            if (event.getResult() == MessageBoxResult.Yes) {
                getPageCache().put(PGCACHEKEY_NEEDCLEAR, "true");
            } else {
                this.getModel().beginInit();
                this.getModel().setValue(PROP_SYS_AUTHORITY, PermCommonUtil.isEnableSysAuthority());
                this.getModel().endInit();
                this.getView().updateView(PROP_SYS_AUTHORITY);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Operations whose source is not a FormOperate have no key to compare, so they are
        // ignored.
        if (!(e.getSource() instanceof FormOperate)) {
            return;
        }
        String opKey = ((FormOperate)e.getSource()).getOperateKey();
        // The current value is stored as "true" or "false" under the property name, and
        // afterDoOperation compares it as a string with the saved model value.
        if (OPKEY_SAVE.equals(opKey)) {
            // 记录下保存之前值
            getPageCache().put(PROP_SYS_AUTHORITY, String.valueOf(PermCommonUtil.isEnableSysAuthority()));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        if (OPKEY_SAVE.equals(opKey)) {
            // Caches are cleared after every "donothing" operation, whether or not it succeeded.
            CacheMrg.clearAllCache();
            // 保存之前值
            String sysAuthOldValue = getPageCache().get(PROP_SYS_AUTHORITY);
            // 保存之后值
            String sysAuthNewValue = String.valueOf(this.getModel().getValue(PROP_SYS_AUTHORITY));
            boolean success = e.getOperationResult().isSuccess();
            String needClearFlag = getPageCache().get(PGCACHEKEY_NEEDCLEAR);
            // All three must hold. For example, turning the switch off, answering Yes and saving
            // successfully runs the cleanup. If the save fails, the flag is still removed below,
            // so the user must confirm again.
            if (success && "true".equals(needClearFlag) && "false".equals(sysAuthNewValue)) {
                try {
                    // mark 将可对系统服务和基础服务授权参数改为n后，会清理所有通过非管理员方式授予的系统服务云和基础服务云权限
                    SysAuthorityUpgradeUtil.notAllowSysAuthority(new StringBuilder());
                } catch (Exception exp) {
                    // If the cleanup throws, the error is logged and shown, and the field is put
                    // back to the value PermCommonUtil returns; sysAuthNewValue was read before
                    // this reset.
                    logger.error("PermSysParamFormPlugin clear sysauthority error", exp);
                    getView().showErrorNotification(ResManager.loadKDString("取消相关“系统服务云和基础服务云”授权失败，详情请查看日志。",
                        "PermSysParamFormPlugin_4", "bos-permission-formplugin", new Object[0]));
                    this.getModel().beginInit();
                    this.getModel().setValue(PROP_SYS_AUTHORITY, PermCommonUtil.isEnableSysAuthority());
                    this.getModel().endInit();
                    this.getView().updateView(PROP_SYS_AUTHORITY);
                }
            }
            // 清除缓存
            getPageCache().remove(PGCACHEKEY_NEEDCLEAR);
            // 保存参数成功，再记录下参数操作日志
            if ("true".equals(sysAuthOldValue) && "false".equals(sysAuthNewValue)) {
                String disableSysAuthOpName = ResManager.loadKDString("关闭参数", "PermSysParamFormPlugin_5",
                    "bos-permission-formplugin", new Object[0]);
                String disableSysAuthOpDesp = ResManager.loadKDString(
                    "关闭参数：可对“系统服务云”和“基础服务云”授权，并清理了非管理员授权中的系统应用权限（系统服务云全部权限和基础服务云的部分权限）",
                    "PermSysParamFormPlugin_6", "bos-permission-formplugin", new Object[0]);
                PermCommonUtil.addLog(disableSysAuthOpName, disableSysAuthOpDesp, "bos_base_parameter", null);
            } else if ("false".equals(sysAuthOldValue) && "true".equals(sysAuthNewValue)) {
                String enableSysAuthOpName = ResManager.loadKDString("开启参数", "PermSysParamFormPlugin_7",
                    "bos-permission-formplugin", new Object[0]);
                String enableSysAuthOpDesp = ResManager.loadKDString("开启参数：可对“系统服务云”和“基础服务云”授权",
                    "PermSysParamFormPlugin_8", "bos-permission-formplugin", new Object[0]);
                PermCommonUtil.addLog(enableSysAuthOpName, enableSysAuthOpDesp, "bos_base_parameter", null);
            }
        }
    }
}
