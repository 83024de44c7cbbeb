/*
 * Builds the error codes raised when an agent-pay bill fails a check. Each call returns a new
 * ErrorCode whose identifier matches the method name and whose message comes from ResManager by
 * resource key in the fi-cas-business project. These are instance methods, so callers need an
 * instance, but none of them holds state.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 代发单错误码
 */
public class AgentPayErrorCode {

    public ErrorCode STATUS_CANNOT_COMMITBE() {
        return new ErrorCode("STATUS_CANNOT_COMMITBE",
                ResManager.loadKDString("只有已审核状态的代发单才能提交银企。", "AgentPayErrorCode_1", "fi-cas-business", new Object[0]));
    }

    public ErrorCode DELEG_AGENTPAY() {
        return new ErrorCode("DELEG_AGENTPAY",
                ResManager.loadKDString("已委托其他组织付款，由受理方提交银企。", "AgentPayErrorCode_2", "fi-cas-business", new Object[0]));
    }

    /**
     * Used for the amount check; the text says the amount may not be below zero.
     */
    public ErrorCode AMOUNT_MUST_MORETHANZERO() {
        return new ErrorCode("AMOUNT_MUST_MORETHANZERO",
                ResManager.loadKDString("付款金额不能小于0。", "AgentPayErrorCode_4", "fi-cas-business", new Object[0]));
    }

    public ErrorCode EMPTYSETTLETYEP_CANNOT_COMMITBE() {
        return new ErrorCode("EMPTYSETTLETYEP_CANNOT_COMMITBE",
                ResManager.loadKDString("结算方式为空的代发单不能提交银企。", "AgentPayErrorCode_5", "fi-cas-business", new Object[0]));
    }

    public ErrorCode SETTLETYEP_MUSTSUPPORT_PAYTHROUGHBE() {
        // Paired with the empty settlement check above: that one rejects a missing settlement
        // type, and this one a settlement whose channel is not bank-enterprise.
        return new ErrorCode("SETTLETYEP_MUSTSUPPORT_PAYTHROUGHBE",
                ResManager.loadKDString("支付渠道为银企互联的代发单才能提交银企。", "AgentPayErrorCode_8", "fi-cas-business", new Object[0]));
    }

    // 参数为分录行号
    public ErrorCode EMPTYBANKNUM_CANNOT_COMMITBE() {
        // loadKDString gets no arguments here, so %s stays in the text and the caller must fill
        // it; for example, String.format with 3 puts row 3 into the message.
        return new ErrorCode("EMPTYBANKNUM_CANNOT_COMMITBE",
                ResManager.loadKDString("分录第%s行，收款联行号为空，不能提交银企。", "AgentPayErrorCode_9", "fi-cas-business", new Object[0]));
    }

    // 参数为分录行号
    public ErrorCode EMPTYPROVINCE_CANNOT_COMMITBE() {
        return new ErrorCode("EMPTYPROVINCE_CANNOT_COMMITBE",
                ResManager.loadKDString("分录第%s行，收款省份为空，不能提交银企。", "AgentPayErrorCode_10", "fi-cas-business", new Object[0]));
    }

    // 参数为分录行号
    public ErrorCode EMPTYCITY_CANNOT_COMMITBE() {
        return new ErrorCode("EMPTYCITY_CANNOT_COMMITBE",
                ResManager.loadKDString("分录第%s行，收款城市为空，不能提交银企。", "AgentPayErrorCode_11", "fi-cas-business", new Object[0]));
    }

    // 参数为分录行号
    public ErrorCode EMPTYREMARK_CANNOT_COMMITBE() {
        return new ErrorCode("EMPTYREMARK_CANNOT_COMMITBE",
                ResManager.loadKDString("分录第%s行，付款用途为空，不能提交银企。", "AgentPayErrorCode_13", "fi-cas-business", new Object[0]));
    }

    /**
     * Same identifier as the payment-bill and receipt-bill codes of this name, with agent-pay
     * wording.
     */
    public ErrorCode BIZDATE_BEFORE_CURRENTPERIOD() {
        return new ErrorCode("BIZDATE_BEFORE_CURRENTPERIOD",
                ResManager.loadKDString("不允许录入当前期间之前的代发单。", "AgentPayErrorCode_37", "fi-cas-business", new Object[0]));
    }
}
