/*
 * Save-time consumer for payment and exchange bills that leaves cas sources unchanged. Only the
 * base existence check and cross-application dispatch take effect.
 */
package kd.fi.cas.business.writeback;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;

/**
 * 付款单、外币兑换单保存（兑换、取消兑换）时回写源单
 */
public class PaymentSaveOrSubmitWriteBackConsumer extends AbstractWriteBackConsumer {

    @Override
    protected boolean writeSource(DynamicObject bill, DynamicObject source, WriteBackOperateEnum operate, Map<String, Object> param) {
        // 出纳自己的源单只校验存在，不改写
        return false;
    }
}
