/*
 * Fills templates with data, writes the result as a PDF at a given path and ships finished files
 * to FTP. createPDFForTemp stamps the AcroForm fields of a remote PDF from bean properties.
 * convertHtmlToPdf and the two openhtmltopdf variants fetch an HTML template, replace ${key}
 * placeholders through format, and render it with iText XMLWorker or openhtmltopdf. The
 * openhtmltopdf variants share a static cache of fetched templates and load fonts from the
 * classpath. uploadFtpFile sends a finished file to the configured FTP server, then deletes the
 * local copy and its /in/ counterpart.
 */
package com.almevio.km.shared.utils;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.myapps.common.util.PropertyUtil;
import cn.myapps.util.ftp.FtpUtils;

import com.google.common.collect.Maps;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.XMLWorkerHelper;
import com.openhtmltopdf.extend.FSSupplier;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;
import com.almevio.conf.FileModeConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.jsoup.nodes.Document.OutputSettings.Syntax;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

/**
 * pdf 工具类
 */
public class PDFUtils {

    /**
     * The Constant logger.
     */
    static final Logger logger = LoggerFactory.getLogger(PDFUtils.class);

    /**
     * Created lazily by getFSSupplier and then reused by every generatePdfByOpenhtmltopdf call.
     */
    private static FSSupplier<InputStream> fSSupplier = null;
    /**
     * Template HTML keyed by template URL, filled on first fetch and never removed, so later edits
     * to a remote template are not seen by these variants; an empty fetch is not cached as such
     * and is fetched again next time.
     */
    private static Map<String, String> tempHtmlMap = Maps.newHashMap();

    /**
     * 利用现有pdf,将数据写入新的pdf文档
     *
     * @param tempUrl 模板地址
     * @param pdfPath 模板要转换的pdf路径
     * @param formData 转换pdf 需要的原始数据
     * @throws IOException
     * @throws DocumentException
     */
    public static void createPDFForTemp(String tempUrl, String pdfPath, Object formData) throws IOException, DocumentException {
        PdfReader reader = null;
        FileOutputStream out = null;
        ByteArrayOutputStream bos = null;
        PdfStamper stamper = null;
        Document doc = null;
        try {
            out = new FileOutputStream(pdfPath);
            reader = new PdfReader(new URL(tempUrl));
            bos = new ByteArrayOutputStream();
            // Stamping writes to memory first; the stamped bytes are reopened below and copied
            // into the output file.
            stamper = new PdfStamper(reader, bos);
            AcroFields form = stamper.getAcroFields();
            Iterator it = form.getFields().keySet().iterator();
            while (it.hasNext()) {
                // Every template field is filled from the formData property of the same name
                // through BeanUtils, as its string form; a property missing from a bean raises
                // NoSuchMethodException, which is logged below.
                String fieldName = (String)it.next();
                // 将表单字段的值设置进去
                form.setField(fieldName, BeanUtils.getProperty(formData, fieldName));
            }
            // Flattening turns the filled fields into fixed page content, and closing the stamper
            // completes bos before it is read.
            stamper.setFormFlattening(true);
            stamper.close();
            doc = new Document();
            PdfCopy copy = new PdfCopy(doc, out);
            doc.open();
            // Only page 1 of the stamped result is copied, so a longer template yields a one-page
            // file.
            PdfImportedPage importPage = copy.getImportedPage(new PdfReader(bos.toByteArray()), 1);
            copy.addPage(importPage);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        } catch (DocumentException e) {
            logger.error(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            logger.error(e.getMessage(), e);
        } catch (InvocationTargetException e) {
            logger.error(e.getMessage(), e);
        } catch (NoSuchMethodException e) {
            logger.error(e.getMessage(), e);
        } finally {
            if (stamper != null) {
                stamper.close();
            }
            // Closing the document finishes the copy and writes it to the output stream.
            if (doc != null) {
                doc.close();
            }
        }
    }

    /**
     * Fetches the template on every call with no cache, fills placeholders, and parses the result
     * as XHTML into an iText document written to pdfPath, with fonts from FontProviderUtil.
     */
    public static void convertHtmlToPdf(String tempUrl, String pdfPath, Object formData) throws IOException, DocumentException {
        Document document = null;
        try {
            document = new Document();
            PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(pdfPath));
            document.open();
            String htmlContent = HttpUtil.get(tempUrl);
            htmlContent = format(htmlContent, formData);
            // getBytes() and Charset.defaultCharset() both use the platform default, so the text
            // is decoded the way it was encoded.
            ByteArrayInputStream fis = new ByteArrayInputStream(htmlContent.getBytes());
            XMLWorkerHelper.getInstance().parseXHtml(writer, document, fis, null, Charset.defaultCharset(), new FontProviderUtil());
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (document != null) {
                document.close();
            }
        }
    }

    /**
     * Replaces each ${key} with the matching top-level value of formData; a missing or null key
     * becomes an empty string. Example: "Name: ${name}" with {"name":"Li"} gives "Name: Li", with
     * {} gives "Name: ". The lazy group makes "${a}${b}" two keys, and "${a.b}" is looked up
     * literally as a.b.
     */
    private static String format(String content, Object formData) {
        // json-lib accepts a JSON string, as main passes, as well as a map or bean here.
        JSONObject data = JSONObject.fromObject(formData);
        String pattern = "\\$\\{(.+?)\\}";
        // 创建 Pattern 对象
        Pattern p = Pattern.compile(pattern);
        // 现在创建 matcher 对象
        Matcher m = p.matcher(content);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String key = m.group(1);
            Object value = data.get(key);
            // 替换值按字面插入，$ 和 \ 不作特殊处理
            m.appendReplacement(sb, value == null ? "" : Matcher.quoteReplacement(value.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Same fill as convertHtmlToPdf but with the cached template text, rendered by openhtmltopdf
     * with one classpath font registered as family STSongti-SC-Regular, which the template's CSS
     * must name to use it.
     */
    public static void generatePdfByOpenhtmltopdf(String tempUrl, String pdfPath, Object formData) throws IOException {
        String htmlContent = tempHtmlMap.get(tempUrl);
        if (StringUtils.isEmpty(htmlContent)) {
            htmlContent = HttpUtil.get(tempUrl);
            tempHtmlMap.put(tempUrl, htmlContent);
        }
        htmlContent = format(htmlContent, formData);
        // Jsoup parses loose HTML into a tree and W3CDom converts it for the renderer, so the
        // template need not be strict XHTML.
        org.jsoup.nodes.Document  document = Jsoup.parse(htmlContent);
        document.outputSettings().syntax(Syntax.html);
        try (OutputStream os = new FileOutputStream(pdfPath)) {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            builder.withUri(pdfPath);
            builder.toStream(os);
            builder.withW3cDocument(new W3CDom().fromJsoup(document), "");
            builder.useFont(getFSSupplier("STSongti-SC-Regular.TTF"), "STSongti-SC-Regular");
            builder.run();
        } catch (IOException e) {
            e.printStackTrace();
            throw new IOException("create openhtmltopdf failed!");
        }
    }
    /**
     * Matches generatePdfByOpenhtmltopdf except for fonts: two families, each from its own
     * supplier made by getFSSupplierMore.
     */
    public static void generatePdfByOpenhtmltopdfXS(String tempUrl, String pdfPath, Object formData) throws IOException {
        String htmlContent = tempHtmlMap.get(tempUrl);
        if (StringUtils.isEmpty(htmlContent)) {
            htmlContent = HttpUtil.get(tempUrl);
            tempHtmlMap.put(tempUrl, htmlContent);
        }
        htmlContent = format(htmlContent, formData);
        org.jsoup.nodes.Document  document = Jsoup.parse(htmlContent);
        document.outputSettings().syntax(Syntax.html);
        try (OutputStream os = new FileOutputStream(pdfPath)) {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            builder.withUri(pdfPath);
            builder.toStream(os);
            builder.withW3cDocument(new W3CDom().fromJsoup(document), "");
            builder.useFont(getFSSupplierMore("FZXBSJW.TTF"), "FZXBSJW");
            builder.useFont(getFSSupplierMore("仿宋_GB2312.ttf"), "仿宋_GB2312");
            builder.run();
        } catch (IOException e) {
            e.printStackTrace();
            throw new IOException("create openhtmltopdf failed!");
        }
    }

    /**
     * Returns a new supplier on each call that opens the classpath resource whenever the renderer
     * asks; a missing resource is printed and supplies null.
     */
    private static FSSupplier<InputStream> getFSSupplierMore(String path) {
        return new FSSupplier<InputStream>() {
            @Override
            public InputStream supply() {
                try {
                    Resource resource = new ClassPathResource(path);
                    return resource.getInputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
    }

    private static FSSupplier<InputStream> getFSSupplier(String path) {
        if (fSSupplier == null) {
            fSSupplier = new FSSupplier<InputStream>() {
                @Override
                public InputStream supply() {
                    try {
                        Resource resource = new ClassPathResource(path);
                        return resource.getInputStream();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            };
        }
        return fSSupplier;
    }

    /**
     * pdf通过工具上传ftp
     *
     * @param pdfPath
     * @return
     */
    public static String uploadFtpFile(String pdfPath) {
        // pdfPath is relative to PropertyUtil.getPath(); the queue copy is the same path with
        // /out/ turned into /in/, e.g. /uploads/out/a.pdf gives /uploads/in/a.pdf.
        String done = PropertyUtil.getPath()+pdfPath;
        String queue = PropertyUtil.getPath()+pdfPath.replace("/out/", "/in/");
        File pFile = new File(done);
        try (FileInputStream fis = new FileInputStream(pFile); ) {
            // The remote path is the configured FTP base, or empty if unset, plus /uploads/ and
            // what follows the first /uploads/ in pdfPath: /data/uploads/out/a.pdf becomes
            // base/uploads/out/a.pdf. A pdfPath without /uploads/ raises
            // ArrayIndexOutOfBoundsException.
            boolean uploadResult = FtpUtils.bcxUploadFile(FileModeConfig.getHost(), FileModeConfig.getUserName(), FileModeConfig.getPassword(),
                    FileModeConfig.getPort(), (StrUtil.isEmpty(FileModeConfig.getFilePath())?"":FileModeConfig.getFilePath())+"/uploads/"+pdfPath.split("/uploads/")[1], fis);
            // Returns "1" on success and null on a failed upload or IO error.
            if (uploadResult) {
                return "1";
            } else {
                logger.error("upload pdf to ftp failed!");
                return null;
            }
        } catch (IOException e) {
            logger.error("create ftp io failed!，" + e.getMessage());
        } finally {
            // Both local files are deleted whatever the upload outcome, even when an exception
            // escapes.
            delFile(queue, done);
        }
        return null;
    }

    /**
     * Deletes done, then queue, skipping empty paths; the result of delete() is ignored, so a
     * missing file passes silently, and a failure on the first does not stop the second.
     */
    public static void delFile(String queue, String done) {
        try {
            if (StringUtils.isNotEmpty(done)) {
                File dFile = new File(done);
                dFile.delete();
            }
        } catch (Exception e) {
            logger.error("delete done and queue file failed!，done url:"+done+",err:" + e.getMessage());
        }
        try {
            if (StringUtils.isNotEmpty(queue)) {
                File qFile = new File(queue);
                qFile.delete();
            }
        } catch (Exception e) {
            logger.error("delete done and queue file failed!，queue url:" + queue +",err:"+ e.getMessage());
        }
    }

    /**
     * Manual check that fills a sample template from a JSON string and writes the PDF to a local
     * path.
     */
    public static void main(String[] args) {
        String json = "{\"address\":\"示例市示例区示例路1号\",\"certificateno\":\"示2000000001\",\"day\":\"01\",\"headphoto\":\"https://files.example/photos/sample.jpg\",\"idcardno\":\"000000199001010000\",\"month\":\"01\",\"name\":\"李示例\",\"year\":\"1990\",\"zDay\":\"26\",\"zMonth\":\"10\",\"zYear\":\"2022\"}";
        try {
            generatePdfByOpenhtmltopdf("https://templates.example/uploads/qualicerttemp_zgz.html","d://data//aaa.pdf", json);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
