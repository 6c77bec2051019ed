// Stand-in for the host platform's OperationResult: outcome of an operation (success flag, ids
// saved, errors of the operation and of its validators).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private boolean success = true;
    private String message;
    private boolean showMessage = true;
    private int billCount;
    private List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public boolean isShowMessage() { return showMessage; }
    public void setShowMessage(boolean showMessage) { this.showMessage = showMessage; }
    public int getBillCount() { return billCount; }
    public void setBillCount(int billCount) { this.billCount = billCount; }
    public List<Object> getSuccessPkIds() { return successPkIds; }
    public void setSuccessPkIds(List<?> successPkIds) { this.successPkIds = new ArrayList<>(successPkIds); }
    /** Errors of the operation itself (not of its validators). */
    public List<OperateErrorInfo> getAllErrorInfo() { return allErrorInfo; }
    public void addErrorInfo(OperateErrorInfo info) { allErrorInfo.add(info); }
    public ValidateResultCollection getValidateResult() { return validateResult; }
    public void setValidateResult(ValidateResultCollection validateResult) { this.validateResult = validateResult; }

    /** The operation's errors followed by every validator's errors. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(allErrorInfo);
        for (ValidateResult r : validateResult.getValidateErrors()) {
            all.addAll(r.getAllErrorInfo());
        }
        return all;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", successPkIds=" + successPkIds
                + (message == null ? "" : ", message=" + message) + ", errors=" + getAllErrorOrValidateInfo() + "}";
    }
}
