/*
 * Creates the error codes for payment-bill checks on entry date, submit, settlement and supplier
 * state, and above all the many reasons a cancel-payment request is refused. Each call builds a
 * fresh ErrorCode with the method name as identifier and a message resolved through ResManager by
 * resource key. The methods are instance methods and hold no state.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 付款单错误码
 */
public class PaymentErrorCode {

    public ErrorCode BIZDATE_BEFORE_CURRENTPERIOD() {
        return new ErrorCode("BIZDATE_BEFORE_CURRENTPERIOD",
                ResManager.loadKDString("不允许录入当前期间之前的付款单。", "PaymentErrorCode_0", "fi-cas-business", new Object[0]));
    }

    public ErrorCode STATUS_CANNOT_SUBMIT() {
        return new ErrorCode("STATUS_CANNOT_SUBMIT",
                ResManager.loadKDString("只有暂存状态的付款单才能提交。", "PaymentErrorCode_1", "fi-cas-business", new Object[0]));
    }

    // 参数为字段名称
    public ErrorCode BILL_CANNOT_NULL() {
        // loadKDString gets no arguments, so the %s is left for the caller; for example,
        // formatting with a field caption gives that field's required-field message.
        return new ErrorCode("BILL_CANNOT_NULL",
                ResManager.loadKDString("%s不能为空。", "PaymentErrorCode_2", "fi-cas-business", new Object[0]));
    }

    // 参数为字段名称
    public ErrorCode BILL_CAN_NULL() {
        // Counterpart of BILL_CANNOT_NULL for a field that must stay empty; its placeholder is
        // filled the same way.
        return new ErrorCode("BILL_CAN_NULL",
                ResManager.loadKDString("%s应为空。", "PaymentErrorCode_3", "fi-cas-business", new Object[0]));
    }

    public ErrorCode CDM_CANNOT_ENTR() {
        return new ErrorCode("CDM_CANNOT_ENTR",
                ResManager.loadKDString("结算方式为票据类时不支持委托付款。", "PaymentErrorCode_4", "fi-cas-business", new Object[0]));
    }

    public ErrorCode CANOTDOTHISOP_WHENSUPPLIERFREEZE() {
        return new ErrorCode("CANOTDOTHISOP_WHENSUPPLIERFREEZE",
                ResManager.loadKDString("收款供应商已被冻结（停止付款），不能进行此操作。", "PaymentErrorCode_5", "fi-cas-business", new Object[0]));
    }

    /**
     * The cancel-pay codes from here down each name one state that blocks cancelling. They cover
     * wrong status, submission to the bank channel, a generated voucher, a finished downstream
     * receipt, linked bills or a draft trade bill, delegated payment, and a receivable not in
     * saved state.
     */
    public ErrorCode STATUS_CANNOT_CANCELPAY() {
        return new ErrorCode("STATUS_CANNOT_CANCELPAY",
                ResManager.loadKDString("只有已付款状态的付款单才能取消付款。", "PaymentErrorCode_6", "fi-cas-business", new Object[0]));
    }

    public ErrorCode COMMITBE_CANNOT_CANCELPAY() {
        return new ErrorCode("COMMITBE_CANNOT_CANCELPAY",
                ResManager.loadKDString("付款单已提交银企支付，不能取消付款。", "PaymentErrorCode_7", "fi-cas-business", new Object[0]));
    }

    public ErrorCode VRRCBILL_CANNOT_CANCELPAY() {
        return new ErrorCode("VRRCBILL_CANNOT_CANCELPAY",
                ResManager.loadKDString("源付款单已生成凭证，不能取消付款。", "PaymentErrorCode_8", "fi-cas-business", new Object[0]));
    }

    public ErrorCode DESTBILL_CANNOT_CANCELPAY() {
        return new ErrorCode("DESTBILL_CANNOT_CANCELPAY",
                ResManager.loadKDString("下游收款单已收款，不能取消付款，请先取消收款。", "PaymentErrorCode_9", "fi-cas-business", new Object[0]));
    }

    public ErrorCode CDM_CANNO_CANCEL() {
        return new ErrorCode("CDM_CANNO_CANCEL",
                ResManager.loadKDString("关联的票据已处理，不能取消付款。", "PaymentErrorCode_10", "fi-cas-business", new Object[0]));
    }

    public ErrorCode CDM_CANNO_CANCELDRAFT() {
        return new ErrorCode("CDM_CANNO_CANCELDRAFT",
                ResManager.loadKDString("付款单已生成票据交易单，不能取消付款，请先删除票据交易单。", "PaymentErrorCode_11", "fi-cas-business", new Object[0]));
    }

    public ErrorCode WT_NOT_CANCELPAY() {
        return new ErrorCode("WT_NOT_CANCELPAY",
                ResManager.loadKDString("委托付款的付款单不能取消付款。", "PaymentErrorCode_12", "fi-cas-business", new Object[0]));
    }

    // 参数：付款单号、应收单组织、应收单号、应收单号
    public ErrorCode ARBILL() {
        // Positional placeholders let String.format take four values in order; with only three
        // values the %4$s slot throws MissingFormatArgumentException.
        return new ErrorCode("ARBILL",
                ResManager.loadKDString("付款单%1$s对应的%2$s的应收单%3$s不是暂存状态，不能取消付款，请先撤销应收单%4$s。", "PaymentErrorCode_13", "fi-cas-business", new Object[0]));
    }
}
