// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/** A transaction: markRollback() then close() puts the store back as it was when the handle opened. */
public class TXHandle implements AutoCloseable {
    private final Map<String, Map<Object, DynamicObject>> snapshot;
    private final TXHandle outer;
    private final List<CommitListener> listeners = new ArrayList<>();
    private boolean rollback;
    private boolean closed;

    TXHandle(TXHandle outer) {
        this.outer = outer;
        this.snapshot = Store.get().snapshot();
    }

    public void markRollback() {
        rollback = true;
    }

    void addListener(CommitListener listener) {
        listeners.add(listener);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this, outer);
        if (rollback) {
            Store.get().restore(snapshot);
            listeners.forEach(CommitListener::onRollbacked);
        } else if (outer != null) {
            listeners.forEach(outer::addListener);
        } else {
            listeners.forEach(CommitListener::onCommitted);
        }
    }
}
