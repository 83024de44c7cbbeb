/*
 * Checks a batch of payment bills before their payment is cancelled, adding an error message to
 * each bill that fails and marking the whole validation result unsuccessful. validate first loads
 * in bulk what the per-bill checks need: current status from the database, source bills,
 * downstream receipt, payable and draft trade bills found through BOTP tracking, and an org system
 * parameter. It then runs each bill through a fixed order of checks, many of which stop at the
 * first failure with continue, and finally asks the journal service adapter to check cancelling
 * the journal bookings for the whole batch. The three source-to-target id maps are built inside
 * validate and exposed by getters, so they are null until validate has run.
 */
package kd.fi.cas.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.writeback.WriteBackValidateHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.TmcAppCache;
import kd.fi.cas.helper.VoucherBookHelper;
import kd.fi.cas.pojo.BotpBackValue;
import kd.fi.cas.util.EmptyUtil;

/**
 * Validator for cancelling payment; the adapter given to the constructor is used only at the end
 * of validate for the journal booking check.
 */
public class PaymentCancelPayNewValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(PaymentCancelPayNewValidator.class);

    private JournalServiceAdapter journalServiceAdapter;

    public PaymentCancelPayNewValidator(JournalServiceAdapter journalServiceAdapter) {
        this.journalServiceAdapter = journalServiceAdapter;
    }

    /**
     * Payment bill id to ids of downstream cdm_payablebill bills, taken from the BOTP destination
     * lookup in validate.
     */
    private Map<Long, Set<Long>> payCdmPayMap;
    /**
     * Payment bill id to ids of downstream cdm_drafttradebill bills, built the same way as
     * payCdmPayMap.
     */
    private Map<Long, Set<Long>> payCdmTranMap;
    /**
     * Payment bill id to ids of cas_recbill bills whose sourcebilltype and sourcebillid point back
     * to it.
     */
    private Map<Long, Set<Long>> payRecMap;

    public Map<Long, Set<Long>> getPayCdmPayMap() {
        return payCdmPayMap;
    }

    public Map<Long, Set<Long>> getPayCdmTranMap() {
        return payCdmTranMap;
    }

    public Map<Long, Set<Long>> getPayRecMap() {
        return payRecMap;
    }

    /**
     * Settlement type values for which the bill's draft entries are checked for hand-registered
     * payable drafts that already have a payoff trade.
     */
    public static final List<String> draftTypeList = Arrays.asList("2", "5", "6", "1");
    /**
     * Operation variables; set at the start of validate and read by isFromCdm, so isFromCdm must
     * not run before validate.
     */
    private Map<String, String> paramMap;

    @Override
    public void validate() {
        // Must be assigned before isFromCdm is called further down, since that method reads
        // paramMap.
        paramMap = getOption().getVariables();
        List<DynamicObject> payBills = Arrays.stream(dataEntities)
                .map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // Bill ids as an array, the form the BOTP tracking helpers take.
        Long[] ids = payBills.parallelStream().map(d -> d.getLong("id")).toArray(Long[]::new);
        Set<Long> orgIds = new HashSet<>();
        Set<Long> sourceIds = new HashSet<>();
        payBills.forEach(d -> {
            // Org ids feed the cs116 parameter lookup; each bill is expected to have an org set.
            if (EmptyUtil.isNoEmpty(d.getDynamicObject("org").getLong("id"))) {
                orgIds.add(d.getDynamicObject("org").getLong("id"));
            }
            // Only bills that have an applyorg and were generated from another payment bill add a
            // source id; those ids drive the source voucher check and the AR bill lookup.
            if (EmptyUtil.isNoEmpty(d.getDynamicObject("applyorg"))
                    && "cas_paybill".equals(d.getString("sourcebilltype"))) {
                sourceIds.add(d.getLong("sourcebillid"));
            }
        });
        // Result is keyed by org id as a string, which is why it is read later with
        // String.valueOf(orgId).
        Map<String, Object> orgSysMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds),
                "cs116");
        Map<Long, DynamicObject> srcPayBillMap = queryBillInfoFromDb(sourceIds, "cas_paybill", "isvoucher");
        // AR bills pushed from the same source ids, keyed by their sourcebillid; when several
        // match one source, the first one read is kept.
        Map<Long, DynamicObject> srcArBillMap = queryPushedBills(sourceIds, "ar_finarbill", "org.name");
        // 从数据库重新获取单据信息
        Set<Long> dbIds = Arrays.stream(ids).collect(Collectors.toSet());
        // Status is re-read from the database so the status check uses the stored value rather
        // than the one in the operation's data package.
        Map<Long, DynamicObject> dbPayBillMap = queryBillInfoFromDb(dbIds,"cas_paybill","isvoucher");
        // 付款单的下游单据，过滤掉票据分配单生成的下游单据
        Map<String, HashSet<Long>> targetBillMap = BFTrackerServiceHelper.findTargetBills("cas_paybill", ids);
        // Removes, in place, target ids that are also reached through draft allocation bills made
        // from these payments, so those bills are neither loaded nor checked below.
        filterTargetBill(targetBillMap, dbIds);
        // The BOTP destination list feeds the two cdm id maps; a target listed there may be
        // missing from the loaded bill maps after filtering, which the checks tolerate by skipping
        // null bills.
        List<BotpBackValue> botpValues = CasBotpHelper.getDestBillBySrcBill("cas_paybill", ids);
        // Receipt bills are matched by the source fields on the receipt bill, not through the BOTP
        // tracker.
        payRecMap = CasBotpHelper.getTargetBySourceBillIdMap("cas_paybill", "cas_recbill",
                Arrays.stream(ids).collect(Collectors.toSet()), "sourcebilltype", "sourcebillid");
        payCdmPayMap = convert2Map(botpValues, "cdm_payablebill");
        payCdmTranMap = convert2Map(botpValues, "cdm_drafttradebill");
        Set<Long> recIds = new HashSet<>();
        Set<Long> cdmPayIds = new HashSet<>();
        Set<Long> cdmTransIds = new HashSet<>();
        // Sorts the filtered target ids into three sets by entity key; targets of any other entity
        // are not loaded.
        for (Map.Entry<String, HashSet<Long>> entry : targetBillMap.entrySet()) {
            String entryKey = entry.getKey();
            HashSet<Long> targetIds = entry.getValue();
            if ("cas_recbill".equals(entryKey)) {
                recIds.addAll(targetIds);
                continue;
            }
            if ("cdm_payablebill".equals(entryKey)) {
                cdmPayIds.addAll(targetIds);
                continue;
            }
            if ("cdm_drafttradebill".equals(entryKey)) {
                cdmTransIds.addAll(targetIds);
            }
        }
        // Each load adds only the extra fields its later check reads: source for payable bills,
        // source and sourcebillid for draft trade bills.
        Map<Long, DynamicObject> recBillMap = queryBillInfoFromDb(recIds, "cas_recbill", null);
        Map<Long, DynamicObject> cdmPayBillMap = queryBillInfoFromDb(cdmPayIds, "cdm_payablebill", "source");
        Map<Long, DynamicObject> cdmDraftBillMap = queryBillInfoFromDb(cdmTransIds, "cdm_drafttradebill",
                "source,sourcebillid");
        // 是否银企回退 是否来自资金调度 是否现金管理应用
        boolean isForBE = !EmptyUtil.isEmpty(paramMap.get("isBitBack")) && Boolean.parseBoolean(paramMap.get("isBitBack"));
        boolean isByfca = !EmptyUtil.isEmpty(paramMap.get("byfca")) && Boolean.parseBoolean(paramMap.get("byfca"));
        boolean isCasApp = "cas".equals(paramMap.get("app"));
        // Cache holding a per-bill marker keyed by bill id, read in the commit-to-bank check.
        IAppCache iAppCache = TmcAppCache.get("cas", "cancelpay", "valid");
        // When true, the downstream payable, draft trade and receipt status checks further down
        // are skipped.
        boolean isFromCdm = isFromCdm();
        PaymentErrorCode errorCode = new PaymentErrorCode();

        // Lets errors returned per bill id by the journal adapter be attached to the right data
        // entity after the loop.
        Map<Long, ExtendedDataEntity> idExtendedDataEntity = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            long id = info.getLong("id");
            idExtendedDataEntity.put(id, dataEntity);
            Long sourceId = info.getLong("sourcebillid");
            Long orgId = info.getDynamicObject("org").getLong("id");
            // 非银企回退业务
            if (!isForBE) {
                // 单据状态
                if (!BillStatusEnum.PAY.getValue().equals(dbPayBillMap.get(id).getString("billstatus"))) {
                    KDBizException e = new KDBizException(errorCode.STATUS_CANNOT_CANCELPAY());
                    exceptionProcess(dataEntity, e, ErrorLevel.Error);
                    continue;
                }
                // 已提交银企支付
                boolean iscommitbe = info.getBoolean("iscommitbe");
                String tmcBitBackFlag = iAppCache.get(String.valueOf(id), String.class);
                // A bill already committed to bank payment is blocked unless the cache marks it
                // with bei_bankpaybill or paymentIdentify returns false for it.
                if (iscommitbe && !"bei_bankpaybill".equals(tmcBitBackFlag)
                        && PaymentBillPluginHelper.paymentIdentify(info)) {
                    KDBizException e = new KDBizException(errorCode.COMMITBE_CANNOT_CANCELPAY());
                    exceptionProcess(dataEntity, e, ErrorLevel.Error);
                    continue;
                }
            }
            // 是否已经生成凭证
            if (EmptyUtil.isNoEmpty(sourceId)) {
                // A source bill that is absent from the loaded map counts as having no voucher.
                boolean isvoucher = !EmptyUtil.isEmpty(srcPayBillMap.get(sourceId))
                        && srcPayBillMap.get(sourceId).getBoolean("isvoucher");
                if (isvoucher) {
                    KDBizException e = new KDBizException(errorCode.VRRCBILL_CANNOT_CANCELPAY());
                    exceptionProcess(dataEntity, e, ErrorLevel.Error);
                    continue;
                }
            }
            DynamicObject settletype = info.getDynamicObject("settletype");
            // 付款单->收款单
            Set<Long> rbIds = payRecMap.get(id);
            // 是否结算承付
            if (!DraftHelper.isSettlePromise(settletype) && EmptyUtil.isNoEmpty(rbIds)) {
                for (Long recBillId : rbIds) {
                    DynamicObject recBill = recBillMap.get(recBillId);
                    if (EmptyUtil.isNoEmpty(recBill)
                            && BillStatusEnum.PAY.getValue().equals(recBill.getString("billstatus"))) {
                        KDBizException e = new KDBizException(errorCode.DESTBILL_CANNOT_CANCELPAY());
                        exceptionProcess(dataEntity, e, ErrorLevel.Error);
                    }
                }
            }
            Set<Long> cpIds = payCdmPayMap.get(id);
            Set<Long> ctIds = payCdmTranMap.get(id);
            // 下游应付票据、票据交易单已不是暂存状态，不能取消付款
            if (!isFromCdm) {
                if (EmptyUtil.isNoEmpty(cpIds)) {
                    for (Long cdmPayId : cpIds) {
                        DynamicObject cdmPayBill = cdmPayBillMap.get(cdmPayId);
                        // A payable bill blocks only when its source is cas and its status is
                        // neither the saved nor the dead status.
                        if (EmptyUtil.isNoEmpty(cdmPayBill)
                                && !BillStatusEnum.SAVE.getValue().equals(cdmPayBill.get("billstatus"))
                                && !BillStatusEnum.DEAD.getValue().equals(cdmPayBill.get("billstatus")) && "cas".equals(cdmPayBill.getString("source"))) {
                            KDBizException e = new KDBizException(errorCode.CDM_CANNO_CANCEL());
                            exceptionProcess(dataEntity, e, ErrorLevel.Error);
                        }
                    }
                }
                if (EmptyUtil.isNoEmpty(ctIds)) {
                    for (Long cdmTranId : ctIds) {
                        DynamicObject tranbill = cdmDraftBillMap.get(cdmTranId);
                        // Unlike the payable check, a draft trade bill blocks only if it was
                        // created from this very payment bill, with source cas and sourcebillid
                        // equal to id.
                        if (EmptyUtil.isNoEmpty(tranbill)
                                && !BillStatusEnum.SAVE.getValue().equals(tranbill.getString("billstatus"))) {
                            String source = tranbill.getString("source");
                            long sourcebillid = tranbill.getLong("sourcebillid");
                            if ("cas".equals(source) && id == sourcebillid) {
                                KDBizException e = new KDBizException(errorCode.CDM_CANNO_CANCELDRAFT());
                                exceptionProcess(dataEntity, e, ErrorLevel.Error);
                            }
                        }
                    }
                }
            }

            // 手工登记的付款票据已存在付票交易，则无法取消支付
            if (EmptyUtil.isNoEmpty(settletype) && draftTypeList.contains(settletype.getString("settlementtype"))) {
                // Collects ids of draft records linked to this bill whose rptype is paybill and
                // whose source is handregister.
                DynamicObjectCollection draftBills = info.getDynamicObjectCollection("draftbill");
                Set<Long> dataIds = new HashSet<>();
                for (DynamicObject draftBill : draftBills) {
                    DynamicObject data = draftBill.getDynamicObject("fbasedataid");
                    if (data != null && "paybill".equals(data.getString("rptype")) && "handregister".equals(data.getString("source"))) {
                        dataIds.add(data.getLong("id"));
                    }
                }
                if (dataIds.size() > 0) {
                    // One exists query covers all collected drafts: any payoff trade whose entries
                    // reference any of them fails the bill.
                    QFilter[] payOffFilters = {new QFilter("tradetype", "=", "payoff"), new QFilter("entrys.draftbill", "in", dataIds)};
                    boolean isPayOff = QueryServiceHelper.exists("cdm_drafttradebill", payOffFilters);
                    if (isPayOff) {
                        KDBizException e = new KDBizException(errorCode.CDM_CANNO_CANCEL());
                        exceptionProcess(dataEntity, e, ErrorLevel.Error);
                        continue;
                    }
                }
            }

            String sourcebilltype = info.getString("sourcebilltype");
            // 非资金调度发起时，上划单、下拨单生成的付款单不能取消付款
            if (!isByfca){
                // Skipped when the operation was started with byfca set true; otherwise bills from
                // these two source types stop here.
                if ("fca_transupbill".equals(sourcebilltype)) {
                    KDBizException e = new KDBizException(
                            ResManager.loadKDString("\u4e0a\u5212\u5355\u751f\u6210\u7684\u4ed8\u6b3e\u5355\u4e0d\u5141\u8bb8\u53d6\u6d88\u4ed8\u6b3e\u3002", "PaymentCancelPayImpl_0", "fi-cas-business"));
                    exceptionProcess(dataEntity, e, ErrorLevel.Error);
                    continue;
                }
                if ("fca_transdownbill".equals(sourcebilltype)) {
                    KDBizException e = new KDBizException(
                            ResManager.loadKDString("\u4e0b\u62e8\u5355\u751f\u6210\u7684\u4ed8\u6b3e\u5355\u4e0d\u5141\u8bb8\u53d6\u6d88\u4ed8\u6b3e\u3002", "PaymentCancelPayImpl_6", "fi-cas-business"));
                    exceptionProcess(dataEntity, e, ErrorLevel.Error);
                    continue;
                }
            }

            // 非现金管理
            if (!isCasApp) {
                // 委托单位不为空
                if (EmptyUtil.isNoEmpty(info.getString("entrustorg"))) {
                    KDBizException e = new KDBizException(errorCode.WT_NOT_CANCELPAY());
                    exceptionProcess(dataEntity, e, ErrorLevel.Error);
                }
                // 对应的应收单不是暂存状态，不能取消付款
                DynamicObject arBill = srcArBillMap.get(sourceId);
                if (EmptyUtil.isNoEmpty(arBill)
                        && !BillStatusEnum.SAVE.getValue().equals(arBill.getString("billstatus"))) {
                    // Fills the AR error template with the payment bill number, the AR bill's org
                    // name and the AR bill number passed twice.
                    String error = String.format(errorCode.ARBILL().getMessage(),
                            info.get("billno"), arBill.get("org.name"),
                            arBill.get("billno"), arBill.get("billno"));
                    KDBizException e = new KDBizException(new ErrorCode("AR_CANNOT_DEL", error));
                    exceptionProcess(dataEntity, e, ErrorLevel.Error);
                    continue;
                }
            }
            // 参数cs116为1时，校验凭证是否已过账
            int cancelType = EmptyUtil.isEmpty(orgSysMap.get(String.valueOf(orgId))) ? 0 :
                    Integer.parseInt((String) orgSysMap.get(String.valueOf(orgId)));
            if (1 == cancelType) {
                // Vouchers built from this payment bill; if any is posted, per VoucherBookHelper,
                // the bill fails.
                Set<Long> voucherIds = DapVoucherUtil.getBuildVch(Collections.singleton(id), "cas_paybill");
                boolean isPost = VoucherBookHelper.checkVoucherIsPost(voucherIds);
                if (isPost) {
                    KDBizException e = new KDBizException(
                            ResManager.loadKDString("\u53d6\u6d88\u4ed8\u6b3e\u5931\u8d25\uff0c\u56e0\u4e3a\u53d6\u6d88\u4ed8\u6b3e\u65f6\u51b2\u9500\u51ed\u8bc1\u5931\u8d25\uff1a\u51ed\u8bc1\u4e0d\u662f\u5df2\u8fc7\u8d26\u72b6\u6001\u3002", "PaymentCancelPayImpl_5", "fi-cas-business"));
                    exceptionProcess(dataEntity, e, ErrorLevel.Error);
                    continue;
                }
            }

            // 下游收款单、应付票据、票据交易单不是暂存状态，不能取消付款
            String recMag = checkTargetBillStatus(info, payRecMap, recBillMap, isFromCdm);
            String cpMsg = checkTargetBillStatus(info, payCdmPayMap, cdmPayBillMap, isFromCdm);
            String ctMsg = checkTargetBillStatus(info, payCdmTranMap, cdmDraftBillMap, isFromCdm);
            if (EmptyUtil.isNoEmpty(recMag) || EmptyUtil.isNoEmpty(cpMsg) || EmptyUtil.isNoEmpty(ctMsg)) {
                String errorMsg = String.join("", recMag, cpMsg, ctMsg);
                exceptionProcess(dataEntity, new KDBizException(errorMsg), ErrorLevel.Error);
            } else {
                // 是否已勾对
                Object result = DispatchServiceHelper.invokeBizService("fi", "ap",
                        "AutoUnSettleValidate", "unSettleValidate", new Object[]{info});
                WriteBackValidateHelper.WriteBackResultDeal(info, result, sourcebilltype, WriteBackOperateEnum.UNSETTLEVALIDATE);
            }
        }

        // Every bill in the batch goes to the journal check, including ones that already failed
        // above; toMap would throw on a duplicate id.
        Map<Long, DynamicObject> billMap = payBills.parallelStream()
                .collect(Collectors.toMap(d -> d.getLong("id"), Function.identity()));
        // Filled by the adapter with one exception per failing bill id.
        Map<Long, Exception> errorException = new HashMap<>(4);
        journalServiceAdapter.validateCancelBooks(billMap, errorException, new HashMap<>(), true);
        if (errorException.size() > 0) {
            for (Map.Entry<Long, Exception> exception : errorException.entrySet()) {
                Long id = exception.getKey();
                Exception error = exception.getValue();
                // Errors for ids not in this batch are ignored.
                if (!idExtendedDataEntity.containsKey(id)) {
                    continue;
                }
                exceptionProcess(idExtendedDataEntity.get(id), new KDBizException(error.getMessage()), ErrorLevel.Error);
            }
        }
    }

    /**
     * Groups BOTP target ids by source bill id for one target entity, matched ignoring letter
     * case; several entries for the same source are merged into one set. For example entries (1 to
     * {5}) and (1 to {6}) give 1 to {5, 6}.
     */
    private Map<Long, Set<Long>> convert2Map(List<BotpBackValue> botpValues, String targetEntity) {
        Map<Long, Set<Long>> returns = new HashMap<>(botpValues.size());
        for (BotpBackValue botpValue : botpValues) {
            if (targetEntity.equalsIgnoreCase(botpValue.getTargetEntity())) {
                Set<Long> backs = returns.computeIfAbsent(botpValue.getSrcId(), k -> new HashSet<>(16));
                backs.addAll(botpValue.getTargetIds());
            }
        }
        return returns;
    }

    /**
     * True when isfrombill is y in any case, or when invalidcdm holds the text invalidcdm; &&
     * binds tighter than ||, so each pair is tested on its own.
     */
    private boolean isFromCdm() {
        if (paramMap.containsKey("isfrombill") && "y".equalsIgnoreCase(paramMap.get("isfrombill"))
                || (paramMap.containsKey("invalidcdm") && "invalidcdm".equalsIgnoreCase(paramMap.get("invalidcdm")))) {
            logger.info("is from bill");
            return true;
        }
        logger.info("is not from bill");
        return false;
    }

    /**
     * 查询出来最新的单据信息
     */
    private static Map<Long, DynamicObject> queryBillInfoFromDb(Set<Long> ids, String entityKey, String otherFileds) {
        // An empty id set returns an empty map without querying; otherwise id, billno and
        // billstatus are always loaded, plus any extra fields, and the result is keyed by id.
        if (ids.size() > 0) {
            String fileds = EmptyUtil.isEmpty(otherFileds) ? "id,billno,billstatus" : "id,billno,billstatus," + otherFileds;
            DynamicObject[] list = BusinessDataServiceHelper.load(entityKey, fileds,
                    new QFilter[]{new QFilter("id", "in", ids)});
            return Arrays.stream(list).collect(Collectors.toMap(d -> d.getLong("id"), Function.identity()));
        }
        return new HashMap<>(0);
    }

    /**
     * 查询出来下游单据信息
     */
    private static Map<Long, DynamicObject> queryPushedBills(Set<Long> sourceIds, String entityName, String otherFileds) {
        if (sourceIds.size() > 0) {
            // sourcebillid is always selected because it becomes the key of the returned map.
            String fileds = EmptyUtil.isEmpty(otherFileds) ? "id,billno,billstatus,sourcebillid" : "id,billno,billstatus,sourcebillid," + otherFileds;
            DynamicObjectCollection list;
            // For ar_finarbill the filter values are the ids as strings; other entities are
            // filtered with the Long ids.
            if ("ar_finarbill".equals(entityName)) {
                Set<String> sourceIdsStr = sourceIds.stream().map(String::valueOf).collect(Collectors.toSet());
                list = QueryServiceHelper.query(entityName, fileds,
                        new QFilter[]{new QFilter("sourcebillid", "in", sourceIdsStr)});
            } else {
                list = QueryServiceHelper.query(entityName, fileds,
                        new QFilter[]{new QFilter("sourcebillid", "in", sourceIds)});
            }

            // The key is parsed through its string form so it works whether sourcebillid comes
            // back as text or a number; duplicates keep the first row.
            return list.parallelStream()
                    .collect(Collectors.toMap(d -> Long.valueOf(String.valueOf(d.get("sourcebillid"))),
                            Function.identity(), (a, b) -> a));
        }
        return new HashMap<>(0);
    }

    /**
     * Finds draft allocation bills whose sourcebillid is one of the payment ids, looks up their
     * own targets, and removes those ids from the payment's targets of the same entity. For
     * example payment targets cdm_payablebill {10, 11} and allocation targets cdm_payablebill {11}
     * leave {10}. When the allocation bills have cdm_draftallocation targets, the payment's
     * cdm_draftallocation entry is emptied completely.
     */
    private void filterTargetBill(Map<String, HashSet<Long>> payTarMap, Set<Long> ids) {
        // 由付款单生成的票据分配单
        DynamicObjectCollection list = QueryServiceHelper.query("cdm_draftallocation",
                "id,sourcebillid",
                new QFilter[]{new QFilter("sourcebillid", "in", ids)});

        if (EmptyUtil.isNoEmpty(list)) {
            Long[] dlIds = list.parallelStream().map(d -> d.getLong("id"))
                    .toArray(Long[]::new);
            Map<String, HashSet<Long>> dlTarIdMap = BFTrackerServiceHelper.findTargetBills("cdm_draftallocation",
                    dlIds);
            for (Map.Entry<String, HashSet<Long>> payTarEntry : payTarMap.entrySet()) {
                String targetKey = payTarEntry.getKey();
                HashSet<Long> targetIds = payTarEntry.getValue();
                HashSet<Long> dlTargetIds = dlTarIdMap.get(targetKey);
                if (EmptyUtil.isEmpty(dlTargetIds)) {
                    continue;
                }
                if (EmptyUtil.isNoEmpty(dlIds)) {
                    targetIds.removeAll(dlTargetIds);
                }
                if ("cdm_draftallocation".equals(targetKey)) {
                    targetIds.clear();
                }
            }
        }
    }


    /**
     * Returns the first blocking message for one payment bill, or an empty string. It returns
     * empty at once when either map is empty or the call comes from cdm, and when the bill has no
     * targets in tarBillIdMap.
     */
    private String checkTargetBillStatus(DynamicObject info, Map<Long, Set<Long>> tarBillIdMap,
                                         Map<Long, DynamicObject> tarBillMap,
                                         boolean isFromCdm) {
        String checkMsg = "";
        if (EmptyUtil.isEmpty(tarBillIdMap) || EmptyUtil.isEmpty(tarBillMap)
                || isFromCdm) {
            logger.info("--->> tarBillIdMap:",
                    tarBillIdMap.size() + ";tarBillMap:" + tarBillMap.size() + ";isFromCdm:" + isFromCdm);
            return checkMsg;
        }

        String billno = info.getString("billno");
        // Display name of the payment bill's own entity, used in the message.
        String billTypeName = info.getDataEntityType().getDisplayName().getLocaleValue();
        logger.info("--->> checkTarBillStatus(): current billno[{}],this job start...", billno);
        Set<Long> tarBillIds = tarBillIdMap.get(info.getLong("id"));
        if (null == tarBillIds) {
            return checkMsg;
        }
        long id = info.getLong("id");
        for (Long tarId : tarBillIds) {
            DynamicObject targetBill = tarBillMap.get(tarId);
            // Any target not in the saved status counts here, including the dead status that the
            // earlier payable check let through.
            if (EmptyUtil.isNoEmpty(targetBill)
                    && !BillStatusEnum.SAVE.getValue().equals(targetBill.getString("billstatus"))) {
                String dataType = targetBill.getDataEntityType().getName();
                boolean isDraftTradeBill = "cdm_drafttradebill".equalsIgnoreCase(dataType);
                // Non-trade bills fail on status alone; draft trade bills also need source cas and
                // a sourcebillid equal to this payment's id.
                if (!isDraftTradeBill) {
                    checkMsg = String.format(
                            ResManager.loadKDString("\u7531%1$s%2$s\u751f\u6210\u7684%3$s%4$s\uff0c\u4e0d\u80fd\u5220\u9664\u3002",
                                    "ValidateReclateOperation_0", "fi-cas-business"),
                            billno, billTypeName, targetBill.getString("billno"),
                            targetBill.getDataEntityType().getDisplayName().getLocaleValue());
                    break;
                } else {
                    String source = targetBill.getString("source");
                    long sourcebillid = targetBill.getLong("sourcebillid");
                    if ("cas".equals(source) && id == sourcebillid) {
                        checkMsg = String.format(
                                ResManager.loadKDString("\u7531%1$s%2$s\u751f\u6210\u7684%3$s%4$s\uff0c\u4e0d\u80fd\u5220\u9664\u3002",
                                        "ValidateReclateOperation_0", "fi-cas-business"),
                                billno, billTypeName, targetBill.getString("billno"),
                                targetBill.getDataEntityType().getDisplayName().getLocaleValue());
                        break;
                    }

                }
            }
        }
        return checkMsg;
    }

    /**
     * 记录校验异常信息
     *
     * @param dataEntity 校验单据的数据包
     * @param e          异常
     * @param error      异常级别
     */
    protected void exceptionProcess(ExtendedDataEntity dataEntity, Exception e, ErrorLevel error) {
        // The message is recorded against the single bill, while setSuccess(false) marks the whole
        // validation result as failed.
        addMessage(dataEntity, e.getMessage(), error);
        getValidateResult().setSuccess(false);
    }

}
