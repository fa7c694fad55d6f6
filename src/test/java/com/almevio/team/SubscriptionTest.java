/*
 * Checks subscriptions to teams (contentType 1) and realms (contentType 2) and the notices created
 * when files land on a subscribed team's disk. Each test makes its own team through TeamTest.team,
 * so roles are fixed: u-zhangsan creates it, u-wangwu is its type-1 member and u-zhaoliu an
 * ordinary member. The mine and notices helpers both read a single 1000-line page and return its
 * data.datas array, which the asserts search by field.
 */
package com.almevio.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almevio.KmsTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * 订阅与订阅通知 (jobs 4-5 of issue 9)
 */
class SubscriptionTest extends KmsTestBase {

    /**
     * Creates the team as u-zhangsan with TeamTest.team's members and returns data.id.
     */
    private String createTeam(String name) throws Exception {
        return call(HttpMethod.POST, "u-zhangsan", "/api/kms/teams", TeamTest.team(name)).at("/data/id").asText();
    }

    /**
     * Only builds the request body; callers post it.
     */
    private Map<String, Object> subscription(String contentId, int contentType, String contentName) {
        Map<String, Object> subscription = new HashMap<>();
        subscription.put("contentId", contentId);
        subscription.put("contentType", contentType);
        subscription.put("contentName", contentName);
        return subscription;
    }

    private JsonNode mine(String userId) throws Exception {
        return call(HttpMethod.GET, userId, "/api/kms/subscriptions?userId=" + userId + "&linesPerPage=1000&pageNo=1", null)
                .at("/data/datas");
    }

    private JsonNode notices(String userId) throws Exception {
        return call(HttpMethod.GET, userId, "/api/kms/subscriptions/notices?userId=" + userId + "&linesPerPage=1000&pageNo=1",
                null).at("/data/datas");
    }

    @Test
    void subscribeListAndUnsubscribe() throws Exception {
        String name = "订阅团队" + UUID.randomUUID();
        String teamId = createTeam(name);
        JsonNode made = call(HttpMethod.POST, "u-lisi", "/api/kms/subscriptions", subscription(teamId, 1, name)).get("data");
        assertEquals("u-lisi", made.get("userId").asText());
        // An empty contentName is refused with an errmsg in the body rather than an HTTP error
        // status.
        assertEquals("专委会为空，请企业知识管理员先创建",
                call(HttpMethod.POST, "u-lisi", "/api/kms/subscriptions", subscription(teamId, 1, "")).get("errmsg").asText());
        assertTrue(mine("u-lisi").findValuesAsText("contentId").contains(teamId));
        // Asking for another user's subscriptions is refused with 403, so the userId parameter
        // must match the caller.
        assertEquals(403, exchange(HttpMethod.GET, "u-wangwu", "/api/kms/subscriptions?userId=u-lisi&linesPerPage=1000&pageNo=1",
                null).getStatusCodeValue());
        // The team detail's subscription flag depends on the caller: true for subscriber u-lisi,
        // false for u-wangwu.
        assertTrue(call(HttpMethod.GET, "u-lisi", "/api/kms/teams/" + teamId, null).at("/data/subscription").asBoolean());
        assertFalse(call(HttpMethod.GET, "u-wangwu", "/api/kms/teams/" + teamId, null).at("/data/subscription").asBoolean());

        // Unsubscribing sends the content id (the team id), whereas deleting a notice below sends
        // the notice's own id.
        call(HttpMethod.DELETE, "u-lisi", "/api/kms/subscriptions", new String[] { teamId });
        assertFalse(mine("u-lisi").findValuesAsText("contentId").contains(teamId));
        assertFalse(call(HttpMethod.GET, "u-lisi", "/api/kms/teams/" + teamId, null).at("/data/subscription").asBoolean());
    }

    @Test
    void aFileOnASubscribedTeamDiskNotifiesTheSubscribers() throws Exception {
        String name = "通知团队" + UUID.randomUUID();
        String teamId = createTeam(name);
        call(HttpMethod.POST, "u-zhaoliu", "/api/kms/subscriptions", subscription(teamId, 1, name));

        String fileName = "notice-" + UUID.randomUUID() + ".txt";
        // The upload bypasses call and goes through rest with a multipart body, so the cookie for
        // u-zhangsan has to be set by hand.
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, cookie("u-zhangsan"));
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // Two files are uploaded, the name and "2-" plus the name, so the team gets two notices
        // for u-zhaoliu.
        for (String part : new String[] { fileName, "2-" + fileName }) {
            // ByteArrayResource has no file name by default, and Spring's form writer only sends a
            // part as a file when getFilename returns one.
            form.add("files", new ByteArrayResource("团队资料".getBytes(StandardCharsets.UTF_8)) {
                @Override
                public String getFilename() {
                    return part;
                }
            });
        }
        // Both folderId and diskId are the team id; TeamTest shows a team's disk and root folder
        // share that id.
        form.add("folderId", teamId);
        form.add("diskId", teamId);
        // data[0] is the first uploaded part, so fileId belongs to fileName and not to the "2-"
        // copy.
        String fileId = JSON.readTree(rest.exchange("/api/kms/upload", HttpMethod.POST, new HttpEntity<>(form, headers),
                String.class).getBody()).at("/data/0/fileId").asText();

        JsonNode notice = null;
        for (JsonNode n : notices("u-zhaoliu")) {
            if (fileId.equals(n.get("resourceId").asText())) {
                notice = n;
            }
        }
        assertEquals(fileName, notice.get("resourceName").asText());
        assertEquals(name, notice.get("contentName").asText());
        assertEquals(1, notice.get("contentType").asInt());
        assertFalse(notice.get("read").asBoolean());
        // u-lisi did not subscribe, so it gets no notice for the file.
        assertFalse(notices("u-lisi").findValuesAsText("resourceId").contains(fileId));
        // The two uploads give at least two notices, so a rowCount above 1 on a one-line page
        // proves it counts all rows.
        assertTrue(call(HttpMethod.GET, "u-zhaoliu", "/api/kms/subscriptions/notices?userId=u-zhaoliu&linesPerPage=1&pageNo=1",
                null).at("/data/rowCount").asInt() > 1); // 总数, 不是本页条数

        // A team rename must reach both the notices and the subscriptions of u-zhaoliu.
        call(HttpMethod.PUT, "u-zhangsan", "/api/kms/teams/" + teamId + "/name?teamName=" + name + "改", null);
        assertTrue(notices("u-zhaoliu").findValuesAsText("contentName").contains(name + "改"));
        assertTrue(mine("u-zhaoliu").findValuesAsText("contentName").contains(name + "改"));

        // Notices are deleted by the notice's own id.
        call(HttpMethod.DELETE, "u-zhaoliu", "/api/kms/subscriptions/notices", new String[] { notice.get("id").asText() });
        assertFalse(notices("u-zhaoliu").findValuesAsText("resourceId").contains(fileId));
    }

    /** 一个团队、领域有几个订阅者: 改名、删除到每一个订阅 */
    @Test
    void renameAndDeleteReachEverySubscriber() throws Exception {
        String name = "多人订阅" + UUID.randomUUID();
        String teamId = createTeam(name);
        // The realm is created with only a name and no orderNo.
        String realmId = call(HttpMethod.POST, "u-admin", "/api/kms/realms", Collections.singletonMap("name", name))
                .at("/data/id").asText();
        String[] users = { "u-lisi", "u-wangwu" };
        for (String user : users) {
            call(HttpMethod.POST, user, "/api/kms/subscriptions", subscription(teamId, 1, name));
            call(HttpMethod.POST, user, "/api/kms/subscriptions", subscription(realmId, 2, name));
        }
        // Renames the team through its name endpoint and the realm through a full PUT, then checks
        // that both new names reach each of the two subscribers.
        call(HttpMethod.PUT, "u-zhangsan", "/api/kms/teams/" + teamId + "/name?teamName=" + name + "团队", null);
        Map<String, Object> realm = new HashMap<>();
        realm.put("id", realmId);
        realm.put("name", name + "领域");
        realm.put("orderNo", 1);
        call(HttpMethod.PUT, "u-admin", "/api/kms/realms", realm);
        for (String user : users) {
            List<String> names = mine(user).findValuesAsText("contentName");
            assertTrue(names.contains(name + "团队") && names.contains(name + "领域"), user + ": " + names);
        }

        // Deleting the team as its creator must drop the team subscription of each subscriber.
        call(HttpMethod.DELETE, "u-zhangsan", "/api/kms/teams", new String[] { teamId });
        for (String user : users) {
            assertFalse(mine(user).findValuesAsText("contentId").contains(teamId), user);
        }
    }
}
