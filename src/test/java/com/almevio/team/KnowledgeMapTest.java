/*
 * Drives the knowledge realm and knowledge map endpoints over HTTP as different test users and
 * checks the JSON answers, using JDBC only where the API cannot set up a case. Realms get random
 * names so that contains checks cannot match rows from earlier runs. A subscription by u-zhaoliu
 * is the probe for renames and release notices. The map test walks one map through a chain of
 * submissions by alternating users, and each step relies on the approver chosen in the step
 * before, so the calls cannot be reordered without changing the expected approver and status
 * values.
 */
package com.almevio.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almevio.KmsTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 知识领域与知识地图流程 (jobs 6-7 of issue 9)
 */
class KnowledgeMapTest extends KmsTestBase {

    /**
     * Needed only to insert and later delete a realm row that belongs to another domain, a case
     * the REST API offers no way to create.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Creates the realm as u-admin and returns the id read from data.id; the orderNo of 3 is later
     * overwritten by the rename step in realmsAreKeptAndSubscribed.
     */
    private String createRealm(String name) throws Exception {
        Map<String, Object> realm = new HashMap<>();
        realm.put("name", name);
        realm.put("orderNo", 3);
        return call(HttpMethod.POST, "u-admin", "/api/kms/realms", realm).at("/data/id").asText();
    }

    /**
     * contentType 2 is the value these tests send for realms, while SubscriptionTest sends 1 for
     * teams. The response is discarded, so a failed subscribe only surfaces in a later assertion.
     */
    private void subscribe(String userId, String contentId, int contentType, String contentName) throws Exception {
        Map<String, Object> subscription = new HashMap<>();
        subscription.put("contentId", contentId);
        subscription.put("contentType", contentType);
        subscription.put("contentName", contentName);
        call(HttpMethod.POST, userId, "/api/kms/subscriptions", subscription);
    }

    /**
     * findValuesAsText searches the whole data subtree, so both paged answers (entries under
     * datas) and plain lists yield every value of the field, e.g. all "id"s on the page.
     */
    private List<String> values(String userId, String url, String field) throws Exception {
        return call(HttpMethod.GET, userId, url, null).get("data").findValuesAsText(field);
    }

    @Test
    void realmsAreKeptAndSubscribed() throws Exception {
        String name = "领域" + UUID.randomUUID();
        String realmId = createRealm(name);
        // A page of 1000 lines makes the new realm appear on page 1 even when many realms from
        // earlier runs exist.
        assertTrue(values("u-wangwu", "/api/kms/realms?linesPerPage=1000&pageNo=1", "id").contains(realmId));
        assertTrue(values("u-wangwu", "/api/kms/realms/list", "name").contains(name));
        // The row is tagged with domain 'dom-other' and reuses the visible realm's name, so only
        // filtering by domain can keep it out of both the list and the paged endpoint.
        String foreign = UUID.randomUUID().toString(); // 另一个域的领域
        jdbcTemplate.update("INSERT INTO KMS_REALM (ID, NAME, ORDER_NO, DOMAIN_ID) VALUES (?, ?, 1, 'dom-other')", foreign, name);
        assertFalse(values("u-wangwu", "/api/kms/realms/list", "id").contains(foreign));
        assertFalse(values("u-wangwu", "/api/kms/realms?linesPerPage=1000&pageNo=1", "id").contains(foreign));
        // Deleted right after the checks so the foreign row does not leak into other tests.
        jdbcTemplate.update("DELETE FROM KMS_REALM WHERE ID=?", foreign);
        // An empty pageNo must come back as an errmsg in the body, not as an HTTP failure.
        assertEquals("每页显示的条数为空或者现在页数为空",
                call(HttpMethod.GET, "u-wangwu", "/api/kms/realms?linesPerPage=10&pageNo=", null).get("errmsg").asText());

        subscribe("u-zhaoliu", realmId, 2, name);
        // isSubscription is per caller: true for the subscriber u-zhaoliu, false for u-wangwu, who
        // never subscribed.
        assertTrue(call(HttpMethod.GET, "u-zhaoliu", "/api/kms/realms/" + realmId + "/isSubscription", null)
                .at("/data/isSubscription").asBoolean());
        assertFalse(call(HttpMethod.GET, "u-wangwu", "/api/kms/realms/" + realmId + "/isSubscription", null)
                .at("/data/isSubscription").asBoolean());

        // The rename must also rewrite contentName in existing subscriptions, which is checked
        // through u-zhaoliu's subscription list.
        Map<String, Object> change = new HashMap<>();
        change.put("id", realmId);
        change.put("name", name + "改");
        change.put("orderNo", 1);
        assertEquals(1, call(HttpMethod.PUT, "u-admin", "/api/kms/realms", change).at("/data/orderNo").asInt());
        assertTrue(values("u-zhaoliu", "/api/kms/subscriptions?userId=u-zhaoliu&linesPerPage=1000&pageNo=1", "contentName")
                .contains(name + "改"));

        call(HttpMethod.DELETE, "u-admin", "/api/kms/realms", new String[] { realmId });
        assertFalse(values("u-wangwu", "/api/kms/realms/list", "id").contains(realmId));
    }

    /**
     * With an approverId, the body carries a single approverHistorys entry naming the next
     * approver; without one only the map id is sent and the server decides the next step. Returns
     * the data node of the answer.
     */
    private JsonNode submit(String userId, String mapId, String approverId, String approver) throws Exception {
        Map<String, Object> map = new HashMap<>();
        map.put("id", mapId);
        if (approverId != null) {
            Map<String, Object> history = new HashMap<>();
            history.put("approverId", approverId);
            history.put("approver", approver);
            map.put("approverHistorys", Arrays.asList(history));
        }
        return call(HttpMethod.PUT, userId, "/api/kms/maps/submitting", map).get("data");
    }

    /**
     * Reads data.mode, which these tests expect to be "edit" or "read" depending on the caller and
     * the map's current step.
     */
    private String mode(String userId, String mapId) throws Exception {
        return call(HttpMethod.GET, userId, "/api/kms/maps/" + mapId, null).at("/data/mode").asText();
    }

    /**
     * Polls the file search up to 50 times with 100 ms pauses, about five seconds in all, because
     * the released map may not be searchable at once; returns false if rowCount stays 0
     * throughout.
     */
    private boolean found(String word) throws Exception {
        String url = "/api/kms/search/files?keyWord=" + word + "&scope=4&pageNo=1&linesPerPage=10";
        for (int i = 0; i < 50; i++) {
            if (call(HttpMethod.GET, "u-wangwu", url, null).at("/data/rowCount").asInt() > 0) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    void aMapGoesFromInitiateToReleaseAndBack() throws Exception {
        String realmName = "地图领域" + UUID.randomUUID();
        String realmId = createRealm(realmName);
        subscribe("u-zhaoliu", realmId, 2, realmName);
        String serial = call(HttpMethod.GET, "u-admin", "/api/kms/maps/serialNumber", null).get("data").asText();
        // The serial must be today's yyyyMMdd followed by three more characters, 8 + 3 = 11 in
        // length.
        assertTrue(serial.startsWith(new SimpleDateFormat("yyyyMMdd").format(new Date())) && serial.length() == 11);
        // Removes every character outside a-f from a UUID, leaving a letters-only token that makes
        // title, content and search keyword unique to this run.
        String word = "kmap" + UUID.randomUUID().toString().replaceAll("[^a-f]", "");
        Map<String, Object> map = new HashMap<>();
        map.put("title", "地图" + word);
        map.put("content", "<p>内容 " + word + "</p>");
        map.put("serialNumber", serial);
        map.put("knowledgeReamlId", realmId);
        // u-lisi may not create a map.
        assertEquals(403, exchange(HttpMethod.PUT, "u-lisi", "/api/kms/maps", map).getStatusCodeValue());
        JsonNode saved = call(HttpMethod.PUT, "u-admin", "/api/kms/maps", map).get("data");
        String mapId = saved.get("id").asText();
        assertEquals("initiate", saved.get("status").asText());
        assertEquals("edit", mode("u-admin", mapId));
        assertEquals("read", mode("u-lisi", mapId));
        // With the id set, the same PUT is an update, which u-lisi still may not make.
        map.put("id", mapId);
        assertEquals(403, exchange(HttpMethod.PUT, "u-lisi", "/api/kms/maps", map).getStatusCodeValue());

        // Submitting without an approver does not advance the map; lastOperation reports that a
        // realm admin must be chosen.
        assertEquals("select realmAdmin", submit("u-admin", mapId, null, null).get("lastOperation").asText());
        // Choosing u-lisi moves the map to standard, puts it in u-lisi's pending list and gives
        // u-lisi edit mode.
        assertEquals("standard", submit("u-admin", mapId, "u-lisi", "李四").get("status").asText());
        assertTrue(values("u-lisi", "/api/kms/maps/u-lisi/pending?pageNo=1&linesPerPage=1000", "id").contains(mapId));
        assertEquals("edit", mode("u-lisi", mapId));
        // approverIds names who acts next: u-lisi hands to u-wangwu, u-wangwu's plain submit
        // passes to u-admin, u-admin's passes back to u-lisi, and u-lisi's final submit releases
        // the map.
        assertEquals("u-wangwu", submit("u-lisi", mapId, "u-wangwu", "王五").get("approverIds").asText());
        assertEquals("u-admin", submit("u-wangwu", mapId, null, null).get("approverIds").asText());
        assertEquals("u-lisi", submit("u-admin", mapId, null, null).get("approverIds").asText());
        JsonNode released = submit("u-lisi", mapId, null, null);
        assertEquals("release", released.get("status").asText());
        // The flow history must list the six statuses in exactly the order the submissions above
        // produced them.
        assertEquals(Arrays.asList("initiate", "standard", "edit", "review", "pass", "release"),
                released.get("flowHistorys").findValuesAsText("status"));
        // After release the map is listed in its realm by title, creates a notice for realm
        // subscriber u-zhaoliu, becomes searchable and shows in u-wangwu's disposing list.
        assertTrue(values("u-wangwu", "/api/kms/realms/" + realmId + "/maps?title=" + word + "&pageNo=1&linesPerPage=10", "id")
                .contains(mapId));
        assertTrue(values("u-zhaoliu", "/api/kms/subscriptions/notices?userId=u-zhaoliu&linesPerPage=1000&pageNo=1",
                "resourceId").contains(mapId));
        assertTrue(found(word));
        assertTrue(values("u-wangwu", "/api/kms/maps/u-wangwu/disposing?pageNo=1&linesPerPage=1000", "id").contains(mapId));

        // Only u-admin may reopen a released map; reopening sets it back to initiate and removes
        // both the notice and the realm listing.
        assertEquals(403, exchange(HttpMethod.PUT, "u-wangwu", "/api/kms/maps/" + mapId + "/maintenance", null).getStatusCodeValue());
        assertEquals("initiate", call(HttpMethod.PUT, "u-admin", "/api/kms/maps/" + mapId + "/maintenance", null)
                .at("/data/status").asText());
        assertFalse(values("u-zhaoliu", "/api/kms/subscriptions/notices?userId=u-zhaoliu&linesPerPage=1000&pageNo=1",
                "resourceId").contains(mapId));
        assertFalse(values("u-wangwu", "/api/kms/realms/" + realmId + "/maps?title=" + word + "&pageNo=1&linesPerPage=10", "id")
                .contains(mapId));

        // Sends the map to u-zhangsan as approver so that user is allowed to roll it back.
        submit("u-admin", mapId, "u-zhangsan", "张三");
        Map<String, Object> remark = new HashMap<>();
        remark.put("remark", "请补充");
        // The remark goes in as the only flowHistorys entry; the rollback must append it as the
        // last history entry and return the map to initiate.
        Map<String, Object> back = new HashMap<>();
        back.put("flowHistorys", Arrays.asList(remark));
        JsonNode rolledBack = call(HttpMethod.PUT, "u-zhangsan", "/api/kms/maps/" + mapId + "/rollback", back).get("data");
        assertEquals("initiate", rolledBack.get("status").asText());
        assertEquals("rollback", rolledBack.get("lastOperation").asText());
        JsonNode flow = rolledBack.get("flowHistorys");
        assertEquals("请补充", flow.get(flow.size() - 1).get("remark").asText());

        // u-lisi may not delete; after u-admin deletes, fetching the map gives 404.
        assertEquals(403, exchange(HttpMethod.DELETE, "u-lisi", "/api/kms/maps", new String[] { mapId }).getStatusCodeValue());
        call(HttpMethod.DELETE, "u-admin", "/api/kms/maps", new String[] { mapId });
        assertEquals(404, exchange(HttpMethod.GET, "u-admin", "/api/kms/maps/" + mapId, null).getStatusCodeValue());
    }
}
