// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A text field with its maximum length. */
public class TextProp extends DynamicProperty {
    private final int maxLenth;

    public TextProp(String name, int maxLenth) {
        super(name, String.class, null);
        this.maxLenth = maxLenth;
    }

    public int getMaxLenth() {
        return maxLenth;
    }
}
