/*
 * Covers renaming, moving and deleting files and folders, and attaching, pasting, suggesting and
 * removing tags on files, all through the HTTP API. The first test builds two folder trees by
 * folder upload. It then checks that renames and single and batch moves keep names, creation times
 * and nested paths consistent, and that deletes remove records and stored files, recursively for
 * folders. The second test creates two tags, uploads two files and walks through the tag
 * endpoints, reading results back through the API and the tag-set table.
 */
package com.almevio.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * 整理文件: 改名、移动、删除 (job J11 of issue 6); 文件的标签 (J12)
 */
class OrganiseTagTest extends FileTestSupport {

    /**
     * Builds one entry of a batch move or delete body, telling the server per entry whether the id
     * names a folder or a file.
     */
    private static Map<String, Object> item(String id, boolean folder) {
        Map<String, Object> item = new HashMap<>();
        item.put("fileObjectId", id);
        item.put("isFolder", folder);
        return item;
    }

    /**
     * Reads the name of the folder a file currently sits in, which shows where a move put it.
     */
    private String folderName(String fileId) throws Exception {
        return call(HttpMethod.GET, "u-admin", "/api/kms/files/" + fileId + "/folder/name", null).get("data").asText();
    }

    @Test
    void renameMoveAndDelete() throws Exception {
        String disk = rdDisk();
        String one = unique("o1");
        String two = unique("o2");
        // The folder upload answers with the folder holding the file, so oneId is folder one and
        // sub is the subfolder inside folder two.
        String oneId = uploadFolder("u-admin", "/api/kms/folder/upload", disk, disk, "/" + one + "/a.txt")
                .at("/data/id").asText();
        String sub = uploadFolder("u-admin", "/api/kms/folder/upload", disk, disk, "/" + two + "/sub/c.txt")
                .at("/data/id").asText();
        // Folder two itself is found as the parent of sub.
        String twoId = fileObject(sub).get("folderId").asText();
        // Each of these folders holds one file, so the first listed entry is that file.
        String a = list("u-admin", disk, oneId).get(0).get("id").asText();
        String c = list("u-admin", disk, sub).get(0).get("id").asText();
        String base = "/api/kms/disks/" + disk;
        // The creation time is read before any update so a later step can check it is kept.
        String created = fileObject(a).get("createDate").asText();

        // A blank name is rejected with errcode 400 instead of being stored.
        assertEquals(400, patch("u-admin", base + "/files/" + a + "/rename", Collections.singletonMap("name", " "))
                .get("errcode").asInt());
        assertEquals("renamed.txt", patch("u-admin", base + "/files/" + a + "/rename",
                Collections.singletonMap("name", "renamed.txt")).at("/data/name").asText());
        // Moving a into folder two is checked through the name of its new folder.
        assertTrue(patch("u-admin", base + "/files/" + a + "/moveto/folderId/" + twoId, null).get("data").asBoolean());
        assertEquals(two, folderName(a));

        // a file and a folder together; the files inside the moved folder keep their names
        assertTrue(patch("u-admin", base + "/fileObjs/moveto/folders/" + oneId,
                Arrays.asList(item(a, false), item(sub, true))).get("data").asBoolean());
        // The batch move brought a back to folder one.
        assertEquals(one, folderName(a));
        assertEquals("renamed.txt", fileObject(a).get("name").asText());
        assertEquals(created, fileObject(a).get("createDate").asText()); // the time of day survives the updates
        assertEquals(oneId, fileObject(sub).get("folderId").asText());
        // A file's path is its folder's path plus that folder's id, so moving sub under folder one
        // must rebuild c's path from sub's new path.
        assertEquals(fileObject(sub).get("path").asText() + "/" + sub, fileObject(c).get("path").asText());
        assertEquals("c.txt", fileObject(c).get("name").asText());

        // url is relative to the storage root; the file must exist now for the later absence check
        // to mean anything.
        File stored = stored(fileObject(a).get("url").asText());
        assertTrue(stored.isFile());
        // Deleting a file removes both its record and its stored file.
        call(HttpMethod.DELETE, "u-admin", base + "/files/" + a, null);
        assertNull(fileObject(a));
        assertFalse(stored.exists());

        // Deleting folder one as a folder also removes what it contains, including the moved
        // subfolder and c inside it.
        call(HttpMethod.DELETE, "u-admin", base + "/fileObjs", Arrays.asList(item(oneId, true)));
        assertNull(fileObject(c));
        assertNull(fileObject(sub));
        // Folder two lost both a and sub to the moves, so nothing is listed under it any more.
        assertTrue(list("u-admin", disk, twoId).isEmpty());
    }

    /**
     * Collects the tag names the server reports for a file, in the server's order.
     */
    private List<String> tags(String fileId) throws Exception {
        List<String> tags = new ArrayList<>();
        call(HttpMethod.GET, "u-admin", "/api/kms/files/" + fileId + "/categorys", null).get("data")
                .forEach(tag -> tags.add(tag.asText()));
        return tags;
    }

    /**
     * Turns a created tag into the id and name pair the paste endpoints take.
     */
    private static Map<String, Object> tag(JsonNode category) {
        Map<String, Object> tag = new HashMap<>();
        tag.put("categoryId", category.get("id").asText());
        tag.put("categoryName", category.get("name").asText());
        return tag;
    }

    @Test
    void tagFiles() throws Exception {
        String disk = rdDisk();
        String tagA = unique("甲");
        String tagB = unique("乙");
        // One call creates both tags, and the data array is read in the order the names were sent:
        // index 0 is tagA and index 1 is tagB.
        JsonNode made = call(HttpMethod.POST, "u-admin", "/api/kms/categorys",
                Collections.singletonMap("name", Arrays.asList(tagA, tagB))).get("data");
        // f1's text holds tagB's name, which the suggestion check relies on later.
        String f1 = uploadFile("u-admin", disk, disk, unique("tg") + ".txt", utf8("内容 " + tagB));
        String f2 = uploadFile("u-admin", disk, disk, unique("tg") + ".txt", utf8("内容"));

        // The bulk call sets tagA on both files, whose ids are joined by commas.
        call(HttpMethod.PUT, "u-admin", "/api/kms/files/categorys?fileIds=" + f1 + "," + f2 + "&categorys=" + tagA, null);
        assertEquals(Arrays.asList(tagA), tags(f1));
        // A folder id in the list is refused with an error message; the disk id also serves as the
        // disk's root folder id, as the uploads here use it.
        assertEquals("请不要选择文件夹，文件夹不能贴标签", call(HttpMethod.PUT, "u-admin",
                "/api/kms/files/categorys?fileIds=" + disk + "&categorys=" + tagA, null).get("errmsg").asText());

        Map<String, Object> paste = new HashMap<>();
        paste.put("fileId", f1);
        paste.put("categorys", Arrays.asList(tag(made.get(0)), tag(made.get(1))));
        // f1 already has tagA, yet pasting both tags yields tagA,tagB once each, so the paste
        // merges instead of duplicating.
        assertEquals(tagA + "," + tagB, call(HttpMethod.PUT, "u-admin", "/api/kms/file/categorys/paste", paste)
                .at("/data/categorys").asText());
        Map<String, Object> more = new HashMap<>();
        more.put("fileId", f2);
        more.put("categorys", Arrays.asList(tag(made.get(1))));
        // The list variant adds tagB to f2, which keeps the tagA set by the bulk call.
        call(HttpMethod.PUT, "u-admin", "/api/kms/files/categorys/paste", Arrays.asList(more));
        assertEquals(Arrays.asList(tagA, tagB), tags(f2));

        // Because f1's content contains tagB's name, the suggestions for f1 must include it.
        assertTrue(call(HttpMethod.GET, "u-admin", "/api/kms/files/" + f1 + "/auto/categorys", null)
                .at("/data/categorys").findValuesAsText("categoryName").contains(tagB));

        // Removing tagA by name answers with the file's remaining tags, both as a comma string and
        // as a JSON list.
        JsonNode left = call(HttpMethod.DELETE, "u-admin", "/api/kms/files/deleteFileCategory?fileId=" + f1
                + "&categoryName=" + tagA, null).get("data");
        assertEquals(tagB, left.get("categorys").asText());
        assertEquals(Arrays.asList(tagB), left.get("categorysJson").findValuesAsText("categoryName"));
        assertEquals(Arrays.asList(tagB), tags(f1));
        // The tag-set table now links tagA to f2 alone, so the removal touched only f1's row.
        assertEquals(Arrays.asList(f2), jdbcTemplate.queryForList(
                "SELECT FILE_ID FROM KMS_FILE_CATEGORY_SET WHERE CATEGORY_ID = ?", String.class, made.get(0).get("id").asText()));
    }
}
