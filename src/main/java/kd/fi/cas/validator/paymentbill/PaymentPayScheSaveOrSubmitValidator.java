/*
 * Blocks saving or submitting a payment bill that waits for scheduling and was pushed from a
 * payment application when that application's payment rows carry a settlement number. For each
 * such bill it loads the source application through the first entry row's source bill id and scans
 * its cas_payinfo rows. Bill-type rows (business or bank category) add one message and
 * credit-category rows add another, so one bill can receive both.
 */
package kd.fi.cas.validator.paymentbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款订单，面向付款申请单下推新增的付款单，且付款申请中选了票据时，暂存或提交时，不允许保存，并提示相关的信息
 *
 */
public class PaymentPayScheSaveOrSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // Bills that are not waiting for scheduling, that have another source type or that
            // have an empty settletnumber are skipped without any database lookup.
            boolean isWaitSche = info.getBoolean("iswaitsche");
            if(isWaitSche){
                String sourceBillType = info.getString("sourcebilltype");
                if ("cas_payapplybill".equals(sourceBillType)) {
                    Object settleNumber = info.get("settletnumber");
                    if (EmptyUtil.isNoEmpty(settleNumber)) {
                        // Only the first entry row is read, so the entry collection must hold at
                        // least one row; source ids on later rows are not consulted.
                        Long id = info.getDynamicObjectCollection("entry").get(0)
                                .getLong("e_sourcebillid");
                        DynamicObject casPayApplyBill = BusinessDataServiceHelper.loadSingle(id, "cas_payapplybill");
                        //付款申请单下推的付款单暂存或提交时，如果来源付款申请单选了票据，不允许保存，并提示相关的信息
                        DynamicObjectCollection doc = casPayApplyBill.getDynamicObjectCollection("cas_payinfo");
                        // A row matches when its settlement type category equals the business or
                        // the bank value and its own entry_settletnumber is not empty; a matching
                        // category with an empty number is ignored.
                        boolean checkDraft = doc.stream().anyMatch(
                                s -> (SettleMentTypeEnum.BUSINESS.getValue()
                                        .equals(s.getString("entry_settlementtype.settlementtype"))
                                        || SettleMentTypeEnum.BANK.getValue()
                                        .equals(s.getString("entry_settlementtype.settlementtype")))
                                        && EmptyUtil
                                        .isNoEmpty(s.getString("entry_settletnumber")));
                        if (checkDraft) {
                            String msg = ResManager.loadKDString("付款申请选票后不支持下推付款，请去掉票据后重新下推。", "PaymentPayScheSaveOrSubmitValidator_0", "fi-cas-opplugin");
                            this.addErrorMessage(dataEntity, msg);
                        }
                        // This check runs independently of checkDraft, so an application holding
                        // both kinds of rows yields two error messages on the same bill.
                        boolean checkCredit = doc.stream().anyMatch(
                                s -> SettleMentTypeEnum.CREDIT.getValue()
                                        .equals(s.getString("entry_settlementtype.settlementtype"))
                                        && EmptyUtil
                                        .isNoEmpty(s.getString("entry_settletnumber")));
                        //付款申请单结算方式类别为信用证到单时，不支持关联到单处理，提示下推付款去掉结算号后重新下推。
                        if (checkCredit){
                            String msg = ResManager.loadKDString("付款申请结算方式类别为信用证到单时，不支持关联到单处理下推付款，请去掉结算号后重新下推。", "PaymentPayScheSaveOrSubmitValidator_1", "fi-cas-opplugin");
                            this.addErrorMessage(dataEntity, msg);
                        }
                    }
                }
            }
        }
    }
}
