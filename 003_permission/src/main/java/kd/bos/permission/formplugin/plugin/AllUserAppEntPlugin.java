/*
 * Clears all permission caches after every operation on the form and limits the app selector to
 * the ids returned by PermCommonUtil.getAllUserAppIds.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.List;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 全局用户分配="适用应用"列表
 *
 */
public class AllUserAppEntPlugin extends AbstractFormPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Runs regardless of the operation's key or result.
        PermissionServiceHelper.clearAllCache();
    }

    @Override
    public void initialize() {
        super.initialize();
        BasedataEdit bde = (BasedataEdit) this.getControl("app");
        // If the form has no app control, no filter is registered.
        if(bde != null) {
            bde.addBeforeF7SelectListener(evt -> {
                // The id list is fetched each time the selector is about to open, not once at
                // initialize.
                List<String> allUserAppIds = PermCommonUtil.getAllUserAppIds();
                QFilter qFilter = new QFilter("id", "in", allUserAppIds);
                evt.addCustomQFilter(qFilter);
            });
        }
    }
}
