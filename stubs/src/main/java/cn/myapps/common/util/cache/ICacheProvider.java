/* Stand-in for the myapps platform's cache provider interface. */
package cn.myapps.common.util.cache;

public interface ICacheProvider {

    IMyCache getCache(String name);
}
