// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
