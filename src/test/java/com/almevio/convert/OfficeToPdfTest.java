package com.almevio.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * 任务 1: 上传的 Office 文档与 TIFF 在预览时成为 PDF (LibreOffice / Tif2Pdf); 网页成为 PDF; CAD 图纸被拒绝
 */
class OfficeToPdfTest extends ConvertTestSupport {

    @Test
    void uploadedFilesArePreviewedAsPdf() throws Exception {
        String word = upload("u-admin", unique("word") + ".docx", docx("文档正文 body"));
        String sheet = upload("u-admin", unique("sheet") + ".xlsx", xlsx("表格单元 cell"));
        String slides = upload("u-admin", unique("slides") + ".pptx", pptx("幻灯片 slide"));
        String scan = upload("u-admin", unique("scan") + ".tif", tif(2));

        assertTrue(pdfText(previewPdf("u-admin", word)).contains("文档正文body"));
        assertTrue(pdfText(previewPdf("u-admin", sheet)).contains("表格单元cell"));
        assertTrue(pdfText(previewPdf("u-admin", slides)).contains("幻灯片slide"));
        assertEquals(2, pdfPages(previewPdf("u-admin", scan)));
    }

    @Test
    void webPageIsConvertedAndCadDrawingRefused() throws Exception {
        File dir = dataDir("/uploads/" + unique("iss11-office"));
        File page = write(new File(dir, "page.html"),
                "<html><body><h1>网页标题</h1><p>段落 para</p></body></html>".getBytes(StandardCharsets.UTF_8));
        File html = new File(dir, "page.pdf");
        exchange(HttpMethod.POST, "u-admin", "/api/kms/convert/htmlToPdf?inputFilePath=" + page.getPath()
                + "&outputFilePath=" + html.getPath(), null);
        assertEquals("网页标题段落para", pdfText(html));
        assertEquals(1, pdfPages(html));

        File drawing = write(new File(dir, "plan.dwg"), "AC1027".getBytes(StandardCharsets.UTF_8));
        File pdf = new File(dir, "plan.pdf");
        // CAD: 没有转换器, 转换抛出异常, 接口返回空
        assertNull(exchange(HttpMethod.POST, "u-admin", "/api/kms/convert/htmlToPdf?inputFilePath=" + drawing.getPath()
                + "&outputFilePath=" + pdf.getPath(), null).getBody());
        assertFalse(pdf.exists());
    }
}
