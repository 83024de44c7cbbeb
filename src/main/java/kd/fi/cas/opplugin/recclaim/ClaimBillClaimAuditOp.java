/*
 * Audits claim bills and writes each one's claim into its matching claim centre bill
 * (cas_claimcenterbill), whose billno equals the claim bill's claimno. beginOperationTransaction
 * splits the bills into pay side (non-zero payamount) and receive side, and loads the centre bills
 * for each side through prepareBatchJob. It then appends one centre entry per claim entry,
 * recomputes the centre amounts and claim status, and saves. The status of each centre bill is
 * kept in instance fields. afterExecuteOperationTransaction reads those fields to copy the status
 * to sibling claim bills and cas_claimannounce records. Locks listed by the validator are released
 * on return, on rollback, or when the attachment save fails.
 */
package kd.fi.cas.opplugin.recclaim;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BizTypeEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.enums.DataTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.ebext.CasAttachmentHelper;
import kd.fi.cas.mutex.impl.DataLocker;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.recclaim.ClaimBillAuditValidator;

public class ClaimBillClaimAuditOp extends AbstractOperationServicePlugIn {

    /**
     * Filled in beginOperationTransaction and read in afterExecuteOperationTransaction. The list
     * holds one map per centre bill, keyed "billno", "claimbillbillno", "id" and "claimstatus".
     * The set holds the centre bill numbers, so repeats collapse.
     */
    private List<HashMap<Object,String>> updateClaimList = new ArrayList();
    private Set<String> updateClaimNoSet = new HashSet();

    /**
     * The locker and the validator are used together. The validator is registered in
     * onAddValidators, and its getSuccessLatKeys result is later passed to dataLocker.batchRelease
     * under cas_claimannounce.
     */
    DataLocker dataLocker = new DataLocker();
    ClaimBillAuditValidator validator =new ClaimBillAuditValidator();

    private static final String ATTACHMENT_PANEL_KEY = "attachmentpanel";

    /**
     * Asks the framework to load every header field and both entry collections of cas_claimbill.
     * beginOperationTransaction reads arbitrary entry fields (sameField) and extension fields from
     * the data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(EntityPropertyHelper.getPropertys("cas_claimbill"));
        fieldKeys.addAll(EntityPropertyHelper.getEntryPropertys("cas_claimbill", "entryentity"));
        fieldKeys.addAll(EntityPropertyHelper.getEntryPropertys("cas_claimbill", "payentity"));
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        validator.setEntityKey("cas_claimbill");
        e.addValidator(validator);
    }
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Finds the default, enabled bill types with biztype "110". When centre entries carry more
        // than one payment or receiving type, element 0 of the result becomes the header type.
        QFilter qFilter = new QFilter("biztype", "=", "110").and(new QFilter("default", "=", "1"))
                .and(new QFilter("enable", "=", "1"));
        DynamicObject[] paymentBillType = BusinessDataServiceHelper.load("cas_paymentbilltype", "id,biztype,ispartpayment", new QFilter[] { qFilter });
        DynamicObject[] receivingBillType = BusinessDataServiceHelper.load("cas_receivingbilltype", "id,biztype,ispartreceivable", new QFilter[] { qFilter });


        // Each config row maps a claim bill field (extendname) to a centre bill field
        // (tarfieldname), with a datatype ordinal. The target names are added to the centre bill
        // load list, and fillFieldExtValues copies the values.
        DynamicObjectCollection claimFieldExtCfgs=QueryServiceHelper.query("cas_claimfieldextcfg","extendname, datatype, tarfieldname",null);
        Set<String> tarFieldNames =claimFieldExtCfgs.stream().map(fieldExtCfg -> fieldExtCfg.getString("tarfieldname")).collect(Collectors.toSet());

        Map<String, DynamicObject> recNo_claimCenterBill = new HashMap<>(16);

        Map<String, DynamicObject> payNo_claimCenterBill = new HashMap<>(16);
        Boolean hasRec = Boolean.FALSE;
        Boolean hasPay = Boolean.FALSE;
        Set<String> recClaimNos = new HashSet<>(16);
        Set<String> payClaimNos = new HashSet<>(16);
        // The first pass only sorts claim numbers by side, so each side's centre bills load in one
        // query. A bill with payamount 0 counts as a receive claim, and any non-zero value,
        // negative included, counts as a pay claim.
        for (DynamicObject info : e.getDataEntities()) {
            BigDecimal payAmount=info.getBigDecimal("payamount");
            String claimno = info.getString("claimno");
            if(payAmount.compareTo(BigDecimal.ZERO)!=0){
                hasPay = Boolean.TRUE;
                payClaimNos.add(claimno);
            }else{
                hasRec = Boolean.TRUE;
                recClaimNos.add(claimno);
            }

        }
        Set<String> recSameField = new HashSet<>(16);
        Set<String> paySameField = new HashSet<>(16);
        // After this call, sameField holds the entry fields that the claim bill and the centre
        // bill share for that side. The map holds every loaded centre bill by billno.
        if(hasRec){
            prepareBatchJob(Boolean.TRUE,recSameField,tarFieldNames,recClaimNos,recNo_claimCenterBill);
        }
        if(hasPay){
            prepareBatchJob(Boolean.FALSE,paySameField,tarFieldNames,payClaimNos,payNo_claimCenterBill);
        }

        // The second pass works on one claim bill at a time, using the entry collection and status
        // field of its side. Centre bills are changed in memory and saved together after the loop.
        for (DynamicObject info : e.getDataEntities()) {
            Boolean isRec = Boolean.TRUE;
            String entryTemp = "entryentity";
            String billTemp = "e_billstatus";
            BigDecimal payAmount=info.getBigDecimal("payamount");
            if(payAmount.compareTo(BigDecimal.ZERO)!=0){
                isRec = Boolean.FALSE;
                entryTemp = "payentity";
                billTemp = "e_paybillstatus";
            }
            DynamicObjectCollection entryentityInfo = info.getDynamicObjectCollection(entryTemp);

            String claimno = info.getString("claimno");
            Set<String> sameFileNames = isRec?recSameField:paySameField;
                // 按收付类型找到对应的认领中心单
                DynamicObject cas_claimnoticebill = isRec?recNo_claimCenterBill.get(claimno):payNo_claimCenterBill.get(claimno);
                // A claim bill whose claimno matched no loaded centre bill is skipped. It adds no
                // entries and no updateClaimList record.
                if(EmptyUtil.isEmpty(cas_claimnoticebill)){
                    continue;
                }
                String claimstatus = cas_claimnoticebill.getString("claimstatus");
                String claimType = info.getString("claimtype");
                // The centre header's payer, payee, date and fee fields are overwritten only while
                // the centre bill is still in WAIT status. The business type limits which
                // base-data fields are copied.
                if(ClaimStatusEnum.WAIT.getValue().equals(claimstatus)){
                    // 更新认领中心字段
                    String businessType = info.getString("businesstype");
                    cas_claimnoticebill.set("bizdate", info.getDate("bizdate"));
                    cas_claimnoticebill.set("recpaytype", info.get("recpaytype"));
                    cas_claimnoticebill.set("paymenttype", info.get("paymenttype"));
                    cas_claimnoticebill.set("recpayer", info.get("recpayer"));
                    if (BizTypeEnum.REC.getValue().equals(businessType)) {
                        cas_claimnoticebill.set("recbasepayer", info.get("recbasepayer"));
                        cas_claimnoticebill.set("paymentbasetype", info.get("paymentbasetype"));
                    }
                    cas_claimnoticebill.set("paytype", info.get("paytype"));
                    cas_claimnoticebill.set("payeetype", info.get("payeetype"));
                    cas_claimnoticebill.set("recpayee", info.get("recpayee"));
                    if (BizTypeEnum.PAY.getValue().equals(businessType)) {
                        cas_claimnoticebill.set("recbasetype", info.get("recbasetype"));
                        cas_claimnoticebill.set("recviewpayer", info.get("recviewpayer"));
                    }
                    cas_claimnoticebill.set("recbasepayee", info.getDynamicObject("recbasepayee"));
                    cas_claimnoticebill.set("singlestream", info.get("singlestream"));
                    cas_claimnoticebill.set("fee", info.get("fee"));
                    cas_claimnoticebill.set("inneraccount", info.get("inneraccount"));
                }
                DynamicObjectCollection claimNoticeEntry = cas_claimnoticebill.getDynamicObjectCollection(entryTemp);
                String claimBillbillno = info.getString("billno");
                // The creator's id is stored as the claim person, as a string. With no creator it
                // stays the empty string.
                String userName = "";
                if (EmptyUtil.isNoEmpty(info.getDynamicObject("creator"))) {
                    userName= String.valueOf(info.getDynamicObject("creator").getLong("id"));
                }
                // Attachments are read once per claim bill. Every new centre entry made from this
                // bill gets the whole list attached.
                List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(info.getDataEntityType().getName(),
                        info.getPkValue(), ATTACHMENT_PANEL_KEY);
                List<DynamicObject> attachmentList = CasAttachmentHelper.attachmentPanelToAttachmentField(attachments);
                for (DynamicObject claimBillEntry : entryentityInfo) {
                    // Each claim entry becomes a new centre entry. Fields both entities share are
                    // copied one to one, and then the side-specific claim fields are set. The
                    // source entry id links the new row back to the claim entry.
                    DynamicObject claimNoticeEntryAddNew = claimNoticeEntry.addNew();
                    for(String sameFileName:sameFileNames){
                        claimNoticeEntryAddNew.set(sameFileName, claimBillEntry.get(sameFileName));
                    }
                    DynamicObjectCollection attachmentCol;
                    if(payAmount.compareTo(BigDecimal.ZERO)!=0){
                        claimNoticeEntryAddNew.set("e_payclaimbill", claimBillbillno);
                        claimNoticeEntryAddNew.set("e_payclaimperson", userName);
                        claimNoticeEntryAddNew.set("e_payclaimtype", claimType);
                        claimNoticeEntryAddNew.set("e_paybillstatus","C");
                        claimNoticeEntryAddNew.set("e_paysourceentryid",claimBillEntry.getLong("id"));
                        attachmentCol = claimNoticeEntryAddNew.getDynamicObjectCollection("payclaimattach");
                    }else {
                        claimNoticeEntryAddNew.set("e_claimbill", claimBillbillno);
                        claimNoticeEntryAddNew.set("e_claimperson", userName);
                        claimNoticeEntryAddNew.set("e_claimtype", claimType);
                        claimNoticeEntryAddNew.set("e_billstatus","C");
                        claimNoticeEntryAddNew.set("e_sourceentryid",claimBillEntry.getLong("id"));
                        attachmentCol = claimNoticeEntryAddNew.getDynamicObjectCollection("recclaimattach");
                    }
                    if(EmptyUtil.isNoEmpty(attachmentList)){
                        attachmentList.forEach(attachment->{
                            attachmentCol.addNew().set("fbasedataid",attachment);
                        });
                    }

                }
                if (EmptyUtil.isNoEmpty(attachmentList)) {
                    // The attachment objects are saved in a new transaction that commits on its
                    // own. On failure it marks only that transaction for rollback, releases the
                    // validator's locks, and throws, which stops the whole audit.
                    try (TXHandle tx = TX.requiresNew()) {
                        try {
                            SaveServiceHelper.save(attachmentList.toArray(new DynamicObject[0]));
                        }catch (Exception exception){
                            // 释放已加的锁
                            dataLocker.batchRelease(validator.getSuccessLatKeys(), "cas_claimannounce","ClaimBillClaimAuditOp");
                            tx.markRollback();
                            throw new KDBizException(ResManager.loadKDString("附件下推认领中心失败。", "ClaimBillClaimAuditOp_0", "fi-cas-opplugin", new Object[0]));
                        }
                    }
                }

                // 变更单,认领时原集合标记
                if(StringUtils.equals(claimType, ClaimTypeEnum.CHANGE.getValue())){
                    Long sourceclaimid =info.getLong("sourceclaimid");
                    if(EmptyUtil.isNoEmpty(sourceclaimid)){
                        DynamicObject[] sourceclaims = BusinessDataServiceHelper.load("cas_claimbill","billno,billstatus", new QFilter[] { new QFilter("id", "=", sourceclaimid)});
                        if(EmptyUtil.isNoEmpty(sourceclaims)){
                            DynamicObject sourceclaim =sourceclaims[0];
                            sourceclaim.set("billstatus","H");
                            SaveServiceHelper.save(new DynamicObject[]{sourceclaim});
                            claimNoticeEntry.forEach(dy->{
                                if(StringUtils.equals(dy.getString("e_claimbill"),sourceclaim.getString("billno"))){
                                    dy.set("e_billstatus", true);
                                }
                            });
                        }

                    }
                }
                // Renumbering runs before the totals. Flagged rows get sequence numbers after all
                // unflagged rows.
                claimEntryOrder(claimNoticeEntry,billTemp);
                if(payAmount.compareTo(BigDecimal.ZERO)!=0){
                    Boolean singleStream =cas_claimnoticebill.getBoolean("singlestream");
                    BigDecimal unclaimamount=BigDecimal.ZERO;
                    // Only rows whose e_paybillstatus reads false are summed. The unclaimed total
                    // works out to payAmount minus fee minus payactamt. For example, 1000 paid,
                    // fee 10 and 600 actual gives 390. When singlestream is set the fee is added
                    // back, giving 400.
                    BigDecimal payableamt=claimNoticeEntry.stream().filter(dy->!dy.getBoolean("e_paybillstatus")).map(dy -> dy.getBigDecimal("e_payableamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    BigDecimal payactamt=claimNoticeEntry.stream().filter(dy->!dy.getBoolean("e_paybillstatus")).map(dy -> dy.getBigDecimal("e_payactamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    unclaimamount =payAmount.subtract(cas_claimnoticebill.getBigDecimal("fee")).add(payableamt).subtract(payactamt).subtract(payableamt);
                    if(singleStream){
                        unclaimamount = unclaimamount.add(cas_claimnoticebill.getBigDecimal("fee"));
                    }
                    // 待认领金额
                    cas_claimnoticebill.set("unclaimamount", unclaimamount);
                    // 认领总金额
                    cas_claimnoticebill.set("claimedamount", payableamt);
                    //认领状态
                    //未认领
                    if (payableamt.compareTo(BigDecimal.ZERO) == 0) {
                        cas_claimnoticebill.set("claimstatus", ClaimStatusEnum.WAIT.getValue());
                        info.set("claimstatus", ClaimStatusEnum.WAIT.getValue());
                    } else if(StringUtils.equals(claimType, ClaimTypeEnum.CLAIM.getValue())){
                        if ((payAmount.compareTo(BigDecimal.ZERO) > 0 && payableamt.compareTo(BigDecimal.ZERO) > 0 && unclaimamount.compareTo(BigDecimal.ZERO) <= 0)
                                || (payAmount.compareTo(BigDecimal.ZERO) < 0 && payableamt.compareTo(BigDecimal.ZERO) < 0 && unclaimamount.compareTo(BigDecimal.ZERO) >= 0)) {
                            // 已认领
                            cas_claimnoticebill.set("claimstatus", ClaimStatusEnum.CLAIMED.getValue());
                            info.set("claimstatus", ClaimStatusEnum.CLAIMED.getValue());
                        } else {
                            // 部分认领
                            cas_claimnoticebill.set("claimstatus", ClaimStatusEnum.PART.getValue());
                            info.set("claimstatus", ClaimStatusEnum.PART.getValue());
                        }
                    }

                    // Counts the distinct payment types over all pay entries. With one type it is
                    // copied from the first entry. With several, multipaymenttype is set and the
                    // default type from the query above is used. With no entries nothing changes.
                    long disTypeNum = claimNoticeEntry.stream().map(o -> o.getDynamicObject("e_paymenttype").getPkValue()).distinct().count();

                    if(disTypeNum==1){
                        cas_claimnoticebill.set("multipaymenttype",Boolean.FALSE);
                        DynamicObject ePaymentType = claimNoticeEntry.get(0).getDynamicObject("e_paymenttype");
                        cas_claimnoticebill.set("paytype", ePaymentType);
                    }else if(disTypeNum>1){
                        cas_claimnoticebill.set("multipaymenttype", Boolean.TRUE);
                        if (paymentBillType != null && paymentBillType.length != 0) {
                            cas_claimnoticebill.set("paytype", paymentBillType[0]);
                        }
                    }
                }else{
                    // Each receive total skips rows whose e_billstatus reads false. Unless
                    // isaddfee is set, the header fee is replaced by the sum of entry fees.
                    BigDecimal oldrec =claimNoticeEntry.stream().filter(dy->!dy.getBoolean("e_billstatus")).map(dy -> dy.getBigDecimal("e_receivableamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    BigDecimal actAmt = claimNoticeEntry.stream().filter(dy->!dy.getBoolean("e_billstatus")).map(dy -> dy.getBigDecimal("e_actamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    BigDecimal olddis = claimNoticeEntry.stream().filter(dy->!dy.getBoolean("e_billstatus")).map(dy -> dy.getBigDecimal("e_discountamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    BigDecimal oldfee = claimNoticeEntry.stream().filter(dy->!dy.getBoolean("e_billstatus")).map(dy -> dy.getBigDecimal("e_fee")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    BigDecimal reamount = cas_claimnoticebill.getBigDecimal("reamount");
                    if (!cas_claimnoticebill.getBoolean("isaddfee")) {
                        cas_claimnoticebill.set("fee", oldfee);
                    }
                    BigDecimal unclaimamount=BigDecimal.ZERO;
                    // The unclaimed amount reduces to reamount + fee − oldfee − actAmt. For
                    // example, reamount 1000, fee 5, oldfee 5 and actAmt 700 give 300.
                    unclaimamount =unclaimamount.add(reamount).add(cas_claimnoticebill.getBigDecimal("fee")).subtract(oldfee).add(oldrec).subtract(actAmt).subtract(oldrec);
                    // The comparison base is reamount plus fee plus discount. With the numbers
                    // above and no discount it is 1005. That is more than the claimed 700, so a
                    // CLAIM bill becomes PART. A base equal to or below the claimed amount gives
                    // CLAIMED, with the signs mirrored for negatives.
                    reamount =reamount.add(cas_claimnoticebill.getBigDecimal("fee"));
                    reamount =reamount.add(olddis);
                    BigDecimal claimedamount=oldrec;
                    cas_claimnoticebill.set("claimedamount", claimedamount);
                    cas_claimnoticebill.set("unclaimamount", unclaimamount);

                    if(StringUtils.equals(claimType, ClaimTypeEnum.CLAIM.getValue())){
                        //认领状态
                        if ((reamount.compareTo(BigDecimal.ZERO) > 0 && reamount.compareTo(claimedamount) > 0)
                                || (reamount.compareTo(BigDecimal.ZERO) < 0 && reamount.compareTo(claimedamount) < 0)) {
                            // 部分认领
                            cas_claimnoticebill.set("claimstatus", ClaimStatusEnum.PART.getValue());
                            info.set("claimstatus", ClaimStatusEnum.PART.getValue());
                        } else {
                            // 已认领
                            cas_claimnoticebill.set("claimstatus",ClaimStatusEnum.CLAIMED.getValue());
                            info.set("claimstatus", ClaimStatusEnum.CLAIMED.getValue());
                        }
                    }else if(StringUtils.equals(claimType, ClaimTypeEnum.CHANGE.getValue())){
                        // 变更单
                        cas_claimnoticebill.set("claimstatus",ClaimStatusEnum.CHANGE.getValue());
                        info.set("claimstatus", ClaimStatusEnum.CHANGE.getValue());
                    }else if(StringUtils.equals(claimType, ClaimTypeEnum.APPEAL.getValue())||StringUtils.equals(claimType, ClaimTypeEnum.ADJUST.getValue())){
                        // 申诉单 调整单，都归属于申诉
                        cas_claimnoticebill.set("claimstatus",ClaimStatusEnum.APPEAL.getValue());
                        info.set("claimstatus", ClaimStatusEnum.APPEAL.getValue());
                    }

                    // Only rows with a receiving type are counted. One distinct type copies the
                    // first entry's type to recpaytype. Several types set multireceivingtype and
                    // use the default receiving bill type.
                    long disTypeNum = claimNoticeEntry.stream().filter(o -> CasHelper.isNotEmpty(o.getDynamicObject("e_receivingtype"))).map(o -> o.getDynamicObject("e_receivingtype").getPkValue()).distinct().count();

                    if(disTypeNum==1){
                        cas_claimnoticebill.set("multireceivingtype",Boolean.FALSE);
                        DynamicObject eReceivingType = claimNoticeEntry.get(0).getDynamicObject("e_receivingtype");
                        cas_claimnoticebill.set("recpaytype", eReceivingType);
                    }else if(disTypeNum>1){
                        cas_claimnoticebill.set("multireceivingtype", Boolean.TRUE);
                        if (receivingBillType != null && receivingBillType.length != 0) {
                            cas_claimnoticebill.set("recpaytype", receivingBillType[0]);
                        }
                    }
                }
                // 处理自定义字段
                fillFieldExtValues(info, cas_claimnoticebill, claimFieldExtCfgs);
                // Any earlier record for the same centre bill is removed before the new one is
                // added. When several claim bills share a centre bill, the status from the last
                // one processed wins.
                String ClaimNotBillNo = cas_claimnoticebill.getString("billno");
                HashMap<Object,String> ClaimStatusMap = new HashMap<>();
                updateClaimList.removeIf(o -> CasHelper.isNotEmpty(o.get("billno")) && o.get("billno").equals(ClaimNotBillNo));
                updateClaimNoSet.add(cas_claimnoticebill.getString("billno"));
                ClaimStatusMap.put("billno",cas_claimnoticebill.getString("billno"));
                ClaimStatusMap.put("claimbillbillno",claimBillbillno);
                ClaimStatusMap.put("id",cas_claimnoticebill.getString("id"));
                ClaimStatusMap.put("claimstatus",cas_claimnoticebill.getString("claimstatus"));
                updateClaimList.add(ClaimStatusMap);
        }
        // Every loaded centre bill is saved, including ones no claim bill changed in this pass.
        if(recNo_claimCenterBill.size()>0){
            SaveServiceHelper.save(recNo_claimCenterBill.values().toArray(new DynamicObject[0]));
        }
        if(payNo_claimCenterBill.size()>0){
            SaveServiceHelper.save(payNo_claimCenterBill.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * The select list combines fixed header and entry fields, the shared entry fields prefixed
     * with the side's entry name, and the extension target fields. Each piece ends with a comma,
     * and the final comma is cut off before the load. The loaded bills are put into the caller's
     * map by billno.
     */
    private void prepareBatchJob(Boolean isRec,Set<String> sameField ,Set<String> tarFieldNames,Set<String> claimNos,Map<String, DynamicObject> no_claimCenterBill){
        String entryName = isRec?"entryentity":"payentity";
        sameField.addAll(EntityPropertyHelper.getEntryPropertys("cas_claimbill", entryName));
        Set<String> claimnoticebillFields = EntityPropertyHelper.getEntryPropertys("cas_claimcenterbill", entryName);
        // Keeps only the entry properties that exist on both cas_claimbill and cas_claimcenterbill
        // for this side. Only these are copied one to one into new centre entries.
        sameField.retainAll(claimnoticebillFields);
        StringBuilder stringBuilder = new StringBuilder(
                "id,tradetime,singlestream,fee,inneraccount,paytype,payeetype,recpayee,recviewpayer,recbasetype,currency,"
                        + "isaddfee,reamount,recbasepayee,claimedamount,unclaimamount,bizdate,claimstatus,billno,recpaytype,paymenttype,recpayer,fee,"
                        + "claimstatus,multireceivingtype,multipaymenttype,entryentity,entryentity.e_claimbill,entryentity.e_claimperson,entryentity.e_claimtype,entryentity.e_billstatus,entryentity.e_sourceentryid,"
                        +"entryentity.seq,payentity.seq,"
                        + "payentity.e_payclaimbill,payentity.e_payclaimperson,payentity.e_payclaimtype,payentity.e_paybillstatus,payentity.e_paysourceentryid,"
                        + "paymentbasetype,recbasepayer,entryentity.recclaimattach,payentity.payclaimattach,");
        for (String field : sameField) {
            stringBuilder.append(entryName).append(".").append(field).append(',');
        }
        if (EmptyUtil.isNoEmpty(tarFieldNames)) {
            stringBuilder.append(tarFieldNames.stream().collect(Collectors.joining(","))).append(",");
        }
        String paySelFieldForClaimCenter = stringBuilder.substring(0, stringBuilder.length() - 1);
        QFilter billnoQf = new QFilter("billno", "in", claimNos);
        DynamicObject[] bills = BusinessDataServiceHelper.load("cas_claimcenterbill", paySelFieldForClaimCenter, new QFilter[]{billnoQf});
        for(DynamicObject one:bills){
            no_claimCenterBill.put(one.getString("billno"), one);
        }
    }
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        Set<Long> mergeIdSet = new HashSet(updateClaimList.size());
        Map<String,String> idMapClaimStatus = new HashMap<>(updateClaimList.size());
        if(updateClaimNoSet.size()>0){
            QFilter qFilter = new QFilter("claimno", "in", updateClaimNoSet);
            DynamicObject[] colls = BusinessDataServiceHelper.load("cas_claimbill", "id,billno,claimno,claimstatus", new QFilter[] {qFilter});
            // Claim bills are grouped by claimno, which is the centre bill's billno used as the
            // record key.
            Map<String, List<DynamicObject>> no_claimBill = Arrays.stream(colls).collect(Collectors.groupingBy(o -> o.getString("claimno")));
            for(HashMap<Object,String> updateClaimMap:updateClaimList){
                mergeIdSet.add(Long.parseLong(updateClaimMap.get("id")));
                idMapClaimStatus.put(updateClaimMap.get("id"),updateClaimMap.get("claimstatus"));
                String key = updateClaimMap.get("billno");
                String claimStatus = updateClaimMap.get("claimstatus");
                List<DynamicObject> tempList =no_claimBill.get(key);
                for(DynamicObject one:tempList){
                    // The claim bill just audited is skipped because its status was already set in
                    // the transaction. Siblings are only changed when their status differs.
                    if(!one.getString("billno").equals(updateClaimMap.get("claimbillbillno")) && !claimStatus.equals(one.getString("claimstatus"))){
                        one.set("claimstatus", claimStatus);
                    }
                }
            }
            SaveServiceHelper.save(colls);
        }
        QFilter qFilter = new QFilter("margeid","in",mergeIdSet);
        DynamicObject[] claimAnnouncesArr = BusinessDataServiceHelper.load("cas_claimannounce", "id,claimstatus,margeid", qFilter.toArray());
        if (claimAnnouncesArr == null || claimAnnouncesArr.length <= 0) {
            return;
        }

        // margeid is read as a string to match the centre bill ids stored as string keys from
        // getString("id").
        for(DynamicObject claimAnnounces:claimAnnouncesArr){
            String mergeId = claimAnnounces.getString("margeid");
            claimAnnounces.set("claimstatus",idMapClaimStatus.get(mergeId));
        }
        SaveServiceHelper.save(claimAnnouncesArr);
    }
    /**
     * 将状态为真的分录序号排在其余分录之后
     */
    public static DynamicObjectCollection claimEntryOrder(DynamicObjectCollection entrys,String billTemp){
        int num =0;
        for (DynamicObject entry : entrys) {
            Boolean billstatus = entry.getBoolean(billTemp);
            int seq = entry.getInt("seq");
            if(!billstatus){
                num=seq>num?seq:num;
            }
        }
        for (DynamicObject entry : entrys) {
            Boolean billstatus = entry.getBoolean(billTemp);
            if(billstatus){
                num++;
                entry.set("seq",num);
            }
        }
        return  entrys;
    }

    /**
     * Releases the locks once the operation returns. rollbackOperation does the same when the
     * transaction is rolled back.
     */
    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        // 释放已加的锁
        dataLocker.batchRelease(validator.getSuccessLatKeys(), "cas_claimannounce","ClaimBillClaimAuditOp");
        super.onReturnOperation(e);
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        // 释放已加的锁
        dataLocker.batchRelease(validator.getSuccessLatKeys(), "cas_claimannounce","ClaimBillClaimAuditOp");
    }

    /**
     * A value is copied only when the centre bill has the target property, the source value is
     * non-empty, and the datatype ordinal maps to a DataType. The value is converted to that type
     * before it is set. Configs that fail any of these checks are skipped silently.
     */
    private void fillFieldExtValues(DynamicObject info, DynamicObject cas_claimnoticebill,DynamicObjectCollection claimFieldExtCfgs) {
        claimFieldExtCfgs.stream().forEach(fieldExtCfg -> {
            String extendName =fieldExtCfg.getString("extendname");
            String tarFieldName =fieldExtCfg.getString("tarfieldname");
            int dataType =fieldExtCfg.getInt("datatype");
            Object value = info.get(extendName);
            if(cas_claimnoticebill.containsProperty(tarFieldName)&&EmptyUtil.isNoEmpty(value)&&  DataTypeEnum.getDataTypeByOrdinal(dataType)!=null){
                cas_claimnoticebill.set(tarFieldName,DataType.convertValue(DataTypeEnum.getDataTypeByOrdinal(dataType), value));
            }
        });
    }
}
