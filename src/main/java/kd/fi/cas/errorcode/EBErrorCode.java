/*
 * Builds the error codes raised when a pay bill or an agent payment bill cannot be returned, have
 * its payment info changed, or be voided. Each call creates a new ErrorCode. Its code string
 * equals the method name, and its message is loaded in the current language from fi-cas-business.
 */
package kd.fi.cas.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 退单、代发单错误码
 */
public class EBErrorCode {

    public ErrorCode BACK_STATUS_ERROR() {
        // These are instance methods, so callers need an EBErrorCode object. Resource ids run from
        // EBErrorCode_0 to EBErrorCode_8 in method order, and a new code needs the next unused id.
        return new ErrorCode("BACK_STATUS_ERROR",
                ResManager.loadKDString("当前单据状态不允许退单。", "EBErrorCode_0", "fi-cas-business", new Object[0]));
    }

    public ErrorCode BACK_NO_LINK() {
        return new ErrorCode("BACK_NO_LINK",
                ResManager.loadKDString("无来源单据的付款单不能退单。", "EBErrorCode_1", "fi-cas-business", new Object[0]));
    }

    public ErrorCode BACK_NO_CASREC() {
        return new ErrorCode("BACK_NO_CASREC",
                ResManager.loadKDString("来源为收款单的付款单不能退单。", "EBErrorCode_2", "fi-cas-business", new Object[0]));
    }

    public ErrorCode BACK_NO_BEI_INTELPAY() {
        return new ErrorCode("BACK_NO_BEI_INTELPAY",
                ResManager.loadKDString("来源为交易明细的付款单不能退单。", "EBErrorCode_3", "fi-cas-business", new Object[0]));
    }

    public ErrorCode AGENBACK_NO_LINK() {
        return new ErrorCode("AGENBACK_NO_LINK",
                ResManager.loadKDString("无来源单据的代发单不能退单。", "EBErrorCode_4", "fi-cas-business", new Object[0]));
    }

    public ErrorCode AGENCY_ISREPAY_NOBACK() {
        return new ErrorCode("AGENCY_ISREPAY_NOBACK",
                ResManager.loadKDString("失败重付生成的代发单不能退单。", "EBErrorCode_5", "fi-cas-business", new Object[0]));
    }

    public ErrorCode AGENCY_MATCHED_NOBACK() {
        return new ErrorCode("AGENCY_MATCHED_NOBACK",
                ResManager.loadKDString("代发单已匹配，不能退单。", "EBErrorCode_6", "fi-cas-business", new Object[0]));
    }

    public ErrorCode AGENCY_MATCHED_NOCHANGEINFO() {
        return new ErrorCode("AGENCY_MATCHED_NOCHANGEINFO",
                ResManager.loadKDString("代发单已匹配，不能变更支付信息。", "EBErrorCode_7", "fi-cas-business", new Object[0]));
    }

    public ErrorCode AGENCY_MATCHED_NODELETE() {
        return new ErrorCode("AGENCY_MATCHED_NODELETE",
                ResManager.loadKDString("代发单已匹配，不能作废。", "EBErrorCode_8", "fi-cas-business", new Object[0]));
    }
}
