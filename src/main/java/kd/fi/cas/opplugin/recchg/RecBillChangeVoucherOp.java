/*
 * Re-issues accounting vouchers for receipt change bills. The validator finds each bill's source
 * bill by type and number, picks its newest voucher that is neither a reversal nor reversed, and
 * hands both results to the transaction phase as JSON in operation option variables. The validator
 * must therefore run before beforeExecuteOperationTransaction. That phase reverses each voucher in
 * a new transaction, records a voucher tracking entry for the reversal copied from the original's
 * entry, and generates a voucher again from the source bill. Afterwards the change bills are
 * flagged, so a second run fails validation.
 */
package kd.fi.cas.opplugin.recchg;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.util.DateUtils;

public class RecBillChangeVoucherOp extends AbstractOperationServicePlugIn {

    /**
     * Option variable key for a JSON map from source bill number to the voucher id chosen for
     * reversal.
     */
    public static final String PARA_VOUCHERSMAP = "vouchersMap";
    /**
     * Option variable key for a JSON map from source bill type joined with source bill number to
     * the source bill primary key, e.g. type "T" and number "N1" give key "TN1".
     */
    public static final String PARA_SRCBILLMAP = "srcBillMap";
    private Log logger = LogFactory.getLog(RecBillChangeVoucherOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Both phases read these fields from the data entities, so they must be loaded here;
        // ischgvoucher drives the repeat check.
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("sourcebillnumber");
        fieldKeys.add("ischgvoucher");//变更完成标识
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                List<DynamicObject> operateData = Arrays.stream(getDataEntities())
                        .map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
                Map<Object, Long> vouchersMap = new HashMap<>(operateData.size());
                // 获取来源单据
                Map<String, List<DynamicObject>> srcTypeMap = operateData.stream().collect(Collectors.groupingBy(v -> {
                    return v.getString("sourcebilltype");
                }));
                Map<String, Object> srcBillMap = new HashMap<>();
                for (Map.Entry<String, List<DynamicObject>> entry : srcTypeMap.entrySet()) {
                    String srcBillType = entry.getKey();
                    List<DynamicObject> recBills = entry.getValue();
                    if (CollectionUtils.isEmpty(recBills)) {
                        continue;
                    }
                    List<String> srcNumbers = recBills.stream().map(v -> {
                        return v.getString("sourcebillnumber");
                    }).collect(Collectors.toList());
                    DynamicObject[] srcBills =
                        BusinessDataServiceHelper.load(srcBillType, "billno", new QFilter[] {new QFilter("billno", "in", srcNumbers)});
                    Arrays.stream(srcBills).forEach(v -> {
                        // The key is built by plain concatenation, the same form looked up when
                        // checking each bill and again in the transaction phase.
                        srcBillMap.put(srcBillType + v.getString("billno"), v.getPkValue());
                    });
                }

                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject recBill = dataEntity.getDataEntity();
                    String billType = recBill.getString("sourcebilltype");
                    String srcNumber = recBill.getString("sourcebillnumber");
                    boolean isChgvoucher = recBill.getBoolean("ischgvoucher");
                    // A bill already flagged by afterExecuteOperationTransaction is rejected
                    // before any voucher lookup.
                    if (isChgvoucher) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("凭证已变更，请勿重复执行。",
                            "RecBillChangeVoucherOp_0", "fi-cas-opplugin", new Object[] {}));
                        continue;
                    }
                    Object srcBilId = srcBillMap.get(billType + srcNumber);
                    Set<Long> vouchers = DapVoucherUtil.getBuildVch(Collections.singleton(srcBilId), billType);
                    if (CollectionUtils.isEmpty(vouchers)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("原收款单没有生成凭证，无需变更凭证。",
                            "RecBillChangeVoucherOp_1", "fi-cas-opplugin", new Object[] {}));
                        continue;
                    }
                    // The filters keep only vouchers that are not reversals and not yet reversed,
                    // sorted newest first, so index 0 is the most recently created candidate.
                    DynamicObject[] voucherObjs = BusinessDataServiceHelper.load("gl_voucher", "id,createtime,isreverse,hasreverse",
                        new QFilter[] {new QFilter("id", "in", vouchers), new QFilter("isreverse", "=", "0"),new QFilter("hasreverse", "=", "0")}, "createtime desc");
                    if (null == voucherObjs || voucherObjs.length == 0) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("当前校验到变更前收款单凭证已经被冲销，无需再次冲销，如需继续生成凭证，请通过收款单生成凭证功能实现",
                            "RecBillChangeVoucherOp_3", "fi-cas-opplugin", new Object[] {}));
                        continue;
                    }

                    // Only bills passing every check get an entry, keyed by source number alone.
                    vouchersMap.put(srcNumber, voucherObjs[0].getLong("id"));
                }
                // Option variables are strings, so both maps travel to the transaction phase as
                // JSON.
                getOption().setVariableValue(PARA_VOUCHERSMAP, JSON.toJSONString(vouchersMap));
                getOption().setVariableValue(PARA_SRCBILLMAP, JSON.toJSONString(srcBillMap));

            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Parsed back from the JSON stored by the validator; keys return as strings, matching the
        // String lookups below.
        Map<Object, Long> vouchersMap = JSON.parseObject(getOption().getVariables().get(PARA_VOUCHERSMAP),
            new TypeReference<Map<Object, Long>>() {
            }, new Feature[0]);

        Map<String, Object> srcBillMap = JSON.parseObject(getOption().getVariables().get(PARA_SRCBILLMAP),
            new TypeReference<Map<String, Object>>() {
            }, new Feature[0]);

        // A separate new transaction holds the reversal, tracking record and regeneration for
        // every bill in the batch, so a failure on any bill undoes the work done for all of them.
        try (TXHandle tx = TX.requiresNew();) {
            try {
                for (DynamicObject recBill : dataEntities) {
                    String srcBillNumber = recBill.getString("sourcebillnumber");
                    String srcBillType = recBill.getString("sourcebilltype");
                    Object srcBillId = srcBillMap.get(srcBillType + srcBillNumber);
                    Long voucherId = vouchersMap.get(srcBillNumber);
                    // 冲销原凭证
                    OperateOption operate = OperateOption.create();
                    // Sets the handtype variable to the string "false" on the reversal operation.
                    operate.setVariableValue("handtype", Boolean.FALSE.toString());
                    OperateServiceHelper.execOperate("voucheragainst", "gl_voucher", new Object[] {voucherId}, operate);
                    // The reversal is found as a reversal voucher whose sourcebill is the original
                    // voucher id, taking the newest if several exist.
                    DynamicObject[] againstVoucher = BusinessDataServiceHelper.load("gl_voucher", "id,org,period,booktype",
                        new QFilter[] {new QFilter("isreverse", "=", "1"), new QFilter("sourcebill", "=", voucherId)}, "createtime desc");
                    // Throwing here lands in the catch below, which rolls back the transaction.
                    if (null == againstVoucher || againstVoucher.length == 0) {
                        throw new KDBizException(ResManager.loadKDString("变更凭证失败。未生成红冲凭证。",
                            "RecBillChangeVoucherOp_2", "fi-cas-opplugin", new Object[] {}));
                    }
                    //为红冲凭证保存凭证追踪记录
                    saveDapTracker(againstVoucher[0], voucherId);
                    // Both variables are passed to the generation operation as the string "true".
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("ignoretemplateunique", Boolean.TRUE.toString());
                    option.setVariableValue("multidap", Boolean.TRUE.toString());
                    OperateServiceHelper.execOperate("generatevoucher", srcBillType, new Object[] {srcBillId}, option);
                }
            } catch (Exception ex) {
                // Rollback is marked before rethrowing, and the original message is kept in the
                // business exception so the operation reports why it failed.
                tx.markRollback();
                logger.error(String.format("change voucher fail, errorInfo[%s]", ex));
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();

        // The operation's entities may not hold every field, so the change bills are reloaded in
        // full by primary key before saving.
        List<Object> pkList = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        DynamicObject[] recChanges = BusinessDataServiceHelper.load(pkList.toArray(), EntityMetadataCache.getDataEntityType("cas_recchgbill"));
        Arrays.stream(recChanges).forEach(v -> {
            // Setting this flag makes the validator reject the same bills on a later run.
            v.set("ischgvoucher", true);
        });
        SaveServiceHelper.save(recChanges);
    }


    /**
     * 保存到凭证追踪记录表
     *
     * @param againstVoucher
     * @param voucherId
     */
    private void saveDapTracker(DynamicObject againstVoucher, Long voucherId) {
        // New tracking record that links the reversal voucher back to the same source bill as the
        // original voucher.
        DynamicObject againstDaptracker = BusinessDataServiceHelper.newDynamicObject("ai_daptracker");
        // Takes the first tracking record of the original voucher; if none exists, indexing [0]
        // throws, and the caller's catch rolls back the transaction.
        DynamicObject daptracker = BusinessDataServiceHelper.load("ai_daptracker", "billtype,vchtemplateid,sourcebillid", new QFilter[] { new QFilter("voucherid", "=", voucherId) })[0];
        // Bill type, source bill id and template are copied from the original record so the
        // reversal traces to the same source bill.
        againstDaptracker.set("billtype", daptracker.getDynamicObject("billtype").getPkValue());
        againstDaptracker.set("sourcebillid", daptracker.getLong("sourcebillid"));
        againstDaptracker.set("createdate", DateUtils.getCurrentDate());
        againstDaptracker.set("voucherid", againstVoucher.getPkValue());
        againstDaptracker.set("vchtemplateid", daptracker.getLong("vchtemplateid"));
        // Org, book type and period come from the reversal voucher itself rather than the original
        // record.
        againstDaptracker.set("org", againstVoucher.getDynamicObject("org").getPkValue());
        againstDaptracker.set("booktype", againstVoucher.getDynamicObject("booktype").getPkValue());
        againstDaptracker.set("period", againstVoucher.getDynamicObject("period").getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {againstDaptracker});
    }
}
