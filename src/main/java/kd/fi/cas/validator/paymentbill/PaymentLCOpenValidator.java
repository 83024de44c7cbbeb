/*
 * Checks payment bills whose settlement type is letter-of-credit opening against the
 * letter-of-credit module during save, submit, audit, pay and unaudit. It first narrows the batch
 * to such bills that carry a settlement number. On save or submit it also rejects any of them that
 * use the bank-enterprise channel. Operations in the map send one object per bill id to
 * LetterCreditService and turn its per-id messages into errors. Unaudit is blocked when a
 * lc_lettercredit record names the bill as its cas_paybill source.
 */
package kd.fi.cas.validator.paymentbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.service.LetterCreditService;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

public class PaymentLCOpenValidator extends AbstractValidator {

    /**
     * Maps this validator's operation keys to the operation names LetterCreditService expects,
     * e.g. "submit" becomes "submitValidate"; keys absent here, such as unaudit, never reach the
     * service call.
     */
    private static final Map<String, String> CASOP_TO_LCOPMAP = new HashMap<>(8);
    static {
        CASOP_TO_LCOPMAP.put("save", "saveValidate");
        CASOP_TO_LCOPMAP.put("submit", "submitValidate");
        CASOP_TO_LCOPMAP.put("audit", "auditValidate");
        CASOP_TO_LCOPMAP.put("pay", "payValidate");
    }

    @Override
    public void validate() {

        String operateKey = getOperateKey();
        // Save and submit share the channel check and the id assignment below; every other key is
        // only filtered.
        boolean saveAndSubmit = "save".equals(operateKey) || "submit".equals(operateKey);
        List<ExtendedDataEntity> lcOpenEntityList;

        if (saveAndSubmit) {

            lcOpenEntityList = new ArrayList<>(this.dataEntities.length);

            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject info = dataEntity.getDataEntity();
                DynamicObject settleType = info.getDynamicObject("settletype");
                String settletNumber = info.getString("settletnumber");
                boolean lcOpenSettlement = PayBillHepler.isLCSettlement(settleType, SettleMentTypeEnum.CREDITOPEN);

                // A bill rejected here is not passed to the service, so it gets only this one
                // error.
                if (lcOpenSettlement && PaymentChannelEnum.BEI.getValue().equals(info.getString("paymentchannel"))) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("当结算方式类别为“信用证开立”时，支付渠道不允许选择银企互联。", "PaymentLCOpenValidator_2", "fi-cas-opplugin", new Object[0]));
                    continue;
                }
                // Bills without a settlement number are ignored entirely, even when the settlement
                // type is letter-of-credit opening.
                if (lcOpenSettlement && StringUtils.isNotBlank(settletNumber)) {
                    lcOpenEntityList.add(dataEntity);
                }
            }
        } else {
            // Outside save and submit the payment channel is not checked; only settlement type and
            // settlement number decide.
            lcOpenEntityList = Arrays.stream(this.dataEntities)
                    .filter(data1 -> {
                        DynamicObject info1 = data1.getDataEntity();
                        DynamicObject settleType1 = info1.getDynamicObject("settletype");
                        String settletNumber1 = info1.getString("settletnumber");
                        return StringUtils.isNotBlank(settletNumber1) && PayBillHepler.isLCSettlement(settleType1, SettleMentTypeEnum.CREDITOPEN);
                    })
                    .collect(Collectors.toList());
        }

        if (!lcOpenEntityList.isEmpty()) {

            if (CASOP_TO_LCOPMAP.containsKey(operateKey)) {

                if (saveAndSubmit) {

                    for (ExtendedDataEntity data : lcOpenEntityList) {
                        //新增时先生成单据id
                        DynamicObject dataEntity = data.getDataEntity();
                        Long pkValue = (Long) dataEntity.getPkValue();
                        // New bills have no key yet; an id is generated for cas_paybill so they
                        // can be grouped and matched with the service's per-id results below.
                        if (pkValue == null || pkValue == 0) {
                            long id = DB.genLongId("cas_paybill");
                            dataEntity.set("id", id);
                        }
                    }
                }

                // Grouping by primary key sends entities that share an id only once; the first
                // entity of each group stands for that id.
                Map<Long, List<ExtendedDataEntity>> idToObjMap = lcOpenEntityList.stream()
                        .collect(Collectors.groupingBy(e -> (Long) e.getDataEntity().getPkValue()));

                List<DynamicObject> dynObjList = idToObjMap.values().stream()
                        .map(e -> e.get(0).getDataEntity())
                        .collect(Collectors.toList());

                String lcOperate = CASOP_TO_LCOPMAP.get(operateKey);
                // The service answers with bill id to message; an id with a blank message counts
                // as passing.
                Map<Long, String> idToMsgMap = LetterCreditService.callLetterCreditService(lcOperate, dynObjList);

                if (idToMsgMap != null && !idToMsgMap.isEmpty()) {
                    for (Map.Entry<Long, String> idToMsg : idToMsgMap.entrySet()) {
                        Long id = idToMsg.getKey();
                        // The error is attached only to the first entity with that id.
                        ExtendedDataEntity dataEntity = idToObjMap.get(id).get(0);
                        String errorMsg = idToMsg.getValue();
                        if (StringUtils.isNotBlank(errorMsg)) {
                            this.addErrorMessage(dataEntity, errorMsg);
                        }
                    }
                }
            } else if ("unaudit".equals(operateKey)) {

                // Settlement numbers are matched against letter-of-credit bill numbers; duplicate
                // numbers collapse in the set.
                Set<String> lcBillNoSet = lcOpenEntityList.stream().map(d -> d.getDataEntity().getString("settletnumber")).collect(Collectors.toSet());

                DynamicObjectCollection letterCreditColl = QueryServiceHelper.query("lc_lettercredit",
                        "id,billno,sourcebilltype,srcbillid",
                        new QFilter[]{
                                new QFilter("billno", "in", lcBillNoSet)}
                );

                // Keys each letter-of-credit record by its source bill id and collects the source
                // bill types, so a bill id with two records maps to a list of two types.
                Map<Long, List<String>> payBillIdToBillTypeMap = letterCreditColl.stream()
                        .collect(Collectors.groupingBy(l -> l.getLong("srcbillid"),
                                Collectors.mapping(l -> l.getString("sourcebilltype"), Collectors.toList())));

                for (ExtendedDataEntity data : lcOpenEntityList) {
                    Long id = data.getDataEntity().getLong("id");
                    List<String> billTypeList = payBillIdToBillTypeMap.get(id);
                    if (EmptyUtil.isEmpty(billTypeList)) {
                        continue;
                    }
                    // Only the first source type is examined, and unaudit is blocked only when it
                    // is cas_paybill.
                    String billType = billTypeList.get(0);
                    if ("cas_paybill".equals(billType)) {
                        this.addErrorMessage(data, ResManager.loadKDString("付款处理单已下推信用证开证处理，不允许反审核。如需反审核，请删除下推的开证处理单。", "PaymentLCOpenValidator_1", "fi-cas-opplugin", new Object[0]));
                    }
                }
            }

        }
    }
}
