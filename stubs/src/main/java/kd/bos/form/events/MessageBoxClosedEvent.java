// Stand-in for the host platform's MessageBoxClosedEvent: a confirm box answered (the runner's `yes`/`no`).
package kd.bos.form.events;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent extends java.util.EventObject {
    private String callBackId;
    private MessageBoxResult result;
    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result) { super(source); this.callBackId = callBackId; this.result = result; }
    public String getCallBackId() { return callBackId; }
    public MessageBoxResult getResult() { return result; }
}
