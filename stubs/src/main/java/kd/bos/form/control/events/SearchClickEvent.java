// Stand-in for the host platform's SearchClickEvent: a filter container's search: the filter values by kind (fast filter, custom filter ...) and the fast filters as conditions.
package kd.bos.form.control.events;

import java.util.List;
import java.util.Map;
import kd.bos.orm.query.QFilter;

public class SearchClickEvent extends java.util.EventObject {
    private Map<String, List<Map<String, List<Object>>>> filterValues;
    private List<QFilter> fastQFilters;
    public SearchClickEvent(Object source, Map<String, List<Map<String, List<Object>>>> filterValues, List<QFilter> fastQFilters) { super(source); this.filterValues = filterValues; this.fastQFilters = fastQFilters; }
    public Map<String, List<Map<String, List<Object>>>> getFilterValues() { return filterValues; }
    public List<QFilter> getFastQFilters() { return fastQFilters; }
    public List<Map<String, List<Object>>> getFastFilterValues() { return filterValues.get("fastfilter"); }
}
