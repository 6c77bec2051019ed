// Stand-in for the host platform's FilterGrid: keeps the entity, the columns offered and the filter
// condition set on it; its state returns that condition as the client would.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private final FilterGridState filterGridState = new FilterGridState();

    public void setEntityNumber(String entityNumber) { state.put("entityNumber", entityNumber); }
    public void setFilterColumns(List<Map<String, Object>> columns) { state.put("filterColumns", columns.size()); }
    public void addCustomCompareTypes(String fieldKey, List<CompareType> compareTypes) { state.put("compareTypes." + fieldKey, compareTypes.size()); }
    public void SetValue(FilterCondition condition) { filterGridState.filterCondition = condition; }
    public FilterGridState getFilterGridState() { return filterGridState; }

    /** The filter condition the grid holds. */
    public static class FilterGridState {
        private FilterCondition filterCondition;

        public FilterCondition getFilterCondition() { return filterCondition; }
    }
}
