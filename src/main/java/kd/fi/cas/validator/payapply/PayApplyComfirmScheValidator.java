/*
 * Checks each payment application before the confirm-scheduling operation, adding a localized
 * error to the entity for each rule it breaks, and a continue-or-not warning for one case. Checks
 * run in order: header fields first, then the application entries, then the payment-info entries,
 * then a per-row pass over payment info. A missing primary key or the invalid flag sets forceStop,
 * which suppresses most later checks and the whole per-row pass. needValidate starts true and is
 * cleared by any failed check; it only gates the final warning and is written to the log.
 */
package kd.fi.cas.validator.payapply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.enums.PayApplyBillStatusEnum;
import kd.fi.cas.enums.PayApplyPayStatusEnum;
import kd.fi.cas.enums.PayApplyRecChgStatusEnum;
import kd.fi.cas.enums.PayStatusEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.PaymentQueryHelper;
import kd.fi.cas.opplugin.payapply.PayApplyComfirmScheOp;
import kd.fi.cas.util.EmptyUtil;

/**
 * 确认排款操作校验器
 *
 */
public class PayApplyComfirmScheValidator extends AbstractValidator {

    /**
     * Used only to log the cumulative needValidate value for each payment-info row, keyed by bill
     * number.
     */
    private static Log logger = LogFactory.getLog(PayApplyComfirmScheOp.class);

    /**
     * 确认排款操作校验器.
     */
    @Override
    public void validate() {
        // Each entity is checked independently, and errors accumulate rather than ending at the
        // first failure, so one bill can receive several messages.
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject curDataObj = entity.getDataEntity();

            boolean needValidate = Boolean.TRUE;
            boolean forceStop = Boolean.FALSE;

            // 单据未保存的情况下，禁止操作确认排款
            Long billId = Optional.ofNullable(curDataObj.getPkValue()).map(o -> Long.parseLong(o.toString())).orElseGet(() -> 0L);
            // A null primary key maps to 0 through the Optional, so an unsaved bill lands here;
            // setting forceStop skips the later gated checks and the row pass.
            if (0 == Long.compare(billId, 0L)) {
                addErrorMessage(entity, ResManager.loadKDString("请先保存单据，再进行确认排款操作。", "PayApplyBatchScheValidator_7", "fi-cas-opplugin"));
                needValidate = Boolean.FALSE;
                forceStop = Boolean.TRUE;
            }

            // 作废单据禁止操作排款
            boolean invalidFlag = curDataObj.getBoolean("invalidflag");
            // Checked even when the bill is unsaved, so both of these messages can appear
            // together.
            if (invalidFlag) {
                addErrorMessage(entity, ResManager.loadKDString("付款申请单已经作废，不支持进行业务处理。", "PayApplyComfirmScheValidator_0",
                        "fi-cas-opplugin"));
                needValidate = Boolean.FALSE;
                forceStop = Boolean.TRUE;
            }

            // 提交状态禁止操作排款
            String billStatus = curDataObj.getString("billstatus");
            // Only the SUBMIT status is rejected; any other status passes this check.
            if (forceStop == Boolean.FALSE && PayApplyBillStatusEnum.SUBMIT.getValue().equals(billStatus)) {
                addErrorMessage(entity, ResManager.loadKDString("只有暂存或者审核通过的付款申请单允许操作确认排款。",
                        "PayApplyComfirmScheValidator_16", "fi-cas-opplugin"));
                needValidate = Boolean.FALSE;
            }

            // 非未付款状态禁止操作排款
            String paidStatus = curDataObj.getString("paidstatus");
            // Any paidstatus other than NOTPAYING is rejected, including a null one.
            if (forceStop == Boolean.FALSE && !PayApplyPayStatusEnum.NOTPAYING.getValue().equals(paidStatus)) {
                addErrorMessage(entity, ResManager.loadKDString("非未付款单据，不支持进行确认排款处理。",
                        "PayApplyComfirmScheValidator_15", "fi-cas-opplugin"));
                needValidate = Boolean.FALSE;
            }

            // 申请明细变更状态校验
            final Set<String> applyChgStatus = new HashSet<>(16);
            DynamicObjectCollection payApplyEntryDys = curDataObj.getDynamicObjectCollection("cas_payapplyentry");
            // Holds the sum of every entry's e_payeeamount, including entries that are being
            // changed; it is compared later with the payment-info total.
            BigDecimal totalApplyAmt = BigDecimal.ZERO;
            // Missing or empty entries are reported only when forceStop is false; in every other
            // case the else branch walks the collection.
            if (!forceStop && (null == payApplyEntryDys || payApplyEntryDys.size() == 0)) {
                addErrorMessage(entity, ResManager.loadKDString("请先填写申请明细再发起排款。", "PayApplyComfirmScheValidator_12", "fi-cas-opplugin"));
                needValidate = Boolean.FALSE;
            } else {
                for (DynamicObject dy : payApplyEntryDys) {
                    String chgStatus = dy.getString("e_chgstatus");
                    BigDecimal payeeamount = dy.getBigDecimal("e_payeeamount");
                    totalApplyAmt = totalApplyAmt.add(payeeamount);
                    // Only the CHGING value is ever added, so the set works as a flag meaning at
                    // least one entry is being changed.
                    if (chgStatus.equals(PayApplyRecChgStatusEnum.CHGING.getValue())) {
                        applyChgStatus.add(chgStatus);
                    }
                }
            }
            if (!forceStop && !applyChgStatus.isEmpty()) {
                addErrorMessage(entity, ResManager.loadKDString("所选数据的申请分录数据处于变更中状态，无法进行确认排款处理。",
                        "PayApplyComfirmScheValidator_14", "fi-cas-opplugin"));
                needValidate = Boolean.FALSE;
            }

            // 付款明细校验
            DynamicObjectCollection curDataObjs = curDataObj.getDynamicObjectCollection("cas_payinfo");
            // Only NOTPAYING statuses are added, so an empty set means no payment row is still
            // unpaid.
            Set<String> payApplyPayInfo = new HashSet<>(16);
            BigDecimal totalInfoAmt = BigDecimal.ZERO;
            // This loop runs even when forceStop is set, but its results are only reported when
            // forceStop is false.
            for (DynamicObject cur : curDataObjs) {
                String entryPayStatus = cur.getString("entry_paystatus");
                if (entryPayStatus.equals(PayStatusEnum.NOTPAYING.getValue())) {
                    payApplyPayInfo.add(entryPayStatus);
                }
                // Cancelled rows are left out of the total. For example, application entries of
                // 100 and 50 against payment rows of 100 (unpaid) and 50 (cancelled) give 100
                // against 150, which triggers the mismatch error below.
                if (!entryPayStatus.equals(PayStatusEnum.CLANCEL.getValue())) {
                    totalInfoAmt = totalInfoAmt.add(cur.getBigDecimal("entry_payeeamount"));
                }
            }
            if (!forceStop && payApplyPayInfo.isEmpty()) {
                addErrorMessage(entity, ResManager.loadKDString("已完成排款或下推付款，无需确认排款。",
                        "PayApplyComfirmScheValidator_13", "fi-cas-opplugin"));
                needValidate = Boolean.FALSE;
            }

            // 校验明细金额是否相等
            if (!forceStop && totalInfoAmt.compareTo(totalApplyAmt) != 0) {
                addErrorMessage(entity, ResManager.loadKDString("付款明细总金额和申请明细总金额不一致，不支持排款。",
                        "PayApplyComfirmScheValidator_19", "fi-cas-opplugin"));
                needValidate = Boolean.FALSE;
            }

            // 未强制中止时逐行校验付款明细
            if (!forceStop) {
                // The row number is 1-based, is used only in the messages, and advances after
                // every row, including rows that fail.
                int rowNum = 1;
                DynamicObjectCollection payInfoColection = curDataObj.getDynamicObjectCollection("cas_payinfo");
                for (DynamicObject dataObject : payInfoColection) {
                    // 结算方式
                    DynamicObject settlementtype = dataObject.getDynamicObject("entry_settlementtype");
                    // A null settlement type is still passed to the system-parameter lookup below.
                    if (null == settlementtype) {
                        addErrorMessage(entity, String
                                .format(ResManager.loadKDString("当前单的付款明细分录第%s行，结算方式为空，无法确认排款。", "PayApplyComfirmScheValidator_2", "fi-cas-opplugin"), rowNum));
                        needValidate = Boolean.FALSE;
                    }
                    // 付款账户
                    // 获取是否检查付款账户银企联校验参数
                    boolean isCheckOurAcc = PaymentQueryHelper.isCheckOurAccBySysParam(curDataObj.getDynamicObject("payorg"), settlementtype);
                    DynamicObject payerbank = dataObject.getDynamicObject("entry_payeraccbank");
                    if (isCheckOurAcc) {
                        if (null == payerbank) {
                            addErrorMessage(entity, String
                                    .format(ResManager.loadKDString("当前单的付款明细分录第%s行，付款账户为空，无法确认排款。", "PayApplyComfirmScheValidator_3", "fi-cas-opplugin"), rowNum));
                            needValidate = Boolean.FALSE;
                        }
                    }
                    // 支付渠道
                    String paymentChannel = dataObject.getString("entry_paymentchannel");
                    if (EmptyUtil.isEmpty(paymentChannel)) {
                        addErrorMessage(entity, String
                                .format(ResManager.loadKDString("当前单的付款明细分录第%s行：支付渠道为空，无法确认排款。", "PayApplyComfirmScheValidator_4", "fi-cas-opplugin"), rowNum));
                        needValidate = Boolean.FALSE;
                    }

                    // The deeper checks need all three fields, so a row missing any of them gets
                    // only the emptiness errors above.
                    if (null != settlementtype && null != payerbank && !EmptyUtil.isEmpty(paymentChannel)) {
                        // validateFlag chains three stages inside this row: cash rejection, the
                        // account query and the channel match. Each stage runs only if the earlier
                        // ones passed.
                        boolean validateFlag = Boolean.TRUE;

                        // 结算方式暂不支持现金类型排款
                        String payType = settlementtype.getString("settlementtype");
                        if (SettleMentTypeEnum.MONEY.getValue().equals(payType)) {
                            addErrorMessage(entity, String
                                    .format(ResManager.loadKDString("当前单的付款明细分录第%s行：结算方式暂不支持现金类型，无法确认排款。", "PayApplyComfirmScheValidator_5", "fi-cas-opplugin"), rowNum));
                            needValidate = Boolean.FALSE;
                            validateFlag = Boolean.FALSE;
                        }

                        if (validateFlag) {
                            // 校验付款账户是否满足过滤要求
                            QFilter qfCup = new QFilter("acctstatus", QCP.equals, "normal");
                            DynamicObject payOrg = curDataObj.getDynamicObject("payorg");
                            // The header pay org must be set here, because its primary key is read
                            // without a null check.
                            QFilter qfInBankAcctByOrg = BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", Long.valueOf(payOrg.getPkValue().toString()));
                            qfCup.and(qfInBankAcctByOrg);

                            DynamicObject payCurrency = curDataObj.getDynamicObject("payeecurrency");
                            Object payCurrencyId = null;
                            if (null != payCurrency) {
                                payCurrencyId = payCurrency.getPkValue();
                            }
                            qfCup.and("currency.fbasedataid.id", QCP.in, payCurrencyId);
                            qfCup.and("id", QCP.equals, payerbank.getPkValue());

                            // A false result does not say which condition failed, so a single
                            // message covers all three.
                            boolean exist = QueryServiceHelper.exists("bd_accountbanks", new QFilter[]{qfCup});
                            if (!exist) {
                                addErrorMessage(entity, String
                                        .format(ResManager.loadKDString("当前单的付款明细分录第%s行，付款帐号使用组织不为付款组织，或币种不包含收款币种，或账户状态为非正常的银行账号。请勿进行确认排款操作。",
                                                "PayApplyComfirmScheValidator_6", "fi-cas-opplugin"), rowNum));
                                validateFlag = Boolean.FALSE;
                                needValidate = Boolean.FALSE;
                            }
                        }

                        if (validateFlag) {
                            // 根据银企联和网银配置确定可用的支付渠道
                            boolean issetbankinterface = payerbank.getBoolean("issetbankinterface");
                            boolean isopenbank = payerbank.getBoolean("isopenbank");

                            List<String> payChannelLst = new ArrayList<>(10);
                            if (issetbankinterface) {
                                // 配置银企联
                                if (isopenbank) {
                                    // 开通网银
                                    payChannelLst = new ArrayList<String>(3) {{
                                        add(PaymentChannelEnum.BEI.getValue());
                                        add(PaymentChannelEnum.ONLINEBANK.getValue());
                                        add(PaymentChannelEnum.COUNTER.getValue());
                                    }};
                                } else {
                                    // 未开通网银
                                    payChannelLst = new ArrayList<String>(2) {{
                                        add(PaymentChannelEnum.BEI.getValue());
                                        add(PaymentChannelEnum.COUNTER.getValue());
                                    }};
                                }
                            } else {
                                // 未配置银企联
                                if (isopenbank) {
                                    // 开通网银
                                    payChannelLst = new ArrayList<String>(2) {{
                                        add(PaymentChannelEnum.ONLINEBANK.getValue());
                                        add(PaymentChannelEnum.COUNTER.getValue());
                                    }};
                                } else {
                                    // 未开通网银
                                    payChannelLst = new ArrayList<String>(2) {{
                                        add(PaymentChannelEnum.COUNTER.getValue());
                                    }};
                                }
                            }

                            // For example, an account with the bank interface but without online
                            // banking, on a row whose channel is ONLINEBANK, fails here.
                            if (!payChannelLst.contains(paymentChannel)) {
                                addErrorMessage(entity, String
                                        .format(ResManager.loadKDString("当前单的付款明细分录第%s行，支付渠道不满足要求，无法确认排款。",
                                                "PayApplyComfirmScheValidator_7", "fi-cas-opplugin"), rowNum));
                                needValidate = Boolean.FALSE;
                                validateFlag = Boolean.FALSE;
                            }
                        }
                    }

                    // needValidate is never reset between rows or after the header checks, so once
                    // anything has failed, this row and all later rows get no postscript warning.
                    if (needValidate == Boolean.TRUE) {
                        // 支付渠道为银企互联且转账附言为空时，给出是否继续的提示
                        String payerpostscript = dataObject.getString("entry_usage");
                        if (PaymentChannelEnum.BEI.getValue().equals(paymentChannel)
                                && EmptyUtil.isEmpty(payerpostscript)) {
                            // Added at Warning level rather than as an error, so the user is asked
                            // whether to continue instead of being blocked.
                            addMessage(entity, ResManager.loadKDString("操作确认",
                                    "PayApplyComfirmScheValidator_8", "fi-cas-opplugin"), ResManager.loadKDString("支付渠道为银企互联，但转账附言未填写，是否继续？",
                                    "PayApplyComfirmScheValidator_9", "fi-cas-opplugin"), ErrorLevel.Warning);
                        }
                    }

                    // Logs the cumulative flag, not a result for this row alone.
                    logger.info(String.format("申请单【%s】确认排款校验结果: {%s};", curDataObj.getString("billno"), needValidate));
                    rowNum++;
                }
            }
        }
    }
}
