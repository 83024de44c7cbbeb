// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.servicehelper;

/** The same getDataEntityType as kd.bos.entity.EntityMetadataCache. */
public class MetadataServiceHelper extends kd.bos.entity.EntityMetadataCache {
}
