/*
 * Decides whether payment bills may be submitted to internal settlement. Bill statuses, whether
 * each payer account is internal, and whether the org may use each account are fetched for the
 * whole batch first. Each bill then runs through an ordered chain of checks. The first five
 * conditions are exclusive, so a bill fails at most one of them. Bills passing all five go on to
 * payer-account, payee-detail and account-status checks that can add several messages. A closed
 * payer account throws instead of adding a message, which ends validation for the whole batch.
 */
package kd.fi.cas.validator.paymentbill;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.errorcode.CasErrorCode;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.business.helper.LinkagePaymentHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BillStatusHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 付款处理单提交内部结算校验器
 * </p>
 */
public class PaymentPayPushIfmValidator extends AbstractValidator {
    private static final String SYSTEM_TYPE = "fi-cas-opplugin";


    @Override
    public void validate() {
        // ids and dynamicObjects keep the order of dataEntities; both feed the batch lookups
        // below, so status, internal-account and account-use lookups are not repeated per bill.
        List<Long> ids = Arrays.stream(dataEntities).map(o -> o.getDataEntity().getLong("id")).collect(Collectors.toList());
        List<DynamicObject> dynamicObjects = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // Status comes from this id-keyed lookup rather than from the bill object's own fields.
        Map<Long, String> idStatusMap = BillStatusHelper.batchIdToStatus("cas_paybill", ids);
        Map<Long, Boolean> idToIsIfm = PayBillCrossHelper.batchIsIfmAcc(dynamicObjects, "payeracctbank");
        // Keyed by the bill objects themselves; the lookup at the tm018 check passes the same
        // instance, info.
        Map<DynamicObject, Boolean> objCanUseAcc = AccountBankHelper.batchCanUseAccountMap(dynamicObjects);
        CasErrorCode casErrorCode = new CasErrorCode();
        PaymentErrorCode paymentErrorCode = new PaymentErrorCode();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObject settleType = info.getDynamicObject("settletype");
            // Letter-of-credit opening is tested first, so such a bill gets only this error even
            // when other conditions would also fail.
            if (PayBillHepler.isLCSettlement(settleType, SettleMentTypeEnum.CREDITOPEN)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("付款处理单结算方式类别是信用证开立，不允许提交银企或提交内部结算。", "PaymentPayPushIfmValidator_16", "fi-cas-opplugin", new Object[0]));
            } else if (EmptyUtil.isNoEmpty(info.get("entrustorg"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("委托付款场景暂不支持提交内部结算。", "PaymentPayPushIfmValidator_15", "fi-cas-opplugin", new Object[0]));
            } else if (BillStatusEnum.BEING.getValue().equals(idStatusMap.get(info.getLong("id")))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("已提交结算中心的付款单不允许再次提交。", "PaymentPayPushIfmValidator_13", "fi-cas-opplugin", new Object[0]));
            } else if (!BillStatusEnum.AUDIT.getValue().equals(idStatusMap.get(info.getLong("id")))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("只有已审核状态的单据允许提交内部结算。", "PaymentPayPushIfmValidator_10", "fi-cas-opplugin", new Object[0]));
            } else if (PaymentBillPluginHelper.payIdentify(info)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请确认付款，被动付款业务不允许提交内部结算。", "PaymentPayPushIfmValidator_11", "fi-cas-opplugin", new Object[0]));
            } else {
                // Ordinary bills need an internal payer account; linkage payments instead need a
                // linked inner account and a non-blank usage, and both failures can be reported
                // together.
                boolean isLinkagePayment = LinkagePaymentHelper.isLinkagePayment(info);
                if (!isLinkagePayment) {
                    if (!idToIsIfm.get(info.getLong("id"))) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("付款账户不是内部账户不能提交内部结算。", "PaymentPayPushIfmValidator_14", "fi-cas-opplugin", new Object[0]));
                    }
                } else {
                    if (info.getDynamicObject("inneraccount") == null) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("联动支付提交内部结算付款账户必须关联内部账户。", "PaymentPayPushIfmValidator_0", "fi-cas-opplugin", new Object[0]));
                    }
                    if (StringUtils.isBlank(info.getString("usage"))) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("联动支付提交内部结算，转账附言必填。", "PaymentPayPushIfmValidator_6", "fi-cas-opplugin", new Object[0]));
                    }
                }
                // Bills whose source type is one of the three transaction-detail types get one
                // message and skip every later check; sourcebillid and sourcebilltype must both be
                // present for this branch.
                if (!CasHelper.isEmpty(info.get("sourcebillid")) && !CasHelper.isEmpty(info.get("sourcebilltype")) && (info.getString("sourcebilltype").equals("bei_transdetail_cas") || info.getString("sourcebilltype").equals("bei_transdetail") || info.getString("sourcebilltype").equals("bei_intelpay"))) {
                    addMessage(dataEntity, ResManager.loadKDString("由交易明细生成的付款单，不允许再提交内部结算。", "PaymentPayPushIfmValidator_9", "fi-cas-opplugin", new Object[0]));
                } else {
                    // A different-currency bill is flagged, but the payee checks below still run
                    // for it.
                    if (info.getBoolean("isdiffcur")) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("内部金融暂不支持异币种支付处理，请确认后再操作。", "PaymentPayPushIfmValidator_8", "fi-cas-opplugin", new Object[0]));
                    }
                    String recBankNumber = info.getString("recbanknumber");
                    Object bankPkValue = info.get("payeeacctbank");
                    boolean isInnerAcc = PayBillCrossHelper.isInnerAcct(bankPkValue);
                    // A payee bank number is required only when the payee account is not internal;
                    // when it is missing, the org-initialization and payer-account checks are
                    // skipped.
                    if (!isInnerAcc && CasHelper.isEmpty(recBankNumber)) {
                        addMessage(dataEntity, ResManager.loadKDString("收款行名行号为空，不能提交内部结算。", "PaymentPayPushIfmValidator_7", "fi-cas-opplugin", new Object[0]));
                    } else if (!SystemStatusCtrolHelper.isInitEnable(info.getDynamicObject("org").getLong("id"))) {
                        addMessage(dataEntity, SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(info.getDynamicObject("org"), "name")));
                    } else {
                        DynamicObject payerAcctBank = info.getDynamicObject("payeracctbank");
                        if (payerAcctBank == null) {
                            // The payer-account label is inserted into the shared not-null message
                            // template.
                            addMessage(dataEntity, String.format(paymentErrorCode.BILL_CANNOT_NULL().getMessage(), ResManager.loadKDString("付款账户", "PayentBillCommitBEValidator_2", "fi-cas-opplugin", new Object[0])));
                        } else {
                            if (AccountBankHelper.isClosed(payerAcctBank.getLong("id"))) {
                                // Throwing here leaves the loop, so bills later in the batch are
                                // not validated at all.
                                throw new KDBizException(String.format(ResManager.loadKDString("账户%s当前状态为已销户，暂无法进行业务处理。", "PaymentErrorCode_47", "fi-cas-business", new Object[0]), payerAcctBank.getString("number")));
                            } else {
                                if (CasHelper.isEmpty(info.getString("payeename")) || CasHelper.isEmpty(info.getString("recaccbankname"))) {
                                    addMessage(dataEntity, ResManager.loadKDString("收款人实名为空，不能提交内部结算。", "PaymentPayPushIfmValidator_1", "fi-cas-opplugin", new Object[0]));
                                }

                                if (CasHelper.isEmpty(info.getString("payeebanknum"))) {
                                    addMessage(dataEntity, ResManager.loadKDString("收款账号为空，不能提交内部结算。", "PaymentPayPushIfmValidator_2", "fi-cas-opplugin", new Object[0]));
                                }
                                // Province, city and country are required only when iscrosspay is
                                // false and the payer account is not internal; e.g. a bill whose
                                // payer account is internal skips all three.
                                if (!info.getBoolean("iscrosspay") && !idToIsIfm.get(info.getLong("id"))) {
                                    if (CasHelper.isEmpty(info.getString("recprovince"))) {
                                        addMessage(dataEntity, ResManager.loadKDString("收款方省为空，不能提交内部结算。", "PaymentPayPushIfmValidator_3", "fi-cas-opplugin", new Object[0]));
                                    }

                                    if (CasHelper.isEmpty(info.getString("reccity"))) {
                                        addMessage(dataEntity, ResManager.loadKDString("收款方市为空，不能提交内部结算。", "PaymentPayPushIfmValidator_4", "fi-cas-opplugin", new Object[0]));
                                    }

                                    if (CasHelper.isEmpty(info.getString("reccountry"))) {
                                        addMessage(dataEntity, ResManager.loadKDString("收款方国家为空，不能提交内部结算。", "PaymentPayPushIfmValidator_5", "fi-cas-opplugin", new Object[0]));
                                    }
                                }
                                // tm018 is the org's isBizBillCommitBe parameter; account
                                // authorization and status are checked only when it is set.
                                boolean tm018 = SystemParameterHelper.isBizBillCommitBe(info.getDynamicObject("org").getLong("id"));
                                if (tm018) {
                                    DynamicObject accountBank = info.getDynamicObject("payeracctbank");
                                    // A false entry means the org may not use this account, and
                                    // its status is then not checked.
                                    if (!objCanUseAcc.get(info)) {
                                        addMessage(dataEntity, casErrorCode.ORG_NOT_ACCTAUTH().getMessage());
                                    } else {
                                        // Reloads the account from the cache with only id and
                                        // acctstatus to read its current status.
                                        accountBank = BusinessDataServiceHelper.loadSingleFromCache(accountBank.getPkValue(), "bd_accountbanks", "id, acctstatus");
                                        // Any status other than normal adds a message: freeze gets
                                        // the frozen message and every other value the closed
                                        // message.
                                        if (!"normal".equals(accountBank.getString("acctstatus"))) {
                                            if ("freeze".equals(accountBank.getString("acctstatus"))) {
                                                addMessage(dataEntity, casErrorCode.ACCT_IS_FREEZE().getMessage());
                                            } else {
                                                addMessage(dataEntity, casErrorCode.ACCT_IS_CLOSE().getMessage());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
    }
}
