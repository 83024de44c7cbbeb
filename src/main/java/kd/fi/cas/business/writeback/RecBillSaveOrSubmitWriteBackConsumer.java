/*
 * Save and submit consumer for receipt bills that never modifies cas sources. The base class still
 * checks they exist and dispatches other applications.
 */
package kd.fi.cas.business.writeback;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;

/**
 * 收款单保存、提交时回写源单
 */
public class RecBillSaveOrSubmitWriteBackConsumer extends AbstractWriteBackConsumer {

    @Override
    protected boolean writeSource(DynamicObject bill, DynamicObject source, WriteBackOperateEnum operate, Map<String, Object> param) {
        // 出纳自己的源单只校验存在，不改写
        return false;
    }
}
