/*
 * Shared helpers for the log and report tests. They send HTTP requests through the client and
 * cookie helper of KmsTestBase, and use a JdbcTemplate to read and seed rows directly. unique
 * gives per-run names, so queries by keyword or name see only the calling test's rows. rdDisk,
 * upload and bytes make the requests a browser would and return ids or raw bytes.
 */
package com.almevio.log;

import com.almevio.KmsTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * 日志、报表、附件版本测试的共用步骤: 研发部网盘, 上传, PATCH 请求, 下载字节
 */
abstract class LogTestSupport extends KmsTestBase {

    /**
     * Subclasses use it to insert, read and delete KMS_LOGS rows without going through the API.
     */
    @Autowired
    protected JdbcTemplate jdbcTemplate;

    protected static String unique(String prefix) {
        // Appends the first 8 hex characters of a random UUID, e.g. mylog-3f2a9c1e, so names stay
        // distinct across tests that share the database.
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** 研发部的部门网盘 (没有则由管理员建), 根目录 id 即网盘 id */
    protected String rdDisk() throws Exception {
        // The POST creates the department disk when it is missing. Its response is ignored, and
        // the id is read back from KMS_DISK, taking the lowest id if several type 1 disks belong
        // to dept-rd.
        call(HttpMethod.POST, "u-admin", "/api/kms/disks/departments", new String[] { "dept-rd" });
        return jdbcTemplate.queryForObject(
                "SELECT ID FROM KMS_DISK WHERE OWNER_ID = 'dept-rd' AND TYPE = 1 ORDER BY ID LIMIT 1", String.class);
    }

    /** 像浏览器一样上传一个文件到网盘根目录, 返回文件 id */
    protected String upload(String userId, String diskId, String fileName, byte[] content, String category)
            throws Exception {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // A plain ByteArrayResource returns no filename. Overriding getFilename gives the
        // multipart part the file name that later searches and assertions look for.
        form.add("files", new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return fileName;
            }
        });
        // folderId equals diskId, which puts the file in the disk's root.
        form.add("folderId", diskId);
        form.add("diskId", diskId);
        if (category != null) {
            form.add("category", category);
        }
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, cookie(userId));
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        String answer = rest.postForEntity("/api/kms/upload", new HttpEntity<>(form, headers), String.class).getBody();
        // Only the first uploaded file's id is returned. A missing path gives an empty string, not
        // an exception.
        return JSON.readTree(answer).at("/data/0/fileId").asText();
    }

    /** 以该用户身份 GET, 返回响应字节 (下载, 导出) */
    protected byte[] bytes(String userId, String url) {
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, cookie(userId));
        // The body is read as a byte array, so XLS exports and downloads can be parsed without any
        // charset conversion.
        return rest.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), byte[].class).getBody();
    }
}
