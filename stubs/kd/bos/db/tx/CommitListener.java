// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.db.tx;

public interface CommitListener {
    default void onCommitted() {
        onEnded(false);
    }

    default void onRollbacked() {
        onEnded(true);
    }

    /** Called when the transaction ends, unless onCommitted/onRollbacked are overridden. */
    default void onEnded(boolean rollbacked) {
    }
}
