// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** Attachments are the store's bos_attachment objects: billtype, interid, attachmentpanel, uid, name, url, size, type. */
public class AttachmentServiceHelper {
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> result = new ArrayList<>();
        QFilter filter = new QFilter("billtype", "=", formId).and("interid", "=", String.valueOf(pkId)).and("attachmentpanel", "=", attachKey);
        for (DynamicObject a : Store.get().query("bos_attachment", filter)) {
            Map<String, Object> map = new HashMap<>();
            for (String key : new String[]{"uid", "name", "url", "size", "type"}) {
                map.put(key, a.get(key));
            }
            result.add(map);
        }
        return result;
    }
}
