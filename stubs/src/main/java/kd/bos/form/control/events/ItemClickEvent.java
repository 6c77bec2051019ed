// Stand-in for the host platform's ItemClickEvent: a toolbar item clicked (the runner's `item KEY`).
package kd.bos.form.control.events;

public class ItemClickEvent extends java.util.EventObject {
    private String itemKey;
    private String operationKey;
    public ItemClickEvent(Object source, String itemKey, String operationKey) { super(source); this.itemKey = itemKey; this.operationKey = operationKey; }
    public String getItemKey() { return itemKey; }
    public String getOperationKey() { return operationKey; }
}
