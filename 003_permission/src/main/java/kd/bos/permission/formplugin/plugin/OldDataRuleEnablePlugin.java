/*
 * Manages a single stored switch that chooses between old and new data rules, and runs upgrades
 * that convert old data rules into new ones. Each of the three upgrade buttons opens a
 * confirmation whose callback id is the button key. confirmCallBack then routes on that id: mode 0
 * for the full upgrade and mode 1 for the two other buttons. After each upgrade it reports the
 * outcome and, on success, unticks the switch. The switch lives in one record with id 1, which
 * loadFromDB creates on first use. afterCreateNewData shows the stored value, and propertyChanged
 * writes each edit back, clears the permission cache and logs it. Opening is refused unless the
 * user is a super user or an admin user.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.Date;
import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.permission.cache.util.UpgradeDataRuleUtil;
import kd.bos.permission.formplugin.preOpenPermFormCheck;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @desc 权限管理工具，新旧数据规则管理
 */
public class OldDataRuleEnablePlugin extends AbstractBasePlugIn implements preOpenPermFormCheck {
    /**数据实体*/
    public static final String OLDDATARULE_ENABLE_ENTTYPE = "perm_olddataruleenable";
    /**系统类型*/
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    /**
     * Key used both for the checkbox on the form and for the matching property on the stored
     * record, so loading, saving and the post-upgrade reset all go through this one name.
     */
    private static final String PROP_ENABLE_OLDDATARULE = "enable_olddatarule";
    /**全新升级 */
    private static final String BTN_ALLNEWUPDATE = "btn_allnewupdate";
    /**差量升级 */
    private static final String BTN_PARTUPDATE = "btn_partupdate";
    /**更新 */
    private static final String BTN_UPDATE = "btn_update";


    /**
     * Only these three buttons are wired to click; any other control key reaching click falls
     * through every branch and does nothing.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_ALLNEWUPDATE ,BTN_PARTUPDATE,BTN_UPDATE});
    }

    /**
     * Runs when a confirmation opened by click is closed; the callback id is the key of the button
     * that opened it, and the upgrade runs only when the result equals Yes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // 获取用户点击的选项
        final MessageBoxResult result = evt.getResult();
        if (BTN_ALLNEWUPDATE.equals(callBackId) && result.equals(MessageBoxResult.Yes)) {
            // 全新升级
            StringBuilder processInfo = new StringBuilder();
            // Starts as false so that, if upgrade throws, the failure branch of showUpdateResult
            // is used and the exception message is appended to whatever progress text was already
            // collected.
            boolean upgrade = false;
            try {
                upgrade = UpgradeDataRuleUtil.upgrade(0, processInfo);
                showUpdateResult(upgrade, processInfo);
            } catch (Exception e) {
                showUpdateResult(upgrade, processInfo.append(e.getMessage()));
            }
        } else if ((BTN_PARTUPDATE.equals(callBackId) || BTN_UPDATE.equals(callBackId)) && result.equals(MessageBoxResult.Yes)) {
            // 差量升级
            StringBuilder processInfo = new StringBuilder();
            boolean upgrade = false;
            try {
                upgrade = UpgradeDataRuleUtil.upgrade(1, processInfo);
                showUpdateResult(upgrade, processInfo);
            } catch (Exception e) {
                showUpdateResult(upgrade, processInfo.append(e.getMessage()));
            }
        }
    }

    /**
     * Only a successful upgrade changes the checkbox: it is set to false, so the old data rule
     * shows as disabled. The value is set between beginInit and endInit and then only this field
     * is redrawn. Nothing is saved to the database here.
     */
    private void updateChkBox_enableOldDataRule(boolean upgradeStatus) {
        if (upgradeStatus) {
            this.getModel().beginInit();
            this.getModel().setValue(PROP_ENABLE_OLDDATARULE,!upgradeStatus);
            this.getModel().endInit();
            this.getView().updateView(PROP_ENABLE_OLDDATARULE);
        }
    }

    /**
     * Only asks for confirmation; no upgrade work happens here, it happens later in
     * confirmCallBack under the same key.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        // 全新升级
        if (BTN_ALLNEWUPDATE.equals(key)) {
            // 清空所有数据，将所有旧规则转化为新规则
            this.getView().showConfirm(ResManager.loadKDString("“全新升级”将清空所有新规则的记录，并将当前所有旧规则转化为新规则，你确定继续吗？"
                            , "OldDataRuleEnablePlugin_0", SYSTEM_TYPE, new Object[0]), MessageBoxOptions.OKCancel
                    , new ConfirmCallBackListener(BTN_ALLNEWUPDATE));
        } else if (BTN_PARTUPDATE.equals(key)) {
            // 差量升级
            this.getView().showConfirm(ResManager.loadKDString("“差量升级”将之前由于某些原因导致的未升级的旧数据规则记录转化为新规则，你确定继续吗？"
                            , "OldDataRuleEnablePlugin_1", SYSTEM_TYPE, new Object[0]), MessageBoxOptions.OKCancel
                    , new ConfirmCallBackListener(BTN_PARTUPDATE));
        } else if (BTN_UPDATE.equals(key)) {
            // Same mode-1 upgrade as the partial button, but the prompt only mentions converting
            // old rule records not yet upgraded.
            this.getView().showConfirm(ResManager.loadKDString("即将把未升级过的旧数据规则记录转化为新规则，你确定继续吗？"
                            , "OldDataRuleEnablePlugin_2", SYSTEM_TYPE, new Object[0]), MessageBoxOptions.OKCancel
                    , new ConfirmCallBackListener(BTN_UPDATE));
        }
    }

    /**
     * Builds the result message from the localized prefix plus the collected progress text. For
     * example, with upgrade true and progress text "3 rules", the success notice reads the prefix,
     * then " : 3 rules", and stays up for 20000. A failure shows the prefix followed by the raw
     * text, with no separator added.
     */
    private void showUpdateResult(boolean upgrade, StringBuilder processInfo) {
        String processInfoStr = processInfo.toString();
        if (upgrade) {
            if (StringUtils.isNotEmpty(processInfoStr)) {
                processInfoStr = " : " + processInfoStr;
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("升级成功 ", "OldDataRuleEnablePlugin_3", SYSTEM_TYPE, new Object[0]) + processInfoStr, 20000);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("升级失败 ", "OldDataRuleEnablePlugin_4", SYSTEM_TYPE, new Object[0]) + processInfoStr);
        }
        updateChkBox_enableOldDataRule(upgrade);
    }

    /**
     * Returns the single switch record with id 1, creating and saving it with the old rule
     * disabled if it does not exist yet. Both afterCreateNewData and propertyChanged go through
     * this, so the record always exists after either runs.
     */
    private DynamicObject loadFromDB() {
        DynamicObject oldDataRuleEnableDObj = BusinessDataServiceHelper.loadSingle(1L,OLDDATARULE_ENABLE_ENTTYPE);
        if (oldDataRuleEnableDObj == null) {
            // 完全无数据的时候默认设置为禁用旧数据规则
            oldDataRuleEnableDObj = BusinessDataServiceHelper.newDynamicObject(OLDDATARULE_ENABLE_ENTTYPE);
            oldDataRuleEnableDObj.set("id", 1L);
            oldDataRuleEnableDObj.set(PROP_ENABLE_OLDDATARULE, false);
            SaveServiceHelper.save(new DynamicObject[]{oldDataRuleEnableDObj});
        }
        return oldDataRuleEnableDObj;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Reads only the first entry of the change set and casts it to Boolean.
        Boolean newValue =  (Boolean)e.getChangeSet()[0].getNewValue();
        DynamicObject oldDataRuleEnableDObj = loadFromDB();
        // A null new value is saved as false on a freshly built object with id 1 rather than on
        // the loaded record, and modifydate is not set on that path.
        if (newValue == null) {
            oldDataRuleEnableDObj =  BusinessDataServiceHelper.newDynamicObject(OLDDATARULE_ENABLE_ENTTYPE);
            oldDataRuleEnableDObj.set("id", 1L);
            newValue = false;
        }else{
            oldDataRuleEnableDObj.set("modifydate", new Date());
        }
        oldDataRuleEnableDObj.set(PROP_ENABLE_OLDDATARULE,newValue);
        SaveServiceHelper.save(new DynamicObject[] {oldDataRuleEnableDObj});
        // The permission cache is cleared after every save, so the new switch value takes effect
        // instead of a cached result.
        PermissionServiceHelper.clearAllCache();
        // 记录日志
        String saveOpName = ResManager.loadKDString("保存", "OldDataRuleEnablePlugin_5", SYSTEM_TYPE, new Object[0]);
        // Both branches show the same kind of notice and write an operation log entry under the
        // "save" name. They differ only in the message: turning the old rule on also means the new
        // rule is off, and turning it off means the new rule is on.
        if (newValue) {
            // 启用“旧数据规则”，连带带来的效果：关闭“新数据规则”
            String enableInfo = ResManager.loadKDString("启用“旧数据规则”。","OldDataRuleEnablePlugin_6", SYSTEM_TYPE, new Object[0]);
            this.getView().showSuccessNotification(enableInfo, 20000);
            PermFormCommonUtil.addLog(saveOpName,enableInfo,OLDDATARULE_ENABLE_ENTTYPE);
        }else{
            String disableInfo = ResManager.loadKDString("禁用“旧数据规则”，启用“新数据规则”。","OldDataRuleEnablePlugin_7", SYSTEM_TYPE, new Object[0]);
            this.getView().showSuccessNotification(disableInfo, 20000);
            PermFormCommonUtil.addLog(saveOpName,disableInfo,OLDDATARULE_ENABLE_ENTTYPE);
        }
        // 设置被修改标识：DataChanged，避免弹出是否保存的提示框
        this.getModel().setDataChanged(false);
    }

    /**
     * Runs when the form opens; loadFromDB creates the record if needed, so a brand-new setup
     * shows an unticked box.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 从库中读取旧数据规则开关并回显
        DynamicObject loadFromDB = this.loadFromDB();
        boolean enableOldDataRule = loadFromDB.getBoolean(PROP_ENABLE_OLDDATARULE);
        // The stored value is set between beginInit and endInit, marking it as loaded data rather
        // than a user edit, and the whole view is then refreshed.
        this.getModel().beginInit();
        this.getModel().setValue(PROP_ENABLE_OLDDATARULE, enableOldDataRule);
        this.getModel().endInit();
        this.getView().updateView();
    }

    /**
     * Runs the shared preOpenPermForm check first, then cancels opening with a message for anyone
     * who is neither a super user nor an admin user.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        preOpenPermForm(e);
        // 管理员 + 全功能用户
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        if (!PermissionServiceHelper.isSuperUser(userId) && !PermissionServiceHelper.isAdminUser(userId)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是全功能用户，也不是管理员，不能使用此功能" ,
                    "OldDataRuleEnablePlugin_8",SYSTEM_TYPE, new Object[0]));
            return;
        }
    }
}
