/*
 * Three outcome codes; BankService sync returns only SUCCESS or ERROR.
 */
package kd.fi.cas.business.ebservice.bean;

/**
 * 银企处理结果状态：成功、失败、回滚（银行单据退回待提交）
 */
public enum EBResultStatusCode {
    SUCCESS, ERROR, ROLLBACK
}
