// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.db.tx;

/** Transactions on the in-memory store, in the calling thread. */
public class TX {
    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    public static TXHandle requiresNew() {
        return open();
    }

    public static TXHandle requiresNew(String name) {
        return open();
    }

    public static TXHandle required() {
        return open();
    }

    private static TXHandle open() {
        TXHandle h = new TXHandle(CURRENT.get());
        CURRENT.set(h);
        return h;
    }

    static void pop(TXHandle h, TXHandle outer) {
        if (CURRENT.get() == h) {
            CURRENT.set(outer);
        }
    }

    /** Runs the listener when the outermost transaction commits, or at once outside one. */
    public static void addCommitListener(CommitListener listener) {
        TXHandle h = CURRENT.get();
        if (h == null) {
            listener.onCommitted();
        } else {
            h.addListener(listener);
        }
    }
}
