/*
 * Exercises the contact-picker endpoints under /api/kms/users/selectbox, signed in as seed user
 * u-wangwu: the contact list, paged users of one department, keyword search, and the department
 * tree one level at a time. Each request goes through call from the base class, and the test reads
 * the data node of the JSON answer. It uses only seed data and creates no temporary users.
 */
package com.almevio.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * 联系人选择框: 联系人、部门下的用户、搜索、部门树
 */
class ContactPickerTest extends UserTestBase {

    @Test
    void contactsDepartmentUsersSearchAndTree() throws Exception {
        JsonNode contacts = call(HttpMethod.GET, "u-wangwu", "/api/kms/users/selectbox/contacts", null).get("data");
        JsonNode admin = contacts.get("datas").get(0);
        assertEquals("u-admin", admin.get("id").asText());
        assertEquals("总部", admin.get("dept").asText());
        assertEquals(10, contacts.get("linesPerPage").asInt()); // paging of the platform's answer
        // Page 2 with one line per page must come back as pageNo 2, which shows the paging
        // parameters of the department request reach the answer.
        assertEquals(2, call(HttpMethod.GET, "u-wangwu", "/api/kms/users/selectbox/departments/dept-mkt?linesPerPage=1&pageNo=2",
                null).get("data").get("pageNo").asInt());
        assertEquals(1, call(HttpMethod.GET, "u-wangwu", "/api/kms/users/selectbox/search?keyword=李四&linesPerPage=10&pageNo=1",
                null).get("data").get("rowCount").asInt());

        // Ten lines per page is meant to cover the whole department, so a missing id means the
        // user is filtered out rather than on a later page.
        List<String> market = ids(call(HttpMethod.GET, "u-wangwu",
                "/api/kms/users/selectbox/departments/dept-mkt?linesPerPage=10&pageNo=1", null).get("data").get("datas"));
        assertTrue(market.contains("u-lisi"));
        assertFalse(market.contains("u-zhaoliu"), "private users are not listed");

        assertTrue(ids(call(HttpMethod.GET, "u-wangwu", "/api/kms/users/selectbox/search?keyword=李四&linesPerPage=10&pageNo=1",
                null).get("data").get("datas")).contains("u-lisi"));

        // Without parentDeptId only the top level comes back; with it, the children of that
        // department come back. Both are compared as lists, so the order of the children matters.
        assertEquals(List.of("dept-root"),
                ids(call(HttpMethod.GET, "u-wangwu", "/api/kms/users/selectbox/departments", null).get("data")));
        assertEquals(List.of("dept-rd", "dept-mkt"), ids(call(HttpMethod.GET, "u-wangwu",
                "/api/kms/users/selectbox/departments?parentDeptId=dept-root", null).get("data")));
    }

    /**
     * Takes the array node itself, unlike UserQueryTest.ids, which first reads its datas field.
     */
    private static List<String> ids(JsonNode nodes) {
        List<String> ids = new ArrayList<>();
        nodes.forEach(n -> ids.add(n.get("id").asText()));
        return ids;
    }
}
