// Stand-in for the Cosmic platform (kd.bos): the store's internals.
package kd.bos.host;

/** A reference kept by the store: the referenced entity and id, resolved from the store again when read. */
public final class Ref {
    public final String entity;
    public final Object id;

    public Ref(String entity, Object id) {
        this.entity = entity;
        this.id = id;
    }
}
