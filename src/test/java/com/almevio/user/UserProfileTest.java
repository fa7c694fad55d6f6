/*
 * Two reads of user data. myprofile is called for a temporary user and must also create that
 * user's disk row in KMS_DISK. The detail of seed user u-lisi is then read by u-admin.
 */
package com.almevio.user;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * 我是谁 (并建个人网盘) 与查一个用户
 */
class UserProfileTest extends UserTestBase {

    @Test
    void myprofileIsTheSignedInUserAndMakesThePersonalDisk() throws Exception {
        String id = tempUser("测试" + unique(), "dept-rd", "KMNORMALROLEID", null);
        // The plain rest template sends no user, and the 401 shows that myprofile needs a
        // signed-in caller.
        assertEquals(401, rest.getForEntity("/api/kms/users/myprofile", String.class).getStatusCodeValue());

        JsonNode me = call(HttpMethod.GET, id, "/api/kms/users/myprofile", null).get("data");
        assertEquals(id, me.get("id").asText());
        assertEquals("dom-almevio", me.get("domainid").asText());
        assertEquals("almevio", me.get("domainName").asText());
        assertEquals("KMNORMALROLEID", me.get("roles").get(0).get("id").asText());
        // tempUser inserts no disk row, so this row with the user id as ID and TYPE 8 comes from
        // the myprofile call. UserTestBase deletes it afterwards.
        assertEquals(8, jdbc.queryForObject("SELECT TYPE FROM KMS_DISK WHERE ID = ?", Integer.class, id));
    }

    @Test
    void oneUser() throws Exception {
        JsonNode lisi = call(HttpMethod.GET, "u-admin", "/api/kms/users/u-lisi", null).get("data");
        assertEquals("李四", lisi.get("name").asText());
        assertEquals("dept-mkt", lisi.get("defaultDepartment").asText());
        // Compare UserRoleSetTest, where a user granted KMDEPTADMINROLEID reports level 10.
        assertEquals(20, lisi.get("level").asInt());
    }
}
