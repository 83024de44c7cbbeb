/*
 * Checks receiving bills before a refund or renote is written back to payables. For each bill it
 * requires the isrefund flag and rejects bills with any settled entry row. It then looks up the
 * payment bill whose refundbillid points at this bill. If that payment bill exists, it aborts when
 * either bill id is locked in a distributed transaction. Otherwise it asks the remote payables
 * service RefundAndRenoteValidateService whether the write-back may proceed, and a non-"0" result
 * code becomes this bill's error.
 */
package kd.fi.cas.validator;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.business.writeback.ar.ArWriteBackHelper;
import kd.fi.cas.business.writeback.ar.bean.RefundAndRenoteOrCancelParam;
import kd.fi.cas.business.writeback.ar.bean.Result;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 收款单退款、退票反写应付前的校验
 */
public class ReceivingBillRefundPayAPValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Boolean isRefund = dataEntity.getBoolean("isrefund");
            // A missing flag adds an error but does not skip the remaining checks, so one bill can
            // collect several messages.
            if (!isRefund) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据未进行退款、退票，无需执行反写。", "ReceivingBillRefundPayAPValidator_0", "fi-cas-opplugin", new Object[]{}));
            }

            //仅未被结算的支持退销
            DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entry");
            for (DynamicObject d : entry) {
                BigDecimal e_settledamt = d.getBigDecimal("e_settledamt");
                // Any row with a settled amount above zero fails the bill. Zero or negative
                // settled amounts pass.
                if (e_settledamt.compareTo(BigDecimal.ZERO) > 0) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("收款单已结算。", "ReceivingBillRefundPayAPValidator_1", "fi-cas-opplugin", new Object[]{}));
                    // The break stops after the first settled row, so a bill gets at most one
                    // "already settled" message however many rows are settled.
                    break;
                }
            }
            //获取付款单
            QFilter filter = new QFilter("refundbillid", "=", dataEntity.getPkValue());
            // This loads only the fields the write-back parameter and status check read.
            DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", "id,sourcebilltype,billstatus,entry.id,entry.e_refundamt", new QFilter[]{filter});
            if (ArrayUtils.isNotEmpty(payBills)) {
                // When several payment bills reference this receiving bill, only the first one
                // returned is used.
                DynamicObject payBill = payBills[0];
                payBill.getString("sourcebilltype");
                String payId = String.valueOf(payBill.getLong("id"));
                long revId = dataEntity.getLong("id");
                List<String> ids = Stream.of(payId, String.valueOf(revId)).collect(Collectors.toList());
                List<String> lockedIds = TxCheckUtil.getLocked(ids);//返回在分布式事务中锁住的id
                // A lock on either id throws instead of adding a message, so the whole operation
                // stops, including the checks for bills later in the batch.
                if (CollectionUtils.containsAny(lockedIds, ids)) {
                    String error = ResManager.loadKDString("还在分布式事务中，不能操作。", "PaymentCancelPayValidator_5", "fi-cas-opplugin", new Object[]{});
                    throw new KDBizException(error);
                }
                // Example: a payment bill whose billstatus equals BillStatusEnum.REFUND's value is
                // validated as REFUND, and every other status is validated as RENOTE.
                WriteBackOperateEnum operateEnum = BillStatusEnum.REFUND.getValue().equals(payBill.getString("billstatus")) ? WriteBackOperateEnum.REFUND : WriteBackOperateEnum.RENOTE; //付款单为退款状态时按退款反写，否则按退票重开
                RefundAndRenoteOrCancelParam param = ArWriteBackHelper.buildRefundRenoteParam(payBill, revId, operateEnum);
                // The parameter crosses the service boundary as a JSON string.
                Object res = DispatchServiceHelper.invokeBizService("fi", "ap", "RefundAndRenoteValidateService", "validate", new Object[]{JSONObject.toJSONString(param)});
                // The untyped service return is serialized and parsed back so it can be read as a
                // Result.
                Result result = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(res), Result.class);
                if (!"0".equals(result.getCode())) {
                    this.addErrorMessage(extendedDataEntity, result.getErrorInfo());
                }
            }
        }
    }
}
