// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.login.utils;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
