/*
 * Makes iText XMLWorker render every HTML font request with one shared Chinese base font, created
 * once and reused by all instances. Only when that font cannot be created does it fall back to the
 * library's normal font lookup.
 */
package com.almevio.km.shared.utils;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Font;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.tool.xml.XMLWorkerFontProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * iText 5 XMLWorker 的字体提供者: HTML 里的任何字体都用能显示中文的宋体
 * (itext-asian 的 STSong-Light, UniGB-UCS2-H 编码, 不嵌入字体文件)。
 */
public class FontProviderUtil extends XMLWorkerFontProvider {

    private static final Logger log = LoggerFactory.getLogger(FontProviderUtil.class);

    private static final float DEFAULT_SIZE = 12f;

    private static volatile BaseFont chineseFont;

    public FontProviderUtil() {
        // DONTLOOKFORFONTS stops the parent from scanning system font folders, since requested
        // font names are not used here.
        super(XMLWorkerFontProvider.DONTLOOKFORFONTS);
    }

    @Override
    public Font getFont(String fontname, String encoding, boolean embedded, float size, int style, BaseColor color) {
        // The requested name, encoding and embedding flag are ignored; if the shared font failed
        // to load, the parent's lookup answers instead.
        BaseFont baseFont = getChineseFont();
        if (baseFont == null) {
            return super.getFont(fontname, encoding, embedded, size, style, color);
        }
        // A size of 0 or less becomes 12 and a negative style becomes NORMAL, so size 0 with style
        // -1 gives a 12-point normal font.
        float fontSize = size <= 0 ? DEFAULT_SIZE : size;
        return new Font(baseFont, fontSize, style < 0 ? Font.NORMAL : style, color);
    }

    private static BaseFont getChineseFont() {
        // Double-checked locking on the volatile field creates the font once across threads; a
        // failed load leaves it null, so every later call tries again and logs again.
        if (chineseFont == null) {
            synchronized (FontProviderUtil.class) {
                if (chineseFont == null) {
                    try {
                        chineseFont = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
                    } catch (Exception e) {
                        log.error("加载中文字体 STSong-Light 失败", e);
                    }
                }
            }
        }
        return chineseFont;
    }
}
