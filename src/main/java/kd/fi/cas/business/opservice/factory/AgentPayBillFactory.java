package kd.fi.cas.business.opservice.factory;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.params.ParamMap;

/**
 * 代发单操作服务工厂
 */
public class AgentPayBillFactory {

    // 保存：付款组织须已结束出纳初始化
    public static IOpService getSaveService() {
        return new AgentPayOpService(null, null, null);
    }

    // 撤销提交：已提交 -> 暂存
    public static IOpService getUnSubmitService() {
        return new AgentPayOpService(BillStatusEnum.SUBMIT, BillStatusEnum.SAVE,
                ResManager.loadKDString("只有已提交状态的单据允许撤销提交。", "AgentPayBillFactory_0", "fi-cas-business", new Object[0]));
    }

    // 反审核：已审核 -> 已提交
    public static IOpService getUnAuditService() {
        return new AgentPayOpService(BillStatusEnum.AUDIT, BillStatusEnum.SUBMIT,
                ResManager.loadKDString("只有已审核状态的单据允许反审核。", "AgentPayErrorCode_3", "fi-cas-business", new Object[0]));
    }

    private static class AgentPayOpService implements IOpService {
        private final BillStatusEnum fromStatus;
        private final BillStatusEnum toStatus;
        private final String statusMsg;

        AgentPayOpService(BillStatusEnum fromStatus, BillStatusEnum toStatus, String statusMsg) {
            this.fromStatus = fromStatus;
            this.toStatus = toStatus;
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
            if (fromStatus == null) {
                DynamicObject org = info.getDynamicObject("org");
                if (org != null && !SystemStatusCtrolHelper.isInitEnable(org.getLong("id"))) {
                    throw new KDBizException(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(org, "name")));
                }
                return;
            }
            if (!fromStatus.getValue().equals(info.getString("billstatus"))) {
                throw new KDBizException(statusMsg);
            }
            if (info.getBoolean("iscommitbe")) {
                throw new KDBizException(String.format(ResManager.loadKDString("代发单%s已提交银企，不能执行当前操作。", "AgentPayBillFactory_1",
                        "fi-cas-business", new Object[0]), info.getString("billno")));
            }
        }

        @Override
        public void process(DynamicObject info) {
            if (toStatus != null) {
                info.set("billstatus", toStatus.getValue());
            }
        }
    }
}
