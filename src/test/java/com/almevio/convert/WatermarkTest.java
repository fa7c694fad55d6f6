/*
 * Uploads a DOCX, renders its preview, and saves the current watermark config so the finally block
 * can PUT it back. It then switches the config between uploader, custom-script and viewer modes.
 * For each mode it checks the text from the content endpoint, the name, stamps and permissions of
 * the generated PDF, and the 404 answer for a file that has no PDF.
 */
package com.almevio.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * 任务 7: 水印设置 (GET|PUT /api/kms/watermark/config), 水印内容 (上传者 / 自定义脚本, 脚本中以 $WEB 取上下文),
 * 带水印的 PDF (每页盖印, 只许打印的加密文件)
 */
class WatermarkTest extends ConvertTestSupport {

    @Test
    void watermarkConfigContentAndPdf() throws Exception {
        String name = unique("wm") + ".docx";
        String fileId = upload("u-admin", name, docx("水印正文 body"));
        // Rendering the preview first makes sure a PDF exists for the watermark endpoint to stamp.
        previewPdf("u-admin", fileId);
        JsonNode saved = call(HttpMethod.GET, "u-admin", "/api/kms/watermark/config", null).path("data");
        try {
            config(true, "uploader", "");
            assertEquals("王管理", call(HttpMethod.GET, "u-wangwu", "/api/kms/watermark/content?fileId=" + fileId + "&type=preview",
                    null).path("data").asText());
            assertEquals("uploader", call(HttpMethod.GET, "u-admin", "/api/kms/watermark/config", null).at("/data/mode").asText());

            config(true, "custom", "$WEB.getUser().getName() + '-' + $WEB.getFile().getName() + '-'"
                    + " + $WEB.getUserDepartment().getName() + '-' + $WEB.getFileDisk().getType()");
            // The script's getters are evaluated for the calling account, so its own name and
            // department appear, with the disk type last.
            assertEquals("王五-" + name + "-研发部-8", call(HttpMethod.GET, "u-wangwu",
                    "/api/kms/watermark/content?fileId=" + fileId + "&type=preview", null).path("data").asText());
            // config turns download off, so content asked for with type=download is empty.
            assertEquals("", call(HttpMethod.GET, "u-admin", "/api/kms/watermark/content?fileId=" + fileId + "&type=download",
                    null).path("data").asText());

            String pdf = call(HttpMethod.POST, "u-admin", "/api/kms/watermark/pdf?fileId=" + fileId + "&type=preview", null)
                    .path("data").asText();
            // The file name is the fileId, then a name-based UUID of the UTF-8 bytes of the
            // watermark text as evaluated for the calling account, then WithWaterMark.pdf; a
            // different text therefore gives a different file.
            assertTrue(pdf.endsWith("/PDF/watermark/" + fileId + "-" + UUID.nameUUIDFromBytes(("王管理-" + name + "-总部-8")
                    .getBytes(StandardCharsets.UTF_8)) + "WithWaterMark.pdf"));
            File stamped = new File(root(), pdf);
            String text = pdfText(stamped);
            assertTrue(text.startsWith("水印正文body"));
            // split takes a regex, hence the escaped dot, and a limit of -1 keeps trailing empty
            // pieces, so pieces minus one counts every occurrence: six stamps are expected.
            assertEquals(6, text.split("王管理-" + name.replace(".", "\\.") + "-总部-8", -1).length - 1);
            try (PDDocument doc = PDDocument.load(stamped)) {
                assertTrue(doc.isEncrypted());
                // The file is encrypted with print allowed and modification denied.
                assertTrue(doc.getCurrentAccessPermission().canPrint());
                assertFalse(doc.getCurrentAccessPermission().canModify());
            }

            // 浏览者模式: 另一用户的水印 PDF 不覆盖先前用户的; 尚无 PDF 的文件答 404
            config(true, "viewer", "");
            // In viewer mode the stamp follows the caller; the second account's call must leave
            // the first account's file unchanged.
            String mine = call(HttpMethod.POST, "u-admin", "/api/kms/watermark/pdf?fileId=" + fileId, null).path("data").asText();
            call(HttpMethod.POST, "u-wangwu", "/api/kms/watermark/pdf?fileId=" + fileId, null);
            assertTrue(pdfText(new File(root(), mine)).contains("王管理"));
            String cad = upload("u-admin", unique("wm") + ".dwg", new byte[] {1});
            // A DWG has no converter, so no PDF exists and the answer carries errcode 404.
            assertEquals(404, call(HttpMethod.POST, "u-admin", "/api/kms/watermark/pdf?fileId=" + cad, null).path("errcode").asInt());
        } finally {
            // Restoring inside finally, and asserting that it worked, leaves the original config
            // for later tests even when a check above fails.
            assertEquals(0, call(HttpMethod.PUT, "u-admin", "/api/kms/watermark/config", saved).path("errcode").asInt());
        }
    }

    /**
     * Only status, mode and script vary; preview and print stay on and download stays off, which
     * the empty download content relies on.
     */
    private void config(boolean status, String mode, String script) throws Exception {
        Map<String, Object> config = new HashMap<>();
        config.put("status", status);
        config.put("preview", true);
        config.put("download", false);
        config.put("print", true);
        config.put("mode", mode);
        config.put("customContent", script);
        assertEquals(0, call(HttpMethod.PUT, "u-admin", "/api/kms/watermark/config", config).path("errcode").asInt());
    }
}
