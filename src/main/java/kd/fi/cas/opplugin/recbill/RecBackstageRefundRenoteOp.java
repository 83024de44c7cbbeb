/*
 * Runs a background refund re-note for one receipt bill inside the operation transaction. It
 * builds a new cas_refund_renote object that links the receipt bill to the entries of a related
 * bill, whose type, id and optional entry id list come from the operation option's variables. It
 * then executes the refundrenote operation on that object. Each outcome, whether success, failure
 * result, exception or no matching entries, is saved through RefundLogExecutor. Any outcome other
 * than success then raises KDBizException.
 */
package kd.fi.cas.opplugin.recbill;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.log.RefundLogExecutor;
import kd.fi.cas.validator.rec.RecBackstageRefundRenoteValidator;

import org.apache.commons.lang3.StringUtils;

public class RecBackstageRefundRenoteOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(RecBackstageRefundRenoteOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Only id is requested because it is the sole field read from the receipt bill, copied
        // into revlist below.
        fieldKeys.add("id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new RecBackstageRefundRenoteValidator());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Only the first data entity is used, so any further bills in the same batch get no
        // re-note.
        DynamicObject revBill = e.getDataEntities()[0];
        OperateOption option = this.getOption();
        Map<String, String> variables = option.getVariables();
        String billType = variables.get("billType");
        String billId = variables.get("billId");
        String entryIdsStr = variables.get("entryIds");
        List<Long> entryIds = null;
        // When the variable is blank, entryIds stays null and the query below is limited by bill
        // id only.
        if(StringUtils.isNotBlank(entryIdsStr)) {
            // Expects a JSON array of numbers, e.g. "[101,102]" gives the list 101L, 102L.
            entryIds = JSONObject.parseArray(entryIdsStr, Long.class);
        }
        MainEntityType casRefundRenoteType = EntityMetadataCache.getDataEntityType("cas_refund_renote");
        DynamicObject refundObj = new DynamicObject(casRefundRenoteType);
        refundObj.set("relebilltype", billType);
        refundObj.set("relewithinfo", true);
        DynamicObjectType revListType = ((DynamicCollectionProperty) casRefundRenoteType.getProperty("revlist")).getDynamicCollectionItemPropertyType();
        // Created with refundObj as owner so the rows belong to the new re-note object.
        DynamicObjectCollection revList = new DynamicObjectCollection(revListType, refundObj);
        DynamicObject revInfo = new DynamicObject(revListType);
        revInfo.set("revid", revBill.get("id"));
        revList.add(revInfo);
        refundObj.set("revlist", revList);
        DynamicObjectType releBillListType = ((DynamicCollectionProperty) casRefundRenoteType.getProperty("relebilllist")).getDynamicCollectionItemPropertyType();
        DynamicObjectCollection releBillList = new DynamicObjectCollection(releBillListType, refundObj);
        // billId must parse as a long; a missing or non-numeric value throws NumberFormatException
        // before any log is saved.
        QFilter filter = new QFilter("id", "=", Long.parseLong(billId));
        if(CollectionUtils.isNotEmpty(entryIds)) {
        	filter.and("entry.id", "in", entryIds);
		}
        // Selecting entry fields returns one row per matching entry, so a bill with three matching
        // entries yields three rows sharing the same id.
        DynamicObjectCollection refundList = QueryServiceHelper.query(billType, "id,isdiffcur,entry.id,entry.e_remainrefundamt", filter.toArray());
        // Defaults to refund and is passed to both the log executor and the inner operation.
        String operateKey = variables.getOrDefault("operateKey", "refund");
        RefundLogExecutor logExecutor = new RefundLogExecutor(refundObj, operateKey);
        if(CollectionUtils.isNotEmpty(refundList)) {
            boolean isDiffer = false;
            if("cas_paybill".equals(billType)) {
                // Checking the first row is enough because every row carries the same bill id and
                // therefore the same header flag.
                if(refundList.get(0).getBoolean("isdiffcur")) {
                    // Re-queried without entry fields so the refund amount comes from the header
                    // dpamt instead of per-entry remaining amounts.
                    refundList = QueryServiceHelper.query(billType, "id,dpamt", filter.toArray());
                    isDiffer = true;
                }
            }
            DynamicObject releBill;
            for(DynamicObject refundBill : refundList) {
                releBill = new DynamicObject(releBillListType);
                releBill.set("id", refundBill.get("id"));
                if(isDiffer) {
                    // In the differing-currency case no entryid is set, so the row refers to the
                    // bill as a whole.
                    releBill.set("currentrefundamt", refundBill.get("dpamt"));
                } else {
                    releBill.set("entryid", refundBill.get("entry.id"));
                    releBill.set("currentrefundamt", refundBill.get("entry.e_remainrefundamt"));
                }
                releBillList.add(releBill);
            }
            refundObj.set("relebilllist", releBillList);
            // 执行退款申请
            OperateOption refundOption = OperateOption.create();
            refundOption.setVariableValue("operateKey", operateKey);
            OperationResult result;
            try {
                // Failures are normally reported in the returned result; the catch covers
                // exceptions that still escape.
                result = OperateServiceHelper.execOperateWithoutThrow("refundrenote", "cas_refund_renote", new DynamicObject[]{refundObj}, refundOption);
            } catch (Exception ex) {
                logger.error("BackstageRefundRenote exec refundrenote error", ex);
                OperationResult errResult = new OperationResult();
                errResult.setSuccess(false);
                errResult.setMessage(ex.getMessage());
                // The failure is logged before rethrowing so the log survives even though the
                // operation aborts.
                logExecutor.saveLog(errResult);
                throw new KDBizException(ex.getMessage());
            }
            if(!result.isSuccess()) {
                // Turns the failed result's messages into one text used for both the log line and
                // the exception.
                String failResultMsg = CasHelper.getFailResultMsg(result);
                logger.error("BackstageRefundRenote exec refundrenote fail: " + failResultMsg);
                logExecutor.saveLog(result);
                throw new KDBizException(failResultMsg);
            }
            // Successful results are logged as well, so every path writes exactly one log entry.
            logExecutor.saveLog(result);
        } else {
            // Reached when billId matches no bill of billType, or none of its entries match
            // entryIds.
            logger.error("BackstageRefundRenote exec refundrenote entry is empty");
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            result.setMessage("entry is empty");
            logExecutor.saveLog(result);
            throw new KDBizException("entry is empty");
        }
    }
}
