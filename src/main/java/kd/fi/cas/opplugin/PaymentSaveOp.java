/*
 * Save plug-in for payment bills: it names the fields and validators the save needs, fills derived
 * amounts, exchange rates, payee and matching fields, and queues write-backs to source documents.
 * beforeExecuteOperationTransaction caches per-org data (parameter cs1047 and exchange-rate
 * tables), groups bills by source type in srcBillMap and copies option variables into opParam.
 * beginOperationTransaction and its helpers read those later, so that order is required. In the
 * transaction, new bills from bei_intelpay are matched by rule or by hand data, and a detail
 * write-back is registered. After commit, flow-sourced bills get their match amounts recomputed,
 * and when feepaysave is "1" the bills are audited and paid.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.AutoMatchHelper;
import kd.fi.cas.business.helper.CasFlowConfirmLogHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.helper.PaymentFillPropHelper;
import kd.fi.cas.business.helper.RecClaimBillHelper;
import kd.fi.cas.business.helper.ReceredWayHelper;
import kd.fi.cas.business.helper.StringHelper;
import kd.fi.cas.business.opservice.helper.DealCasSameTransAndRuleNameHelper;
import kd.fi.cas.business.opservice.helper.RecPayRuleHelper;
import kd.fi.cas.business.opservice.helper.ValidAndSetMatchInfoHelper;
import kd.fi.cas.business.opservice.impl.BillPropertyValueHandle;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.PaymentSaveOrSubmitWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteDetailParam;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.DataTypeEnum;
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PayAndRecFillTypeHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.param.ParamMap;
import kd.fi.cas.payment.PaymentPayHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.SerializeHelper;
import kd.fi.cas.util.StringUtils;
import kd.fi.cas.validator.BillNoSaveValidator;
import kd.fi.cas.validator.CrossBorderPayLicenseValidator;
import kd.fi.cas.validator.MainTransferValidator;
import kd.fi.cas.validator.OrgFinishinitValidator;
import kd.fi.cas.validator.PayBillWriteValidator;
import kd.fi.cas.validator.PaymentBillEndorseSaveValidator;
import kd.fi.cas.validator.PaymentBillIsFreezeValidator;
import kd.fi.cas.validator.PaymentSynSaveValidator;
import kd.fi.cas.validator.QuotationOpPayOrAgentValidator;
import kd.fi.cas.validator.common.TxLockValidator;
import kd.fi.cas.validator.pay.PayAccountCashValidator;
import kd.fi.cas.validator.paymentbill.PaymentDiffPayEmptyValidator;
import kd.fi.cas.validator.paymentbill.PaymentLCOpenValidator;
import kd.fi.cas.validator.paymentbill.PaymentSaveNewValidator;
import kd.fi.cas.validator.paymentbill.PaymentSaveValidator;
import kd.fi.cas.validator.paymentbill.PaymentTypeValidator;

/**
 * Instance fields carry state from beforeExecuteOperationTransaction into the later events, so one
 * instance serves one operation call. srcBillMap, orgCS1047Map and orgTableMap are replaced there,
 * while orgIds and opParam are added to rather than replaced.
 */
public class PaymentSaveOp extends AbstractOperationServicePlugIn {

    /*************************** 变量定义区 --开始--  ******************************/
    /**
     * 日志对象
     */
    private static Log logger = LogFactory.getLog(PaymentSaveOp.class);
    /**
     * 接口API字段
     */
    private static String CONST_API = "api";
    /**
     * 待处理业务单据所属组织
     */
    private Set<Long> orgIds = new HashSet<>(0);
    /**
     * 待处理业务单据来源单据类型
     */
    private Map<String, List<DynamicObject>> srcBillMap = new HashMap<>(0);
    /**
     * 组织系统参数cs1047
     */
    private Map<String, Object> orgCS1047Map = new HashMap<>(0);
    /**
     * 系统参数—汇率表参数
     */
    private Map<Long, DynamicObject> orgTableMap = new HashMap<>(0);
    /**
     * 操作过程中的参数
     */
    private ParamMap opParam = new ParamMap();

    /* 查询单据体合计金额SQL */
    private static final String queryDateSql = "select sum(a.FActAmount)　amount　, sum(a.FLocalAmount) locamount　from "
            + " T_CAS_PaymentBillEntry a "
            + " where "
            + " a.fid = ? ";

    /**
     * When this option variable is "true" and the bill already has an id, setValueIfPushAndSave
     * starts its header totals from the amounts already stored for the bill, so entries saved in
     * earlier pages are counted too.
     */
    private static final String BOS_SAVE_APPEND_ENTRY_ROWS = "bos_save_appendentryrows";

    /*************************** 变量定义区 --结束--  ******************************/

    /**
     * 加载字段
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        // The dotted key loads the currency's amount precision together with the currency
        // reference.
        lst.add("currency.amtprecision");
        lst.add("sourcetype");
        lst.add("billno");
        lst.add("sourcebillnumber");
        lst.add("sourcebillid");
        // The header sourcebillid is what batchProcessReceipt checks for single-bill matching;
        // entry.e_sourcebillid below is used when bills were merged by hand.
        lst.add("e_sourcebillid");
        lst.add("e_sourcebillentryid");
        lst.add("e_actamt");
        lst.add("draftbill");
        lst.add("actpayamt");
        lst.add("org");
        lst.add("expectdate");
        lst.add("paymentchannel");
        lst.add("payee");
        lst.add("payeename");
        lst.add("entrustorg");
        lst.add("payeetype");
        lst.add("paymenttype");
        lst.add("itempayee");
        lst.add("itempayeetype");
        lst.add("ispersonpay");
        lst.add("payeebanknum");
        lst.add("payeeformid");
        lst.add("payeebanknum");
        lst.add("payeeacctbank");
        // Lock, unlock, settled and unsettled entry amounts are read and recomputed in
        // setPayValueByRule, commonBillHandle and lockEntryAmtForArBill, so they must be loaded.
        lst.add("e_lockAmt");
        lst.add("e_unlockAmt");
        lst.add("e_unsettledamt");
        lst.add("e_settledamt");
        lst.add("payeeaccformid");
        lst.add("basecurrency");
        lst.add("exratedate");
        lst.add("e_payablelocamt");
        lst.add("e_discountlocamt");
        lst.add("e_discountamt");
        lst.add("e_localamt");
        lst.add("localamt");
        lst.add("iscrosspay");
        lst.add("dpamt");
        lst.add("billno");
        lst.add("description");
        lst.add("isheadpush");
        lst.add("sourcebilltype");
        lst.add("sourcebillid");
        lst.add("sourceentry");
        lst.add("entry");
        lst.add("billtype");
        lst.add("isdiffcur");
        lst.add("payeracctcash");
        lst.add("payeracctbank");
        // 开户行所属组织
        lst.add("openorg");
        // 代垫币别，用于跨境付款单
        lst.add("dpcurrency");
        // 代垫手续费，用于跨境付款单
        lst.add("fee");
        // totalpayamt feeds matchamountpay or unmatchamountpay in dealMatchInfo, depending on the
        // source bill type.
        lst.add("totalpayamt");
        // 本位币未结算金额
        lst.add("e_unsettledlocalamt");
        // exchangerate and exratedate drive the conversion of entry amounts to base currency. When
        // the rate is empty and the currencies differ, it is looked up instead.
        lst.add("exchangerate");
        // 默认报价方式
        lst.add("payquotation");
        // 默认代垫付款报价方式
        lst.add("dppayquotation");
        // 默认跨境报价方式
        lst.add("agreedquotation");
        // 本位币
        lst.add("basecurrency");
        // 币别
        lst.add("currency");
        // 明细中的结算方式，付款单界面上的结算方式
        lst.add("settletype");
        // The dotted path loads the settlementtype property of the referenced settlement type
        // record, not only its reference.
        lst.add(String.join(".","settletype","settlementtype"));
        // 结算号
        lst.add("settletnumber");
        lst.add("singlestream");
        // 手续费币别
        lst.add("feecurrency");
        // 手续费账户
        lst.add("feeactbank");
        // 结算状态，根据明细汇总得出
        lst.add("settlestatus");
        //未结算金额
        lst.add("unsettleamount");
        // 未结算本位币金额
        lst.add("unsettleamountbase");
        // 结算金额
        lst.add("settleamount");
        // 结算本位币金额
        lst.add("settleamountbase");
        // 明细的已结算本位币金额
        lst.add("e_settledlocalamt");
        // 是否关联往来流水
        lst.add("relateotherflow");
        // 付款人
        lst.add("org");
        // 收款已匹配金额
        lst.add("matchamountrec");
        // 收款未匹配金额
        lst.add("unmatchamountrec");
        // 付款已匹配金额
        lst.add("matchamountpay");
        // 付款未匹配金额
        lst.add("unmatchamountpay");
        // 收付识别标志
        lst.add("paymentidentify");
        // 匹配状态
        lst.add("matchflag");
        lst.add("entry");
        // Read per entry by batchProcessReceipt when ruleWay is HANDMERGE.
        lst.add("entry.e_sourcebillid");
        // 来源单据类型，动态表单类型
        lst.add("sourcebilltype");
        // 银企对账完成标识
        lst.add("bankcheckentity.ebankcheckflag");
        // 渠道
        lst.add("entrance");
        // 渠道
        lst.add("entrance");
        // 明细付款类型
        lst.add("entry.e_paymenttype");
        // 统一社会信用码
        lst.add("uniformsocialcreditcode");
        // 累计退款金额
        lst.add("totalrefundedamt");
        // 当前剩余可申请退款金额
        lst.add("totalremainrefundamt");
        // 累计本位币退款金额
        lst.add("localrefundedamt");
        // 当前剩余可申请本位币退款金额
        lst.add("localremainrefundamt");
        // 默认报价方式
        lst.add("payquotation");
        lst.add("exchangerate");
        // 付款人开户行
        lst.add("payerbank");
        // 收款人开户行
        lst.add("payeebank");
        // 应付金额
        lst.add("entry.e_payableamt");
        // 退款金额
        lst.add("entry.e_refundamt");
        // 当前剩余退款金额
        lst.add("entry.e_remainrefundamt");
        // 明细代垫金额
        lst.add("entry.e_dpamt");
        // 折算率
        lst.add("agreedrate");
        // 收款人现金账户
        lst.add("payeeacctcash");
        // 收款人开户行
        lst.add("payeebankname");
        // 收款人省份
        lst.add("recprovince");
        // 收款人城市
        lst.add("reccity");
        // 审核附加参数
        lst.add("auditparam");
        // 是否跨币种付款
        lst.add("iscrosspay");
        // 收款人类型
        lst.add("payeetype");
    }

    /**
     * 加载校验器
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Validators are added in this order and run before the transaction events.
        // PayBillWriteValidator further down is built with SAVEVALIDATE, while the write-back
        // calls in this plug-in use SAVE.
        super.onAddValidators(e);
        // 付款单新增校验器
        e.getValidators().add(new PaymentSaveNewValidator());
        // 信用证信息录入校验
        e.getValidators().add(new PaymentLCOpenValidator());
        e.getValidators().add(new PaymentDiffPayEmptyValidator());
        // 付款单背书信息校验
        e.getValidators().add(new PaymentBillEndorseSaveValidator());
        // 付款单保存校验
        e.getValidators().add(new PaymentSaveValidator());
        // 付款单号为空校验
        e.getValidators().add(new BillNoSaveValidator());
        //请先配置跨境支付牌照
        e.getValidators().add(new CrossBorderPayLicenseValidator());
        // 银企联同步付款流水校验器
        e.getValidators().add(new PaymentSynSaveValidator());
        //组织未完成初始化时，单据不允许增删改
        e.getValidators().add(new OrgFinishinitValidator());
        //报价方式校验
        e.getValidators().add(new QuotationOpPayOrAgentValidator());
        //付款类型校验
        e.getValidators().add(new PaymentTypeValidator());
        //付款单是否冻结校验
        e.addValidator(new PaymentBillIsFreezeValidator());
        //主动转账标识校验
        e.addValidator(new MainTransferValidator());
        // 付款单回写校验
        e.addValidator(new PayBillWriteValidator(WriteBackOperateEnum.SAVEVALIDATE));
        // 分布式事务校验
        e.getValidators().add(new TxLockValidator());
        // 支付账号相关校验
        e.getValidators().add(new PayAccountCashValidator());
    }

    /**
     * 操作事务开始前的处理：收集组织、来源单据及系统参数
     *
     * @param e - 操作参数
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Runs before the transaction. It fills the per-call caches that commonBillHandle,
        // dealMatchInfo, setValueIfPushAndSave and batchProcess depend on.
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] infos = e.getDataEntities();
        for (DynamicObject info : infos) {
            DynamicObject org = info.getDynamicObject("org");
            // A bill without org adds 0 to orgIds, so the parameter and table lookups may receive
            // 0 as an org id.
            long orgId = CasHelper.isEmpty(org)
                    ? 0
                    : org.getLong("id");
            orgIds.add(orgId);
            // 更新明细代垫金额
            PaymentPayHelper.updateEntryDpAmt(info);
            String payType = info.getString("payeetype");
            // Only payee type bd_supplier, compared ignoring case, gets its audit parameter
            // filled.
            if ("bd_supplier".equalsIgnoreCase(payType)) {
                // 供应商付款自动填充审核参数
                PaymentPayHelper.updateAuditParam(info);
            }
        }
        // 查询组织系统参数cs1047
        orgCS1047Map = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds), "cs1047");
        // 获取来源单据类型的单据
        srcBillMap = Arrays.stream(infos).parallel()
                .filter(d -> CasHelper.isNotEmpty(d.getString("sourcebilltype")))
                .collect(Collectors.groupingBy(d -> d.getString("sourcebilltype")));
        // 查询组织对应系统参数汇率表
        orgTableMap = SystemStatusCtrolHelper.getExrateTable(orgIds);
        // Copies every operation-option variable into opParam. beginOperationTransaction puts the
        // returnDataBy... values in again before batchProcess reads them.
        opParam.getParams().putAll(this.getOption().getVariables());
        //设置退款相关金额
        RefundHelper.setSomeRefundAmtFields(e.getDataEntities(), "cas_paybill");
    }

    /**
     * Applies a rule result or hand-entered result map to a bill and to the one entry passed in:
     * payment type and bill type, payee fields, fund-flow item, remark and configured extension
     * fields. Keys read are e_paymenttype (expected as a DynamicObject), e_payeetype, e_recer,
     * e_fundflowitem, e_remark, plus handleBill and the extension names in fillExtFieldValues.
     */
    private void setPayValueByRule(Map<String, Object> returnPay, DynamicObject paymentBill, DynamicObject payEntry) {
        // The cast requires e_paymenttype to already be a DynamicObject. batchProcess deserializes
        // it before calling, while the rule helper's map is used as returned.
        DynamicObject paymenttype = (DynamicObject)returnPay.get("e_paymenttype");
        String payeetype = String.valueOf(returnPay.get("e_payeetype"));
        Object e_recer = returnPay.get("e_recer");
        logger.info("收款人类型" + payeetype);
        // With no receiver in the map, ValidAndSetMatchInfoHelper sets payee and match info from
        // the bill instead of from the map.
        if (EmptyUtil.isEmpty(e_recer)) {
            ValidAndSetMatchInfoHelper.validAndSetMatchInfo(paymentBill, payeetype, "pay", false);
        }

        DynamicObject e_fundflowitem = null;
        if (returnPay.containsKey("e_fundflowitem")) {
            e_fundflowitem = (DynamicObject)returnPay.get("e_fundflowitem");
        }
        String e_remark = "";
        if (returnPay.containsKey("e_remark")) {
            e_remark = String.valueOf(returnPay.get("e_remark"));
        }
        Object payeeacctbank = paymentBill.get("payeeacctbank");
        // A payee bank account counts as set only when it is neither empty nor the text "0"; in
        // that case the account form is fixed to bd_accountbanks.
        if (!EmptyUtil.isEmpty(payeeacctbank) && !"0".equals(payeeacctbank.toString())) {
            paymentBill.set("payeeaccformid", "bd_accountbanks");
        }
        if(!CasHelper.isEmpty(paymenttype)) {
            paymentBill.set("paymenttype", paymenttype);
            // 处理单据类型
            Boolean ispartpayment = paymenttype.getBoolean("ispartpayment");
            // For a partial-payment type, the remaining amounts are taken from the actual amount.
            // For example, e_actamt 100, e_settledamt 30 and e_lockamt 20 give e_unsettledamt 70
            // and e_unlockamt 80.
            if(ispartpayment){
                payEntry.set("e_unsettledamt", payEntry.getBigDecimal("e_actamt").subtract(payEntry.getBigDecimal("e_settledamt")));
                payEntry.set("e_unlockamt", payEntry.getBigDecimal("e_actamt").subtract(payEntry.getBigDecimal("e_lockamt")));
            }
            DynamicObject billType = paymentBill.getDynamicObject("billtype");
            // The bill type is replaced only when it is empty or already PAYBILL_PUR. It becomes
            // PAYBILL_PUR for a partial-payment type and PAYBILL_OTR otherwise, so any other
            // preset type is kept.
            if(EmptyUtil.isEmpty(billType) || BillTypeConstants.PAYBILL_PUR.equals(billType.getLong("id"))){
                billType = BusinessDataServiceHelper.loadSingle("bos_billtype", "id", new QFilter[]{new QFilter("id", "=",ispartpayment?BillTypeConstants.PAYBILL_PUR:BillTypeConstants.PAYBILL_OTR)});
                paymentBill.set("billtype", billType);
            }
        }
        // The map's payee type sets both payeetype and payeeformid, so the payee reference
        // resolves against that entity.
        if(!CasHelper.isEmpty(payeetype)) {
            // 设置收款人类型
            paymentBill.set("payeetype", payeetype);
            paymentBill.set("payeeformid", payeetype);
            if(!CasHelper.isEmpty(e_recer)) {
                // 设置收款人信息，处理交易明细生成付款单信息
                if(!AsstActTypeEnum.OTHER.getValue().equals(payeetype)) {
                    // For a type other than OTHER, e_recer is used as the primary key of a record
                    // of that type, whose id, name and number fill the payee fields. For OTHER, it
                    // is kept as plain text in payeename and the payee references are cleared.
                    DynamicObject e_payerObj = BusinessDataServiceHelper.loadSingle(e_recer,payeetype);
                    paymentBill.set("itempayee", e_payerObj.getPkValue());
                    paymentBill.set("payee", e_payerObj.getPkValue());
                    paymentBill.set("payeename", e_payerObj.getString("name"));
                    paymentBill.set("payeenumber", e_payerObj.getString("number"));
                } else {
                    paymentBill.set("itempayee", null);
                    paymentBill.set("payee", null);
                    paymentBill.set("payeenumber", null);
                    paymentBill.set("payeename", e_recer);
                }
            }
        }
        // The hand path is detected from the returnDataByOpHand option variable being present, not
        // from opParam.
        String runWay = getOption().containsVariable("returnDataByOpHand") ? ReceredWayEnum.HAND.getValue() : "";
        if (isHandAndOther(paymentBill, runWay, payeetype)) {
            // For hand-matched OTHER payees on bills from bei_intelpay, the counterparty name,
            // account number and bank come from the source record. A non-empty e_recer then
            // replaces the name.
            DynamicObject sourceInterPay = BusinessDataServiceHelper.loadSingle(Long.valueOf(paymentBill.getLong("sourcebillid")), "bei_intelpay", "oppunit,oppbanknumber,oppbank");
            paymentBill.set("payeename", sourceInterPay.getString("oppunit"));
            paymentBill.set("payeebanknum", sourceInterPay.getString("oppbanknumber"));
            paymentBill.set("payeebankname", sourceInterPay.getString("oppbank"));
            if(CasHelper.isNotEmpty(e_recer)){
                paymentBill.set("payeename", e_recer);
            }
        }
        if(!CasHelper.isEmpty(e_fundflowitem)) {
            payEntry.set("e_fundflowitem", e_fundflowitem);
        }
        if(!CasHelper.isEmpty(e_remark)) {
            paymentBill.set("description", e_remark);
        }
        // Extension fields are copied last, so a configured target field can overwrite a value set
        // above.
        fillExtFieldValues(returnPay, paymentBill);
    }

    /**
     * 是否为手工入账、收款人类型为其他且来源为交易明细的单据
     */
    private static boolean isHandAndOther(DynamicObject paymentBill, String runWay, String payeetype) {
        // True only when every check holds: runWay is the HAND value, the payee type is OTHER, and
        // the bill comes from bei_intelpay with a non-empty source bill id.
        return CasHelper.isNotEmpty(runWay) && CasHelper.isNotEmpty(payeetype) && AsstActTypeEnum.OTHER.getValue().equals(payeetype) && ReceredWayEnum.HAND.getValue().equals(runWay) && CasHelper.isNotEmpty(paymentBill.getString("sourcebilltype")) && CasHelper.isNotEmpty(Long.valueOf(paymentBill.getLong("sourcebillid"))) && "bei_intelpay".equals(paymentBill.getString("sourcebilltype"));
    }

    /**
     * 操作事务内的处理
     *
     * @param e - 操作参数
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] infos = e.getDataEntities();
        // Filled by ReceredWayHelper for each new bei_intelpay bill. When it is not empty, it
        // becomes the parameter of the detail write-back service registered below.
        HashMap<Long, HashMap<String, Object>> recInfo = new HashMap<>(4);
        // Ids collected by writeInfoBeiRecInfoBei. batchProcessReceipt looks them up in
        // bei_transdetail_cas; with no such bills the list stays empty.
        List<String> detailIds = new ArrayList(8);
        // Holds the value set by the last new bei_intelpay bill in the loop and stays null if
        // there is none. That single value is passed to batchProcessReceipt for all bills.
        String ruleWay = null;
        for (DynamicObject info : infos) {
            // The three returnDataBy... option variables are copied into opParam on every pass.
            // Their values do not depend on the bill, so the result is the same as copying once.
            if (this.getOption().containsVariable("returnDataByOpHolding")) {
                String returnDataByOpHolding = this.getOption().getVariableValue("returnDataByOpHolding");
                opParam.put("returnDataByOpHolding", returnDataByOpHolding);
            }

            if (this.getOption().containsVariable("returnDataByOpHand")) {
                String returnDataByOpHand = this.getOption().getVariableValue("returnDataByOpHand");
                opParam.put("returnDataByOpHand", returnDataByOpHand);
            }

            //合并推单
            if (this.getOption().containsVariable("returnDataByOpHandMerge")) {
                String returnDataByOpHand = this.getOption().getVariableValue("returnDataByOpHandMerge");
                opParam.put("returnDataByOpHandMerge", returnDataByOpHand);
            }

            String sourceBillType = info.getString("sourcebilltype");
            boolean isFromDb = info.getDataEntityState().getFromDatabase();
            // Only bills being created, not loaded from the database, and pushed from bei_intelpay
            // take part in matching; saving an existing bill skips it.
            if (!isFromDb && "bei_intelpay".equals(sourceBillType)) {
                String ruleName = null;
                // returnDataByOpHand gives HAND first, then returnDataByOpHandMerge gives
                // HANDMERGE. With neither present, the receive/pay rules are applied here and the
                // matched rule name is kept.
                if (this.getOption().containsVariable("returnDataByOpHand")) {
                    ruleWay = ReceredWayEnum.HAND.getValue();
                } else if (this.getOption().containsVariable("returnDataByOpHandMerge")) {
                    ruleWay = ReceredWayEnum.HANDMERGE.getValue();
                }else {
                    ruleWay = ReceredWayEnum.RULE.getValue();
                    // 按收付规则匹配赋值
                    DynamicObject payEntry = info.getDynamicObjectCollection("entry").get(0);
                    Map<String, Object> returnPay = RecPayRuleHelper.getInfoByMatchRule(info, "pay");
                    if (!CasHelper.isEmpty(returnPay) && returnPay.size() > 0) {
                        setPayValueByRule(returnPay, info, payEntry);
                        ruleName = (String)returnPay.get("e_rulesname");
                    }
                }
                // The returned list replaces detailIds: the helper receives the ids collected so
                // far and returns the updated list.
                detailIds = ReceredWayHelper.writeInfoBeiRecInfoBei(ruleWay, ruleName, info, recInfo, detailIds, operateOption.getVariableValue("opnumber", ""), "pay");
                // ruleWay is also stored in the option, where afterExecuteOperationTransaction
                // reads it for same-name transfer handling.
                operateOption.setVariableValue("ruleWay", ruleWay);
            }
        }
        // 处理电子回单相关字段
        batchProcessReceipt(infos, detailIds, ruleWay);
        // 付单赋值等
        batchProcess(infos);
        // 设置默认的省份与城市字段
        PaymentFillPropHelper.setDefaultProvinceAndCity(infos);
        // The detail write-back joins the distributed transaction as an async branch, under
        // business type workbench and with the detail ids as business info. The confirm log is
        // written from the same recInfo.
        if (recInfo != null && recInfo.size() > 0) {
            // 注册交易明细回写服务
            WriteDetailParam param = new WriteDetailParam();
            param.setRecInfo(recInfo);
            ECGlobalSession.begin("WRITE_DETAIL", DBRoute.of("cas"), true);
            ECGlobalSession.setBusinessType("workbench");
            ECGlobalSession.setBusinessInfo(detailIds);
            ECGlobalSession.setAsync(true);
            ECGlobalSession.register("fi", "cas", "RecPayWriteDetailService", param, null, "");
            CasFlowConfirmLogHelper.saveEnterLog(recInfo);
        }
        // Every bill being created, whatever its source, is passed to the claim write-back in one
        // batch.
        List<DynamicObject> claimList = Arrays.stream(infos).filter(dynamicObject -> !dynamicObject.getDataEntityState().getFromDatabase()).collect(Collectors.toList());
        if (claimList != null && claimList.size() > 0) {
            RecClaimBillHelper.writeBackByClaimBatch(claimList.toArray(new DynamicObject[claimList.size()]), true);
        }
        // Runs after batchProcess, so any payment type set by matching is already on the bill when
        // entry types are marked.
        for(DynamicObject info : infos){
            // 处理单据打标，根据付款类型处理标识
            PayAndRecFillTypeHelper.fillpayMentBillEntryType(info);
        }
        // 付款单回填信用证
        PayBillHepler.writeBackLetterCredit("save",true,this.getOption(),infos);
        // 付款单回填到港清关
        PayBillHepler.writeBackArrival(this.getOption(),infos);
    }

    /**
     * 操作事务提交后的处理
     *
     * @param e - 操作参数
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        logger.info("PaymentSaveOp afterExecuteOperationTransaction start");
        // Set when any bill went through same-name handling; all bills are then saved once more
        // after the loop.
        Boolean isSave = false;
        for (DynamicObject paymentBill : e.getDataEntities()) {
            String sourceBillType = paymentBill.getString("sourcebilltype");
            // Bills from transaction details or bei_intelpay get same-name handling and recomputed
            // match amounts after commit.
            if("bei_transdetail_cas".equals(sourceBillType) || "bei_transdetail".equals(sourceBillType) || "bei_intelpay".equals(sourceBillType)){
                try {
                    logger.info("业务单据保存时处理同名转账业务");
                    // Handled only when relateotherflow is set and beginOperationTransaction
                    // stored ruleWay in the option. A failure is logged and the loop continues, so
                    // one bill cannot stop the rest.
                    if(paymentBill.getBoolean("relateotherflow") && this.getOption().containsVariable("ruleWay")){
                        DealCasSameTransAndRuleNameHelper.dealSameNameTrans(paymentBill, this.getOption().getVariableValue("ruleWay"));
                        isSave = true;
                    }
                } catch (Exception e1) {
                    logger.error("业务单据保存时处理同名转账业务报错", e1);
                }
                // 重新计算匹配金额
                Map<String, Object> tMatchResult = AutoMatchHelper.getMatchAmount(BigDecimal.ZERO,
                        paymentBill.getBigDecimal("matchamountpay")
                        ,paymentBill.getBigDecimal("unmatchamountpay"),
                        paymentBill.getBoolean("relateotherflow"),
                        paymentBill.getBigDecimal("matchamountrec")
                        ,paymentBill.getBigDecimal("unmatchamountrec"));
                // The recomputed matched and unmatched amounts, flag and message are set on the
                // bill. The saves below run after this loop, so they include these values.
                AutoMatchHelper.initMatchAmount(paymentBill, tMatchResult
                        ,"matchamountpay", "unmatchamountpay","matchflag","matchflagmsg");
            }
            // 回写来源单据
            if("fr_glreim_paybill".equals(sourceBillType)){
                // fr_glreim_paybill sources get their write-back only here, after commit, with
                // PaymentDisposeConsumer; sourceBillHandle leaves that type alone inside the
                // transaction.
                WriteBackTaskHelper.addRealtimeTask(paymentBill,sourceBillType, WriteBackOperateEnum.SAVE, PaymentDisposeConsumer.class);
            }
        }
        if(isSave) SaveServiceHelper.save(e.getDataEntities());
        // feepaysave为1时，将单据置为已审核，执行付款并写入凭证记录
        String feepaysave = operateOption.getVariableValue("feepaysave","");
        // With feepaysave "1", each bill is set to the audit status and saved. The pay operation
        // then runs on the same ids with a fresh option, and voucher write records are inserted
        // for the audit operation.
        if("1".equals(feepaysave)){
            List<Long> pkIds = new ArrayList<>(e.getDataEntities().length);
            for (DynamicObject paymentBill : e.getDataEntities()) {
                paymentBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
                pkIds.add(paymentBill.getLong("id"));
            }
            SaveServiceHelper.save(e.getDataEntities());
            OperateOption create = OperateOption.create();
            OperateServiceHelper.execOperate("pay", "cas_paybill", pkIds.toArray(new Object[]{}), create);
            DapBuildVoucherCommonUtil.executeWriteBillDBOperation("cas_paybill", "audit", pkIds, DapBuildVoucherCommonUtil.executeType.INSERTWRITE);
        }
        logger.info("PaymentSaveOp afterExecuteOperationTransaction end");
    }

    /**
     * 保存前相应业务的处理
     *
     * @param payBills - 付款单单据数据包
     */
    private void batchProcess(DynamicObject[] payBills) {
        // Bills not from bei_transdetail_cas, bei_transdetail or bei_intelpay, and any bill loaded
        // from the database, only get the common handling.
        for (DynamicObject payBill : payBills) {
            String sourceBillType = payBill.getString("sourcebilltype");
            if (!("bei_transdetail_cas".equals(sourceBillType)
                    || "bei_transdetail".equals(sourceBillType)
                    || "bei_intelpay".equals(sourceBillType)) || payBill.getDataEntityState().getFromDatabase()) {
                // 非交易明细生成单据
                commonBillHandle(payBill);
                continue;
            }
            DynamicObject payEntry = payBill.getDynamicObjectCollection("entry").get(0);
            String returnDataStr = "";
            Map<String, Object> returnData = null;
            // When several returnDataBy... keys are present, the later check wins:
            // returnDataByOpHandMerge overrides returnDataByOpHand, which overrides
            // returnDataByOpHolding.
            if (!CasHelper.isEmpty(opParam) && opParam.getParams().size() > 0) {
                // 操作参数表中取配置
                Map<String, Object> paramMap = opParam.getParams();
                if (paramMap.containsKey("returnDataByOpHolding")) {
                    returnDataStr = String.valueOf(paramMap.get("returnDataByOpHolding"));
                    // Each value is a JSON string parsed into a map.
                    returnData = (Map<String, Object>)SerializationUtils.fromJsonString(returnDataStr, Map.class);
                }
                if (paramMap.containsKey("returnDataByOpHand")) {
                    returnDataStr = String.valueOf(paramMap.get("returnDataByOpHand"));
                    returnData = (Map<String, Object>)SerializationUtils.fromJsonString(returnDataStr, Map.class);
                }
                if (paramMap.containsKey("returnDataByOpHandMerge")) {
                    returnDataStr = String.valueOf(paramMap.get("returnDataByOpHandMerge"));
                    returnData = (Map<String, Object>)SerializationUtils.fromJsonString(returnDataStr, Map.class);
                    DynamicObjectCollection payEntrys = payBill.getDynamicObjectCollection("entry");
                    // In merge mode with more than one entry, the fund-flow item is set on every
                    // entry here, because setPayValueByRule sets it only on the first entry.
                    if(returnData.containsKey("e_fundflowitem")){
                        String fundflowitemSeri = String.valueOf(returnData.get("e_fundflowitem"));
                        if(!CasHelper.isEmpty(fundflowitemSeri) && payEntrys.size()>1){
                            DynamicObject fundflowitem = SerializeHelper.deserializeDynamicObj("cas_fundflowitem", fundflowitemSeri);
                            for(DynamicObject entry : payEntrys){
                                entry.set("e_fundflowitem", fundflowitem);
                            }
                        }
                    }
                }
            }

            if(null != returnData && returnData.size()>0){
                // 自动确认时设置单据状态
                if (returnData.containsKey("isautoackpay")) {
                    Object isautoackpay = returnData.get("isautoackpay");
                    // isautoackpay true sets billstatus to "D" directly on the bill.
                    if ((Boolean)isautoackpay) {
                        payBill.set("billstatus", "D");
                    }
                }
                // e_paymenttype arrives serialized and is replaced in the map by a
                // cas_paymentbilltype object, the type setPayValueByRule casts to.
                String paymenttypeSeri = String.valueOf(returnData.get("e_paymenttype"));
                if(!CasHelper.isEmpty(paymenttypeSeri)){
                    DynamicObject paymenttype = SerializeHelper.deserializeDynamicObj("cas_paymentbilltype", paymenttypeSeri);
                    returnData.put("e_paymenttype", paymenttype);
                }
                // The fund-flow item is likewise replaced by a deserialized cas_fundflowitem
                // object before the map is applied.
                if(returnData.containsKey("e_fundflowitem")){
                    String fundflowitemSeri = String.valueOf(returnData.get("e_fundflowitem"));
                    if(!CasHelper.isEmpty(fundflowitemSeri)){
                        DynamicObject fundflowitem = SerializeHelper.deserializeDynamicObj("cas_fundflowitem", fundflowitemSeri);
                        returnData.put("e_fundflowitem", fundflowitem);
                    }
                }
                if (!CasHelper.isEmpty(returnData) && returnData.size()>0){
                    logger.info("交易明细下推并保存付款单,手工入账,返回信息"+returnData);
                    setPayValueByRule(returnData, payBill, payEntry);
                }
            }
            // Common handling runs after the match values are applied, so it sees the payee and
            // payment type set above.
            commonBillHandle(payBill);
        }

        //各业务单据公共处理
        if (srcBillMap.size() > 0) {
            // srcBillMap was built in beforeExecuteOperationTransaction from the same bills, so
            // each source group gets write-back and amount setup after the per-bill pass.
            for (Map.Entry<String, List<DynamicObject>> data : srcBillMap.entrySet()) {
                sourceBillHandle(data.getKey(), data.getValue());
            }
        }
    }

    /**
     * 付款单通用处理,主要设置部分主信息付款金额，需要单据已经加载
     * @param payBill
     */
    private void commonBillHandle(DynamicObject payBill){
        // Computes settlement totals and status from the entries, shortens long text fields, and
        // fills payee account form, open org and channel. It then runs the default-field handler
        // and dealMatchInfo. Unlike setValueIfPushAndSave, it does not store the rate or base
        // currency it works out.
        DynamicObjectCollection entryColl = payBill.getDynamicObjectCollection("entry");
        // 汇率
        BigDecimal exchangeRate = payBill.getBigDecimal("exchangerate");
        // 汇率日期
        Date exrateDate = payBill.getDate("exratedate") == null?Calendar.getInstance().getTime():payBill.getDate("exratedate");
        // 本位币
        Long baseCurrencyId = DynamicObjectHelper.getPk(payBill,"basecurrency");
        // 组织
        Long orgId = DynamicObjectHelper.getPk(payBill,"org");
        // 币别
        Long currencyId = DynamicObjectHelper.getPk(payBill,"currency");
        // 本位币为空则根据组织查询
        if (CasHelper.isEmpty(baseCurrencyId)){
            // The org's base currency is looked up when the bill has none. If there is none, the
            // org is not set up and the save stops with an error.
            DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
            if (baseCurrency == null) {
                throw new KDBizException(ResManager.loadKDString("组织未进行初始设置，不能保存单据。",
                        "PaymentSaveImpl_1", "fi-cas-business", new Object[0]));
            }
            baseCurrencyId = baseCurrency.getLong("id");
        }
        // 本位币与交易币别不相同且汇率为空
        if (!baseCurrencyId.equals(currencyId) && CasHelper.isEmpty(exchangeRate)) {
            // A rate is looked up only when the currencies differ and the bill has no rate, using
            // today when exratedate is empty. The table comes from the bill, else from
            // orgTableMap, else id 0. If nothing is found, 1 at scale 10 is used, so 100 in the
            // bill currency counts as 100 in base.
            DynamicObject exrateTable = payBill.getDynamicObject("exratetable");
            if (exrateTable == null) {
                exrateTable = orgTableMap.get(orgId);
            }
            // 如果用户无操作，并且没有兜底数据，则按照自动取汇率处理
            if (CasHelper.isEmpty(exchangeRate)) {
                long exrateTableId = exrateTable == null ? 0L : exrateTable.getLong("id");
                Map<String, Object> exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(currencyId, baseCurrencyId, exrateTableId, exrateDate);
                exchangeRate = BigDecimal.ONE.setScale(10);
                if (exchangeRateByRules != null && exchangeRateByRules.get("exchangeRate") != null) {
                    exchangeRate = (BigDecimal)exchangeRateByRules.get("exchangeRate");
                }
            }
        }
        DynamicObject dynamicObject = payBill.getDynamicObject("basecurrency");
        // Precision 10 is used when the bill has no base currency object.
        int round = 10;
        if(dynamicObject != null) {
            round = payBill.getDynamicObject("basecurrency").getInt("amtprecision");// 精度
        }
        BigDecimal settledamt = BigDecimal.ZERO;// 已结算金额
        BigDecimal settledlocalamt = BigDecimal.ZERO;// 本位币已结算金额
        BigDecimal unsettledamt=BigDecimal.ZERO;// 未结算金额
        BigDecimal unsettledlocalamtAll=BigDecimal.ZERO;// 本位币未结算金额
        String quotation = payBill.getString("payquotation");// 默认付款报价方式
        for (DynamicObject entry : entryColl) {
            BigDecimal e_payableamt = entry.getBigDecimal("e_payableamt");// 应付金额
            BigDecimal e_lockamt = entry.getBigDecimal("e_lockamt");// 已锁定金额
            BigDecimal e_settledamt = entry.getBigDecimal("e_settledamt");// 已结算金额
            DynamicObjectHelper.setValueIfAbsent(entry,"e_unlockAmt", e_payableamt.subtract(e_lockamt));
            DynamicObjectHelper.setValueIfAbsent(entry,"e_unsettledamt", e_payableamt.subtract(e_settledamt));
            logger.info("应付金额：{}，已锁定金额：{}，已结算金额：{}",e_payableamt,e_lockamt, e_settledamt);
            //未结算本位币金额
            BigDecimal unsettledlocalamt=QuotationHelper
                    .callToCurrency(e_payableamt.subtract(e_settledamt),exchangeRate,quotation,round);
            // Each entry's unsettled base amount is payable minus settled, converted with the
            // rate, payquotation and precision. For example, payable 100 and settled 40 give 60 to
            // convert.
            DynamicObjectHelper.setValueIfAbsent(entry,"e_unsettledlocalamt",unsettledlocalamt);
            // Header totals sum all entries: settled amounts as stored, the settled base amounts
            // as stored, unsettled as payable minus settled, and the converted unsettled base
            // amounts.
            settledamt=settledamt.add(entry.getBigDecimal("e_settledamt"));
            settledlocalamt=settledlocalamt.add(entry.getBigDecimal("e_settledlocalamt"));
            unsettledamt=unsettledamt.add(e_payableamt.subtract(e_settledamt));
            unsettledlocalamtAll=unsettledlocalamtAll.add(unsettledlocalamt);
        }
        payBill.set("settleamount", settledamt);// 结算金额
        payBill.set("settleamountbase",settledlocalamt);//结算本位币金额
        payBill.set("unsettleamount",unsettledamt);// 未结算金额
        payBill.set("unsettleamountbase",unsettledlocalamtAll);//未结算本位币金额
        // Settled above 0 with unsettled 0 gives settled, both above 0 gives partsettle, and
        // settled 0 with unsettled above 0 gives unsettle. Any other case, such as both 0, leaves
        // settlestatus as it was.
        if(settledamt.compareTo(BigDecimal.ZERO)>0&&unsettledamt.compareTo(BigDecimal.ZERO)==0){
            payBill.set("settlestatus", "settled");// 已结算
        }
        if(settledamt.compareTo(BigDecimal.ZERO)>0&&unsettledamt.compareTo(BigDecimal.ZERO)>0){
            payBill.set("settlestatus", "partsettle");// 部分结算
        }
        if(settledamt.compareTo(BigDecimal.ZERO)==0&&unsettledamt.compareTo(BigDecimal.ZERO)>0){
            payBill.set("settlestatus", "unsettle");// 未结算
        }
        String sourcebillnumber = payBill.getString("sourcebillnumber");
        // A source bill number over 255 characters is cut to 252 characters plus "...". For
        // example, a 300-character value is stored as 255 characters.
        if(StringUtils.isNotEmpty(sourcebillnumber) && sourcebillnumber.length() > 255) {
            sourcebillnumber = sourcebillnumber.substring(0,252) + "...";
            payBill.set("sourcebillnumber", sourcebillnumber);
        }
        String settleNumber = payBill.getString("settletnumber");
        // settletnumber is limited to 2000 through StringHelper.subString.
        payBill.set("settletnumber", StringHelper.subString(settleNumber,2000));
        // 单据类型非现金付款时，处理收款人方账号字段
        DynamicObject billtype = payBill.getDynamicObject("billtype");
        // Payee account handling applies to every bill type except cash payment.
        if (billtype != null && !BillTypeConstants.PAYBILL_CASH.equals(billtype.getPkValue())) {
            String payeebanknum = payBill.getString("payeebanknum");
            String payeeacctbank = payBill.getString("payeeacctbank");
            // 收款方账户为空时，按收款方银行账号查找账户
            if ((CasHelper.isEmpty(payeeacctbank) || "0".equals(payeeacctbank))
                    && CasHelper.isNotEmpty(payeebanknum)) {
                // An empty or "0" payee account with a bank number is looked up by org, number,
                // payee and payee type. A match sets the account and the bd_accountbanks form.
                DynamicObject account  = AccountBankHelper.getAccountByNumber(payBill.getDynamicObject("org"),
                        payeebanknum, payBill.getLong("payee"),
                        payBill.getString("payeeType"));
                if (account != null) {
                    payBill.set("payeeacctbank",account.getPkValue());
                    payBill.set("payeeaccformid","bd_accountbanks");
                }
            }
            // If the account form is still empty, it becomes bd_accountbanks when the number
            // matches an account and the payee is the paying org, either by id or by payeename
            // equal to the org's localized name.
            if(CasHelper.isEmpty(payBill.getString("payeeaccformid"))
                    && CasHelper.isNotEmpty(payeebanknum)){
                if (payBill.getDynamicObject("org").getPkValue().equals(payBill.getLong("payee"))){
                    DynamicObject account  = AccountBankHelper.getAccountByNumber(payeebanknum);
                    if (account != null){
                        payBill.set("payeeaccformid","bd_accountbanks");
                    }
                }
                ILocaleString localeString = payBill.getDynamicObject("org").getLocaleString("name");
                if(CasHelper.isNotEmpty(localeString)){
                    String localeValue = localeString.getLocaleValue();
                    if(CasHelper.isNotEmpty(localeValue) && localeValue.equals(payBill.getString("payeename"))){
                        DynamicObject account  = AccountBankHelper.getAccountByNumber(payeebanknum);
                        if (account != null){
                            payBill.set("payeeaccformid","bd_accountbanks");
                        }
                    }
                }
            }
        }
        DynamicObject accountBank = payBill.getDynamicObject("payeracctbank");
        DynamicObject accountCash = payBill.getDynamicObject("payeracctcash");
        // The opening-bank org comes from the payer bank account first, else from the payer cash
        // account.
        if(accountBank != null){
            DynamicObjectHelper.setValueIfAbsent(payBill, "openorg",accountBank.get("openorg"));
        }else if(accountCash != null){
            DynamicObjectHelper.setValueIfAbsent(payBill, "openorg",accountCash.get("openorg"));
        }
        // 单据渠道
        boolean isSame = Long.compare(BillTypeConstants.PAYBILL_SYN, payBill.getLong("billtype.id")) == 0;
        // Bills whose type id equals PAYBILL_SYN get channel SYN.
        if(isSame){
            payBill.set("entrance", "SYN");
        }
        // 调用统一处理方法，填充默认字段
        new BillPropertyValueHandle(payBill);
        // 处理匹配信息
        dealMatchInfo(payBill);
    }
    /**
     * 来源单据相应业务的处理
     *
     * @param sourceBillType - 来源单据类型
     * @param bills - 付款单单据数据包
     */
    private void sourceBillHandle(String sourceBillType, List<DynamicObject> bills) {
        // An empty group does nothing.
        if (EmptyUtil.isEmpty(bills)) {
            return;
        }
        // ar_finarbill restores lock amounts; writeBackSourceBill queues nothing for it.
        // cas_payapplybill, cas_transferapply and lc_arrival are written back, and ap_finapbill
        // locks entry amounts. fr_glreim_paybill is left to afterExecuteOperationTransaction. Any
        // other type is split: bills for which isLCSettlement is true are written back to the
        // arrival, and the rest are locked and batch-written.
        switch (sourceBillType) {
            case "ar_finarbill": // 退款申请，应收单
                // 退款恢复应收锁定金额处理
                lockEntryAmtForArBill(bills);
                writeBackSourceBill(sourceBillType, bills);
                break;
            case "cas_payapplybill":
            case "cas_transferapply":
            case "lc_arrival":
                // 回写来源单据
                writeBackSourceBill(sourceBillType, bills);
                break;
            case "ap_finapbill": // 应付单
                PayBillHepler.lockEntryAmtForApBill(bills);
                break;
            case "fr_glreim_paybill":
                break;
            default:
                //L/C结算处理
                List<DynamicObject> lcPayBills = new ArrayList<DynamicObject>(16);
                for(DynamicObject bill : bills) {
                  if (PayBillHepler.isLCSettlement(bill)) {
                      lcPayBills.add(bill);
                  }
                }
                if(lcPayBills.size() > 0) {
                    PayBillHepler.payApplyBillWriteBackArrival(lcPayBills, WriteBackOperateEnum.SAVE, PaymentSaveOrSubmitWriteBackConsumer.class);
                }
                //其余单据锁定金额并回写
                List<DynamicObject> otherBills = new ArrayList<DynamicObject>(bills);
                // Removing those bills leaves the rest of the group for locking and batch
                // write-back.
                otherBills.removeAll(lcPayBills);
                if(otherBills.size() > 0) {
                    PayBillHepler.lockEntryAmt(sourceBillType, otherBills);
                    WriteBackServiceImpl.getInstance().batchWrite(otherBills,WriteBackOperateEnum.SAVE, PaymentSaveOrSubmitWriteBackConsumer.class);//回写处理
                }
                break;
        }
        // Amount and rate setup runs for every source type, after that type's write-back step.
        for (DynamicObject bill : bills) {
            setValueIfPushAndSave(bill);// 推付款单并保存赋值处理
        }
    }

    /**
     * 退款恢复应收锁定金额
     * @param bills
     */
    private void lockEntryAmtForArBill(List<DynamicObject> bills) {
        // For each entry of the bill, lock becomes the payable amount and unlock becomes 0. For
        // example, payable 500 gives lock 500 and unlock 0.
        for (DynamicObject info : bills) {
            DynamicObjectCollection entryColl = info.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryColl) {
                entry.set("e_lockAmt", entry.getBigDecimal("e_payableAmt"));
                entry.set("e_unlockAmt", BigDecimal.ZERO);
            }
        }
    }

    /**
     * 保存时回写来源单据
     *
     * @param sourceBillType - 来源单据类型 @param bills - 单据数据包
     */
    private void writeBackSourceBill(String sourceBillType,List<DynamicObject> bills) {
        // cas_payapplybill bills get one realtime task each, carrying the bill, the optional
        // backReason and four schedule values from the option. Those values are read only when
        // isPayScheBack is present and stay empty strings otherwise.
        if ("cas_payapplybill".equals(sourceBillType)) {
            //付款申请单
            OperateOption operateOption = this.getOption();
            String isPayScheBack = "";
            String payScheRelease = "";
            String payScheOPType = "";
            String backReason = null;
            String delPayApplyBillIds = "";
            if(operateOption!=null&&operateOption.containsVariable("isPayScheBack")) {
                isPayScheBack = operateOption.getVariableValue("isPayScheBack");
                payScheRelease = operateOption.getVariableValue("payScheRelease");
                payScheOPType = operateOption.getVariableValue("payScheOPType");
                delPayApplyBillIds = operateOption.getVariableValue("delPayApplyBillIds");
                if(operateOption.containsVariable("backReason")) {
                    backReason = operateOption.getVariableValue("backReason");
                }
            }
            //付款申请单
            List<WriteBackTaskInfo> taskInfos = new ArrayList<WriteBackTaskInfo>(bills.size());
            for(DynamicObject bill : bills) {
                WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                // The cast requires the primary key to be a Long.
                taskInfo.setBillId((Long)bill.getPkValue());
                taskInfo.setDataEntity(bill.getDataEntityType().getName());
                taskInfo.setSourceEntity(bill.getString("sourcebilltype"));
                Map<String,Object> param = new HashMap<String,Object>();
                param.put("info", bill);
                if (backReason!=null){
                    param.put("backReason", backReason);
                }
                taskInfo.setParam(param);
                taskInfo.setIsPayScheBack(isPayScheBack);
                taskInfo.setPayScheRelease(payScheRelease);
                taskInfo.setPayScheOPType(payScheOPType);
                taskInfo.setDelPayApplyBillIds(delPayApplyBillIds);
                taskInfos.add(taskInfo);
            }
            // All tasks are added in one batch call, and the arrival write-back then runs for the
            // same bills.
            WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, WriteBackOperateEnum.SAVE,PaymentSaveOrSubmitWriteBackConsumer.class);

             // 回填到港清关
            PayBillHepler.payApplyBillWriteBackArrival(bills, WriteBackOperateEnum.SAVE,
                PaymentSaveOrSubmitWriteBackConsumer.class);

        } else if(!"ar_finarbill".equals(sourceBillType)) {
            // Types other than ar_finarbill get one realtime task per bill, with the bill under
            // info. For ar_finarbill nothing is queued here.
            for(DynamicObject info : bills){
                Map<String,Object> param = new HashMap<String,Object>(1);
                param.put("info", info);
                WriteBackTaskHelper.addRealtimeTask(info,sourceBillType, WriteBackOperateEnum.SAVE,PaymentSaveOrSubmitWriteBackConsumer.class,param);
            }
        }
    }

    /**
     * 处理匹配信息
     * @param paymentBill
     */
    private void dealMatchInfo(DynamicObject paymentBill){
        // Sets relateotherflow, clears the payee account for OTHER payees, and resets the
        // receive-side match amounts. It then sets the pay-side amounts and flag by source type
        // and recomputes everything through AutoMatchHelper.
        String payeeType = paymentBill.getString("payeetype");
        Long payerId = paymentBill.getDynamicObject("org").getLong("id");
        Long payeeId = paymentBill.getLong("payee");
        long orgId = CasHelper.isEmpty(paymentBill.getDynamicObject("org"))
                ? 0
                : paymentBill.getDynamicObject("org").getLong("id");

        // 如果收款单位和付款组织一致，且收款人类型为组织，则按组织参数cs1047设置关联往来流水
        if ("bos_org".equals(payeeType) && payeeId.compareTo(payerId) == 0) {
            // relateotherflow follows org parameter cs1047 only when the payee type is bos_org and
            // the payee is the paying org; a missing parameter counts as false. In every other
            // case it is false.
            boolean cs1047 = orgCS1047Map.get(String.valueOf(orgId)) == null ? false :(boolean)orgCS1047Map.get(String.valueOf(orgId));
            paymentBill.set("relateotherflow", cs1047);
        } else {
            paymentBill.set("relateotherflow", false);
        }
        if(AsstActTypeEnum.OTHER.getValue().equals(payeeType)){
            // 清理收款方账号
            paymentBill.set("payeeacctbank",null);
        }
        // 将收付匹配信息重置为新建的值
        BigDecimal matchAmtRec =  paymentBill.getBigDecimal("matchamountrec");
        // When nothing is matched on the receive side, unmatchamountrec is reset to dpamt.
        if (BigDecimal.ZERO.compareTo(matchAmtRec) == 0){
            paymentBill.set("matchamountrec",BigDecimal.ZERO);
            paymentBill.set("unmatchamountrec",paymentBill.getBigDecimal("dpamt"));
        }
        // 重新计算金额的匹配状态
        String sourceBillType = paymentBill.getString("sourcebilltype");
        // Bills from bei_intelpay or cas_claimcenterbill are fully matched on the pay side; for
        // example, totalpayamt 1000 gives matched 1000 and unmatched 0. The flag becomes 1 without
        // relateotherflow, or 2 with it while unmatchamountrec is above 0; otherwise it is
        // unchanged.
        if ("bei_intelpay".equals(sourceBillType)
                ||"cas_claimcenterbill".equals(sourceBillType)) {
            // 来源单据为流水的，需要设定付款金额已匹配
            paymentBill.set("matchamountpay",paymentBill.getBigDecimal("totalpayamt"));
            paymentBill.set("unmatchamountpay",BigDecimal.ZERO);
            BigDecimal unMatchAmountRec = paymentBill.getBigDecimal("unmatchamountrec");
            // 关联往来未勾选则直接全匹配，否则收款未匹配金额大于零时为部分匹配
            if(!paymentBill.getBoolean("relateotherflow")){
                paymentBill.set("matchflag","1");
            }else if(BigDecimal.ZERO.compareTo(unMatchAmountRec) < 0){
                paymentBill.set("matchflag","2");
            }
        } else if(StringUtils.isEmpty(paymentBill.getString("matchflag"))
                || AutoMatchFlagEnum.NONE.getValue().equals(paymentBill.getString("matchflag"))){
            // 非流水付款单，未匹配标识为0的处理
            paymentBill.set("matchamountpay",BigDecimal.ZERO);
            // Other bills whose flag is empty or NONE restart as unmatched, with matched 0 and
            // unmatched equal to totalpayamt. Bills already marked otherwise keep their amounts.
            paymentBill.set("unmatchamountpay",paymentBill.getBigDecimal("totalpayamt"));
            // 匹配标志改为待匹配
            paymentBill.set("matchflag",AutoMatchFlagEnum.NONE.getValue());
        }
        // 调用统一处理方法，处理未匹配与已匹配金额计算
        Map<String, Object> tMatchResult = AutoMatchHelper.getMatchAmount(BigDecimal.ZERO,
                paymentBill.getBigDecimal("matchamountpay")
                ,paymentBill.getBigDecimal("unmatchamountpay"),
                paymentBill.getBoolean("relateotherflow"),
                paymentBill.getBigDecimal("matchamountrec")
                ,paymentBill.getBigDecimal("unmatchamountrec"));
        // The helper result overwrites the pay-side amounts, flag and message, so the values set
        // above only serve as its inputs.
        AutoMatchHelper.initMatchAmount(paymentBill, tMatchResult
                ,"matchamountpay", "unmatchamountpay","matchflag","matchflagmsg");
    }



    /**
     * 设置付款单本位币、汇率及明细金额，并汇总表头金额
     * @param paymentBill
     */
    private void setValueIfPushAndSave(DynamicObject paymentBill) {
        // Stores the base currency and, when the currencies differ and the rate is empty, the
        // looked-up rate and table. It then fills missing entry base, discount and actual amounts
        // and sets header actpayamt and localamt to the entry totals.
        Long orgId = DynamicObjectHelper.getPk(paymentBill, "org");
        // 本位币
        Long baseCurrencyId = DynamicObjectHelper.getPk(paymentBill,"basecurrency");
        if (CasHelper.isEmpty(baseCurrencyId)){
            DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
            if (baseCurrency == null) {
                throw new KDBizException(ResManager.loadKDString("组织未进行初始设置，不能保存单据。",
                        "PaymentSaveImpl_1", "fi-cas-business", new Object[0]));
            }
            // 设置本位币
            paymentBill.set("basecurrency", baseCurrency);
            baseCurrencyId = baseCurrency.getLong("id");
        }

        // 币别
        Long currencyId = DynamicObjectHelper.getPk(paymentBill,"currency");
        // 汇率
        BigDecimal exchangeRate = paymentBill.getBigDecimal("exchangerate");
        // 汇率日期
        Date exrateDate = paymentBill.getDate("exratedate") == null?Calendar.getInstance().getTime():paymentBill.getDate("exratedate");

        // 本位币与交易币别不相同且汇率为空
        if (!baseCurrencyId.equals(currencyId) && CasHelper.isEmpty(exchangeRate)) {
            DynamicObject exrateTable = paymentBill.getDynamicObject("exratetable");
            if (exrateTable == null) {
                exrateTable = orgTableMap.get(orgId);
                // Unlike commonBillHandle, the table taken from orgTableMap is stored on the bill.
                paymentBill.set("exratetable", exrateTable);
            }
            // 如果用户无操作，并且没有兜底数据，则按照自动取汇率处理
            if (CasHelper.isEmpty(exchangeRate)) {
                long exrateTableId = exrateTable == null ? 0L : exrateTable.getLong("id");
                Map<String, Object> exchangeRateByRules = BaseDataServiceHelper
                        .getExchangeRateMap(currencyId, baseCurrencyId, exrateTableId, exrateDate);
                // Defaults to 1 at scale 10 when the lookup returns nothing; that value is then
                // written to the bill.
                exchangeRate = BigDecimal.ONE.setScale(10);
                if (exchangeRateByRules != null && exchangeRateByRules.get("exchangeRate") != null) {
                    exchangeRate = (BigDecimal)exchangeRateByRules.get("exchangeRate");
                }
            }

            DynamicObjectHelper.setValue(paymentBill, "exchangerate", exchangeRate);
        }
        DynamicObjectCollection entry = paymentBill.getDynamicObjectCollection("entry");
        //默认付款报价方式
        String quotation = paymentBill.getString("payquotation");
        // 本身与本位币金额
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal sumLocalAmt = BigDecimal.ZERO;

        // 判断是否需要加上已有分录的金额和本位币信息，处理单据保存时，分页插入分录的情况
        if (getOption().containsVariable(BOS_SAVE_APPEND_ENTRY_ROWS) && "true".equals(getOption().getVariableValue(BOS_SAVE_APPEND_ENTRY_ROWS)) && EmptyUtil.isNoEmpty(paymentBill.getLong("id"))) {

            DataSet queryDataSet = DB.queryDataSet("queryamount", DBRouteConst.cas, queryDateSql, new Object[]{ paymentBill.getLong("id") });
            Iterator<Row> iterator = queryDataSet.iterator();
            while(iterator.hasNext()){
                Row row = iterator.next();
                // The query sums without grouping, so it returns one row. Null sums, as for a bill
                // with no stored entries, count as 0.
                sumAmt = row.getBigDecimal("amount") == null? BigDecimal.ZERO : row.getBigDecimal("amount") ;
                sumLocalAmt = row.getBigDecimal("locamount") == null? BigDecimal.ZERO : row.getBigDecimal("locamount");
            }
        }

        DynamicObject baseCurrency = paymentBill.getDynamicObject("basecurrency");
        // Precision 10 is used when the base currency is missing.
        int amtprecision = baseCurrency != null ? baseCurrency.getInt("amtprecision") : 10;
        for (DynamicObject rowInfo : entry) {
            BigDecimal payLocalAmount = rowInfo.getBigDecimal("e_payablelocamt");
            // The payable base amount is filled only when empty, by converting the payable amount
            // with the rate, payquotation and precision.
            BigDecimal payAmount = rowInfo.getBigDecimal("e_payableamt");
            // 应付金额不为空，本位币金额为空，则设置本位币金额
            if(payAmount != null && CasHelper.isEmpty(payLocalAmount)){
                // 明细应付本位币金额 = 应付金额按汇率和报价方式折算
                BigDecimal payAblelocAmt  = QuotationHelper.callToCurrency(payAmount,exchangeRate,quotation,amtprecision);
                rowInfo.set("e_payablelocamt",payAblelocAmt);
            }
            // The discount base amount is the plain product of discount and rate, without the
            // quotation and precision used for the other amounts.
            BigDecimal discountLocalAmt = rowInfo.getBigDecimal("e_discountlocamt");
            BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
            // 折扣金额不为空，本位币金额为空，则设置折扣本位币金额
            if (discountAmt != null && CasHelper.isEmpty(discountLocalAmt)) {
                // 如果没有设置本位币金额，则设置本位币金额等于原币金额乘汇率，可能导致四舍五入的问题
                rowInfo.set("e_discountlocamt", discountAmt.multiply(exchangeRate));
            }
            // 明细的实付金额
            BigDecimal actAmount = rowInfo.getBigDecimal("e_actamt");
            // An empty actual amount becomes payable minus discount, for example 100 − 5 = 95. It
            // is filled only when both of those are present.
            if (payAmount != null && discountAmt != null && CasHelper.isEmpty(actAmount)){
                BigDecimal actAmt = payAmount.subtract(discountAmt);
                // 实付金额 = 应付金额 - 折扣金额
                rowInfo.set("e_actamt",actAmt);
            }
            // 明细的本位币金额
            BigDecimal actLocalAmount = rowInfo.getBigDecimal("e_localamt");
            // Read again so that a value just computed above is summed.
            actAmount = rowInfo.getBigDecimal("e_actamt");
            sumAmt = sumAmt.add(actAmount);
            // An empty base amount is converted from the actual amount. Any base amount still
            // empty after that counts as 0 in the header total.
            if (CasHelper.isEmpty(actLocalAmount)){
                // 实付本位币金额 = 实付金额按汇率和报价方式折算
                BigDecimal actLocalAmt = QuotationHelper.callToCurrency(actAmount,exchangeRate,quotation,amtprecision);
                rowInfo.set("e_localamt", actLocalAmt);
            }
            BigDecimal localAmount = rowInfo.getBigDecimal("e_localamt");
            localAmount = CasHelper.isEmpty(localAmount) ? BigDecimal.ZERO : localAmount;
            sumLocalAmt = sumLocalAmt.add(localAmount);
        }
        // 表头金额和本位币金额取明细合计值
        paymentBill.set("actpayamt", sumAmt);
        paymentBill.set("localamt",sumLocalAmt);
    }

    /**
     * 来源单据扩展字段赋值转换处理
     * @param returnPay
     * @param payBill
     */
    private void fillExtFieldValues(Map<String, Object> returnPay, DynamicObject payBill) {
        // handleBill names the kind of bill the return data came from, and only configurations
        // whose billtype occurs in it are applied.
        String handleBillType = (String) returnPay.get("handleBill");
        //查询单据类型关联的扩展字段
        DynamicObjectCollection billConFieldConfigs = QueryServiceHelper
            .query("cas_billconvertfieldcfg", "billtype, datatype, extendname, tarfieldname", null);
        // Reads every row of cas_billconvertfieldcfg without a filter and keeps those whose
        // billtype is a substring of handleBill. With an empty handleBill none match.
        billConFieldConfigs.stream()
            .filter(billConFieldConfig -> {
                // 单据类型筛选
                String billtype = billConFieldConfig.getString("billtype");
                if ("recvbill".equals(billtype)) {
                    // recvbill is turned into recbill by dropping the v, so it matches a
                    // handleBill containing recbill.
                    billtype = billtype.replace("v", "");
                }
                return EmptyUtil.isNoEmpty(handleBillType) && handleBillType.contains(billtype);})
            .forEach(billConFieldConfig -> {
                // 扩展字段名称
                String extendName = billConFieldConfig.getString("extendname");
                String tarfieldname = billConFieldConfig.getString("tarfieldname");
                int dataType = billConFieldConfig.getInt("datatype");
                // A value is set only when the bill has the target property, the map holds a
                // non-empty value under extendname, and the datatype ordinal maps to a type. The
                // value is converted to that type first.
                if (payBill.containsProperty(tarfieldname) && EmptyUtil.isNoEmpty(returnPay.get(extendName)) && DataTypeEnum.getDataTypeByOrdinal(dataType) != null) {
                    Object value = returnPay.get(extendName);
                    payBill.set(tarfieldname, DataType.convertValue(DataTypeEnum.getDataTypeByOrdinal(dataType), value));
                }
            });
    }

    /**
     * 处理回单识别相关参数
     */
    private void batchProcessReceipt(DynamicObject[] paymentBills, List<String> detailIds, String ruleWay) {
        // detailIds are strings converted to Long for the in filter. If one id appears twice, the
        // map keeps the first flag.
        DynamicObjectCollection transDetailList = QueryServiceHelper.query("bei_transdetail_cas", "id,ismatchereceipt", new QFilter[]{new QFilter("id", "in", detailIds.stream().map(Long::valueOf).toArray())});
        Map<Long, Boolean> idAndResMap = transDetailList.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getBoolean("ismatchereceipt"), (o1, o2) -> o1, HashMap::new));
        // When no detail rows are found, no bill is changed.
        if (CollectionUtils.isEmpty(idAndResMap)) {
            return;
        }
        for (DynamicObject info : paymentBills) {
            String sourceBillType = info.getString("sourcebilltype");
            boolean isFromDb = info.getDataEntityState().getFromDatabase();
            if (!isFromDb && "bei_intelpay".equals(sourceBillType)) {
                List<Long> sourceBillIdList = new ArrayList(10);
                // In hand-merge mode every entry's source id is checked; otherwise only the header
                // sourcebillid is checked.
                if (ReceredWayEnum.HANDMERGE.getValue().equals(ruleWay)) {
                    info.getDynamicObjectCollection("entry").forEach((e) -> {
                        sourceBillIdList.add(e.getLong("e_sourcebillid"));
                    });
                } else {
                    sourceBillIdList.add(info.getLong("sourcebillid"));
                }

                for (Long detailId : sourceBillIdList) {
                    // Ids missing from the map count as false. The first detail with
                    // ismatchereceipt true sets isgetreceipt and ends the check.
                    if (EmptyUtil.isNoEmpty(detailId) && idAndResMap.getOrDefault(detailId, false)) {
                        //只要有一个为true那整个字段就为true
                        info.set("isgetreceipt", true);
                        break;
                    }
                }
            }
        }
    }

}
