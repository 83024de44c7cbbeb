/*
 * Gets an application cache whose name joins the app id, type and key with underscores; for
 * example app, type and key give app_type_key.
 */
package kd.fi.cas.helper;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public class TmcAppCache {

    /**
     * 按 应用、类型、键 取应用缓存
     */
    public static IAppCache get(String appId, String type, String key) {
        return AppCache.get(String.join("_", appId, type, key));
    }
}
