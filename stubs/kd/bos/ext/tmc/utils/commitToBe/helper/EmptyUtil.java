// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.ext.tmc.utils.commitToBe.helper;

import java.util.Collection;
import java.util.Map;

public class EmptyUtil {
    public static boolean isEmpty(Object obj) {
        return obj == null || "".equals(obj) || (obj instanceof Collection && ((Collection<?>) obj).isEmpty())
                || (obj instanceof Map && ((Map<?, ?>) obj).isEmpty()) || (obj instanceof Object[] && ((Object[]) obj).length == 0);
    }
}
