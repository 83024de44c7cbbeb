/*
 * Checks payment bills before submission. validate first gathers org ids, payer account ids and
 * payee account ids from all bills. It then bulk-loads the cs103 and cs125 parameters, the
 * current-period records, each account's allowed currencies and the internal-account id sets, and
 * runs each bill through an ordered series of checks. A failing check records a message and skips
 * the rest for that bill, except the entry business-type check, which lets the later checks still
 * run. chkEmpty builds the required-field messages as one newline-joined string, and checkNumber
 * picks its payee-terminal rules, while isBeiBePay and isCrossTranType feed the bank-number check
 * in validate. Some steps also change the bill: chkEmpty may clear the entrust org, non-cash bills
 * get payee account info filled, and head-pushed bills get their entry links rebuilt.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.business.helper.LinkagePaymentHelper;
import kd.fi.cas.business.helper.PaymentFillPropHelper;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.enums.ProceedsTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.BotpFixLinkHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.PaymentQueryHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.params.ParamMap;
import kd.fi.cas.util.CheckUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * 提交
 *
 */
public class PaymentBeforeSubmitValidator extends AbstractValidator {

    /**
     * Holds the operation's option variables, which validate copies in with putAll. chkEmpty reads
     * the "ischeckpayee" key from it, and the key's presence turns the payee-name check off.
     * Because putAll only adds, keys from an earlier run on the same instance stay.
     */
    private ParamMap param = new ParamMap();
    /**
     * 业务类型
     */

    private static final List<String> BIZ_TYPES = Arrays.asList("cas_paybill", "cas_agentpaybill");
    /**
     * Source bill types for which the transfer-note prompt on internal-account payments is not
     * raised.
     */
    private static final List<String> SRCBILL_TYPES = Arrays.asList("cas_claimcenterbill", "fca_transdownbill", "bei_intelpay", "bei_transdetail");

    private static Log logger = LogFactory.getLog(PaymentBeforeSubmitValidator.class);

    /**
     * 操作需要校验用到的字段
     *
     * @return Set<String>
     */
    @Override
    public Set<String> preparePropertys() {
        // Starts from the set the base validator supplies and adds the header and entry field keys
        // the checks below read, so they are loaded on each bill before validate runs.
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("bilfieldKeysatus");
        preparePropertys.add("bizdate");
        preparePropertys.add("paymenttype");
        preparePropertys.add("payeetype");
        preparePropertys.add("description");
        preparePropertys.add("issingle");

        preparePropertys.add("org");
        // The payer cash and bank accounts feed the currency-support check. The bank account also
        // decides the internal-account prompt and the bank-interface test in isBeiBePay.
        preparePropertys.add("payeracctcash");
        preparePropertys.add("payeracctbank");
        preparePropertys.add("payerbank");

        preparePropertys.add("payeeformid");
        preparePropertys.add("payeeaccformid");

        preparePropertys.add("payeebank");
        preparePropertys.add("payeebankname");
        preparePropertys.add("billno");
        preparePropertys.add("inneraccount");

        preparePropertys.add("actpayamt");
        preparePropertys.add("currency");
        preparePropertys.add("localamt");
        preparePropertys.add("fundflowitem");

        preparePropertys.add("usage");
        preparePropertys.add("expectdate");

        preparePropertys.add("reccountry");
        preparePropertys.add("recprovince");
        preparePropertys.add("reccity");
        preparePropertys.add("recaccbankname");

        preparePropertys.add("sourcetype");
        preparePropertys.add("entrance");
        preparePropertys.add("sourcebillnumber");
        preparePropertys.add("draftbill");

        preparePropertys.add("e_payableAmt");
        preparePropertys.add("e_lockAmt");
        preparePropertys.add("e_unlockAmt");
        preparePropertys.add("e_sourcebillid");
        preparePropertys.add("e_sourcebillentryid");
        preparePropertys.add("settleorg");
        preparePropertys.add("modifier");
        preparePropertys.add("paymentchannel");

        preparePropertys.add("payee");
        preparePropertys.add("payeename");
        preparePropertys.add("itempayee");
        preparePropertys.add("itempayeetype");
        preparePropertys.add("payeebanknum");
        preparePropertys.add("payeeacctbank");

        // Foreign-currency fields: when "isdiffcur" is set, validate checks the payer account
        // against "dpcurrency" instead of "currency".
        preparePropertys.add("isdiffcur");
        preparePropertys.add("dpcurrency");
        preparePropertys.add("dpamt");
        preparePropertys.add("dpexchangerate");
        preparePropertys.add("dplocalamt");
        preparePropertys.add("lossamt");

        // Cross-border fields: "iscrosspay" turns off the bank-number check in validate, and the
        // crosstrantype number is one input of checkNumber.
        preparePropertys.add("iscrosspay");
        preparePropertys.add("contractno");
        preparePropertys.add("recswiftcode");
        preparePropertys.add("recbanknumber");
        preparePropertys.add("crosstrantype");
        preparePropertys.add("creator");
        preparePropertys.add("isheadpush");
        preparePropertys.add("sourcebilltype");
        preparePropertys.add("sourcebillid");
        preparePropertys.add("sourceentry");
        preparePropertys.add("entry");

        preparePropertys.add("feepayer");
        preparePropertys.add("feeactbank");
        preparePropertys.add("feecurrency");
        preparePropertys.add("fee");
        preparePropertys.add("totalpayamt");
        preparePropertys.add("e_unsettledlocalamt");
        preparePropertys.add("e_payableamt"); // 分录:应付金额
        preparePropertys.add("e_payablelocamt"); // 分录:应付本位币
        preparePropertys.add("e_material"); // 分录:用途
        preparePropertys.add("e_discountamt"); // 分录:折扣金额
        preparePropertys.add("e_discountlocamt"); // 分录:折扣本位币
        preparePropertys.add("e_actamt"); // 分录:原币
        preparePropertys.add("e_localamt"); // 分录:本币
        preparePropertys.add("e_lockamt"); // 分录:冻结原币
        preparePropertys.add("e_unlockamt"); // 分录:锁定金额
        preparePropertys.add("e_settledamt"); // 分录:结算原币
        preparePropertys.add("e_unsettledamt"); // 分录:未结原币
        preparePropertys.add("e_expenseitem"); // 分录:费用项目
        preparePropertys.add("e_fundflowitem"); // 分录:资金流向项目
        preparePropertys.add("e_corebilltype"); // 分录:核心单据类型
        preparePropertys.add("e_scheid"); // 分录：费用承担对象主键
        preparePropertys.add("e_corebillno"); // 分录：核心单据编号
        preparePropertys.add("e_remark"); // 分录：备注
        preparePropertys.add("entrustorg");
        preparePropertys.add("e_settleorg");
        preparePropertys.add("payquotation");
        preparePropertys.add("exratedate");
        preparePropertys.add("exratetable");
        preparePropertys.add("exchangerate");
        preparePropertys.add("dppayquotation");
        preparePropertys.add("agreedquotation");
        preparePropertys.add("basecurrency");
        preparePropertys.add("settletype");
        // The dotted path also loads the settlementtype attribute of the referenced settle type,
        // not just the reference.
        preparePropertys.add(String.join(".", "settletype", "settlementtype"));
        preparePropertys.add("settletnumber");
        preparePropertys.add("billtype");
        preparePropertys.add("singlestream");
        preparePropertys.add("paymentterm");

        // Fields read by the payee-terminal and notify-payee checks in chkEmpty.
        preparePropertys.add("payernumber");
        preparePropertys.add("paymentidentify");
        preparePropertys.add("inforpayment");
        preparePropertys.add("recemail");
        preparePropertys.add("informrecemail");
        preparePropertys.add("paymentfps");
        preparePropertys.add("paymentareacode");
        preparePropertys.add("settlestatus");

        preparePropertys.add("unsettleamount");
        preparePropertys.add("unsettleamountbase");

        preparePropertys.add("settleamount");
        preparePropertys.add("settleamountbase");
        preparePropertys.add("e_settledlocalamt"); // 付款单分录字段
        return preparePropertys;
    }

    /**
     * Bulk lookups are made once, before the per-bill loop, from ids collected across all bills.
     * Each bill then gets at most one message from the checks here, which may be a joined block of
     * messages from chkEmpty; the entry business-type check is the one exception that can add
     * more.
     */
    public void validate() {
        // 获取参数
        param.getParams().putAll(getOption().getVariables());

        // Collects distinct org ids, skipping bills that have no org or an id that EmptyUtil
        // treats as empty.
        Set<Long> orgIds = Arrays.stream(dataEntities).parallel()
                .filter(d -> EmptyUtil.isNoEmpty(d.getDataEntity().getDynamicObject("org")) && EmptyUtil.isNoEmpty(d.getDataEntity().getDynamicObject("org").getLong("id")))
                .map(d -> d.getDataEntity().getDynamicObject("org").getLong("id"))
                .collect(Collectors.toSet());

        // Empty defaults make the lookups in the loop return null when no bill has an org. A null
        // cs103 value skips the date check, and a null cs125 value leaves the bank-number check
        // on.
        Map<String, Object> orgParamMap = new HashMap<>();
        Map<Long, DynamicObject> casInitMap = new HashMap<>();
        Map<String, Object> orgCheckRecMap = new HashMap<>();
        // Both parameter maps are keyed by the org id as a string, while casInitMap is keyed by
        // the Long id. The lookups in the loop use the same key types.
        if (EmptyUtil.isNoEmpty(orgIds)) {
            // 根据组织ID获取cs103参数信息
            orgParamMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds), "cs103");
            // 获取期初信息
            casInitMap = SystemStatusCtrolHelper.getCurrentPeriod(orgIds);
            //根据组织查询cs125系统参数
            orgCheckRecMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds), "cs125");
        }


        Set<Long> cashIds = Arrays.stream(dataEntities).parallel()
                .filter(d -> EmptyUtil.isNoEmpty(d.getDataEntity().getDynamicObject("payeracctcash")) && EmptyUtil.isNoEmpty(d.getDataEntity().getDynamicObject("payeracctcash").getLong("id")))
                .map(d -> d.getDataEntity().getDynamicObject("payeracctcash").getLong("id"))
                .collect(Collectors.toSet());
        // Maps each cash account pk to the currency ids it allows. The loop looks up by
        // getPkValue, so an account missing from the map gets an empty list and fails the currency
        // check.
        Map<Object, List<Long>> cashCcys = AccountBankHelper.getBatchCurrencyPks("cas_accountcash", new ArrayList<>(cashIds));

        Set<Long> payAccIds = Arrays.stream(dataEntities).parallel()
                .filter(d -> EmptyUtil.isNoEmpty(d.getDataEntity().getDynamicObject("payeracctbank")) && EmptyUtil.isNoEmpty(d.getDataEntity().getDynamicObject("payeracctbank").getLong("id")))
                .map(d -> d.getDataEntity().getDynamicObject("payeracctbank").getLong("id"))
                .collect(Collectors.toSet());
        // Same lookup for bank accounts. The bank ids also give ifmPayerAccIds, the subset
        // PayBillCrossHelper reports as internal accounts.
        Map<Object, List<Long>> bankCcys = AccountBankHelper.getBatchCurrencyPks("bd_accountbanks", new ArrayList<>(payAccIds));
        // 付款方内部账户id
        Set<Long> ifmPayerAccIds = PayBillCrossHelper.getIfmAccIds(payAccIds);

        // The payee account is read as a plain long id; its internal subset decides whether the
        // payee side counts as internal for the transfer-note prompt.
        Set<Long> payeeAccIds = Arrays.stream(dataEntities).parallel()
                .filter(d -> EmptyUtil.isNoEmpty(d.getDataEntity().getLong("payeeacctbank")))
                .map(d -> d.getDataEntity().getLong("payeeacctbank"))
                .collect(Collectors.toSet());
        // 收款方内部账户id
        Set<Long> ifmPayeeAccIds = PayBillCrossHelper.getIfmAccIds(payeeAccIds);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            // A fresh PaymentErrorCode per bill supplies the status and business-date messages.
            PaymentErrorCode paymentErrorCode = new PaymentErrorCode();
            // 非"暂存"校验
            if (!BillStatusEnum.SAVE.getValue().equals(payBill.getString("billstatus"))) {
                // Only bills in the SAVE status may be submitted; any other status stops every
                // further check for this bill.
                addErrorMessage(dataEntity, paymentErrorCode.STATUS_CANNOT_SUBMIT().getMessage());
                continue;
            }

            // The bill type also decides whether payee account info is filled below, and whether
            // chkEmpty applies the cash-bill payee rules.
            DynamicObject billtype = payBill.getDynamicObject("billtype");
            // 数字人民币付款单付款金额不能为0
            if (EmptyUtil.isNoEmpty(billtype) && BillTypeConstants.PAYBILL_DCEP.equals(billtype.getPkValue())) {
                BigDecimal actPayAmt = payBill.getBigDecimal("actpayamt");
                // For the DCEP bill type a zero actpayamt is rejected. compareTo is used so that 0
                // and 0.00 both count as zero.
                if (BigDecimal.ZERO.compareTo(actPayAmt) == 0) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("请维护付款金额。",
                            "PaymentTypeValidator_5", "fi-cas-opplugin", new Object[0]));
                    continue;
                }
            }

            // 1、校验分录
            DynamicObjectCollection entrys = payBill.getDynamicObjectCollection("entry");
            // Read once and reused: for the draft test passed to chkEmpty and later for the DCEP
            // test of the bank-number check.
            DynamicObject settleType = payBill.getDynamicObject("settletype");
            // 明细不能为空
            if (EmptyUtil.isEmpty(entrys)) {
                addErrorMessage(dataEntity, ResManager
                        .loadKDString("付款明细分录不能为空。", "PaymentSubmitImpl_11",
                                "fi-cas-business", new Object[0]));
                continue;
            } else {
                // A draft settle type relaxes the payer-account rules in chkEmpty and forbids an
                // entrust org there.
                boolean isDraftSettleType = BaseDataHelper.isSettleTypeDraft(settleType);
                // 校验必填信息
                String errMsg = chkEmpty(payBill, isDraftSettleType);
                // chkEmpty ends most messages with a newline; this cuts the string at the last
                // one, so "A\nB\n" becomes "A\nB". An empty string has no newline, stays empty and
                // counts as passing.
                int index = errMsg.lastIndexOf("\n");
                if (index != -1) {
                    errMsg = errMsg.substring(0, index);
                }
                if (!CasHelper.isEmpty(errMsg)) {
                    addErrorMessage(dataEntity, errMsg);
                    continue;
                } else {
                    // 2、结算组织必填校验
                    if (EmptyUtil.isNoEmpty(entrys)) {
                        // An entry fails when its payment type has ispartpayment set and the
                        // entry's own settleorg is empty. Only whether such an entry exists
                        // matters, so findFirst on the parallel stream is enough.
                        Optional<DynamicObject> element = entrys.parallelStream()
                                .filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("e_paymenttype"))
                                        && e.getDynamicObject("e_paymenttype").getBoolean("ispartpayment") && EmptyUtil.isEmpty(e.getDynamicObject("settleorg")))
                                .findFirst();
                        if (element.isPresent()) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("参与结算的付款类型的付款单，结算组织不能为空。", "PaymentTypeValidator_3", "fi-cas-opplugin", new Object[0]));
                            continue;
                        }
                    }

                    // 3、付款类型是否允许多类型校验
                    Set<DynamicObject> entryPaymentTypes = new HashSet<>(4);
                    // The switch and the header type are compared with the number of distinct
                    // non-null entry types in the chain below, where only the first matching
                    // branch runs. Entries without a type are not counted, so a bill whose entries
                    // carry no type has a count of zero.
                    boolean multipaymenttype = payBill.getBoolean("multipaymenttype");
                    DynamicObject paymenttype = payBill.getDynamicObject("paymenttype");
                    DynamicObject e_paymenttype;
                    for (DynamicObject entry : entrys) {
                        e_paymenttype = entry.getDynamicObject("e_paymenttype");
                        if (e_paymenttype != null) {
                            entryPaymentTypes.add(e_paymenttype);
                        }
                    }
                    // 3.1开启多付款类型且只有一种付款类型
                    if (multipaymenttype && entryPaymentTypes != null && entryPaymentTypes.size() < 2) {
                        // With the switch on, fewer than two entry types (zero or one) is an
                        // error.
                        addErrorMessage(dataEntity, ResManager.loadKDString("分录中只有一种付款类型，请关闭多付款类型。", "PaymentSubmitImpl_18", "fi-cas-business", new Object[0]));
                        continue;
                    }

                    // 3.2基本信息的付款类型为综合付款但分录只有一种付款类型
                    else if (EmptyUtil.isNoEmpty(paymenttype) && "110".equals(paymenttype.getString("biztype")) && (entryPaymentTypes != null && entryPaymentTypes.size() < 2)) {
                        // A header type whose biztype is "110" needs at least two entry types.
                        addErrorMessage(dataEntity, ResManager.loadKDString("分录中只有一种付款类型，但基本信息中的付款类型的业务类型为综合付款，请检查。", "PaymentSubmitImpl_20", "fi-cas-business", new Object[0]));
                        continue;
                    } else if (!multipaymenttype && entryPaymentTypes != null && entryPaymentTypes.size() > 1) {
                        // 分录中付款类型不是多付款类型且存在多种付款类型
                        addErrorMessage(dataEntity, ResManager.loadKDString("分录中存在多种付款类型，请打开多付款类型。", "PaymentSubmitImpl_19", "fi-cas-business", new Object[0]));
                        continue;
                    }
                    // 3.3 未启用多付款类型且分录中的付款类型跟基本信息中的付款类型不一致
                    else if (!EmptyUtil.isNoEmpty(paymenttype) || "110".equals(paymenttype.getString("biztype"))
                            || entryPaymentTypes == null || entryPaymentTypes.size() <= 1) {
                        // Reached in two cases: the switch is off with at most one entry type, or
                        // the switch is on with two or more types and the header type is empty or
                        // of biztype 110. The id match is enforced only in the first case, and
                        // only when a header type is set. Example: switch off, single entry type
                        // id 5, header id 7 → error.
                        if ((!multipaymenttype || (entryPaymentTypes != null && entryPaymentTypes.size() == 1)) && EmptyUtil.isNoEmpty(paymenttype)) {
                            Iterator<DynamicObject> iterator = entryPaymentTypes.iterator();
                            if (iterator.hasNext()) {
                                DynamicObject e_paymenttype1 = iterator.next();
                                // Compares primitive long ids, so two different objects for the
                                // same type still match.
                                if (EmptyUtil.isNoEmpty(e_paymenttype1) && e_paymenttype1.getLong("id") != paymenttype.getLong("id")) {
                                    addErrorMessage(dataEntity, ResManager.loadKDString("分录中只有一种付款类型或者非多付款类型，分录的付款类型必须与基本信息中的付款类型一致，请检查。", "PaymentSubmitImpl_22", "fi-cas-business", new Object[0]));
                                    continue;
                                }
                            }
                        }

                    }
                    // 3.4 分录存在多种付款类型但基本信息的付款类型不为综合付款
                    else {
                        // Only reached with the switch on, two or more entry types, and a header
                        // type whose biztype is not "110".
                        addErrorMessage(dataEntity, ResManager.loadKDString("分录中存在多种付款类型，但基本信息中的付款类型的业务类型不为综合付款，请检查。", "PaymentSubmitImpl_21", "fi-cas-business", new Object[0]));
                        continue;
                    }
                    // 4.1 分录中的业务类型不能包含综合支付
                    for (DynamicObject entry : entrys) {
                        e_paymenttype = entry.getDynamicObject("e_paymenttype");
                        if (e_paymenttype != null && "110".equals(e_paymenttype.getString("biztype"))) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("分录中不允许含有业务类型为综合付款的付款类型，请检查。", "PaymentSubmitImpl_23", "fi-cas-business", new Object[0]));
                            // break leaves only the entry loop, so this bill still runs through
                            // the later checks and can collect further messages.
                            break;
                        }
                    }
                }
            }

            // 5、付款单业务日期不能早于系统参数cs103对应的期间
            DynamicObject org = payBill.getDynamicObject("org");
            // The date check needs an org on the bill; other bills skip it.
            if (EmptyUtil.isNoEmpty(org) && EmptyUtil.isNoEmpty(org.getLong("id"))) {
                Long orgId = org.getLong("id");

                // 业务日期
                Date bizDate = payBill.getDate("bizDate");
                // 获取cs103参数值
                Object orgParam = orgParamMap.get(String.valueOf(orgId));

                // 获取期初信息
                DynamicObject casInit = casInitMap.get(orgId);
                // 当前期间
                DynamicObject currentperiod = EmptyUtil.isEmpty(casInit) ? null :
                        EmptyUtil.isEmpty(casInit.getDynamicObject("currentperiod")) ? null : casInit.getDynamicObject("currentperiod");
                // 系统未启用时取启用期间
                if (currentperiod == null && !EmptyUtil.isEmpty(casInit) && ExtendConfigHelper.isInitOnlySet()) {
                    // When there is no current period but an init record exists and
                    // ExtendConfigHelper.isInitOnlySet() is true, the start period is used
                    // instead.
                    currentperiod = casInit.getDynamicObject("startperiod");
                }
                Date beginDate = null;
                // 期间的开始日期
                if (null != currentperiod) {
                    // Without a period begin date the comparison below does not run.
                    beginDate = currentperiod.getDate("beginDate");
                }

                // Runs only when cs103 is present and false, and a true or missing value lets
                // earlier dates through. Example: bizDate one day before the period's beginDate
                // with cs103 false → error.
                if (EmptyUtil.isNoEmpty(orgParam) && !((Boolean) orgParam)) {
                    if (EmptyUtil.isNoEmpty(bizDate) && EmptyUtil.isNoEmpty(beginDate) && bizDate.before(beginDate)) {

                        addErrorMessage(dataEntity, paymentErrorCode.BIZDATE_BEFORE_CURRENTPERIOD().getMessage());
                        continue;
                    }
                }
            }

            // 非现金付款单补充收款账户信息
            if (EmptyUtil.isNoEmpty(billtype) && !BillTypeConstants.PAYBILL_CASH.equals(billtype.getPkValue())) {
                // Fills payee account info for every bill type except the cash pay bill, before
                // the later checks run, so they see the filled values.
                PaymentFillPropHelper.fillPayeeAcctInfo(payBill);
            }

            // 支持外币付款
            boolean isDiffCur = payBill.getBoolean("isdiffcur");
            long payCurId = payBill.getLong("currency.id");
            // 多币种
            if (isDiffCur) {
                // For a bill paid in a different currency, the payer account must support
                // dpcurrency rather than currency.
                payCurId = payBill.getLong("dpcurrency.id");
            }

            DynamicObject cash = payBill.getDynamicObject("payeracctcash");
            DynamicObject bank = payBill.getDynamicObject("payeracctbank");
            boolean isSupport = false;
            // The bank account takes precedence: when it is set, the cash account is not checked.
            // Example: the bank account allows currency ids {1, 2} and payCurId is 3 → error.
            if (EmptyUtil.isNoEmpty(bank)) {
                isSupport = bankCcys.getOrDefault(bank.getPkValue(), Collections.emptyList()).contains(payCurId);
            } else if (EmptyUtil.isNoEmpty(cash)) {
                isSupport = cashCcys.getOrDefault(cash.getPkValue(), Collections.emptyList()).contains(payCurId);
            }
            // A bill with neither a bank nor a cash payer account passes this check.
            if ((EmptyUtil.isNoEmpty(bank) || EmptyUtil.isNoEmpty(cash)) && !isSupport) {
                addErrorMessage(dataEntity, ResManager.loadKDString("付款账户不支持当前币种，请重新选择。", "AgentPaySubmitImpl_4", "fi-cas-business", new Object[0]));
                continue;
            }

            // 8、校验付款类型业务类型必填
            // 当前单据的标识
            String formId = payBill.getDataEntityType().getName();
            String type = "paymenttype";
            if (!BIZ_TYPES.contains(formId)) {
                type = "receivingtype";
            }
            DynamicObject pt = payBill.getDynamicObject(type);
            String biztype = Optional.ofNullable(pt).map(value -> {
                return value.getString("biztype");
            }).orElse(null);
            // An empty business type is an error for the two forms in BIZ_TYPES and for
            // "cas_recbill"; any other form passes unchecked.
            if (StringUtils.isEmpty(biztype)) {
                if (BIZ_TYPES.contains(formId)) {
                    addErrorMessage(dataEntity, ResManager
                            .loadKDString("付款类型的业务类型为空，请先维护付款类型的业务类型。", "CheckUtils_6",
                                    "fi-cas-common", new Object[0]));
                    continue;
                } else if ("cas_recbill".equals(formId)) {
                    addErrorMessage(dataEntity, ResManager
                            .loadKDString("收款类型的业务类型为空，请先维护收款类型的业务类型。", "CheckUtils_7",
                                    "fi-cas-common", new Object[0]));
                    continue;
                }
            }

            // 9、单据金额和分录金额之和不等时不允许提交
            String message = CheckUtils.checkAmtEqualEAmt(payBill, "actpayamt", "e_actamt");
            // A non-null result from CheckUtils means the header actpayamt and the entries'
            // e_actamt disagree; its message is reported as is.
            if (null != message) {
                addErrorMessage(dataEntity, message);
                continue;
            }

            // 支持单据上游推单建立关联关系
            boolean isHeadPush = payBill.getBoolean("isheadpush");
            if (isHeadPush) {
                // For head-pushed bills, rebuilds the entry links to the source bill from
                // sourcebilltype, sourcebillid and sourceentry, matched through
                // e_sourcebillentryid. This changes the bill and runs only after all earlier
                // checks have passed.
                BotpFixLinkHelper fixLinkHelper = new BotpFixLinkHelper();
                fixLinkHelper.fixRowLink(payBill, "entry", "sourcebilltype", payBill.getString("sourcebillid"),
                        payBill.getString("sourceentry"), "e_sourcebillentryid");
            }

            // 支付渠道为银企互联，收款行行号不能为空
            boolean isBeiPay = isBeiBePay(payBill);
            boolean isCrossTranType = isCrossTranType(payBill);
            // True when either usage or recbanknumber is blank.
            boolean isEmpty = CasHelper.isEmpty(payBill.getString("usage")) || CasHelper.isEmpty(payBill.getString("recbanknumber"));
            //cs125是否校验收款行行号
            boolean isCheckRecBank = !EmptyUtil.isEmpty(orgCheckRecMap.get(String.valueOf(org.getLong("id")))) && ((boolean) orgCheckRecMap.get(String.valueOf(org.getLong("id"))));
            // 结算方式为数字人民币时，仅业务类型为WALLETESSAY才校验收款行行号
            String businessType = payBill.getString("businesstype");
            boolean isDcep = BaseDataHelper.isSettleTypeDcep(settleType);
            // With a DCEP settle type the check applies only to the WALLETESSAY business type; any
            // other settle type keeps it on.
            boolean isCheckDcep = !isDcep || PayBusinessTypeEnum.WALLETESSAY.getValue().equals(businessType);
            // 跨境支付可以不填用途和收款行行号
            boolean isCrossPay = payBill.getBoolean("iscrosspay");
            // All six conditions must hold. Example: payer bank account with a bank interface,
            // channel bei, blank recbanknumber, not cross-border, payment identify of type "0",
            // cs125 off and a non-DCEP settle type → rejected.
            if (isBeiPay && isEmpty && !isCrossPay && !isCrossTranType && !isCheckRecBank && isCheckDcep) {
                String checkMsg = String
                        .format(ResManager.loadKDString("单号%s的付款单支付渠道为银企互联，收款行行号不能为空，请补充。", "PaymentBeforeSubmitValidator_0",
                                "fi-cas-opplugin", new Object[0]), payBill.getString("billno"));
                addErrorMessage(dataEntity, checkMsg);
                continue;
            }

            // 内部账户付款，提示填写转账附言
            String usage = payBill.getString("usage");
            DynamicObject accountBank = payBill.getDynamicObject("payeracctbank");
            // The payer is internal when its bank account id is in ifmPayerAccIds; a missing
            // account counts as not internal.
            boolean isInnerAcctPay = EmptyUtil.isEmpty(accountBank) ? false : ifmPayerAccIds.contains(accountBank.getLong("id"));
            boolean isPaymentIdentify = PaymentBillPluginHelper.paymentIdentify(payBill);
            String sourcebilltype = payBill.getString("sourcebilltype");
            Long payeeBankId = payBill.getLong("payeeacctbank");
            // 收款方是否内部账号
            boolean isInnerAccRec = EmptyUtil.isEmpty(payeeBankId) ? false : ifmPayeeAccIds.contains(payeeBankId);
            // The prompt applies only when PaymentBillPluginHelper.paymentIdentify is true for the
            // bill, the source bill type is outside SRCBILL_TYPES and the payee account is not
            // internal.
            boolean needCheck = isPaymentIdentify && !SRCBILL_TYPES.contains(sourcebilltype) && !isInnerAccRec;
            if (CasHelper.isEmpty(usage) && isInnerAcctPay && needCheck) {
                // Reported through addMessage rather than addErrorMessage, unlike the checks
                // above.
                addMessage(dataEntity, ResManager.loadKDString("内部账户付款请填写转账附言。", "PaymentPayPushIfmValidator_12", "fi-cas-opplugin", new Object[0]));
                continue;
            }

        }
    }

    /**
     * 校验单据必填信息，返回拼接的错误信息
     */
    private String chkEmpty(DynamicObject info, boolean isDraftSettleType) {
        DynamicObject settleType = info.getDynamicObject("settletype");
        // 结算方式是否为现金
        boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
        // 判断是否是正向收付认领
        DynamicObject paymentIdentify = (DynamicObject) info.get("paymentidentify");
        // Positive pay means a payment identify whose type is "0". It enables the payee checks and
        // the payee-account rule for the bei channel below.
        Boolean isPositivePay = EmptyUtil.isNoEmpty(paymentIdentify) && "0".equals(paymentIdentify.getString("type"));
        // 委托付款组织
        DynamicObject entrustorg = info.getDynamicObject("entrustorg");
        StringBuilder errMsg = new StringBuilder();

        DynamicObject org = info.getDynamicObject("org");
        // An entrust org equal to the bill's org is cleared on the bill itself, so the rest of
        // this method and any later code treat the bill as having no entrust org.
        if (entrustorg != null && org != null && entrustorg.getPkValue().equals(org.getPkValue())) {
            info.set("entrustorg", null);
            entrustorg = null;
        }

        // 付款类型不能为空
        if (CasHelper.isEmpty(info.get("paymenttype"))) {
            // Payment type is required regardless of settle type. The message fills the field
            // label into the BILL_CANNOT_NULL pattern.
            errMsg.append(String
                    .format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(),
                            ResManager.loadKDString("付款类型", "PaymentSubmitImpl_1",
                                    "fi-cas-business", new Object[0])))
                    .append('\n');
        }

        // A draft settle type with an entrust org returns at once with this message, after any
        // payment-type message, and skips every later check.
        if (isDraftSettleType && !CasHelper.isEmpty(entrustorg)) {
            errMsg.append(new PaymentErrorCode().CDM_CANNOT_ENTR().getMessage()).append('\n');
            return errMsg.toString();
        }

        if (CasHelper.isEmpty(entrustorg)) {
            // 验证付款账号
            // 根据业务组织判断：是否检查付款账号、付款银行不能为空
            boolean isCheckOurAcc = PaymentQueryHelper.isCheckOurAccBySysParam(org, settleType);

            // At most one payer-account message is added. For non-cash, non-draft settle types
            // with the org parameter on, the bank account is checked first and then the payer
            // bank. Cash settle types need the cash account, regardless of the org parameter.
            if (!isCash && !isDraftSettleType && isCheckOurAcc
                    && CasHelper.isEmpty(info.get("payeracctbank"))) {
                errMsg.append(String
                        .format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(), ResManager
                                .loadKDString("付款账号", "PaymentSubmitImpl_2",
                                        "fi-cas-business", new Object[0])))
                        .append('\n');
            } else if (!isCash && !isDraftSettleType && isCheckOurAcc
                    && CasHelper.isEmpty(info.get("payerbank"))) {
                errMsg.append(String
                        .format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(),
                                ResManager.loadKDString("付款银行", "PaymentSubmitImpl_3",
                                        "fi-cas-business", new Object[0])))
                        .append('\n');
            } else if (isCash && !isDraftSettleType &&
                    CasHelper.isEmpty(info.get("payeracctcash"))) {
                errMsg.append(String
                        .format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(),
                                ResManager.loadKDString("付款账号", "PaymentSubmitImpl_2",
                                        "fi-cas-business", new Object[0])))
                        .append('\n');
            }
        }

        // 收款类型
        String payeeTypeId = info.getString("payeetype");
        // 正向认领收款人校验
        if (isPositivePay && param.getParams().get("ischeckpayee") == null) {
            // Runs only for positive pay when the "ischeckpayee" option is absent. Payee type
            // OTHER needs a typed payeename, any other type needs the payee reference, and both
            // report the same label.
            boolean isOtherPayeeType =
                    payeeTypeId.equals(AsstActTypeEnum.OTHER.getValue());
            // 其他类型，判断收款人名称是否为空
            if (isOtherPayeeType) {
                if (CasHelper.isEmpty(info.getString("payeename"))) {
                    errMsg.append(String
                            .format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(), ResManager
                                    .loadKDString("收款人名称", "PaymentSubmitImpl_4",
                                            "fi-cas-business", new Object[0])))
                            .append('\n');
                }
            } else {
                if (CasHelper.isEmpty(info.get("payee"))) {
                    errMsg.append(String
                            .format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(), ResManager
                                    .loadKDString("收款人名称", "PaymentSubmitImpl_4",
                                            "fi-cas-business", new Object[0])))
                            .append('\n');
                }
            }
        }


        DynamicObject billtype = info.getDynamicObject("billtype");
        String paymentchannel = info.getString("paymentchannel");
        String paymentTerm = info.getString("paymentterm");
        // When checkNumber is true, paymentterm selects one of the terminal rule chains below, and
        // each chain reports only its first missing field. Example: term ONE with paymentfps set
        // but recaccbankname empty → real-name message.
        boolean isNumber = checkNumber(info);
        // 根据付款终端处理必填性校验：FPS账号、电话、邮箱
        if (isNumber && paymentTerm.equals(ProceedsTypeEnum.ONE.getValue())) {
            if (CasHelper.isEmpty(info.getString("paymentfps"))) {
                errMsg.append(String
                        .format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(), ResManager
                                .loadKDString("收款人FPS账号", "PaymentSubmitImpl_13",
                                        "fi-cas-business", new Object[0])))
                        .append('\n');
            } else if (CasHelper.isEmpty(info.getString("recaccbankname"))) {
                errMsg.append(ResManager.loadKDString("收款人实名不可为空。", "PaymentSubmitImpl_9",
                        "fi-cas-business", new Object[0]));
            }
        } else if (isNumber && paymentTerm.equals(ProceedsTypeEnum.TWO.getValue())) {
            // The phone terminal needs mobile, then area code, then real name, in that order.
            if (CasHelper.isEmpty(info.getString("mobile"))) {
                errMsg.append(String
                        .format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(), ResManager
                                .loadKDString("收款人电话", "PaymentSubmitImpl_14",
                                        "fi-cas-business", new Object[0])))
                        .append('\n');
            } else if (CasHelper.isEmpty(info.getString("paymentareacode"))) {
                errMsg.append(String
                        .format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(), ResManager
                                .loadKDString("收款人地区码", "PaymentSubmitImpl_15",
                                        "fi-cas-business", new Object[0])))
                        .append('\n');
            } else if (CasHelper.isEmpty(info.getString("recaccbankname"))) {
                errMsg.append(ResManager.loadKDString("收款人实名不可为空。", "PaymentSubmitImpl_9",
                        "fi-cas-business", new Object[0]));
            }
        } else if (isNumber && paymentTerm.equals(ProceedsTypeEnum.three.getValue())) {
            // The email terminal needs recemail, then real name.
            if (CasHelper.isEmpty(info.getString("recemail"))) {
                errMsg.append(String
                        .format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(), ResManager
                                .loadKDString("收款方邮箱", "PaymentSubmitImpl_16",
                                        "fi-cas-business", new Object[0])))
                        .append('\n');
            } else if (CasHelper.isEmpty(info.getString("recaccbankname"))) {
                errMsg.append(ResManager.loadKDString("收款人实名不可为空。", "PaymentSubmitImpl_9",
                        "fi-cas-business", new Object[0]));
            }
        } else if ("bei".equals(paymentchannel)) {
            // Also reached when checkNumber is true but paymentterm matches none of the three
            // terms, since the channel is then bei. It reports the first missing of: payee account
            // number (positive pay only), real name, and bank.
            if (isPositivePay && StringUtils.isBlank(info.getString("payeebanknum"))) {
                errMsg.append(String
                        .format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(), ResManager
                                .loadKDString("收款账号", "PaymentSubmitImpl_5",
                                        "fi-cas-business", new Object[0])))
                        .append('\n');
            } else if (CasHelper.isEmpty(info.getString("recaccbankname"))) {
                errMsg.append(ResManager.loadKDString("收款人实名不可为空。", "PaymentSubmitImpl_9",
                        "fi-cas-business", new Object[0]));
            } else if (info.get("payeebank") == null
                    && CasHelper.isEmpty(info.getString("payeebankname"))) {
                // A payee bank is satisfied by either the bank reference or a typed bank name.
                errMsg.append(String
                        .format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(), ResManager
                                .loadKDString("收款银行", "PaymentSubmitImpl_5_1",
                                        "fi-cas-business", new Object[0])))
                        .append('\n');
            }
        } else if (BillTypeConstants.PAYBILL_CASH.equals(billtype.getPkValue())) {
            /*现金付款单根据业务类型校验收款账号和收款银行*/
            String businessType = info.getString("businesstype");
            // Cash pay bills off the bei channel: cashin needs the account number and then the
            // bank, cashout needs only the account number, and other business types add nothing.
            if ("cashin".equals(businessType)) {
                if (CasHelper.isEmpty(info.getString("payeebanknum"))) {
                    errMsg.append(String
                            .format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(), ResManager
                                    .loadKDString("收款账号", "PaymentSubmitImpl_5",
                                            "fi-cas-business", new Object[0])))
                            .append('\n');
                } else if (info.get("payeebank") == null
                        && CasHelper.isEmpty(info.getString("payeebankname"))) {
                    errMsg.append(String
                            .format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(),
                                    ResManager.loadKDString("收款银行", "PaymentSubmitImpl_5_1",
                                            "fi-cas-business", new Object[0])))
                            .append('\n');
                }
            } else if ("cashout".equals(businessType)) {
                if (CasHelper.isEmpty(info.getString("payeebanknum"))) {
                    errMsg.append(String
                            .format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(), ResManager
                                    .loadKDString("收款账号", "PaymentSubmitImpl_5",
                                            "fi-cas-business", new Object[0])))
                            .append('\n');
                }
            }
        }

        // 通知收款人
        Boolean inforPayment = info.getBoolean("inforpayment");
        // Switching on the notify-payee option requires the notify email.
        if (inforPayment && CasHelper.isEmpty(info.getString("informrecemail"))) {
            errMsg.append(ResManager
                    .loadKDString("请填写通知收款人邮箱；如不需通知收款人，请关闭通知收款人按钮。",
                            "PaymentSubmitImpl_17", "fi-cas-business", new Object[0]))
                    .append('\n');
        }

        if (!CasHelper.isEmpty(entrustorg)) {
            // With an entrust org, the payer bank account and the settle type must both be left
            // empty. Each filled field adds a BILL_CAN_NULL line after the shared prefix; with
            // both filled, the result is the prefix, "，", then two lines.
            String temp = ResManager
                    .loadKDString("委托付款组织不为空", "PaymentSubmitImpl_7",
                            "fi-cas-business", new Object[0]);
            String errStr = "";
            if (!CasHelper.isEmpty(info.get("payeracctbank"))) {
                errStr += String
                        .format(new PaymentErrorCode().BILL_CAN_NULL().getMessage(),
                                ResManager.loadKDString("付款账号",
                                        "PaymentSubmitImpl_2", "fi-cas-business",
                                        new Object[0]))
                        + "\n";
            }

            if (!CasHelper.isEmpty(settleType)) {
                errStr += String
                        .format(new PaymentErrorCode().BILL_CAN_NULL().getMessage(),
                                ResManager.loadKDString("结算方式",
                                        "PaymentSubmitImpl_8", "fi-cas-business",
                                        new Object[0]))
                        + "\n";
            }

            if (!CasHelper.isEmpty(errStr)) {
                errMsg.append(temp).append("，").append(errStr);
            }
        } else {
            // 结算方式
            if (CasHelper.isEmpty(settleType)) {
                errMsg.append(String
                        .format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(),
                                ResManager.loadKDString("结算方式", "PaymentSubmitImpl_8",
                                        "fi-cas-business", new Object[0])))
                        .append('\n');
            }

            // 支付渠道
            if (CasHelper.isEmpty(paymentchannel)) {
                errMsg.append(String
                        .format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(),
                                ResManager.loadKDString("支付渠道", "PaymentSubmitImpl_10",
                                        "fi-cas-business", new Object[0])))
                        .append('\n');
            }
        }

        // 判断 【支付渠道】-银企互联，如果没填写转账附言，则提示转账附言信息不能为空
        if ("bei".equals(paymentchannel) && CasHelper.isEmpty(info.getString("usage"))) {
            errMsg.append(ResManager.loadKDString("支付渠道为银企互联，转账附言不能为空。",
                    "PaymentSubmitImpl_12", "fi-cas-business", new Object[0]));
        }

        // 联动支付且有内部账户时，转账附言不能为空
        boolean isLinkagePayment = LinkagePaymentHelper.isLinkagePayment(info);
        // Linkage payments that carry an inner account also need a non-blank usage.
        if (isLinkagePayment) {
            DynamicObject innerAccount = info.getDynamicObject("inneraccount");
            if (innerAccount != null) {
                if (StringUtils.isBlank(info.getString("usage"))) {
                    errMsg.append(ResManager.loadKDString("与结算中心相关的联动支付，转账附言不能为空。", "PaymentBeforeSubmitValidator_1", "fi-cas-opplugin", new Object[0]));
                }
            }
        }

        // An empty string means no required-field problem. validate trims the final newline before
        // reporting a non-empty result.
        return errMsg.toString();
    }

    /**
     * @param paymentBill 付款单
     * @return
     * @description 是否银企联支付且付款标识为FKBS01、跨境交易类型为BOC05
     */
    private boolean checkNumber(DynamicObject paymentBill) {

        // True only for the bei channel with payment identify number "FKBS01" and cross-border
        // type number "BOC05". The dotted paths read the number of each referenced object.
        String paymentchannel = paymentBill.getString("paymentchannel");
        String type = paymentBill.getString("crosstrantype.number");
        String number = paymentBill.getString("paymentidentify.number");

        if ("bei".equals(paymentchannel) && "FKBS01".equals(number) && "BOC05".equals(type)) {
            return true;
        }

        return false;
    }

    /**
     * @param bill 付款单
     * @return
     * @description 是否银企联支付
     */
    private boolean isBeiBePay(DynamicObject bill) {
        // True when the payer bank account has issetbankinterface set and the channel equals "bei"
        // in any letter case. A bill without a payer bank account gives false.
        DynamicObject payerAcctBank = bill.getDynamicObject("payeracctbank");
        if (payerAcctBank != null) {
            if ((boolean) payerAcctBank.get("issetbankinterface") && "bei".equalsIgnoreCase(bill.getString("paymentchannel"))) {
                return true;
            }

        }
        return false;
    }

    /**
     * 判断跨境支付类型是否需要为必须字段
     *
     * @param bill
     * @return true: 不需要为必要字段
     */
    private Boolean isCrossTranType(DynamicObject bill) {
        // 付款标识类型为0（正向付款）时不按跨境处理
        DynamicObject identify = bill.getDynamicObject("paymentidentify");
        // Returns false only for a payment identify of type "0", the same test chkEmpty uses for
        // positive pay. A missing identify returns true, which keeps the bank-number check in
        // validate from firing.
        if (null != identify && "0".equals(identify.getString("type"))) {
            return false;
        }
        return true;
    }

}
