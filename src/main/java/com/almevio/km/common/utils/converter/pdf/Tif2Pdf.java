/*
 * Converts a TIFF, which may hold several pages, into a PDF with PDFBox. convert opens the file
 * through ImageIO and reads every image with the first reader found. For each image it asks
 * resolution for the dpi from the standard metadata and toXObject for an embeddable image, then
 * draws that image to fill a page sized in points. The whole document is saved to a temporary
 * file, and only after that save succeeds is it moved onto the target through
 * LibreOfficeRunner.replaceFile. The outer finally deletes the temporary file whether or not any
 * step succeeded.
 */
package com.almevio.km.common.utils.converter.pdf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.w3c.dom.Node;

/**
 * TIFF (可多页) 转 PDF: 每页图像一页, 页面大小按图像分辨率 (没有时按 72 dpi)。
 * 黑白、灰度与调色板图像无损压缩, 彩色图像用 JPEG。
 */
public class Tif2Pdf {

    /**
     * Fallback used when metadata gives no usable pixel size; at 72 dpi one pixel becomes one PDF
     * point.
     */
    private static final float DEFAULT_DPI = 72f;

    private Tif2Pdf() {
    }

    /**
     * @param tifPath TIFF 文件
     * @param pdfPath 生成的 PDF (已有的被替换), 需要时建立上级目录
     * @throws Exception 文件不存在或不是可读的 TIFF
     */
    public static void convert(String tifPath, String pdfPath) throws Exception {
        File tif = new File(tifPath);
        if (!tif.isFile()) {
            throw new FileNotFoundException(tifPath);
        }
        File pdf = new File(pdfPath);
        // Created before the input is opened, so the outer finally can remove it even when reading
        // fails right away.
        File tmp = File.createTempFile("kms-tif-", ".pdf");
        try (ImageInputStream input = ImageIO.createImageInputStream(tif)) {
            // createImageInputStream returns null when no installed ImageIO service can open the
            // file.
            if (input == null) {
                throw new IOException("不能读取: " + tifPath);
            }
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) {
                throw new IOException("不是可读的图像文件: " + tifPath);
            }
            // Only the first reader that claims the stream is used; others are ignored.
            ImageReader reader = readers.next();
            try (PDDocument document = new PDDocument()) {
                reader.setInput(input);
                // Passing true lets the reader scan the whole stream to count images, so the count
                // is right even when the file does not state it up front.
                int pages = reader.getNumImages(true);
                for (int i = 0; i < pages; i++) {
                    BufferedImage image = reader.read(i);
                    float[] dpi = resolution(reader.getImageMetadata(i));
                    PDImageXObject xObject = toXObject(document, image);
                    // Page size in points is pixels × 72 / dpi; for example 2480 px at 300 dpi
                    // gives 595.2 pt, and 3508 px gives 841.9 pt (A4).
                    float width = image.getWidth() * 72f / dpi[0];
                    float height = image.getHeight() * 72f / dpi[1];
                    PDPage page = new PDPage(new PDRectangle(width, height));
                    document.addPage(page);
                    try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                        content.drawImage(xObject, 0, 0, width, height);
                    }
                }
                // Checked after the loop, before save, so a TIFF with no images throws instead of
                // writing an empty PDF.
                if (pages == 0) {
                    throw new IOException("TIFF 中没有图像: " + tifPath);
                }
                document.save(tmp);
            } finally {
                // The document is already closed by its try-with-resources when this finally runs;
                // the reader is released on success and on failure.
                reader.dispose();
            }
            // Reached only after save succeeded, so the target is never replaced by a partial PDF.
            LibreOfficeRunner.replaceFile(tmp, pdf, true);
        } finally {
            Files.deleteIfExists(tmp.toPath());
        }
    }

    /**
     * Bilevel, grayscale and palette images go in losslessly; every other type is flattened to RGB
     * and stored as JPEG at quality 0.85.
     */
    private static PDImageXObject toXObject(PDDocument document, BufferedImage image) throws IOException {
        int type = image.getType();
        if (type == BufferedImage.TYPE_BYTE_BINARY || type == BufferedImage.TYPE_BYTE_GRAY
                || type == BufferedImage.TYPE_USHORT_GRAY || image.getColorModel() instanceof IndexColorModel) {
            return LosslessFactory.createFromImage(document, image);
        }
        // 彩色 (含 CMYK 等): 先画到白底 RGB 上, 再用 JPEG
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        try {
            // The white fill shows through where the source has transparency, since TYPE_INT_RGB
            // has no alpha channel and drawing alone would leave those pixels black.
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.drawImage(image, 0, 0, null);
        } finally {
            g.dispose();
        }
        return JPEGFactory.createFromImage(document, rgb, 0.85f);
    }

    /**
     * 图像的水平、垂直分辨率 (dpi), 取自标准元数据的 HorizontalPixelSize/VerticalPixelSize (毫米/像素)
     */
    private static float[] resolution(IIOMetadata metadata) {
        // Index 0 is horizontal and 1 is vertical; each starts at the default and is replaced only
        // by a valid reading, so a missing axis keeps 72.
        float[] dpi = { DEFAULT_DPI, DEFAULT_DPI };
        if (metadata == null || !metadata.isStandardMetadataFormatSupported()) {
            return dpi;
        }
        // Walks the standard-format tree, looking only at Dimension nodes and, under them, at the
        // two pixel-size children.
        Node root = metadata.getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName);
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!"Dimension".equals(node.getNodeName())) {
                continue;
            }
            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                int index = "HorizontalPixelSize".equals(child.getNodeName()) ? 0
                        : "VerticalPixelSize".equals(child.getNodeName()) ? 1 : -1;
                if (index < 0 || child.getAttributes() == null || child.getAttributes().getNamedItem("value") == null) {
                    continue;
                }
                try {
                    float mmPerPixel = Float.parseFloat(child.getAttributes().getNamedItem("value").getNodeValue());
                    if (mmPerPixel > 0) {
                        // Converts millimetres per pixel to dots per inch using 25.4 mm per inch;
                        // for example 0.0847 mm/px gives about 300 dpi.
                        float value = 25.4f / mmPerPixel;
                        // Readings outside 10–10000 dpi are dropped so a bogus value cannot
                        // produce a tiny or huge page.
                        if (value >= 10 && value <= 10000) {
                            dpi[index] = value;
                        }
                    }
                } catch (NumberFormatException e) {
                    // 保留默认值
                }
            }
        }
        return dpi;
    }
}
