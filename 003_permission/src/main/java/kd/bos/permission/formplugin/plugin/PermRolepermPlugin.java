/*
 * Limits opening the permission role form or list to super users and admin users. It runs the
 * shared preOpenPermForm check first and then cancels with a message for anyone else.
 */
package kd.bos.permission.formplugin.plugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.permission.formplugin.preOpenPermFormCheck;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @desc 权限角色 实体类 的 单据界面，需要对 “权限角色” 单据/列表 做控制，只允许 “全功能用户” 或者 “管理员” 使用
 */
public class PermRolepermPlugin extends AbstractListPlugin implements preOpenPermFormCheck {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        this.preOpenPermForm(e);

        // 管理员 + 全功能用户
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // A user passes if either check is true; only someone who is neither gets the cancel.
        if (!PermissionServiceHelper.isSuperUser(userId) && !PermissionServiceHelper.isAdminUser(userId)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是全功能用户，也不是管理员，不能使用此功能",
                    "PermRolepermPlugin_0","bos-permission-formplugin", new Object[0]));
        }

    }
}
