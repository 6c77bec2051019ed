// Stand-in for the host platform's Search box: keeps its search key and enter listeners (fired by the runner's `click KEY=TEXT`).
package kd.bos.form.control;

import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    public void addEnterListener(SearchEnterListener listener) { listeners.add(listener); }
    public void setSearchKey(String text) { state.put("searchKey", text); }
}
