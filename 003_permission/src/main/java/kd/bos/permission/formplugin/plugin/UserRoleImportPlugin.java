/*
 * After data is imported through this form, PermissionServiceHelper.clearAllCache() is called,
 * discarding all cached permission data.
 */
package kd.bos.permission.formplugin.plugin;

import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class UserRoleImportPlugin extends AbstractFormPlugin {

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        PermissionServiceHelper.clearAllCache();
    }
}
