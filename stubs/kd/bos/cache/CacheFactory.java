// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.cache;

/** Caches in process. */
public class CacheFactory {
    private static final CacheFactory INSTANCE = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return INSTANCE;
    }

    /**
     * The region is ignored, and each call gives a new empty cache, unlike the platform's shared
     * one.
     */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return new DistributeSessionlessCache();
    }
}
