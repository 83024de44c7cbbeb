// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.logging;

public interface Log {
    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);

    default void error(Throwable e) {
        error(String.valueOf(e.getMessage()), e);
    }
}
