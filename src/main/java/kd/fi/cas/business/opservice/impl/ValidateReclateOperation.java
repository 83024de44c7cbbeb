/*
 * Blocks a reverse operation on a bill when a downstream bill generated from it has left the saved
 * status. For each target entity it reads the linked target ids and loads their number and status.
 * It throws on the first target not in SAVE, naming both bills with their entity display names.
 */
package kd.fi.cas.business.opservice.impl;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasBotpHelper;

/**
 * 单据反向操作前校验下游单据：下游单据不是暂存状态时不能操作
 */
public class ValidateReclateOperation {
    private final DynamicObject bill;

    public ValidateReclateOperation(DynamicObject bill) {
        this.bill = bill;
    }

    public void targetBillReverseOpValidate(List<String> targetEntities) {
        String srcEntity = bill.getDataEntityType().getName();
        for (String targetEntity : targetEntities) {
            // The ids come from the stored source-to-target links, not from fields on the bill.
            Set<Long> targetIds = CasBotpHelper.getDestBillBySrcBill(srcEntity, bill.getLong("id"), targetEntity);
            for (DynamicObject target : BusinessDataServiceHelper.load(targetEntity, "billno,billstatus",
                    new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", targetIds)})) {
                // Only targets in the saved status are allowed. The first target in any other
                // status throws and stops the checking.
                if (!BillStatusEnum.SAVE.getValue().equals(target.getString("billstatus"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("由%1$s%2$s生成的%3$s%4$s，不能删除。",
                                    "ValidateReclateOperation_0", "fi-cas-business", new Object[0]), bill.getDataEntityType().getDisplayName().getLocaleValue(),
                            bill.getString("billno"), target.getDataEntityType().getDisplayName().getLocaleValue(), target.getString("billno")));
                }
            }
        }
    }
}
