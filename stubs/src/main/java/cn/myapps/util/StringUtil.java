/* Stand-in for the myapps platform's cn.myapps.util.StringUtil: hands on to the project's own StringUtil. */
package cn.myapps.util;

public class StringUtil {

    public static boolean isBlank(String str) {
        return com.almevio.km.common.utils.StringUtil.isBlank(str);
    }
}
