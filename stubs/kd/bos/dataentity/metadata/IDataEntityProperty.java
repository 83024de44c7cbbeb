// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    Class<?> getPropertyType();
}
