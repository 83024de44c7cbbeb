// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.Metadata;
import kd.bos.metadata.form.FormMetadata;

/** Design metadata of the registry's entities: a form's id is its number, its name the entity's name. */
public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return new FormMetadata(new LocaleString(Metadata.type(id).getDisplayName().toString()));
    }
}
