// Stand-in for the host platform's TabSelectEvent: a tab page selected.
package kd.bos.form.control.events;

public class TabSelectEvent extends java.util.EventObject {
    private String tabKey;
    public TabSelectEvent(Object source, String tabKey) { super(source); this.tabKey = tabKey; }
    public String getTabKey() { return tabKey; }
}
