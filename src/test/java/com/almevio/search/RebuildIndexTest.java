package com.almevio.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * 任务 6: 升级 (读 upgrade.properties) 与公共网盘索引重建: 重建后文件仍按正文找到, 只有一条
 */
class RebuildIndexTest extends SearchTestSupport {

    @Test
    void publicDiskIndexIsRebuilt() throws Exception {
        String disk = deptDisk();
        String bodyWord = word();
        String file = upload("u-zhangsan", disk, word() + ".txt", bodyWord.getBytes(StandardCharsets.UTF_8));
        waitFor(() -> search("u-zhangsan", bodyWord, "&scope=1").path("rowCount").asInt() == 1);

        assertEquals("success", exchange(HttpMethod.GET, "u-admin", "/api/kms/jsptpd/upgrade", null).getBody());
        assertEquals("success", exchange(HttpMethod.GET, "u-admin", "/api/kms/jsptpd/rebuildindex", null).getBody());
        waitFor(() -> search("u-zhangsan", bodyWord, "&scope=1").path("rowCount").asInt() == 1);
        assertEquals(Collections.singletonList(file), ids(search("u-zhangsan", bodyWord, "&scope=1")));
    }
}
