/* Stand-in for the myapps platform's cache manager (cn.myapps.common.util.cache.MyCacheManager): an in-memory cache in this JVM. */
package cn.myapps.common.util.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MyCacheManager {

    private static final Map<String, ICacheProvider> PROVIDERS = new ConcurrentHashMap<>();

    public static ICacheProvider getProviderInstance(String className) throws Exception {
        return PROVIDERS.computeIfAbsent(className, k -> new MemoryCacheProvider());
    }

    private static class MemoryCacheProvider implements ICacheProvider {

        private final Map<String, IMyCache> caches = new ConcurrentHashMap<>();

        @Override
        public IMyCache getCache(String name) {
            return caches.computeIfAbsent(name, k -> new MemoryCache());
        }
    }

    private static class MemoryCache implements IMyCache {

        private final Map<Object, Object> values = new ConcurrentHashMap<>();

        @Override
        public void put(Object key, Object value) {
            values.put(key, value);
        }

        @Override
        public IMyElement get(Object key) {
            Object value = values.get(key);
            return value == null ? null : () -> value;
        }
    }
}
