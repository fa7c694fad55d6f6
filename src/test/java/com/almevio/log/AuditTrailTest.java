/*
 * Performs a fixed set of file, folder and knowledge map operations under one unique keyword. It
 * then reads the audit log filtered by that keyword and compares the distinct
 * operation/resource/region triples with an expected set. Every row must carry the admin as
 * creator and the root department. Triples go into a sorted set, so repeats and order do not
 * matter, only which kinds of entries exist.
 */
package com.almevio.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * 审计日志: 文件和目录的上传、下载、预览、分享、收藏、移动、删除, 知识地图的发布和删除各记一条 KMS_LOGS
 */
class AuditTrailTest extends LogTestSupport {

    @Test
    void fileFolderAndMapOperationsAreLogged() throws Exception {
        String disk = rdDisk();
        String name = unique("audit");
        String files = "/api/kms/disks/" + disk + "/files/";
        String folders = "/api/kms/disks/" + disk + "/folders";
        String fileId = upload("u-admin", disk, name + ".txt", "audit".getBytes(), null);
        // One folder is the move target and the other is moved and then deleted; both names carry
        // the keyword so their log rows match the search.
        String target = call(HttpMethod.POST, "u-admin", folders, Map.of("name", name + "-to", "folderId", disk))
                .at("/data/id").asText();
        String moved = call(HttpMethod.POST, "u-admin", folders, Map.of("name", name + "-dir", "folderId", disk))
                .at("/data/id").asText();

        // The calls that follow are made for their log rows, and their answers are not checked.
        assertEquals("audit", new String(bytes("u-admin", "/api/kms/download/" + fileId)));
        call(HttpMethod.GET, "u-admin", files + fileId + "/preview", null);
        call(HttpMethod.POST, "u-admin", files + fileId + "/insideshare", new String[] { "u-wangwu" });
        call(HttpMethod.GET, "u-admin", "/api/kms/users/myprofile", null); // 登录时建个人网盘 (收藏目录所在)
        call(HttpMethod.GET, "u-admin", files + fileId + "/collect", null);
        patch("u-admin", files + fileId + "/moveto/folderId/" + target, null);
        patch("u-admin", folders + "/" + moved + "/moveto/folderId/" + target, null);
        call(HttpMethod.DELETE, "u-admin", files + fileId, null);
        call(HttpMethod.DELETE, "u-admin", folders + "/" + moved, null);

        // 知识地图: 管理员自己走完 initiate → standard → edit → review → pass → release, 再删除
        String realm = call(HttpMethod.POST, "u-admin", "/api/kms/realms", Map.of("name", name, "orderNo", 1))
                .at("/data/id").asText();
        String map = call(HttpMethod.PUT, "u-admin", "/api/kms/maps",
                Map.of("title", name + "-map", "content", "{}", "knowledgeReamlId", realm)).at("/data/id").asText();
        Map<String, Object> submit = Map.of("id", map,
                "approverHistorys", new Object[] { Map.of("approver", "王管理", "approverId", "u-admin") });
        // Five transitions separate the first status from release, so the same submit is sent five
        // times.
        for (int i = 0; i < 5; i++) {
            call(HttpMethod.PUT, "u-admin", "/api/kms/maps/submitting", submit);
        }
        assertEquals("release", call(HttpMethod.GET, "u-admin", "/api/kms/maps/" + map, null).at("/data/status").asText());
        call(HttpMethod.DELETE, "u-admin", "/api/kms/maps", new String[] { map });

        // 操作类型/资源类型/区域; 部门为操作人的默认部门
        Set<String> logged = new TreeSet<>();
        // The unique keyword limits the rows to this run, and one page of 100 holds them all.
        for (JsonNode log : call(HttpMethod.GET, "u-admin",
                "/api/kms/logs?keyWord=" + name + "&pageNo=1&linesPerPage=100", null).at("/data/datas")) {
            assertEquals("dept-root", log.get("deptId").asText());
            assertEquals("u-admin", log.get("creatorId").asText());
            // Each row is reduced to operationType/resourceType/region, such as 5/1/2.
            logged.add(log.get("operationType").asInt() + "/" + log.get("resourceType").asInt() + "/" + log.get("region").asInt());
        }
        // The expected set has eleven entries, and any missing or extra kind of row fails the
        // comparison.
        assertEquals(new TreeSet<>(Set.of("5/1/2", "1/1/2", "2/1/2", "4/1/2", "8/1/2", "10/1/2", "6/1/2", "10/2/2",
                "6/2/2", "9/4/4", "6/4/4")), logged);
    }
}
