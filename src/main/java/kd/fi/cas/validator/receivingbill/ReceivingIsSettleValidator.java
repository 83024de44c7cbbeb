/*
 * Blocks the operation on receipt bills that already have settlement records. The ids of all bills
 * go into one PayBillHepler.getViewSettle lookup against cas_recbill using mainbillid and
 * entry.billid. Each bill whose id comes back gets an error asking the user to unsettle it first.
 */
package kd.fi.cas.validator.receivingbill;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.util.EmptyUtil;

/**
 *  收款单结算记录校验器
 */
public class ReceivingIsSettleValidator extends AbstractValidator {
    @Override
    public void validate() {
        //无单据时不校验
        if (EmptyUtil.isEmpty(dataEntities)) {
            // With no bills there is nothing to look up.
            return;
        }
        List<Long> ids = Arrays.stream(dataEntities).map(o -> o.getDataEntity().getLong("id")).collect(Collectors.toList());
        // One batch lookup serves all bills, and each bill is then checked against the returned id
        // set.
        Set<Long> viewSettles = PayBillHepler.getViewSettle(ids, "cas_recbill", "mainbillid", "entry.billid");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long id = dataEntity.getDataEntity().getLong("id");
            if (viewSettles.contains(id)) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("已存在结算记录，导致操作失败，如需继续执行操作，请先反结算。", "PaymentIsSettleValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
