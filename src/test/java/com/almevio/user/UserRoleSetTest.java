/*
 * Grants KMDEPTADMINROLEID and KMNORMALROLEID to a temporary user through POST userroleset as
 * u-admin. It then reads the user again to check errcode 0, two roles, level 10, and a new disk
 * row.
 */
package com.almevio.user;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * 授予知识管理角色: 角色在 obpm-runtime 上改变, 没有个人网盘的用户得到一个
 */
class UserRoleSetTest extends UserTestBase {

    @Test
    void givenRolesAreReturnedAndThePersonalDiskIsMade() throws Exception {
        // The user starts with KMNORMALROLEID only. After the grant, which also names that role,
        // the user must hold exactly two roles.
        String id = tempUser("测试" + unique(), "dept-rd", "KMNORMALROLEID", null);
        JsonNode answer = call(HttpMethod.POST, "u-admin", "/api/kms/users/userroleset",
                Map.of("userIds", List.of(id), "roleIds", List.of("KMDEPTADMINROLEID", "KMNORMALROLEID")));
        assertEquals(0, answer.get("errcode").asInt());

        JsonNode user = call(HttpMethod.GET, "u-admin", "/api/kms/users/" + id, null).get("data");
        assertEquals(10, user.get("level").asInt());
        assertEquals(2, user.get("roles").size());
        // tempUser inserts no disk row, so this type-8 row with ORDER_NO 999 is made by the grant.
        // UserTestBase deletes it afterwards.
        assertEquals(999, jdbc.queryForObject("SELECT ORDER_NO FROM KMS_DISK WHERE ID = ? AND TYPE = 8", Integer.class, id));
    }
}
