// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A reference to the user (bos_user). */
public class ModifierProp extends DynamicProperty {
    public ModifierProp(String name) {
        super(name, DynamicObject.class, "bos_user");
    }
}
