// Stand-in for the host platform's OperationColItem: an operation link in a list row's operation column.
package kd.bos.form.operatecol;

public class OperationColItem {
    private String operationKey;
    private boolean visible;
    public OperationColItem(String operationKey) { this.operationKey = operationKey; }
    public String getOperationKey() { return operationKey; }
    public void setVisible(boolean visible) { this.visible = visible; }
}
