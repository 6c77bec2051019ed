/*
 * Assigns one or more users to the single password strategy selected in this list. Clicking the
 * assign toolbar item opens a modal, multi-select user list. When that dialog closes with a
 * selection, the chosen users are loaded, each is given the selected strategy's primary key, and
 * all of them are saved in one call. The close callback reads the list selection again, so the
 * strategy row chosen before the dialog opened must still be selected when it returns.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 密码策略分配成员
 */
public class AssignUserPlugin extends AbstractListPlugin {

    private static final String BT_ASSIGN_MEMBER = "bt_assign_member";
    private static final String USER_FORM_ID = "bos_user";
    private static final String ACTION_ID_SHOW_UserF7 = "showUserF7TreeList";
    /**
     * Duration argument passed with both the tip and the success notification shown by this
     * plugin.
     */
    private static final Integer SHOW_TIME = 3000;

    @Override
    public void registerListener(EventObject e) {
        // Without this registration, itemClick is never called for items of the "toolbar" control.
        this.addItemClickListeners("toolbar");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (BT_ASSIGN_MEMBER.equals(itemKey)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            int size = selectedRows.size();

            // When nothing is selected, the method returns silently and shows no message.
            if (size <= 0) {
                return;
            }

            // Exactly one strategy must be selected, because batchBindPswToUser takes row 0 as the
            // strategy to assign.
            if (size > 1) {
                AssignUserPlugin.this.getView().showTipNotification(ResManager.loadKDString("只能选择一条密码策略分配成员。", "AssignUserPlugin_0", "bos-permission-formplugin", new Object[0]), AssignUserPlugin.SHOW_TIME);
                return;
            }

            this.showUserF7();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Close events with any other action id are ignored.
        if (AssignUserPlugin.ACTION_ID_SHOW_UserF7.equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // Null return data means the user dialog closed without a confirmed selection, so
            // nothing is loaded or saved.
            if (returnData == null) {
                return;
            }

            batchBindPswToUser(returnData);
        }
    }

    private void batchBindPswToUser(ListSelectedRowCollection listSelectedUserRows) {
        MainEntityType userDataEntityType = EntityMetadataCache.getDataEntityType("bos_user");

        // The list selection is read again at callback time; the size check in itemClick ran
        // before the dialog opened.
        ListSelectedRow selectedPsw = this.getSelectedRows().get(0);

        DynamicObject[] users = BusinessDataServiceHelper.load(listSelectedUserRows.getPrimaryKeyValues(), userDataEntityType);
        for (DynamicObject user : users) {
            // Every loaded user is overwritten with this strategy id, which replaces any strategy
            // it had before.
            user.set("pswstrategy_id", selectedPsw.getPrimaryKeyValue());
        }

        SaveServiceHelper.save(userDataEntityType, users);
        this.getView().showSuccessNotification(ResManager.loadKDString("分配成功。", "AssignUserPlugin_1", "bos-permission-formplugin", new Object[0]), AssignUserPlugin.SHOW_TIME);
    }

    private void showUserF7() {
        // The second argument requests multi-select, so several users can be assigned in a single
        // pass.
        ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_user", true);
        // 页面标题
        lsp.setCaption(ResManager.loadKDString("分配成员", "AssignUserPlugin_2", "bos-permission-formplugin", new Object[0]));
        lsp.setCustomParam("externalUserType", "all");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        // This action id routes the close event back to closedCallBack, which matches on it.
        lsp.setCloseCallBack(new CloseCallBack(this, AssignUserPlugin.ACTION_ID_SHOW_UserF7));
        this.getView().showForm(lsp);
    }

}
