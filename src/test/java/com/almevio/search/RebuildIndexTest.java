/*
 * Drives the upgrade and index-rebuild endpoints and checks that indexed files are still found by
 * body text afterwards, exactly once. One test holds the Lucene write lock to force a failed
 * rebuild, then marks a file as archived and rebuilds again. Another deletes a personal index
 * folder and rebuilds it through LuceneIndexBuilder directly.
 */
package com.almevio.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.almevio.km.search.engine.LuceneIndexBuilder;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.wltea.analyzer.lucene.IKAnalyzer;

/**
 * 任务 6: 升级 (读 upgrade.properties) 与公共网盘索引重建: 重建后文件仍按正文找到, 只有一条
 */
class RebuildIndexTest extends SearchTestSupport {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void publicDiskIndexIsRebuilt() throws Exception {
        String disk = deptDisk();
        String bodyWord = word();
        String file = upload("u-zhangsan", disk, word() + ".txt", bodyWord.getBytes(StandardCharsets.UTF_8));
        waitFor(() -> search("u-zhangsan", bodyWord, "&scope=1").path("rowCount").asInt() == 1);

        // Upgrade runs before rebuild, and both endpoints answer with the plain body "success".
        assertEquals("success", exchange(HttpMethod.GET, "u-admin", "/api/kms/jsptpd/upgrade", null).getBody());
        assertEquals("success", exchange(HttpMethod.GET, "u-admin", "/api/kms/jsptpd/rebuildindex", null).getBody());
        waitFor(() -> search("u-zhangsan", bodyWord, "&scope=1").path("rowCount").asInt() == 1);
        // A single id after the rebuild shows the rebuild did not add a second entry next to the
        // old one.
        assertEquals(Collections.singletonList(file), ids(search("u-zhangsan", bodyWord, "&scope=1")));
    }

    /** 索引被占用时重建报出错误; 归档来的文件 (来源 3) 重建后仍按正文找到 */
    @Test
    void rebuildReportsFailureAndKeepsArchivedFiles() throws Exception {
        String bodyWord = word();
        String file = upload("u-zhangsan", deptDisk(), word() + ".txt", bodyWord.getBytes(StandardCharsets.UTF_8));
        waitFor(() -> search("u-zhangsan", bodyWord, "&scope=1").path("rowCount").asInt() == 1);
        // Opening an IndexWriter on the DISK index takes Lucene's write lock, so the rebuild
        // cannot open its own writer and must answer with something other than "success".
        try (FSDirectory dir = FSDirectory.open(indexDir("DISK"));
                IndexWriter held = new IndexWriter(dir, new IndexWriterConfig(Version.LUCENE_36, new IKAnalyzer(true)))) {
            // The try block closes the writer, releasing the lock before the next rebuild, which
            // must then succeed.
            assertNotEquals("success", exchange(HttpMethod.GET, "u-admin", "/api/kms/jsptpd/rebuildindex", null).getBody());
        }

        // The source type is set straight in the database, without going through the API.
        jdbcTemplate.update("UPDATE KMS_FILE SET ORIGIN_TYPE = 3 WHERE ID = ?", file);
        assertEquals("success", exchange(HttpMethod.GET, "u-admin", "/api/kms/jsptpd/rebuildindex", null).getBody());
        waitFor(() -> search("u-zhangsan", bodyWord, "&scope=1").path("rowCount").asInt() == 1);
    }

    /** 个人知识库 (网盘类型 8) 重建到创建者目录下 */
    @Test
    void personalIndexIsRebuiltIntoTheCreatorsFolder() throws Exception {
        call(HttpMethod.GET, "u-sunqi", "/api/kms/users/myprofile", null); // 个人网盘, id 即用户 id
        String bodyWord = word();
        upload("u-sunqi", "u-sunqi", word() + ".txt", bodyWord.getBytes(StandardCharsets.UTF_8));
        waitFor(() -> search("u-sunqi", bodyWord, "&scope=8").path("rowCount").asInt() == 1);
        // The personal index folder is deleted first, so finding the word afterwards proves the
        // rebuild wrote it again.
        FileUtils.deleteDirectory(indexDir("PERSON/u-sunqi"));
        // The builder is called directly with type 8 instead of through the HTTP endpoint.
        LuceneIndexBuilder.rebuildIndex(8, "");
        waitFor(() -> search("u-sunqi", bodyWord, "&scope=8").path("rowCount").asInt() == 1);
    }
}
