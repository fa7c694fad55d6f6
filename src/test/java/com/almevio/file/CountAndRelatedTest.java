/*
 * Checks the upload and download counters, the tag report and the related-documents map against a
 * database that other tests also write to. Counters are therefore read before and after one upload
 * and compared with at-least rather than exact values. Report queries filter by a freshly made
 * tag, so only this test's file can match. The related-documents test builds names from random
 * lowercase words, so the shared word can come only from its own two uploads.
 */
package com.almevio.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * 统计与报表 (job J13 of issue 6), 相关文档 (J14)
 */
class CountAndRelatedTest extends FileTestSupport {

    /**
     * Runs a GET as the given user and returns only the data node of the answer.
     */
    private JsonNode get(String userId, String url) throws Exception {
        return call(HttpMethod.GET, userId, url, null).get("data");
    }

    /**
     * Scans the rows for the first whose nameField equals name and returns its countField. It
     * returns 0 when no row matches, so a user missing from the report before the upload starts
     * from zero.
     */
    private int uploadCountOf(String name, JsonNode rows, String nameField, String countField) {
        for (JsonNode row : rows) {
            if (name.equals(row.get(nameField).asText())) {
                return row.get(countField).asInt();
            }
        }
        return 0;
    }

    @Test
    void countsAndTheTagReport() throws Exception {
        String disk = rdDisk();
        // Baselines are taken before the upload: one count narrowed by originType=1, one without
        // it, the contributor total and the disk's views and downloads.
        int mine = get("u-wangwu", "/api/kms/files/userUploadFileCount?originType=1").asInt();
        int all = get("u-wangwu", "/api/kms/files/userUploadFileCount").asInt();
        int contributed = uploadCountOf("王五", get("u-admin", "/api/kms/contributor/fileCount?topCount=1000"),
                "userName", "fileUploadCount");
        JsonNode before = get("u-admin", "/api/kms/disks/" + disk + "/files/viewsAndDownloads");

        String tag = unique("报表");
        // The tag is created first and attached to the new file afterwards by PUT, so the report
        // filtered by that tag can find this file only.
        call(HttpMethod.POST, "u-admin", "/api/kms/categorys", Collections.singletonMap("name", Arrays.asList(tag)));
        String id = uploadFile("u-wangwu", disk, disk, unique("ct") + ".txt", utf8("统计"));
        call(HttpMethod.PUT, "u-admin", "/api/kms/files/categorys?fileIds=" + id + "&categorys=" + tag, null);
        // One download, so the disk's download total rises by at least one.
        bytes("u-wangwu", "/api/kms/download/" + id);

        assertTrue(get("u-wangwu", "/api/kms/files/userUploadFileCount?originType=1").asInt() >= mine + 1);
        assertTrue(get("u-wangwu", "/api/kms/files/userUploadFileCount").asInt() >= all + 1);
        assertTrue(uploadCountOf("王五", get("u-admin", "/api/kms/contributor/fileCount?topCount=1000"),
                "userName", "fileUploadCount") >= contributed + 1); // names from the platform's T_USER
        assertTrue(uploadCountOf("王五", get("u-admin", "/api/kms/files/getAllUserUploadFileCount?linesPerPage=1000&pageNo=1")
                .get("datas"), "name", "count") >= contributed + 1);
        JsonNode after = get("u-admin", "/api/kms/disks/" + disk + "/files/viewsAndDownloads");
        assertTrue(after.get("downloads").asInt() >= before.get("downloads").asInt() + 1);

        // A window of 600000 ms, ten minutes, on either side of now in epoch milliseconds brackets
        // the upload just made.
        long now = System.currentTimeMillis();
        JsonNode report = get("u-admin", "/api/kms/files?categoryName=" + tag + "&userIds=u-wangwu&beginTime="
                + (now - 600000) + "&endTime=" + (now + 600000) + "&linesPerPage=10&pageNo=1");
        assertEquals(Arrays.asList(id), report.get("datas").findValuesAsText("id"));
        // The same tag filtered to a user who did not upload it gives no rows.
        assertEquals(0, get("u-admin", "/api/kms/files?categoryName=" + tag + "&userIds=u-zhaoliu&linesPerPage=10&pageNo=1")
                .get("rowCount").asInt());
        // An empty linesPerPage is refused with an error message instead of a page.
        assertEquals("每页显示的条数为空或者现在页数为空", call(HttpMethod.GET, "u-admin", "/api/kms/files?categoryName=" + tag
                + "&linesPerPage=&pageNo=1", null).get("errmsg").asText());
    }

    /** 服务器在东八区: 结束日期 (当地 0 点) 当天上传的文件在报表内 */
    @Test
    void theTagReportKeepsTheEndDayEastOfUtc() throws Exception {
        String disk = rdDisk();
        String tag = unique("东八区");
        call(HttpMethod.POST, "u-admin", "/api/kms/categorys", Collections.singletonMap("name", Arrays.asList(tag)));
        String id = uploadFile("u-wangwu", disk, disk, unique("tz") + ".txt", utf8("东八区"));
        call(HttpMethod.PUT, "u-admin", "/api/kms/files/categorys?fileIds=" + id + "&categorys=" + tag, null);
        // Epoch milliseconds of today's 00:00 in the JVM's default zone, e.g. 16:00 UTC of the
        // previous day in a UTC+8 zone. A report reading endTime as an exact instant would miss
        // the upload made later today.
        long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(Arrays.asList(id), get("u-admin", "/api/kms/files?categoryName=" + tag + "&beginTime=" + today
                + "&endTime=" + today + "&linesPerPage=10&pageNo=1").get("datas").findValuesAsText("id"));
    }

    @Test
    void relatedDocumentsShareAWordOfTheName() throws Exception {
        String disk = rdDisk();
        // Both names start with the same word, then a space and a second random word, e.g. "word
        // other.txt", so the only word the two names share is the first.
        String word = word();
        String first = uploadFile("u-admin", disk, disk, word + " " + word() + ".txt", utf8("x"));
        String second = uploadFile("u-admin", disk, disk, word + " " + word() + ".txt", utf8("y"));
        String firstUrl = fileObject(first).get("url").asText();
        String secondUrl = fileObject(second).get("url").asText();

        String url = "/api/kms/files/" + first + "/knowledgemap";
        // The first file's map must list the second file by url with the shared word as keyWord,
        // and must leave out the first file itself.
        JsonNode related = get("u-admin", url);
        assertTrue(related.findValuesAsText("url").contains(secondUrl));
        assertTrue(related.findValuesAsText("keyWord").contains(word));
        assertFalse(related.findValuesAsText("url").contains(firstUrl));

        // After the name index is rebuilt, the relation between the two files must still be found.
        assertEquals("success", get("u-admin", "/api/kms/fileName/rebuildIndex").asText());
        assertTrue(get("u-admin", url).findValuesAsText("url").contains(secondUrl));
    }
}
