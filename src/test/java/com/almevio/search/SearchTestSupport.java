/*
 * Shared steps for the search tests, built on KmsTestBase's `call`, `rest`, `cookie` and `JSON`.
 * Tests make a department disk, upload files through a hand-built multipart body, search, and poll
 * with `waitFor` until background indexing catches up. The `pdf` and `docx` helpers build small
 * documents in memory. `indexDir` and `segments` inspect Lucene index folders on disk under the
 * data root.
 */
package com.almevio.search;

import cn.myapps.common.util.PropertyUtil;

import com.almevio.KmsTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.FSDirectory;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * 搜索测试的共用步骤: 研发部网盘, 上传 (multipart, 中文文件名按 UTF-8 原样发送, 同浏览器), 搜索, 等待后台索引
 */
abstract class SearchTestSupport extends KmsTestBase {

    /**
     * One generator is shared by all tests in the JVM.
     */
    private static final Random RANDOM = new Random();

    /** 只有小写字母的唯一词 (IK 把连续字母切成一个词; 足够长, 模糊查询不会碰到别的词) */
    protected static String word() {
        // The word is "zq" plus 12 random lowercase letters, 14 letters in all, giving 26^12
        // possible words.
        StringBuilder sb = new StringBuilder("zq");
        for (int i = 0; i < 12; i++) {
            sb.append((char) ('a' + RANDOM.nextInt(26)));
        }
        return sb.toString();
    }

    /** 研发部 (dept-rd) 的部门网盘 id, 也是其根目录 id; 没有时建立 */
    protected String deptDisk() throws Exception {
        // The create call is sent every time, and its answer is not read; the list below is what
        // decides success.
        call(HttpMethod.POST, "u-admin", "/api/kms/disks/departments", new String[] { "dept-rd" });
        // All department disks are read in one page of up to 1000, and the first one owned by
        // dept-rd is returned.
        for (JsonNode disk : call(HttpMethod.GET, "u-admin", "/api/kms/disks/departments?linesPerPage=1000&pageNo=1", null)
                .at("/data/datas")) {
            if ("dept-rd".equals(disk.path("ownerId").asText())) {
                return disk.path("id").asText();
            }
        }
        throw new AssertionError("no disk of dept-rd");
    }

    /** 上传到网盘根目录, 返回文件 id */
    protected String upload(String userId, String diskId, String name, byte[] content) throws Exception {
        // A random boundary makes it unlikely to occur inside the file bytes being sent.
        String boundary = "----kms" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The disk id is sent as the folder id too, so the file lands in the disk's root folder.
        part(body, boundary, "folderId", null, diskId.getBytes(StandardCharsets.UTF_8));
        part(body, boundary, "diskId", null, diskId.getBytes(StandardCharsets.UTF_8));
        part(body, boundary, "files", name, content);
        // The closing delimiter is the boundary followed by two dashes.
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, cookie(userId));
        headers.setContentType(MediaType.parseMediaType("multipart/form-data; boundary=" + boundary));
        String answer = rest.exchange("/api/kms/upload", HttpMethod.POST, new HttpEntity<>(body.toByteArray(), headers),
                String.class).getBody();
        // Returns the fileId of the first element in the answer's data array; a missing path
        // yields an empty string.
        return JSON.readTree(answer).at("/data/0/fileId").asText();
    }

    private static void part(ByteArrayOutputStream body, String boundary, String field, String fileName, byte[] content)
            throws IOException {
        // Headers are built by hand so the file name goes out as raw UTF-8 bytes, without any
        // escaping or encoding.
        StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(field).append('"');
        // Only file parts carry a filename and a Content-Type; plain fields such as folderId have
        // neither.
        if (fileName != null) {
            head.append("; filename=\"").append(fileName).append("\"\r\nContent-Type: application/octet-stream");
        }
        // The blank line ends the part headers; the CRLF after the content comes before the next
        // boundary.
        head.append("\r\n\r\n");
        body.write(head.toString().getBytes(StandardCharsets.UTF_8));
        body.write(content);
        body.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /** 全文检索, query 为其余参数 (如 "&scope=1"; 中文原样写, RestTemplate 编码); 返回 data (DataPackage) */
    protected JsonNode search(String userId, String keyWord, String query) throws Exception {
        // The key word and extra parameters are joined into the URL as they are, and RestTemplate
        // encodes it; `get("data")` returns null if the answer has no data field.
        return call(HttpMethod.GET, userId, "/api/kms/search/files?pageNo=1&linesPerPage=1000&keyWord="
                + keyWord + query, null).get("data");
    }

    /** 检索结果中的文件 id (重复的照样列出) */
    protected List<String> ids(JsonNode data) {
        List<String> ids = new ArrayList<>();
        // When there is no "datas", `path` gives a missing node, `forEach` visits nothing, and the
        // list is empty.
        data.path("datas").forEach(file -> ids.add(file.path("id").asText()));
        return ids;
    }

    /** 至多等 120 秒 (文档先由 LibreOffice 转成 PDF 才进索引) */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each pause of 300 ms; once 120 seconds have passed, the
        // next false result fails the test, and an exception from the condition ends the wait at
        // once.
        long end = System.currentTimeMillis() + 120_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(300);
        }
    }

    protected static byte[] docx(String text) throws Exception {
        // Builds a one-paragraph .docx in memory with the given text.
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.createParagraph().createRun().setText(text);
            doc.write(out);
            return out.toByteArray();
        }
    }

    /** 一页 PDF: 一行中文 (类路径里的中文字体, 只有中文字形), 一行英文 (Helvetica) */
    protected static byte[] pdf(String chinese, String english) throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream();
                InputStream font = new ClassPathResource("仿宋_GB2312.ttf").getInputStream()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream stream = new PDPageContentStream(doc, page)) {
                stream.beginText();
                stream.setFont(PDType0Font.load(doc, font), 14);
                // The first line starts at x 50, y 700; the next offset is relative to it, so the
                // English line sits 20 points lower at x 50.
                stream.newLineAtOffset(50, 700);
                stream.showText(chinese);
                // The English line uses a standard Type1 font, which needs no font file.
                stream.setFont(PDType1Font.HELVETICA, 14);
                stream.newLineAtOffset(0, -20);
                stream.showText(english);
                stream.endText();
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** 数据根目录下的索引目录, 如 "DISK" */
    protected static File indexDir(String name) {
        return new File(PropertyUtil.getPath() + "/uploads/kms/INDEX/" + name);
    }

    /** 索引的段数 */
    protected static int segments(File indexDir) throws Exception {
        try (FSDirectory dir = FSDirectory.open(indexDir); IndexReader reader = IndexReader.open(dir)) {
            // Each sequential sub-reader of a Lucene 3.x reader is one segment, so the array
            // length is the segment count.
            return reader.getSequentialSubReaders().length;
        }
    }
}
