/*
 * Writes an HTML template with two data-variable spans and a data-dynamic table that holds only a
 * header row, posts it together with values to htmlToDoc, and checks the text of the PDF. The
 * spans must take the given values, and the table must gain one row per list entry after its
 * header.
 */
package com.almevio.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * 任务 4: POST /api/kms/convert/htmlToDoc: HTML 模板的 data-variable 元素与 data-dynamic 表格填好后成为 PDF (仿宋_GB2312 字体)
 */
class HtmlToDocTest extends ConvertTestSupport {

    @Test
    void templateIsFilledAndRendered() throws Exception {
        String folder = "/uploads/" + unique("iss11-html");
        write(new File(dataDir(folder), "notice.html"), ("<html><head><meta charset=\"UTF-8\"/>"
                + "<style>body{font-family:'仿宋_GB2312';}</style></head><body>"
                + "<h1>通知 <span data-variable=\"title\">标题</span></h1>"
                + "<p>申请人：<span data-variable=\"name\">某某</span></p>"
                + "<table data-dynamic=\"rows\"><tr><th>物品</th><th>数量</th></tr></table></body></html>")
                .getBytes(StandardCharsets.UTF_8));
        Map<String, Object> data = new HashMap<>();
        data.put("title", "年度报告");
        data.put("name", "张三");
        data.put("rows", Arrays.asList(row("电脑", "2"), row("椅子", "5")));
        Map<String, Object> body = new HashMap<>();
        body.put("htmPath", folder + "/notice.html");
        body.put("pdfPath", folder + "/notice.pdf");
        body.put("data", data);

        // The endpoint answers with an empty body, so the real check is on the file written at
        // pdfPath.
        assertNull(exchange(HttpMethod.POST, "u-admin", "/api/kms/convert/htmlToDoc", body).getBody());
        // The expected text is the heading, the filled spans, the header cells and then each row's
        // cells in order, all with spaces removed.
        assertEquals("通知年度报告申请人：张三物品数量电脑2椅子5", pdfText(new File(root(), folder + "/notice.pdf")));
    }

    /**
     * LinkedHashMap keeps insertion order, item then count, which matches the cell order in the
     * expected text.
     */
    private static Map<String, String> row(String item, String count) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("item", item);
        row.put("count", count);
        return row;
    }
}
