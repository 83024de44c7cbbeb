// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.util;

import java.util.Collection;

/** The helpers of kd.bos.entity.plugin.support.util.CollectionUtils, and isNotEmpty. */
public class CollectionUtils extends kd.bos.entity.plugin.support.util.CollectionUtils {
    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }
}
