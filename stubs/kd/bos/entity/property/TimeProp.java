// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A time of day, kept as seconds. */
public class TimeProp extends DynamicProperty {
    public TimeProp(String name) {
        super(name, Integer.class, null);
    }
}
