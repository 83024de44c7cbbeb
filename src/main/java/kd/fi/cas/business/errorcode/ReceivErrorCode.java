/*
 * Creates the error codes for receipt-bill checks: the saved, submitted and audited states each
 * gate one step, plus checks on agent receipts and the business date. Every call returns a new
 * ErrorCode named after its method, with text resolved through ResManager.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 收款单错误码
 */
public class ReceivErrorCode {

    public ErrorCode STATUS_CANNOT_SUBMIT() {
        return new ErrorCode("STATUS_CANNOT_SUBMIT",
                ResManager.loadKDString("只有暂存状态的收款单才能提交。", "ReceivErrorCode_2", "fi-cas-business", new Object[0]));
    }

    /**
     * Submit and delete require saved, audit requires submitted, and receive requires audited.
     */
    public ErrorCode STATUS_CANNOT_AUDIT() {
        return new ErrorCode("STATUS_CANNOT_AUDIT",
                ResManager.loadKDString("只有已提交状态的收款单才能审核。", "ReceivErrorCode_3", "fi-cas-business", new Object[0]));
    }

    public ErrorCode STATUS_CANNOT_DELETE() {
        return new ErrorCode("STATUS_CANNOT_DELETE",
                ResManager.loadKDString("只有暂存状态的收款单才能删除。", "ReceivErrorCode_4", "fi-cas-business", new Object[0]));
    }

    public ErrorCode STATUS_CANNOT_REC() {
        return new ErrorCode("STATUS_CANNOT_REC",
                ResManager.loadKDString("只有已审核状态的收款单才能收款。", "ReceivErrorCode_5", "fi-cas-business", new Object[0]));
    }

    public ErrorCode TRAG_CANNOT_REC() {
        return new ErrorCode("TRAG_CANNOT_REC",
                ResManager.loadKDString("代理收款的收款单，分录的实际收款公司不能为空。", "ReceivErrorCode_6", "fi-cas-business", new Object[0]));
    }

    /**
     * Unlike the payment and agent-pay codes of the same name, this text compares the date with
     * the start date of the current period.
     */
    public ErrorCode BIZDATE_BEFORE_CURRENTPERIOD() {
        return new ErrorCode("BIZDATE_BEFORE_CURRENTPERIOD",
                ResManager.loadKDString("业务日期不能早于出纳当前期间的开始日期。", "ReceivErrorCode_7", "fi-cas-business", new Object[0]));
    }
}
