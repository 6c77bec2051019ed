// Stand-in for the host platform's BeforeItemClickEvent: a toolbar item click about to happen; a plug-in may cancel it.
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends BeforeClickEvent {
    private String itemKey;
    private String operationKey;
    public BeforeItemClickEvent(Object source, String itemKey, String operationKey) { super(source); this.itemKey = itemKey; this.operationKey = operationKey; }
    public String getItemKey() { return itemKey; }
    public String getOperationKey() { return operationKey; }
}
