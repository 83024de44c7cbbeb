// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.dataentity.resource;

/** Multi-language texts: the stand-in keeps the given text and formats its arguments. */
public class ResManager {
    /**
     * resId and project are ignored here; the platform uses them to look up the text in the
     * current language.
     */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
