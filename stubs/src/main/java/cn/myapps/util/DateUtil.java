/* Stand-in for the myapps platform's cn.myapps.util.DateUtil (only the member the project calls). */
package cn.myapps.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /**
     * 当前日期按格式输出, 如 "yyyy-MM-dd"
     */
    public static String getCurDateStr(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
