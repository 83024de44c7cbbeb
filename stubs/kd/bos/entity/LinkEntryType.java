// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** The type of a link entry's rows; its source bill id property is "sbillid". */
public class LinkEntryType extends EntryType {
    public LinkEntryType(String name) {
        super(name);
    }

    public DynamicProperty getSBillIdProp() {
        return new DynamicProperty("sbillid", Long.class, null);
    }
}
