/*
 * Renders the role configuration page (HTML, not JSON) as u-admin for a new department id. It
 * checks that the roles, the sub-departments and the temporary user made for that department
 * appear in the markup.
 */
package com.almevio.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * 知识管理角色配置页 (JSP), 也作为启动后的第一个请求
 */
class RoleConfigurePageTest extends UserTestBase {

    @Test
    void pageShowsRolesDepartmentsAndTheDepartmentsUsers() {
        // A fresh department id ensures the user name looked for below can only come from this
        // test's own user, which UserTestBase deletes after the test.
        String dept = "dept-t" + unique();
        String name = "配置" + unique();
        tempUser(name, dept, "KMNORMALROLEID", null);

        ResponseEntity<String> page = exchange(HttpMethod.GET, "u-admin",
                "/api/core/sysconfig/configure.action?domainId=dom-almevio&departmentId=" + dept, null);
        assertEquals(200, page.getStatusCodeValue());
        assertTrue(MediaType.TEXT_HTML.isCompatibleWith(page.getHeaders().getContentType()));
        String html = page.getBody();
        // The whole body is the failure message, so a failing run shows the rendered page.
        assertFalse(html.contains("km.role.config.error"), html);
        assertTrue(html.contains("<td>专委会知识管理员</td>"));
        // &#12288; is the HTML character reference for the ideographic space (U+3000), which
        // precedes the sub-department name in the option text.
        assertTrue(html.contains(">&#12288;研发部</option>"), "sub-departments are offered");
        assertTrue(html.contains("<td>" + name + "</td>"));
    }
}
