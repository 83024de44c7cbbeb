/*
 * Checks each bill in a batch before payment cancellation and reports problems as error messages
 * instead of throwing, so every bill is checked. validate first does the batch-wide work once: it
 * loads the "ar_finarbill" records whose source is one of the batch's "cas_agentpaybill" ids, and
 * it has the injected JournalServiceAdapter collect booking errors per bill id. Each bill then
 * passes a chain of checks. The first five stop at their failure with continue, while the later
 * ones (linked receivable, refunds, journal errors, write-back validation) can each add a message
 * to the same bill.
 */
package kd.fi.cas.validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackValidateHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.util.EmptyUtil;

public class AgentCancelPayValidator extends AbstractValidator {

    /**
     * Supplied by the caller and used once per validate call to collect cancel-booking errors for
     * the whole batch.
     */
    private JournalServiceAdapter journalServiceAdapter;

    public AgentCancelPayValidator(JournalServiceAdapter journalServiceAdapter) {
        this.journalServiceAdapter = journalServiceAdapter;
    }

    @Override
    public void validate() {
        // The ids are read as strings for the IN filter on "sourcebillid"; the second list keeps
        // the bill entities for the id-keyed map below.
        List<String> agentIdList = Arrays.stream(this.dataEntities).map(dataEntity -> dataEntity.getDataEntity().getString("id")).collect(Collectors.toList());
        List<DynamicObject> agentBills = Arrays.stream(this.dataEntities).map(dataEntity -> dataEntity.getDataEntity()).collect(Collectors.toList());
        QFilter srcBillId = new QFilter("sourcebillid", "in", agentIdList);
        QFilter srcbilltype = new QFilter("sourcebilltype", "=", "cas_agentpaybill");
        DynamicObject[] arBillDts = BusinessDataServiceHelper.load("ar_finarbill", "id,sourcebillid,recorg.name,billstatus,billno", new QFilter[]{srcBillId, srcbilltype});
        // Keyed by the receivable's "sourcebillid"; Collectors.toMap throws IllegalStateException
        // if two loaded receivables share one source id.
        Map<Object, DynamicObject> agentDtsMap = Arrays.stream(arBillDts).collect(Collectors.toMap(arBill -> arBill.get("sourcebillid"), Function.identity()));
        Map<Long, ExtendedDataEntity> idExtendedDataEntity = new HashMap<>(this.dataEntities.length);
        // Collectors.toMap likewise throws on a duplicate bill id in the batch.
        Map<Long, DynamicObject> billMap = agentBills.parallelStream().collect(Collectors.toMap(bill -> bill.getLong("id"), Function.identity()));
        Map<Long, Exception> errorException = new HashMap<>(4);
        // Fills errorException with one entry per failing bill id; that map is matched against
        // each bill in the loop below.
        journalServiceAdapter.validateCancelBooks(billMap, errorException, new HashMap<>(), true);

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject agentPayBill = dataEntity.getDataEntity();
            Long id = agentPayBill.getLong("id");
            idExtendedDataEntity.put(id, dataEntity);
            String status = agentPayBill.getString("billstatus");
            // Only bills in the paid state go on; any other status gets one message and no further
            // checks.
            if (!BillStatusEnum.PAY.getValue().equals(status)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有已付款状态的单据允许取消付款。", "AgentPayErrorCode_7", "fi-cas-business", new Object[0]));
                continue;
            }
            String paymentchannel = agentPayBill.getString("paymentchannel");
            // Reached only for paid bills, so in effect a payment channel of "bei" alone blocks
            // cancellation.
            if (BillStatusEnum.PAY.getValue().equals(status) && "bei".equals(paymentchannel)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("已付款且支付渠道为银企互联不允许取消付款。", "AgentPayErrorCode_36", "fi-cas-business", new Object[0]));
                continue;
            }
            DynamicObject payerAcctBank = (DynamicObject) agentPayBill.get("payeracctbank");
            // A null account passes; only an account whose "acctstatus" is "closed" is rejected.
            if (EmptyUtil.isNoEmpty(payerAcctBank) && "closed".equals(payerAcctBank.getString("acctstatus"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款账户状态是已销户状态不允许操作取消付款。",  "PaymentCancelPayValidator_4", "fi-cas-opplugin", new Object[0]));
                continue;
            }
            boolean isCommitBE = agentPayBill.getBoolean("iscommitbe");
            if (isCommitBE) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("已提交银企的单据无法取消付款。", "AgentPayErrorCode_27", "fi-cas-business", new Object[0]));
                continue;
            }
            if (AgentPayBillHelper.isDelegAgent(agentPayBill)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("已委托其他组织付款，由受理方取消付款。", "AgentPayErrorCode_32", "fi-cas-business", new Object[0]));
                continue;
            }
            if (AgentPayBillHelper.isDelegPush(agentPayBill)) {
                // Looked up by the bill's primary key. With no linked receivable the check passes;
                // one whose billstatus is not "A" blocks cancellation.
                DynamicObject otherarbill = agentDtsMap.get(agentPayBill.getPkValue());
                if (otherarbill != null && !"A".equals(otherarbill.getString("billstatus"))) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s代发单生成了%2$s的%3$s其他应收单，目前不是暂存状态，不能删除，请先反向操作%s其他应收单，再取消付款。", "AgentPayErrorCode_33", "fi-cas-business", new Object[0]), agentPayBill.getString("billno"), otherarbill.getString("recorg.name"), otherarbill.getString("billno"), otherarbill.getString("billno")));
                }
            }

            DynamicObjectCollection entry = agentPayBill.getDynamicObjectCollection("entry");
            // One entry row flagged "e_isrefund" is enough to reject the bill.
            boolean anyMatch = entry.stream().anyMatch(entryRow -> entryRow.getBoolean("e_isrefund"));
            if(anyMatch) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("已经退款或退票的单据不能取消付款。", "AgentPayErrorCode_35", "fi-cas-business", new Object[0]));
            }

            // Only entries whose key equals this bill's id are reported, and each one is rewrapped
            // in a KDBizException carrying the same message.
            if (errorException.size() > 0) {
                for (Map.Entry<Long, Exception> exception : errorException.entrySet()) {
                    Long idPk = exception.getKey();
                    Exception error = exception.getValue();
                    if (!id.equals(idPk)) {
                        continue;
                    }
                    //如果有错误信息 加入到校验中
                    exceptionProcess(idExtendedDataEntity.get(id), new KDBizException(error.getMessage()), ErrorLevel.Error);
                }
            }


            // 回写目标单据的取消付款校验
            try {
                // Any exception from the write-back check becomes an error message for this bill,
                // so the loop goes on with the rest of the batch.
                WriteBackValidateHelper.writeBackValidate(agentPayBill, WriteBackOperateEnum.CANCELPAYVALIDATE, AgentWriteBackConsumer.class);
            } catch (Exception e) {
                this.addErrorMessage(dataEntity, e.getMessage());
            }
        }
    }

    /**
     * Adds the message at the given level and also marks the whole validation result as failed.
     * addErrorMessage does neither of these for the journal errors.
     */
    protected void exceptionProcess(ExtendedDataEntity dataEntity, Exception e, ErrorLevel error) {
        this.addMessage(dataEntity, e.getMessage(), error);
        this.getValidateResult().setSuccess(false);
    }
}
