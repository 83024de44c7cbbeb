/*
 * Runs the match-detail operation on receiving bills. It loads org, billstatus and matchflag so
 * that the validator can read them. It registers BizBillMatchDetailValidator, passing a set of
 * bill status values.
 */
package kd.fi.cas.opplugin.recbill;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.validator.receivingbill.BizBillMatchDetailValidator;

/**
 * 描述：收款单匹配明细操作插件类
 *
 */
public class ReceivingMatchDetailOp  extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("billstatus");
        fieldKeys.add("matchflag");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // The set holds a single value, the CHARGEBANK status, and is handed to the validator's
        // constructor.
        final Set<String> withoutStatus = Stream.of(BillStatusEnum.CHARGEBANK.getValue()).collect(Collectors.toSet());
        args.addValidator(new BizBillMatchDetailValidator(withoutStatus));
    }
}
