// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.dataentity;

public class RefObject<T> {
    private T value;

    public void setValue(T value) {
        this.value = value;
    }
}
