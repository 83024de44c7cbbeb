// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.db.tx;

public interface CommitListener {
    void onCommitted();

    default void onRollbacked() {
    }
}
