// Stand-in for the host platform's ClosedCallBackEvent: an opened form closed; carries the action id of its CloseCallBack and the data it returned.
package kd.bos.form.events;

public class ClosedCallBackEvent extends java.util.EventObject {
    private String actionId;
    private Object returnData;
    public ClosedCallBackEvent(Object source, String actionId, Object returnData) { super(source); this.actionId = actionId; this.returnData = returnData; }
    public String getActionId() { return actionId; }
    public Object getReturnData() { return returnData; }
}
