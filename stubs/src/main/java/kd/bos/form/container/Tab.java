// Stand-in for the host platform's Tab: keeps its pages (added/removed by the plug-in) and the current one;
// selecting a page tells the tab-select listeners, as the client would.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<String> pages = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) { listeners.add(listener); }
    public void addItemClickListener(ItemClickListener listener) { listeners.add(listener); }
    public String getCurrentTab() { return currentTab; }
    public void activeTab(String tabKey) { currentTab = tabKey; state.put("current", tabKey); }

    public void selectTab(String tabKey) {
        activeTab(tabKey);
        fire(TabSelectListener.class, l -> l.tabSelected(new TabSelectEvent(this, tabKey)));
    }

    public void addControls(List<Map<String, Object>> controls) { insertControls(pages.size(), controls); }

    public void insertControls(int index, List<Map<String, Object>> controls) {
        for (Map<String, Object> c : controls) {
            pages.add(Math.min(index++, pages.size()), String.valueOf(c.get("key")));
        }
        state.put("pages", new ArrayList<>(pages));
    }

    public void deleteControls(String... keys) {
        pages.removeAll(List.of(keys));
        state.put("pages", new ArrayList<>(pages));
    }
}
