/*
 * Checks the name filter of /api/kms/webtraining/courses against a training server on port 8092.
 * The test starts that server itself through TrainingServer.start. If the port is already taken,
 * the start throws UncheckedIOException and the test uses whatever answers there.
 */
package com.almevio.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almevio.KmsTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import standin.training.TrainingServer;

/**
 * 培训课程 (培训系统替身). CourseServiceImpl 在静态字段中读一次 kms.training.url (端口 8092), 所以替身在该端口启动;
 * 端口已被占用时用在那里应答的替身。
 */
class TrainingCourseTest extends KmsTestBase {

    @Test
    void coursesAreFilteredByName() throws Exception {
        TrainingServer training = null;
        try {
            training = TrainingServer.start(8092);
        } catch (UncheckedIOException portInUse) {
            // 端口上已有培训替身 (例如按 README 启动的)
        }
        try {
            JsonNode courses = call(HttpMethod.GET, "u-wangwu", "/api/kms/webtraining/courses?name=知识", null).get("data");
            List<String> ids = new ArrayList<>();
            courses.forEach(c -> ids.add(c.get("id").asText()));
            // The filter must keep exactly these three ids, in this order. Hours and url are
            // checked on the first course only.
            assertEquals(List.of("C1001", "C1002", "C1006"), ids);
            assertEquals(2, courses.get(0).get("hour").asInt());
            assertTrue(courses.get(0).get("url").asText().endsWith("CourseId=C1001"));
        } finally {
            // training stays null when the port was taken, so only a server this test started
            // itself is stopped.
            if (training != null) {
                training.stop();
            }
        }
    }
}
