/* Stand-in for the myapps platform's context holder: hands on to the project's com.almevio.km.common.utils.SpringApplicationContextUtil. */
package cn.myapps.common.util;

public class SpringApplicationContextUtil {

    public static <T> T getBean(Class<T> type) {
        return com.almevio.km.common.utils.SpringApplicationContextUtil.getBean(type);
    }
}
