/*
 * Turns attachment panel entries, given as maps, into new, unsaved bd_attachment objects, one per
 * entry and in the same order.
 */
package kd.fi.cas.helper.ebext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 附件处理
 */
public class CasAttachmentHelper {

    /**
     * 附件面板的附件转为附件字段的附件（bd_attachment，已分配 id，未保存）
     */
    public static List<DynamicObject> attachmentPanelToAttachmentField(List<Map<String, Object>> attachments) {
        List<DynamicObject> result = new ArrayList<>(attachments.size());
        for (Map<String, Object> attachment : attachments) {
            DynamicObject field = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
            // Each object gets a fresh global id so it can be referenced before it is saved; the
            // panel's uid becomes the number, and name, url, size and type are copied across
            // unchanged.
            field.set("id", DBServiceHelper.genGlobalLongId());
            field.set("number", attachment.get("uid"));
            field.set("name", attachment.get("name"));
            field.set("url", attachment.get("url"));
            field.set("size", attachment.get("size"));
            field.set("type", attachment.get("type"));
            result.add(field);
        }
        return result;
    }
}
