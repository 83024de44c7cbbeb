/*
 * Operation plugin for matching payment bills to transaction details: it loads org, billstatus and
 * matchflag and registers a BizBillMatchDetailValidator configured with three bill statuses.
 */
package kd.fi.cas.opplugin.payment;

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
 * 付款单匹配交易明细付款单数据插件
 */
public class PaymentMatchDetailOp extends AbstractOperationServicePlugIn {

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
        // The set holds the CHARGEBANK, DEAD and DRAFTING status values; whether they allow or
        // block a bill is decided inside the validator.
        Set<String> billStatus = Stream.of(BillStatusEnum.CHARGEBANK.getValue(),
                BillStatusEnum.DEAD.getValue(), BillStatusEnum.DRAFTING.getValue()).collect(Collectors.toSet());
        args.addValidator(new BizBillMatchDetailValidator(billStatus));
    }

}
