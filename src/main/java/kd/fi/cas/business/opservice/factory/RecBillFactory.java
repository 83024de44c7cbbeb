/*
 * Builds receipt-bill operation services on BillStatusOpService with no bank-enterprise check,
 * since beMsg is always null here. Save requires the saved status, receive requires none, and
 * unaudit requires the audited status.
 */
package kd.fi.cas.business.opservice.factory;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 收款单操作服务工厂：按操作校验单据状态
 */
public class RecBillFactory {

    // 保存：只有暂存状态（或新增）的单据可以保存
    public static IOpService getSaveService() {
        // A new bill with no status yet passes, because BillStatusOpService skips the comparison
        // when the status is null.
        return opService(BillStatusEnum.SAVE, ResManager.loadKDString("只有暂存状态的收款单才能保存。", "RecBillFactory_0", "fi-cas-business", new Object[0]));
    }

    // 收款：状态由收款校验器校验
    public static IOpService getRecService() {
        return opService(null, null);
    }

    // 反审核
    public static IOpService unAuditRecService() {
        return opService(BillStatusEnum.AUDIT, ResManager.loadKDString("只有已审核状态的收款单允许反审核。", "RecBillFactory_1", "fi-cas-business", new Object[0]));
    }

    private static IOpService opService(BillStatusEnum fromStatus, String statusMsg) {
        // Loads the received amount and the entry actual amounts along with the status fields.
        return new BillStatusOpService(Arrays.asList("billno", "billstatus", "org", "actrecamt", "entry.e_actamt"), fromStatus, statusMsg, null);
    }
}
