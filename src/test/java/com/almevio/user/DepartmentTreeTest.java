/*
 * Checks that GET /api/kms/departments, signed in as u-wangwu, answers a nested tree with the
 * single root dept-root, whose children carry id, parentId, name and leaf fields.
 */
package com.almevio.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almevio.KmsTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * 部门树
 */
class DepartmentTreeTest extends KmsTestBase {

    @Test
    void departmentsFormATree() throws Exception {
        JsonNode roots = call(HttpMethod.GET, "u-wangwu", "/api/kms/departments", null).get("data");
        assertEquals(1, roots.size());
        assertEquals("dept-root", roots.get(0).get("id").asText());
        // Children are read by position, so dept-rd must come first, and the second child must
        // report leaf as true.
        JsonNode children = roots.get(0).get("children");
        assertEquals("dept-rd", children.get(0).get("id").asText());
        assertEquals("dept-root", children.get(0).get("parentId").asText());
        assertEquals("市场部", children.get(1).get("name").asText());
        assertTrue(children.get(1).get("leaf").asBoolean());
    }
}
