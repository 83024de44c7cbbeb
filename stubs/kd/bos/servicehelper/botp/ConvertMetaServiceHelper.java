// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.servicehelper.botp;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Metadata;

/** Conversion metadata: each entry of a bill keeps the source rows a push made it from in its link entry "<entry>_lk". */
public class ConvertMetaServiceHelper {
    public static LinkSetElement loadLinkSet(String entityNumber) {
        LinkSetElement linkSet = new LinkSetElement();
        for (IDataEntityProperty p : Metadata.type(entityNumber).getProperties()) {
            if (p instanceof EntryProp) {
                linkSet.getItems().add(new LinkSetItemElement(p.getName(), p.getName() + "_lk"));
            }
        }
        return linkSet;
    }
}
