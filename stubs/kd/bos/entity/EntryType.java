// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The type of an entry's rows, named after the entry. */
public class EntryType extends DynamicObjectType {
    public EntryType(String name) {
        super(name);
    }
}
