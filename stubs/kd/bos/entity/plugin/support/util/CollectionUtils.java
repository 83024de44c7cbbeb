// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity.plugin.support.util;

import java.util.Collection;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean containsAny(Collection<?> a, Collection<?> b) {
        return a != null && b != null && b.stream().anyMatch(a::contains);
    }

    public static boolean isEmpty(java.util.Map<?, ?> m) {
        return m == null || m.isEmpty();
    }
}
