/*
 * Checks receiving bills on submit and records messages against each bill rather than throwing.
 * validate() first loads, in batch, the lookups that all bills share: per-org parameter cs127,
 * current cashier periods, system status control, the currencies each bank or cash account
 * supports, stored copies of virtual bills, source bank-transaction records and the ids of virtual
 * bank accounts. It then runs each bill through header checks, entry receiving-type consistency,
 * currency, payer and description checks, source-amount matching, a business-date check against
 * the period, and refund limits against payment bills. checkEmpty gathers missing required fields
 * into a buffer, and exceptionProcess turns an exception into an error that also marks the whole
 * validation result failed. Each continue in the loop stops the remaining checks for that bill
 * only.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.errorcode.ReceivErrorCode;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.business.opservice.helper.ReceServiceHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimCoreBillTypeEnum;
import kd.fi.cas.enums.RecBizTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CoreBillSettingHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.CheckUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * 收款单提交校验
 */
public class ReceivingBillSubmitValidator extends AbstractValidator {

    /**
     * Used only to trace the bill currency and the currencies the account supports when the
     * currency check runs.
     */
    private static Log logger = LogFactory.getLog(ReceivingBillSubmitValidator.class);

    /**
     * All lookups except the payment bills used for refund checks are loaded once before the loop,
     * so the per-bill checks read shared maps instead of querying per bill.
     */
    @Override
    public void validate() {
        // Supplies the messages for the bill-status check and the business-date-before-period
        // check.
        ReceivErrorCode receivErrorCode = new ReceivErrorCode();
        //取所有单据的组织id
        Set<Long> orgIds = Arrays.stream(this.dataEntities).parallel()
                .filter(d -> EmptyUtil.isNoEmpty(d.getDataEntity().getDynamicObject("org")) && EmptyUtil.isNoEmpty(d.getDataEntity().getDynamicObject("org").getLong("id")))
                .map(d -> d.getDataEntity().getDynamicObject("org").getLong("id"))
                .collect(Collectors.toSet());
        // These maps start empty so the later get calls return null instead of failing when no
        // bill has an org. orgParamMap and orgCtrlMap are keyed by the org id as a String;
        // casInitMap is keyed by the Long id, and the lookups match those key types.
        Map<String,Object> orgParamMap = new HashMap<>(10);
        Map<Long, DynamicObject> casInitMap = new HashMap<>(10);
        Map<String,DynamicObject> orgCtrlMap = new HashMap<>(10);
        if (EmptyUtil.isNoEmpty(orgIds)){
            // The cs127 value is later cast to boolean. When it is false, a business date earlier
            // than the period's begin date is rejected.
            orgParamMap =  SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds),"cs127");
            casInitMap = SystemStatusCtrolHelper.getCurrentPeriod(orgIds);
            orgCtrlMap = SystemStatusCtrolHelper.getSystemStatusCtrol(orgIds);
        }
        // 取所有账号的支持币种
        List<Long> payerAccIdList = Arrays.stream(this.dataEntities).map(o -> o.getDataEntity().getDynamicObject("accountbank")).filter(Objects::nonNull).map(o -> o.getLong("id")).collect(Collectors.toList());
        List<Long> cashAccIdList = Arrays.stream(this.dataEntities).map(o -> o.getDataEntity().getDynamicObject("accountcash")).filter(Objects::nonNull).map(o -> o.getLong("id")).collect(Collectors.toList());

        // Both maps are keyed by account primary key and hold the currency ids that account
        // supports. They are read later with getPkValue() of the bill's account.
        Map<Object, List<Long>> currencyPksMap = AccountBankHelper.getBatchCurrencyPks("bd_accountbanks", payerAccIdList);
        Map<Object, List<Long>> cashCurrencyPksMap = AccountBankHelper.getBatchCurrencyPks("cas_accountcash", cashAccIdList);

        //查询出所有虚拟单据
        Set<Long> idSet = Arrays.stream(this.dataEntities).map(item -> item.getDataEntity().getLong("id")).collect(Collectors.toSet());
        // Reads the stored copies of those bills that are flagged virtual. Bills not yet in the
        // database or not virtual are absent, so the amount-change check skips them.
        DynamicObject[] recVirtBill = BusinessDataServiceHelper.load("cas_recbill", "id,sourcebilltype,isvirtual,actrecamt", new QFilter[]{new QFilter("id", "in", idSet), new QFilter("isvirtual", "=", "1")});
        // Keyed by primary key, so lookups use recBill.getPkValue().
        Map<Object, DynamicObject> recVirtBillMap = Arrays.stream(recVirtBill).collect(Collectors.toMap(o -> o.getPkValue(), Function.identity()));

        //过滤出来源为银行交易明细的收款单
        List<ExtendedDataEntity> fromBeiRecBills = Arrays.stream(this.dataEntities).filter(e -> "bei_intelrec".equals(e.getDataEntity().getString("sourcebilltype"))).collect(Collectors.toList());
        // Stays null unless at least one bill comes from a bank transaction. The later lookup
        // checks for null before use.
        Map<Long, DynamicObject> beiBillMap = null;
        if (null != fromBeiRecBills && fromBeiRecBills.size() > 0) {
            List<Long> sourceBillIdList = fromBeiRecBills.stream().map(o -> o.getDataEntity().getLong("sourcebillid")).collect(Collectors.toList());
            DynamicObject[] beiBills = BusinessDataServiceHelper.load("bei_intelrec", "id,creditamount", new QFilter[]{new QFilter("id", "in", sourceBillIdList)});
            // Keyed by transaction id. A source transaction that has since been deleted has no
            // entry, which later yields the "no longer exists" message.
            beiBillMap = Arrays.stream(beiBills).collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));
        }
        //所有虚拟账户id
        DynamicObjectCollection virtAcctIds = QueryServiceHelper.query("bd_accountbanks","id",new QFilter[]{VisibleVirtualAcctHelper.virtualAcctQf()});
        Set<Object> virtAcctIdSet = virtAcctIds.stream().map(virtAcct -> virtAcct.getLong("id")).collect(Collectors.toSet());
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // Filled by checkEmpty with one newline-terminated message per missing field.
            StringBuffer errMsg = new StringBuffer();
            DynamicObject recBill = dataEntity.getDataEntity();
            String payerType = recBill.getString("payertype");
            if (CasHelper.isEmpty(payerType)) {
                this.addErrorMessage(dataEntity,ResManager.loadKDString("付款人类型为必填项。","PaymentErrorCode_52", "fi-cas-business", new Object[0]));
            }
            BigDecimal sumAmt = recBill.getBigDecimal("actrecamt");
            // Rejects amounts of 10^13 or more. For example, 9999999999999.99 passes and
            // 10000000000000 fails, because compareTo compares value and ignores scale.
            if (BigDecimal.valueOf(Math.pow(10, 13)).compareTo(sumAmt) <= 0) {
                this.addErrorMessage(dataEntity , String.format(ResManager.loadKDString("收款金额超过最大值。", "ReceivingBillSaveValidator_15","fi-cas-opplugin",new Object[0])));
            }
            // A payer is required unless the payer type is OTHER.
            if (!AsstActTypeEnum.OTHER.getValue().equals(payerType) && recBill.get("payer") == null) {
                this.addMessage(dataEntity,
                        ResManager.loadKDString("请填写付款人。", "ReceivingBillSaveValidator_8","fi-cas-opplugin", new Object[0]));
            }
            if (recBill.getDynamicObject("accountcash") != null
                    && recBill.getDynamicObject("accountbank") != null) {
                this.addMessage(dataEntity,
                        ResManager.loadKDString("银行账号和现金账号不能同时存在。", "PaymentSaveValidator_5","fi-cas-opplugin", new Object[0]));
            }
            // checkEmpty returns true when anything is missing. The status and entry-amount checks
            // run only when all required fields are present; otherwise the collected text is added
            // as one error.
            if (!checkEmpty(dataEntity, errMsg)) {
                String billStatus = recBill.getString("billstatus");
                // Only bills still in saved status may be submitted.
                if (!billStatus.equals(BillStatusEnum.SAVE.getValue())) {
                    String content = receivErrorCode.STATUS_CANNOT_SUBMIT().getMessage();
                    this.addMessage(dataEntity, content, ErrorLevel.Error);
                }
                DynamicObjectCollection entrys = recBill.getDynamicObjectCollection("entry");
                BigDecimal amt = BigDecimal.ZERO;
                for (int i = 0; i < entrys.size(); i++) {
                    BigDecimal actAmt = entrys.get(i).getBigDecimal("e_actamt");
                    // Only exactly zero is rejected, reported with a 1-based row number. Negative
                    // entry amounts pass here and still count toward the sum.
                    if (actAmt.compareTo(BigDecimal.ZERO) == 0) {
                        this.addMessage(dataEntity,
                                String.format(ResManager.loadKDString("第%s行分录中的实收金额不能为0。", "ReceivingBillSaveValidator_5","fi-cas-opplugin", new Object[0]),i + 1));
                    }
                    amt = amt.add(actAmt);
                }
                // compareTo ignores scale. Entries of 100 and 50.00 sum to 150.00, which matches a
                // header of 150.
                if (recBill.getBigDecimal("actrecamt").compareTo(amt) != 0) {
                    this.addMessage(dataEntity,
                            ResManager.loadKDString("分录中实收金额总和与单据头收款金额不一致。", "ReceivingBillSaveValidator_6","fi-cas-opplugin", new Object[0]));
                }
            } else {
                this.addMessage(dataEntity, errMsg.toString(), ErrorLevel.Error);
            }
            // The entries are read again outside the required-field branch, so the receiving-type
            // checks below run even when fields were missing.
            DynamicObjectCollection entrys = recBill.getDynamicObjectCollection("entry");
            boolean noSettleOrg;
            // If any entry whose receiving type takes part in settlement (ispartreceivable) has no
            // settlement org, that message is the only one added here. The whole else branch,
            // including the currency, date and refund checks, is then skipped for this bill. An
            // empty entry list goes to the else branch.
            if (EmptyUtil.isNoEmpty(entrys) && (noSettleOrg = entrys.parallelStream().filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("e_receivingtype")) && e.getDynamicObject("e_receivingtype").getBoolean("ispartreceivable") && EmptyUtil.isEmpty(e.getDynamicObject("e_settleorg"))).findFirst().isPresent())){
                this.addMessage(dataEntity, ResManager.loadKDString("参与结算的收款类型的收款单，结算组织不能为空。",
                        "ReceivingBillSaveValidator_2_1", "fi-cas-opplugin", new Object[0]));
            }else {
                // Holds the distinct entry receiving types. Duplicates collapse according to
                // DynamicObject equality, so three entries of one type give a set of size 1.
                Set<DynamicObject> entryReceivingTypes = new HashSet<>(4);
                boolean multireceivingtype = recBill.getBoolean("multireceivingtype");
                DynamicObject receivingtype = recBill.getDynamicObject("receivingtype");
                for(DynamicObject entry : entrys){
                    DynamicObject e_paymenttype = entry.getDynamicObject("e_receivingtype");
                    if(e_paymenttype != null){
                        entryReceivingTypes.add(e_paymenttype);
                    }
                }
                // These branches are mutually exclusive and each one stops this bill's checks. A
                // multi-type flag with fewer than two types fails. A header type of biz type "110"
                // with fewer than two types fails. No multi-type flag with more than one type
                // fails. A header type that is not "110" with more than one type fails.
                if(multireceivingtype && entryReceivingTypes != null && entryReceivingTypes.size() < 2 ){
                    this.addErrorMessage(dataEntity,ResManager.loadKDString("分录中只有一种收款类型，请关闭多收款类型。",
                            "ReceivingBillSubmitValidator_14", "fi-cas-opplugin", new Object[0]));
                    continue;
                }else if(EmptyUtil.isNoEmpty(receivingtype) && "110".equals(receivingtype.getString("biztype"))
                        && entryReceivingTypes != null && entryReceivingTypes.size() < 2){
                    this.addErrorMessage(dataEntity,ResManager.loadKDString("分录中只有一种收款类型，但基本信息中的收款类型的业务类型为综合收款，请检查。",
                        "ReceivingBillSubmitValidator_20", "fi-cas-opplugin", new Object[0]));
                    continue;
                }else if(!multireceivingtype && entryReceivingTypes != null && entryReceivingTypes.size() > 1){
                    this.addErrorMessage(dataEntity,ResManager.loadKDString("分录中存在多种收款类型，请打开多收款类型。",
                            "ReceivingBillSubmitValidator_15", "fi-cas-opplugin", new Object[0]));
                    continue;
                }else if(EmptyUtil.isNoEmpty(receivingtype) && !"110".equals(receivingtype.getString("biztype"))
                        && entryReceivingTypes != null && entryReceivingTypes.size() > 1){
                    this.addErrorMessage(dataEntity,ResManager.loadKDString("分录中存在多种收款类型，但基本信息中的收款类型的业务类型不为综合收款，请检查。",
                            "ReceivingBillSubmitValidator_21", "fi-cas-opplugin", new Object[0]));
                    continue;
                }else if((!multireceivingtype || (entryReceivingTypes != null && entryReceivingTypes.size() == 1)) && EmptyUtil.isNoEmpty(receivingtype)){
                    Iterator<DynamicObject> iterator = entryReceivingTypes.iterator();
                    if(iterator.hasNext()){
                        DynamicObject e_receivingtype = iterator.next();
                        if(EmptyUtil.isNoEmpty(e_receivingtype)
                                && e_receivingtype.getLong("id") != receivingtype.getLong("id")){
                            this.addErrorMessage(dataEntity,ResManager.loadKDString("分录中只有一种收款类型或者非多收款类型，分录的收款类型必须与基本信息中的收款类型一致，请检查。",
                                    "ReceivingBillSubmitValidator_22", "fi-cas-opplugin", new Object[0]));
                            continue;
                        }
                    }
                }
                // No entry may itself use a receiving type of biz type "110". The loop breaks
                // after the first hit so the message is added once.
                for(DynamicObject entry : entrys){
                    DynamicObject e_receivingtype = entry.getDynamicObject("e_receivingtype");
                    if(e_receivingtype != null && "110".equals(e_receivingtype.getString("biztype"))){
                        this.addErrorMessage(dataEntity,ResManager.loadKDString("分录中不允许含有业务类型为综合收款的收款类型，请检查。",
                                "ReceivingBillSubmitValidator_23", "fi-cas-opplugin", new Object[0]));
                        break;
                    }
                }
                // Each entry's core bill type must be one of the combo values of
                // settlecorebilltype (when the type takes part in settlement) or
                // unsettlecorebilltype, plus any core bill types configured through
                // CoreBillSettingHelper. An empty core bill type is allowed.
                for (int i = 0; i < entrys.size(); i++) {
                    // 获取分录收款类型
                    DynamicObject e_paymenttype = entrys.get(i).getDynamicObject("e_receivingtype");
                    String e_corebilltype = entrys.get(i).getString("e_corebilltype");
                    if (e_paymenttype != null) {
                        boolean ispartreceivable = e_paymenttype.getBoolean("ispartreceivable");
                        String property = ispartreceivable ? "settlecorebilltype" : "unsettlecorebilltype";
                        // 核心单据类型可选项
                        ComboProp comboProp = (ComboProp) EntityMetadataCache.getDataEntityType("cas_recbill").getProperty(property);
                        Set<String> settleTypes = comboProp.getComboItems().stream().map(ValueMapItem::getValue).collect(Collectors.toSet());
                        Map<String, String> coreBillMap = CoreBillSettingHelper.loadCoreBillSettingNumberAndName("cas_recbill", false, ispartreceivable);
                        String names = "";
                        if (coreBillMap.size() > 0) {
                            settleTypes.addAll(coreBillMap.keySet());
                            // Builds the suffix for the message list. Configured names "A" and "B"
                            // give "、A、B", which %2$s appends after the fixed names.
                            names = "、" + String.join("、", coreBillMap.values());
                        }
                        if (StringUtils.isNotEmpty(e_corebilltype) && !settleTypes.contains(e_corebilltype)) {
                            String errorMsg;
                            if (ispartreceivable) {
                                errorMsg = ResManager.loadKDString("分录第%1$s行收款类型参与结算核心单据类型只能选择【财务应收单、销售订单、销售合同、建筑收入合同%2$s】。",
                                        "ReceivingBillSubmitValidator_18", "fi-cas-opplugin", new Object[0]);
                            } else {
                                errorMsg = ResManager.loadKDString("分录第%1$s行收款类型不参与结算核心单据类型只能选择【总账收款单、还款单%2$s】。",
                                        "ReceivingBillSubmitValidator_19", "fi-cas-opplugin", new Object[0]);
                            }
                            this.addErrorMessage(dataEntity, String.format(errorMsg, i + 1, names));
                        }
                    }
                 }
                //获取出纳系统状态管理信息
                if (recBill.getDynamicObject("org") == null) {
                    continue;
                }
                DynamicObject sysStatusCtrl = orgCtrlMap.get(String.valueOf((recBill.getDynamicObject("org").getPkValue())));
                // A status record with a standard currency is taken as a sign that cashier
                // initialisation is done. Otherwise the else branch at the end reports that
                // initialisation is needed.
                if (sysStatusCtrl != null && !CasHelper.isEmpty(sysStatusCtrl.getDynamicObject("standardcurrency"))) {
                    DynamicObject settleType = recBill.getDynamicObject("settletype");
                    if (BaseDataHelper.isSettleTypeCash(settleType)) {
                        // For a cash settlement type, this clears the bank account on the bill's
                        // own data entity. The cash account then decides the supported currencies,
                        // and the bank-account checks below see no bank account.
                        recBill.set("accountbank", null);
                    }
                    Collection<Long> supportedCurrencys = null;
                    DynamicObject accountBank = recBill.getDynamicObject("accountbank");
                    DynamicObject accountCash = recBill.getDynamicObject("accountcash");
                    // The bank account takes precedence over the cash account. If neither is set,
                    // or the account is missing from the map, supportedCurrencys stays null and
                    // the currency check is skipped.
                    if (accountBank != null) {
                        supportedCurrencys = currencyPksMap.get(accountBank.getPkValue());
                    } else if (accountCash != null) {
                        supportedCurrencys = cashCurrencyPksMap.get(accountCash.getPkValue());
                    }
                    logger.info("收款币种" + recBill.getLong("currency.id"));
                    if (supportedCurrencys != null) {
                        supportedCurrencys.forEach(curr -> logger.info("账户币种" + curr));
                    }
                    if (supportedCurrencys != null && !supportedCurrencys.contains(recBill.getLong("currency.id"))) {
                        this.addMessage(dataEntity, ResManager.loadKDString("收款账户不支持业务币种，请重新选择。", "ReceivingBillSubmitValidator_1","fi-cas-opplugin", new Object[0]), ErrorLevel.Error);
                    }
                    //付款人必录校验
                    long payee = recBill.getLong("payer");
                    String payeename = recBill.getString("payername");
                    DynamicObject type = recBill.getDynamicObject("receivingtype");
                    // Defaults to true, so a bill with no header receiving type still requires a
                    // payer.
                    Boolean isPart = Boolean.TRUE;
                    if (type != null) {
                        isPart = type.getBoolean("ispartreceivable");
                    }

                    if (isPart && payee == 0 && StringUtils.isBlank(payeename)) {
                        this.addMessage(dataEntity, ResManager.loadKDString("付款人不能为空。", "ReceivingBillSaveValidator_4","fi-cas-opplugin", new Object[0]), ErrorLevel.Error);
                    }

                    //业务类型与对应的收款类型校验
                    String errorMsg = CheckUtils.checkBizType(recBill);
                    if (EmptyUtil.isNoEmpty(errorMsg)) {
                        this.addMessage(dataEntity, errorMsg, ErrorLevel.Error);
                        continue;
                    }

                    //摘要字段长度判断
                    String comment = recBill.getString("txt_description");
                    // The limit comes from the field's metadata. With a limit of 255, a
                    // 300-character description is rejected, and the message shows the bill number
                    // and 255.
                    TextProp pr = (TextProp) recBill.getDataEntityType().getProperties().get("txt_description");
                    int maxLenth = pr.getMaxLenth();
                    if (CasHelper.isNotEmpty(comment) && comment.length() > maxLenth) {
                        this.addMessage(dataEntity,String.format(
                                ResManager.loadKDString("%1$s：字段“摘要”输入长度不能超出限定范围0~%2$s。", "ReceivingBillSaveValidator_9","fi-cas-opplugin", new Object[0]),
                                recBill.getString("billno"), maxLenth));
                    }
                    // Runs the write-back over-amount check for the submit operation only when
                    // ReceServiceHelper says this bill needs it. The returned value is not used
                    // here.
                    if (ReceServiceHelper.isNeedValidate(recBill)) {
                        logger.info("submitValidate ");
                        RecBillOverAmountHelper.getWriteBackVad(recBill, WriteBackOperateEnum.SUBMITVALIDATE, true);
                    }

                    String sourceBillType  = recBill.getString("sourcebilltype");
                    Long sourceBillId  = recBill.getLong("sourcebillid");

                    //校验虚拟收款单修改后的收款金额是否与原金额一致
                    if(null != recVirtBillMap && null != recVirtBillMap.get(recBill.getPkValue())){
                        boolean isvirtual = recVirtBillMap.get(recBill.getPkValue()).getBoolean("isvirtual");
                        String sourcebilltype = recVirtBillMap.get(recBill.getPkValue()).getString("sourcebilltype");
                        if(isvirtual && !EmptyUtil.isEmpty(sourcebilltype) && "cas_recbill".equals(sourcebilltype)){
                            BigDecimal actRecAmtDB = recVirtBillMap.get(recBill.getPkValue()).getBigDecimal("actrecamt");
                            BigDecimal actrecamtTemp = recBill.getBigDecimal("actrecamt");
                            if(actrecamtTemp != null && actrecamtTemp.compareTo(actRecAmtDB) != 0){
                                this.addMessage(dataEntity,
                                        String.format(ResManager.loadKDString("修改后的收款金额数值与原来金额数值“%s”不一致，不能保存。",
                                                "ReceivingBillSaveValidator_3", "fi-cas-opplugin", new Object[0]),actRecAmtDB));
                            }
                        }
                    }

                    DynamicObject currency = recBill.getDynamicObject("currency");
                    // Applies to bills generated from a bank transaction. The transaction must
                    // still exist, and with a single source number its credit amount must equal
                    // the bill's amount.
                    if (!CasHelper.isEmpty(sourceBillType) && !CasHelper.isEmpty(sourceBillId)
                        && "bei_intelrec".equals(sourceBillType)) {
                        //银行交易明细生成的收款单，校验对应的交易明细是否还存在、收款单实收金额和交易明细收款金额是否一致
                        //来源单据编号有多个时，不校验金额
                        if (null != beiBillMap && null != beiBillMap.get(sourceBillId)) {
                            String sourceBillNumbers = recBill.getString("sourcebillnumber");
                            // The source bill number field holds a comma-separated list. "N1"
                            // gives one element and is checked; "N1,N2" gives two, so the amount
                            // is not compared.
                            String[] split = sourceBillNumbers.split(",");
                            if(split.length <= 1){
                                BigDecimal creditamount = beiBillMap.get(sourceBillId).getBigDecimal("creditamount");
                                BigDecimal actrecamt = recBill.getBigDecimal("actrecamt");
                                // Used in the message when the bill has no currency; otherwise the
                                // currency's own sign replaces it.
                                String sign = "￥";
                                if(currency != null){
                                    sign = currency.getString("sign");
                                }
                                if (creditamount.compareTo(actrecamt) != 0) {
                                    this.addMessage(dataEntity,
                                            String.format(ResManager.loadKDString("当前单据为银行交易明细生成的收款单，实收金额必须等于交易明细的收款金额（%1$s %2$s）。","ReceivingBillSaveValidator_11","fi-cas-opplugin", new Object[0])
                                                    , sign,creditamount));
                                }
                            }
                        }else {
                            this.addMessage(dataEntity,
                                    ResManager.loadKDString("当前单据为银行交易明细生成的收款单，但对对应的交易明细数据已不存在。",
                                            "ReceivingBillSaveValidator_10", "fi-cas-opplugin", new Object[0]));
                        }
                    }

                    //结算方式为虚拟时，收款账号只能选择虚拟账户
                    DynamicObject settletype = recBill.getDynamicObject("settletype");
                    //收款账号
                    DynamicObject accountbank = recBill.getDynamicObject("accountbank");
                        // With a virtual settlement type, a chosen bank account must be one of the
                        // virtual accounts loaded before the loop. If no virtual accounts exist,
                        // any chosen bank account fails.
                        if(accountbank != null && BaseDataHelper.isSettleTypeVirtual(settletype)) {
                        if (virtAcctIdSet.isEmpty() || !virtAcctIdSet.contains(accountbank.getPkValue())) {
                            this.addMessage(dataEntity,
                                    ResManager.loadKDString("虚拟结算方式只能选择虚拟银行账户",
                                            "ReceivingBillSubmitValidator_11", "fi-cas-opplugin", new Object[0]));
                        }
                    }
                    DynamicObject org = recBill.getDynamicObject("org");
                    if (EmptyUtil.isNoEmpty(org) && EmptyUtil.isNoEmpty(org.getLong("id"))) {
                        Long orgId = org.getLong("id");
                        // 单据日期处理
                        Date bizDate = recBill.getDate("bizDate");
                        Object orgParam = orgParamMap.get(String.valueOf(orgId));
                        DynamicObject casInit = casInitMap.get(orgId);
                        // Uses the org's current period. When there is none, the initialisation
                        // record exists and the extend config is initialisation-only, the start
                        // period is used instead.
                        DynamicObject currentperiod = EmptyUtil.isEmpty(casInit) ? null : (EmptyUtil.isEmpty(casInit.getDynamicObject("currentperiod")) ? null : casInit.getDynamicObject("currentperiod"));
                        if (currentperiod == null && !EmptyUtil.isEmpty(casInit) && ExtendConfigHelper.isInitOnlySet()){
                            currentperiod = casInit.getDynamicObject("startperiod");
                        }
                        Date beginDate = currentperiod == null ? null : currentperiod.getDate("beginDate");
                        // The check runs only when cs127 is set and false and both dates exist. A
                        // bill dated the day before the period's begin date is then rejected, and
                        // exceptionProcess also marks the whole result failed.
                        if (EmptyUtil.isNoEmpty(orgParam) && !((boolean) orgParam)
                                && EmptyUtil.isNoEmpty(bizDate) && EmptyUtil.isNoEmpty(beginDate)
                                && bizDate.before(beginDate)) {
                            this.exceptionProcess(dataEntity, new KDBizException(receivErrorCode.BIZDATE_BEFORE_CURRENTPERIOD()),ErrorLevel.Error);
                            continue;
                        }
                    }
                    DynamicObjectCollection entryentity = recBill.getDynamicObjectCollection("entry");
                    // 1-based row counter used in the refund message.
                    int i = 1;
                    for (DynamicObject dynamicObject : entryentity) {
                        DynamicObject entryReceivingType = dynamicObject.getDynamicObject("e_receivingtype");
                        boolean isAr = entryReceivingType != null ? entryReceivingType.getBoolean("ispartreceivable") : false;
                        String coreBillType = dynamicObject.getString("e_corebilltype");
                        // Refund case: an entry whose receiving type takes part in settlement and
                        // whose core bill is a payment bill. The payment bill is loaded by number,
                        // one query per such entry. If it is not found, that entry is skipped.
                        if (isAr && StringUtils.equals(coreBillType, ClaimCoreBillTypeEnum.PAYBILL.getValue())) {
                            String payBillNo = dynamicObject.getString("e_corebillno");
                            DynamicObject payBill = BusinessDataServiceHelper.loadSingle("cas_paybill",
                                    "id,billno,entry,entry.seq,entry.settleorg,entry.e_localamt,entry.e_actamt,currency",
                                    new QFilter[]{new QFilter("billno", "=", payBillNo)});
                            if (EmptyUtil.isEmpty(payBill)) {
                                continue;
                            }
                            // 退款金额
                            BigDecimal actAmt = dynamicObject.getBigDecimal("e_actamt");
                            // 结算组织
                            DynamicObject settleOrg = dynamicObject.getDynamicObject("e_settleorg");
                            // 退款对应的付款单分录id
                            long coreBillEntryId = dynamicObject.getLong("e_corebillentryid");
                            DynamicObjectCollection entryCol = payBill.getDynamicObjectCollection("entry");
                            // 核心单据分录实付金额
                            BigDecimal payActAmount;
                            // With a core entry id, the limit is that payment entry's actual
                            // amount (0 if no entry matches). Otherwise it is the sum over payment
                            // entries with the same settlement org. For example, entries of 300
                            // and 200 for org A and 100 for org B give 500 for org A.
                            if (coreBillEntryId != 0) {
                                payActAmount = entryCol.stream().filter(o -> coreBillEntryId == o.getLong("id"))
                                        .map(o -> o.getBigDecimal("e_actamt")).findFirst().orElse(BigDecimal.ZERO);
                            } else {
                                payActAmount = entryCol.stream()
                                        .filter(o -> o.getDynamicObject("settleorg") != null ? o.getDynamicObject("settleorg").getPkValue().equals(settleOrg.getPkValue()) : false)
                                        .map(o -> o.getBigDecimal("e_actamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                            }
                            DynamicObject payBillCurrency = payBill.getDynamicObject("currency");
                            DynamicObject recBillCurrency = recBill.getDynamicObject("currency");
                            // The limit applies only when both bills have the same currency. With
                            // a 500 limit, a refund of 600 is flagged and 500 passes.
                            if (payBillCurrency != null && recBillCurrency != null && payBillCurrency.getPkValue().equals(recBillCurrency.getPkValue()) && actAmt.compareTo(payActAmount) > 0) {
                                String msg = String.format(ResManager.loadKDString("第%s行：退款的场景，实收金额必须小于等于付款单的“实付金额”，请检查是否选错付款单。",
                                        "ClaimBillSaveValidator_14", "fi-cas-opplugin", new Object[0]), i);
                                this.addMessage(dataEntity, msg);
                            }
                        }
                        i++;
                    }
                } else {
                    // Reached when the org has no status-control record or no standard currency.
                    // exceptionProcess records the message and fails the whole result.
                    KDBizException exception = new KDBizException(ResManager.loadKDString("请前往出纳初始化设置，然后进行当前操作。",
                            "ReceivingBillSubmitValidator_0", "fi-cas-opplugin", new Object[0]));
                    exceptionProcess(dataEntity,exception,ErrorLevel.Error);

                }
            }
        }
    }

    /**
     * Appends a message for each missing required field and returns true when any were appended.
     * The caller adds all of them as one error.
     */
    private boolean checkEmpty(ExtendedDataEntity info, StringBuffer errMsg) {
        if (StringUtils.isBlank(info.getValue("receivingtype"))) {
            errMsg.append(ResManager.loadKDString("收款类型不能为空。\n",
                    "ReceivingBillSubmitValidator_2","fi-cas-opplugin", new Object[0]));
        }

        if (StringUtils.isBlank(info.getValue("payertype"))) {
            errMsg.append(ResManager.loadKDString("付款类型不能为空。\n", "ReceivingBillSubmitValidator_3","fi-cas-opplugin", new Object[0]));
        }
        if (StringUtils.isBlank(info.getValue("org"))) {
            errMsg.append(ResManager.loadKDString("收款公司不能为空。\n", "ReceivingBillSubmitValidator_4","fi-cas-opplugin", new Object[0]));
        }
        DynamicObject settleType = (DynamicObject) info.getValue("settletype");
        boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
        boolean isDraft = DraftHelper.isSettle(settleType);
        DynamicObject receivingType = (DynamicObject) info.getValue("receivingtype");
        boolean isVirtualRec = receivingType != null && StringUtils.equals(RecBizTypeEnum.VIRTUAL_RECEIVING.getValue(), receivingType.getString("biztype"));
        DynamicObject settletype = (DynamicObject) info.getValue("settletype");
        boolean isVirtualSettle = settletype != null && SettleMentTypeEnum.VIRTUAL.getValue().equals(settletype.getString("settlementtype"));
        // The bank account and payee bank are required only when the settlement is not virtual,
        // cash or draft, the receiving type is not virtual receiving, the bill is not an agent
        // bill, and the bill does not come from another receiving bill.
        if (!isVirtualSettle && !isVirtualRec && !isDraft && !isCash && !(Boolean) info.getValue("isagent") && !"cas_recbill".equals(info.getValue("sourcebilltype"))) {
            if (StringUtils.isBlank(info.getValue("accountbank")) ) {
                errMsg.append(ResManager.loadKDString("收款账号不能为空。\n", "ReceivingBillSubmitValidator_5", "fi-cas-opplugin", new Object[0]));
            }
            if (StringUtils.isBlank(info.getValue("payeebank"))) {
                errMsg.append(ResManager.loadKDString("收款银行不能为空。\n", "ReceivingBillSubmitValidator_6","fi-cas-opplugin", new Object[0]));
            }
        }
        // The cash account is required when the settlement type is cash or the bill's biz type is
        // "cash", even if the bank-account rule above did not apply.
        if ((isCash || "cash".equals(info.getValue("biztype")))
                && StringUtils.isBlank(info.getValue("accountcash"))) {
            errMsg.append(ResManager.loadKDString("现金收款单现金账号不能为空。\n", "ReceivingBillSubmitValidator_7","fi-cas-opplugin", new Object[0]));
        }
        if (StringUtils.isBlank(info.getValue("currency"))) {
            errMsg.append(ResManager.loadKDString("收款币种不能为空。\n", "ReceivingBillSubmitValidator_8","fi-cas-opplugin", new Object[0]));
        }
        if (StringUtils.isBlank(info.getValue("exchangerate"))) {
            errMsg.append(ResManager.loadKDString("收款汇率不能为空。\n", "ReceivingBillSubmitValidator_9","fi-cas-opplugin", new Object[0]));
        }
        if (StringUtils.isBlank(info.getValue("settletype"))) {
            errMsg.append(ResManager.loadKDString("结算方式不能为空。\n", "ReceivingBillSubmitValidator_13","fi-cas-opplugin", new Object[0]));
        }
        return StringUtils.isNotEmpty(errMsg);
    }

    /**
     * Adds the exception's message at the given level and sets the validation result to
     * unsuccessful for the whole batch, not just this bill.
     */
    protected void exceptionProcess(ExtendedDataEntity dataEntity, Exception e, ErrorLevel error) {
        this.addMessage(dataEntity, e.getMessage(), error);
        this.getValidateResult().setSuccess(false);
    }
}
