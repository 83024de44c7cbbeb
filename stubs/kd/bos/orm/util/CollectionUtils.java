// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.orm.util;

/** The same helpers as kd.bos.entity.plugin.support.util.CollectionUtils. */
public class CollectionUtils extends kd.bos.entity.plugin.support.util.CollectionUtils {
}
