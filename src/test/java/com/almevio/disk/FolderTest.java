/*
 * Exercises the folder operations of a disk end to end. Each test builds a fresh disk with the
 * shared helpers and acts through the folder endpoints as the admin user. It then checks both the
 * JSON answer and the KMS_FOLDER, KMS_FILE and KMS_AUTHORIZATION rows. A folder's PATH is the disk
 * id followed by the ids of its ancestors below the root, joined by slashes and leaving out the
 * folder itself, so moves are verified by recomputing those strings. The tests share nothing but
 * the database, and unique disk names keep them apart.
 */
package com.almevio.disk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * 网盘中的目录 (issue 5, jobs 8-15)
 */
class FolderTest extends DiskTestSupport {

    /**
     * Reads the id field of a folder node as returned in the data part by the folder helper.
     */
    private String id(JsonNode folder) {
        return folder.get("id").asText();
    }

    /**
     * Reads the stored ancestor path of one folder; queryForObject throws if the id has no row.
     */
    private String path(String folderId) {
        return jdbc.queryForObject("SELECT PATH FROM KMS_FOLDER WHERE ID = ?", String.class, folderId);
    }

    @Test
    void theFolderTreeLeavesOutTheFoldersBeingMoved() throws Exception {
        String disk = customDisk(unique("树"));
        String a = id(folder(disk, disk, "A"));
        String b = id(folder(disk, a, "B"));
        folder(disk, b, "C");
        folder(disk, disk, "E");
        String url = "/api/kms/disks/" + disk + "/foldersTree";
        // The tree arrives as a JSON string inside data, so it is parsed a second time; element 0
        // is the disk's root node, whose id equals the disk id.
        JsonNode root = JSON.readTree(call(HttpMethod.GET, "u-admin", url, null).get("data").asText()).get(0);
        assertEquals(disk, root.get("id").asText());
        // Only A and E sit directly under the root; B and C are nested below A, so the root has
        // two children.
        assertEquals(2, root.get("children").size());
        // The order of the root's children is not asserted, so the A node is picked by its name.
        JsonNode first = root.at("/children/0").get("name").asText().equals("A") ? root.at("/children/0") : root.at("/children/1");
        // A holds B and B holds C, so the first child of A's first child must be named C.
        assertEquals("C", first.at("/children/0/children/0/name").asText());

        // B 是它那一层唯一的目录: 去掉 B 后 C 的那一层之上没有目录
        JsonNode picker = JSON.readTree(call(HttpMethod.GET, "u-admin", url + "?folderIds=" + b, null).get("data").asText());
        List<String> names = new ArrayList<>();
        // Passing B in folderIds drops B together with its subtree, which leaves A with nothing
        // below it, while E never had children; neither node may carry a children key at all.
        picker.get(0).get("children").forEach(c -> {
            names.add(c.get("name").asText());
            assertTrue(!c.has("children"), c.toString());
        });
        // A null comparator sorts by natural String order, because the children's order is not
        // fixed.
        names.sort(null);
        assertEquals(Arrays.asList("A", "E"), names);
    }

    @Test
    void foldersAreMadeUnderTheirParentAndDepartmentRootFoldersAreGranted() throws Exception {
        String disk = customDisk(unique("建"));
        JsonNode a = folder(disk, disk, "A");
        assertEquals(disk, a.get("path").asText());
        // creator holds the admin user's display name rather than its id.
        assertEquals("王管理", a.get("creator").asText());
        JsonNode b = folder(disk, id(a), "B");
        assertEquals(disk + "/" + id(a), b.get("path").asText());
        assertEquals(id(a), b.get("folderId").asText());
        // Making B stamps its parent A's LAST_MODIFY_DATE with exactly B's CREATE_DATE, so the two
        // timestamps must be equal.
        Timestamp made = jdbc.queryForObject("SELECT CREATE_DATE FROM KMS_FOLDER WHERE ID = ?", Timestamp.class, id(b));
        assertEquals(made, jdbc.queryForObject("SELECT LAST_MODIFY_DATE FROM KMS_FOLDER WHERE ID = ?", Timestamp.class, id(a)));
        // Folders on a custom disk get no authorization row.
        assertEquals(0, count("SELECT COUNT(*) FROM KMS_AUTHORIZATION WHERE RESOURCE_ID = ?", id(a)));

        String dept = departmentDisk("dept-mkt");
        String granted = id(folder(dept, dept, unique("部门目录")));
        // On a department disk, a folder made at the root gets an authorization row whose
        // target_id lists several departments. queryForMap throws unless exactly one such row
        // exists, and its map is case-insensitive, so lower-case column keys match.
        Map<String, Object> grant = jdbc.queryForMap("SELECT * FROM KMS_AUTHORIZATION WHERE RESOURCE_ID = ?", granted);
        String targets = (String) grant.get("target_id");
        assertTrue(targets.contains("dept-root") && targets.contains("dept-rd") && targets.contains("dept-mkt"), targets);
        assertEquals("授权给全公司", grant.get("description"));
    }

    @Test
    void aPinnedFolderComesAfterItsSiblingsAndUnpinningResetsIt() throws Exception {
        String disk = customDisk(unique("置顶"));
        String a = id(folder(disk, disk, "A"));
        String b = id(folder(disk, disk, "B"));
        String base = "/api/kms/disks/" + disk + "/folders/";
        // Each pin gives the folder one more than the highest order among its siblings: A becomes
        // 1, then B becomes 2.
        assertEquals(1, patch("u-admin", base + a + "/top", null).at("/data/orderNo").asInt());
        assertEquals(2, patch("u-admin", base + b + "/top", null).at("/data/orderNo").asInt());
        // Unpinning resets B to 0 and leaves A at 1, which the next two table reads confirm.
        assertEquals(0, call(HttpMethod.DELETE, "u-admin", base + b + "/top", null).at("/data/orderNo").asInt());
        assertEquals(0, count("SELECT ORDER_NO FROM KMS_FOLDER WHERE ID = ?", b));
        assertEquals(1, count("SELECT ORDER_NO FROM KMS_FOLDER WHERE ID = ?", a));
        assertEquals(1, patch("u-admin", base + disk + "/top", null).at("/data/orderNo").asInt()); // the root has no siblings
        // An id with no folder row is reported as errcode 400 in the answer body.
        assertEquals(400, patch("u-admin", base + unique("none") + "/top", null).get("errcode").asInt());
    }

    @Test
    void aFolderIsRenamed() throws Exception {
        String disk = customDisk(unique("改名"));
        String a = id(folder(disk, disk, "A"));
        String url = "/api/kms/disks/" + disk + "/folders/" + a + "/rename";
        Map<String, Object> body = new HashMap<>();
        body.put("name", "新名字");
        assertEquals("新名字", patch("u-admin", url, body).at("/data/name").asText());
        assertEquals("新名字", jdbc.queryForObject("SELECT NAME FROM KMS_FOLDER WHERE ID = ?", String.class, a));
        // A name of a single space counts as blank and is refused with errcode 400.
        body.put("name", " ");
        assertEquals(400, patch("u-admin", url, body).get("errcode").asInt());
    }

    @Test
    void aFolderMovesWithItsSubtreeAndFiles() throws Exception {
        String disk = customDisk(unique("移动"));
        String a = id(folder(disk, disk, "A"));
        String b = id(folder(disk, a, "B"));
        String c = id(folder(disk, b, "C"));
        String e = id(folder(disk, disk, "E"));
        String file = emptyFile(disk, c);

        // Moving B under E rewrites B's path to E's and carries the change down to C, whose path
        // gains B's new prefix.
        patch("u-admin", "/api/kms/disks/" + disk + "/folders/" + b + "/moveto/folderId/" + e, null);
        assertEquals(disk + "/" + e, path(b));
        assertEquals(disk + "/" + e + "/" + b, path(c));
        assertEquals(e, jdbc.queryForObject("SELECT FOLDER_ID FROM KMS_FOLDER WHERE ID = ?", String.class, b));

        String other = customDisk(unique("移入"));
        // Moving to another disk's id, which is also that disk's root folder, changes DISK_ID for
        // both folders and for the file inside C, not only their paths.
        patch("u-admin", "/api/kms/disks/" + disk + "/folders/" + b + "/moveto/folderId/" + other, null);
        assertEquals(other, path(b));
        assertEquals(other + "/" + b, path(c));
        assertEquals(2, count("SELECT COUNT(*) FROM KMS_FOLDER WHERE ID IN (?, ?) AND DISK_ID = ?", b, c, other));
        assertEquals(other, jdbc.queryForObject("SELECT DISK_ID FROM KMS_FILE WHERE ID = ?", String.class, file));
    }

    @Test
    void deletingAFolderDeletesEverythingInIt() throws Exception {
        String disk = customDisk(unique("删目录"));
        String a = id(folder(disk, disk, "A"));
        String b = id(folder(disk, a, "B"));
        String file = emptyFile(disk, b);
        String kept = id(folder(disk, disk, "留下"));
        // Deleting A takes the nested B and the file inside B with it, while the sibling folder
        // made at the root stays.
        call(HttpMethod.DELETE, "u-admin", "/api/kms/disks/" + disk + "/folders/" + a, null);
        assertEquals(0, count("SELECT COUNT(*) FROM KMS_FOLDER WHERE ID IN (?, ?)", a, b));
        assertEquals(0, count("SELECT COUNT(*) FROM KMS_FILE WHERE ID = ?", file));
        assertEquals(1, count("SELECT COUNT(*) FROM KMS_FOLDER WHERE ID = ?", kept));
    }

    @Test
    void breadcrumbsNameTheFoldersFromTheRootDown() throws Exception {
        String disk = customDisk(unique("路径"));
        String a = id(folder(disk, disk, "A"));
        String b = id(folder(disk, a, "B"));
        String c = id(folder(disk, b, "C"));
        // The plain endpoint joins the ancestor names below the root and the folder's own name
        // with slashes. path/list gives the same names as nodes in root-to-leaf order, and parent
        // returns the direct parent id.
        assertEquals("A/B/C", call(HttpMethod.GET, "u-admin", "/api/kms/disks/folders/" + c, null).get("data").asText());
        List<String> names = new ArrayList<>();
        call(HttpMethod.GET, "u-admin", "/api/kms/disks/folders/" + c + "/path/list", null).get("data")
                .forEach(f -> names.add(f.get("name").asText()));
        assertEquals(Arrays.asList("A", "B", "C"), names);
        assertEquals(b, call(HttpMethod.GET, "u-admin", "/api/kms/disks/folders/" + c + "/parent", null).get("data").asText());
    }

    @Test
    void anArchiveFolderIsMadeOnlyOnce() throws Exception {
        String disk = customDisk(unique("归档"));
        String id = unique("archive-");
        Map<String, Object> body = new HashMap<>();
        body.put("folderId", id);
        body.put("folderName", "归档目录");
        String url = "/api/kms/archive/folder?diskId=" + disk;
        // The client chooses the archive folder's id; the first call creates the folder and
        // answers type 3.
        assertEquals(3, call(HttpMethod.POST, "u-admin", url, body).at("/data/type").asInt());
        body.put("folderName", "另一个名字");
        // A second call with the same id returns the existing folder under its first name, so the
        // new folderName is ignored.
        assertEquals("归档目录", call(HttpMethod.POST, "u-admin", url, body).at("/data/name").asText());
        // The stored row sits directly under the disk root, with creator archive and no create
        // date, unlike folders made through the folder endpoint.
        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM KMS_FOLDER WHERE ID = ?", id);
        assertEquals("archive", row.get("creator"));
        assertEquals(disk, row.get("path"));
        assertEquals(disk, row.get("folder_id"));
        assertNull(row.get("create_date"));
    }
}
