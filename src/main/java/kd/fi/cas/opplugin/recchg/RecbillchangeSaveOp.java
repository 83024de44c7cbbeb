/*
 * Runs around saving a receipt change bill (cas_recbill_change). It registers a quotation
 * validator and requests the fields the later steps read. Inside the save transaction it fills
 * payer, source-system and change-type fields on each change bill and marks the source receipt
 * bill it points to. The work branches on the operation variable "source": "sm" rebuilds the
 * bill's b-side entries from a serialized pre-change snapshot passed in "serializeRecList", while
 * "claim" and every other value set the receipt's status to "E". After the operation transaction,
 * each change bill is linked to its receipt through CasBotpHelper, and for "sm" or "claim" the
 * receipt's claim record is removed first.
 */
package kd.fi.cas.opplugin.recchg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.ChangeTypeEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.enums.SourceSysEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.SerializeHelper;
import kd.fi.cas.validator.QuotationOpValidator;

public class RecbillchangeSaveOp extends AbstractOperationServicePlugIn{
    /**
     * Used only to record failures when removing a receipt's claim record after the transaction.
     */
    private static Log log = LogFactory.getLog(RecbillchangeSaveOp.class);
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        //时点汇率校验
        e.getValidators().add(new QuotationOpValidator());

    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Every field read or written in beginOperationTransaction is requested here so that it is
        // present on the loaded change bills.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("billstatus");
        fieldKeys.add("bbillstatus");
        fieldKeys.add("chgreson");
        fieldKeys.add("payerformid");
        fieldKeys.add("isdelete");
        fieldKeys.add("actrecamt");
        fieldKeys.add("isdelete");
        fieldKeys.add("bbillstatus");
        fieldKeys.add("receivingtype");
        fieldKeys.add("quotation");
        fieldKeys.add("basecurrency");

        //付款人
        fieldKeys.add("payertype");
        fieldKeys.add("itempayer");
        fieldKeys.add("itempayertype");
        fieldKeys.add("payer");
        fieldKeys.add("hotaccount");

        // Pulls in every property of both entry collections, including the b-suffixed bentry
        // fields that the "sm" branch fills.
        fieldKeys.addAll(EntityPropertyHelper.getEntryPropertys("cas_recbill_change", "entry"));
        fieldKeys.addAll(EntityPropertyHelper.getEntryPropertys("cas_recbill_change", "bentry"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities(); //获取收款单变更单据
        // Caches receipt bills by source bill id, so several change bills pointing to the same
        // receipt share one loaded object and it is saved once; insertion order fixes the save
        // order.
        Map<Object, DynamicObject> recBillMap = new LinkedHashMap<>(10);
        //修改前的收款单以序列化形式传入
        String serializeRecListStr = getOption().getVariableValue("serializeRecList", null);
        // Stays empty when the variable is absent, so no snapshots exist and the "sm" branch skips
        // rebuilding bentry.
        List<String> serializeRecList = new ArrayList(10);
        List<DynamicObject> recBillObjBeforeList = new ArrayList(10);

        if (null != serializeRecListStr){
            serializeRecList = SerializationUtils.fromJsonString(serializeRecListStr, List.class);
        }
        for(String serializeRec : serializeRecList){
            DynamicObject recBillObjBefore = SerializeHelper.deserializeDynamicObj("cas_recbill", serializeRec);
            recBillObjBeforeList.add(recBillObjBefore);
        }
        // Groups snapshots by receipt id; only the first snapshot for each id is used later.
        Map<Long, List<DynamicObject>> recBillObjBeforeMap = recBillObjBeforeList.stream().collect(Collectors.groupingBy(o -> o.getLong("id")));
        String source = getOption().getVariableValue("source", null);
        String operate = getOption().getVariableValue("operate", null);
        for (DynamicObject data : dataEntities) {
            // loadSingle runs only the first time a sourcebillid is seen; later change bills for
            // the same receipt reuse the cached object.
            DynamicObject recBill = recBillMap.computeIfAbsent(data.get("sourcebillid"), k -> BusinessDataServiceHelper.loadSingle(k, data.getString("sourcebilltype")));
            // Copies the header payer into the item-payer fields, setting both the reference and
            // its _id column.
            data.set("itempayertype", data.get("payertype"));
            data.set("itempayer", data.get("payer"));
            data.set("itempayer_id", data.get("payer"));
            //销售业务匹配收款
            if(!EmptyUtil.isEmpty(source) && "sm".equals(source)){
                data.set("sourcesys", SourceSysEnum.SM.getValue());
                data.set("changetype", ChangeTypeEnum.BUSINESS.getValue());
                //更新变更单的反面
                List<DynamicObject> recListBefore = recBillObjBeforeMap.get(data.get("sourcebillid"));
                // Rebuilds bentry only when a pre-change snapshot exists for this receipt;
                // otherwise the b-side entries already loaded with the change bill are kept.
                if(recListBefore !=null && recListBefore.size()>0 && CasHelper.isNotEmpty(recListBefore)){
                    DynamicObject recBefore = recListBefore.get(0);
                    //清空反面值
                    data.set("bentry", null);
                    DynamicObjectCollection recEntryCol = recBefore.getDynamicObjectCollection("entry");
                    DynamicObjectCollection changeEntryCol = data.getDynamicObjectCollection("bentry");
                    // Property sets are fetched with a trailing dot. A receipt entry field named k
                    // is copied to the change-entry field k + "b" only if bentry defines that
                    // field, so receipt fields without a b counterpart are dropped.
                    Set<String> changeFields = EntityPropertyHelper.getEntryPropertys("cas_recbill_change", "bentry.");
                    Set<String> recFields = EntityPropertyHelper.getEntryPropertys("cas_recbill", "entry.");
                    for (DynamicObject recEntry : recEntryCol) {
                        // Adds one bentry row for each snapshot entry row, in the same order.
                        DynamicObject changeEntry = changeEntryCol.addNew();
                        for (String recField : recFields) {
                            if (changeFields.contains(recField + "b")) {
                                changeEntry.set(recField + "b", recEntry.get(recField));
                            }
                        }
                    }
                }

                // Any operate value other than "sallMatch", null included, gets the cancel-match
                // reason.
                if("sallMatch".equals(operate)){
                    //变更原因
                    data.set("chgreson",ResManager.loadKDString("销售业务匹配收款","RecbillchangeSaveOp_0",
                            "fi-cas-opplugin", new Object[0]));
                } else {
                    data.set("chgreson", ResManager.loadKDString("销售业务取消匹配收款", "RecbillchangeSaveOp_1",
                            "fi-cas-opplugin", new Object[0]));
                }
                // Status "C" is set on the change bill itself. The receipt loaded above is left
                // unchanged in this branch but is still saved with the others at the end.
                data.set("billstatus", "C");
            }else if(!EmptyUtil.isEmpty(source) && "claim".equals(source)){
                //认领操作
                recBill.set("billstatus", "E");
                data.set("sourcesys", SourceSysEnum.CAS.getValue());
                //变更单类型
                data.set("changetype", ChangeTypeEnum.CLAIM.getValue());
            }else{
                // A null source also reaches this branch. The org-level parameter cs113 is read
                // for each change bill; only the value 1 sets hotaccount, and any other value
                // leaves it as loaded.
                int changeType = SystemParameterHelper.getParameterInteger(data.getDynamicObject("org").getLong("id"), "cs113");
                if(changeType == 1 ){
                    data.set("hotaccount", HotAccountEnum.HOTBILL.getValue());
                }
                //手工变更操作
                recBill.set("billstatus", "E");
                data.set("sourcesys", SourceSysEnum.CAS.getValue());
                //变更单类型
                data.set("changetype", ChangeTypeEnum.HAND.getValue());
            }
        }
        // A single save call covers every receipt bill touched in the loop, inside the operation's
        // transaction.
        SaveServiceHelper.save(recBillMap.values().toArray(new DynamicObject[0]));
    }
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        String source = getOption().getVariableValue("source", null);
        for (DynamicObject dataEntity : dataEntities) {
            // These casts assume the primary key and sourcebillid hold Long values.
            Long recBillChangeId = (Long)dataEntity.getPkValue();
            Long sourcebillid = (Long)dataEntity.get("sourcebillid");
            //销售业务匹配及认领时，需同步修改源单的认领
            if(!EmptyUtil.isEmpty(source) && ("sm".equals(source) || "claim".equals(source))) {
                //变更单已保存，再删除源单认领
                try (TXHandle txHandle = TX.requiresNew("updateRation")) {
                    // The removal runs in its own new transaction, so a failure here does not roll
                    // back the change bill already saved. The exception is logged and the loop
                    // continues.
                    try{
                        CasBotpHelper.deleteRation(sourcebillid,recBillChangeId);
                    }catch (Exception ex){
                        log.error("e","RecbillchangeSaveOp----"+ex.getMessage());
                    }
                }
            }
            // Runs for every change bill whatever the source, linking the receipt bill to the
            // change bill.
            CasBotpHelper.saveRelation("cas_recbill",sourcebillid,"cas_recchgbill",recBillChangeId);
        }
    }
}
