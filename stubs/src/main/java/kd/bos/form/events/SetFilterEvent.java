// Stand-in for the host platform's SetFilterEvent: a list building its filter; plug-ins add conditions and the order.
package kd.bos.form.events;

import java.util.List;
import java.util.ArrayList;
import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends java.util.EventObject {
    private List<QFilter> customQFilters = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;
    public SetFilterEvent(Object source) { super(source); }
    public List<QFilter> getCustomQFilters() { return customQFilters; }
    public void setCustomQFilters(List<QFilter> customQFilters) { this.customQFilters = customQFilters; }
    public String getOrderBy() { return orderBy; }
    public void setOrderBy(String orderBy) { this.orderBy = orderBy; }
    public List<QFilter> getQFilters() { return qFilters; }
    @SuppressWarnings({"unchecked", "rawtypes"}) public void setQFilters(List qFilters) { this.qFilters = qFilters; }
}
