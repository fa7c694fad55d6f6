/*
 * Makes a lighter copy of a PDF for preview. It writes to a hidden temporary file next to the
 * target, then renames that file over the target. Compression goes through compress; if it throws,
 * or if the result is empty or not smaller than the source, the temporary file becomes a byte copy
 * of the source. This way a readable source always produces a target file.
 */
package com.almevio.km.common.utils;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfStream;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * iText 5 的 PDF 处理
 */
public class ItextPdfTool {

    private static final Logger log = LoggerFactory.getLogger(ItextPdfTool.class);

    private ItextPdfTool() {
    }

    /**
     * 生成用于快速预览的轻量副本: 页面内容流按最高级别压缩, 去掉无用对象, 对象流压缩 (PDF 1.5)。
     * 源 PDF 不能重写时 (如加了权限密码) 或压缩后并不更小, 副本即源文件的拷贝, 所以合法的 PDF 总能得到副本。
     *
     * @param srcPdf  源 PDF
     * @param destPdf 副本 (如 name.min.pdf), 已存在则覆盖
     * @throws Exception 源文件不存在或副本写不了
     */
    public static void manipulatePdf(String srcPdf, String destPdf) throws Exception {
        File src = new File(srcPdf);
        if (!src.isFile()) {
            throw new FileNotFoundException(srcPdf);
        }
        // The path is made absolute so that a bare file name still has a parent directory to hold
        // the temporary file.
        File dest = new File(destPdf).getAbsoluteFile();
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // The temporary file sits in the target's own directory so the final rename stays within
        // one file system. The nanoTime suffix keeps concurrent runs for the same target apart.
        File tmp = new File(parent, "." + dest.getName() + "." + System.nanoTime() + ".tmp");
        try {
            try {
                compress(srcPdf, tmp);
            } catch (Exception e) {
                log.warn("PDF 压缩失败, 直接拷贝: {} ({})", srcPdf, e.toString());
                Files.copy(src.toPath(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // A result that is not smaller is replaced by the source: for example, compressing a 1
            // MB source to 1.2 MB keeps the 1 MB original.
            if (tmp.length() == 0 || tmp.length() >= src.length()) {
                Files.copy(src.toPath(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            try {
                // Some file systems refuse ATOMIC_MOVE and throw an IOException. In that case a
                // plain replacing move is used instead.
                Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary file is gone, so this only removes what a
            // failed step left behind.
            Files.deleteIfExists(tmp.toPath());
        }
    }

    private static void compress(String srcPdf, File out) throws Exception {
        PdfReader reader = new PdfReader(srcPdf);
        try (OutputStream os = new FileOutputStream(out)) {
            int pages = reader.getNumberOfPages();
            for (int i = 1; i <= pages; i++) {
                // Each page content stream is rewritten at the highest deflate level; pages are
                // counted from 1.
                reader.setPageContent(i, reader.getPageContent(i), PdfStream.BEST_COMPRESSION);
            }
            reader.removeUnusedObjects();
            // PDF 1.5 is required for setFullCompression, which packs objects into compressed
            // object streams.
            PdfStamper stamper = new PdfStamper(reader, os, PdfWriter.VERSION_1_5);
            stamper.getWriter().setCompressionLevel(PdfStream.BEST_COMPRESSION);
            stamper.setFullCompression();
            stamper.close();
        } finally {
            // The reader is closed even if opening the output stream or stamping fails.
            reader.close();
        }
    }
}
