/* Stand-in for the myapps platform's cache element interface. */
package cn.myapps.common.util.cache;

public interface IMyElement {

    Object getValue();
}
