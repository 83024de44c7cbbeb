// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity.cache;

public interface IAppCache {
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
