/*
 * Exercises the online Office endpoints end to end over HTTP. One test asks the server for a blank
 * Word file in a new folder and checks its dated name, its stored bytes and its recorded size. It
 * then posts an edited document back through the office upload path and checks that the disk file,
 * the size and the edit record all follow. The other test writes a file on disk under the disk's
 * year-month directory and registers it through the archive endpoint. It then checks the record,
 * the download and that a second registration with the same id keeps the first name.
 */
package com.almevio.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * 在线创建和编辑 Office 文档 (job J5 of issue 6), 登记平台归档的文件 (J15)
 */
class OfficeArchiveTest extends FileTestSupport {

    @Test
    void createEditAndSaveBackAWordDocument() throws Exception {
        String disk = rdDisk();
        // The folder upload answers with the id of the folder that holds x.txt, so the new
        // document lands in a folder of its own.
        String folder = uploadFolder("u-admin", "/api/kms/folder/upload", disk, disk, "/" + unique("doc") + "/x.txt")
                .at("/data/id").asText();
        // Expected names come from today's date: the first blank document is that date plus .docx,
        // and a second one in the same folder adds (1) before the extension.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        JsonNode made = call(HttpMethod.GET, "u-admin", "/api/kms/getneedparam?diskId=" + disk + "&folderId=" + folder,
                null).get("data");
        String id = made.get("id").asText();
        assertEquals(today + ".docx", made.get("showName").asText());
        String relativePath = made.get("relativePath").asText();
        assertTrue(made.get("path").asText().contains("/kms" + relativePath + "?time="));
        // The path served to the editor starts with /uploads/kms/; cutting that prefix leaves the
        // part relative to the storage root that stored("") resolves.
        File stored = new File(stored(""), relativePath.substring("/uploads/kms/".length()));
        try (XWPFDocument empty = new XWPFDocument(new FileInputStream(stored))) {
            // A fresh blank document has either no paragraphs or one empty paragraph, and both
            // count as empty here.
            assertTrue(empty.getParagraphs().isEmpty() || empty.getParagraphs().get(0).getText().isEmpty());
        }
        // The recorded size must equal the bytes actually written to disk, not a fixed value.
        assertEquals(stored.length(), fileObject(id).get("size").asLong());

        assertEquals(folder, call(HttpMethod.GET, "u-admin", "/api/kms/getneedparam2?id=" + id, null)
                .at("/data/folderId").asText());
        assertFalse(call(HttpMethod.POST, "u-admin", "/api/kms/edit/time?fileId=" + id, null).at("/data/lastEditDate")
                .isNull());
        // The first document already took the plain dated name, so this second blank document in
        // the same folder gets the (1) form.
        assertEquals(today + "(1).docx", call(HttpMethod.POST, "u-admin", "/api/kms/disks/" + disk + "/folders/" + folder,
                null).at("/data/name").asText());

        // the editor saves back
        byte[] edited;
        // A real docx with one paragraph stands for what the editor saves.
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.createParagraph().createRun().setText("在线编辑");
            doc.write(out);
            edited = out.toByteArray();
        }
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", part("edited.docx", edited));
        // With no user the office upload is refused with HTTP 401.
        assertEquals(401, post(null, "/api/office/upload" + relativePath, form).getStatusCodeValue());
        // A user other than the creator saves, and the target is named by relativePath appended to
        // the upload path rather than by file id.
        JsonNode saved = JSON.readTree(post("u-wangwu", "/api/office/upload" + relativePath, form).getBody());
        assertEquals(edited.length, saved.at("/data/size").asInt());
        // The stored file is overwritten in place with exactly the uploaded bytes.
        assertArrayEquals(edited, Files.readAllBytes(stored.toPath()));
        assertEquals(edited.length, fileObject(id).get("size").asLong());
        // Exactly one edit row is kept for that editor and file.
        assertEquals(1, jdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM KMS_EDIT_FILE WHERE FILE_ID = ? AND EDITOR_ID = 'u-wangwu'", Integer.class, id));
    }

    @Test
    void registerAnArchivedFile() throws Exception {
        String disk = rdDisk();
        // The unique id serves both as the record id and as the file name on disk.
        String id = unique("arc");
        byte[] content = utf8("归档 " + id);
        // The file goes where the archive record will point: disk id, current year and month, then
        // id.txt; it is written first so the download check can read it back.
        File placed = stored(disk + "/" + new SimpleDateFormat("yyyyMM").format(new Date()) + "/" + id + ".txt");
        placed.getParentFile().mkdirs();
        Files.write(placed.toPath(), content);

        // folderId is the disk id, which puts the file at the disk's root; fileName comes last so
        // each call can append its own name.
        String url = "/api/kms/archive/file?id=" + id + "&diskId=" + disk + "&longSize=" + content.length
                + "&folderId=" + disk + "&fileName=";
        assertTrue(call(HttpMethod.POST, "u-admin", url + id + ".txt", null).get("data").asBoolean());
        JsonNode file = fileObject(id);
        // Records made by this endpoint carry origin type 3 and the creator text archive.
        assertEquals(3, file.get("originType").asInt());
        assertEquals("archive", file.get("creator").asText());
        assertEquals(content.length, file.get("size").asLong());
        assertArrayEquals(content, bytes("u-admin", "/api/kms/download/" + id).getBody());

        call(HttpMethod.POST, "u-admin", url + "other.txt", null); // known id: left as it is
        // The name is still the one from the first call, so the second registration did not
        // overwrite it.
        assertEquals(id + ".txt", fileObject(id).get("name").asText());
    }
}
