/*
 * Blocks non-administrators from opening the encryption-scheme list by cancelling preOpenForm with
 * a message.
 */
package kd.bos.permission.formplugin.plugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class SchemeListPlugin extends AbstractListPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 判断是否管理员
        boolean isAdminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
        // The check uses the current request user's id; only administrators pass.
        if (!isAdminUser) {
            e.setCancelMessage(ResManager.loadKDString("该功能只有管理员才能操作。", "SchemeListPlugin_0",
                    "bos-permission-formplugin", new Object[0]));
            e.setCancel(true);
        }
    }
}
