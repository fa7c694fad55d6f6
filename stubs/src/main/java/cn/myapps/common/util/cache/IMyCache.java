/* Stand-in for the myapps platform's cache interface. */
package cn.myapps.common.util.cache;

public interface IMyCache {

    void put(Object key, Object value);

    IMyElement get(Object key);
}
