/*
 * Builds payment-bill operation services on BillStatusOpService, each loading the same four fields
 * and keeping the bank-enterprise commit check. Audit drops the status check, while unsubmit and
 * unaudit require the submitted and audited status respectively.
 */
package kd.fi.cas.business.opservice.factory;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 付款单操作服务工厂：按操作校验单据状态
 */
public class PaymentBillFactory {

    // 审核：单据状态由审核校验器校验，这里只校验是否已提交银企
    public static IOpService getAuditService() {
        // The two nulls disable only the status check. The bank-enterprise check still applies.
        return opService(null, null);
    }

    // 撤销提交
    public static IOpService getUnSubmitService() {
        return opService(BillStatusEnum.SUBMIT, ResManager.loadKDString("只有已提交状态的单据允许撤销提交。", "PaymentBillFactory_1", "fi-cas-business", new Object[0]));
    }

    // 反审核
    public static IOpService getUnAuditService() {
        return opService(BillStatusEnum.AUDIT, ResManager.loadKDString("只有已审核状态的单据允许反审核。", "PaymentBillFactory_2", "fi-cas-business", new Object[0]));
    }

    private static IOpService opService(BillStatusEnum fromStatus, String statusMsg) {
        return new BillStatusOpService(Arrays.asList("billno", "billstatus", "org", "iscommitbe"), fromStatus, statusMsg,
                ResManager.loadKDString("付款单%s已提交银企，不能执行当前操作。", "PaymentBillFactory_3", "fi-cas-business", new Object[0]));
    }
}
