package com.almevio.km.common.utils;

import org.jsoup.Jsoup;

/**
 * HTML 工具类
 */
public class HtmlUtil {

    private HtmlUtil() {
    }

    /**
     * 取 HTML 的纯文本 (去掉标签, 合并空白)
     *
     * @param html HTML 内容
     * @return 纯文本; html 为 null 时为 ""
     */
    public static String getTextFromHtml(String html) {
        if (html == null || html.isEmpty()) {
            return "";
        }
        return Jsoup.parse(html).text();
    }
}
