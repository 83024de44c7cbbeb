/*
 * Blocks an operation on payment bills that already have a settlement record, adding an error to
 * each such bill. All selected ids are looked up in one call. For the "invalid" operation, the
 * check runs only when the operate option carries the "cancellation" variable.
 */
package kd.fi.cas.validator.paymentbill;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description: 付款单结算记录校验器
 */
public class PaymentIsSettleValidator extends AbstractValidator {
    private static final String KEY_CANCELLATION = "cancellation";

    @Override
    public void validate() {
        //查询当前单据是否已经存在有效的结算单
        if (EmptyUtil.isEmpty(dataEntities)) {
            return;
        }
        String operateKey = this.getOperateKey();
        OperateOption option = this.getOption();
        RefObject<Object> refObject = new RefObject();
        // `tryGetVariableValue` reports only whether the variable exists, and its value is never
        // read, so the variable's presence alone turns the check on.
        boolean iscancellation = option.tryGetVariableValue(KEY_CANCELLATION, refObject);
        // 作废操作仅在带注销标识时校验
        if ("invalid".equals(operateKey) && !iscancellation) {
            return;
        }
        List<Long> ids = Arrays.stream(dataEntities).map(o -> o.getDataEntity().getLong("id")).collect(Collectors.toList());
        // The ids in the returned set are the bills treated as having a settlement record; any
        // selected id not in it passes.
        Set<Long> viewSettles = PayBillHepler.getViewSettle(ids, "cas_paybill", "mainbillid", "entry.billid");
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            Long id = dataEntity.getDataEntity().getLong("id");
            if (viewSettles.contains(id)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("已存在结算记录，导致操作失败，如需继续执行操作，请先反结算。","PaymentIsSettleValidator_0","fi-cas-opplugin", new Object[0]));
            }
        }
    }
}
