/*
 * Payment-handling consumer whose writeSource never changes a cas source. Cas sources only get the
 * base existence check, and other applications still get dispatch.
 */
package kd.fi.cas.business.writeback;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;

/**
 * 付款单付款、取消付款、退单、删除、退款退票时回写源单
 */
public class PaymentDisposeConsumer extends AbstractWriteBackConsumer {

    @Override
    protected boolean writeSource(DynamicObject bill, DynamicObject source, WriteBackOperateEnum operate, Map<String, Object> param) {
        // 出纳自己的源单（付款申请、调拨申请）由其单据的回写处理，这里只校验源单存在
        return false;
    }
}
