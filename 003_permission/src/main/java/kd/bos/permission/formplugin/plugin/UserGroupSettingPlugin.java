/*
 * Controls a user record form: opening is cancelled unless a permission check passes, and binding
 * loads the user's group memberships into the usergroup field and disables saving when the record
 * is the current user. The selected password strategy id is kept in the page cache under MMSCHEME.
 * It is written on bind and after each successful save, and read on the password button click. The
 * click opens a modal password form only when the record is not the current user and the strategy
 * has not changed since that snapshot. The modal's returned text is shown as a success message.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 用户组设置单据
 * 包含：修改用户密码设置，设置用户组成员
 */
public class UserGroupSettingPlugin extends AbstractFormPlugin {

    /**
     * Registered as a click listener in registerListener; click compares the clicked button's key
     * against this value.
     */
    private static final String BTN_PWDSETTING = "btn_pwdsetting";
    /*用户组 字段id*/
    private static final String PROP_USERGROUP = "usergroup";
    /**
     * Action id given to the modal's CloseCallBack and checked again in closedCallBack, so both
     * uses must stay the same string.
     */
    private static final String PSW_SETTING = "psw_setting";
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        this.addClickListeners(BTN_PWDSETTING);
    }

    /**
     * 校验权限
     * @param e
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        long userId = RequestContext.get().getCurrUserId();
        String appId = e.getFormShowParameter().getAppId();
        //界面编码
        String formId = e.getFormShowParameter().getFormId();
        // Checks the current user against this form's app and form id for a fixed permission item;
        // when it fails, opening is cancelled with a localized message.
        Boolean flag = PermissionServiceHelper.checkPermission(userId, appId, formId, "47150e89000000ac");
        if(!flag) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("对不起，您无权访问当前页面。", "UserGroupSettingPlugin_0", "bos-permission-formplugin", new Object[0]));
        }
    }

    /**
     * 初始化页面时
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        //隐藏用户权限策略 自定义参数
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            // The parent view passes the flag as a string in its page cache; parseBoolean treats
            // null or anything other than "true" as false, so these controls stay visible unless
            // the parent set it.
            String parameter_notPermPage = (String) parentView.getPageCache().get("FormShowParameter_notPermPage");
            if (Boolean.parseBoolean(parameter_notPermPage)) {
                this.getView().setVisible(false,
                        new String[] { "parameter_notPermPage", "pswstrategy", "flexpanelap3", "btnsave" });
            }
        }

        ORM orm = ORM.create();
        QFilter[] qfArr = new QFilter[1];
        // One bos_usergroupstaff row per group membership of the user whose primary key this form
        // shows.
        qfArr[0] = new QFilter("user", "=", getModel().getDataEntity().getPkValue());
        DynamicObjectCollection col = orm.query("bos_usergroupstaff", "id, usergroup", qfArr);
        if (col.size() > 0) {
            Object[] objects = new Object[col.size()];
            for (int i = 0; i < col.size(); i++) {
                objects[i] = ((DynamicObject) col.get(i)).get("usergroup");
            }
            // Fills the multi-value usergroup field with every membership found, and clearing the
            // changed flag keeps this load from counting as an unsaved user edit.
            this.getModel().setValue("usergroup", objects);
            this.getModel().setDataChanged(false);
        }
        //缓存密码策略
        String curMmScheme = getCurMmScheme();
        // Snapshot of the strategy at bind time; click refuses to open the password form while the
        // field differs from it.
        this.getPageCache().put("MMSCHEME", curMmScheme);

        String userId = this.getModel().getValue("id").toString();
        // The record id is compared as a string with the current user id, so users cannot save
        // their own record from this form.
        if(Objects.equals(userId, String.valueOf(RequestContext.get().getCurrUserId()))) {
            this.getView().setEnable(false, new String[]{"btnsave"});
        }
    }

    /**
     * 点击
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button) source;
            // 按钮标识
            String key = button.getKey();
            switch (key) {
                // 修改用户密码按钮
                case BTN_PWDSETTING:
                    String userId = this.getModel().getValue("id").toString();
                    // Users may not reset their own password here, so the click stops before any
                    // form is shown.
                    if(Objects.equals(userId, String.valueOf(RequestContext.get().getCurrUserId()))) {
                        this.getView().showTipNotification(ResManager.loadKDString("不能对自己重置密码，请通过【个人设置-修改密码】处理。","UserGroupSettingPlugin_1",
                                "bos-permission-formplugin", new Object[0]));
                        return;
                    }
                    //变更密码时，需要与缓存中的密码策略进行比对。
                    String curMmScheme = getCurMmScheme();
                    String cachedMmScheme = this.getPageCache().get("MMSCHEME");
                    // Example: the snapshot is "0" because no strategy was selected at bind, and
                    // the user then picks a strategy. The ids differ, so the user must save first,
                    // and only a successful save refreshes the snapshot.
                    if (!Objects.equals(curMmScheme, cachedMmScheme)) {
                        // 密码策略重新选择后，请先保存才可以设置密码。
                        this.getView().showTipNotification(ResManager.loadKDString("密码策略重新选择后，请先保存才可以设置密码。","UserGroupSettingPlugin_2",
                                "bos-permission-formplugin", new Object[0]));
                        return;
                    }
                        this.showPwdSettingForm(userId);

                    break;
            }
        }
    }

    /**
     * 操作后事件
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e){
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        switch(operateKey) {
            case "save":
                OperationResult operationResult = e.getOperationResult();
                // The snapshot is refreshed only for a successful save, so after a failed save the
                // password button stays blocked until a save succeeds.
                if (null != operationResult && operationResult.isSuccess()) {
                    String curMmScheme = getCurMmScheme();
                    this.getPageCache().put("MMSCHEME", curMmScheme);
                }
                break;
        }


    }

    private String getCurMmScheme() {
        Object MMSCHEME = this.getModel().getValue("pswstrategy");
        // No strategy maps to the string "0", which makes an empty field comparable with
        // Objects.equals; otherwise the selected strategy object's id is returned.
        String curMmScheme = null == MMSCHEME ? "0" : ((DynamicObject) MMSCHEME).getString("id");
        return curMmScheme;
    }

    /**
     * 显示密码设置页面
     *
     * @param userId 用户ID
     */
    private void showPwdSettingForm(String userId) {
        FormShowParameter params = new FormShowParameter();
        params.setFormId("bos_passwordsetting");
        // The password form opens as a modal and receives the target user's id as the userId
        // custom parameter.
        params.getOpenStyle().setShowType(ShowType.Modal);

        Map<String, Object> customMap = new HashMap<>();
        customMap.put("userId", userId);
        params.setCustomParams(customMap);
        // 回调处理
        params.setCloseCallBack(new CloseCallBack(this, PSW_SETTING));
        // 显示表单页面
        this.getView().showForm(params);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        if (PSW_SETTING.equals(actionId)) {
            Object returnDataObj = e.getReturnData();
            // Only this modal's close is handled, and it shows the return data's text; closing
            // without return data shows nothing.
            if (returnDataObj != null) {
                String retData = returnDataObj.toString();
                this.getView().showSuccessNotification(retData);
            }
        }
    }
}
