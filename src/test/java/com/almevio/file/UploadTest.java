/*
 * Exercises three upload routes and checks results through the API, the folder table and the
 * stored bytes. The multipart file upload stores each file under disk/year-month/id with the
 * original extension, suggests tags per file, feeds search and renames a repeated name. The folder
 * upload rebuilds subfolders from relative paths, in both its main and its department variant. The
 * tray client's chunked upload reports how many bytes it holds and accepts a chunk only at that
 * offset. Each test makes its own disk and unique names.
 */
package com.almevio.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * 上传: 单个文件、整个文件夹 (jobs J3 of issue 6), 托盘客户端的断点续传 (J4)
 */
class UploadTest extends FileTestSupport {

    @Test
    void uploadStoresFilesSuggestsTagsAndRenamesRepeats() throws Exception {
        String disk = rdDisk();
        // The tag exists before the upload so that the suggestion can find its name in the
        // content.
        String tag = unique("标签");
        call(HttpMethod.POST, "u-admin", "/api/kms/categorys", Collections.singletonMap("name", Arrays.asList(tag)));
        // Search later uses this name without .txt as its keyword.
        String name = "up" + word() + ".txt";

        // Two files go in one request, the first holding the tag name twice and the second
        // unrelated text, and the answer has one entry per file, index 0 for the first.
        JsonNode answer = upload("u-wangwu", disk, disk, name, utf8(tag + " " + tag), unique("plain") + ".txt",
                utf8("zzz"));
        assertEquals(2, answer.get("data").size()); // 每个文件的建议标签
        assertTrue(answer.at("/data/0/categorys").findValuesAsText("categoryName").contains(tag));
        String id = answer.at("/data/0/fileId").asText();

        JsonNode file = fileObject(id);
        assertEquals(name, file.get("name").asText());
        // The stored path uses disk id, current year and month and the file id with the original
        // extension, not the user's file name.
        assertEquals(disk + "/" + new SimpleDateFormat("yyyyMM").format(new Date()) + "/" + id + ".txt",
                file.get("url").asText());
        assertEquals(tag + " " + tag, new String(Files.readAllBytes(stored(file.get("url").asText()).toPath()), "UTF-8"));
        // The search is polled through await, up to the limit given, instead of being checked
        // once, since the file may only appear after a delay.
        assertTrue(await(30, () -> call(HttpMethod.GET, "u-wangwu", "/api/kms/search/files?keyWord=" + name.replace(".txt", "")
                + "&scope=1&pageNo=1&linesPerPage=10", null).at("/data/datas").findValuesAsText("id").contains(id)));

        // With a blank third argument the upload is refused, and the message contains the
        // file-empty text.
        assertTrue(upload("u-wangwu", disk, "", name, utf8("x")).get("errmsg").asText().contains("文件为空"));
        // Uploading the same name again keeps both files: for up1.txt the new name must start with
        // up1- and still end with .txt.
        String again = uploadFile("u-wangwu", disk, disk, name, utf8("again"));
        String renamed = fileObject(again).get("name").asText();
        assertNotEquals(name, renamed);
        assertTrue(renamed.startsWith(name.replace(".txt", "-")) && renamed.endsWith(".txt"));
    }

    @Test
    void folderUploadMakesTheSubfolders() throws Exception {
        String disk = rdDisk();
        String top = unique("dir");
        // The answer id is the folder holding the first listed path, here sub, and its parent
        // lists sub before b.txt.
        String sub = uploadFolder("u-wangwu", "/api/kms/folder/upload", disk, disk,
                "/" + top + "/sub/a.txt", "/" + top + "/b.txt").at("/data/id").asText();
        assertEquals(Arrays.asList("a.txt"), list("u-wangwu", disk, sub).findValuesAsText("name"));
        String topId = fileObject(sub).get("folderId").asText();
        assertEquals(Arrays.asList("sub", "b.txt"), list("u-wangwu", disk, topId).findValuesAsText("name"));
        assertEquals(top, fileObject(topId).get("name").asText());

        // the department controller's variant
        String other = unique("dept");
        // The department variant answers with a success text instead of an id, so the new top
        // folder is found by its unique name in the folder table.
        assertEquals("上传成功", uploadFolder("u-wangwu", "/api/kms/kms/folder/upload", disk, disk,
                "/" + other + "/x/c.txt").get("data").asText());
        String otherId = jdbcTemplate.queryForObject("SELECT ID FROM KMS_FOLDER WHERE NAME = ?", String.class, other);
        JsonNode x = list("u-wangwu", disk, otherId).get(0);
        assertEquals("x", x.get("name").asText());
        assertEquals("c.txt", list("u-wangwu", disk, x.get("id").asText()).get(0).get("name").asText());
    }

    /**
     * Posts one chunk to the tray endpoint as the second user, with the file id, target folder,
     * chunk start offset and whole file length, and returns the raw response text.
     */
    private String tray(String fileId, String dirId, long offset, long length, byte[] chunk) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("nFileId", fileId);
        form.add("nDirId", dirId);
        form.add("offset", String.valueOf(offset));
        form.add("fileLength", String.valueOf(length));
        form.add("file", part(fileId + ".bin", chunk));
        return post("u-wangwu", "/tray/service/upload/", form).getBody();
    }

    @Test
    void trayUploadResumesAtTheOffset() throws Exception {
        String disk = rdDisk();
        String fileId = unique("tray");
        // 3000 random bytes are sent as slices of 1000 or 2000 bytes.
        byte[] content = new byte[3000];
        new Random().nextBytes(content);
        String size = "/tray/service/upload/?action=queryUploadSize&nDiskId=" + disk + "&nDirId=" + disk
                + "&nFileId=" + fileId;

        // The size query answers with plain text, and before any chunk the server holds 0 bytes.
        assertEquals("0", rest.getForObject(size, String.class));
        // A first chunk at offset 0 of a 3000-byte file is accepted with 200, after which the
        // server holds 1000 bytes.
        assertEquals("200", tray(fileId, disk, 0, 3000, Arrays.copyOfRange(content, 0, 1000)));
        assertEquals("1000", rest.getForObject(size, String.class));
        // A chunk starting at 2000 while only 1000 bytes are held is refused with -100, and the
        // final byte check shows it was not kept.
        assertEquals("-100", tray(fileId, disk, 2000, 3000, Arrays.copyOfRange(content, 2000, 3000))); // gap
        // Resuming at 1000 with the remaining 2000 bytes completes the file, and the record then
        // appears under the chunk's name with full size and the uploader as creator.
        assertEquals("200", tray(fileId, disk, 1000, 3000, Arrays.copyOfRange(content, 1000, 3000)));

        JsonNode file = fileObject(fileId);
        assertEquals(fileId + ".bin", file.get("name").asText());
        assertEquals(3000, file.get("size").asLong());
        assertEquals("u-wangwu", file.get("creatorId").asText());
        assertArrayEquals(content, Files.readAllBytes(stored(file.get("url").asText()).toPath()));
    }
}
