/*
 * Holds the outcome of building one reconciliation result: the result object on success or an
 * error message on failure. The class itself does not enforce that only one of them is set.
 */
package kd.fi.cas.opplugin.checkAcct;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 生成一张对账结果：成功时为对账结果单，失败时为错误信息
 */
public class MatchResult {
    private DynamicObject checkRes;
    private String errorMessage;

    public DynamicObject getCheckRes() {
        return checkRes;
    }

    public void setCheckRes(DynamicObject checkRes) {
        this.checkRes = checkRes;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
