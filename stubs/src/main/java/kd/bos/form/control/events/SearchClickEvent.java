// Stand-in for the host platform's SearchClickEvent: a filter container's search, with its fast filter values.
package kd.bos.form.control.events;

import java.util.List;
import java.util.Map;
import kd.bos.orm.query.QFilter;

public class SearchClickEvent extends java.util.EventObject {
    private Map<String, List<Object>> fastFilterValues;
    private List<QFilter> fastQFilters;
    public SearchClickEvent(Object source, Map<String, List<Object>> fastFilterValues, List<QFilter> fastQFilters) { super(source); this.fastFilterValues = fastFilterValues; this.fastQFilters = fastQFilters; }
    public Map<String, List<Object>> getFastFilterValues() { return fastFilterValues; }
    public List<QFilter> getFastQFilters() { return fastQFilters; }
    public Map<String, List<Object>> getFilterValues() { return fastFilterValues; }
}
