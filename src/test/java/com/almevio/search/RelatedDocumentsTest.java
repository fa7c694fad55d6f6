/*
 * Checks the related-documents list returned for a file, where relatedness comes from shared title
 * words. Three files are uploaded, two sharing one random word in their names. The lists are
 * checked, the file-name index is rebuilt, and the same checks are repeated to show the rebuilt
 * index gives the same answer.
 */
package com.almevio.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * 任务 5: 相关文档 (标题的词相同), 标题索引重建后仍然找到
 */
class RelatedDocumentsTest extends SearchTestSupport {

    /**
     * Gets the file's knowledgemap answer, requires errmsg "ok", and collects every "title" field
     * at any depth under data.
     */
    private List<String> related(String fileId) throws Exception {
        JsonNode answer = call(HttpMethod.GET, "u-wangwu", "/api/kms/files/" + fileId + "/knowledgemap", null);
        assertEquals("ok", answer.path("errmsg").asText());
        return answer.path("data").findValuesAsText("title");
    }

    @Test
    void filesSharingATitleWordAreRelated() throws Exception {
        String disk = deptDisk();
        String shared = word(), own = word();
        byte[] text = "related".getBytes(StandardCharsets.UTF_8);
        // All three files share the same body, so only their titles can make them related; titles
        // are compared without the .txt extension.
        String first = upload("u-zhangsan", disk, shared + " 海洋观测.txt", text);
        upload("u-zhangsan", disk, shared + " 生物图谱.txt", text);
        String alone = upload("u-zhangsan", disk, own + " 火山.txt", text);

        List<String> titles = related(first);
        assertTrue(titles.contains(shared + " 生物图谱"));
        // The file itself must not be listed among its own related documents.
        assertFalse(titles.contains(shared + " 海洋观测"));
        // The third file shares no title word, so no title starting with the shared word may
        // appear in its list.
        assertFalse(related(alone).stream().anyMatch(t -> t.startsWith(shared)));

        // The title index rebuild reports "success" in the data field, not as the whole body.
        JsonNode rebuilt = call(HttpMethod.GET, "u-admin", "/api/kms/fileName/rebuildIndex", null);
        assertEquals("success", rebuilt.path("data").asText());
        titles = related(first);
        assertTrue(titles.contains(shared + " 生物图谱"));
        assertFalse(titles.contains(shared + " 海洋观测"));
        assertFalse(related(alone).stream().anyMatch(t -> t.startsWith(shared))); // 重建后标题也不带扩展名
    }
}
