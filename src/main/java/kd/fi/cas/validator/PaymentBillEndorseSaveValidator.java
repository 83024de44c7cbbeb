/*
 * Validates the drafts on payment bills that carry a draftbill collection; bills without one are
 * filtered out, and the method returns early if none are left. For each bill, it sums the draft
 * amounts. For each bill-draft pair, it uses the transfer amount from cas_draftinfo when one
 * exists, and otherwise the draft's face amount. If that total differs from actpayamt, it
 * subtracts the actrecamt of one linked receipt bill. That receipt bill is taken from the
 * endorseRecBill variable, or else from the tracked downstream cas_recbill targets. Bills that
 * still count as having drafts are then checked for an entrust org, for overpayment against the
 * drafts on submit, and for underpayment.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.cas.consts.Constants;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 * 功能描述: 付款单保存校验
 *
 */
public class PaymentBillEndorseSaveValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(PaymentBillEndorseSaveValidator.class);
    private static final List<String> SRCBILL_TYPES = Arrays.asList("cdm_drafttradebill", "cas_payapplybill");
    /**
     * Trade types of the source draft trade bill that exempt a bill from the underpayment error.
     */
    private static final List<String> TRADE_TYPES = Arrays.asList("payoff", "refund");

    /**
     * Adds the draft-info entry with its draft and transfer amount, and the isbilldibs flag, to
     * the loaded fields.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("isbilldibs");
        preparePropertys.add("cas_draftinfo");
        preparePropertys.add("draftbillinfo");
        preparePropertys.add("transamount");

        return preparePropertys;
    }

    @Override
    public void validate() {

        logger.info("PaymentBillEndorseSaveValidator validate start that");
        // 联查带收款单动作判断
        String isPushAndSave = this.getOption().getVariables().getOrDefault("ispushandsave", null);
        // When present, endorseRecBill holds the id of a receipt bill whose actrecamt is
        // subtracted from the draft total; otherwise recBillId is empty.
        boolean endorseRecBill = this.getOption().containsVariable("endorseRecBill");
        String recBillId = endorseRecBill ? this.getOption().getVariableValue("endorseRecBill") : "";
        //是否来源于承兑管理，支票提交校验
        boolean ifBatchInput = this.getOption().containsVariable("batchinput");
        String sourceoperation = ifBatchInput ? this.getOption().getVariableValue("batchinput") : "";

        List <Long> draftIds = new ArrayList <>();

        List <ExtendedDataEntity> list = Arrays.stream(dataEntities).parallel().filter(d -> EmptyUtil.isNoEmpty(d.getDataEntity().getDynamicObjectCollection("draftbill")))
                .collect(Collectors.toList());
        if(EmptyUtil.isEmpty(list)){

            return;
        }
        // Transfer amounts are keyed as "<paybillId>_<draftId>", for example bill 100 with draft 7
        // gives "100_7"; the summing loop builds the same key. A later entry for the same pair
        // overwrites an earlier one.
        Map <String,BigDecimal> paybillTrans = new HashMap<>();
        for (ExtendedDataEntity dataEntity : list) {
            DynamicObject casPayBill = dataEntity.getDataEntity();
            long casPayId = casPayBill.getLong("id");
            DynamicObjectCollection draftinfos = casPayBill.getDynamicObjectCollection("cas_draftinfo");
            if (EmptyUtil.isNoEmpty(draftinfos) && draftinfos.size() > 0) {
                for (DynamicObject draftinfo : draftinfos) {
                    DynamicObject draft = draftinfo.getDynamicObject("draftbillinfo");
                    // Draft-info rows without a draft are ignored.
                    if (EmptyUtil.isEmpty(draft)) {
                        continue;
                    }
                    long id = draft.getLong("id");
                    BigDecimal transamount = draftinfo.getBigDecimal("transamount");
                    String keyStr = casPayId + "_" + id;
                    paybillTrans.put(keyStr,transamount);
                }
            }
        }


        Set <Object> ids = list.parallelStream().map(d -> d.getDataEntity().getPkValue()).collect(Collectors.toSet());

        // Loads the stored draftbill collection of each bill; a bill that is not yet stored is
        // simply absent from the map.
        DynamicObject[] dbPaybills = BusinessDataServiceHelper.load("cas_paybill", "id,draftbill", new QFilter[]{new QFilter("id", "in", ids)});

        Map <Long,DynamicObjectCollection> dbBillMap =
                Arrays.stream(dbPaybills).parallel().collect(Collectors.toMap(d -> d.getLong("id"), d -> d.getDynamicObjectCollection("draftbill")));

        // Collects the source bill ids that EmptyUtil does not treat as empty, so the draft trade
        // bills can be read with one query.
        Set <Long> sourceIds =
                list.parallelStream().filter(d -> EmptyUtil.isNoEmpty(d.getDataEntity().getLong("sourcebillid"))).map(d -> d.getDataEntity().getLong("sourcebillid")).collect(Collectors.toSet());

        DynamicObjectCollection tradeList = null;
        if (CasHelper.isNotEmpty(sourceIds)) {
            tradeList = QueryServiceHelper.query("cdm_drafttradebill", "id,tradetype,deposit", new QFilter[]{new QFilter("id", "in", sourceIds)});
        }

        // Maps trade bill id to row. It is empty when there are no source ids, in which case
        // tradeMap.get returns null and the trade type becomes "" and deposit becomes false.
        Map <Long,DynamicObject>
                tradeMap = null == tradeList ? new HashMap <>() :
                tradeList.parallelStream().collect(Collectors.toMap(d -> d.getLong("id"), Function.identity()));


        for (ExtendedDataEntity dataEntity : list) {

            BigDecimal draftAmt = Constants.ZERO;
            DynamicObject payBill = dataEntity.getDataEntity();
            Long id = payBill.getLong("id");
            DynamicObjectCollection draftbillColl = payBill.getDynamicObjectCollection("draftbill");
            // 查询数据库中已有票据信息。
            if (!draftbillColl.isEmpty() && EmptyUtil.isNoEmpty(dbBillMap)) {
                DynamicObjectCollection drafs = dbBillMap.get(id);
                if (EmptyUtil.isNoEmpty(drafs)) {
                    for (DynamicObject draf : drafs) {
                        DynamicObject  basedata = (DynamicObject) draf.get("fbasedataid");
                        if(basedata != null){
                            draftIds.add(basedata.getLong("id"));
                        }
                    }
                }
            }
            String sBillType = payBill.getString("sourcebilltype");
            // 票据处理标识
            boolean hasDraf = false;
            // Sums the draft amounts, for example draft 7 with a transfer amount of 300 plus draft
            // 8 with a face amount of 500 and no info row gives draftAmt 800. hasDraf becomes true
            // once any draft is counted.
            for (DynamicObject draftbill : draftbillColl) {
                // 若为资金平台下推单据 资金平台单据的肯定是可背书的
                DynamicObject basedata = (DynamicObject) draftbill.get("fbasedataid");
                // Rows without draft base data add nothing and do not set hasDraf.
                if (basedata == null) continue;
                boolean isendorsepay = basedata.getBoolean("isendorsepay");
                if (EmptyUtil.isNoEmpty(isPushAndSave)) {
                } else {
                    // 源单为资金平台付款单时不校验可背书标识
                    if (!SRCBILL_TYPES.contains(sBillType)) {
                        if (isendorsepay) {
                            if (!draftIds.contains(((DynamicObject) draftbill.get("fbasedataid")).getLong("id"))) {//若单据不为第一次作为背书单，不需要控制校验提示
                            }
                        }
                    }
                }

                long draftId = draftbill.getDynamicObject("fbasedataid").getLong("id");
                String keyStr = id + "_" + draftId;
                if(paybillTrans.containsKey(keyStr)){
                    draftAmt = draftAmt.add(paybillTrans.get(keyStr));
                }else{
                    draftAmt = draftAmt.add(((DynamicObject) draftbill.get("fbasedataid")).getBigDecimal("amount"));
                }
                hasDraf = true;
            }

            // 若为支票转货款,通过单据列表选择票据后的暂存
            if(ifBatchInput && sourceoperation.equals("batchpaybill")){
                hasDraf = false;
            }

            draftIds.clear();
            BigDecimal actPayAmt = payBill.getBigDecimal("actpayamt");
            // 候联查源单单据获取
            if (actPayAmt.compareTo(draftAmt) != 0) {
                //联查付款单带收款单时校验实收金额与支票金额一致性
                if (endorseRecBill ) {
                    // Subtracts the receipt bill's actrecamt so that, for example, drafts of 1000
                    // against actpayamt 800 with a receipt of 200 give a draftAmt of 800, which
                    // matches.
                    if (StringUtils.isNotEmpty(recBillId)) {
                        DynamicObject recBill = BusinessDataServiceHelper.loadSingle(recBillId, "cas_recbill", "id, actrecamt");
                        draftAmt = draftAmt.subtract(recBill.getBigDecimal("actrecamt"));

                    }
                } else {  //校验下一级关联数据实收金额与支票金额量
                    // Without endorseRecBill, it looks up bills tracked downstream of this payment
                    // bill. Only the first cas_recbill id returned by the set's iterator is loaded
                    // and subtracted.
                    Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("cas_paybill", new Long[]{id});
                    if (targetBills != null && targetBills.size() > 0 && targetBills.containsKey("cas_recbill") && targetBills.get("cas_recbill") != null) {
                        DynamicObject recBillSel = BusinessDataServiceHelper.loadSingle(targetBills.get("cas_recbill").iterator().next(), "cas_recbill", "id, actrecamt");
                        draftAmt = draftAmt.subtract(recBillSel.getBigDecimal("actrecamt"));
                    }
                }
            }
            // 若存在付款单使用汇票、本票、支票三种票据不能委托付款/代理付款,并且不能大于汇票金额 结算支付
            if (draftbillColl.isEmpty() || !hasDraf) continue;
            // An entrust org is not allowed on a bill paid with drafts.
            if (payBill.getDynamicObject("entrustorg") != null)

            {
                addErrorMessage(dataEntity, ResManager.loadKDString("结算方式类型为承兑汇票、支票或本票的付款单，不支持委托付款、代理付款业务。", "PayEndorseSaveValidator_2", "fi-cas-opplugin",
                        new Object[0]));
            }

            // 业务处理单据的实收金额不作校验
            long sourceBillId = payBill.getLong("sourcebillid");
            // Reads the type and deposit flag of the source draft trade bill; a bill with no
            // matching trade gets "" and false.
            DynamicObject trade = tradeMap.get(sourceBillId);
            String tradeType = EmptyUtil.isEmpty(trade) ? "" : trade.getString("tradetype");
            boolean deposit = EmptyUtil.isEmpty(trade) ? false : trade.getBoolean("deposit");
            Boolean isBillBids = payBill.getBoolean("isbilldibs");

            String operateKey = getOperateKey();
            logger.info("PaymentBillEndorseSaveValidator operateKey is that :" + operateKey);
            // A deposit trade is exempt. Overpayment, for example actpayamt 900 against draftAmt
            // 800, is an error only when the operation key is "submit".
            if (!deposit) {
                if (actPayAmt.compareTo(draftAmt) > 0 && "submit".equals(operateKey)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("本单实付金额不能大于所选票据的票面金额，请重新选择票据或修改实付金额。", "PayEndorseSaveValidator_0", "fi-cas-opplugin",new Object[0]));
                }
            }

            // 本单实付金额不能小于所选票据的票面金额
            if (!isBillBids && !TRADE_TYPES.contains(tradeType) && actPayAmt.compareTo(draftAmt) < 0) {
                // Underpayment is reported on any operation unless isbilldibs is true or the trade
                // type is payoff or refund.
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("BillEndorse:本单实付金额小于所选票据的票面金额，请先选择收款方补差额的收款单。", "PayEndorseSaveValidator_1", "fi-cas-opplugin",new Object[0]));
            }
        }

        logger.info("PaymentBillEndorseSaveValidator validate end");
    }
}
