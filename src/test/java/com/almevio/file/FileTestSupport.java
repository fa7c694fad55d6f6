/*
 * Shared steps for the file tests. They send browser-like multipart uploads with a user's cookie,
 * read file objects and folder listings back, fetch raw bytes, and poll for background work.
 * upload and uploadFolder build a form of repeated files parts that carry file names, and post
 * sends it. uploadFile and fileObject then pick ids and metadata out of the JSON answers. rdDisk
 * comes before uploads, since it makes sure the department disk exists and yields its id, which
 * doubles as the root folder id.
 */
package com.almevio.file;

import cn.myapps.common.util.PropertyUtil;

import com.almevio.KmsTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * 文件测试的共用步骤: 研发部网盘, 像浏览器一样上传文件和文件夹 (multipart), PATCH, 下载字节
 */
abstract class FileTestSupport extends KmsTestBase {

    @Autowired
    protected JdbcTemplate jdbcTemplate;

    /**
     * Adds a dash and the first eight hex characters of a random UUID, e.g. "dl-3f9a0c12".
     */
    protected static String unique(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** 只含小写字母的唯一词 (分词器不拆开) */
    protected static String word() {
        StringBuilder word = new StringBuilder();
        // With the dashes removed, all 12 characters are hex digits, each mapped to a letter from
        // a to p, e.g. "3f" gives "dp", so the word holds letters only.
        for (char c : UUID.randomUUID().toString().replace("-", "").substring(0, 12).toCharArray()) {
            word.append((char) ('a' + Character.digit(c, 16)));
        }
        return word.toString();
    }

    protected static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** 数据根目录下 uploads/kms/<url> 的文件 */
    protected static File stored(String url) {
        // Plain string concatenation, so url must be the relative path the service reports, such
        // as a file object's url.
        return new File(PropertyUtil.getPath() + "/uploads/kms/" + url);
    }

    /** 研发部的部门网盘 (没有则由管理员建), 根目录 id 即网盘 id */
    protected String rdDisk() throws Exception {
        // The POST makes the disk if it is missing; ORDER BY ID LIMIT 1 picks the same single row
        // each time should several match.
        call(HttpMethod.POST, "u-admin", "/api/kms/disks/departments", new String[] { "dept-rd" });
        return jdbcTemplate.queryForObject(
                "SELECT ID FROM KMS_DISK WHERE OWNER_ID = 'dept-rd' AND TYPE = 1 ORDER BY ID LIMIT 1", String.class);
    }

    /** multipart 的文件部分 */
    protected static ByteArrayResource part(String fileName, byte[] content) {
        // A ByteArrayResource has no file name by default, and without one the part would not be
        // sent as a file, so getFilename is overridden.
        return new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return fileName;
            }
        };
    }

    /** 以该用户身份提交 multipart 表单 (userId 为 null 时不带 cookie) */
    protected ResponseEntity<String> post(String userId, String url, MultiValueMap<String, Object> form) {
        HttpHeaders headers = new HttpHeaders();
        if (userId != null) {
            headers.add(HttpHeaders.COOKIE, cookie(userId));
        }
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return rest.postForEntity(url, new HttpEntity<>(form, headers), String.class);
    }

    /** 上传文件到网盘的文件夹 (POST /api/kms/upload), 返回 JSON 结果 */
    protected JsonNode upload(String userId, String diskId, String folderId, Object... nameAndContent)
            throws Exception {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // Arguments alternate name and content, e.g. "a.txt", bytesA, "b.txt", bytesB adds two
        // files parts. An odd count throws ArrayIndexOutOfBoundsException, and a wrong type throws
        // ClassCastException.
        for (int i = 0; i < nameAndContent.length; i += 2) {
            form.add("files", part((String) nameAndContent[i], (byte[]) nameAndContent[i + 1]));
        }
        form.add("folderId", folderId);
        form.add("diskId", diskId);
        return JSON.readTree(post(userId, "/api/kms/upload", form).getBody());
    }

    /** 上传一个文件, 返回文件 id */
    protected String uploadFile(String userId, String diskId, String folderId, String name, byte[] content)
            throws Exception {
        // Takes the fileId of the first entry in data, so with several files only the first id is
        // returned.
        return upload(userId, diskId, folderId, name, content).at("/data/0/fileId").asText();
    }

    /** 上传文件夹 (相对路径如 /top/sub/a.txt, 内容即路径), 返回 JSON 结果 */
    protected JsonNode uploadFolder(String userId, String url, String diskId, String folderId, String... paths)
            throws Exception {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        for (String path : paths) {
            // Each part is named by the last path segment and holds the path text as its content;
            // the full path goes into a parallel filesPath field in the same order.
            form.add("files", part(path.substring(path.lastIndexOf('/') + 1), utf8(path)));
            form.add("filesPath", path);
        }
        form.add("folderId", folderId);
        form.add("diskId", diskId);
        return JSON.readTree(post(userId, url, form).getBody());
    }

    /** 文件或文件夹 (GET /api/kms/disks/files/{id}/preview 的 FileObject) */
    protected JsonNode fileObject(String id) throws Exception {
        String body = exchange(HttpMethod.GET, "u-admin", "/api/kms/disks/files/" + id + "/preview", null).getBody();
        // A null body yields null instead of a parse error.
        return body == null ? null : JSON.readTree(body);
    }

    /** 文件夹的内容 (按名称升序) */
    protected JsonNode list(String userId, String diskId, String folderId) throws Exception {
        return call(HttpMethod.GET, userId, "/api/kms/disks/" + diskId + "/folders/" + folderId
                + "/files?orderByfield=NAME&orderMode=ASC&pageNo=1&linesPerPage=100", null).at("/data/datas");
    }

    /** 以该用户身份 GET, 返回响应 (字节) */
    protected ResponseEntity<byte[]> bytes(String userId, String url) {
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, cookie(userId));
        return rest.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), byte[].class);
    }

    /** 等到条件成立 (后台转换、索引), 最多 seconds 秒 */
    protected static boolean await(int seconds, Callable<Boolean> condition) throws Exception {
        // Polls every half second, seconds times two tries in all, e.g. 120 gives 240 tries; a
        // null from the condition counts as not yet true.
        for (int i = 0; i < seconds * 2; i++) {
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            Thread.sleep(500);
        }
        return false;
    }
}
