/*
 * Checks the search page lists against the actions that feed them: upload, preview, edit and
 * search. Per-user lists such as myLastest_upload must contain only the caller's items, while
 * site-wide lists such as lastest_upload show them to any user. The last part checks that repeated
 * searches appear once in the user's search history, at the top.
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
 * 任务 2: 搜索页的列表 (最新查看、最新上传、我的上传、我最近编辑、我最近浏览、热门、最新共享、最近搜索、我最近搜索)
 */
class SearchListsTest extends SearchTestSupport {

    /**
     * Reads one named list, 50 rows per page; the list name is passed as the failure message, so a
     * nonzero errcode names the list that failed.
     */
    private JsonNode list(String userId, String name) throws Exception {
        JsonNode answer = call(HttpMethod.GET, userId, "/api/kms/search/files/" + name + "?pageNo=1&linesPerPage=50", null);
        assertEquals(0, answer.path("errcode").asInt(), name);
        return answer.at("/data/datas");
    }

    private List<String> ids(String userId, String name) throws Exception {
        return list(userId, name).findValuesAsText("id");
    }

    @Test
    void listsFollowUploadsViewsEditsAndSearches() throws Exception {
        String disk = deptDisk();
        String word = word();
        String file = upload("u-zhangsan", disk, word + ".txt", "列表 lists".getBytes(StandardCharsets.UTF_8));
        assertTrue(ids("u-zhangsan", "myLastest_upload").contains(file));
        // The second user must not see the uploader's file in their own upload list, but must see
        // it in the site-wide one.
        assertFalse(ids("u-wangwu", "myLastest_upload").contains(file));
        assertTrue(ids("u-wangwu", "lastest_upload").contains(file));

        call(HttpMethod.GET, "u-zhangsan", "/api/kms/disks/" + disk + "/files/" + file + "/preview", null);
        // The previewed file must be at the head of the uploader's recent-preview list, not just
        // somewhere in it.
        assertEquals(file, list("u-zhangsan", "myRecent_preview").get(0).path("id").asText());
        assertFalse(ids("u-wangwu", "myRecent_preview").contains(file));
        assertTrue(ids("u-wangwu", "lastest_view").contains(file));

        // The edit time is recorded through a POST with the file id in the query and no body.
        call(HttpMethod.POST, "u-zhangsan", "/api/kms/edit/time?fileId=" + file, null);
        assertEquals(file, list("u-zhangsan", "myRecent_edit").get(0).path("id").asText());
        assertFalse(ids("u-wangwu", "myRecent_edit").contains(file));

        JsonNode hot = list("u-wangwu", "hot_view");
        // Views must not increase down the list; a list of zero or one rows passes without
        // comparison.
        for (int i = 1; i < hot.size(); i++) {
            assertTrue(hot.get(i - 1).path("views").asInt() >= hot.get(i).path("views").asInt());
        }
        // Only the errcode check inside `list` applies to the shared list.
        list("u-wangwu", "lastest_share");

        search("u-zhangsan", word, "&scope=1");
        // Searching the same word twice must still leave a single history entry, which the count
        // below checks.
        search("u-zhangsan", word, "&scope=1");
        List<String> mine = list("u-zhangsan", "myLastest_search").findValuesAsText("content");
        assertEquals(word, mine.get(0));
        assertEquals(1, mine.stream().filter(word::equals).count());
        // The site-wide search list shows the word to another user, while that user's own list
        // must not contain it.
        assertTrue(list("u-wangwu", "lastest_search").findValuesAsText("content").contains(word));
        assertFalse(list("u-wangwu", "myLastest_search").findValuesAsText("content").contains(word));
    }
}
