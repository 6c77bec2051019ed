// Stand-in for the host platform's BaseDataCustomControllerEvent: the filter a base-data controller adds to a selection list.
package kd.bos.form.field.events;

import java.util.List;
import java.util.ArrayList;
import kd.bos.orm.query.QFilter;
import kd.bos.list.ListShowParameter;

public class BaseDataCustomControllerEvent extends java.util.EventObject {
    private ListShowParameter listShowParameter;
    private List<QFilter> qfilters = new ArrayList<>();
    public BaseDataCustomControllerEvent(Object source, ListShowParameter listShowParameter) { super(source); this.listShowParameter = listShowParameter; }
    public ListShowParameter getListShowParameter() { return listShowParameter; }
    public List<QFilter> getQfilters() { return qfilters; }
    public void addQFilter(QFilter filter) { qfilters.add(filter); }
}
