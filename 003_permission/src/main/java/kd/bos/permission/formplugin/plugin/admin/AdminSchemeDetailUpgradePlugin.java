/*
 * Runs the upgrade of the functional permission details after the user confirms it, and shows the
 * outcome. Clicking the update button opens an OK/Cancel box whose callback id equals the button
 * key. On a Yes result, AdminSchemeDetailUpgradeUtil.upgrade appends progress text to a shared
 * builder and returns whether it succeeded. That text is shown in a success or error notification.
 */
package kd.bos.permission.formplugin.plugin.admin;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.permission.cache.util.AdminSchemeDetailUpgradeUtil;
import kd.bos.util.StringUtils;

/**
 * 权限方案-功能权限明细升级
 */
public class AdminSchemeDetailUpgradePlugin extends AbstractBasePlugIn {

    /**
     * Resource scope passed to ResManager for every message in this form.
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    private static final String BTN_UPDATE = "btn_update";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_UPDATE);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        // Both the callback id and a Yes result are required, so any other confirm box, or a
        // cancel, does nothing.
        if (BTN_UPDATE.equals(callBackId) && result.equals(MessageBoxResult.Yes)) {
            StringBuilder processInfo = new StringBuilder();
            // Starting false means an exception thrown by upgrade is reported as a failure.
            boolean upgrade = false;
            try {

                //执行升级
                upgrade = AdminSchemeDetailUpgradeUtil.upgrade(processInfo);
                showUpdateResult(upgrade, processInfo);
            } catch (Exception e) {
                // The exception message is appended after whatever progress text was collected
                // before the failure.
                showUpdateResult(upgrade, processInfo.append(e.getMessage()));
            }
        }
    }

    private void showUpdateResult(boolean upgrade, StringBuilder processInfo) {
        String processInfoStr = processInfo.toString();
        StringBuilder mes = new StringBuilder();
        if (upgrade) {
            if (StringUtils.isNotEmpty(processInfoStr)) {
                // The separator is added only when there is text, so a bare success shows no
                // trailing " : "; the failure branch appends the text without a separator.
                processInfoStr = " : " + processInfoStr;
            }

            mes.append(ResManager.loadKDString("升级成功。", "AdminSchemeDetailUpgradePlugin_0", SYSTEM_TYPE)).append(processInfoStr);
            // Shown for 20000 ms.
            this.getView().showSuccessNotification(mes.toString(), 20000);
        } else {
            mes.append(ResManager.loadKDString("升级失败。", "AdminSchemeDetailUpgradePlugin_1", SYSTEM_TYPE)).append(processInfoStr);
            this.getView().showErrorNotification(mes.toString());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        if (BTN_UPDATE.equals(key)) {
            this.getView().showConfirm(ResManager.loadKDString("升级会清空原有权限控制策略下功能权限明细，并根据策略-应用-表单重新生成新的功能权限明细，您确定继续吗？",
                    "AdminSchemeDetailUpgradePlugin_2", SYSTEM_TYPE),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_UPDATE));
        }
    }
}
