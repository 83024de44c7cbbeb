/*
 * Creates error codes shared by cashier bills: a missing current period, and a bank account that
 * the paying org may not use, that is frozen or that is closed.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 出纳通用错误码
 */
public class CasErrorCode {

    /**
     * Signals that the org has no cashier current period yet.
     */
    public ErrorCode CURRENTPERIOD_IS_NULL() {
        return new ErrorCode("CURRENTPERIOD_IS_NULL",
                ResManager.loadKDString("组织的出纳当前期间为空，请先完成出纳初始化。", "CasErrorCode_0", "fi-cas-business", new Object[0]));
    }

    public ErrorCode ORG_NOT_ACCTAUTH() {
        return new ErrorCode("ORG_NOT_ACCTAUTH",
                ResManager.loadKDString("付款组织没有该银行账户的使用权限。", "CasErrorCode_1", "fi-cas-business", new Object[0]));
    }

    public ErrorCode ACCT_IS_FREEZE() {
        return new ErrorCode("ACCT_IS_FREEZE",
                ResManager.loadKDString("银行账户已冻结，暂无法进行业务处理。", "CasErrorCode_2", "fi-cas-business", new Object[0]));
    }

    public ErrorCode ACCT_IS_CLOSE() {
        return new ErrorCode("ACCT_IS_CLOSE",
                ResManager.loadKDString("银行账户已销户，暂无法进行业务处理。", "CasErrorCode_4", "fi-cas-business", new Object[0]));
    }
}
