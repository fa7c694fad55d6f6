/*
 * Drives the conversion endpoints end to end. Uploaded DOCX, XLSX and PPTX files and a two-page
 * TIFF are previewed, and each PDF is checked by its text or page count. htmlToPdf converts a
 * local HTML file and writes nothing for a DWG. An online-edit session is saved while conversions
 * of the old content are still queued, and the later preview must show the saved body.
 */
package com.almevio.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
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
        // The TIFF is built with two frames, so its PDF must have exactly two pages.
        assertEquals(2, pdfPages(previewPdf("u-admin", scan)));
    }

    @Test
    void webPageIsConvertedAndCadDrawingRefused() throws Exception {
        File dir = dataDir("/uploads/" + unique("iss11-office"));
        File page = write(new File(dir, "page.html"),
                "<html><body><h1>网页标题</h1><p>段落 para</p></body></html>".getBytes(StandardCharsets.UTF_8));
        File html = new File(dir, "page.pdf");
        // Both absolute local paths go unencoded in the query string; the response is ignored and
        // only the output file is checked.
        exchange(HttpMethod.POST, "u-admin", "/api/kms/convert/htmlToPdf?inputFilePath=" + page.getPath()
                + "&outputFilePath=" + html.getPath(), null);
        assertEquals("网页标题段落para", pdfText(html));
        assertEquals(1, pdfPages(html));

        File drawing = write(new File(dir, "plan.dwg"), "AC1027".getBytes(StandardCharsets.UTF_8));
        File pdf = new File(dir, "plan.pdf");
        // CAD: 没有转换器, 转换抛出异常, 接口返回空
        assertNull(exchange(HttpMethod.POST, "u-admin", "/api/kms/convert/htmlToPdf?inputFilePath=" + drawing.getPath()
                + "&outputFilePath=" + pdf.getPath(), null).getBody());
        // A failed conversion must not leave a partial output file behind.
        assertFalse(pdf.exists());
    }

    /** 在线编辑: 打开、取参数、记编辑时间后随即存回; 之前排队的转换 (旧内容) 不盖过保存后的预览 */
    @Test
    void thePreviewAfterAnOfficeSaveShowsTheSavedContent() throws Exception {
        call(HttpMethod.GET, "u-wangwu", "/api/kms/users/myprofile", null);
        JsonNode made = call(HttpMethod.GET, "u-wangwu", "/api/kms/getneedparam?diskId=u-wangwu&folderId=u-wangwu", null)
                .get("data");
        String id = made.get("id").asText();
        call(HttpMethod.GET, "u-wangwu", "/api/kms/getneedparam2?id=" + id, null);
        call(HttpMethod.POST, "u-wangwu", "/api/kms/edit/time?fileId=" + id, null);
        String relativePath = made.get("relativePath").asText();
        // The preview PDF lies in a PDF folder beside the file and is named by file id: for
        // relativePath /a/b/x.docx it is /a/b/PDF/<id>.pdf under the root.
        File pdf = new File(root(), relativePath.substring(0, relativePath.lastIndexOf('/')) + "/PDF/" + id + ".pdf");
        waitFor(pdf::isFile); // 第一份 PDF 已写好, 其余的转换还在排队
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, cookie("u-wangwu"));
        // The save goes to the office upload path with relativePath appended and is authenticated
        // by the account's session cookie.
        rest.postForEntity("/api/office/upload" + relativePath, new HttpEntity<>(docx("保存的内容"), headers), String.class);

        Thread.sleep(10_000); // 排队的转换都已结束
        // This passes only if no queued conversion of the old content overwrote the PDF rendered
        // after the save.
        assertEquals("保存的内容", pdfText(previewPdf("u-wangwu", id)));
    }
}
