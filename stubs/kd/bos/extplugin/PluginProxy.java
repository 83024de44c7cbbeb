// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** An extension point: no extensions are installed, so a call reaches none and answers an empty list. */
public class PluginProxy<T> {
    public static <T> PluginProxy<T> create(Class<T> type, String extPointName) {
        return new PluginProxy<>();
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        return new ArrayList<>();
    }
}
