/*
 * Lists the header fields, entry fields, cross-border fields and payment settings that an
 * agent-pay bill write-back operation requests. They go into the field-key list of the
 * prepare-properties event, so later stages of the operation can read those properties from the
 * loaded entities.
 */
package kd.fi.cas.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * The class holds no state, and its only work is the property-preparation hook below.
 */
public class AgentPayBillBackWriteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The base call runs first so that keys added by the parent stay in the list. The
        // additions below then extend the same list returned by the event rather than replacing
        // it.
        super.onPreparePropertys(e);
        // Every key is added to this one list, whether it is a header field, an entry field or a
        // cross-border field.
        List<String> lst = e.getFieldKeys();
        // 原单据属性字段
        lst.add("billno");
        lst.add("billstatus");
        lst.add("bizdate");
        lst.add("billtype");
        lst.add("paymenttype");
        lst.add("payeetype");
        lst.add("description");
        lst.add("issingle");
        lst.add("org");
        lst.add("payeracctcash");
        lst.add("payeracctbank");
        lst.add("payerbank");
        lst.add("payee");
        lst.add("payeeformid");
        lst.add("payeename");
        lst.add("payeeaccformid");
        lst.add("payeeacctbank");
        lst.add("payeebanknum");
        lst.add("payeebank");
        lst.add("payeebankname");
        lst.add("actpayamt");
        lst.add("currency");
        lst.add("exchangerate");
        lst.add("localamt");
        lst.add("settletype");
        lst.add("settletnumber");
        lst.add("fundflowitem");
        lst.add("usage");
        lst.add("expectdealtime");
        lst.add("reccountry");
        lst.add("recprovince");
        lst.add("reccity");
        lst.add("recaccbankname");
        lst.add("recbanknumber");
        lst.add("sourcetype");
        lst.add("sourcebilltype");
        lst.add("sourcebillid");
        lst.add("cashier");
        lst.add("paydate");
        lst.add("bankcheckflag");
        // 单据明细字段
        lst.add("entrance");
        lst.add("e_actamt");
        lst.add("e_localamt");
        lst.add("e_fundflowitem");
        lst.add("e_remark");
        lst.add("e_payableAmt");
        lst.add("e_sourcebillentryid");
        lst.add("e_unsettledamt");
        lst.add("e_settledamt");
        lst.add("e_material");
        lst.add("e_expenseitem");
        lst.add("e_corebillno");
        lst.add("e_corebillentryseq");
        lst.add("e_sourcebillid");
        lst.add("importpayeetype");
        lst.add("isdiffcur");
        lst.add("dpcurrency");
        lst.add("dpexchangerate");
        lst.add("dpamt");
        lst.add("dplocalamt");
        lst.add("agreedrate");
        lst.add("fee");
        lst.add("feecurrency");
        lst.add("feeactbank");
        lst.add("isdiffcur");
        lst.add("dpcurrency");
        lst.add("dpexchangerate");
        lst.add("dpamt");
        lst.add("dplocalamt");
        lst.add("agreedrate");
        lst.add("lossamt");
        lst.add("feepayer");
        lst.add("feeactbank");
        lst.add("feecurrency");
        lst.add("fee");
        lst.add("e_fee");
        // 跨境支付
        lst.add("iscrosspay");
        lst.add("crosstrantype");
        lst.add("contractno");
        lst.add("serlevel");
        lst.add("instructmsg");
        lst.add("payproxybank");
        lst.add("paycountry");
        lst.add("reccountry");
        lst.add("recemail");
        lst.add("recbankaddress");
        lst.add("recswiftcode");
        lst.add("recroutingnum");
        lst.add("recothercode");
        lst.add("auditparam");
        lst.add("transtype");
        // 支付方式
        lst.add("paymethod");
        // 校验方式
        lst.add("checktype");
        // 发送方式
        lst.add("sendway");
        lst.add("checkuse");
        // The entry-level e_dpamt and e_dplocalamt are requested alongside the header dpamt and
        // dplocalamt added earlier in the list.
        lst.add("e_dpamt");
        lst.add("e_dplocalamt");
    }
}
