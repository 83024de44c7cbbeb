/*
 * Builds the operation services for agent-pay bills. Save checks that the paying organization has
 * finished cashier initialization. Unsubmit and unaudit reuse BillStatusOpService to require the
 * matching bill status and to reject bills already committed to the bank-enterprise link. Each
 * getter returns a new instance.
 */
package kd.fi.cas.business.opservice.factory;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

/**
 * 代发单操作服务工厂
 */
public class AgentPayBillFactory {

    // 保存：付款组织须已结束出纳初始化
    public static IOpService getSaveService() {
        // All-null arguments leave no selector, status check or bank check in the parent. The
        // overridden validate replaces the parent's check entirely.
        return new BillStatusOpService(null, null, null, null) {
            @Override
            public void validate(DynamicObject info) {
                DynamicObject org = info.getDynamicObject("org");
                // A bill without an org passes. Only an org whose initialization is not enabled
                // throws, with a message carrying the org's local name.
                if (org != null && !SystemStatusCtrolHelper.isInitEnable(org.getLong("id"))) {
                    throw new KDBizException(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(org, "name")));
                }
            }
        };
    }

    // 撤销提交：只有已提交的单据可以撤销
    public static IOpService getUnSubmitService() {
        return opService(BillStatusEnum.SUBMIT,
                ResManager.loadKDString("只有已提交状态的单据允许撤销提交。", "AgentPayBillFactory_0", "fi-cas-business", new Object[0]));
    }

    // 反审核：只有已审核的单据可以反审核
    public static IOpService getUnAuditService() {
        return opService(BillStatusEnum.AUDIT,
                ResManager.loadKDString("只有已审核状态的单据允许反审核。", "AgentPayErrorCode_3", "fi-cas-business", new Object[0]));
    }

    /**
     * Shared by unsubmit and unaudit. The selector loads iscommitbe and billno so the bank check
     * and the %s in its message can read them.
     */
    private static IOpService opService(BillStatusEnum fromStatus, String statusMsg) {
        return new BillStatusOpService(Arrays.asList("billno", "billstatus", "org", "iscommitbe"), fromStatus, statusMsg,
                ResManager.loadKDString("代发单%s已提交银企，不能执行当前操作。", "AgentPayBillFactory_1", "fi-cas-business", new Object[0]));
    }
}
