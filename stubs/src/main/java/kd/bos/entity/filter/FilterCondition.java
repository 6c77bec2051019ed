// Stand-in for the host platform's FilterCondition: a stored filter (data rule, operation rule):
// its rows, and an optional filter expression text.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();
    private String filter;

    public List<SimpleFilterRow> getFilterRow() { return filterRow; }
    public void setFilterRow(List<SimpleFilterRow> filterRow) { this.filterRow = filterRow == null ? new ArrayList<>() : filterRow; }
    public String getFilter() { return filter; }
    public void setFilter(String filter) { this.filter = filter; }
}
