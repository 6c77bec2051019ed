/*
 * Guards opening of the admin-scheme form. The shared permission check from the implemented
 * interface runs first. Opening is then cancelled with a localized message unless the current user
 * passes PermCommonUtil.isCosmicUser.
 */
package kd.bos.permission.formplugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.cache.util.PermCommonUtil;

public class AdminSchemePlugin extends AbstractFormPlugin implements preOpenPermFormCheck {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        this.preOpenPermForm(e);

        // This check uses the numeric user id, while the admin-type list compares a string id.
        long userId = RequestContext.get().getCurrUserId();
        if(!PermCommonUtil.isCosmicUser(userId)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是cosmic，不能使用此功能", "AdminSchemePlugin_0", "bos-permission-formplugin"));
            return;
        }
    }
}
