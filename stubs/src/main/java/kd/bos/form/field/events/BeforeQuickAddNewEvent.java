// Stand-in for the host platform's BeforeQuickAddNewEvent: a base-data field about to add a record; plug-ins change the parameter.
package kd.bos.form.field.events;

import kd.bos.form.FormShowParameter;

public class BeforeQuickAddNewEvent extends java.util.EventObject {
    private FormShowParameter showParameter;
    public BeforeQuickAddNewEvent(Object source, FormShowParameter showParameter) { super(source); this.showParameter = showParameter; }
    public FormShowParameter getShowParameter() { return showParameter; }
}
