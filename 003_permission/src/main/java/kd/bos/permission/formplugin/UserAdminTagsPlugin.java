/*
 * Guards opening a form: after the shared preOpenPermForm check, it cancels opening with a message
 * unless the current user is an admin user of type "10" or a super user.
 */
package kd.bos.permission.formplugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @Description 打开 虚拟管理员 标签页进行权限校验
 */
public class UserAdminTagsPlugin extends AbstractFormPlugin implements preOpenPermFormCheck {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        // The admin check below runs regardless of what this shared check did to the event.
        preOpenPermForm(e);

        Long userId = Long.valueOf(RequestContext.get().getUserId());

        // 既不是虚拟管理员，也不是全功能用户
        if (!PermissionServiceHelper.isAdminUser(userId.longValue(), "10")
                && !PermissionServiceHelper.isSuperUser(userId)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString(
                    "当前用户不是虚拟管理员，也不是全功能用户，不能使用此功能",
                    "UserAdminTagsPlugin_0", "bos-permission-formplugin", new Object[0]));
        }
    }
}
