/*
 * Receipt collection consumer that leaves cas sources unchanged. The base existence check and
 * other-application dispatch do the work.
 */
package kd.fi.cas.business.writeback;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;

/**
 * 收款单收款、取消收款、删除、退款时回写源单
 */
public class RecWriteBackConsumer extends AbstractWriteBackConsumer {

    @Override
    protected boolean writeSource(DynamicObject bill, DynamicObject source, WriteBackOperateEnum operate, Map<String, Object> param) {
        // 出纳自己的源单只校验存在，不改写
        return false;
    }
}
