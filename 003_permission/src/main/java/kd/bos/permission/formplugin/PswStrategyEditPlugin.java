/*
 * Drives the edit form for a password policy record: it checks field values as the user edits
 * them, resets values that break the rules, and runs a final set of checks before save. The
 * platform calls the overridden hooks in order: open, new data, bind, then the property-change
 * events for each edit, then each operation. Two page-cache keys act as flags that stop re-entry,
 * because calling setValue inside a change handler raises the change events again. Saving, and any
 * other operation, also removes a cached login entry for this record.
 */
package kd.bos.permission.formplugin;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FieldTip;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.util.StringUtils;

public  class PswStrategyEditPlugin extends AbstractFormPlugin {
    
    /**
     * Used only to log the raw configuration values read in checkMcParam.
     */
    private static Log logger = LogFactory.getLog(PswStrategyEditPlugin.class);

    /**
     * 图形验证码启用设置字段
     */
    private static final String VERCODECTRL = "vercodectrl";

    private static final String ENABLE_GRAPHIC_CODE = "enable_graphic_code";

    /**
     * 短信验证码启用设置字段
     */
    private static final String SMS_COUNT = "sms_count";

    private static final String ENABLE_LOCK = "enable_lock";

    private static final String LOGIN_OPTIONS_COMBOFIELD = "login_options_combofield";

    private static final String ENABLE_SMS_CODE =  "enable_sms_code";

    private static final String HCODE_CHANGEFOREWARNDAY = "changeforewarnday";

    private static final String HCODE_CHANGECYCLE = "changecycle";

    private static final String FOREWARNDAY = "forewarnday";

    /**
     * Page-cache key set while propertyChanged writes forewarnday itself, so the nested change
     * event for that write skips all further checks.
     */
    private static final String PROP_CHANGE = "propChange";

    private static final String HCODE_VALIDITY = "validity";

    private static final String BOS_PERMISSION_FORMPLUGIN = "bos-permission-formplugin";

    /**
     * Serves both as the lock-duration field key and as the page-cache flag that
     * beforePropertyChanged checks to ignore its own reset of that field.
     */
    private static final String LOCKTERM = "lockterm";

    private static final String LOCK_COUNT = "lockcount";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e){
        super.preOpenForm(e);
        // The platform helper decides what happens when the current user is not an administrator;
        // this plugin adds nothing to that check.
        PermCommonUtil.showMesIfUserIsNotAdmin(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Each counter that is zero or negative turns off its matching switch, so a new record
        // never starts with a switch on and no usable count. Values are parsed as integers, so a
        // counter must hold integer text.
        Object lockCount = getModel().getValue(LOCK_COUNT);
        if (lockCount != null && Integer.parseInt(lockCount.toString()) <= 0) {
            getModel().setValue(ENABLE_LOCK, "0");
        }
        Object smsCountObj = getModel().getValue(SMS_COUNT);
        if (smsCountObj != null && Integer.parseInt(smsCountObj.toString()) <= 0) {
            getModel().setValue(ENABLE_SMS_CODE, "0");
        }
        Object vercodeCtrlObj = getModel().getValue(VERCODECTRL);
        if (vercodeCtrlObj != null && Integer.parseInt(vercodeCtrlObj.toString()) <= 0) {
            getModel().setValue(ENABLE_GRAPHIC_CODE, "0");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 如果登录模式不是默认登录选项，则隐藏图像验证码参数设置
        Object validityObj = getModel().getValue(LOGIN_OPTIONS_COMBOFIELD);
        if (validityObj.equals("1")) {
            updateFieldVisible(true);
        } else if (validityObj.equals("2")) {
            updateFieldVisible(false);
        } else if (validityObj.equals("3")) {
            updateFieldVisible(false);
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);

        // While the flag is set, the change comes from this method's own null write below, so it
        // passes through unchecked.
        if (getPageCache().get(LOCKTERM) != null) {
            return;
        }

        String name = e.getProperty().getName();
        if (LOCKTERM.equals(name)) {
            Object newValueObj = e.getChangeSet()[0].getNewValue();
            long newValue = 0;
            if (newValueObj != null) {
                // Fractional input is truncated toward zero, so "2.7" becomes 2 and "0.5" becomes
                // 0, and 0.5 is rejected. A null value also stays 0 and is rejected.
                if (newValueObj.toString().contains(".")) {
                    newValue = (long) Float.parseFloat(newValueObj.toString());
                } else {
                    newValue = Long.parseLong(newValueObj.toString());
                }

            }
            if (newValue == 0) {
                // The flag is set only around the write that clears the field, so the write does
                // not bring it back into this branch, and it is removed at once so later user
                // edits are checked again.
                getPageCache().put(LOCKTERM, "true");
                getModel().setValue(LOCKTERM, null);
                getPageCache().remove(LOCKTERM);
                showFieldTips(LOCKTERM, ResManager.loadKDString("请填大于0的整数。", "PswStrategyEditPlugin_0", BOS_PERMISSION_FORMPLUGIN, new Object[0]),
                        false);
            }
        }
        // Runs for every property change that reaches this point, setting the lock-duration tip to
        // empty text with success true.
        showFieldTips(LOCKTERM, "", true);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // A validity of 0 or empty forces forewarnday to 0 under the PROP_CHANGE flag, then
        // returns, so no other branch runs for this event.
        if (HCODE_VALIDITY.equals(name)) {
            Object validityObj = getModel().getValue(HCODE_VALIDITY);
            int validity = validityObj == null ? 0 : Integer.parseInt(validityObj.toString());
            if (validity == 0) {
                getPageCache().put(PROP_CHANGE, "true");
                getModel().setValue(FOREWARNDAY, 0);
                getPageCache().remove(PROP_CHANGE);
                return;
            }
        }
        // Skips the nested event raised by the forewarnday writes made while the flag is set.
        if (getPageCache().get(PROP_CHANGE) != null) {
            return;
        }
        if (HCODE_CHANGECYCLE.equals(name)) {
            Object validityObj = getModel().getValue(HCODE_VALIDITY);
            int validity = validityObj == null ? 0 : Integer.parseInt(validityObj.toString());
            Object changecycleObj = getModel().getValue(HCODE_CHANGECYCLE);
            int changecycle = changecycleObj == null ? 0 : Integer.parseInt(changecycleObj.toString());
            // The change cycle may not be longer than the validity period. For example, validity
            // 90 with cycle 100 resets the cycle to 0 and shows the error; cycle 90 is accepted.
            if (changecycle > validity) {
                getModel().setValue(HCODE_CHANGECYCLE, 0);
                getView().showErrorNotification(
                        ResManager.loadKDString("密码修改周期需小于等于密码有效期。", "PswStrategyEditPlugin_1", BOS_PERMISSION_FORMPLUGIN, new Object[0]));
            }

        } else if (HCODE_CHANGEFOREWARNDAY.equals(name)) {
            Object changecycleObj = getModel().getValue(HCODE_CHANGECYCLE);
            int changecycle = changecycleObj == null ? 0 : Integer.parseInt(changecycleObj.toString());
            Object cfwdObj = getModel().getValue(HCODE_CHANGEFOREWARNDAY);
            int changeforewarnday = cfwdObj == null ? 0 : Integer.parseInt(cfwdObj.toString());
            // The early-warning days must be strictly below the change cycle. With cycle 30, the
            // value 30 is reset to 0. When the cycle is 0 or empty, every entered value meets this
            // condition, so the field is reset and the error is shown.
            if (changeforewarnday >= changecycle) {
                getModel().setValue(HCODE_CHANGEFOREWARNDAY, 0);
                getView().showErrorNotification(ResManager.loadKDString("密码修改提前预警期需小于密码有效期。", "PswStrategyEditPlugin_2", BOS_PERMISSION_FORMPLUGIN, new Object[0]));
            }

        } else if (FOREWARNDAY.equals(name)) {
            Object validityObj = getModel().getValue(HCODE_VALIDITY);
            int validity = validityObj == null ? 0 : Integer.parseInt(validityObj.toString());
            // A forewarnday entered while validity is 0 or empty is forced back to 0, guarded by
            // the same flag as the validity branch.
            if (validity == 0) {
                getPageCache().put(PROP_CHANGE, "true");
                getModel().setValue(FOREWARNDAY, 0);
                getPageCache().remove(PROP_CHANGE);
            }
        } else if (LOGIN_OPTIONS_COMBOFIELD.equals(name)) {
            Object validityObj = getModel().getValue(LOGIN_OPTIONS_COMBOFIELD);
            String msg = "";
            // Option "1" runs checkMcParam and shows the controls, "3" hides them and runs
            // checkMcParam, and "2" only hides them. Any message returned is shown as a tip for
            // 3000 milliseconds.
            if (validityObj.equals("1")) {
                msg = checkMcParam("1");
                updateFieldVisible(true);
            } else if (validityObj.equals("2")) {
                updateFieldVisible(false);
            } else if (validityObj.equals("3")) {
                updateFieldVisible(false);
                msg = checkMcParam("3");
            }
            if (StringUtils.isNotEmpty(msg)) {
                getView().showTipNotification(msg, 3000);
            }
        } else if (ENABLE_LOCK.equals(name)) {
            Object lockcountObj = getModel().getValue(LOCK_COUNT);
            Object enableLock = getModel().getValue(ENABLE_LOCK);
            int lockcount = lockcountObj == null ? 0 : Integer.parseInt(lockcountObj.toString());
            Object locktermObj = getModel().getValue(LOCKTERM);
            int lockterm = 0;
            if (locktermObj != null) {
                // The lock duration is parsed in the same truncating way as in
                // beforePropertyChanged, so 0.9 counts as 0.
                if (locktermObj.toString().contains(".")) {
                    lockterm = (int) Float.parseFloat(locktermObj.toString());
                } else {
                    lockterm = Integer.parseInt(locktermObj.toString());
                }
            }
            // Turning the lock on needs both the error count and the duration above 0; otherwise
            // the switch is set back off. The switch value is cast to Boolean, so the model must
            // return a Boolean for it.
            if ((lockcount <= 0 || lockterm <= 0) && (Boolean) enableLock) {
                getModel().setValue(ENABLE_LOCK, "0");
                getView().showErrorNotification(
                        ResManager.loadKDString("启用账号锁定，密码输错次数和锁定时长不能为空。", "PswStrategyEditPlugin_3", BOS_PERMISSION_FORMPLUGIN, new Object[0]));

            }
        } else if (ENABLE_SMS_CODE.equals(name)) {
            Object smsCountObj = getModel().getValue(SMS_COUNT);
            Object enableSmsCode = getModel().getValue(ENABLE_SMS_CODE);
            int smsCount = (smsCountObj == null) ? 0 : Integer.parseInt(smsCountObj.toString());
            // Here only a count of exactly 0 or empty blocks enabling; a negative count passes
            // this check.
            if (smsCount == 0 && (Boolean) enableSmsCode) {
                getModel().setValue(ENABLE_SMS_CODE, "0");
                getView().showErrorNotification(ResManager.loadKDString("启用短信验证码，密码输错次数不能为空。", "PswStrategyEditPlugin_4",
                        BOS_PERMISSION_FORMPLUGIN, new Object[0]));
            }
        } else if (ENABLE_GRAPHIC_CODE.equals(name)) {
            Object vercodeCtrlObj = getModel().getValue(VERCODECTRL);
            Object enableGraphicCode = getModel().getValue(ENABLE_GRAPHIC_CODE);
            int vercodeCtrl = (vercodeCtrlObj == null) ? 0 : Integer.parseInt(vercodeCtrlObj.toString());
            if (vercodeCtrl == 0 && (Boolean) enableGraphicCode) {
                getModel().setValue(ENABLE_GRAPHIC_CODE, "0");
                getView().showErrorNotification(ResManager.loadKDString("启用图形验证码，密码输错次数不能为空。","PswStrategyEditPlugin_5",
                        BOS_PERMISSION_FORMPLUGIN, new Object[0]));
            }
        }else if("hascaseletter".equals(name)){
            // Turning on case letters also turns on letters, and turning off letters (next branch)
            // also turns off case letters, so case letters are never left on while letters are
            // off.
            Object hascaseletterObj = getModel().getValue("hascaseletter");
            if (hascaseletterObj != null && Boolean.parseBoolean(hascaseletterObj.toString())) {
                getModel().setValue("isletter", "1");
            }
        }else if("isletter".equals(name)) {
            Object isletterObj = getModel().getValue("isletter");
            if (isletterObj != null && !Boolean.parseBoolean(isletterObj.toString())) {
                getModel().setValue("hascaseletter", "0");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Only the "save" operation is checked. Every check runs even after an earlier one fails,
        // and any failure shows its own error and cancels the operation.
        if ("save".equals(operate.getOperateKey())) {
            //密码有效期（天）应大于失效预警期（天）。
            Object validityObj = getModel().getValue(HCODE_VALIDITY);
            int validity = validityObj == null ? 0 :Integer.parseInt(validityObj.toString());
            Object forewarndayObj = getModel().getValue(FOREWARNDAY);
            int forewarnday = forewarndayObj == null ? 0 : Integer.parseInt(forewarndayObj.toString());
            // A warning period of 0 always passes. Otherwise it must be below validity: validity
            // 30 with warning 30 cancels, and warning 29 passes.
            if (forewarnday >= validity && forewarnday > 0) {
                getView().showErrorNotification(ResManager.loadKDString("“密码有效期（天）”应大于“失效预警期（天）”。","PswStrategyEditPlugin_6",
                        BOS_PERMISSION_FORMPLUGIN, new Object[0]));
                args.setCancel(true);
            }
            //需要校验密码最小长度的合法性，既不能小于6，也不能大于20
            Object minlengthObj = getModel().getValue("minlength");
            int minlength = minlengthObj == null ? 0 :Integer.parseInt(minlengthObj.toString());
            // The bounds 6 and 20 are both allowed; an empty value counts as 0 and cancels.
            if(minlength< 6 || minlength> 20){
                getView().showErrorNotification(ResManager.loadKDString("请输入6-20的密码最小长度。","PswStrategyEditPlugin_7",
                        BOS_PERMISSION_FORMPLUGIN, new Object[0]));
                args.setCancel(true);
            }
            //编码防为空校验
            String number = getModel().getValue("number").toString();
            if(kd.bos.dataentity.utils.StringUtils.isBlank(number)){
                getView().showErrorNotification(ResManager.loadKDString("编码不能为空。","PswStrategyEditPlugin_8",
                        BOS_PERMISSION_FORMPLUGIN, new Object[0]));
                args.setCancel(true);
            }
            //名称防为空校验
            String name = getModel().getValue("name").toString();
            if(kd.bos.dataentity.utils.StringUtils.isBlank(name)){
                getView().showErrorNotification(ResManager.loadKDString("名称不能为空。","PswStrategyEditPlugin_9",
                        BOS_PERMISSION_FORMPLUGIN, new Object[0]));
                args.setCancel(true);
            }
            // 启用账号锁定，密码输错次数和锁定时长都不能为空
            Object enableLock = getModel().getValue(ENABLE_LOCK);
            Object lockcountObj = getModel().getValue(LOCK_COUNT);
            int lockcount =lockcountObj == null ?0: Integer.parseInt(lockcountObj.toString());
            Object locktermObj = getModel().getValue(LOCKTERM);
            int lockterm = 0;
            if (locktermObj != null) {
                if (locktermObj.toString().contains(".")) {
                    lockterm = (int) Float.parseFloat(locktermObj.toString());
                } else {
                    lockterm = Integer.parseInt(locktermObj.toString());
                }
            }
            // Repeats the per-field lock rule from propertyChanged, in case the counts changed
            // after the switch was turned on.
            if ((lockcount <= 0 || lockterm <= 0) && (Boolean) enableLock) {

                getView().showErrorNotification(
                        ResManager.loadKDString("启用账号锁定，密码输错次数和锁定时长不能为空。","PswStrategyEditPlugin_3",
                                BOS_PERMISSION_FORMPLUGIN, new Object[0]));
                args.setCancel(true);
            }
            // 启用短信验证码，密码输错次数不能为空。
            Object smsCountObj = getModel().getValue(SMS_COUNT);
            Object enableSmsCode = getModel().getValue(ENABLE_SMS_CODE);
            int smsCount = (smsCountObj == null) ? 0: Integer.parseInt(smsCountObj.toString());
            // The SMS and graphic-code rules below reject only a count of exactly 0 or empty,
            // matching their change handlers.
            if (smsCount == 0  && (Boolean) enableSmsCode) {
                getView().showErrorNotification(
                        ResManager.loadKDString("启用短信验证码，密码输错次数不能为空。","PswStrategyEditPlugin_4",
                        BOS_PERMISSION_FORMPLUGIN, new Object[0]));
                args.setCancel(true);
            }
            // 启用图形验证码，密码输错次数不能为空。
            Object vercodeCtrlObj = getModel().getValue(VERCODECTRL );
            Object enableGraphicCode = getModel().getValue(ENABLE_GRAPHIC_CODE);
            int vercodeCtrl = (vercodeCtrlObj == null) ? 0: Integer.parseInt(vercodeCtrlObj.toString());
            if (vercodeCtrl == 0 && (Boolean) enableGraphicCode) {
                getView().showErrorNotification(ResManager.loadKDString("启用图形验证码，密码输错次数不能为空。","PswStrategyEditPlugin_5",
                        BOS_PERMISSION_FORMPLUGIN, new Object[0]));
                args.setCancel(true);
           }

            // When the lock is on and the error count is positive, the duration is parsed again
            // from the same object, and a value of 0 or less cancels the save.
            if(enableLock != null && Boolean.parseBoolean(enableLock.toString())) {
                // 启用账号锁定，密码输错次数和锁定时长都不能为空
                int lockcountNum = lockcount;
                if (lockcountNum > 0) {
                    if (locktermObj != null) {
                        if (locktermObj.toString().contains(".")) {
                            lockterm = (int) Float.parseFloat(locktermObj.toString());
                        } else {
                            lockterm = Integer.parseInt(locktermObj.toString());
                        }
                    }
                    if (lockterm <= 0) {
                        getView().showErrorNotification(
                                ResManager.loadKDString("启用账号锁定，密码输错次数和锁定时长不能为空。","PswStrategyEditPlugin_3",
                                        BOS_PERMISSION_FORMPLUGIN, new Object[0]));
                        args.setCancel(true);
                    }
                }
            }
        }

        // Runs for every operation, whether or not it is a save and whether or not it was
        // cancelled. The cache key joins the record's primary key with the current account id,
        // under the "psw" group.
        if(getView().getModel()!=null && getView().getModel().getDataEntity()!=null){
            CacheLoginData.remove("psw", getView().getModel().getDataEntity().getPkValue()+RequestContext.get().getAccountId());
        }
    }

    /**
     * Returns true when the text form of the "default" field is shorter than 6 or longer than 20
     * characters. A null value becomes the four-character text "null" and so returns true.
     */
    public boolean checkPwdLength() {
        boolean flag = false;
        int PwdLength = String.valueOf(this.getModel().getValue("default")).length();
        if (PwdLength < 6 || PwdLength > 20) {
            flag = true;
        }
        return flag;
    }
    
    /**
     * Shows a tip on the given field. The isHidden argument is passed on as the tip's success
     * flag, and the text goes through LocaleString before it is shown.
     */
    private void showFieldTips(String field, String tips, boolean isHidden) {
        FieldTip fieldTip = new FieldTip();
        fieldTip.setFieldKey(field);
        LocaleString ls = new LocaleString(tips);
        fieldTip.setTip(ls.getLocaleValue());
        fieldTip.setSuccess(isHidden);
        getView().showFieldTip(fieldTip);
    }

    /**
     * Shows or hides, all together, the eight graphic-code and SMS-code controls, so the two
     * groups always share one visibility state.
     */
    private void updateFieldVisible(boolean b) {
        this.getView().setVisible(b, new String[] { "vercodectrl" });
        this.getView().setVisible(b, new String[] { "graphic_code_flexpanelap" });
        this.getView().setVisible(b, new String[] { "graphic_code_duration" });
        this.getView().setVisible(b,new String[] {"code_enable_flexpanelap"});
        this.getView().setVisible(b,new String[] {"sms_count"});
        this.getView().setVisible(b,new String[] {"sms_code_flexpanelap"});
        this.getView().setVisible(b,new String[] {"sms_code_duration"}); 
        this.getView().setVisible(b,new String[] {"sms_code_enable"});
       }

    private String checkMcParam(String loginOptions) {
        String msg = null;
        boolean isNeed = false;
        // The tenant-scoped property turns on the SMS factor when, after trimming and lowercasing,
        // it reads "true" or "alluser"; any other value leaves it off.
        String isNeedFactor = System.getProperty(RequestContext.get().getTenantId() + ".need.new.factor");
        if (StringUtils.isNotEmpty(isNeedFactor)) {
            if ("true".equals(isNeedFactor.toLowerCase().trim())) {
                isNeed = true;
            } else if ("alluser".equals(isNeedFactor.toLowerCase().trim())) {
                isNeed = true;
            }
        }

        boolean isForced = false;
        String isForceString = System.getProperty(RequestContext.get().getTenantId() + "_" + "IsVerifycodeDisplay");
        // An empty tenant-specific value falls back to the global property, and only a
        // case-insensitive "true" forces the graphic code.
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(isForceString)) {
            // 租户级未配置时取全局配置
            isForceString = System.getProperty("IsVerifycodeDisplay");
        }
        if ("true".equalsIgnoreCase(isForceString)) {
            isForced = true;
        }

        // The SMS-factor message wins whenever that factor is on, whether or not the graphic code
        // is forced. The graphic-code message appears only when the code is forced and the login
        // option is not "3". With neither setting on, null is returned.
        if (isNeed && isForced) {
            msg = ResManager.loadKDString("您已在租户管理中心开启了登录选项“账号+密码+短信验证码”，若需使用苍穹登录选项，请关闭租户管理中心配置项。",
                    "PswStrategyEditPlugin_10", BOS_PERMISSION_FORMPLUGIN, new Object[0]);
        } else if (isNeed) {
            msg = ResManager.loadKDString("您已在租户管理中心开启了登录选项“账号+密码+短信验证码”，若需使用苍穹登录选项，请关闭租户管理中心配置项。",
                    "PswStrategyEditPlugin_10", BOS_PERMISSION_FORMPLUGIN, new Object[0]);
        } else if (isForced && !"3".equals(loginOptions)) {
            msg = ResManager.loadKDString("您已在租户管理中心开启了登录选项“账号+密码+图形验证码”，若需使用苍穹登录选项，请关闭租户管理中心配置项。",
                    "PswStrategyEditPlugin_11", BOS_PERMISSION_FORMPLUGIN, new Object[0]);
        }
        logger.info("checkMcParam:isNeedFactor"+isNeedFactor +",isForceString:"+isForceString);
        return msg;
    }
}
