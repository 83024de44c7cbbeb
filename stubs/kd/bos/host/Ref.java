// Stand-in for the Cosmic platform (kd.bos): the store's internals.
package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;

/** A reference kept by the store: the referenced entity and id, resolved from the store again when read. */
public final class Ref {
    public final String entity;
    public final Object id;
    /** The object it was resolved to, shared by the objects loaded together. */
    DynamicObject resolved;

    public Ref(String entity, Object id) {
        this.entity = entity;
        this.id = id;
    }
}
