/*
 * Checks through the HTTP API that the full-text index follows changes to disk files and knowledge
 * maps. Each test makes one change, then polls search with `waitFor` until the expected row count
 * appears, because indexing runs in the background. Files are looked up by random words in their
 * name or body, under scope 1 for the department disk and scope 8 for a personal disk. Knowledge
 * maps are looked up under scope 4. They are made searchable by `release`, then hidden again by
 * rollback to maintenance or by deletion.
 */
package com.almevio.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * 任务 3: 索引跟着文件 (上传、改名、删除) 和知识地图 (发布、退回维护、删除) 变化
 */
class IndexFollowsChangesTest extends SearchTestSupport {

    @Test
    void fileIndexFollowsUploadRenameAndDelete() throws Exception {
        String disk = deptDisk();
        String oldWord = word(), newWord = word(), bodyWord = word();
        String file = upload("u-zhangsan", disk, oldWord + ".txt", bodyWord.getBytes(StandardCharsets.UTF_8));
        // Waiting until the name word gives exactly one hit makes sure the upload is indexed
        // before the rename, so the rename cannot race the first indexing.
        waitFor(() -> search("u-zhangsan", oldWord, "&scope=1").path("rowCount").asInt() == 1);

        patch("u-zhangsan", "/api/kms/disks/" + disk + "/files/" + file + "/rename",
                Collections.singletonMap("name", newWord + ".txt"));
        // Polling on the new name word, not the old one, is needed because the old entry may still
        // be visible for a while after the rename call returns.
        waitFor(() -> search("u-zhangsan", newWord, "&scope=1").path("rowCount").asInt() == 1);
        // Zero hits for the old name and a single id for the body word show that the rename
        // replaced the entry rather than adding a second one beside it.
        assertEquals(0, search("u-zhangsan", oldWord, "&scope=1").path("rowCount").asInt());
        assertEquals(Collections.singletonList(file), ids(search("u-zhangsan", bodyWord, "&scope=1")));

        call(HttpMethod.DELETE, "u-zhangsan", "/api/kms/disks/" + disk + "/files/" + file, null);
        // The body word is checked here because the name words were already shown to follow the
        // rename; zero hits means the entry itself is gone.
        waitFor(() -> search("u-zhangsan", bodyWord, "&scope=1").path("rowCount").asInt() == 0);
    }

    /** 个人网盘的索引在创建者目录下: 删除的文件不再被找到 */
    @Test
    void aDeletedPersonalDiskFileIsNoLongerFound() throws Exception {
        call(HttpMethod.GET, "u-wangwu", "/api/kms/users/myprofile", null); // 个人网盘, id 即用户 id
        String bodyWord = word();
        // The user id serves as the disk id, and `upload` also uses it as the root folder id.
        String file = upload("u-wangwu", "u-wangwu", word() + ".txt", bodyWord.getBytes(StandardCharsets.UTF_8));
        waitFor(() -> search("u-wangwu", bodyWord, "&scope=8").path("rowCount").asInt() == 1);
        call(HttpMethod.DELETE, "u-wangwu", "/api/kms/disks/u-wangwu/files/" + file, null);
        waitFor(() -> search("u-wangwu", bodyWord, "&scope=8").path("rowCount").asInt() == 0);
    }

    /** 企业知识管理员一路提交到发布 (发起 → 日常审核 → 日常编辑 → 审校 → 待通过 → 发布) */
    private String release(String title, String content, String realm) throws Exception {
        // The admin names itself as the only approver, so the same user can drive every later step
        // of the chain.
        Map<String, Object> approver = new HashMap<>();
        approver.put("approverId", "u-admin");
        approver.put("approver", "王管理");
        Map<String, Object> map = new HashMap<>();
        map.put("title", title);
        map.put("content", content);
        map.put("knowledgeReamlId", realm);
        map.put("approverHistorys", Arrays.asList(approver));
        JsonNode answer = call(HttpMethod.PUT, "u-admin", "/api/kms/maps/submitting", map);
        // The id from the first call goes into the same map, so the following calls advance this
        // map instead of creating new ones.
        map.put("id", answer.at("/data/id").asText());
        // Five submitting calls are made in all, and the assertion below requires the fifth answer
        // to report status "release".
        for (int i = 0; i < 4; i++) {
            answer = call(HttpMethod.PUT, "u-admin", "/api/kms/maps/submitting", map);
        }
        assertEquals("release", answer.at("/data/status").asText());
        return answer.at("/data/id").asText();
    }

    @Test
    void knowledgeMapIndexFollowsReleaseRollbackAndDelete() throws Exception {
        // Each run makes a fresh realm with a random name, so the maps below do not mix with those
        // of earlier runs.
        String realm = call(HttpMethod.POST, "u-admin", "/api/kms/realms", Collections.singletonMap("name", "领域" + word()))
                .at("/data/id").asText();
        String titleWord = word(), bodyWord = word();
        // The body word sits inside HTML tags, so finding it shows the text within the markup
        // reaches the index.
        String map = release(titleWord + "知识地图", "<p>深海 <b>" + bodyWord + "</b></p>", realm);
        waitFor(() -> search("u-wangwu", bodyWord, "&scope=4").path("rowCount").asInt() == 1);
        JsonNode hit = search("u-wangwu", titleWord, "&scope=4").path("datas").get(0);
        assertEquals(map, hit.path("id").asText());
        assertEquals("KnowledgeMap", hit.path("fileType").asText());
        // Scope 1 returning nothing for the map's body word shows that maps are indexed apart from
        // disk files.
        assertEquals(0, search("u-wangwu", bodyWord, "&scope=1").path("rowCount").asInt());

        // Rolling the released map back to maintenance must remove it from scope 4 search, while
        // the map itself still exists.
        call(HttpMethod.PUT, "u-admin", "/api/kms/maps/" + map + "/maintenance", null);
        waitFor(() -> search("u-wangwu", bodyWord, "&scope=4").path("rowCount").asInt() == 0);

        String otherWord = word();
        String other = release(word(), "<p>" + otherWord + "</p>", realm);
        waitFor(() -> search("u-wangwu", otherWord, "&scope=4").path("rowCount").asInt() == 1);
        // Bulk delete takes an array of map ids as the request body.
        call(HttpMethod.DELETE, "u-admin", "/api/kms/maps", new String[] { other });
        waitFor(() -> search("u-wangwu", otherWord, "&scope=4").path("rowCount").asInt() == 0);
        // The first map's title word must still find nothing, so the earlier rollback was not
        // undone by the second release.
        assertTrue(search("u-wangwu", titleWord, "&scope=4").path("datas").isEmpty());
    }
}
