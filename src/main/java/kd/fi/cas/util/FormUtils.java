/*
 * Removes entry rows in which every listed field is null, an empty string or a zero BigDecimal;
 * rows holding any other value are kept.
 */
package kd.fi.cas.util;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据数据工具
 */
public class FormUtils {

    /**
     * 删除分录中给定字段全为空（或为 0）的行
     */
    public static void deleteEmptyRows(DynamicObject bill, String entryName, String[] fields) {
        Iterator<DynamicObject> rows = bill.getDynamicObjectCollection(entryName).iterator();
        while (rows.hasNext()) {
            DynamicObject row = rows.next();
            boolean empty = true;
            for (String field : fields) {
                Object value = row.get(field);
                // A string of spaces counts as filled here, and an empty fields array leaves empty
                // true, so every row is removed.
                if (value != null && !(value instanceof BigDecimal && ((BigDecimal) value).signum() == 0) && !"".equals(value)) {
                    empty = false;
                    break;
                }
            }
            if (empty) {
                rows.remove();
            }
        }
    }
}
