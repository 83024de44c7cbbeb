/*
 * Builds the value of a multi-select base data property from plain base data objects.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 多选基础资料帮助类
 */
public class MultiBaseDataHelper {

    /** 由基础资料生成多选基础资料属性的值（每行的 fbasedataid 为一个基础资料） */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject bill, String prop, DynamicObject[] values) {
        // The bill's current collection is only read for its row type; this method never sets the
        // property, so the caller assigns the returned collection, in which each row holds both
        // the object and its primary key.
        DynamicObjectCollection own = bill.getDynamicObjectCollection(prop);
        DynamicObjectCollection result = new DynamicObjectCollection(own.getDynamicObjectType(), bill);
        for (DynamicObject value : values) {
            DynamicObject row = result.addNew();
            row.set("fbasedataid", value);
            row.set("fbasedataid_id", value.getPkValue());
        }
        return result;
    }
}
