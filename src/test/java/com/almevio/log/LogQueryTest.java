/*
 * Drives the log endpoints end to end. u-wangwu uploads a uniquely named file to the personal disk
 * and then deletes it, which leaves two log rows that share that name as keyword. The user's own
 * log list, a single log read through LogsService, and the admin search with person, department,
 * type and date filters are then checked against those two rows. The unique name keeps logs
 * written by other tests out of the exact row counts.
 */
package com.almevio.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.almevio.km.log.model.Logs;
import com.almevio.km.log.service.LogsService;
import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/**
 * 我的操作日志与日志查询 (按人、部门、关键字、操作类型、日期, 分页, 新的在前)
 */
class LogQueryTest extends LogTestSupport {

    @Autowired
    private LogsService logsService;

    @Test
    void myLogsAndLogSearchFilterAndPage() throws Exception {
        // The profile read has to come first, because the upload below targets the personal disk
        // by the user's id.
        call(HttpMethod.GET, "u-wangwu", "/api/kms/users/myprofile", null); // 个人网盘, id 即用户 id
        String name = unique("mylog");
        String fileId = upload("u-wangwu", "u-wangwu", name + ".txt", "log".getBytes(), null);
        // The delete writes a second log row for the same resource. The type filter below leaves
        // it out, and the paging check at the end counts on it.
        call(HttpMethod.DELETE, "u-wangwu", "/api/kms/disks/u-wangwu/files/" + fileId, null);

        // operationType=5 narrows the keyword match to the upload row alone, so rowCount is 1 even
        // though the delete also logged the name.
        JsonNode mine = call(HttpMethod.GET, "u-wangwu",
                "/api/kms/users/u-wangwu/logs?keyWord=" + name + "&operationType=5&pageNo=1&linesPerPage=10", null).get("data");
        assertEquals(1, mine.get("rowCount").asInt());
        JsonNode upload = mine.at("/datas/0");
        assertEquals(name + ".txt", upload.get("resourceName").asText());
        assertEquals("dept-rd", upload.get("deptId").asText());
        assertEquals(1, upload.get("region").asInt()); // 个人网盘
        String logId = upload.get("id").asText(); // 按 id 读出的日志带时分秒
        // The service value is compared with the raw CREATE_DATE column read by JDBC. Equal
        // millisecond values show that find keeps the time of day and does not cut it to the date.
        assertEquals(jdbcTemplate.queryForObject("SELECT CREATE_DATE FROM KMS_LOGS WHERE ID = ?", Timestamp.class, logId).getTime(),
                ((Logs) logsService.find(logId)).getCreateDate().getTime());

        // 日期参数以 java.util.Date 绑定 (无 @DateTimeFormat): yyyy/MM/dd 为本地零点
        DateTimeFormatter day = DateTimeFormatter.ofPattern("yyyy/MM/dd");
        // Local midnight today and local midnight tomorrow bound a window that contains the delete
        // just logged.
        String today = LocalDate.now().format(day);
        String tomorrow = LocalDate.now().plusDays(1).format(day);
        String search = "/api/kms/logs?keyWord=" + name + "&pageNo=1&linesPerPage=10";
        // operationType=6 together with the user and department returns the delete row, whose
        // resourceId is the uploaded file's id.
        assertEquals(fileId, call(HttpMethod.GET, "u-admin", search + "&userId=u-wangwu&deptId=dept-rd&operationType=6"
                + "&startDate=" + today + "&endDate=" + tomorrow, null).at("/data/datas/0/resourceId").asText());
        // A department other than dept-rd excludes both rows, and so does a start date of
        // tomorrow.
        assertEquals(0, call(HttpMethod.GET, "u-admin", search + "&deptId=dept-mkt", null).at("/data/rowCount").asInt());
        assertEquals(0, call(HttpMethod.GET, "u-admin", search + "&startDate=" + tomorrow, null).at("/data/rowCount").asInt());

        // With one row per page and newest first, page 1 holds the delete and page 2 holds the
        // upload.
        JsonNode page2 = call(HttpMethod.GET, "u-admin",
                "/api/kms/logs?keyWord=" + name + "&pageNo=2&linesPerPage=1", null).get("data");
        assertEquals(2, page2.get("rowCount").asInt());
        assertEquals(1, page2.get("datas").size());
        assertEquals(5, page2.at("/datas/0/operationType").asInt()); // 上传早于删除, 排在第 2 页
    }
}
