// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** The messages of one validator. */
public class ValidateResult {
    private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private boolean success = true;

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void setAllErrorInfo(List<OperateErrorInfo> allErrorInfo) {
        this.allErrorInfo = allErrorInfo;
    }

    /** The messages of the validator, one a line. */
    public String getMessage() {
        StringBuilder b = new StringBuilder();
        for (OperateErrorInfo i : allErrorInfo) {
            b.append(b.length() == 0 ? "" : "\n").append(i.getMessage());
        }
        return b.toString();
    }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
    }

    public boolean isSuccess() {
        return success && allErrorInfo.stream().noneMatch(i -> i.getLevel() == ErrorLevel.Error || i.getLevel() == ErrorLevel.FatalError);
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
