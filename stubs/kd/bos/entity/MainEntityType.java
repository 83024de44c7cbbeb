// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The type of a bill or base data entity. */
public class MainEntityType extends DynamicObjectType {
    private final LocaleString displayName;

    public MainEntityType(String name, LocaleString displayName) {
        super(name);
        this.displayName = displayName;
    }

    /** The app of the entity: its name's prefix (cas_paybill -> cas). */
    public String getAppId() {
        return getName().substring(0, Math.max(0, getName().indexOf('_')));
    }

    /** The database route of the entity: its app (the stand-in has one store for all routes). */
    public String getDBRouteKey() {
        return getAppId();
    }

    public LocaleString getDisplayName() {
        return displayName;
    }
}
