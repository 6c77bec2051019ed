/*
 * Handles the confirm button of the perm_trust_key dialog opened by SchemeEditPlugin. It checks
 * that the entered key is non-blank and fetches a public key from EncryptSchemeService. It then
 * test-encrypts a sample text with the entered key, using the algorithm and length the parent
 * passed as custom parameters. If that succeeds, it RSA-encrypts the key with the public key and
 * returns the ciphertext to the parent before closing. Each failing step shows a notification and
 * leaves the dialog open.
 */
package kd.bos.permission.formplugin.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.service.scheme.EncryptSchemeService;
import kd.bos.service.ServiceFactory;
import kd.bos.util.ExceptionUtils;

public class SchemeTrustKeyFormPlugin extends AbstractFormPlugin {
    private static final Log LOG = LogFactory.getLog(SchemeTrustKeyFormPlugin.class);
    private static final String BTN_CONFIRM = "confirm";
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click() would not be called for the confirm button.
        this.addClickListeners(BTN_CONFIRM);
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control ctrl = (Control) e.getSource();
        if (StringUtils.equals(ctrl.getKey(), BTN_CONFIRM)) {
            String dataKey = (String) this.getModel().getValue("trust_data_key_tag");
            if (StringUtils.isBlank(dataKey)) {
                String msg = ResManager.loadKDString("加密方案启用托管模式，托管密钥不能为空。",
                        "SchemeTrustKeyFormPlugin_0", SYSTEM_TYPE, new Object[0]);
                this.getView().showTipNotification(msg);
                return;
            }
            // 1. 获取公钥
            EncryptSchemeService service = (EncryptSchemeService) ServiceFactory.getService("EncryptSchemeService");
            String publicKey = service.getPublicKey();
            if (StringUtils.isBlank(publicKey)) {
                String msg = ResManager.loadKDString("获取公钥失败，请检查日志。", "SchemeTrustKeyFormPlugin_1",
                        SYSTEM_TYPE, new Object[0]);
                this.getView().showErrorNotification(msg);
                return;
            }

            FormShowParameter parameter = this.getView().getFormShowParameter();
            // 2. 校验加密算法与托管密钥是否匹配
            String algorithm = (String) parameter.getCustomParam("algorithm");
            // The parent sends length as a string, so it is parsed here; the parent's click()
            // ensures it is not blank.
            int length = Integer.parseInt((String) parameter.getCustomParam("length"));
            // The encryption result is used only as a probe: its success flag tells whether the
            // key fits the chosen algorithm and length.
            JSONObject supportResult = service.encrypt(dataKey, algorithm, length, ResManager.loadKDString("密钥测试",
                    "SchemeTrustKeyFormPlugin_2", SYSTEM_TYPE, new Object[0]));
            boolean isSupport = supportResult.getBoolean("success");
            if (!isSupport) {
                String msg = ResManager.loadKDString("待托管密钥和所选的加密算法及长度不匹配，请重新填写。",
                        "SchemeTrustKeyFormPlugin_3", SYSTEM_TYPE, new Object[0]);
                this.getView().showTipNotification(msg);
                return;
            }

            // 3. 使用公钥加密托管密钥
            try {
                // Only the RSA ciphertext goes back to the parent, never the entered key;
                // returning before close lets the parent's closedCallBack receive it.
                this.getView().returnDataToParent(RSAEncrypterUtil.encrypt(dataKey,
                        RSAEncrypterUtil.getPublicKey(publicKey)));
                this.getView().close();
            } catch (Exception ex) {
                String msg = ResManager.loadKDString("托管密钥加密失败，请检查日志。", "SchemeTrustKeyFormPlugin_4",
                        SYSTEM_TYPE, new Object[0]);
                this.getView().showErrorNotification(msg);
                LOG.error(ResManager.loadKDString("托管密钥加密失败，原因：", "SchemeTrustKeyFormPlugin_5",
                        SYSTEM_TYPE, new Object[0]) + ExceptionUtils.getExceptionStackTraceMessage(ex));
            }
        }
    }
}
