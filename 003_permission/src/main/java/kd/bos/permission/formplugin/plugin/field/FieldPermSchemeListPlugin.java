/*
 * Tree list plugin for field permission schemes. Outside lookup mode it limits rows to those with
 * issystem "0", and it cancels any operation not started as a form operation.
 */
package kd.bos.permission.formplugin.plugin.field;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 * description:字段权限方案列表插件
 *
 */
public class FieldPermSchemeListPlugin extends AbstractTreeListPlugin {
    private static Log logger = LogFactory.getLog(FieldPermSchemeListPlugin.class);

    @Override
    public void setFilter(SetFilterEvent e) {

        // The base filters are kept, and the issystem condition is appended to them.
        super.setFilter(e);

        FormShowParameter fsp = getView().getFormShowParameter();

        // The cast assumes this plugin only runs on list views.
        ListShowParameter lsp = (ListShowParameter) fsp;

        // In lookup mode no issystem filter is added, so system schemes can be picked.
        if (!lsp.isLookUp()) {
            e.getQFilters().add(new QFilter("issystem", "=", "0"));
        }
    }

    /**
     * 取消来源不是表单操作的操作
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        Object source = e.getSource();
        if (!(source instanceof FormOperate)) {
            e.setCancel(true);
        }
    }
}
