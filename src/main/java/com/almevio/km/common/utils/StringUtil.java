/*
 * A null-tolerant blank check that delegates to commons-lang3.
 */
package com.almevio.km.common.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符串工具
 */
public class StringUtil {

    /**
     * null、空串或只有空白字符
     */
    public static boolean isBlank(String str) {
        return StringUtils.isBlank(str);
    }
}
