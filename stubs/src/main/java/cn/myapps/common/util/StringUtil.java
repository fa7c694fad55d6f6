/* Stand-in for the myapps platform's cn.myapps.common.util.StringUtil: hands on to the project's own StringUtil. */
package cn.myapps.common.util;

public class StringUtil {

    public static boolean isBlank(String str) {
        return com.almevio.km.common.utils.StringUtil.isBlank(str);
    }
}
