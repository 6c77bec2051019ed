/*
 * Narrows base-data selection to records whose adminscheme equals the id of an enabled
 * perm_adminscheme row, by adding that condition to the event's core filters.
 */
package kd.bos.permission.formplugin.plugin;

import kd.bos.base.IBasedataController;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按启用的管理方案过滤
 *
 */
public class AdminGroupDataCustomFilter implements IBasedataController {
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent e) {
        this.addEnableAdminSchemeFilter(e);
    }

    private void addEnableAdminSchemeFilter(BaseDataCustomControllerEvent e) {
        DynamicObject dObj =
            QueryServiceHelper.queryOne("perm_adminscheme", "id",
                new QFilter("enable", "=", '1').toArray());
        // When no scheme is enabled, no filter is added and the selection is not narrowed.
        if (dObj != null) {
            QFilter q = new QFilter("adminscheme", "=", dObj.getLong("id"));
            e.getQfilters().add(q);
        }

    }
}
