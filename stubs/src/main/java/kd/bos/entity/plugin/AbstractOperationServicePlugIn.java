// Stand-in for the host platform's AbstractOperationServicePlugIn: base of operation plug-ins;
// OperationServiceHelper calls onAddValidators, then beginOperationTransaction before the save/delete.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    private String entityKey;
    private String operationKey;
    private OperateOption option;
    private OperationResult operationResult;

    /** Called by the operation runner before any event. */
    public void initialize(String entityKey, String operationKey, OperateOption option, OperationResult operationResult) {
        this.entityKey = entityKey;
        this.operationKey = operationKey;
        this.option = option;
        this.operationResult = operationResult;
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public String getEntityKey() { return entityKey; }
    public String getOperationKey() { return operationKey; }
    public OperateOption getOption() { return option; }
    public OperationResult getOperationResult() { return operationResult; }
}
