// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A field of an entity as filters see it: its full name (entry.field for entry fields) and its property. */
public class FilterField {
    private final String fullFieldName;
    private final IDataEntityProperty prop;

    public FilterField(String fullFieldName, IDataEntityProperty prop) {
        this.fullFieldName = fullFieldName;
        this.prop = prop;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public String getSrcFieldKey() {
        return prop.getName();
    }

    public IDataEntityProperty getSrcFieldProp() {
        return prop;
    }
}
