/*
 * Pages and filters /api/kms/users as u-admin over three temporary users in a fresh department. It
 * also lists committee admins through /api/kms/users/roles/realmAdmin as u-lisi. Both tests read
 * the datas array of the paged answer through ids, and UserTestBase deletes the temporary users
 * after each test.
 */
package com.almevio.user;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * 按部门 / 账号 / 角色分页查用户; 专委会管理员列表
 */
class UserQueryTest extends UserTestBase {

    @Test
    void usersArePagedAndFiltered() throws Exception {
        // The new department holds only the three users made below, so the counts are exact: with
        // 2 lines per page, page 1 has 2 users and page 2 has 1.
        String dept = "dept-t" + unique();
        String normal = tempUser("测试" + unique(), dept, "KMNORMALROLEID", null);
        // ROLE_IDS is a comma-separated list. Only this user carries KMDEPTADMINROLEID, which is
        // what the role filter at the end must find.
        String deptAdmin = tempUser("测试" + unique(), dept, "KMDEPTADMINROLEID,KMNORMALROLEID", null);
        String other = tempUser("测试" + unique(), dept, "KMNORMALROLEID", null);

        // pageNo is left open so that the page number can be appended, giving pageNo=1 and
        // pageNo=2.
        String url = "/api/kms/users?departmentId=" + dept + "&nameOrAccount=&linesPerPage=2&pageNo=";
        List<String> page1 = ids(call(HttpMethod.GET, "u-admin", url + 1, null).get("data"));
        List<String> page2 = ids(call(HttpMethod.GET, "u-admin", url + 2, null).get("data"));
        assertEquals(2, page1.size());
        assertEquals(1, page2.size());
        page1.addAll(page2);
        // A set ignores the order across pages. With sizes 2 and 1 and three distinct ids, no user
        // can appear on both pages.
        assertEquals(Set.of(normal, deptAdmin, other), new HashSet<>(page1));
        // nameOrAccount is given the id, which tempUser also stores as the account, so exactly
        // this user must match.
        assertEquals(List.of(deptAdmin), ids(call(HttpMethod.GET, "u-admin",
                "/api/kms/users?departmentId=&nameOrAccount=" + deptAdmin + "&linesPerPage=10&pageNo=1", null).get("data")));
        assertEquals(List.of(deptAdmin), ids(call(HttpMethod.GET, "u-admin", "/api/kms/users?departmentId=" + dept
                + "&nameOrAccount=&roleId=KMDEPTADMINROLEID&linesPerPage=10&pageNo=1", null).get("data")));
    }

    @Test
    void realmAdminsEvenAsTheFirstCallAfterStart() throws Exception {
        // A unique name makes the name filter match only this user, so rowCount must be 1.
        String name = "委员" + unique();
        String committee = tempUser(name, "dept-mkt", "KMCOMMITTEEADMINROLEID", null);

        JsonNode page = call(HttpMethod.GET, "u-lisi",
                "/api/kms/users/roles/realmAdmin?name=" + name + "&linesPerPage=10&pageNo=1", null).get("data");
        assertEquals(List.of(committee), ids(page));
        assertEquals(1, page.get("rowCount").asInt());
    }

    private static List<String> ids(JsonNode dataPackage) {
        List<String> ids = new ArrayList<>();
        dataPackage.get("datas").forEach(u -> ids.add(u.get("id").asText()));
        return ids;
    }
}
