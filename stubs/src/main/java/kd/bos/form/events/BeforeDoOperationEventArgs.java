// Stand-in for the host platform's BeforeDoOperationEventArgs: an operation about to run; a plug-in may cancel it with a message.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs extends java.util.EventObject {
    private String cancelMessage;
    private ListSelectedRowCollection listSelectedData;
    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectedData) { super(source); this.listSelectedData = listSelectedData; }
    public String getCancelMessage() { return cancelMessage; }
    public void setCancelMessage(String cancelMessage) { this.cancelMessage = cancelMessage; }
    public ListSelectedRowCollection getListSelectedData() { return listSelectedData; }
    public boolean cancel;
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
