/*
 * Asks supply-chain services whether pay bills overpay their core documents. For each core
 * document type in INTERFACE_MAP, it picks the bills with at least one entry of that type. It
 * builds one parameter map per bill holding header fields and only the matching entries, and sends
 * the whole list to the mapped service in one call. The service returns bill id to message, and
 * each message becomes an error on the bill with that pk. A bill whose entries cite several core
 * types is sent to each matching service, each time with only that type's entries.
 */
package kd.fi.cas.validator.pay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.helper.DynamicObjectHelper;

/**
 * @description：付款单超付校验
 */
public class PayBillScmcValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(PayBillScmcValidator.class);

    // 核心单据类型 -> 应用.云.服务.方法
    private static final Map<String, String> INTERFACE_MAP = new HashMap<String, String>() {
        {
            put("sctm_scpo", "scmc.sctm.SctmPoFiValidateService.payBillOverPayValService");
            // 采购订单
            put("pm_purorderbill", "scmc.pm.PurOrderFiValidateService.payBillOverPayValService");
            put("conm_purcontract", "scmc.conm.PurConmService.payBillOverPayValService");
        }
    };

    @Override
    public void validate() {
        ExtendedDataEntity[] payBillEntitys = getDataEntities();
        List<DynamicObject> payBillList = Arrays.stream(payBillEntitys).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        for (Map.Entry<String, String> interfaceObj : INTERFACE_MAP.entrySet()) {
            String scmcSourceType = interfaceObj.getKey();

            List<DynamicObject> sameSourcePayBills = payBillList.stream()
                    .filter(p -> {
                        DynamicObjectCollection entryList = p.getDynamicObjectCollection("entry");
                        // Bills with a null entry collection are left out, so the entry loop below
                        // always has a collection.
                        return entryList != null && entryList.stream().anyMatch(e -> scmcSourceType.equals(e.getString("e_corebilltype")));
                    })
                    .collect(Collectors.toList());

            if (CollectionUtils.isEmpty(sameSourcePayBills)) {
                continue;
            }

            // Each map holds id, billno, payee and an "entry" list; the list is added before it is
            // filled, so filling it updates the map.
            List<Map<String, Object>> paramList = sameSourcePayBills.stream().map(payBill -> {
                Map<String, Object> param = new HashMap<>(6);
                param.put("id", payBill.getPkValue());
                param.put("billno", payBill.getString("billno"));
                param.put("payee", payBill.getLong("payee"));

                DynamicObjectCollection entryList = payBill.getDynamicObjectCollection("entry");
                List<Map<String, Object>> entrys = new ArrayList<>(entryList.size());
                param.put("entry", entrys);
                for (DynamicObject payEntry : entryList) {
                    // Entries of other core types are left out of this call; they go to their own
                    // service on another pass of the outer loop.
                    if (!scmcSourceType.equals(payEntry.getString("e_corebilltype"))) {
                        continue;
                    }
                    Map<String, Object> entryParam = new HashMap<>(8);
                    entryParam.put("e_corebilltype", payEntry.getString("e_corebilltype"));
                    entryParam.put("e_corebillid", payEntry.getLong("e_corebillid"));
                    entryParam.put("settleorg", DynamicObjectHelper.getPk(payEntry,"settleorg"));
                    entryParam.put("e_payableamt", payEntry.getBigDecimal("e_payableamt"));
                    entryParam.put("e_refundamt", payEntry.getBigDecimal("e_refundamt"));
                    entrys.add(entryParam);
                }

                return param;
            }).collect(Collectors.toList());
            // The regex "[.]" matches a literal dot;
            // "scmc.pm.PurOrderFiValidateService.payBillOverPayValService" gives app "scmc", cloud
            // "pm", service "PurOrderFiValidateService" and method "payBillOverPayValService".
            String[] serviceInfo = interfaceObj.getValue().split("[.]");
            logger.info("PayBillScmcValidator start", interfaceObj.getValue());
            // The whole list is passed as a single argument, and the reply is cast to a map of
            // bill pk to error text.
            Map<Long, String> resultMap = (Map<Long, String>) DispatchServiceHelper.invokeBizService(serviceInfo[0], serviceInfo[1], serviceInfo[2], serviceInfo[3], new Object[]{paramList});
            logger.info("PayBillScmcValidator end", resultMap);
            // A null or empty reply means no bill of this type overpays.
            if (resultMap == null || resultMap.isEmpty()) {
                continue;
            }
            for (Map.Entry<Long, String> result : resultMap.entrySet()) {
                // Finds the bill whose pk equals the returned key by a linear scan; keys that
                // match no bill in this batch add no error.
                Optional<ExtendedDataEntity> entityOp = Arrays.stream(payBillEntitys).filter(p -> {
                    Long billPkId = (Long) p.getBillPkId();
                    return billPkId != null && billPkId.equals(result.getKey());
                }).findFirst();
                entityOp.ifPresent(extendedDataEntity -> this.addErrorMessage(extendedDataEntity, result.getValue()));
            }
        }
    }
}
