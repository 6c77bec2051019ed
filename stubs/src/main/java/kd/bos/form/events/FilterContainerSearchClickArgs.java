// Stand-in for the host platform's FilterContainerSearchClickArgs: a filter container's search.
package kd.bos.form.events;

import kd.bos.form.control.events.SearchClickEvent;

public class FilterContainerSearchClickArgs extends java.util.EventObject {
    private SearchClickEvent searchClickEvent;
    public FilterContainerSearchClickArgs(Object source, SearchClickEvent searchClickEvent) { super(source); this.searchClickEvent = searchClickEvent; }
    public SearchClickEvent getSearchClickEvent() { return searchClickEvent; }
}
