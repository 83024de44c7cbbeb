/*
 * Checks whether a receiving bill may be refunded ("refund back") or have its money returned
 * ("return money back") against one payment document named by the caller. validate reads billtype,
 * billid and entryid from the operation variables and rejects bad parameters by throwing. It then
 * applies receipt-state, draft, source-link and settled-amount rules to the bill. It calls
 * checkBillOfRefund or checkBillOfReturnMoney, chosen by the operation key. Those helpers build
 * QFilter lists and query cas_paybill, cas_agentpaybill or ifm_transhandlebill to confirm a
 * matching payment exists. The return-money helper also writes the matched paid amount into the
 * option variable actpayamt.
 */
package kd.fi.cas.validator.receivingbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * Only dataEntities[0] is examined, so when several receiving bills are submitted together, the
 * rules run against the first bill alone.
 */
public class ReceivingRefundAndReturnMoneyContainIfmBackValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(ReceivingRefundAndReturnMoneyContainIfmBackValidator.class);

    public ReceivingRefundAndReturnMoneyContainIfmBackValidator() {
    }

    public void validate() {
        Map<String, String> variables = this.getOption().getVariables();
        logger.info("ReceivingRefundBackVariables:" + variables.toString());
        //前端根据不同的单据类型传入的参数单据id，分录id
        String billType= variables.get("billtype");
        // A missing billid or entryid becomes "0" so that Long.valueOf never receives null; a
        // non-numeric value still throws NumberFormatException here.
        Long billId = Long.valueOf(variables.get("billid") == null?"0":variables.get("billid"));
        Long entryId = Long.valueOf(variables.get("entryid") == null?"0":variables.get("entryid"));
        ExtendedDataEntity data = this.dataEntities[0];
        DynamicObject recBill = data.getDataEntity();
        Long rebillId = Long.valueOf(recBill.getLong("id"));
        String operateKey = this.getOperateKey();
        // Parameter problems throw KDBizException and abort the whole operation, while the
        // business rules further down only add per-entity error messages.
        if(EmptyUtil.isEmpty(billType) || EmptyUtil.isEmpty(billId)){
            throw new KDBizException(ResManager.loadKDString("操作参数单据类型和单据ID不能为空。", "ReceivingRefundAndReturnMoneyContainIfmBackValidator_0", "fi-cas-opplugin", new Object[0]));
        }
        // Only these three caller bill types are accepted; any other value aborts before any query
        // runs.
        List<String> billTypes = Arrays.asList("cas_paybill", "cas_agentpaybill", "ifm_transhandlebill");
        if(!billTypes.contains(billType)){
            throw new KDBizException(ResManager.loadKDString("当前操作参数的单据类型不支持。", "ReceivingRefundAndReturnMoneyContainIfmBackValidator_1", "fi-cas-opplugin", new Object[0]));
        }

        // Agent-pay documents are matched down to a single entry row, so an entry id is mandatory
        // for that type only.
        if("cas_agentpaybill".equals(billType) && EmptyUtil.isEmpty(entryId)){
            throw new KDBizException(ResManager.loadKDString("当单据类型为代发处理时为参数分录ID不能为空。", "ReceivingRefundAndReturnMoneyContainIfmBackValidator_2", "fi-cas-opplugin", new Object[0]));
        }
        String receivingTypeBizType = recBill.getString("receivingtype.biztype");
        // This flag, together with an ifm_ operation key, sends the check helpers to the
        // ifm_transhandlebill branch instead of the pay-bill branches.
        boolean isSettleCenterCollect = PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue().equals(receivingTypeBizType);
        // Each flag covers a plain key and an ifm_ key; an operation key matching none of the four
        // skips every business check below.
        boolean isRefund = "refund_back".equals(operateKey) || "ifm_refund_back".equals(operateKey);
        boolean isReturnMoney = "returnmoney_back".equals(operateKey) || "ifm_returnmoney_back".equals(operateKey);
        //如果是结算中心的收款单，退票需要校验billid
        logger.info("isSettleCenterCollect:" + isSettleCenterCollect);
        DynamicObjectCollection recCol = recBill.getDynamicObjectCollection("entry");
        // Sums e_settledamt over all entries; for example, entries of 0 and 50 give 50, so
        // isSettle is true and both refund and return money are blocked.
        BigDecimal recAmtSum = recCol.stream().map((o) -> {
            return o.getBigDecimal("e_settledamt");
        }).reduce(BigDecimal.ZERO, BigDecimal::add);
        boolean isSettle = recAmtSum.compareTo(BigDecimal.ZERO) > 0;
        // Every rule in a branch is evaluated independently and adds its own message, so the user
        // sees all failing reasons at once rather than only the first.
        if(isRefund) {
            if (DraftHelper.isDraftBill(rebillId, "cas_recbill")) {
                this.addErrorMessage(data, ResManager.loadKDString("结算方式类型为承兑汇票、支票或本票的收款单不支持退票操作。", "ReceivingRefundAndReturnMoneyContainIfmBackValidator_3", "fi-cas-opplugin", new Object[0]));
            }
            //非已收款状态的收款单不允许退票
            if (!RefundHelper.isPaid(rebillId)) {
                this.addErrorMessage(data, ResManager.loadKDString("已确认退票的收款单不允许重复退票。", "ReceivingRefundAndReturnMoneyContainIfmBackValidator_4", "fi-cas-opplugin", new Object[0]));
            }

            // Confirms the caller-named payment document matches this receiving bill; see
            // checkBillOfRefund for the filters per bill type.
            boolean isExist = this.checkBillOfRefund(isSettleCenterCollect,recBill,billType,billId,entryId);
            //对应的付款单不存在或已经退票，不允许退票
            if (!isExist) {
                this.addErrorMessage(data, ResManager.loadKDString("确认退票失败，关联支付单据不满足确认退票条件，具体确认退票条件请查阅金蝶云社区操作手册。", "ReceivingRefundAndReturnMoneyContainIfmBackValidator_5", "fi-cas-opplugin", new Object[0]));
            }

            // Looks up cas_paybill source bills of this receiving bill; a non-empty set blocks the
            // refund.
            Set<Long> srcBill = CasBotpHelper.getSrcBillByDestBill(rebillId,"cas_recbill", "cas_paybill");
            //已关联付款单的收款单不允许退票
            if (!EmptyUtil.isEmpty(srcBill)) {
                this.addErrorMessage(data, ResManager.loadKDString("您选择的收款单已关联付款单，不允许退票。", "ReceivingRefundAndReturnMoneyContainIfmBackValidator_6", "fi-cas-opplugin", new Object[0]));
            }

            //已结算的收款单不允许退票
            if (isSettle) {
                this.addErrorMessage(data, ResManager.loadKDString("已结算的收款单不允许退票，请先手工取消结算。", "ReceivingRefundAndReturnMoneyContainIfmBackValidator_7", "fi-cas-opplugin", new Object[0]));
            }
        }else if(isReturnMoney){
            //未收款的不允许退款
            if (!RefundHelper.isPaid(rebillId)) {
                this.addErrorMessage(data, ResManager.loadKDString("只有已收款状态的单据才可以进行退款操作。", "ReceivingRefundAndReturnMoneyContainIfmBackValidator_8", "fi-cas-opplugin", new Object[0]));
            }
            //已退款的收款单不允许重复退款
            if (RefundHelper.isRefund(rebillId)) {
                this.addErrorMessage(data, ResManager.loadKDString("已退款的收款单不允许重复退款。", "ReceivingRefundAndReturnMoneyContainIfmBackValidator_9", "fi-cas-opplugin", new Object[0]));
            }
            // Besides returning the match result, this call may store the matched paid amount in
            // the option variable actpayamt.
            boolean isExist = this.checkBillOfReturnMoney(isSettleCenterCollect,recBill,billType,billId,entryId);
            //对应的付款单不满足退款条件，不允许退款
            if (!isExist) {
                this.addErrorMessage(data, ResManager.loadKDString("确认退款失败，关联支付单据不满足确认退款条件，具体确认退款条件请查阅金蝶云社区操作手册。", "ReceivingRefundAndReturnMoneyContainIfmBackValidator_10", "fi-cas-opplugin", new Object[0]));
            }

            Set<Long> srcBill = CasBotpHelper.getSrcBillByDestBill(rebillId,"cas_recbill", "cas_paybill");
            //已关联付款单的收款单不允许退款
            if (!CasHelper.isEmpty(srcBill)) {
                this.addErrorMessage(data, ResManager.loadKDString("您选择的收款单已关联付款单，不允许退款。", "ReceivingRefundAndReturnMoneyContainIfmBackValidator_11", "fi-cas-opplugin", new Object[0]));
            }
            //已结算的收款单不允许退款
            if (isSettle) {
                this.addErrorMessage(data, ResManager.loadKDString("已结算的收款单不允许退款，请先手工取消结算。", "ReceivingRefundAndReturnMoneyContainIfmBackValidator_12", "fi-cas-opplugin", new Object[0]));
            }
        }
    }

    /**
     * Returns true only when the document identified by billType, billId and entryId satisfies the
     * refund conditions for this receiving bill. The branch is picked from getOperateKey():
     * ifm_refund_back on a settlement-center collection checks ifm_transhandlebill, while
     * refund_back handles cas_paybill and cas_agentpaybill. Every other combination falls through
     * to the logged false at the end, including ifm_transhandlebill with refund_back,
     * ifm_refund_back on a non-settlement-center bill, and a part-receivable bill with agent pay.
     */
    private boolean checkBillOfRefund(boolean isSettleCenterCollect, DynamicObject recBill, String billType,Long billId, Long entryId){
        List<QFilter> lstFilters = new ArrayList<QFilter>(10);
        if(isSettleCenterCollect && "ifm_refund_back".equals(getOperateKey())){
            lstFilters.add(new QFilter("id", "=", billId));
            // The transfer bill's agent payer account must be the receiving bill's bank account;
            // buildIfmQFilter extends the list from the receiving bill, and only existence is
            // tested.
            lstFilters.add(new QFilter("agentpayeraccount.id", "=", recBill.getLong("accountbank.id")));
            return QueryServiceHelper.exists("ifm_transhandlebill", RefundHelper.buildIfmQFilter(recBill, lstFilters).toArray(new QFilter[0]));
        }else {
            if ("refund_back".equals(getOperateKey())) {
                if ("cas_paybill".equals(billType)) {
                    DynamicObjectCollection paybills = null;
                    //收款单上有批次号直接校验批次一致
                    if (StringUtils.isNotEmpty(recBill.getString("refundbatchseqid"))) {
                        lstFilters.add(new QFilter("batchseqid", "=", recBill.get("refundbatchseqid")));
                        paybills = QueryServiceHelper.query("cas_paybill", "id", lstFilters.toArray(new QFilter[0]));
                    }
                    // Fallback when no batch id is set or the batch query returns nothing. The
                    // conditions are appended to the same list, so if a batch filter was added it
                    // still applies to this second query.
                    if (null == paybills || paybills.size() == 0) {
                        lstFilters.add(new QFilter("payeracctbank", "=", recBill.getLong("accountbank.id")));
                        lstFilters.add(new QFilter("org.id", "=", recBill.getLong("org.id")));
                        //付款单实付金额不小于收款单实收金额加手续费
                        lstFilters.add(new QFilter("actpayamt", ">=", recBill.getBigDecimal("actrecamt").add(recBill.getBigDecimal("fee"))));
                        lstFilters.add(new QFilter("currency", "=", recBill.getLong("currency.id")));
                        lstFilters.add(new QFilter("billstatus", "=", BillStatusEnum.PAY.getValue()));
                        //增加部分付款是否一致条件，分期不能与非分期正常交易
                        lstFilters.add(new QFilter("paymenttype.ispartpayment", "=", recBill.get("receivingtype.ispartreceivable")));

                        paybills = QueryServiceHelper.query("cas_paybill", "id", lstFilters.toArray(new QFilter[0]));
                    }
                    if (null != paybills && paybills.size() > 0) {
                        // The query returns every candidate pay bill; keeping only the row whose
                        // id equals billId means the named bill must itself pass all filters.
                        paybills = paybills.stream().filter(s -> billId.equals(s.getLong("id"))).collect(Collectors.toCollection(DynamicObjectCollection::new));
                    }
                    return null != paybills && paybills.size() > 0;
                }else if("cas_agentpaybill".equals(billType)){
                    DynamicObjectCollection agentpaybills = null;
                    //分期交易 暂不支持代发退票
                    boolean ispartreceivable = recBill.getBoolean("receivingtype.ispartreceivable");
                    if (!ispartreceivable) {
                        //收款单上有批次号直接校验批次一致
                        if (StringUtils.isNotEmpty(recBill.getString("refundbatchseqid"))) {
                            lstFilters.add(new QFilter("batchseqid", "=", recBill.get("refundbatchseqid")));
                            // The alias lets the decoded amount be read below as e_encryptamount
                            // instead of the entry-qualified name.
                            agentpaybills = QueryServiceHelper.query("cas_agentpaybill", "id,entry.id,entry.e_encryptamount e_encryptamount", lstFilters.toArray(new QFilter[0]));
                        }
                        if (null == agentpaybills || agentpaybills.size() == 0) {
                            lstFilters.add(new QFilter("payeracctbank", "=", recBill.getLong("accountbank.id")));
                            lstFilters.add(new QFilter("org.id", "=", recBill.getLong("org.id")));
                            lstFilters.add(new QFilter("currency", "=", recBill.getLong("currency.id")));
                            // Only entries that paid successfully and have not yet been refunded
                            // qualify.
                            lstFilters.add(new QFilter("entry.e_issuccess", "=", "1"));
                            lstFilters.add(new QFilter("entry.e_isrefund", "=", "0"));
                            agentpaybills = QueryServiceHelper.query("cas_agentpaybill", "id,entry.id,entry.e_encryptamount e_encryptamount", lstFilters.toArray(new QFilter[0]));
                        }
                        if (null != agentpaybills && agentpaybills.size() > 0) {
                            // The query yields one row per entry, so both the bill id and the
                            // entry id must match for the caller's line to be found.
                            agentpaybills = agentpaybills.stream().filter(s -> billId.equals(s.getLong("id")) && entryId.equals(s.getLong("entry.id"))).collect(Collectors.toCollection(DynamicObjectCollection::new));
                            if (agentpaybills.size() > 0) {
                                BigDecimal recAmt = recBill.getBigDecimal("actrecamt");
                                BigDecimal actRecAmtFee = recAmt.add(recBill.getBigDecimal("fee"));
                                // The entry amount is stored encoded and decoded by
                                // AgentPayBillHelper. For example, a decoded 105 against actrecamt
                                // 100 plus fee 2 passes, while 101 fails.
                                BigDecimal agentPayAmt = AgentPayBillHelper.decodeAmount(agentpaybills.get(0).getString("e_encryptamount"));
                                return agentPayAmt.compareTo(actRecAmtFee) >= 0;
                            }
                            return false;
                        }
                        return false;
                    }
                }
            }
        }
        logger.info("checkBillOfRefund is false");
        return false;
    }

    /**
     * Returns true when the named document satisfies the return-money conditions. Unlike
     * checkBillOfRefund, it puts billId or entryId directly into the query. As a side effect it
     * stores the matched paid amount in the option variable actpayamt for later use in the
     * operation. Operation keys or bill types with no branch, and part-receivable agent pay, end
     * in the logged false.
     */
    private boolean checkBillOfReturnMoney(boolean isSettleCenterCollect, DynamicObject recBill, String billType,Long billId, Long entryId){
        List<QFilter> lstFilters = new ArrayList<QFilter>(10);
        if(isSettleCenterCollect && "ifm_returnmoney_back".equals(getOperateKey())){
            lstFilters.add(new QFilter("id", "=", billId));
            // For settlement-center collections, the transfer bill's payee must be the receiving
            // bill's payer, plus whatever buildIfmQFilter adds.
            lstFilters.add(new QFilter("payee", "=", recBill.get("payer")));
            return QueryServiceHelper.exists("ifm_transhandlebill", RefundHelper.buildIfmQFilter(recBill, lstFilters).toArray(new QFilter[0]));
        }else {
            if ("returnmoney_back".equals(getOperateKey())) {
                if ("cas_paybill".equals(billType)) {
                    lstFilters.add(new QFilter("id", "=", billId));
                    //排除PAYBILL_SYN和PAYBILL_SPAN类型的付款单
                    lstFilters.add(new QFilter("billtype", "not in", Arrays.asList(BillTypeConstants.PAYBILL_SYN, BillTypeConstants.PAYBILL_SPAN)));
                    lstFilters.add(new QFilter("currency", "=", recBill.getLong("currency.id")));
                    lstFilters.add(new QFilter("org.id", "=", recBill.getLong("org.id")));
                    lstFilters.add(new QFilter("billstatus", "=", BillStatusEnum.PAY.getValue()));
                    // Same amount rule as refund: the payment must cover the received amount plus
                    // fee, e.g. 100 + 2 needs actpayamt of at least 102.
                    lstFilters.add(new QFilter("actpayamt", ">=", recBill.getBigDecimal("actrecamt").add(recBill.getBigDecimal("fee"))));
                    lstFilters.add(new QFilter("paymenttype.ispartpayment", "=", recBill.get("receivingtype.ispartreceivable")));

                    DynamicObjectCollection paybills = QueryServiceHelper.query("cas_paybill", "id,actpayamt", lstFilters.toArray(new QFilter[0]));

                    if (null != paybills && paybills.size() > 0) {
                        // The first matched row's actpayamt is stored as a string; the variable is
                        // only set when a pay bill matched.
                        getOption().setVariableValue("actpayamt", paybills.get(0).get("actpayamt").toString());
                        return true;
                    }
                    return false;
                }else if("cas_agentpaybill".equals(billType)){
                    DynamicObjectCollection agentpaybills = null;
                    //分期交易 暂不支持代发退款
                    boolean ispartreceivable = recBill.getBoolean("receivingtype.ispartreceivable");
                    if (!ispartreceivable) {
                        // The entry id identifies the agent-pay row; the other filters confirm it
                        // belongs to the same currency and organisation and is still successful
                        // and not refunded.
                        lstFilters.add(new QFilter("entry.id", "=", entryId));
                        String agentpaybillSelectProperties = "id,billno,payeracctbank,payamount,currency,isencryption," +
                                "entry.id,entry.payeename,entry.e_encryptamount,entry.payeeacctbank,entry.e_remark,sourcebilltype," +
                                "description,entry.e_issuccess,entry.e_isrefund,fee";
                        lstFilters.add(new QFilter("currency", "=", recBill.getLong("currency.id")));
                        lstFilters.add(new QFilter("org.id", "=", recBill.getLong("org.id")));
                        lstFilters.add(new QFilter("entry.e_issuccess", "=", "1"));
                        lstFilters.add(new QFilter("entry.e_isrefund", "=", "0"));
                        agentpaybills = QueryServiceHelper.query("cas_agentpaybill", "entry.id,entry.e_encryptamount e_encryptamount", lstFilters.toArray(new QFilter[0]));

                        if (null != agentpaybills && agentpaybills.size() > 0) {
                            BigDecimal recAmt = recBill.getBigDecimal("actrecamt");
                            BigDecimal actRecAmtFee = recAmt.add(recBill.getBigDecimal("fee"));
                            BigDecimal agentPayAmt = AgentPayBillHelper.decodeAmount(agentpaybills.get(0).getString("e_encryptamount"));
                            // actpayamt is recorded before the comparison, so it is set even when
                            // the decoded amount is below actrecamt plus fee and the method
                            // returns false.
                            getOption().setVariableValue("actpayamt", agentPayAmt.toString());
                            return agentPayAmt.compareTo(actRecAmtFee) >= 0;
                        }
                        return false;
                    }
                }
            }
        }
        logger.info("checkBillOfReturnMoney is false");
        return false;
    }

}
