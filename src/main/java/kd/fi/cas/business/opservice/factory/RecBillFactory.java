package kd.fi.cas.business.opservice.factory;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.params.ParamMap;

/**
 * 收款单操作服务工厂：按操作校验单据状态
 */
public class RecBillFactory {

    // 保存：只有暂存状态（或新增）的单据可以保存
    public static IOpService getSaveService() {
        return new RecOpService(BillStatusEnum.SAVE, ResManager.loadKDString("只有暂存状态的收款单才能保存。", "RecBillFactory_0", "fi-cas-business", new Object[0]));
    }

    // 收款：状态由收款校验器校验
    public static IOpService getRecService() {
        return new RecOpService(null, null);
    }

    // 反审核
    public static IOpService unAuditRecService() {
        return new RecOpService(BillStatusEnum.AUDIT, ResManager.loadKDString("只有已审核状态的收款单允许反审核。", "RecBillFactory_1", "fi-cas-business", new Object[0]));
    }

    private static class RecOpService implements IOpService {
        private final BillStatusEnum fromStatus;
        private final String statusMsg;

        RecOpService(BillStatusEnum fromStatus, String statusMsg) {
            this.fromStatus = fromStatus;
            this.statusMsg = statusMsg;
        }

        @Override
        public List<String> getSelector() {
            return Arrays.asList("billno", "billstatus", "org", "actrecamt", "entry.e_actamt");
        }

        @Override
        public void prepare(DynamicObject[] infos, ParamMap param) {
        }

        @Override
        public void validate(DynamicObject info) {
            String status = info.getString("billstatus");
            if (fromStatus != null && status != null && !fromStatus.getValue().equals(status)) {
                throw new KDBizException(statusMsg);
            }
        }

        @Override
        public void process(DynamicObject info) {
        }
    }
}
