/*
 * Tests the tag endpoints against the database through three helpers. tag creates a tag by POSTing
 * a one-name list, rename PUTs id, name and parentId and also moves a tag under a parent, and
 * taggedFile pastes tags onto an empty file on a fresh custom disk. Assertions read KMS_CATEGORY
 * and the file's CATEGORYS_JSON column. They check that names are unique, that deletion removes
 * child tags and the tag's entry on files, that renames reach files, and that list, tree and count
 * endpoints reflect parent links.
 */
package com.almevio.disk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * 标签 (issue 5, jobs 16-19)
 */
class CategoryTest extends DiskTestSupport {

    /** 新建标签, 返回 id */
    private String tag(String name) throws Exception {
        // The names go as a list even for one tag, and /data/0/id picks the one created.
        return call(HttpMethod.POST, "u-admin", "/api/kms/categorys", Collections.singletonMap("name", Arrays.asList(name)))
                .at("/data/0/id").asText();
    }

    private JsonNode rename(String id, String name, String parentId) throws Exception {
        Map<String, Object> body = new HashMap<>();
        body.put("id", id);
        body.put("name", name);
        body.put("parentId", parentId);
        // Returns the parsed body whatever errcode it carries, so callers can check both success
        // and refusal.
        return JSON.readTree(exchange(HttpMethod.PUT, "u-admin", "/api/kms/categorys", body).getBody());
    }

    /** 新文件, 贴上这些标签 (文件部分的接口), 返回文件 id */
    private String taggedFile(String... idsAndNames) throws Exception {
        // Each call makes its own uniquely named disk, and the file sits in the disk's root
        // folder, whose id equals the disk id.
        String disk = customDisk(unique("标签盘"));
        String file = emptyFile(disk, disk);
        List<Map<String, String>> categorys = new ArrayList<>();
        // Arguments alternate tag id and tag name, and each pair becomes one
        // categoryId/categoryName entry.
        for (int i = 0; i < idsAndNames.length; i += 2) {
            Map<String, String> category = new HashMap<>();
            category.put("categoryId", idsAndNames[i]);
            category.put("categoryName", idsAndNames[i + 1]);
            categorys.add(category);
        }
        Map<String, Object> body = new HashMap<>();
        body.put("fileId", file);
        body.put("categorys", categorys);
        call(HttpMethod.PUT, "u-admin", "/api/kms/file/categorys/paste", body);
        return file;
    }

    private String categorysJson(String fileId) {
        return jdbc.queryForObject("SELECT CATEGORYS_JSON FROM KMS_FILE WHERE ID = ?", String.class, fileId);
    }

    @Test
    void tagsAreMadeOncePerName() throws Exception {
        String one = unique("标签");
        String two = unique("标签");
        JsonNode made = call(HttpMethod.POST, "u-admin", "/api/kms/categorys",
                Collections.singletonMap("name", Arrays.asList(one, two))).get("data");
        // Both names in one request give two tags, each stamped with the domain of the calling
        // account.
        assertEquals(2, made.size());
        assertEquals("dom-almevio", made.at("/0/domainId").asText());

        String three = unique("标签");
        JsonNode refused = JSON.readTree(exchange(HttpMethod.POST, "u-admin", "/api/kms/categorys",
                Collections.singletonMap("name", Arrays.asList(one, three))).getBody());
        assertEquals(400, refused.get("errcode").asInt());
        // The message starts with the name that already exists; the counts then show that name
        // still stored once and the batch's other, new name stored once as well.
        assertTrue(refused.get("errmsg").asText().startsWith(one + "名称已存在"), refused.toString());
        assertEquals(1, count("SELECT COUNT(*) FROM KMS_CATEGORY WHERE NAME = ?", one));
        assertEquals(1, count("SELECT COUNT(*) FROM KMS_CATEGORY WHERE NAME = ?", three));
        // An empty name list is answered with errcode 500 in the body.
        assertEquals(500, call(HttpMethod.POST, "u-admin", "/api/kms/categorys",
                Collections.singletonMap("name", Collections.emptyList())).get("errcode").asInt());
    }

    @Test
    void deletingATagRemovesItsChildrenAndItsPlaceOnFiles() throws Exception {
        String parentName = unique("父");
        String parent = tag(parentName);
        String child = tag(unique("子"));
        // Moves the child under the parent by renaming it to its current name with parentId set.
        rename(child, jdbc.queryForObject("SELECT NAME FROM KMS_CATEGORY WHERE ID = ?", String.class, child), parent);
        String otherName = unique("别的");
        String other = tag(otherName);
        String file = taggedFile(parent, parentName, other, otherName);

        // Only the parent is deleted; the check below needs its child gone too and the file to
        // keep its other tag.
        call(HttpMethod.DELETE, "u-admin", "/api/kms/categorys", new String[] {parent});
        assertEquals(0, count("SELECT COUNT(*) FROM KMS_CATEGORY WHERE ID IN (?, ?)", parent, child));
        String json = categorysJson(file);
        assertFalse(json.contains(parent), json);
        assertTrue(json.contains(other), json);
    }

    @Test
    void aTagIsRenamedOnFilesAndMovedUnderAnother() throws Exception {
        String parent = tag(unique("父"));
        String oldName = unique("旧");
        String id = tag(oldName);
        String file = taggedFile(id, oldName);
        String newName = unique("新");
        JsonNode renamed = rename(id, newName, parent).get("data");
        assertEquals(newName, renamed.get("name").asText());
        assertEquals(parent, jdbc.queryForObject("SELECT PARENTID FROM KMS_CATEGORY WHERE ID = ?", String.class, id));
        String json = categorysJson(file);
        // Both conditions sit in one assertion so the JSON is shown on failure.
        assertTrue(json.contains(newName) && !json.contains(oldName), json);

        String taken = unique("已有");
        tag(taken);
        // Renaming to another tag's existing name is refused with errcode 400.
        assertEquals(400, rename(id, taken, parent).get("errcode").asInt());
    }

    @Test
    void tagsAreReadAsListTreeAndCounts() throws Exception {
        String parentName = unique("父");
        String parent = tag(parentName);
        String childName = unique("子");
        String child = tag(childName);
        rename(child, childName, parent);
        taggedFile(parent, parentName);

        JsonNode one = call(HttpMethod.GET, "u-admin", "/api/kms/categorys/" + child, null).get("data");
        assertEquals(parentName, one.get("parentName").asText());
        // A top-level tag has an empty parentName.
        assertEquals("", call(HttpMethod.GET, "u-admin", "/api/kms/categorys/" + parent, null).at("/data/parentName").asText());
        assertTrue(call(HttpMethod.GET, "u-admin", "/api/kms/categorys", null).get("data").toString().contains(childName));
        assertTrue(call(HttpMethod.GET, "u-admin", "/api/kms/categorys/parent", null).get("data").toString().contains(parentName));

        JsonNode branch = null;
        // The tree is scanned for the parent's node; its children sit under the capitalised key
        // Children, and branch stays null if the parent is absent, which makes the next line
        // throw.
        for (JsonNode node : call(HttpMethod.GET, "u-admin", "/api/kms/categorys/tree", null).get("data")) {
            if (parent.equals(node.get("id").asText())) {
                branch = node;
            }
        }
        assertEquals(child, branch.at("/Children/0/id").asText());
        assertEquals(parent, branch.at("/Children/0/parentId").asText());

        Map<String, Integer> counts = new HashMap<>();
        call(HttpMethod.GET, "u-admin", "/api/kms/categorys/files/count", null).get("data")
                .forEach(c -> counts.put(c.get("categoryName").asText(), c.get("count").asInt()));
        // Counts are keyed by tag name: the parent is on one file and the child, which is on none,
        // counts 0.
        assertEquals(1, counts.get(parentName));
        assertEquals(0, counts.get(childName));
    }
}
