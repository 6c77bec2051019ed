// Stand-in for the host platform's BeginOperationTransactionArgs: the data entities about to be
// saved or deleted; a plug-in may replace them or cancel the operation.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeginOperationTransactionArgs {

    private final String operationKey;
    private DynamicObject[] dataEntities;
    private boolean cancelOperation;

    public BeginOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() { return operationKey; }
    public DynamicObject[] getDataEntities() { return dataEntities; }
    public void setDataEntities(DynamicObject[] dataEntities) { this.dataEntities = dataEntities; }
    public boolean isCancelOperation() { return cancelOperation; }
    public void setCancelOperation(boolean cancelOperation) { this.cancelOperation = cancelOperation; }
}
