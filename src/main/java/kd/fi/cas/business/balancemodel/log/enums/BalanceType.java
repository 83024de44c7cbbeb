/*
 * Two balance sources, in declaration order JOURNAL then STATE.
 */
package kd.fi.cas.business.balancemodel.log.enums;

/**
 * 余额模型的余额类型：日记账余额、对账单余额
 */
public enum BalanceType {
    JOURNAL, STATE
}
