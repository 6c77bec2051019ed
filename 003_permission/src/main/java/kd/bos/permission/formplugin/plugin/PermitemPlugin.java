/*
 * Runs before the permission item list opens. It first applies the preOpenPermFormCheck check,
 * then cancels opening with a message when the current user holds neither of two specific
 * permissions on bos_devportal_bizpagelist in devportal.
 */
package kd.bos.permission.formplugin.plugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.permission.formplugin.preOpenPermFormCheck;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @see 功能说明：权限项表单插件
 */
public class PermitemPlugin extends AbstractListPlugin implements preOpenPermFormCheck {
    /**
     * @see 表单打开前的事件
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        preOpenPermForm(e);
        // 需要开发平台表单（bos_devportal_bizpagelist）的新增或修改权限之一
        boolean update = !PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
            "devportal", "bos_devportal_bizpagelist", "4715a0df000000ac");
        boolean add = !PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
            "devportal", "bos_devportal_bizpagelist", "47156aff000000ac");
        // Each flag is true when its permission is missing, so the form opens if the user holds
        // either permission. It is cancelled only when both are missing.
        if (update && add) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户没有开发平台的表单新增或修改权限，不能使用此功能。",
                "PermitemPlugin_0", "bos-permission-formplugin", new Object[0]));
            return;

        }
    }
}
