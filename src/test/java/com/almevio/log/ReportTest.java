/*
 * Checks the report endpoints against log rows the tests write into KMS_LOGS themselves, and
 * against a tagged upload for the tag export. The log-based tests put their rows on a random past
 * day and delete them by name in a finally block, so other tests' logs do not inflate the counts
 * and no rows are left behind. Counts come back as a number in data. Exports come back as XLS
 * bytes parsed with POI, where row 0 is a title, row 1 the header, and data starts at row 2.
 */
package com.almevio.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * 报表: 日志计数、日志导出 XLS、按标签与上传人导出文件 XLS
 */
class ReportTest extends LogTestSupport {

    private static HSSFSheet sheet(byte[] xls) throws Exception {
        // Reads only the old .xls (HSSF) format from memory, so an .xlsx body would fail to open
        // here.
        return new HSSFWorkbook(new ByteArrayInputStream(xls)).getSheetAt(0);
    }

    @Test
    void countAndExportLogEvents() throws Exception {
        // 日志行放在一个随机的过去日子里, 其他测试的日志不会落在那天
        LocalDate day = LocalDate.of(1990, 1, 1).plusDays(ThreadLocalRandom.current().nextInt(7000));
        // Noon of the chosen day in the JVM zone, as epoch milliseconds, because the report
        // endpoints take times as millisecond numbers.
        long noon = day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        String name = unique("report");
        String insert = "INSERT INTO KMS_LOGS (ID, DEPT_NAME, RESOURCE_ID, CREATOR, CREATOR_ID, DEPT_ID, RESOURCE_NAME,"
                + " OPERATION_TYPE, RESOURCE_TYPE, CREATE_DATE, REGION) VALUES (?, '研发部', ?, '王五', 'u-wangwu', 'dept-rd', ?, 5, 1, ?, ?)";
        String[] ids = { UUID.randomUUID().toString(), UUID.randomUUID().toString(), UUID.randomUUID().toString() };
        for (int i = 0; i < 3; i++) {
            Timestamp at = Timestamp.valueOf(LocalDateTime.of(day, LocalTime.of(9 + i, 0)));
            // The rows are at 09:00, 10:00 and 11:00 and are named name0 to name2. Only the first
            // two get region 2, so a region=2 filter matches exactly two.
            jdbcTemplate.update(insert, ids[i], ids[i], name + i, at, i < 2 ? 2 : 1); // 第 3 行在个人区域
        }
        try {
            String filter = "region=2&operationType=5&deptId=dept-rd&userId=u-wangwu";
            // Read literally, a range from noon to noon would match none of the 9 to 11 o'clock
            // rows. A count of 2 shows the whole day is covered.
            String count = "/api/kms/reports/query?" + filter + "&startDate=" + noon + "&endDate=" + noon; // 取整到当天
            assertEquals(2, call(HttpMethod.GET, "u-admin", count, null).get("data").asInt());

            // This range is given exactly, from local midnight to one millisecond before the next
            // midnight, i.e. 00:00:00.000 to 23:59:59.999.
            long start = noon - 12 * 3600_000L;
            HSSFSheet sheet = sheet(bytes("u-admin",
                    "/api/kms/reports/export?" + filter + "&startDate=" + start + "&endDate=" + (start + 86400_000L - 1)));
            assertEquals("数据列表", sheet.getSheetName());
            // getLastRowNum is zero-based, so 3 means four rows.
            assertEquals(3, sheet.getLastRowNum()); // 标题、表头、2 行
            // The names are compared as sets, so the order in which the export writes the two rows
            // does not matter.
            assertEquals(Set.of(name + "0", name + "1"),
                    Set.of(sheet.getRow(2).getCell(1).getStringCellValue(), sheet.getRow(3).getCell(1).getStringCellValue()));
            assertEquals("部门KM", sheet.getRow(2).getCell(2).getStringCellValue());
            assertEquals("上传", sheet.getRow(2).getCell(5).getStringCellValue());
        } finally {
            // Deleting by name prefix removes all three inserted rows, including the region 1 row
            // that the filters skip.
            jdbcTemplate.update("DELETE FROM KMS_LOGS WHERE RESOURCE_NAME LIKE ?", name + "%");
        }
    }

    /** 服务器在东八区: 本地零点的日期按本地的那一天计数 */
    @Test
    void countDayInZoneEastOfUtc() throws Exception {
        String name = unique("east");
        try {
            LocalDate day = LocalDate.of(1990, 1, 1).plusDays(ThreadLocalRandom.current().nextInt(7000));
            jdbcTemplate.update("INSERT INTO KMS_LOGS (ID, DEPT_NAME, RESOURCE_ID, CREATOR, CREATOR_ID, DEPT_ID, RESOURCE_NAME,"
                    + " OPERATION_TYPE, RESOURCE_TYPE, CREATE_DATE, REGION) VALUES (?, '研发部', 'r', '孙七', 'u-sunqi', 'dept-rd', ?, 5, 1, ?, 2)",
                    UUID.randomUUID().toString(), name, Timestamp.valueOf(day.atTime(0, 30)));
            // The row sits at 00:30 local time. At UTC+8, local midnight is 16:00 UTC of the day
            // before, so picking the day in UTC would choose the wrong day and miss the row.
            long midnight = day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            assertEquals(1, call(HttpMethod.GET, "u-admin", "/api/kms/reports/query?operationType=5&userId=u-sunqi&startDate="
                    + midnight + "&endDate=" + midnight, null).get("data").asInt());
        } finally {
            jdbcTemplate.update("DELETE FROM KMS_LOGS WHERE RESOURCE_NAME = ?", name);
        }
    }

    @Test
    void exportFilesByTagAndUploader() throws Exception {
        // The profile read creates the personal disk that the upload below targets.
        call(HttpMethod.GET, "u-wangwu", "/api/kms/users/myprofile", null);
        String tag = unique("tag");
        // The last argument attaches the unique tag as the file's category during the upload.
        upload("u-wangwu", "u-wangwu", tag + ".txt", "tagged".getBytes(), tag);
        // Both bounds are the same instant, taken just after the upload. The file is found only if
        // the server treats that instant as covering its day.
        long now = System.currentTimeMillis();
        String url = "/api/kms/category/report/export?categoryName=" + tag + "&beginTime=" + now + "&endTime=" + now;

        HSSFSheet sheet = sheet(bytes("u-admin", url + "&userIds=u-admin,u-wangwu"));
        assertEquals("标签报表", sheet.getSheetName());
        // Zero-based count: the title, the header and one data row for the tagged file.
        assertEquals(2, sheet.getLastRowNum());
        assertEquals(tag + ".txt", sheet.getRow(2).getCell(1).getStringCellValue());
        assertEquals("王五", sheet.getRow(2).getCell(2).getStringCellValue());
        assertEquals(tag, sheet.getRow(2).getCell(4).getStringCellValue());
        // Filtering by an uploader who never used the tag leaves only the title and header rows.
        assertEquals(1, sheet(bytes("u-admin", url + "&userIds=u-lisi")).getLastRowNum()); // 只有标题和表头
    }
}
