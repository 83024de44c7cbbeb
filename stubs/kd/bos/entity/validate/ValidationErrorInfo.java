// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {
    private final int dataEntityIndex;
    private final int rowIndex;

    public ValidationErrorInfo(String displayToFieldKey, Object pkValue, int dataEntityIndex, int rowIndex,
                               String errorCode, String title, String message, ErrorLevel level) {
        super(errorCode, level, pkValue, null);
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
        setTitle(title);
        setMessage(message);
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    /**
     * This stub discards the sub-row index, which the platform's class keeps.
     */
    public void setSubRowIndex(int subRowIndex) {
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
