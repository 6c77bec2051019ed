/*
 * Switches the permission module between legacy admin mode and the newer admin-group mode, and
 * upgrades legacy admins into admin groups. afterCreateNewData loads the stored fenable flag into
 * the enable_admin checkbox. Turning the checkbox on needs confirmation before confirmCallBack
 * writes it. Turning it off writes immediately, but only if t_perm_admingroup already has rows;
 * otherwise the box is switched back on. btn_update works only while legacy mode is on: it
 * confirms, runs UpgradeAdminUtil.upgrade and reports the result. preOpenForm lets only super
 * users or admins open the form, unless a special-user parameter bypasses the check.
 */
package kd.bos.permission.formplugin.plugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EventObject;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.UpgradeAdminUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class OldAdminEnablePlugin extends AbstractBasePlugIn {
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    public static final String OLDADMIN_ENABLE_ENTTYPE = "perm_oldadminenable";
    private static final String PROP_ENABLE_ADMIN = "enable_admin";
    private static final String BTN_UPDATE = "btn_update";
    /**
     * The value "user_old" is the callback id of the confirmation shown when legacy mode is
     * switched on.
     */
    private static final String USE_OLD = "user_old";

    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btn_update"});
    }

    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        // The callback id tells the upgrade confirmation apart from the enable confirmation. Any
        // other id or result falls through to the else branch.
        if ("btn_update".equals(callBackId) && result.equals(MessageBoxResult.Yes)) {
            StringBuilder processInfo = new StringBuilder();
            boolean upgrade = false;

            try {
                // If upgrade throws, the flag is still false, so the exception message is reported
                // as a failure.
                upgrade = UpgradeAdminUtil.upgrade(0, processInfo, 2);
                this.showUpdateResult(upgrade, processInfo);
            } catch (Exception e) {
                processInfo.append(e.getMessage());
                this.showUpdateResult(upgrade, processInfo);
            }
        } else {
            String enableInfo;
            if ("user_old".equals(callBackId) && result.equals(MessageBoxResult.Yes)) {
                // Confirmed enabling writes fenable '1', clears the caches, shows a notice for
                // 20000 ms and records an operation log.
                this.updateEnableDbStatus(Boolean.TRUE);
                this.clearCache();
                enableInfo = ResManager.loadKDString("启用“旧版管理员”。", "OldAdminEnablePlugin_0", "bos-permission-formplugin", new Object[0]);
                this.getView().showSuccessNotification(enableInfo, 20000);
                String saveOpName = ResManager.loadKDString("保存", "OldAdminEnablePlugin_1", "bos-permission-formplugin", new Object[0]);
                PermFormCommonUtil.addLog(saveOpName, enableInfo, "perm_oldadminenable");
            } else if ("user_old".equals(callBackId) && result.equals(MessageBoxResult.Cancel)) {
                // Cancelling puts the checkbox back to off inside beginInit/endInit. This is the
                // same pattern this class uses wherever it sets the checkbox in code rather than
                // from a user edit.
                this.getModel().beginInit();
                this.getModel().setValue("enable_admin", Boolean.FALSE);
                this.getModel().endInit();
                this.getView().updateView("enable_admin");
            }

        }
    }

    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control)evt.getSource();
        String key = ctrl.getKey();
        if ("btn_update".equals(key)) {
            Boolean enableOldAdmin = (Boolean)this.getView().getModel().getValue("enable_admin");
            // The upgrade runs only while the checkbox shows legacy mode as enabled; otherwise a
            // message asks the user to switch to legacy first.
            if (!enableOldAdmin) {
                this.getView().showMessage(ResManager.loadKDString("当前正在启用新管理员，不允许进行升级。如需升级，请先切换至旧管理员。", "OldAdminEnablePlugin_2", "bos-permission-formplugin", new Object[0]));
                return;
            }

            this.getView().showConfirm(ResManager.loadKDString("即将把“旧管理员”转化为新“管理员分组”，您确定继续吗？", "OldAdminEnablePlugin_3", "bos-permission-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btn_update"));
        }

    }

    /**
     * On success the processInfo text is appended after " : " when it is non-empty. On failure it
     * is appended directly after the failure message.
     */
    private void showUpdateResult(boolean upgrade, StringBuilder processInfo) {
        String processInfoStr = processInfo.toString();
        if (upgrade) {
            if (StringUtils.isNotEmpty(processInfoStr)) {
                processInfoStr = " : " + processInfoStr;
            }

            this.getView().showSuccessNotification(ResManager.loadKDString("升级成功。", "OldAdminEnablePlugin_4", "bos-permission-formplugin", new Object[0]) + processInfoStr, 20000);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("升级失败。", "OldAdminEnablePlugin_5", "bos-permission-formplugin", new Object[0]) + processInfoStr);
        }

        this.updateChkBox_enableAdmin(upgrade);
    }

    private void updateChkBox_enableAdmin(boolean upgradeStatus) {
        if (upgradeStatus) {
            this.getModel().beginInit();
            // After a successful upgrade the checkbox is set to false (the negation of true). The
            // model and view change, but fenable is not written here.
            this.getModel().setValue("enable_admin", !upgradeStatus);
            this.getModel().endInit();
            this.getView().updateView("enable_admin");
        }

    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The first change's new value is read as a Boolean; enable_admin is the only property
        // this handler reacts to.
        Boolean newValue = (Boolean)e.getChangeSet()[0].getNewValue();
        // A non-empty "skip" entry in the page cache consumes one event and is then removed. The
        // revert path below sets this flag.
        String skip = (String)this.getPageCache().get("skip");
        String saveOpName;
        if (StringUtils.isNotEmpty(skip)) {
            this.getPageCache().remove("skip");
        } else {
            saveOpName = ResManager.loadKDString("保存", "OldAdminEnablePlugin_1", "bos-permission-formplugin", new Object[0]);
            if (newValue) {
                this.getView().showConfirm(ResManager.loadKDString("启用旧管理员，在新版管理员模式中数据的变动无法同步到旧版管理员模式中，您确定继续吗？", "OldAdminEnablePlugin_6", "bos-permission-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("user_old"));
            } else {
                // Switching to the new mode needs at least one admin group. The handler returns
                // true as soon as a counted value above 0 is read.
                String sql = " SELECT count(*) num  FROM t_perm_admingroup ";
                boolean canUserNewAdmin = (Boolean)DB.query(DBRoute.basedata, sql, new ResultSetHandler<Boolean>() {
                    public Boolean handle(ResultSet rs) throws SQLException {
                        while(rs.next()) {
                            long num = rs.getLong("num");
                            if (num > 0L) {
                                return true;
                            }
                        }

                        return false;
                    }
                });
                if (canUserNewAdmin) {
                    this.updateEnableDbStatus(newValue);
                    this.clearCache();
                    String disableInfo = ResManager.loadKDString("禁用“旧版管理员”，启用“新版管理员”，成功。", "OldAdminEnablePlugin_7", "bos-permission-formplugin", new Object[0]);
                    this.getView().showSuccessNotification(disableInfo, 20000);
                    PermFormCommonUtil.addLog(saveOpName, disableInfo, "perm_oldadminenable");
                } else {
                    this.getView().showMessage(ResManager.loadKDString("“新版管理员”尚未初始化，不能启用。", "OldAdminEnablePlugin_8", "bos-permission-formplugin", new Object[0]));
                    // The skip flag is set before the checkbox is restored to true, and removed
                    // right after. This keeps the restore from re-entering this handler as a new
                    // user change.
                    this.getPageCache().put("skip", "true");
                    this.getModel().beginInit();
                    this.getModel().setValue("enable_admin", true);
                    this.getModel().endInit();
                    this.getPageCache().remove("skip");
                    this.getView().updateView("enable_admin");
                }
            }

            // Clearing the changed flag keeps a checkbox toggle from counting as an unsaved edit
            // of the form.
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Updates the single settings row whose fid comes from UpgradeAdminUtil.loadFromDB. It stamps
     * the modify time and the current user as modifier, and stores fenable as '1' or '0'.
     */
    private void updateEnableDbStatus(Boolean newValue) {
        Map<String, Object> enableMap = UpgradeAdminUtil.loadFromDB();
        StringBuilder sql = new StringBuilder("update t_perm_oldadminenable set fmodifytime = now(), ");
        sql.append("fmodifierid=").append(Long.valueOf(RequestContext.get().getUserId())).append(", ");
        sql.append("fenable = ").append(newValue ? "'1'" : "'0'");
        sql.append(" where fid= ").append(enableMap.get("fid"));
        DB.execute(DBRoute.basedata, sql.toString());
    }

    private void clearCache() {
        // Both the general permission caches and the cached legacy-enabled flag are dropped, so
        // the new mode takes effect on the next lookup.
        CacheMrg.clearAllCache();
        CacheMrg.clearHasEnableOldAdmin();
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> enableMap = UpgradeAdminUtil.loadFromDB();
        String fenable = (String)enableMap.get("fenable");
        // A null or empty value, or "0", means disabled. Any other stored value means legacy mode
        // is enabled.
        boolean enableOldDataRule = !StringUtils.isEmpty(fenable) && !"0".equals(fenable);
        this.getModel().beginInit();
        this.getModel().setValue("enable_admin", enableOldDataRule);
        this.getModel().endInit();
        this.getView().updateView();
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
        // Checks run in a fixed order. A special-user parameter of "true" opens the form with no
        // checks. Next, a non-empty unableInfo parameter cancels the open with that text as the
        // message. Finally, the user must be a super user or an admin.
        String showFormSpecial = (String)e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        if ("true".equals(showFormSpecial)) {
            return;
        }

        String unableShowInfo = (String)e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        }

        Long userId = Long.valueOf(RequestContext.get().getUserId());
        if (!PermissionServiceHelper.isSuperUser(userId) && !PermissionServiceHelper.isAdminUser(userId.longValue())) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是全功能用户，也不是管理员，不能使用此功能", "OldAdminEnablePlugin_9", "bos-permission-formplugin", new Object[0]));
            return;
        }
    }
}
