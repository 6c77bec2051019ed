// Stand-in for the host platform's CloseCallBack: who is told (closedCallBack) when an opened form closes, and with which action id.
package kd.bos.form;

public class CloseCallBack {
    private Object plugin;
    private String actionId;
    public CloseCallBack(Object plugin, String actionId) { this.plugin = plugin; this.actionId = actionId; }
    public Object getPlugin() { return plugin; }
    public String getActionId() { return actionId; }
}
