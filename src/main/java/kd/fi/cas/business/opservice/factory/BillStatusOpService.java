/*
 * Validation-only operation service. It rejects a bill whose status differs from the required one,
 * then a bill already committed to the bank-enterprise link, and does nothing in prepare or
 * process. The factories in this package switch checks off by passing null for them.
 */
package kd.fi.cas.business.opservice.factory;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.params.ParamMap;

/**
 * 按操作校验单据状态的操作服务：有状态的单据须为 fromStatus；beMsg 不为空时已提交银企的单据不能操作
 */
class BillStatusOpService implements IOpService {
    /**
     * Fields the caller must load. Returned exactly as given, so it may be null.
     */
    private final List<String> selector;
    private final BillStatusEnum fromStatus;
    private final String statusMsg;
    private final String beMsg;

    BillStatusOpService(List<String> selector, BillStatusEnum fromStatus, String statusMsg, String beMsg) {
        this.selector = selector;
        this.fromStatus = fromStatus;
        this.statusMsg = statusMsg;
        this.beMsg = beMsg;
    }

    @Override
    public List<String> getSelector() {
        return selector;
    }

    @Override
    public void prepare(DynamicObject[] infos, ParamMap param) {
    }

    @Override
    public void validate(DynamicObject info) {
        String status = info.getString("billstatus");
        // A null fromStatus skips this check, and so does a bill with no status. For example,
        // fromStatus AUDIT against a bill in the submitted status throws statusMsg.
        if (fromStatus != null && status != null && !fromStatus.getValue().equals(status)) {
            throw new KDBizException(statusMsg);
        }
        // beMsg holds one %s that receives the bill number.
        if (beMsg != null && info.getBoolean("iscommitbe")) {
            throw new KDBizException(String.format(beMsg, info.getString("billno")));
        }
    }

    @Override
    public void process(DynamicObject info) {
    }
}
