// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.util;

public class StringUtils {
    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
