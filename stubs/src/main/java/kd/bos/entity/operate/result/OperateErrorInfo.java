// Stand-in for the host platform's OperateErrorInfo: an operation error on one data entity.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {

    private final String errorCode;
    private final ErrorLevel errorLevel;
    private final Object pkValue;
    private String message;

    public OperateErrorInfo(String errorCode, ErrorLevel errorLevel, Object pkValue) {
        this.errorCode = errorCode;
        this.errorLevel = errorLevel;
        this.pkValue = pkValue;
    }

    public String getErrorCode() { return errorCode; }
    public ErrorLevel getErrorLevel() { return errorLevel; }
    @Override
    public Object getPkValue() { return pkValue; }
    @Override
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    @Override
    public String toString() {
        return errorLevel + " " + errorCode + " [" + pkValue + "] " + message;
    }
}
