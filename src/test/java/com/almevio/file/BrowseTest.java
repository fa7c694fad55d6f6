/*
 * Checks folder browsing, name search and the per-user file lists on the dept-rd department disk.
 * A folder with two files is uploaded, then each listing endpoint is read back through the local
 * get helper and its names or row counts compared. Uploaded names carry a random suffix, so every
 * search and count can only match this test's items. The second test puts a file on the same disk
 * as the admin and shows that only a user in that department sees it, in the file list and in the
 * recently-previewed list.
 */
package com.almevio.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * 浏览文件夹与按名称搜索 (job J1 of issue 6), "我的"文件列表 (J2)
 */
class BrowseTest extends FileTestSupport {

    /**
     * Runs the request as the dept-rd user and returns only the data part; other users are reached
     * through call directly.
     */
    private JsonNode get(String url) throws Exception {
        return call(HttpMethod.GET, "u-wangwu", url, null).get("data");
    }

    @Test
    void browseAFolderPagedSortedAndSearchByName() throws Exception {
        String disk = rdDisk();
        String name = unique("br");
        // Each path adds a file of that name inside a new folder named by the suffix. The id in
        // the answer is used as the folder to browse.
        String folder = uploadFolder("u-wangwu", "/api/kms/folder/upload", disk, disk,
                "/" + name + "/" + name + "-a.txt", "/" + name + "/" + name + "-b.txt").at("/data/id").asText();

        // With one line per page sorted by NAME descending, page 1 holds only the -b file, while
        // rowCount still counts both files.
        JsonNode page = get("/api/kms/disks/" + disk + "/folders/" + folder
                + "/files?orderByfield=NAME&orderMode=DESC&pageNo=1&linesPerPage=1");
        assertEquals(2, page.get("rowCount").asInt());
        assertEquals(Arrays.asList(name + "-b.txt"), page.get("datas").findValuesAsText("name"));
        // With empty sort parameters, the listing still comes back as -a then -b.
        assertEquals(Arrays.asList(name + "-a.txt", name + "-b.txt"), get("/api/kms/disks/" + disk + "/folders/" + folder
                + "/files?orderByfield=&orderMode=&pageNo=1&linesPerPage=10").get("datas").findValuesAsText("name"));

        // by name in the whole disk: the folder and its two files
        assertEquals(Arrays.asList(name, name + "-a.txt", name + "-b.txt"), get("/api/kms/disks/" + disk + "/folders/"
                + disk + "/files?orderByfield=NAME&orderMode=ASC&pageNo=1&linesPerPage=10&fileName=" + name)
                .get("datas").findValuesAsText("name"));
        // Listing by owner id alone, with no disk in the path, finds the folder's two files.
        assertEquals(2, get("/api/kms/disks/folders/files?ownerId=" + folder + "&pageNo=1&linesPerPage=10")
                .get("rowCount").asInt());
        // The phone listing puts two fixed entries, recently edited and recently uploaded, before
        // the folder's files.
        assertEquals(Arrays.asList("最近编辑", "最近上传", name + "-a.txt", name + "-b.txt"),
                get("/api/kms/disks/" + disk + "/folders/" + folder
                        + "/phone/files?orderByfield=NAME&orderMode=ASC&pageNo=1&linesPerPage=10")
                        .get("datas").findValuesAsText("name"));
        // Scoped to this disk, the name search counts the folder plus both files, 3 rows, against
        // 2 below when ownerId is left empty.
        assertEquals(3, get("/api/kms/disks/files?ownerId=" + disk + "&fileName=" + name + "&pageNo=1&linesPerPage=10")
                .get("rowCount").asInt());
        assertEquals(2, get("/api/kms/disks/files?ownerId=&fileName=" + name + "&pageNo=1&linesPerPage=10")
                .get("rowCount").asInt()); // files only, in all department disks

        // fileObject also resolves a folder id, which it marks with folder set to true.
        assertTrue(fileObject(folder).get("folder").asBoolean());
        assertEquals(name, fileObject(folder).get("name").asText());
    }

    @Test
    void myListsHoldWhatIMaySee() throws Exception {
        String disk = rdDisk();
        String name = unique("mine") + ".txt";
        // The admin uploads the file, but it lands on the dept-rd disk, so a dept-rd user sees it
        // and a user outside that department gets zero rows.
        String id = uploadFile("u-admin", disk, disk, name, utf8("mine"));
        String data = "/api/kms/files/data?fileName=" + name + "&orderByfield=NAME&orderMode=ASC&pageNo=1&linesPerPage=10";
        assertEquals(Arrays.asList(id), get(data).get("datas").findValuesAsText("id")); // u-wangwu is in dept-rd
        assertEquals(0, call(HttpMethod.GET, "u-zhaoliu", data, null).at("/data/rowCount").asInt());

        // recently previewed by me
        call(HttpMethod.GET, "u-wangwu", "/api/kms/disks/" + disk + "/files/" + id + "/preview", null);
        // A single preview is enough to put the file on the previewing user's recent list; another
        // user's list, even at 100 lines, does not contain it.
        JsonNode recent = get("/api/kms/search/files/myRecent_preview?pageNo=1&linesPerPage=10");
        assertTrue(recent.get("datas").findValuesAsText("id").contains(id));
        assertFalse(call(HttpMethod.GET, "u-zhaoliu", "/api/kms/search/files/myRecent_preview?pageNo=1&linesPerPage=100",
                null).at("/data/datas").findValuesAsText("id").contains(id));
    }
}
