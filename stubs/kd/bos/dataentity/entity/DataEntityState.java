// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.dataentity.entity;

/** Whether an object came from the store (saved) and which properties were set since. */
public class DataEntityState {
    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
