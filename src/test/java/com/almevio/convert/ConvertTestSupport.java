package com.almevio.convert;

import cn.myapps.common.util.PropertyUtil;

import com.almevio.KmsTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * 转换测试的共用步骤: 在测试里生成 Office/TIFF 文档, 上传到个人网盘, 等待后台转换, 读 PDF 文字
 */
abstract class ConvertTestSupport extends KmsTestBase {

    protected static String unique(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** 数据根目录 */
    protected static File root() {
        return new File(PropertyUtil.getPath());
    }

    /** 数据根目录下的新目录 (相对路径 /uploads/...), 返回其文件 */
    protected static File dataDir(String webPath) {
        File dir = new File(root(), webPath);
        dir.mkdirs();
        return dir;
    }

    protected static byte[] docx(String... paragraphs) throws Exception {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String text : paragraphs) {
                doc.createParagraph().createRun().setText(text);
            }
            doc.write(out);
            return out.toByteArray();
        }
    }

    protected static byte[] xlsx(String text) throws Exception {
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            book.createSheet("S").createRow(0).createCell(0).setCellValue(text);
            book.write(out);
            return out.toByteArray();
        }
    }

    protected static byte[] pptx(String text) throws Exception {
        try (XMLSlideShow show = new XMLSlideShow(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XSLFTextBox box = show.createSlide().createTextBox();
            box.setAnchor(new java.awt.Rectangle(50, 50, 400, 100));
            box.setText(text);
            show.write(out);
            return out.toByteArray();
        }
    }

    /** 多页 TIFF */
    protected static byte[] tif(int pages) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int i = 1; i <= pages; i++) {
                BufferedImage image = new BufferedImage(300, 120, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, 300, 120);
                g.setColor(Color.BLACK);
                g.drawString("page " + i, 20, 60);
                g.dispose();
                writer.writeToSequence(new IIOImage(image, null, null), null);
            }
            writer.endWriteSequence();
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }

    /** 上传到用户的个人网盘根目录, 返回文件 id */
    protected String upload(String userId, String name, byte[] content) throws Exception {
        call(HttpMethod.GET, userId, "/api/kms/users/myprofile", null);
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, cookie(userId));
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("folderId", userId);
        form.add("diskId", userId);
        form.add("files", new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return name;
            }
        });
        String body = rest.exchange("/api/kms/upload", HttpMethod.POST, new HttpEntity<>(form, headers), String.class)
                .getBody();
        return JSON.readTree(body).at("/data/0/fileId").asText();
    }

    /** 预览: 等到 PDF 可读, 返回 PDF 文件 */
    protected File previewPdf(String userId, String fileId) throws Exception {
        JsonNode[] preview = new JsonNode[1];
        waitFor(() -> {
            preview[0] = JSON.readTree(call(HttpMethod.GET, userId,
                    "/api/kms/disks/" + userId + "/files/" + fileId + "/preview", null).path("data").asText());
            return preview[0].path("readable").asBoolean();
        });
        return new File(root(), "uploads/kms/" + preview[0].path("pdfFileUrl").asText());
    }

    /** 至多等 120 秒 */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 120_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(300);
        }
    }

    /**
     * PDF 的文字 (空白去掉; NFC: 字体里与兼容汉字共用的字形取回统一汉字), 打不开时抛出异常
     */
    protected static String pdfText(File pdf) throws Exception {
        try (PDDocument doc = PDDocument.load(pdf)) {
            return Normalizer.normalize(new PDFTextStripper().getText(doc), Normalizer.Form.NFC).replaceAll("\\s+", "");
        }
    }

    protected static int pdfPages(File pdf) throws Exception {
        try (PDDocument doc = PDDocument.load(pdf)) {
            return doc.getNumberOfPages();
        }
    }

    protected static File write(File file, byte[] content) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }
}
