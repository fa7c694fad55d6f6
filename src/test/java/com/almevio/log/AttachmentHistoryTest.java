/*
 * Follows the version history of one uploaded Word file through the history endpoints, which key
 * versions by file name and stored path. Listing a file with no versions yields version 1 with its
 * size and the MD5 of its bytes. Check-out adds a temporary version 2, and check-in adds version 3
 * with the same size and MD5 plus a PDF on disk. Deleting the temporary version leaves two. A
 * second file checks that check-in succeeds on a file never listed.
 */
package com.almevio.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.myapps.common.util.PropertyUtil;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * 附件版本: 列出 (旧文件补版本 1)、签出、签入 (新版本, 大小与 MD5, 转 PDF)、删除版本
 */
class AttachmentHistoryTest extends LogTestSupport {

    @Test
    void listCheckOutCheckInAndDeleteVersions() throws Exception {
        // A real docx is built so that conversion to PDF on check-in has a valid document to read.
        byte[] docx;
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.createParagraph().createRun().setText("version one");
            doc.write(out);
            docx = out.toByteArray();
        }
        String disk = rdDisk();
        String name = unique("history") + ".docx";
        String fileId = upload("u-admin", disk, name, docx, null);
        String path = jdbcTemplate.queryForObject("SELECT URL FROM KMS_FILE WHERE ID = ?", String.class, fileId);
        // Versions are looked up by name and stored URL rather than by file id.
        String list = "/api/kms/attachmentHistorys?name=" + name + "&path=" + path;

        // The newest version comes first, and here it is the only one.
        JsonNode first = call(HttpMethod.GET, "u-admin", list, null).at("/data/0");
        assertEquals(1, first.get("version").asInt());
        assertEquals(String.valueOf(docx.length), first.get("size").asText());
        String md5 = first.get("md5").asText();
        assertEquals(DigestUtils.md5Hex(docx), md5); // 文件字节的 MD5

        // Check-out makes a temporary version numbered one past the highest.
        JsonNode out = call(HttpMethod.POST, "u-admin", "/api/kms/attachmentHistory?name=" + name + "&path=" + path, null)
                .get("data");
        assertEquals(2, out.get("version").asInt());
        assertTrue(out.get("tmp").asBoolean());

        call(HttpMethod.POST, "u-admin", "/api/kms/attachmenthistory/checkin?path=" + path + "&id=" + fileId, null);
        JsonNode versions = call(HttpMethod.GET, "u-admin", list, null).get("data");
        // The original, the temporary check-out and the checked-in version make three, newest
        // first.
        assertEquals(3, versions.size());
        JsonNode in = versions.get(0);
        assertEquals(3, in.get("version").asInt());
        assertFalse(in.get("tmp").asBoolean());
        assertEquals(String.valueOf(docx.length), in.get("size").asText());
        // The stored file did not change between check-out and check-in, so size and MD5 match the
        // original.
        assertEquals(md5, in.get("md5").asText());
        // The PDF lands in a PDF folder inside the file's directory, named by the version id.
        String dir = path.substring(0, path.lastIndexOf('/'));
        assertTrue(new File(PropertyUtil.getPath() + "/uploads/kms/" + dir + "/PDF/" + in.get("id").asText() + ".pdf").length() > 0);

        String tmpId = out.get("id").asText();
        // Another user may not delete a version, and the raw HTTP status is 403.
        assertEquals(403, exchange(HttpMethod.DELETE, "u-lisi", "/api/kms/attachmentHistorys/" + tmpId, null).getStatusCodeValue());
        assertEquals("删除成功", call(HttpMethod.DELETE, "u-admin", "/api/kms/attachmentHistorys/" + tmpId, null)
                .get("data").asText());
        versions = call(HttpMethod.GET, "u-admin", list, null).get("data");
        assertEquals(2, versions.size());
        assertFalse(versions.findValuesAsText("id").contains(tmpId));

        String old = upload("u-admin", disk, unique("history") + ".docx", docx, null); // 还没有版本的文件直接签入
        String oldPath = jdbcTemplate.queryForObject("SELECT URL FROM KMS_FILE WHERE ID = ?", String.class, old);
        // errcode 0 marks success for a file that had no version rows before the check-in.
        assertEquals(0, call(HttpMethod.POST, "u-admin", "/api/kms/attachmenthistory/checkin?path=" + oldPath + "&id=" + old, null)
                .get("errcode").asInt());
    }
}
