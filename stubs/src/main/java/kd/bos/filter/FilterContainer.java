// Stand-in for the host platform's FilterContainer: the filter panel of a list; keeps its listeners and
// the fast filter values (none typed here).
package kd.bos.filter;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.SearchClickListener;

public class FilterContainer extends Control {
    public void setBillFormId(String billFormId) { state.put("billFormId", billFormId); }
    public void addSearchClickListener(SearchClickListener listener) { listeners.add(listener); }
    public void addAfterSearchClickListener(AfterSearchClickListener listener) { listeners.add(listener); }
    public void clearFast() { state.remove("fast"); }
    public FilterContainerFilterValues getCachedFilterValues() { return new FilterContainerFilterValues(null); }
}
