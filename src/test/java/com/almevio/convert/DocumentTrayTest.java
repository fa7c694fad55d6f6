package com.almevio.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRunTrackChange;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * 任务 6: 文档托盘 /api/portal/dynaform/document: 套用模板 (cover, 再排入转换任务), 带水印的预览/下载/打印 (经 obpm-runtime),
 * Word 域编辑锁
 */
class DocumentTrayTest extends ConvertTestSupport {

    private static final String TRAY = "/api/portal/dynaform/document";

    @Test
    void documentTray() throws Exception {
        String folder = "/uploads/" + unique("iss11-tray");
        File dir = dataDir(folder);
        write(new File(dir, "head.docx"), docx("红头模板", "第二行"));
        File source = write(new File(dir, "body.docx"), trackedDocx());

        assertEquals("ok", exchange(HttpMethod.GET, "u-admin", TRAY + "/cover?templateFile=" + folder + "/head.docx&sourceFile="
                + folder + "/body.docx", null).getBody());
        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(source))) {
            assertEquals("红头模板|第二行|正文 新增", doc.getParagraphs().stream().map(XWPFParagraph::getText)
                    .collect(Collectors.joining("|")));
        }
        File pdf = new File(dir, "swf/body.pdf");
        waitFor(new File(dir, "swf/body.min.pdf")::isFile);
        assertEquals("红头模板第二行正文新增", pdfText(pdf));

        String setting = "{\"applicationId\":\"app-1\",\"text\":\"{name} 机密\"}";
        assertEquals("王管理 机密", exchange(HttpMethod.GET, "u-admin", TRAY + "/previewWaterMark?waterMarkSetting="
                + URLEncoder.encode(setting, "UTF-8"), null).getBody());

        // 浏览器式的一次编码 (URI 原样发出)
        ResponseEntity<byte[]> download = rest.exchange(URI.create(rest.getRootUri() + TRAY + "/fileDownloadWithWaterMark?"
                        + "filename=body.docx&filepath=" + folder + "/swf/body.pdf&waterMarkSetting=" + URLEncoder.encode(setting, "UTF-8")),
                HttpMethod.GET, new HttpEntity<>(headers("u-admin")), byte[].class);
        assertTrue(download.getHeaders().getFirst("Content-Disposition").contains("body.pdf"));
        File downloaded = write(new File(dir, "downloaded.pdf"), download.getBody());
        assertEquals("红头模板第二行正文新增王管理机密", pdfText(downloaded));

        Map<String, String> print = new HashMap<>();
        print.put("filepath", folder + "/swf/body.pdf");
        print.put("waterMarkSetting", setting);
        String printed = call(HttpMethod.POST, "u-admin", TRAY + "/filePrintWithWaterMark", print).path("pdfFilePath").asText();
        assertTrue(pdfText(new File(root(), printed)).endsWith("王管理机密"));
    }

    /** Word 域编辑锁: 先查看的用户持有, 别人不能编辑, 持有者离开 (doExixt) 后别人可以 */
    @Test
    void wordFieldLock() {
        String field = unique("w");
        assertEquals("{\"isEdit\":true}", wordField("/checkWordFieldIsEdit", field, "u-wangwu"));
        assertEquals("{\"isEdit\":true}", wordField("/checkWordFieldIsEdit", field, "u-wangwu"));
        assertEquals("{\"isEdit\":false}", wordField("/checkWordFieldIsEdit", field, "u-zhaoliu"));
        wordField("/doExixtWordField", field, "u-wangwu");
        assertEquals("{\"isEdit\":true}", wordField("/checkWordFieldIsEdit", field, "u-zhaoliu"));
    }

    private String wordField(String endpoint, String wordid, String userId) {
        return exchange(HttpMethod.POST, "u-admin", TRAY + endpoint + "?wordid=" + wordid + "&userId=" + userId, null).getBody();
    }

    private HttpHeaders headers(String userId) {
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, cookie(userId));
        return headers;
    }

    /** 带修订的 Word 文档: 正文, 一处插入 "新增", 一处删除 "旧文" */
    private static byte[] trackedDocx() throws Exception {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XWPFParagraph p = doc.createParagraph();
            p.createRun().setText("正文 ");
            CTRunTrackChange ins = p.getCTP().addNewIns();
            ins.setId(BigInteger.ONE);
            ins.setAuthor("t");
            ins.addNewR().addNewT().setStringValue("新增");
            CTRunTrackChange del = p.getCTP().addNewDel();
            del.setId(BigInteger.TWO);
            del.setAuthor("t");
            del.addNewR().addNewDelText().setStringValue("旧文");
            doc.write(out);
            return out.toByteArray();
        }
    }
}
