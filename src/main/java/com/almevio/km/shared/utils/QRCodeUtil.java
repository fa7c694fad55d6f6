/*
 * Turns text into a QR code image and returns it as a data URI string, ready for an HTML img tag.
 */
package com.almevio.km.shared.utils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * 二维码工具类
 */
public class QRCodeUtil {

    /**
     * ARGB values; the image type used below is RGB, so the alpha byte has no effect.
     */
    private static final int BLACK = 0xFF000000;

    private static final int WHITE = 0xFFFFFFFF;

    private QRCodeUtil() {
    }

    /**
     * 生成二维码图片, 以 data URI 返回, 可直接放进 HTML 模板的 &lt;img src="..."&gt;
     *
     * @param content     二维码内容 (UTF-8)
     * @param width       宽 (像素)
     * @param height      高 (像素)
     * @param imageFormat 图片格式, 如 jpg、png
     * @return data:image/&lt;格式&gt;;base64,&lt;图片的 Base64&gt;
     * @throws Exception 内容为空或编码失败
     */
    public static String generateBase64QRCode(String content, int width, int height, String imageFormat) throws Exception {
        if (content == null || content.isEmpty()) {
            throw new IllegalArgumentException("二维码内容为空");
        }
        // A blank format falls back to png; other values are trimmed and lower-cased, so " JPG "
        // becomes jpg.
        String format = imageFormat == null || imageFormat.trim().isEmpty() ? "png"
                : imageFormat.trim().toLowerCase(Locale.ROOT);
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // Medium error correction, UTF-8 text and a one-module quiet zone. The encoder returns a
        // matrix larger than width and height when the code needs more modules, and the image
        // takes the matrix size.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);

        // RGB 图像: JPEG 写不了 1 位图像
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x, y) ? BLACK : WHITE);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write returns false when no writer exists for the format, and that is turned
        // into an IOException instead of an empty result.
        if (!ImageIO.write(image, format, out)) {
            throw new IOException("不支持的图片格式: " + imageFormat);
        }
        // The MIME subtype must be jpeg, so jpg is renamed: format jpg yields
        // data:image/jpeg;base64,... while png stays png.
        String mime = "jpg".equals(format) ? "jpeg" : format;
        return "data:image/" + mime + ";base64," + Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
