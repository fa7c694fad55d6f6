/*
 * Checks that concurrent requests and a request right after a cookie-less sign-in are each handled
 * as their own caller. One test warms each user with a sequential first call, then runs 160
 * myprofile calls on 8 threads and matches every answer to its user. The other creates the dept-rd
 * disk and then reads its admins as u-admin right after a sign-in request for u-wangwu.
 */
package com.almevio.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * 每个请求以它自己的用户调用 obpm-runtime: 多个用户同时请求, 以及紧跟在登录请求 (尚无 cookie) 之后的请求
 */
class CallerPerRequestTest extends UserTestBase {

    @Test
    void usersRequestingAtOnceEachGetThemselves() throws Exception {
        List<String> users = List.of("u-lisi", "u-wangwu", "u-zhaoliu", "u-admin");
        for (String user : users) { // 首次请求建个人网盘, 先逐个做
            call(HttpMethod.GET, user, "/api/kms/users/myprofile", null);
        }
        // 40 rounds of 4 users give 160 tasks on 8 threads, so requests from different users
        // overlap.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            List<Future<String>> answers = new ArrayList<>();
            for (int i = 0; i < 40; i++) {
                for (String user : users) {
                    // Each task returns user "=" id, so a mismatch shows both names in the failure
                    // message.
                    answers.add(pool.submit(() -> user + "=" + call(HttpMethod.GET, user, "/api/kms/users/myprofile", null)
                            .at("/data/id").asText()));
                }
            }
            // Tasks were added in users order, so answer i belongs to users.get(i % 4); e.g. i = 5
            // is u-wangwu.
            for (int i = 0; i < answers.size(); i++) {
                String user = users.get(i % users.size());
                assertEquals(user + "=" + user, answers.get(i).get());
            }
        } finally {
            // Runs in finally so the pool's threads are released even when an assertion fails.
            pool.shutdown();
        }
    }

    @Test
    void departmentAdminsRightAfterASignIn() throws Exception {
        call(HttpMethod.POST, "u-admin", "/api/kms/disks/departments", new String[] { "dept-rd" });
        // The dept-rd disk is the TYPE 1 row owned by dept-rd, made by the call above.
        String diskId = jdbc.queryForObject("SELECT ID FROM KMS_DISK WHERE OWNER_ID = 'dept-rd' AND TYPE = 1", String.class);
        // Sent without a cookie, naming u-wangwu through the query parameters; its answer is
        // ignored.
        rest.getForEntity("/api/kms/users/myprofile?mode=app&userId=u-wangwu", String.class);
        // Made right after the sign-in, this call must still be handled as u-admin, and the admin
        // list must include u-zhangsan.
        List<String> admins = call(HttpMethod.GET, "u-admin", "/api/kms/disks/" + diskId + "/superadmins", null)
                .path("data").findValuesAsText("id");
        assertTrue(admins.contains("u-zhangsan"), admins.toString());
    }
}
