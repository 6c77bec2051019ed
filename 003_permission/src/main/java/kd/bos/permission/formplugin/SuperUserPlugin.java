/*
 * Form plugin for a dialog that adds a user to the perm_superuser records and hands the result
 * back to the parent form. Opening is gated by a permission-module validation, and after new data
 * is created the user picker is narrowed by a filter. Clicking the save button checks the chosen
 * user and rejects duplicates. It then saves the form's data entity, returns the user's key to the
 * parent and writes an operation log. Finally it clears permission caches, optionally drops cached
 * form rights, and closes.
 */
package kd.bos.permission.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @Description 添加全功能用户
 */
public class SuperUserPlugin extends AbstractFormPlugin {
    /**
     * Key of the save button; initialize registers it as a click listener and click matches the
     * same literal.
     */
    public final static String BTN_SAVE = "btnsave";
    private final static String PERM_SUPERUSER_ENTITY = "perm_superuser";
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    private static final Log logger = LogFactory.getLog(SuperUserPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        // Without this registration, click would never receive events from the save button.
        this.addClickListeners(new String[]{"btnsave"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Loads only the user field of every existing perm_superuser record and collects the keys
        // of those that have a user set.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("perm_superuser", "user", null);
        ArrayList<Object> ids = new ArrayList<>();

        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject userObj = dynamicObject.getDynamicObject("user");
            if (userObj != null) {
                ids.add(userObj.getPkValue());
            }
        }
        BasedataEdit baseDataF7 = this.getControl("user");
        // Limits the user picker to records whose usertype is 1, enable is 1 and isforbidden is 0,
        // all compared as string values.
        QFilter qFilter = new QFilter(
                "usertype", "=", "1").and("enable", "=", "1").and("isforbidden", "=", "0");
        baseDataF7.setQFilter(qFilter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnsave": {
                IFormView parentView = this.getView().getParentView();
                IDataModel parentModel = parentView.getModel();

                DynamicObject user = (DynamicObject) this.getModel().getValue("user");
                // An empty selection stops the save with an error notification and leaves the
                // dialog open.
                if (user == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString(
                            "请输入用户信息。",
                            "SuperUserPlugin_0",
                            SYSTEM_TYPE, new Object[0]));
                    return;
                }
                // Duplicate guard: a user already in perm_superuser gets a tip naming the user,
                // shown for 2000 ms, and nothing is saved.
                boolean exists = QueryServiceHelper.exists("perm_superuser", new QFilter[]{new QFilter("user", "=", user.getPkValue())});
                if (exists) {
                    this.getView().showTipNotification("“" + user.getString("name") + "”" + ResManager.loadKDString("已存在。",
                            "SuperUserPlugin_1",
                            SYSTEM_TYPE, new Object[0]), 2000);
                    return;
                }
                MainEntityType type = EntityMetadataCache.getDataEntityType("perm_superuser");
                DynamicObject dynamicObject = this.getModel().getDataEntity();
                // Saves the dialog's own data entity as a perm_superuser record using that
                // entity's metadata; the chosen user is stored in its user field.
                BusinessDataServiceHelper.save(type, new DynamicObject[]{dynamicObject});
                // Returns the user's primary key to the parent, not the key of the new record.
                this.getView().returnDataToParent(user.getPkValue());


                // The record's key after save decides whether the log reports success or failure;
                // a null or empty key takes the failure branch.
                String pkValue = (String) this.getModel().getDataEntity().getPkValue();
                // 添加操作日志
                if(StringUtils.isNotEmpty(pkValue)) {

                    PermFormCommonUtil.addLog(ResManager.loadKDString("添加全功能用户",
                            "SuperUserPlugin_2",
                            SYSTEM_TYPE, new Object[0]), ResManager.loadKDString("添加用户：",
                            "SuperUserPlugin_6",
                            SYSTEM_TYPE, new Object[0]) + user.getString("name") + "(id = " + user.getString("id") + ")" + ResManager.loadKDString(
                            " 为全功能用户成功",
                            "SuperUserPlugin_4",
                            SYSTEM_TYPE, new Object[0]), PERM_SUPERUSER_ENTITY);
                }else {
                    PermFormCommonUtil.addLog(ResManager.loadKDString("添加全功能用户",
                            "SuperUserPlugin_2",
                            SYSTEM_TYPE, new Object[0]), ResManager.loadKDString("添加用户：",
                            "SuperUserPlugin_6",
                            SYSTEM_TYPE, new Object[0]) + user.getString("name") + "(id = " + user.getString("id") + ")" + ResManager.loadKDString(
                            " 为全功能用户失败",
                            "SuperUserPlugin_5",
                            SYSTEM_TYPE, new Object[0]), PERM_SUPERUSER_ENTITY);
                }

                // 清除权限缓存
                Long userId = (Long) user.getPkValue();
                // Clears all permission caches rather than only this user's entries.
                CacheMrg.clearAllCache();
                // 是否通知动态表单
                if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
                    try {
                        List<Long> userIds = new ArrayList<>(10);
                        userIds.add(userId);
                        FormConfigFactory.cancelShowFormRights(userIds);
                    } catch (Exception e) {
                        logger.error("[clearDynamicCache]清除领域缓存异常", e);
                    }
                }
                // Writes the new record's key into the parent model's pkvalue field before the
                // dialog closes.
                parentModel.setValue("pkvalue", pkValue);

                this.getView().close();
                break;
            }
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // A non-empty message from the validation cancels opening and shows that message; a null
        // or empty one lets the form open.
        String mes = PermCommonUtil.validateOpenSuperUserPage();
        if (!StringUtils.isEmpty(mes)) {
            e.setCancel(true);
            e.setCancelMessage(mes);
        }
    }
}
