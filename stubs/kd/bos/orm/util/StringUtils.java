// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.orm.util;

public class StringUtils {
    public static boolean hasLength(String s) {
        return s != null && !s.isEmpty();
    }
}
