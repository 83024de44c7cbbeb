// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity.validate;

/** What a validator runs in: its operation. */
public interface ValidateContext {
    String getOperateKey();

    default int getDataEntityLength() {
        return 0;
    }
}
