// Stand-in for the host platform's BasedataEdit: a base-data field. click opens its selection list (of
// the entity the field refers to, when the model's type says; else named by the field key): the
// before-F7 listeners change the list's parameter (filters), then the view records the list opened.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.RefProperty;

public class BasedataEdit extends FieldEdit {
    private QFilter qFilter;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) { listeners.add(listener); }
    public void addBeforeQuickAddNewListener(BeforeQuickAddNewListener listener) { listeners.add(listener); }
    public void setQFilter(QFilter filter) { this.qFilter = filter; state.put("filter", String.valueOf(filter)); }

    public void click() {
        IDataEntityProperty prop = getProperty();
        String entity = prop instanceof RefProperty ? ((RefProperty) prop).getRefEntity() : key;
        ListShowParameter p = ShowFormHelper.createShowListForm(entity, this instanceof MulBasedataEdit);
        if (qFilter != null) {
            p.getListFilterParameter().getQFilters().add(qFilter);
        }
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, prop, p, getModel().getEntryCurrentRowIndex(key));
        fire(BeforeF7SelectListener.class, l -> l.beforeF7Select(e));
        if (e.isCancel()) {
            return;
        }
        p.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        getView().showForm(p);
    }
}
