/*
 * Checks whether a single payment bill or agent-pay bill may start a change of its payment or
 * receipt information. A batch of more than one bill is rejected outright, and only
 * `dataEntities[0]` is examined after that. Depending on the bill's entity type, it checks the
 * match flag, the org's allowed-status parameter `cs195`, and entrustment fields reloaded from the
 * database. The operation key ("paypushchg" or "recpushchg") decides which entrustment rule
 * applies, and each failed check records one error and ends validation. A last check, shared by
 * every entity type, blocks a new change while the bill's change status is "changing".
 */
package kd.fi.cas.validator.paymentbill;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ChangeStatusEnum;
import kd.fi.cas.enums.SourceBillTypeEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description: 付款信息变更表单操作校验器
 */
public class PaybillChgValidator extends AbstractValidator {
    /**
     * Written to only by isARepayAgt, to log the source bill ids it finds.
     */
    private static final Log logger = LogFactory.getLog(PaybillChgValidator.class);

    @Override
    public void validate() {
        //选中的单据
        if (EmptyUtil.isEmpty(dataEntities)) {
            return;
        }
        String operateKey = this.getOperateKey();
        // Throwing aborts the whole operation instead of marking one bill, so the rest of the
        // method can assume exactly one bill.
        if (dataEntities.length > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("请选择单条数据进行支付信息变更。", "PaymentBillList_10", "fi-cas-formplugin", new Object[0])));
        }
        String entryName = dataEntities[0].getDataEntity().getDataEntityType().getName();
        DynamicObject dataEntity = dataEntities[0].getDataEntity();
        Long id = dataEntity.getLong("id");
        // The bill must have an org set; if `getDynamicObject("org")` returns null, the chained
        // `getLong` throws a NullPointerException.
        Long orgId = dataEntity.getDynamicObject("org").getLong("id");
        String billstatus = dataEntity.getString("billstatus");
        String matchflag = dataEntity.getString("matchflag");
        String changestatus = dataEntity.getString("changestatus");
        // The bill statuses from which this org allows a change; the status checks in both bill
        // branches test membership in this set.
        Set<String> cs195 = SystemParameterHelper.getParameterComboxs(orgId, "cs195");
        //支付单
        if (SourceBillTypeEnum.PAYBILL.getValue().equals(entryName)) {
            // Only bills that are unmatched (NONE) or need no matching (NONEED) pass; any other
            // flag, null included, fails.
            if (!AutoMatchFlagEnum.NONE.getValue().equals(matchflag) && !AutoMatchFlagEnum.NONEED.getValue().equals(matchflag)) {
                this.addErrorMessage(dataEntities[0], ResManager.loadKDString("已匹配的单据，不允许发起变更。", "PaymentBillList_50", "fi-cas-formplugin",new Object[0]));
                return;
            }
            if (!cs195.contains(billstatus)) {
                this.addErrorMessage(dataEntities[0], ResManager.loadKDString("根据系统参数允许发起变更的单据状态配置，您所选单据的单据状态不允许进行支付信息变更。", "PaymentBillList_11", "fi-cas-formplugin", new Object[0]));
                return;
            }
            // Reloads the entrustment fields by id instead of reading them from the passed entity;
            // if no row comes back, every entrustment check is skipped.
            DynamicObject casPayBill = BusinessDataServiceHelper.loadSingle("cas_paybill", "id,billno,entrustorg,applyorg,entrustamt", new QFilter[]{new QFilter("id", "=", id)});
            if (!EmptyUtil.isEmpty(casPayBill)) {
                // A non-empty `entrustorg` marks the bill as the upstream side of entrusted
                // payment, where payment-info change is always refused.
                if (!EmptyUtil.isEmpty(casPayBill.get("entrustorg"))) {
                    // 委托付款上游单据，不允许进行付款信息变更
                    if("paypushchg".equals(operateKey)){
                        String msg = ResManager.loadKDString("委托付款上游单据，不允许进行付款信息变更。", "PaybillChgValidator_5", "fi-cas-opplugin", new Object[0]);
                        addErrorMessage(dataEntities[0], msg);
                        return;
                    }
                    //已下推有效的委托付款单，不允许进行收款信息变更
                    if(casPayBill.getBigDecimal("entrustamt").compareTo(BigDecimal.ZERO) != 0){
                        String msgFmt = ResManager.loadKDString("单据[%s]已下推有效的委托付款单，不允许进行收款信息变更。", "PaybillChgValidator_3", "fi-cas-opplugin", new Object[0]);
                        this.addErrorMessage(dataEntities[0], String.format(msgFmt, casPayBill.getString("billno")));
                        return;
                    }
                }
                // A non-empty `applyorg` marks the handling bill of entrusted payment; only
                // "recpushchg" is refused here, and other keys go on to the change-status check.
                if (!EmptyUtil.isEmpty(casPayBill.get("applyorg"))) {
                    //委托付款的付款处理单，不允许发起收款信息变更
                    if("recpushchg".equals(operateKey)){
                        this.addErrorMessage(dataEntities[0], ResManager.loadKDString("委托付款的付款处理单，不允许变更收款信息。", "PaybillChgValidator_1", "fi-cas-opplugin", new Object[0]));
                        return;
                    }
                }
            }
        }
        //代发单
        if (SourceBillTypeEnum.AGENTPAYBILL.getValue().equals(entryName)) {
            // An agent bill passes if its status is allowed by `cs195`, or if it is a saved
            // failure-re-payment bill as decided by isARepayAgt.
            if (!cs195.contains(billstatus) && !isARepayAgt(dataEntity)) {
                this.addErrorMessage(dataEntities[0], ResManager.loadKDString("代发单根据系统参数允许发起变更的单据状态或者失败重付生成暂存的单据才能进行付款信息变更。", "AgentPayBillList_25", "fi-cas-formplugin", new Object[0]));
                return;
            }
            // Loads by primary key; unlike the pay-bill branch, the result is used without an
            // empty check.
            DynamicObject agentBill = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), SourceBillTypeEnum.AGENTPAYBILL.getValue(), "id,billno,delegorg,applyorg,entrustamt");
            // Applies the same two rules as the pay-bill branch, with `delegorg` in place of
            // `entrustorg`.
            if (EmptyUtil.isNoEmpty(agentBill.get("delegorg"))) {
                // 委托付款上游单据，不允许进行付款信息变更
                if("paypushchg".equals(operateKey)){
                    String msgFmt = ResManager.loadKDString("委托付款上游单据，不允许进行付款信息变更。", "PaybillChgValidator_5", "fi-cas-opplugin", new Object[0]);
                    addErrorMessage(dataEntities[0], msgFmt);
                    return;
                }
                //已下推有效的委托代发单，不允许进行收款信息变更
                if(agentBill.getBigDecimal("entrustamt").compareTo(BigDecimal.ZERO) !=0){
                    String fmt = ResManager.loadKDString("单据[%s]已下推有效的委托代发单，不允许进行收款信息变更。", "PaybillChgValidator_4", "fi-cas-opplugin", new Object[0]);
                    this.addErrorMessage(dataEntities[0], String.format(fmt, agentBill.getString("billno")));
                    return;
                }
            }
            // Mirrors the pay-bill `applyorg` rule for the agent-pay handling bill.
            if (!EmptyUtil.isEmpty(agentBill.get("applyorg"))) {
                //委托付款的代发处理单，不允许发起收款信息变更。
                if("recpushchg".equals(operateKey)){
                    this.addErrorMessage(dataEntities[0], ResManager.loadKDString("委托付款的代发处理单，不允许变更收款信息。", "PaybillChgValidator_2", "fi-cas-opplugin", new Object[0]));
                    return;
                }
            }
        }
        // Reached by bills of any entity type, and by pay or agent bills only when every earlier
        // check passed.
        if (ChangeStatusEnum.CHANGING.getValue().equals(changestatus)) {
            if("recpushchg".equals(operateKey)){
                // Looks for change bills raised from this source type and id whose `iscashconfirm`
                // is "0"; if none exist, a receipt-info change is allowed even while the status is
                // "changing".
                QFilter qFilter = new QFilter("sourcetype", "=", entryName);
                qFilter.and("sourcebillid", "=", id);
                qFilter.and("iscashconfirm", "=", "0");
                DynamicObject[] payChgBills = BusinessDataServiceHelper.load("cas_paychgbill", "id,billno,applyuser,iscashconfirm", new QFilter[]{qFilter});
                if (EmptyUtil.isNoEmpty(payChgBills)) {
                    // Only the first open change bill is reported, with its number and the
                    // applicant's name.
                    String billno = payChgBills[0].getString("billno");
                    String applyuser = payChgBills[0].getDynamicObject("applyuser").getString("name");
                    this.addErrorMessage(dataEntities[0], String.format(ResManager.loadKDString("该单据正在进行收付款信息变更流程中，请等单号【%1$s】：变更人【%2$s】：完成变更后再次发起变更。", "AgentPayBillList_24", "fi-cas-formplugin", new Object[0]), billno, applyuser));
                    return;
                }
            }
            else if("paypushchg".equals(operateKey)){
                // While a bill is changing, a payment-info change is always refused; operation
                // keys other than the two named ones pass.
                this.addErrorMessage(dataEntities[0], String.format(ResManager.loadKDString("该单据正在变更支付信息流程中，无法再次变更。", "PayBillIsChangingValidator_0", "fi-cas-opplugin", new Object[0])));
                return;
            }
        }
    }

    /**
     * Returns true only for a saved agent bill pushed from another agent bill whose source has at
     * least one entry row with `e_isrepaid` set. For example, a saved bill whose single source has
     * entries [false, true] returns true. A non-SAVE status or no source bill returns false before
     * anything is loaded.
     */
    private boolean isARepayAgt(DynamicObject agtBill) {
        if(!BillStatusEnum.SAVE.getValue().equals(agtBill.getString("billstatus"))){
            return false;
        }
        //判断是否为失败重付重付单
        Set<Long> setLongs = CasBotpHelper.getSrcBillByDestBill(agtBill.getLong("id"), "cas_agentpaybill", "cas_agentpaybill");
        if(EmptyUtil.isEmpty(setLongs)){
            return false;
        }
        logger.info("失败重付的代发单id" + setLongs);
        // Loads the source bills with the full agent-pay entity type, so their `entry` collections
        // can be read below.
        DynamicObject[]  srcAgentPayBills = BusinessDataServiceHelper.load(setLongs.toArray() , MetadataServiceHelper.getDataEntityType("cas_agentpaybill"));
        //判断源单是否已重付
        for (DynamicObject srcAgtABill : srcAgentPayBills) {
            DynamicObjectCollection entry = srcAgtABill.getDynamicObjectCollection("entry");
            if(entry.stream().anyMatch(e -> e.getBoolean("e_isrepaid"))){
                return true;
            }
        }
        return false;
    }
}
