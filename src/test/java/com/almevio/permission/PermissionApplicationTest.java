/*
 * Covers the access-request flow. u-zhaoliu applies for rights on files in the research
 * department's disk or a team disk, approvers see and decide the request, and an approval turns
 * into real access. The per-user list endpoints differ only by a path segment (/, /pending/ or
 * /disposing/). Each test looks for its own application id in those lists, since they also hold
 * requests from other tests. Access after a decision is read through allowed, which calls the file
 * endpoints as the applicant.
 */
package com.almevio.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * 权限申请: 申请、我的申请、待我审批、已处理、审批人、审批 (批准即授权)
 */
class PermissionApplicationTest extends PermissionTestSupport {

    /** u-zhaoliu (市场部) 申请研发部网盘上的文件, 返回申请单 */
    private JsonNode apply(String resourceId, boolean download, boolean preview, boolean edit) throws Exception {
        // Each right is a separate boolean flag, and each call gets a fresh unique reason.
        Map<String, Object> form = new HashMap<>();
        form.put("resourceId", resourceId);
        form.put("download", download);
        form.put("preview", preview);
        form.put("edit", edit);
        form.put("reason", unique("reason"));
        return call(HttpMethod.POST, "u-zhaoliu", "/api/kms/applications", form).get("data");
    }

    /**
     * kind is spliced between the user id and applications. For example, /pending/ gives
     * /api/kms/users/u-zhangsan/pending/applications, so kind must start and end with a slash.
     */
    private JsonNode list(String userId, String kind) throws Exception {
        return call(HttpMethod.GET, userId, "/api/kms/users/" + userId + kind + "applications?linesPerPage=50&pageNo=1",
                null).at("/data/datas");
    }

    /**
     * In these tests status 1 approves and status 2 rejects. rejectReason is sent even when it is
     * null.
     */
    private JsonNode decide(String approverId, String applicationId, int status, String rejectReason) throws Exception {
        Map<String, Object> body = new HashMap<>();
        body.put("id", applicationId);
        body.put("status", status);
        body.put("rejectReason", rejectReason);
        return call(HttpMethod.PUT, approverId, "/api/kms/applications/" + applicationId, body).get("data");
    }

    @Test
    void applyForRightsOnAFileOrFolder() throws Exception {
        String disk = departmentDisk("dept-rd");
        String file = upload("u-wangwu", disk, disk);
        JsonNode form = apply(file, true, true, false);
        // A new application starts at status 0, the caller is recorded as the applicant, and the
        // owner is the disk's department.
        assertEquals(0, form.get("status").asInt());
        assertEquals("u-zhaoliu", form.get("userId").asText());
        assertEquals("dept-rd", form.get("resourceOwnerId").asText());
        assertEquals(0, form.get("resourceType").asInt());
        // fileObjectType is 0 for a file here and 1 for a folder further down.
        assertEquals(0, form.get("fileObjectType").asInt());
        assertTrue(form.get("resourceName").asText().endsWith(".txt"));

        String folder = folder("u-wangwu", disk, disk);
        assertEquals(1, apply(folder, true, false, false).get("fileObjectType").asInt());
    }

    @Test
    void myApplicationsAreOnlyMine() throws Exception {
        String disk = departmentDisk("dept-rd");
        String id = apply(upload("u-wangwu", disk, disk), true, false, false).get("id").asText();
        // The applicant sees the request, but the file's uploader does not, even though the
        // uploader is in the owning department.
        assertTrue(contains(list("u-zhaoliu", "/"), id));
        assertFalse(contains(list("u-wangwu", "/"), id));
    }

    @Test
    void pendingApplicationsWaitForTheDepartmentAdmin() throws Exception {
        String disk = departmentDisk("dept-rd");
        String id = apply(upload("u-wangwu", disk, disk), true, false, false).get("id").asText();
        // The request waits in u-zhangsan's pending list but not in the uploader's, and it leaves
        // the pending list once decided.
        assertTrue(contains(list("u-zhangsan", "/pending/"), id));
        assertFalse(contains(list("u-wangwu", "/pending/"), id));
        decide("u-zhangsan", id, 1, null);
        assertFalse(contains(list("u-zhangsan", "/pending/"), id));
    }

    @Test
    void handledApplicationsShowForTheApproverAndTheApplicant() throws Exception {
        String disk = departmentDisk("dept-rd");
        String file = upload("u-wangwu", disk, disk);
        String id = apply(file, false, false, true).get("id").asText();
        // Before any decision, the request is not in the handled list.
        assertFalse(contains(list("u-zhangsan", "/disposing/"), id));
        JsonNode rejected = decide("u-zhangsan", id, 2, "no");
        // approverIds records which user made the decision.
        assertEquals("u-zhangsan", rejected.get("approverIds").asText());
        assertTrue(contains(list("u-zhangsan", "/disposing/"), id));
        assertTrue(contains(list("u-zhaoliu", "/disposing/"), id));
        // Rejecting an edit request leaves edit denied for the applicant.
        assertFalse(allowed("u-zhaoliu", "3", file));
    }

    @Test
    void approversAreTheDepartmentAdminsOrTheTeamAdmins() throws Exception {
        String disk = departmentDisk("dept-rd");
        String file = upload("u-wangwu", disk, disk);
        // The approver names come back as one comma-separated string. For the department disk,
        // that string must include 张三.
        assertTrue(Arrays.asList(call(HttpMethod.GET, "u-zhaoliu", "/api/kms/applications/approvers?resourceId=" + file, null)
                .get("data").asText().split(",")).contains("张三"));

        // For a team disk, the approver is the member added with type 1, and the name returned is
        // 王五.
        String team = team("u-admin", Collections.singletonList(member("u-wangwu", 1)), new String[0], new String[0]);
        String teamFile = upload("u-admin", team, team);
        assertEquals("王五", call(HttpMethod.GET, "u-zhaoliu", "/api/kms/applications/approvers?resourceId=" + teamFile,
                null).get("data").asText());
    }

    @Test
    void approvalGrantsTheRequestedRights() throws Exception {
        String disk = departmentDisk("dept-rd");
        String file = upload("u-wangwu", disk, disk);
        assertFalse(allowed("u-zhaoliu", "1", file));
        String id = apply(file, true, true, false).get("id").asText();
        assertEquals(1, decide("u-zhangsan", id, 1, null).get("status").asInt());
        assertTrue(allowed("u-zhaoliu", "1", file));
        assertTrue(allowed("u-zhaoliu", "2", file));
        assertFalse(allowed("u-zhaoliu", "3", file));
        // Beyond the probe endpoint, a real download of the file also answers HTTP 200.
        assertEquals(200, exchange(HttpMethod.GET, "u-zhaoliu", "/api/kms/download/" + file, null).getStatusCodeValue());
    }
}
