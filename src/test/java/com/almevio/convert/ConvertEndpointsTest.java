package com.almevio.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * 任务 2: POST /api/kms/convert/htmlToPdf (服务器上的路径) 与 /api/kms/convert/fileToPdf (访问路径, 结果在 swf/ 下, 另有 .min.pdf)
 */
class ConvertEndpointsTest extends ConvertTestSupport {

    @Test
    void convertByPathAndByWebPath() throws Exception {
        String folder = "/uploads/" + unique("iss11-convert");
        File dir = dataDir(folder);
        File source = write(new File(dir, "report.docx"), docx("转换报告 report"));

        File out = new File(dir, "out/report.pdf");
        JsonNode answer = call(HttpMethod.POST, "u-admin", "/api/kms/convert/htmlToPdf?inputFilePath=" + source.getPath()
                + "&outputFilePath=" + out.getPath(), null);
        assertEquals(0, answer.path("errcode").asInt());
        assertTrue(pdfText(out).contains("转换报告report"));

        answer = call(HttpMethod.POST, "u-admin", "/api/kms/convert/fileToPdf",
                Collections.singletonMap("filePath", folder + "/report.docx"));
        assertEquals(folder + "/swf/report.pdf", answer.path("data").asText());
        assertTrue(pdfText(new File(dir, "swf/report.pdf")).contains("转换报告report"));
        assertTrue(pdfText(new File(dir, "swf/report.min.pdf")).contains("转换报告report"));

        answer = call(HttpMethod.POST, "u-admin", "/api/kms/convert/fileToPdf",
                Collections.singletonMap("filePath", folder + "/missing.docx"));
        assertEquals("文件不存在!", answer.path("errmsg").asText());
    }
}
