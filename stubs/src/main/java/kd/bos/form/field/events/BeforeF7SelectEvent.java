// Stand-in for the host platform's BeforeF7SelectEvent: a base-data field's selection list about to open; plug-ins change its parameter and filters.
package kd.bos.form.field.events;

import java.util.List;
import java.util.ArrayList;
import kd.bos.orm.query.QFilter;
import kd.bos.form.FormShowParameter;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BeforeF7SelectEvent extends java.util.EventObject {
    private IDataEntityProperty property;
    private FormShowParameter formShowParameter;
    private int row;
    private boolean cancel;
    private List<QFilter> customQFilters = new ArrayList<>();
    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, FormShowParameter formShowParameter, int row) { super(source); this.property = property; this.formShowParameter = formShowParameter; this.row = row; }
    public IDataEntityProperty getProperty() { return property; }
    public FormShowParameter getFormShowParameter() { return formShowParameter; }
    public int getRow() { return row; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public List<QFilter> getCustomQFilters() { return customQFilters; }
    public void addCustomQFilter(QFilter filter) { customQFilters.add(filter); }
}
