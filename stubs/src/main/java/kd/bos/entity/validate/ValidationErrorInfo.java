// Stand-in for the host platform's ValidationErrorInfo: a validator's error on one data entity (row).
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {

    private final String dataEntityIndexKey;
    private final int dataEntityIndex;
    private final int rowIndex;
    private final String title;

    public ValidationErrorInfo(String dataEntityIndexKey, Object pkValue, int dataEntityIndex, int rowIndex,
            String errorCode, String title, String message, ErrorLevel level) {
        super(errorCode, level, pkValue);
        this.dataEntityIndexKey = dataEntityIndexKey;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
        this.title = title;
        setMessage(message);
    }

    public String getDataEntityIndexKey() { return dataEntityIndexKey; }
    public int getDataEntityIndex() { return dataEntityIndex; }
    public int getRowIndex() { return rowIndex; }
    public String getTitle() { return title; }
}
