// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.util;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static <T> T cast(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }
}
