/*
 * Tests full-text search over uploaded files through the search endpoint, using SearchTestSupport
 * helpers for unique words, uploads, document building and polling. Indexing happens
 * asynchronously, so each test waits with waitFor until a unique body word is found before
 * asserting. Most filter checks pair a value that must match with one that must not. Words are
 * generated per test, so files from other tests cannot add hits. One test also confirms that
 * repeated searches leave no index files open, by reading the process's descriptors under /proc.
 */
package com.almevio.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * 任务 1: 上传的 .txt、.docx、.pdf 按标题和正文的词 (中文、英文) 找到, 按范围、类型、标签、创建人、时间过滤, 词被标出, 搜索词被记下
 */
class FullTextSearchTest extends SearchTestSupport {

    /** 进程打开的索引文件数 */
    private static long openIndexFiles() throws IOException {
        // This works on Linux only. Each entry in /proc/self/fd is a symbolic link to the opened
        // path, and the count keeps those whose target contains /INDEX/.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().contains("/INDEX/");
                } catch (IOException e) {
                    // A descriptor that closes between listing and reading makes readSymbolicLink
                    // throw, so it is simply not counted.
                    return false;
                }
            }).count();
        }
    }

    /** 搜索不留下打开的索引文件; 服务器在东八区时, 起止同为本地某天零点只查那一天 */
    @Test
    void searchesCloseTheIndexAndKeepToTheLocalDay() throws Exception {
        String bodyWord = word();
        upload("u-zhangsan", deptDisk(), word() + ".txt", bodyWord.getBytes(StandardCharsets.UTF_8));
        // Waits for indexing to finish, so the baseline below is taken while the index is already
        // in use.
        waitFor(() -> search("u-zhangsan", bodyWord, "&scope=1").path("rowCount").asInt() == 1);
        long open = openIndexFiles();
        for (int i = 0; i < 20; i++) {
            search("u-zhangsan", bodyWord, "&scope=1");
        }
        // Twenty searches may add at most 9 open index files, so leaking one file per search would
        // fail this check.
        assertTrue(openIndexFiles() - open < 10);

        // Both bounds are local midnight today. The second query moves both bounds one day later
        // and must find nothing.
        long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        String day = "&scope=1&beginTime=" + today + "&endTime=" + today;
        assertEquals(1, search("u-zhangsan", bodyWord, day).path("rowCount").asInt());
        day = "&scope=1&beginTime=" + (today + 86400_000L) + "&endTime=" + (today + 86400_000L);
        assertEquals(0, search("u-zhangsan", bodyWord, day).path("rowCount").asInt());
    }

    @Test
    void uploadedFilesAreFoundAndFiltered() throws Exception {
        String disk = deptDisk();
        // Each title and each body gets its own unique word, so every search is aimed at one file.
        String txtWord = word(), docxWord = word(), pdfWord = word(), txtBody = word(), docxBody = word(), pdfBody = word();
        String txt = upload("u-zhangsan", disk, txtWord + "量子计算报告.txt",
                ("超导量子比特 superconducting " + txtBody).getBytes(StandardCharsets.UTF_8));
        String docx = upload("u-zhangsan", disk, docxWord + "人工智能规划.docx", docx("神经网络 neural " + docxBody));
        String pdf = upload("u-zhangsan", disk, pdfWord + "区块链白皮书.pdf", pdf("分布式账本", "ledger " + pdfBody));

        // All three bodies must be indexed before any assertion runs.
        waitFor(() -> search("u-zhangsan", pdfBody, "&scope=1").path("rowCount").asInt() == 1
                && search("u-zhangsan", txtBody, "&scope=1").path("rowCount").asInt() == 1
                && search("u-zhangsan", docxBody, "&scope=1").path("rowCount").asInt() == 1);
        // 标题的词和正文的词, 中文和英文, 每个文件只列出一次
        assertEquals(Collections.singletonList(txt), ids(search("u-zhangsan", txtWord, "&scope=1")));
        // Passing scope twice as a list must still return the docx only once.
        assertEquals(Collections.singletonList(docx), ids(search("u-zhangsan", docxWord, "&scope=1&scope=2")));
        assertTrue(ids(search("u-zhangsan", "超导", "&scope=1")).contains(txt));
        assertTrue(ids(search("u-zhangsan", "人工智能", "&scope=1")).contains(docx));
        assertTrue(ids(search("u-zhangsan", "账本", "&scope=1")).contains(pdf));
        // selectTitle=false limits matching to content, where ledger appears. In the next line,
        // selectContent=false removes the body match, so the body word finds nothing.
        assertTrue(ids(search("u-zhangsan", "ledger", "&scope=1&selectTitle=false")).contains(pdf));
        assertEquals(0, search("u-zhangsan", pdfBody, "&scope=1&selectContent=false").path("rowCount").asInt());

        JsonNode hit = search("u-zhangsan", pdfWord, "&scope=1").path("datas").get(0);
        // A title match is wrapped in a red span, and a content match in an abc tag with the same
        // style.
        assertTrue(hit.path("name").asText().startsWith("<span style='color:red;'>" + pdfWord + "</span>"));
        assertEquals("研发部", hit.path("folderName").asText());
        hit = search("u-zhangsan", pdfBody, "&scope=1").path("datas").get(0);
        assertTrue(hit.path("content").asText().startsWith("<abc style='color:red;'>" + pdfBody + "</abc>"));

        // 范围、类型、创建人、时间
        String key = pdfBody;
        long now = System.currentTimeMillis();
        // Neither scope 2 nor scope 9 covers the disk the file sits in, while scope 1 does.
        assertEquals(0, search("u-zhangsan", key, "&scope=2&scope=9").path("rowCount").asInt());
        assertEquals(1, search("u-zhangsan", key, "&scope=1&fileTypes=pdf&fileTypes=txt").path("rowCount").asInt());
        assertEquals(0, search("u-zhangsan", key, "&scope=1&fileTypes=docx").path("rowCount").asInt());
        // creator filters by display name and creatorIds by user id; matching any one listed id is
        // enough.
        assertEquals(1, search("u-zhangsan", key, "&scope=1&creator=张三").path("rowCount").asInt());
        assertEquals(0, search("u-zhangsan", key, "&scope=1&creator=李四").path("rowCount").asInt());
        assertEquals(1, search("u-zhangsan", key, "&scope=1&creatorIds=u-wangwu&creatorIds=u-zhangsan").path("rowCount").asInt());
        assertEquals(0, search("u-zhangsan", key, "&scope=1&creatorIds=u-wangwu").path("rowCount").asInt());
        assertEquals(1, search("u-zhangsan", key, "&scope=1&beginTime=" + (now - 3600_000) + "&endTime=" + now)
                .path("rowCount").asInt());
        // A range far in the past excludes the fresh upload.
        assertEquals(0, search("u-zhangsan", key, "&scope=1&beginTime=1000000000000&endTime=1100000000000")
                .path("rowCount").asInt());

        // 标签: 贴上标签后 (文件更新, 索引随之更新) 按标签找到
        String tagName = "标签" + word();
        // The endpoint takes a list of names and returns the created tags; the id of the first one
        // is used.
        String tag = call(HttpMethod.POST, "u-zhangsan", "/api/kms/categorys",
                Collections.singletonMap("name", Arrays.asList(tagName))).at("/data/0/id").asText();
        Map<String, Object> paste = new HashMap<>();
        paste.put("fileId", pdf);
        Map<String, Object> category = new HashMap<>();
        category.put("categoryId", tag);
        category.put("categoryName", tagName);
        paste.put("categorys", Arrays.asList(category));
        // The wait after pasting is needed because the tag reaches the index only after the file
        // is reindexed.
        call(HttpMethod.PUT, "u-zhangsan", "/api/kms/file/categorys/paste", paste);
        waitFor(() -> search("u-zhangsan", key, "&scope=1&categoryIds=" + tag).path("rowCount").asInt() == 1);
        // The txt file has no tag, so its title word finds nothing under that category.
        assertEquals(0, search("u-zhangsan", txtWord, "&scope=1&categoryIds=" + tag).path("rowCount").asInt());

        // 搜索词记下
        List<String> mine = call(HttpMethod.GET, "u-zhangsan", "/api/kms/search/files/myLastest_search?pageNo=1&linesPerPage=50",
                null).at("/data/datas").findValuesAsText("content");
        // Both earlier search terms must appear in the content field of the user's recent
        // searches.
        assertTrue(mine.contains(key) && mine.contains("账本"));
    }

    /** 创建人的全名 (IK 把 王五 切成几个词) */
    @Test
    void filesAreFoundByTheirCreatorsFullName() throws Exception {
        String body = word();
        String file = upload("u-wangwu", deptDisk(), word() + ".txt", body.getBytes(StandardCharsets.UTF_8));
        waitFor(() -> search("u-wangwu", body, "&scope=1").path("rowCount").asInt() == 1);
        // Searching with the full name returns exactly this file, while another user's name
        // excludes it.
        assertEquals(Collections.singletonList(file), ids(search("u-wangwu", body, "&scope=1&creator=王五")));
        assertEquals(0, search("u-wangwu", body, "&scope=1&creator=王管理").path("rowCount").asInt());
    }
}
