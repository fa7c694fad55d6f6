/*
 * Tests the disk endpoints using HTTP answers, direct KMS_DISK and KMS_FOLDER queries, and the
 * disk's directory on disk. Department disks have type 1, one per department, and are listed page
 * by page. Custom disks have type 9, need unique trimmed names, and own themselves. Renames keep
 * owner, type and a missing domain. Deletion removes folders, files and the directory. The tests
 * also cover the department-admin lookup and the disk tree.
 */
package com.almevio.disk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * 部门网盘与自定义网盘 (issue 5, jobs 1-7)
 */
class DiskTest extends DiskTestSupport {

    /**
     * Collects the name field of each disk in a JSON array, in array order.
     */
    private static List<String> names(JsonNode disks) {
        List<String> names = new ArrayList<>();
        disks.forEach(d -> names.add(d.get("name").asText()));
        return names;
    }

    @Test
    void departmentAndCustomDisksAreListedPageByPage() throws Exception {
        departmentDisk("dept-mkt");
        JsonNode all = call(HttpMethod.GET, "u-admin", "/api/kms/disks/departments?linesPerPage=1000&pageNo=1", null)
                .get("data");
        // A page size of 1000 puts every disk on one page, and each listed department disk must
        // report type 1.
        assertTrue(names(all.get("datas")).contains("市场部"), all.toString());
        all.get("datas").forEach(d -> assertEquals(1, d.get("type").asInt()));
        JsonNode page = call(HttpMethod.GET, "u-admin", "/api/kms/disks/departments?linesPerPage=1&pageNo=1", null)
                .get("data");
        assertEquals(1, page.get("datas").size());
        // rowCount is the total count rather than the page size, so it matches across page sizes.
        assertEquals(all.get("rowCount").asInt(), page.get("rowCount").asInt());

        String name = unique("自定义");
        customDisk(name);
        JsonNode custom = call(HttpMethod.GET, "u-admin",
                "/api/kms/disks/departments?diskType=newDisk&linesPerPage=1000&pageNo=1", null).at("/data/datas");
        assertTrue(names(custom).contains(name));
        custom.forEach(d -> assertEquals(9, d.get("type").asInt()));
    }

    @Test
    void departmentDisksAreMadeOncePerDepartment() throws Exception {
        // Existing disks of the department are deleted first so that the POST below has one to
        // create.
        for (String id : jdbc.queryForList("SELECT ID FROM KMS_DISK WHERE OWNER_ID = 'dept-mkt'", String.class)) {
            call(HttpMethod.DELETE, "u-admin", "/api/kms/disks/" + id, null);
        }
        JsonNode made = call(HttpMethod.POST, "u-admin", "/api/kms/disks/departments",
                new String[] {"dept-mkt", "dept-" + unique("none")});
        assertEquals(1, made.get("data").asInt());
        Map<String, Object> disk = jdbc.queryForMap("SELECT * FROM KMS_DISK WHERE OWNER_ID = 'dept-mkt'");
        // queryForMap returns case-insensitive keys, so lowercase names match the uppercase
        // columns.
        String id = (String) disk.get("id");
        assertEquals("市场部", disk.get("name"));
        assertEquals(1, disk.get("type"));
        assertEquals("dom-almevio", disk.get("domain_id"));
        // Creating a disk also creates a root folder with the disk's own id and type 2, plus its
        // directory.
        assertEquals(1, count("SELECT COUNT(*) FROM KMS_FOLDER WHERE ID = ? AND DISK_ID = ? AND TYPE = 2", id, id));
        assertTrue(diskDirectory(id).isDirectory());

        // A department that already has a disk gets none (data 0), and an empty id array is an
        // HTTP 400.
        assertEquals(0, call(HttpMethod.POST, "u-admin", "/api/kms/disks/departments", new String[] {"dept-mkt"})
                .get("data").asInt());
        assertEquals(400, exchange(HttpMethod.POST, "u-admin", "/api/kms/disks/departments", new String[0])
                .getStatusCodeValue());
    }

    @Test
    void aDiskIsRenamedKeepingItsOwnerAndType() throws Exception {
        String id = customDisk(unique("改前"));
        String name = unique("改后");
        Map<String, Object> body = new HashMap<>();
        body.put("id", id);
        body.put("name", name);
        body.put("orderNo", 5);
        body.put("domainId", "dom-almevio");
        body.put("type", 1);
        body.put("ownerId", "someone");
        // The body tries to change type, owner and domain, but the answer keeps type 9 and the
        // disk's own id as owner while the name and orderNo change.
        JsonNode updated = call(HttpMethod.PUT, "u-admin", "/api/kms/disks/" + id, body).get("data");
        assertEquals(9, updated.get("type").asInt());
        assertEquals(id, updated.get("ownerId").asText());
        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM KMS_DISK WHERE ID = ?", id);
        assertEquals(name, row.get("name"));
        assertEquals(5, row.get("order_no"));
        assertEquals(9, row.get("type"));
        String domain = (String) row.get("domain_id");
        // Without domainId in the body, the stored domain is left as it was.
        body.remove("domainId");
        call(HttpMethod.PUT, "u-admin", "/api/kms/disks/" + id, body);
        assertEquals(domain, jdbc.queryForObject("SELECT DOMAIN_ID FROM KMS_DISK WHERE ID = ?", String.class, id));

        body.put("id", unique("none"));
        // A body id that names no disk gives HTTP 400.
        assertEquals(400, exchange(HttpMethod.PUT, "u-admin", "/api/kms/disks/x", body).getStatusCodeValue());
    }

    @Test
    void disksAreDeletedWithTheirFoldersFilesAndDirectory() throws Exception {
        String one = customDisk(unique("删一"));
        String sub = folder(one, one, "子目录").get("id").asText();
        String file = emptyFile(one, sub);
        String two = customDisk(unique("删二"));
        String three = customDisk(unique("删三"));

        assertTrue(call(HttpMethod.DELETE, "u-admin", "/api/kms/disks/" + one, null).get("data").asBoolean());
        assertEquals(0, count("SELECT COUNT(*) FROM KMS_DISK WHERE ID = ?", one));
        assertEquals(0, count("SELECT COUNT(*) FROM KMS_FOLDER WHERE DISK_ID = ?", one));
        assertEquals(0, count("SELECT COUNT(*) FROM KMS_FILE WHERE ID = ?", file));
        assertFalse(diskDirectory(one).exists());

        // Bulk delete takes an id array in the body, and an empty array gives HTTP 400.
        call(HttpMethod.DELETE, "u-admin", "/api/kms/disks", new String[] {two, three});
        assertEquals(0, count("SELECT COUNT(*) FROM KMS_DISK WHERE ID IN (?, ?)", two, three));
        assertEquals(0, count("SELECT COUNT(*) FROM KMS_FOLDER WHERE ID IN (?, ?)", two, three));
        assertEquals(400, exchange(HttpMethod.DELETE, "u-admin", "/api/kms/disks", new String[0]).getStatusCodeValue());
    }

    @Test
    void departmentAdminsOfADiskAreThoseOfItsDepartment() throws Exception {
        List<String> rd = new ArrayList<>();
        // departmentDisk returns the disk id; the account that must appear for one department must
        // not appear for the other.
        call(HttpMethod.GET, "u-admin", "/api/kms/disks/" + departmentDisk("dept-rd") + "/superadmins", null)
                .path("data").forEach(u -> rd.add(u.get("id").asText()));
        assertTrue(rd.contains("u-zhangsan"), rd.toString());
        List<String> mkt = new ArrayList<>();
        call(HttpMethod.GET, "u-admin", "/api/kms/disks/" + departmentDisk("dept-mkt") + "/superadmins", null)
                .path("data").forEach(u -> mkt.add(u.get("id").asText()));
        assertFalse(mkt.contains("u-zhangsan"), mkt.toString());
        // An unknown disk id gives HTTP 400.
        assertEquals(400, exchange(HttpMethod.GET, "u-admin", "/api/kms/disks/" + unique("none") + "/superadmins", null)
                .getStatusCodeValue());
    }

    @Test
    void theDiskTreeListsDepartmentDisks() throws Exception {
        String id = departmentDisk("dept-mkt");
        // data holds the tree as a JSON string, so it is parsed a second time.
        JsonNode tree = JSON.readTree(call(HttpMethod.GET, "u-admin", "/api/kms/disksTree", null).get("data").asText());
        boolean found = false;
        for (JsonNode node : tree) {
            if (id.equals(node.get("id").asText())) {
                assertEquals("市场部", node.get("name").asText());
                assertFalse(node.get("forbidden").asBoolean());
                found = true;
            }
        }
        assertTrue(found, tree.toString());
    }

    @Test
    void customDisksHaveUniqueNames() throws Exception {
        String name = unique("自定义");
        String id = customDisk(name);
        assertEquals(1, count("SELECT COUNT(*) FROM KMS_FOLDER WHERE ID = ? AND TYPE = 2", id));
        assertEquals(id, jdbc.queryForObject("SELECT OWNER_ID FROM KMS_DISK WHERE ID = ?", String.class, id));
        assertTrue(diskDirectory(id).isDirectory());
        Map<String, Object> again = new HashMap<>();
        // The same name padded with spaces is still refused, so names are compared after trimming.
        again.put("name", " " + name + " ");
        assertEquals(400, exchange(HttpMethod.POST, "u-admin", "/api/kms/new/disk", again).getStatusCodeValue());

        String other = customDisk(unique("另一个"));
        Map<String, Object> rename = new HashMap<>();
        rename.put("id", other);
        rename.put("name", name);
        rename.put("orderNo", 3);
        // Renaming another disk to a taken name gives HTTP 400; after a fresh name is chosen,
        // orderNo 3 comes back in the answer.
        assertEquals(400, exchange(HttpMethod.PUT, "u-admin", "/api/kms/new/disk", rename).getStatusCodeValue());
        String newName = unique("新名");
        rename.put("name", newName);
        assertEquals(3, call(HttpMethod.PUT, "u-admin", "/api/kms/new/disk", rename).at("/data/orderNo").asInt());
        List<String> listed = names(call(HttpMethod.GET, "u-admin", "/api/kms/new/disk", null).get("data"));
        assertTrue(listed.contains(name) && listed.contains(newName), listed.toString());

        // Deleting custom disks through this endpoint also removes their rows and directory.
        call(HttpMethod.DELETE, "u-admin", "/api/kms/new/disk", new String[] {id, other});
        assertEquals(0, count("SELECT COUNT(*) FROM KMS_DISK WHERE ID IN (?, ?)", id, other));
        assertFalse(diskDirectory(id).exists());
    }
}
