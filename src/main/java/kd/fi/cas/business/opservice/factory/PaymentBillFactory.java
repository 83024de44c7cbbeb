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
 * 付款单操作服务工厂：按操作校验单据状态
 */
public class PaymentBillFactory {

    // 审核：单据状态由审核校验器校验，这里只校验是否已提交银企
    public static IOpService getAuditService() {
        return new PaymentOpService(null, null);
    }

    // 撤销提交
    public static IOpService getUnSubmitService() {
        return new PaymentOpService(BillStatusEnum.SUBMIT, ResManager.loadKDString("只有已提交状态的单据允许撤销提交。", "PaymentBillFactory_1", "fi-cas-business", new Object[0]));
    }

    // 反审核
    public static IOpService getUnAuditService() {
        return new PaymentOpService(BillStatusEnum.AUDIT, ResManager.loadKDString("只有已审核状态的单据允许反审核。", "PaymentBillFactory_2", "fi-cas-business", new Object[0]));
    }

    private static class PaymentOpService implements IOpService {
        private final BillStatusEnum fromStatus;
        private final String statusMsg;

        PaymentOpService(BillStatusEnum fromStatus, String statusMsg) {
            this.fromStatus = fromStatus;
            this.statusMsg = statusMsg;
        }

        @Override
        public List<String> getSelector() {
            return Arrays.asList("billno", "billstatus", "org", "iscommitbe");
        }

        @Override
        public void prepare(DynamicObject[] infos, ParamMap param) {
        }

        @Override
        public void validate(DynamicObject info) {
            if (fromStatus != null && !fromStatus.getValue().equals(info.getString("billstatus"))) {
                throw new KDBizException(statusMsg);
            }
            if (info.getBoolean("iscommitbe")) {
                throw new KDBizException(String.format(ResManager.loadKDString("付款单%s已提交银企，不能执行当前操作。", "PaymentBillFactory_3",
                        "fi-cas-business", new Object[0]), info.getString("billno")));
            }
        }

        @Override
        public void process(DynamicObject info) {
        }
    }
}
