// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A property of an entity: its name, its value type, and for a reference the entity it refers to. */
public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final Class<?> propertyType;
    private final String refEntity;

    public DynamicProperty(String name, Class<?> propertyType, String refEntity) {
        this.name = name;
        this.propertyType = propertyType;
        this.refEntity = refEntity;
    }

    public Object getValueFast(Object dataEntity) {
        return ((kd.bos.dataentity.entity.DynamicObject) dataEntity).get(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public String getRefEntity() {
        return refEntity;
    }

    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
