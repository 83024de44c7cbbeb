// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
