/*
 * Checks sharing a file with chosen users and with team stages, and collecting a file into a
 * user's collection folder. Sharing with users is checked through the recipient's share list and
 * by refusing a reshare from someone who is not the owner. Sharing with a stage first sets up a
 * team and a stage. It then expects a copy in the stage's folder that points back at the original,
 * a share count on the original, and a refusal to share with the same stage twice. Collecting
 * expects one copy, a collect count, refusals for a repeat and for a user without access, and a
 * variant that collects into a chosen folder.
 */
package com.almevio.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * 在 KMS 内分享: 给团队阶段、给人 (job J9 of issue 6); 收藏 (J10)
 */
class ShareCollectTest extends FileTestSupport {

    @Test
    void shareToPeopleAndToTeamStages() throws Exception {
        String disk = rdDisk();
        String name = unique("sh") + ".txt";
        String id = uploadFile("u-admin", disk, disk, name, utf8("分享"));

        // An empty user list is answered with false in data rather than an error code.
        assertFalse(call(HttpMethod.POST, "u-admin", "/api/kms/disks/" + disk + "/files/" + id + "/insideshare",
                new String[0]).get("data").asBoolean()); // nobody chosen
        assertTrue(call(HttpMethod.POST, "u-admin", "/api/kms/disks/" + disk + "/files/" + id + "/insideshare",
                new String[] { "u-zhaoliu" }).get("data").asBoolean());
        // The recipient finds the file in its own share list; a page of 100 lines holds it.
        assertTrue(call(HttpMethod.GET, "u-zhaoliu", "/api/kms/disks/u-zhaoliu/sharefiles?orderByfield=&orderMode="
                + "&pageNo=1&linesPerPage=100", null).at("/data/datas").findValuesAsText("id").contains(id));
        // A recipient may not pass the file on, and the answer carries errcode 403.
        assertEquals(403, call(HttpMethod.POST, "u-zhaoliu", "/api/kms/disks/" + disk + "/files/" + id
                + "/insideshare", new String[] { "u-lisi" }).get("errcode").asInt());

        // A team with the admin as its only member and empty department and company permissions is
        // enough to hang a stage on.
        Map<String, Object> team = new HashMap<>();
        team.put("name", unique("团队"));
        team.put("deptPermission", Collections.emptyList());
        team.put("compPermission", Collections.emptyList());
        team.put("members", Arrays.asList(Collections.singletonMap("userId", "u-admin")));
        String teamId = call(HttpMethod.POST, "u-admin", "/api/kms/teams", team).at("/data/id").asText();
        Map<String, Object> stage = new HashMap<>();
        stage.put("name", unique("阶段"));
        stage.put("teamId", teamId);
        // The created stage comes back with its own folderId, which is where a shared copy lands.
        JsonNode made = call(HttpMethod.POST, "u-admin", "/api/kms/stages", stage).get("data");
        String stageId = made.get("id").asText();
        assertTrue(call(HttpMethod.GET, "u-admin", "/api/kms/teams/stagesTree", null).get("data").asText().contains(stageId));

        // Sharing with no stage is a 400 error, unlike the user share, which returns false.
        assertEquals(400, patch("u-admin", "/api/kms/disks/" + disk + "/files/" + id + "/share", new String[0])
                .get("errcode").asInt());
        assertTrue(patch("u-admin", "/api/kms/disks/" + disk + "/files/" + id + "/share", new String[] { stageId })
                .get("data").asBoolean());
        // Listings are scoped by a disk id, and for the stage folder the team id plays that role;
        // the copy keeps the original's name, has origin type 2 and records the original's id.
        JsonNode copy = list("u-admin", teamId, made.get("folderId").asText()).get(0);
        assertEquals(name, copy.get("name").asText());
        assertEquals(2, copy.get("originType").asInt());
        assertEquals(id, copy.get("originId").asText());
        assertEquals(1, fileObject(id).get("shares").asInt());
        assertEquals(400, patch("u-admin", "/api/kms/disks/" + disk + "/files/" + id + "/share", new String[] { stageId })
                .get("errcode").asInt()); // already shared there
    }

    @Test
    void collectCopiesTheFileOnce() throws Exception {
        String disk = rdDisk();
        String name = unique("co") + ".txt";
        String id = uploadFile("u-admin", disk, disk, name, utf8("收藏"));
        String other = uploadFile("u-admin", disk, disk, unique("co") + ".txt", utf8("收藏"));
        String url = "/api/kms/disks/" + disk + "/files/" + id + "/collect";

        // The collection folder is found by its fixed name in the user's personal disk, whose disk
        // id and root folder id are both the user id.
        String collection = null;
        for (JsonNode folder : list("u-wangwu", "u-wangwu", "u-wangwu")) { // makes the personal disk
            if ("收藏目录".equals(folder.get("name").asText())) {
                collection = folder.get("id").asText();
            }
        }
        // The first collect succeeds, and a copy whose originId is the file appears in the
        // collection folder.
        assertTrue(call(HttpMethod.GET, "u-wangwu", url, null).get("data").asBoolean());
        assertTrue(list("u-wangwu", "u-wangwu", collection).findValuesAsText("originId").contains(id));
        assertEquals(1, fileObject(id).get("collects").asInt());
        // A second collect of the same file is refused with an already-collected message, so only
        // one copy is made.
        assertEquals("收藏文件已经收藏，收藏失败", call(HttpMethod.GET, "u-wangwu", url, null).get("errmsg").asText());
        // A user without access to the disk gets errcode 403.
        assertEquals(403, call(HttpMethod.GET, "u-zhaoliu", url, null).get("errcode").asInt());

        // The folder variant takes the target folder id at the end of the path; an unknown id
        // gives a folder-missing message, while the user's root folder is accepted.
        String toFolder = "/api/kms/disks/" + disk + "/files/" + other + "/collect/folder/";
        assertEquals("收藏目录不存在，收藏失败",
                call(HttpMethod.GET, "u-wangwu", toFolder + unique("none"), null).get("errmsg").asText());
        assertTrue(call(HttpMethod.GET, "u-wangwu", toFolder + "u-wangwu", null).get("data").asBoolean());
        assertTrue(list("u-wangwu", "u-wangwu", "u-wangwu").findValuesAsText("originId").contains(other));
    }
}
