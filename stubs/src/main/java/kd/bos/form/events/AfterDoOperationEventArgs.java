// Stand-in for the host platform's AfterDoOperationEventArgs: an operation done, with its result.
package kd.bos.form.events;

import kd.bos.entity.operate.result.OperationResult;

public class AfterDoOperationEventArgs extends java.util.EventObject {
    private String operateKey;
    private OperationResult operationResult;
    public AfterDoOperationEventArgs(Object source, String operateKey, OperationResult operationResult) { super(source); this.operateKey = operateKey; this.operationResult = operationResult; }
    public String getOperateKey() { return operateKey; }
    public OperationResult getOperationResult() { return operationResult; }
}
