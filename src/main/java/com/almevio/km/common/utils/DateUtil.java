/*
 * Turns a java.util.Date into a JDBC Timestamp at the same millisecond and passes null through.
 */
package com.almevio.km.common.utils;

import java.sql.Timestamp;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    /**
     * 日期转为数据库时间戳, null 返回 null
     */
    public static Timestamp getTimestampByDate(Date date) {
        return date == null ? null : new Timestamp(date.getTime());
    }
}
