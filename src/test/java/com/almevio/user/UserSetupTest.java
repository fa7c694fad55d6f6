/*
 * Changes the password and the telephone of a temporary user through the usersetups endpoints, and
 * checks the stored values in T_USER directly. A request as u-admin comes just before each kind of
 * change, so each change must act on the caller of its own request and not on the user of the
 * earlier one.
 */
package com.almevio.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * 改我的密码与资料 (在 obpm-runtime 上, 也在别的用户刚请求过之后)
 */
class UserSetupTest extends UserTestBase {

    @Test
    void passwordAndDetailChangeForTheCaller() throws Exception {
        String id = tempUser("测试" + unique(), "dept-rd", "KMNORMALROLEID", "old-pw");
        // An earlier request by another user, as the overview describes; it must not decide whose
        // password changes next.
        call(HttpMethod.GET, "u-admin", "/api/kms/users/myprofile", null);

        // A wrong old password must leave the stored value as it was.
        call(HttpMethod.POST, id, "/api/kms/usersetups/password",
                Map.of("oldPassword", "wrong", "newpassword", "new-pw", "confirmPassword", "new-pw"));
        assertEquals("old-pw", password(id));
        call(HttpMethod.POST, id, "/api/kms/usersetups/password",
                Map.of("oldPassword", "old-pw", "newpassword", "new-pw", "confirmPassword", "new-pw"));
        String changed = password(id);
        // Only inequality is checked, so the test holds whatever form the new password is stored
        // in.
        assertNotEquals("old-pw", changed);
        // The second change uses new-pw as the old password, so the first change must be accepted
        // by the next password check.
        call(HttpMethod.POST, id, "/api/kms/usersetups/password",
                Map.of("oldPassword", "new-pw", "newpassword", "newer-pw", "confirmPassword", "newer-pw"));
        assertNotEquals(changed, password(id));

        call(HttpMethod.GET, "u-admin", "/api/kms/users/myprofile", null);
        call(HttpMethod.POST, id, "/api/kms/usersetups/detail", Map.of("telephone", "13911112222"));
        assertEquals("13911112222", jdbc.queryForObject("SELECT TELEPHONE FROM T_USER WHERE ID = ?", String.class, id));
    }

    /**
     * Reads T_USER directly, bypassing the endpoints under test.
     */
    private String password(String id) {
        return jdbc.queryForObject("SELECT PASSWORD FROM T_USER WHERE ID = ?", String.class, id);
    }
}
