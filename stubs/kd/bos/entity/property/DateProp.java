// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateProp extends DynamicProperty {
    public DateProp(String name) {
        super(name, Date.class, null);
    }
}
