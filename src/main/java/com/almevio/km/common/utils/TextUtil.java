/*
 * Extracts plain text from documents and saves uploaded files under time-based names. textFromFile
 * is the entry point for extraction. It swaps in a readable copy for an encrypted file, then picks
 * a reader by the lower-cased extension: POI for Office formats, PDFBox for PDF, or a byte reader
 * with charset detection for text formats, with HTML then stripped by Jsoup. Each failure in these
 * paths is logged and becomes an empty string. getAimPathCreateFile names each saved upload with
 * nameByTime.
 */
package com.almevio.km.common.utils;

import cn.myapps.util.FileEncryptAndDecrypt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.extractor.POITextExtractor;
import org.apache.poi.ooxml.extractor.ExtractorFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文本工具类：从文档中抽取纯文本、生成按时间命名的文件名、保存上传文件等
 */
public class TextUtil {

    private static final Logger log = LoggerFactory.getLogger(TextUtil.class);

    /** 纯文本文件最多读取的字节数 */
    private static final int MAX_PLAIN_TEXT_BYTES = 16 * 1024 * 1024;

    /** PDF 最多抽取的页数 */
    private static final int MAX_PDF_PAGES = 500;

    /** PDF 解析时在内存中缓存的最大字节数，超出部分使用临时文件 */
    private static final long PDF_MAX_MAIN_MEMORY = 64L * 1024 * 1024;

    private TextUtil() {
    }

    /**
     * 以当前时间生成唯一的文件名（不含扩展名），形如 yyyyMMddHHmmssSSS + 4 位随机数
     *
     * @return 文件名
     */
    public static String nameByTime() {
        // A new SimpleDateFormat is built on every call because instances of that class are not
        // thread-safe, and this method may run on many request threads.
        String time = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        int random = ThreadLocalRandom.current().nextInt(10000);
        // %04d pads the random part, so 37 becomes 0037 and the name is always 17 time digits plus
        // 4 random digits, 21 characters in all; two calls in the same millisecond can still
        // collide, which the caller's exists loop handles.
        return time + String.format("%04d", random);
    }

    /**
     * 将上传文件保存到指定目录（目录不存在则创建），文件名按时间生成并保留原扩展名
     *
     * @param file
     *            上传文件
     * @param saveDir
     *            保存目录
     * @return 保存后文件的绝对路径，失败时返回空字符串
     */
    public static String getAimPathCreateFile(MultipartFile file, String saveDir) {
        // A null, empty or blank input returns "" before any directory is touched, the same value
        // used for every failure, so callers only need to test for an empty result.
        if (file == null || file.isEmpty() || StringUtil.isBlank(saveDir)) {
            return "";
        }
        try {
            File dir = new File(saveDir);
            // An existing directory is reused; mkdirs also creates missing parents, and a false
            // return means the directory could not be made.
            if (!dir.exists() && !dir.mkdirs()) {
                log.warn("无法创建目录: {}", saveDir);
                return "";
            }
            String extension = "";
            String originalName = file.getOriginalFilename();
            if (originalName != null) {
                // 只取文件名部分，避免带路径的文件名
                originalName = originalName.substring(Math.max(originalName.lastIndexOf('/'),
                        originalName.lastIndexOf('\\')) + 1);
                // The extension keeps its dot and is lower-cased, so "Report.PDF" gives ".pdf". A
                // name with no dot gives no extension. ".bashrc" gives ".bashrc" as the whole
                // extension.
                int dot = originalName.lastIndexOf('.');
                if (dot >= 0) {
                    extension = originalName.substring(dot).toLowerCase(Locale.ROOT);
                }
            }
            File aimFile = new File(dir, nameByTime() + extension);
            // Picks a fresh time-based name until none exists in the directory, so an earlier
            // upload is never overwritten.
            while (aimFile.exists()) {
                aimFile = new File(dir, nameByTime() + extension);
            }
            file.transferTo(aimFile.getAbsoluteFile());
            return aimFile.getAbsolutePath();
        } catch (Exception e) {
            // Any failure, including one from transferTo, is logged and mapped to "", so this
            // method does not throw.
            log.warn("保存上传文件失败: {}", e.toString());
            return "";
        }
    }

    /**
     * 去除文本中与正则表达式匹配的内容
     *
     * @param regEx
     *            正则表达式
     * @param text
     *            文本
     * @return 处理后的文本，text 为 null 时返回空字符串
     */
    public static String textByRemovalRegex(String regEx, String text) {
        if (text == null) {
            return "";
        }
        // A null or empty pattern leaves the text unchanged instead of being passed to replaceAll.
        if (regEx == null || regEx.isEmpty()) {
            return text;
        }
        // String.replaceAll compiles regEx on each call, and an invalid pattern throws
        // PatternSyntaxException out of this method.
        return text.replaceAll(regEx, "");
    }

    /**
     * 抽取文档的纯文本内容。支持 doc、docx、xls、xlsx、ppt、pptx、pdf 以及 txt 等纯文本文件；
     * 未知格式、文件不存在或无法解析时返回空字符串，不抛出异常。
     *
     * @param path
     *            文件绝对路径
     * @return 纯文本
     */
    public static String textFromFile(String path) {
        // A blank path returns "" at once; every later failure also ends in "", so callers cannot
        // tell a missing file from an unreadable one.
        if (StringUtil.isBlank(path)) {
            return "";
        }
        try {
            File file = new File(path);
            // 加密文件先取得可读的副本
            if (file.isFile() && FileEncryptAndDecrypt.isEncrypt(path)) {
                // The path returned by FileEncryptAndDecrypt.encrypt is read in place of the
                // original only when it is non-blank; otherwise the original file is used as is.
                String readable = FileEncryptAndDecrypt.encrypt(path);
                if (!StringUtil.isBlank(readable)) {
                    file = new File(readable);
                }
            }
            // This check runs after the possible swap, so it applies to the file that will
            // actually be read, and an empty file skips the parsers entirely.
            if (!file.isFile() || file.length() == 0) {
                return "";
            }
            // The extension comes from the caller's path, not the readable copy, so the reader is
            // chosen by the original file name.
            String extension = extensionOf(path);
            String text;
            switch (extension) {
            case "doc":
            case "docx":
            case "xls":
            case "xlsx":
            case "ppt":
            case "pptx":
                text = textFromOffice(file);
                break;
            case "pdf":
                text = textFromPdf(file);
                break;
            case "txt":
            case "text":
            case "csv":
            case "md":
            case "log":
            case "xml":
            case "json":
            case "htm":
            case "html":
                text = textFromPlainFile(file);
                // HTML and HTM are first decoded like any text file, and Jsoup then drops tags and
                // collapses whitespace.
                if ("htm".equals(extension) || "html".equals(extension)) {
                    text = org.jsoup.Jsoup.parse(text).text();
                }
                break;
            default:
                text = "";
            }
            return text == null ? "" : text;
        } catch (Exception | LinkageError e) {
            log.warn("抽取文本失败 {}: {}", path, e.toString());
            return "";
        }
    }

    /**
     * 取文件扩展名（小写，不含点）
     */
    private static String extensionOf(String path) {
        // Only the last segment after either separator is examined, so "C:\docs\a.b\Report.DOCX"
        // gives "docx" while "/x/y.z/file" gives "".
        String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Office 文档（按文件内容识别 OLE2 或 OOXML 格式）
     */
    private static String textFromOffice(File file) throws Exception {
        // ExtractorFactory chooses the extractor from the file content, so the doc/docx split in
        // the caller's switch only decides that POI is used. Try-with-resources closes the
        // extractor and its file.
        try (POITextExtractor extractor = ExtractorFactory.createExtractor(file)) {
            return extractor.getText();
        }
    }

    /**
     * PDF 文档
     */
    private static String textFromPdf(File file) throws Exception {
        // setupMixed keeps up to 64 MiB of the parsed PDF in memory and spills the rest to
        // temporary files, which bounds heap use on large documents.
        try (PDDocument document = PDDocument.load(file, MemoryUsageSetting.setupMixed(PDF_MAX_MAIN_MEMORY))) {
            PDFTextStripper stripper = new PDFTextStripper();
            // Without position sorting, text comes out in content-stream order, which is faster
            // but may not follow the visual reading order.
            stripper.setSortByPosition(false);
            stripper.setStartPage(1);
            // Stops at page 500, so a 20-page file gives pages 1 to 20, while an 800-page file
            // gives only the first 500 pages.
            stripper.setEndPage(Math.min(document.getNumberOfPages(), MAX_PDF_PAGES));
            return stripper.getText(document);
        }
    }

    /**
     * 纯文本文件：识别 BOM，否则先按 UTF-8 严格解码，失败时按 GB18030 解码
     */
    private static String textFromPlainFile(File file) throws Exception {
        byte[] bytes;
        try (InputStream in = new FileInputStream(file)) {
            // Reads no more than 16 MiB, so a longer file is silently cut and its text is
            // incomplete.
            bytes = readAtMost(in, MAX_PLAIN_TEXT_BYTES);
        }
        int offset = 0;
        Charset charset = null;
        // A UTF-8 BOM (EF BB BF) or a UTF-16 BOM (FF FE little-endian, FE FF big-endian) fixes the
        // charset, and the BOM bytes are skipped by the offset.
        if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
            offset = 3;
            charset = StandardCharsets.UTF_8;
        } else if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE) {
            offset = 2;
            charset = StandardCharsets.UTF_16LE;
        } else if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF) {
            offset = 2;
            charset = StandardCharsets.UTF_16BE;
        }
        if (charset != null) {
            return new String(bytes, offset, bytes.length - offset, charset);
        }
        try {
            // REPORT makes a single malformed byte throw instead of being replaced, which is how
            // non-UTF-8 text is detected.
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            // Only a read that hit the 16 MiB cap can end in the middle of a multibyte character.
            if (bytes.length == MAX_PLAIN_TEXT_BYTES) {
                // 截断处可能切断了多字节字符，宽松解码
                String lenient = new String(bytes, StandardCharsets.UTF_8);
                // Lenient UTF-8 is accepted only if the first replacement character falls in the
                // last four characters. A split 3-byte character leaves one or two bad bytes at
                // the very end, so it passes, while bad bytes earlier send the data to GB18030.
                if (lenient.indexOf('\uFFFD') >= lenient.length() - 4) {
                    return lenient;
                }
            }
            // Any other UTF-8 failure is taken to mean the text uses the legacy Chinese encoding
            // GB18030.
            return new String(bytes, Charset.forName("GB18030"));
        }
    }

    /**
     * Returns at most max bytes. Each read asks for no more than what is left, so the total never
     * passes max, and end of stream ends the loop early with fewer bytes.
     */
    private static byte[] readAtMost(InputStream in, int max) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int total = 0;
        int len;
        while (total < max && (len = in.read(buffer, 0, Math.min(buffer.length, max - total))) != -1) {
            out.write(buffer, 0, len);
            total += len;
        }
        return out.toByteArray();
    }

}
