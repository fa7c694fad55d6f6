/*
 * Creates templates in a folder under /uploads/kms/ and calls each shared conversion without
 * signing in, addressing each template by a full URL built from the test server's root URI. The
 * pdf call fills a form PDF's fields, html and htmltopdf fill ${...} placeholders, and getNotice
 * renders a notice that includes a QR code image. pdfCopy and scanSignature then move a queued
 * file through the in/ and out/ folders. Each answer is a JSON envelope whose data is mostly a
 * path relative to the data root.
 */
package com.almevio.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.itextpdf.text.Document;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.TextField;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 任务 5: 共享转换 /shared/convert/* 不用登录; 模板由本程序的 /kms/uploads/kms/ 提供
 */
class SharedConvertTest extends ConvertTestSupport {

    @Test
    void sharedConversionsWithoutSignIn() throws Exception {
        String folder = "/uploads/kms/" + unique("iss11-shared");
        File dir = dataDir(folder);
        // Templates are fetched over HTTP from this same server, so the URL is the root URI plus
        // the folder path written on disk.
        String templates = rest.getRootUri() + folder;
        form(new File(dir, "form.pdf"), "name", "certNo");
        write(new File(dir, "cert.html"), "<html><head><meta charset=\"UTF-8\"/></head><body><p>姓名：${name}</p><p>证号：${certNo}</p></body></html>"
                .getBytes(StandardCharsets.UTF_8));
        write(new File(dir, "sign.html"), ("<html><head><meta charset=\"UTF-8\"/><style>body{font-family:'STSongti-SC-Regular';}"
                + "</style></head><body><p>姓名：${name}</p></body></html>").getBytes(StandardCharsets.UTF_8));
        write(new File(dir, "notice.html"), ("<html><head><meta charset=\"UTF-8\"/><style>h1{font-family:'FZXBSJW';}"
                + "p{font-family:'仿宋_GB2312';}</style></head><body><h1>备案通知书</h1><p>单位：${unit}</p>"
                + "<img src=\"${QRCodeURL}\" width=\"150\" height=\"150\"/></body></html>").getBytes(StandardCharsets.UTF_8));

        String pdf = shared("pdf", templates + "/form.pdf", data("name", "Zhang San", "certNo", "C-123")).path("data").asText();
        // The extracted text joins the static word form and the two field values, with spaces
        // removed.
        assertEquals("formZhangSanC-123", pdfText(new File(root(), pdf)));

        String html = shared("html", templates + "/cert.html", data("name", "张三", "certNo", "C-9")).path("data").asText();
        assertEquals("姓名：张三证号：C-9", pdfText(new File(root(), html)));

        String unsigned = folder + "/temp/queue-1.pdf";
        // htmltopdf writes to the path given as unSignaturePDF and returns that same path.
        assertEquals(unsigned, shared("htmltopdf", templates + "/sign.html",
                data("name", "李四", "unSignaturePDF", unsigned)).path("data").asText());
        assertEquals("姓名：李四", pdfText(new File(root(), unsigned)));

        String notice = shared("getNotice", templates + "/notice.html",
                data("unit", "研发部", "fileName", unique("N"), "QRCodeURL", "http://127.0.0.1/check?id=1")).path("data").asText();
        // The answer arrives before the file is necessarily complete, so the test waits until it
        // is non-empty before reading its text.
        assertTrue(notice.contains("/qrcode/"));
        waitFor(() -> new File(root(), notice).length() > 0);
        assertEquals("备案通知书单位：研发部", pdfText(new File(root(), notice)));

        // 签章: 待签文件移入 in/, 签好的在 out/; 上传到 FTP (这里没有配置 FTP 服务, 上传失败; 有服务时见 FtpStorageTest) 后两者都被删除
        dataDir(folder + "/in");
        // The answer carries the moved file name after a leading field, and the file is then found
        // under in/.
        assertEquals("0,queue-1.pdf", shared("pdfCopy", folder + "/temp", null).path("data").asText());
        File queued = new File(dir, "in/queue-1.pdf");
        // Copying the queued bytes into out/ stands in for a signed result.
        File signed = write(new File(dir, "out/queue-1.pdf"), Files.readAllBytes(queued.toPath()));
        JsonNode scan = shared("scanSignature", folder + "/out/queue-1.pdf", null);
        // With no FTP server reachable, errcode is still 0 but data is absent, unlike the answer
        // "1" when the upload succeeds.
        assertEquals(0, scan.path("errcode").asInt());
        assertTrue(scan.path("data").isMissingNode());
        assertFalse(queued.exists() || signed.exists());
    }

    /**
     * Posts tempUrl and formData as JSON and parses the raw body; formData is null for calls that
     * need no values.
     */
    private JsonNode shared(String name, String tempUrl, Map<String, String> formData) throws Exception {
        Map<String, Object> body = new HashMap<>();
        body.put("tempUrl", tempUrl);
        body.put("formData", formData);
        return JSON.readTree(rest.postForEntity("/shared/convert/" + name, body, String.class).getBody());
    }

    /**
     * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private static Map<String, String> data(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        return data;
    }

    /** PDF 表单模板: 一行文字和若干文本域 */
    private static void form(File file, String... fields) throws Exception {
        Document doc = new Document();
        PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(file));
        doc.open();
        doc.add(new com.itextpdf.text.Paragraph("form"));
        // Fields stack downward in 40-point steps from y=700, each 300 wide and 20 high: the first
        // spans 700–720 and the second 660–680.
        int y = 700;
        for (String field : fields) {
            writer.addAnnotation(new TextField(writer, new Rectangle(100, y, 400, y + 20), field).getTextField());
            y -= 40;
        }
        doc.close();
    }
}
