// Stand-in for the Cosmic platform (kd.bos): the start's settings.
package kd.bos.host;

import com.alibaba.fastjson.JSONObject;

/** The settings of the start's input: user, org, and system and app parameters (their declared default where not given). */
public final class Settings {
    private static JSONObject settings = new JSONObject();

    private Settings() {
    }

    public static JSONObject get() {
        return settings;
    }

    public static void set(JSONObject s) {
        settings = s == null ? new JSONObject() : s;
    }

    /** A parameter by name: the settings' "parameters" object, else the registry's default. */
    public static Object parameter(String name) {
        JSONObject p = settings.getJSONObject("parameters");
        Object value = p == null ? null : p.get(name);
        return value == null ? Metadata.parameters().get(name) : value;
    }
}
